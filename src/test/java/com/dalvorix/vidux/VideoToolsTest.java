/*
 * Runs Video Convert and Video Compress as a user would. Flow.video makes a test clip, Flow.pick
 * feeds it through the picker, chips are chosen by tag, and Flow.run with Flow.succeeded starts
 * the job and returns ffprobe's reading of the output. The convert case also follows the result
 * into Movies/Vidux, MediaStore and My Outputs, then calls FFmpegHelper.buildVideoConvertCommand
 * directly for FLV and WebM. The static helpers chip, check and text are used by other test
 * classes too.
 */
package com.dalvorix.vidux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dalvorix.vidux.host.Device;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;

import java.io.File;

/** Video Convert and Video Compress, from the picker's result to the saved output. */
public class VideoToolsTest extends AppTest {

    /**
     * Chips are found by their tag, not by label or position. A missing tag fails the test with an
     * AssertionError that names it.
     */
    static Chip chip(ChipGroup group, String tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (tag.equals(group.getChildAt(i).getTag())) return (Chip) group.getChildAt(i);
        }
        throw new AssertionError("no chip " + tag);
    }

    /**
     * Clicking rather than calling setChecked runs the screen's click listeners, the same path as
     * a tap.
     */
    static void check(ChipGroup group, String tag) { chip(group, tag).performClick(); }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void convertToMovAt360pSavesToMovies() {
        // Makes a clip whose length matches the 2000 ms expected below.
        File in = Flow.video("clip.mp4", 2);
        VideoConvertActivity a = Flow.open(VideoConvertActivity.class);
        Flow.pick(a, R.id.layoutSelectFile, in);
        assertEquals("clip.mp4", text(a, R.id.tvFileName));
        check(a.findViewById(R.id.chipGroupFormat), "mov");
        check(a.findViewById(R.id.chipGroupResolution), "360");

        ProcessingActivity p = Flow.run(a, R.id.btnStart);
        Device.Media out = Flow.succeeded(p);
        assertEquals("360", out.stream("video").get("height"));
        assertEquals("aac", out.stream("audio").get("codec_name"));
        // The duration must land within 150 ms of 2000.
        assertEquals(2000, out.durationMs(), 150);
        String name = p.getIntent().getStringExtra("output_name");
        // The name is the input's base name plus _converted_, eight digits, an underscore, six
        // digits and the .mov extension.
        assertTrue(name, name.matches("clip_converted_\\d{8}_\\d{6}\\.mov"));
        assertEquals(name, text(p, R.id.tvResultFileName));
        assertTrue(text(p, R.id.tvResultFileSize).startsWith("Saved to Movies/Vidux/ • "));
        // The published copy in Movies/Vidux must be the same size as the cache output.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Vidux/" + name);
        assertEquals(Flow.output(p).length(), saved.length());
        // The saved item is published in MediaStore and listed in My Outputs.
        assertTrue(MediaScanner.getVideos(p).stream().anyMatch(v -> v.path.equals(saved.getAbsolutePath())));
        OutputManagerActivity outputs = Flow.open(OutputManagerActivity.class);
        assertTrue(PickerTest.names(outputs, R.id.tvOutputName).contains(name));

        // FLV at a new height, and WebM, get codecs that those containers take.
        String[][] cases = {{"flv", "240", "flv1"}, {"webm", "0", "vp8"}};
        // Each case gives the container, the target height and the expected video codec. With
        // height "0" the expected height is the clip's 240.
        for (String[] c : cases) {
            String outName = "clip_converted." + c[0];
            String[] cmd = FFmpegHelper.buildVideoConvertCommand(in.getAbsolutePath(),
                    MediaStoreHelper.getOutputCacheFile(a, outName).getAbsolutePath(), c[1], "128k", c[0]);
            // Flow.process starts ProcessingActivity from this hand-built intent, bypassing the
            // convert screen.
            Device.Media m = Flow.succeeded(Flow.process(new Intent(a, ProcessingActivity.class)
                    .putExtra("command", cmd).putExtra("output_name", outName).putExtra("duration_ms", 2000L)));
            assertEquals(c[2], m.stream("video").get("codec_name"));
            assertEquals(c[1].equals("0") ? "240" : c[1], m.stream("video").get("height"));
        }
    }

    @Test
    public void compressWithResolutionShowsEstimateAndScales() {
        File in = Flow.video("big.mp4", 2);
        VideoCompressActivity a = Flow.open(VideoCompressActivity.class);
        Flow.pick(a, R.id.layoutSelectFile, in);
        // The size estimate becomes visible only after a file is picked.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEstimate).getVisibility());
        check(a.findViewById(R.id.chipGroupPreset), "small");
        check(a.findViewById(R.id.chipGroupResolution), "240");

        // The small preset at 240 gives mpeg4 video 240 pixels high.
        Device.Media out = Flow.succeeded(Flow.run(a, R.id.btnStart));
        assertEquals("mpeg4", out.stream("video").get("codec_name"));
        assertEquals("240", out.stream("video").get("height"));

        // At Original (the default) the chosen audio bitrate still applies, not the preset's 64k.
        a = Flow.open(VideoCompressActivity.class);
        Flow.pick(a, R.id.layoutSelectFile, in);
        check(a.findViewById(R.id.chipGroupPreset), "small");
        check(a.findViewById(R.id.chipGroupAudioBitrate), "96k");
        out = Flow.succeeded(Flow.run(a, R.id.btnStart));
        // Width 320 shows that Original keeps the clip's size. The audio bitrate is allowed 5000
        // bit/s of slack around 96k.
        assertEquals("320", out.stream("video").get("width"));
        assertEquals(96000, Integer.parseInt(out.stream("audio").get("bit_rate")), 5000);
    }
}
