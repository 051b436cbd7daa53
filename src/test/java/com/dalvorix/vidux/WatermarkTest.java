/*
 * Runs the watermark screen with a text overlay and with a picked image. Each time it checks that
 * the output keeps the clip's shape and that a new WatermarkActivity opens with the last text,
 * slider values and overlay kind. In the image case, the screen's ACTION_GET_CONTENT request is
 * answered by hand through Robolectric with a 64x64 red PNG made by ffmpeg.
 */
package com.dalvorix.vidux;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.dalvorix.vidux.host.Device;
import com.google.android.material.chip.Chip;
import com.google.android.material.slider.Slider;

import org.junit.Test;

import java.io.File;

/** Watermark: text or image over the picked video, and the settings kept for next time. */
public class WatermarkTest extends AppTest {

    /**
     * The output must be h264 at 320x240 with aac audio and last 2000 ms within 150.
     */
    static void assertSameVideo(Device.Media out) {
        assertEquals("h264", out.stream("video").get("codec_name"));
        assertEquals("320", out.stream("video").get("width"));
        assertEquals("240", out.stream("video").get("height"));
        assertEquals("aac", out.stream("audio").get("codec_name"));
        assertEquals(2000, out.durationMs(), 150);
    }

    static float value(Activity a, int id) {
        return ((Slider) a.findViewById(id)).getValue();
    }

    @Test
    public void textWatermarkAndSettingsRemembered() {
        WatermarkActivity a = Flow.open(WatermarkActivity.class);
        Flow.pick(a, R.id.layoutSelectFile, Flow.video("clip.mp4", 2));
        ((EditText) a.findViewById(R.id.etWatermarkText)).setText("It's 5:00");
        ((Slider) a.findViewById(R.id.sliderSize)).setValue(30);
        ((Slider) a.findViewById(R.id.sliderX)).setValue(20);
        ((Slider) a.findViewById(R.id.sliderY)).setValue(0);
        // The text contains an apostrophe and a colon, both of which act as quote and separator in
        // ffmpeg filter syntax, so a successful run shows the text did not break the command.
        assertSameVideo(Flow.succeeded(Flow.run(a, R.id.btnStart)));

        // A fresh activity must restore the saved text and slider values exactly, hence the delta
        // of 0.
        WatermarkActivity again = Flow.open(WatermarkActivity.class);
        assertEquals("It's 5:00", ((EditText) again.findViewById(R.id.etWatermarkText)).getText().toString());
        assertEquals(30f, value(again, R.id.sliderSize), 0);
        assertEquals(20f, value(again, R.id.sliderX), 0);
        assertEquals(0f, value(again, R.id.sliderY), 0);
    }

    @Test
    public void imageWatermarkFromPickedLogo() {
        // Flow.media runs ffmpeg with these arguments to write one red 64x64 frame into Pictures.
        File logo = Flow.media(Environment.DIRECTORY_PICTURES, "logo.png", "-f", "lavfi", "-i", "color=red:s=64x64", "-frames:v", "1");
        WatermarkActivity a = Flow.open(WatermarkActivity.class);
        Flow.pick(a, R.id.layoutSelectFile, Flow.video("clip.mp4", 2));
        // Image mode must be selected before the logo button's pick applies.
        a.findViewById(R.id.chipImage).performClick();
        Flow.click(a, R.id.btnPickLogo);
        Intent get = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // The result is delivered as the picker would deliver it. Idling the main looper then lets
        // any work posted while handling it finish before Start is pressed.
        shadowOf(a).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        shadowOf(Looper.getMainLooper()).idle();
        assertSameVideo(Flow.succeeded(Flow.run(a, R.id.btnStart)));

        WatermarkActivity again = Flow.open(WatermarkActivity.class);
        // The image overlay kind is remembered for the next visit.
        assertEquals(true, ((Chip) again.findViewById(R.id.chipImage)).isChecked());
    }
}
