package com.dalvorix.vidux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dalvorix.vidux.host.Device;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: media made with Debian's ffmpeg, and a user's steps through the screens. */
final class Flow {
    private Flow() { }

    /** A file in the device's shared folder (Movies, Music, Download), made by ffmpeg. */
    static File media(String folder, String name, String... ffmpegArgs) {
        File f = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        f.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(ffmpegArgs));
        cmd.add(f.getAbsolutePath());
        try {
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            assertEquals("ffmpeg " + cmd, 0, p.waitFor());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Device.addToRetriever(f);
        return f;
    }

    /** A clip with video (320x240) and a tone, lasting the given seconds. */
    static File video(String name, int seconds) {
        return media(Environment.DIRECTORY_MOVIES, name, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:d=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:d=" + seconds, "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
    }

    /** A stereo tone in the Music folder; the extension picks the format. */
    static File audio(String name, int seconds) {
        return media(Environment.DIRECTORY_MUSIC, name, "-f", "lavfi", "-i", "sine=frequency=440:d=" + seconds, "-ac", "2");
    }

    /** Idles the main looper until the condition holds, while worker threads run. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the select area and answers the started picker with the given extras. */
    static Intent pickWith(Activity a, int selectId, Intent result) {
        click(a, selectId);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Taps the select area, chooses video (0) or audio (1) in the dialog and answers that picker. */
    static Intent pickAfterDialog(Activity a, int item, Intent result) {
        click(a, R.id.layoutSelectFile);
        chooseItem(item);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals((item == 0 ? VideoListActivity.class : AudioListActivity.class).getName(), picker.getComponent().getClassName());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    static Intent pick(Activity a, int selectId, File file) {
        return pickWith(a, selectId, new Intent().putExtra("selected_path", file.getAbsolutePath()));
    }

    /** The latest dialog, with item `which` of its list chosen. */
    static void chooseItem(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressDialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Start and follows the started intent into ProcessingActivity, until the run ends. */
    static ProcessingActivity run(Activity tool, int startId) {
        click(tool, startId);
        Intent next = shadowOf(tool).getNextStartedActivity();
        assertEquals(ProcessingActivity.class.getName(), next.getComponent().getClassName());
        return process(next);
    }

    /** Starts ProcessingActivity with the tool's intent and waits until the run ends. */
    static ProcessingActivity process(Intent next) {
        ProcessingActivity p = Robolectric.buildActivity(ProcessingActivity.class, next).setup().get();
        View done = p.findViewById(R.id.layoutDone), log = p.findViewById(R.id.layoutLog);
        await(() -> done.getVisibility() == View.VISIBLE || log.getVisibility() == View.VISIBLE);
        return p;
    }

    /** The finished run's file in cache/vidux_output. */
    static File output(ProcessingActivity p) {
        return MediaStoreHelper.getOutputCacheFile(p, p.getIntent().getStringExtra("output_name"));
    }

    /** Asserts the success screen and returns the output's ffprobe reading. */
    static Device.Media succeeded(ProcessingActivity p) {
        String log = ((android.widget.TextView) p.findViewById(R.id.tvLog)).getText().toString();
        assertEquals(log, View.VISIBLE, p.findViewById(R.id.layoutDone).getVisibility());
        return Device.probe(output(p));
    }
}
