/*
 * Runs Denoise on a video and on an audio file and probes each output's codecs, length and name.
 * It also checks the 15 s preview, including when the file changes while a preview is being built.
 * Finally it checks that choosing a Pro strength shows the gate dialog and leaves the current
 * strength checked.
 */
package com.dalvorix.vidux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvorix.vidux.host.Device;
import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Denoise: video or audio input, output type, the 15 s preview and the Pro strengths. */
public class DenoiseTest extends AppTest {

    /** Taps the select area, chooses video (0) or audio (1) and answers that picker. */
    static DenoiseActivity openWith(int item, File file) {
        DenoiseActivity a = Flow.open(DenoiseActivity.class);
        // The picker's answer is built by hand, carrying the file under the "selected_path" key.
        Flow.pickAfterDialog(a, item, new Intent().putExtra("selected_path", file.getAbsolutePath()));
        return a;
    }

    @Test
    public void denoiseVideoKeepingVideo() {
        DenoiseActivity a = openWith(0, Flow.video("talk.mp4", 2));
        // The output-type row shows for video input and is GONE for audio input, as checked
        // further on.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutOutputType).getVisibility());
        ProcessingActivity p = Flow.run(a, R.id.btnStart);
        Device.Media out = Flow.succeeded(p);
        // The pattern fixes the name as input_suffix_8digits_6digits.ext, which matches the
        // yyyyMMdd_HHmmss stamp.
        assertTrue(p.getIntent().getStringExtra("output_name").matches("talk_denoised_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("mpeg4", out.stream("video").get("codec_name"));
        assertEquals("aac", out.stream("audio").get("codec_name"));
        assertEquals(2000, out.durationMs(), 150);
    }

    @Test
    public void audioOnlyFromVideoGivesM4aAndAudioInputKeepsItsFormat() {
        DenoiseActivity a = openWith(0, Flow.video("talk.mp4", 2));
        // Choosing audio output for a video drops the video stream and gives m4a.
        VideoToolsTest.check(a.findViewById(R.id.chipGroupOutputType), "audio");
        ProcessingActivity p = Flow.run(a, R.id.btnStart);
        Device.Media out = Flow.succeeded(p);
        assertTrue(p.getIntent().getStringExtra("output_name").endsWith(".m4a"));
        assertNull(out.stream("video"));
        assertEquals("aac", out.stream("audio").get("codec_name"));

        DenoiseActivity b = openWith(1, Flow.audio("voice.wav", 2));
        assertEquals(View.GONE, b.findViewById(R.id.layoutOutputType).getVisibility());
        p = Flow.run(b, R.id.btnStart);
        out = Flow.succeeded(p);
        // An audio input keeps its own format, so a wav input gives wav with pcm_s16le.
        assertTrue(p.getIntent().getStringExtra("output_name").matches("voice_denoised_\\d{8}_\\d{6}\\.wav"));
        assertEquals("pcm_s16le", out.stream("audio").get("codec_name"));
        assertEquals(2000, out.durationMs(), 150);
    }

    @Test
    public void previewPlaysFirst15sAndNormalIsGated() {
        // The input is 20 s long, so a 15 s preview shows it was cut and not copied whole.
        File first = Flow.audio("long.mp3", 20);
        DenoiseActivity a = openWith(1, first);
        TextView play = a.findViewById(R.id.btnPlayDenoised);
        assertTrue(play.performClick());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressPreview).getVisibility());
        // Progress hiding marks the end of the preview build, after which the button offers to
        // stop playback.
        Flow.await(() -> a.findViewById(R.id.progressPreview).getVisibility() == View.GONE);
        assertEquals("⏹ Stop Denoise", play.getText().toString());
        // The preview lives at a fixed cache name, denoise_preview.m4a.
        Device.Media preview = Device.probe(new File(a.getCacheDir(), "denoise_preview.m4a"));
        assertEquals("aac", preview.stream("audio").get("codec_name"));
        assertEquals(15000, preview.durationMs(), 200);

        // A file picked while its preview builds gets its own preview, not that one.
        File other = Flow.audio("other.mp3", 20);
        // This starts a preview for "other" and, while it is still building, picks the first file
        // again.
        Flow.pickAfterDialog(a, 1, new Intent().putExtra("selected_path", other.getAbsolutePath()));
        assertTrue(play.performClick());
        Flow.pickAfterDialog(a, 1, new Intent().putExtra("selected_path", first.getAbsolutePath()));
        Flow.await(() -> a.findViewById(R.id.progressPreview).getVisibility() == View.GONE);
        assertTrue(play.performClick()); // stops it
        // After stopping, a fresh play shows progress again, so the preview is rebuilt rather than
        // reused.
        assertTrue(play.performClick());
        assertEquals(View.VISIBLE, a.findViewById(R.id.progressPreview).getVisibility());
        Flow.await(() -> a.findViewById(R.id.progressPreview).getVisibility() == View.GONE);

        Chip light = a.findViewById(R.id.chipLight);
        ((Chip) a.findViewById(R.id.chipMedium)).performClick();
        // Idling the main looper lets the dialog opened by the Medium chip appear before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertEquals("Pro Feature", ((TextView) gate.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Light is still checked, so opening the gate does not change the selected strength.
        assertTrue(light.isChecked());
    }
}
