/*
 * Tests VideoListActivity and AudioListActivity over media made by Flow and back-dated by aged, so
 * the newest-first order is known in advance. The rows helper lays out the RecyclerView at phone
 * size so every row has a view, names joins the text of one view per row, and search types into
 * the search field. The tests wait with Flow.await for the count text, because the list loads
 * while worker threads run and the main looper is idled. The list must show its current sort
 * before any row is tapped, because taps go by row position.
 */
package com.dalvorix.vidux;

import static com.dalvorix.vidux.VideoToolsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvorix.vidux.host.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The media pickers: newest first, search, sorts, list/grid, single and multi select, permission. */
public class PickerTest extends AppTest {

    /** The list's rows, laid out on a phone-sized screen. */
    static List<View> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // An exact 1080x1920 measure and layout makes the RecyclerView bind its rows; a position
        // outside the laid-out area has no view holder, so every row must fit on this screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(rv.findViewHolderForAdapterPosition(i).itemView);
        return out;
    }

    /**
     * Joins with commas, for example "cat.mp4,zoo.mkv,apple.mp4".
     */
    static String names(Activity a, int nameId) {
        List<String> out = new ArrayList<>();
        for (View row : rows(a)) out.add(((TextView) row.findViewById(nameId)).getText().toString());
        return String.join(",", out);
    }

    static File aged(File f, int minutes) {
        // The 60_000L keeps the product in long arithmetic; 30 minutes sets the time 1,800,000 ms
        // back. The assertion fails if the file system refuses the new time.
        assertTrue(f.setLastModified(System.currentTimeMillis() - minutes * 60_000L));
        return f;
    }

    /**
     * Only sets the text; callers read the results straight after, without idling the looper.
     */
    static void search(Activity a, String query) {
        ((EditText) a.findViewById(R.id.etSearch)).setText(query);
    }

    @Test
    public void videoPickerSearchesSortsTogglesGridAndReturnsTappedVideo() {
        aged(Flow.video("apple.mp4", 2), 30);
        aged(Flow.video("zoo.mkv", 3), 20);
        // Ages of 30, 20 and 10 minutes make cat.mp4 the newest and apple.mp4 the oldest.
        File cat = aged(Flow.video("cat.mp4", 1), 10);
        VideoListActivity a = Flow.open(VideoListActivity.class);
        Flow.await(() -> text(a, R.id.tvCount).equals("3 videos"));
        assertEquals("cat.mp4,zoo.mkv,apple.mp4", names(a, R.id.tvMediaName));

        Flow.click(a, R.id.btnSearch);
        // Upper case and a trailing space still match cat.mp4, and a single match gives the
        // singular "1 video".
        search(a, "CAT ");
        assertEquals("1 video", text(a, R.id.tvCount));
        assertEquals("cat.mp4", names(a, R.id.tvMediaName));
        search(a, "dog");
        assertEquals("No results for \"dog\"", text(a, R.id.tvEmpty));
        // Closing the search brings all three videos back.
        Flow.click(a, R.id.btnSearch);
        assertEquals("3 videos", text(a, R.id.tvCount));

        Flow.click(a, R.id.btnSort);
        // Sort item 2 orders the rows by name, from A to Z.
        Flow.chooseItem(2);
        assertEquals("apple.mp4,cat.mp4,zoo.mkv", names(a, R.id.tvMediaName));
        Flow.click(a, R.id.btnSort);
        // Sort item 5 gives zoo (3 s), apple (2 s), cat (1 s).
        Flow.chooseItem(5);
        assertEquals("zoo.mkv,apple.mp4,cat.mp4", names(a, R.id.tvMediaName));

        View mkv = rows(a).get(0);
        // The mkv row is drawn at half opacity, and a tap on it shows a toast instead of returning
        // the file.
        assertEquals(0.5f, mkv.getAlpha(), 0);
        mkv.performClick();
        assertEquals("Format not supported", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        Flow.click(a, R.id.btnViewToggle);
        assertEquals("view_list", text(a, R.id.btnViewToggle));
        LinearLayout cell = (LinearLayout) rows(a).get(0);
        assertEquals(LinearLayout.VERTICAL, cell.getOrientation());
        // The grid cell keeps the half opacity of the unsupported file.
        assertEquals(0.5f, cell.getAlpha(), 0);
        Flow.click(a, R.id.btnViewToggle);
        assertEquals("grid_view", text(a, R.id.btnViewToggle));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) rows(a).get(0)).getOrientation());

        // In the item 5 order, row 2 is cat.mp4; a tap returns its path with RESULT_OK and
        // finishes the picker.
        rows(a).get(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(cat.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("selected_path"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void audioPickerSkipsShortClipsMultiSelectsAndPreviews() {
        // Audio access alone is enough for the audio list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // The 3 s clip is left out of the list, while the 6, 7 and 8 s files appear.
        Flow.audio("short.mp3", 3);
        File one = aged(Flow.audio("one.mp3", 6), 10), two = aged(Flow.audio("two.wav", 7), 20);
        File three = aged(Flow.audio("three.m4a", 8), 30);
        Intent multi = new Intent(RuntimeEnvironment.getApplication(), AudioListActivity.class).putExtra("multi_select", true);
        AudioListActivity a = Robolectric.buildActivity(AudioListActivity.class, multi).setup().get();
        Flow.await(() -> text(a, R.id.tvCount).equals("3 audio files"));
        // The list runs newest first: one (10 min), two (20 min), three (30 min).
        assertEquals("one.mp3,two.wav,three.m4a", names(a, R.id.tvMediaName));

        // In multi-select mode a tap toggles the row and never finishes the picker: three taps
        // give "Done (3)", and tapping two.wav again gives "Done (2)".
        for (int i = 0; i < 3; i++) rows(a).get(i).performClick();
        assertEquals("Done (3)", text(a, R.id.btnDone));
        rows(a).get(1).performClick();
        assertEquals("Done (2)", text(a, R.id.btnDone));
        assertFalse(a.isFinishing());

        // The thumbnail opens the player for two.wav as audio, even though that row is no longer
        // selected.
        rows(a).get(1).findViewById(R.id.imgThumb).performClick();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(two.getAbsolutePath(), player.getStringExtra("file_path"));
        assertFalse(player.getBooleanExtra("is_video", true));

        // A selection hidden by the search is still returned.
        Flow.click(a, R.id.btnSearch);
        search(a, "one");
        Flow.click(a, R.id.btnDone);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // one.mp3 and three.m4a are the two files still selected after two.wav was dropped.
        assertEquals(Arrays.asList(one.getAbsolutePath(), three.getAbsolutePath()),
                shadowOf(a).getResultIntent().getStringArrayListExtra("selected_paths"));
    }

    @Test
    public void pickerWithoutPermissionAsksAndLoadsOnceGranted() {
        // With permissions not granted, the picker shows the notice instead of loading.
        Device.answerPermissions(false);
        Flow.video("clip.mp4", 1);
        VideoListActivity a = Flow.open(VideoListActivity.class);
        assertEquals("Storage permission required", text(a, R.id.tvEmpty));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Request code 1001 asks for video and audio access, in that order.
        assertEquals(1001, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO),
                Arrays.asList(asked.requestedPermissions));

        // -1 is PackageManager.PERMISSION_DENIED for both, so the notice stays.
        a.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] { -1, -1 }); // denied
        assertEquals("Storage permission required", text(a, R.id.tvEmpty));
        Device.answerPermissions(true);
        // Device is switched to granting before the callback, and a new int[2] holds zeros,
        // PERMISSION_GRANTED, so the list loads its one video.
        a.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[2]); // granted
        Flow.await(() -> text(a, R.id.tvCount).equals("1 video"));
    }
}
