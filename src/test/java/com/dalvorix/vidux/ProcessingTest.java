/*
 * Drives ProcessingActivity directly with a ready FFmpeg argument array, bypassing the tool
 * screens. start builds the intent the activity reads (command, output_name, duration_ms) and
 * appends the cache output path as the last argument. The tests then wait on the UI with
 * Flow.await and use running, which scans this JVM's live child processes for the output name, to
 * prove a real ffmpeg process starts and stops. The cases are: a missing input, with the log
 * toggled by long press and copied; Cancel and Back during a two-minute encode; and a short encode
 * run under FFmpegService, then shared through a content Uri.
 */
package com.dalvorix.vidux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;

/** The processing screen driven by a ready FFmpeg command: failure, cancel, success and share. */
public class ProcessingTest extends AppTest {

    /**
     * The output path comes from getOutputCacheFile(name), so the name alone later identifies the
     * process. copyOf grows the array by one slot, e.g. ("-i", "x") becomes ("-i", "x", out).
     * setup() takes the activity to resumed, so the run begins before start returns.
     */
    static ProcessingActivity start(String name, long durationMs, String... args) {
        String out = MediaStoreHelper.getOutputCacheFile(RuntimeEnvironment.getApplication(), name).getAbsolutePath();
        String[] cmd = Arrays.copyOf(args, args.length + 1);
        cmd[args.length] = out;
        Intent i = new Intent().putExtra("command", cmd).putExtra("output_name", name).putExtra("duration_ms", durationMs);
        return Robolectric.buildActivity(ProcessingActivity.class, i).setup().get();
    }

    /**
     * Delegates to the VideoToolsTest helper so both classes read view text the same way.
     */
    static String text(ProcessingActivity p, int id) {
        return VideoToolsTest.text(p, id);
    }

    /** Whether an ffmpeg child of this JVM still writes the given output. */
    static boolean running(String name) {
        // descendants includes grandchildren. orElse("") makes a process whose command line the
        // system hides count as not matching, so only a live ffmpeg writing this output name
        // returns true.
        return ProcessHandle.current().descendants().anyMatch(h -> h.isAlive()
                && h.info().commandLine().orElse("").contains(name));
    }

    @Test
    public void failedRunShowsErrorAndLogThatToggleAndCopy() {
        // The input path does not exist, so ffmpeg fails at once.
        ProcessingActivity p = start("broken.mp4", 0, "-i", "/nowhere/missing.mp4");
        View log = p.findViewById(R.id.layoutLog);
        // The log panel appearing marks the end of the run.
        Flow.await(() -> log.getVisibility() == View.VISIBLE);
        assertEquals(p.getString(R.string.processing_failed), text(p, R.id.tvProcessTitle));
        assertTrue(text(p, R.id.tvProcessStatus), text(p, R.id.tvProcessStatus).startsWith("Exit: "));
        assertTrue(text(p, R.id.tvLog).contains("No such file or directory"));
        // Once the run is over, the cancel button is relabelled Close.
        assertEquals("Close", text(p, R.id.btnCancel));
        assertEquals(View.GONE, p.findViewById(R.id.layoutDone).getVisibility());

        // Each long press on the status toggles the log, first hiding it, then showing it again.
        // True from performLongClick means a listener handled the press.
        assertTrue(p.findViewById(R.id.tvProcessStatus).performLongClick());
        assertEquals(View.GONE, log.getVisibility());
        assertTrue(p.findViewById(R.id.tvProcessStatus).performLongClick());
        assertEquals(View.VISIBLE, log.getVisibility());
        // The copied text holds the FAILED marker and the command line, which names missing.mp4.
        Flow.click(p, R.id.btnCopyLog);
        ClipboardManager cm = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("=== FAILED ===") && copied.contains("missing.mp4"));

        // Close now finishes the activity.
        Flow.click(p, R.id.btnCancel);
        assertTrue(p.isFinishing());
    }

    @Test
    public void cancelAndBackStopALongRun() {
        // The same scenario runs twice: once through the Cancel button and once through Back. Each
        // pass has its own output name, so running cannot mistake the first process for the
        // second.
        for (boolean back : new boolean[] { false, true }) {
            String name = "long" + back + ".mp4";
            // -re makes ffmpeg read the 120-second test source at its native rate, so the run
            // would last about two minutes, leaving ample time to stop it midway.
            ProcessingActivity p = start(name, 120_000, "-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:d=120", "-c:v", "mpeg4");
            // Waiting for Encoding ensures ffmpeg is already working before the stop.
            Flow.await(() -> text(p, R.id.tvProcessStatus).startsWith("Encoding"));
            assertTrue(running(name));
            // Either way of stopping keeps the screen open, as the next asserts check.
            if (back) p.onBackPressed(); else Flow.click(p, R.id.btnCancel);
            assertEquals("Close", text(p, R.id.btnCancel));
            assertFalse(p.isFinishing());
            Flow.await(() -> p.findViewById(R.id.layoutLog).getVisibility() == View.VISIBLE);
            assertEquals("Cancelled", text(p, R.id.tvProcessStatus));
            // The process itself must exit, not just the label change; layoutDone stays hidden, so
            // a cancelled run offers no result.
            Flow.await(() -> !running(name));
            assertEquals(View.GONE, p.findViewById(R.id.layoutDone).getVisibility());
        }
    }

    @Test
    public void successKeepsServiceUpThenShares() throws Exception {
        // A one-second test pattern in mpeg4, which finishes quickly.
        ProcessingActivity p = start("clip.mp4", 1000, "-f", "lavfi", "-i", "testsrc=size=160x120:d=1", "-c:v", "mpeg4");
        // Robolectric only records the service start, so the test builds FFmpegService from that
        // same intent (flags 0, start id 1) to inspect its foreground notification channel.
        Intent started = shadowOf(p).getNextStartedService();
        assertEquals(FFmpegService.class.getName(), started.getComponent().getClassName());
        FFmpegService service = Robolectric.buildService(FFmpegService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("vidux_proc", n.getChannelId());

        Flow.await(() -> p.findViewById(R.id.layoutDone).getVisibility() == View.VISIBLE);
        // On success the activity stops the service.
        assertEquals(FFmpegService.class.getName(), shadowOf(p).getNextStoppedService().getComponent().getClassName());
        assertEquals("clip.mp4", text(p, R.id.tvResultFileName));
        assertTrue(text(p, R.id.tvResultFileSize).startsWith("Saved to Movies/Vidux/ • "));

        // Share wraps an ACTION_SEND in a chooser. The stream is a content Uri with a read grant,
        // and reading it yields exactly as many bytes as the output file holds.
        Flow.click(p, R.id.btnShare);
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = p.getContentResolver().openInputStream(uri)) {
            assertEquals(Flow.output(p).length(), in.readAllBytes().length);
        }
    }
}
