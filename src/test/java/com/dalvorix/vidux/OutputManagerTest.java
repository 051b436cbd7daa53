/*
 * Tests OutputManagerActivity over files in Vidux subfolders of Music, Download and Movies, plus
 * one file placed only in cache/vidux_output. The rows and names helpers from PickerTest read the
 * RecyclerView. The tap helper presses a button inside one row and returns the intent it starts,
 * and rename drives the row menu's rename dialog. Row positions in later steps depend on the sort
 * chosen earlier in the same test.
 */
package com.dalvorix.vidux;

import static com.dalvorix.vidux.PickerTest.names;
import static com.dalvorix.vidux.PickerTest.rows;
import static com.dalvorix.vidux.VideoToolsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** My Outputs: Vidux folders and cache output, tabs, search, sort, list/grid, play, share, rename, delete. */
public class OutputManagerTest extends AppTest {

    /**
     * Clicks the button inside the given row, runs the main looper so the click's work finishes,
     * and returns the next started intent, or null when nothing was started.
     */
    static Intent tap(Activity a, int row, int buttonId) {
        rows(a).get(row).findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void listsOutputsWithTabsSearchSortPlayShareAndDelete() throws Exception {
        // Flow.audio and Flow.video place the name under Music and Movies, so "Vidux/song.mp3"
        // ends up in Music/Vidux.
        Flow.audio("Vidux/song.mp3", 1);
        Flow.media(Environment.DIRECTORY_DOWNLOADS, "Vidux/voice.m4a", "-f", "lavfi", "-i", "sine=d=1");
        File clip = Flow.video("Vidux/clip.mp4", 1);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vidux_output/out.wav");
        out.getParentFile().mkdirs();
        // The wav is made in Music and then moved, so it can be found only through the cache
        // output folder.
        Files.move(Flow.audio("tmp.wav", 1).toPath(), out.toPath());
        OutputManagerActivity a = Flow.open(OutputManagerActivity.class);
        // Four files: three from the shared Vidux folders and one from the cache.
        assertEquals("4 files", text(a, R.id.tvFileCount));

        Flow.click(a, R.id.btnSort);
        Flow.chooseItem(5); // size, smallest first: 10, 17, 58 and 176 kB
        assertEquals("voice.m4a,song.mp3,clip.mp4,out.wav", names(a, R.id.tvOutputName));
        // Only clip.mp4 is video; the cached wav counts as audio on the next tab.
        Flow.click(a, R.id.tabVideo);
        assertEquals("clip.mp4", names(a, R.id.tvOutputName));
        Flow.click(a, R.id.tabAudio);
        assertEquals("voice.m4a,song.mp3,out.wav", names(a, R.id.tvOutputName));
        Flow.click(a, R.id.btnSearch);
        // "SON" still matches song.mp3, so the search ignores case.
        PickerTest.search(a, "SON");
        assertEquals("song.mp3", names(a, R.id.tvOutputName));
        PickerTest.search(a, "x");
        assertEquals("No files match \"x\"", text(a, R.id.tvEmpty));
        Flow.click(a, R.id.btnSearch);
        // Closing the search and choosing All brings the count back to all 4 files.
        Flow.click(a, R.id.tabAll);
        assertEquals("4 files", text(a, R.id.tvFileCount));

        // In grid mode the toggle shows "view_list" and each cell is a vertical LinearLayout.
        Flow.click(a, R.id.btnViewToggle);
        assertEquals("view_list", text(a, R.id.btnViewToggle));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) rows(a).get(0)).getOrientation());
        // The size sort still holds, so row 2 is clip.mp4 and row 3 is out.wav.
        Intent play = tap(a, 2, R.id.btnPlay);
        assertEquals(clip.getAbsolutePath(), play.getStringExtra("file_path"));
        assertTrue(play.getBooleanExtra("is_video", false));
        assertFalse(tap(a, 3, R.id.btnPlay).getBooleanExtra("is_video", true));
        Intent chooser = tap(a, 3, R.id.btnShare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        // The cached file is shared as a content URI under the app's provider with a vidux_output
        // path, not as a file path.
        assertEquals("content://com.dalvorix.vidux.provider/vidux_output/out.wav", shared.toString());

        // Menu item 1 asks to delete, and the positive button confirms it; the file is gone from
        // disk and from the list.
        tap(a, 2, R.id.btnMore);
        Flow.chooseItem(1);
        Flow.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(clip.exists());
        assertEquals("3 files", text(a, R.id.tvFileCount));
        assertEquals("voice.m4a,song.mp3,out.wav", names(a, R.id.tvOutputName));
    }

    /**
     * Always renames row 0. The dialog's custom area holds the EditText as its first child.
     */
    static void rename(Activity a, String name) {
        tap(a, 0, R.id.btnMore);
        Flow.chooseItem(0);
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        Flow.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void renameKeepsExtensionAndRefusesEmptyOrTakenNames() {
        File a = Flow.video("Vidux/a.mp4", 1), b = Flow.video("Vidux/b.mp4", 1);
        OutputManagerActivity o = Flow.open(OutputManagerActivity.class);
        Flow.click(o, R.id.btnSort);
        // This sort puts a.mp4 at row 0, the row that rename works on.
        Flow.chooseItem(2);
        // A single space is refused as empty, and no file changes.
        rename(o, " ");
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        // "b" collides with b.mp4 because the kept extension is added to the typed name.
        rename(o, "b");
        assertEquals("File with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists() && b.exists());
        rename(o, "holiday");
        assertFalse(a.exists());
        // The typed base name gets the original .mp4 extension.
        assertTrue(new File(a.getParent(), "holiday.mp4").exists());
        assertEquals("holiday.mp4,b.mp4", names(o, R.id.tvOutputName));
    }
}
