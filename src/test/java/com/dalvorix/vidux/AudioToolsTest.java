/*
 * Each test opens a tool, answers its picker with a generated media file, sets options by chip
 * label and starts the job. It then checks the probed output's streams and length, the output name
 * and, for extraction, the saved copy.
 */
package com.dalvorix.vidux;

import static com.dalvorix.vidux.VideoToolsTest.check;
import static com.dalvorix.vidux.VideoToolsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.dalvorix.vidux.host.Device;
import com.google.android.material.slider.RangeSlider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Extract Audio, Audio Convert and Audio Trim, from the picker's result to the saved output. */
public class AudioToolsTest extends AppTest {

    @Test
    public void extractAudioAsMp3AndM4aSavesAudioOnlyToMusic() {
        File in = Flow.video("talk.mp4", 2);
        // Each pair gives the format chip label and the codec expected in the output, so m4a
        // should give aac.
        String[][] cases = {{"mp3", "mp3"}, {"m4a", "aac"}};
        for (String[] c : cases) {
            // A new activity per case keeps the first case's selection and chips from carrying
            // over.
            ExtractAudioActivity a = Flow.open(ExtractAudioActivity.class);
            Flow.pick(a, R.id.layoutSelectFile, in);
            check(a.findViewById(R.id.chipGroupFormat), c[0]);
            ProcessingActivity p = Flow.run(a, R.id.btnStart);
            Device.Media out = Flow.succeeded(p);
            // A single stream in the output shows the video track was dropped.
            assertEquals(1, out.streams.size());
            assertEquals(c[1], out.stream("audio").get("codec_name"));
            // The output should be within 150 ms of the 2 s input.
            assertEquals(2000, out.durationMs(), 150);
            String name = p.getIntent().getStringExtra("output_name");
            assertTrue(name, name.endsWith("." + c[0]));
            // Audio extensions send the output to Music, so the label names Music/Vidux.
            assertTrue(text(p, R.id.tvResultFileSize).startsWith("Saved to Music/Vidux/ • "));
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Vidux/" + name).isFile());
        }
    }

    @Test
    public void convertToWavMonoAt48kHz() {
        File in = Flow.audio("tone.mp3", 2);
        AudioConvertActivity a = Flow.open(AudioConvertActivity.class);
        Flow.pick(a, R.id.layoutSelectFile, in);
        check(a.findViewById(R.id.chipGroupFormat), "wav");
        check(a.findViewById(R.id.chipGroupChannels), "1");
        // The sample-rate chips are labelled in Hz.
        check(a.findViewById(R.id.chipGroupSampleRate), "48000");

        Device.Media out = Flow.succeeded(Flow.run(a, R.id.btnStart));
        assertEquals("pcm_s16le", out.stream("audio").get("codec_name"));
        assertEquals("1", out.stream("audio").get("channels"));
        assertEquals("48000", out.stream("audio").get("sample_rate"));
    }

    /** The handles are positions to the millisecond, and the stream copy keeps the input's container. */
    @Test
    public void trimKeepsExtensionAndCutsTheSelectedRange() {
        File in = Flow.audio("song.m4a", 6);
        AudioTrimActivity a = Flow.open(AudioTrimActivity.class);
        Flow.pick(a, R.id.layoutSelectFile, in);
        // After the pick, the end label shows the full 6 s length.
        assertEquals("00:00:06", text(a, R.id.tvEndTime));
        ((RangeSlider) a.findViewById(R.id.rangeSlider)).setValues(1500f, 4000f);

        ProcessingActivity p = Flow.run(a, R.id.btnStart);
        Device.Media out = Flow.succeeded(p);
        assertTrue(p.getIntent().getStringExtra("output_name").endsWith(".m4a"));
        // The handles at 1500 and 4000 give 4000 − 1500 = 2500 ms.
        assertEquals(2500, p.getIntent().getLongExtra("duration_ms", 0)); // the range, for progress
        // aac in the output shows the m4a audio was copied rather than re-encoded.
        assertEquals("aac", out.stream("audio").get("codec_name"));
        assertEquals(2500, out.durationMs(), 150);
    }

    @Test
    public void startWithoutFileIsDisabledAndToastsOnly() {
        AudioTrimActivity a = Flow.open(AudioTrimActivity.class);
        // Start begins disabled; the test clicks it anyway and expects only the toast and no
        // started activity.
        assertFalse(a.findViewById(R.id.btnStart).isEnabled());
        Flow.click(a, R.id.btnStart);
        assertEquals("Please select a file first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
