/*
 * Drives four editing screens end to end: each test opens a tool activity, answers its picker,
 * taps Start, follows the started intent into ProcessingActivity through Flow.run, and reads the
 * output back through Device.Media. Inputs come from Flow.video, which makes an mpeg4 clip with an
 * aac tone, and Flow.audio, which makes a stereo tone. The mergeScreen and codecs helpers are
 * shared by the merge and metadata tests, and Flow.succeeded fails with the run's log when the
 * success layout is not shown.
 */
package com.dalvorix.vidux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.dalvorix.vidux.host.Device;
import com.google.android.material.slider.RangeSlider;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Video Trim, Replace Audio, Merge and the Metadata editor, from the pickers to the output. */
public class EditToolsTest extends AppTest {

    /**
     * Item 0 answers the video picker and item 1 the audio picker, as Flow.pickAfterDialog checks.
     * The files go back together as the "selected_paths" list, and the screen must have asked for
     * multi_select or the assertion fails.
     */
    static MergeActivity mergeScreen(int item, File... files) {
        MergeActivity a = Flow.open(MergeActivity.class);
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) paths.add(f.getAbsolutePath());
        Intent picker = Flow.pickAfterDialog(a, item, new Intent().putStringArrayListExtra("selected_paths", paths));
        assertTrue(picker.getBooleanExtra("multi_select", false));
        return a;
    }

    /**
     * Builds one "type:name" entry per stream, in stream order, so a Flow.video clip gives
     * ["video:mpeg4", "audio:aac"] and comparing two lists checks both the kinds and the order of
     * the streams.
     */
    static List<String> codecs(Device.Media m) {
        List<String> l = new ArrayList<>();
        for (var s : m.streams) l.add(s.get("codec_type") + ":" + s.get("codec_name"));
        return l;
    }

    @Test
    public void videoTrimCutsTheSelectedRange() {
        // A 6 s clip leaves the 1 to 3 s range well inside the input.
        File in = Flow.video("long.mp4", 6);
        VideoTrimActivity a = Flow.open(VideoTrimActivity.class);
        Flow.pick(a, R.id.layoutSelectFile, in);
        ((RangeSlider) a.findViewById(R.id.rangeSlider)).setValues(1000f, 3000f);
        // The slider values act as milliseconds: 3000 - 1000 gives the 2000 ms that the processing
        // intent carries and the output length, checked within 200 ms.
        ProcessingActivity p = Flow.run(a, R.id.btnStart);
        Device.Media out = Flow.succeeded(p);
        assertEquals(2000, p.getIntent().getLongExtra("duration_ms", 0)); // the range, for progress
        assertEquals("mpeg4", out.stream("video").get("codec_name"));
        assertEquals(2000, out.durationMs(), 200);
    }

    @Test
    public void replaceAudioCopiesVideoAndTakesTheSecondFilesAudio() {
        // Both inputs are 3 s long, so the output's length does not reveal which file supplied
        // what.
        File video = Flow.video("scene.mp4", 3), audio = Flow.audio("music.mp3", 3);
        ReplaceAudioActivity a = Flow.open(ReplaceAudioActivity.class);
        Flow.pick(a, R.id.layoutSelectVideo, video);
        Flow.pick(a, R.id.layoutSelectAudio, audio);
        ProcessingActivity p = Flow.run(a, R.id.btnStart);
        Device.Media out = Flow.succeeded(p);
        assertTrue(p.getIntent().getStringExtra("output_name").endsWith(".mp4"));
        assertEquals("mpeg4", out.stream("video").get("codec_name"));
        assertEquals("aac", out.stream("audio").get("codec_name"));
        // Flow.audio made the music with two channels, so a count of 2 shows that the audio stream
        // came from the second file.
        assertEquals("2", out.stream("audio").get("channels")); // the video's own tone is mono
    }

    @Test
    public void mergeVideosByCopyAndAudioByReencode() {
        // Two clips of 2 s and 3 s through the video picker; the joined output keeps the same two
        // streams and lasts 5000 ms, within 200 ms.
        Device.Media copied = Flow.succeeded(Flow.run(
                mergeScreen(0, Flow.video("one.mp4", 2), Flow.video("two.mp4", 3)), R.id.btnStart));
        assertEquals(Arrays.asList("video:mpeg4", "audio:aac"), codecs(copied));
        assertEquals(5000, copied.durationMs(), 200);

        // Both inputs are mp3, so an output of only aac in an .m4a shows that the re-encode switch
        // took effect.
        MergeActivity a = mergeScreen(1, Flow.audio("a.mp3", 2), Flow.audio("b.mp3", 3));
        a.findViewById(R.id.switchReencode).performClick();
        ProcessingActivity p = Flow.run(a, R.id.btnStart);
        Device.Media joined = Flow.succeeded(p);
        assertTrue(p.getIntent().getStringExtra("output_name").endsWith(".m4a"));
        assertEquals(Arrays.asList("audio:aac"), codecs(joined));
        assertEquals(5000, joined.durationMs(), 200);
    }

    @Test
    public void mergeWithOneClipToastsAndStartsNothing() {
        MergeActivity a = mergeScreen(0, Flow.video("only.mp4", 2));
        // Without this, getNextStartedActivity would return the picker's intent, and the null
        // check below would fail even if Start launched nothing.
        shadowOf(a).clearNextStartedActivities(); // the picker
        Flow.click(a, R.id.btnStart);
        assertEquals("Select at least 2 files", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void metadataEditorWritesTagsAndKeepsStreams() {
        // The mp3 carries a title tag of "Old", while Flow.video writes no title, so the title
        // field should start as "Old" for the first input and empty for the second.
        File mp3 = Flow.media(Environment.DIRECTORY_MUSIC, "old.mp3", "-f", "lavfi", "-i", "sine=d=2", "-metadata", "title=Old");
        File[] inputs = {mp3, Flow.video("home.mp4", 2)};
        for (int i = 0; i < 2; i++) {
            MetadataEditorActivity a = Flow.open(MetadataEditorActivity.class);
            // The dialog item is 1 - i: the mp3 (i = 0) goes through the audio picker (item 1),
            // and the video (i = 1) through the video picker (item 0).
            Flow.pickAfterDialog(a, 1 - i, new Intent().putExtra("selected_path", inputs[i].getAbsolutePath()));
            EditText title = a.findViewById(R.id.etTitle);
            assertEquals(i == 0 ? "Old" : "", title.getText().toString());
            title.setText("New Title");
            ((EditText) a.findViewById(R.id.etArtist)).setText("Ann");
            ((EditText) a.findViewById(R.id.etAlbum)).setText("Best Of");

            Device.Media out = Flow.succeeded(Flow.run(a, R.id.btnStart));
            assertEquals("New Title", out.format.get("TAG:title"));
            assertEquals("Ann", out.format.get("TAG:artist"));
            assertEquals("Best Of", out.format.get("TAG:album"));
            // The output's streams must match the input's by type and codec, so the edit changes
            // only the tags.
            assertEquals(codecs(Device.probe(inputs[i])), codecs(out));
        }
    }
}
