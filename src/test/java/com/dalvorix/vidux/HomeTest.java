/*
 * Checks MainActivity from a fresh launch in each test. The tests cover where each tool button
 * leads, what start-up leaves behind (the model file in the cache dir, a working FFmpegHelper, the
 * permission request, the Pro badge and one AdView in each banner slot), the double back press,
 * and the About screen's version and diagnostics text. Started intents are read from the
 * Robolectric shadow and then built into the target activity.
 */
package com.dalvorix.vidux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvorix.vidux.host.Device;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The home screen: tools, Pro badge, banners, start-up work, back to exit, and About. */
public class HomeTest extends AppTest {

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity home = Flow.open(MainActivity.class);
        // This array and screens are parallel: index i of one is opened by index i of the other.
        // For example, btnSettings at index 12 opens AboutActivity, so a new button needs an entry
        // at the same position in both.
        int[] buttons = { R.id.btnMyOutputs, R.id.btnVideoConvert, R.id.btnVideoCompress, R.id.btnExtractAudio,
            R.id.btnVideoTrim, R.id.btnMerge, R.id.btnReplaceAudio, R.id.btnAudioConvert, R.id.btnAudioTrim,
            R.id.btnMetadata, R.id.btnDenoiseAudio, R.id.btnWatermark, R.id.btnSettings, R.id.btnProBadge };
        Class<?>[] screens = { OutputManagerActivity.class, VideoConvertActivity.class, VideoCompressActivity.class,
            ExtractAudioActivity.class, VideoTrimActivity.class, MergeActivity.class, ReplaceAudioActivity.class,
            AudioConvertActivity.class, AudioTrimActivity.class, MetadataEditorActivity.class, DenoiseActivity.class,
            WatermarkActivity.class, AboutActivity.class, PremiumActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            Flow.click(home, buttons[i]);
            // Each click queues one started intent, and this call takes it off the queue, so every
            // loop pass reads the intent of its own button.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Each screen opens with every view its code looks up.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
    }

    @Test
    public void startUpCopiesTheModelAsksPermissionsAndShowsBanners() {
        // Permissions start out not granted, so start-up has to ask for them.
        Device.answerPermissions(false);
        MainActivity home = Flow.open(MainActivity.class);

        File model = new File(home.getCacheDir(), "rnnn_model.rnnn");
        // Only the byte length of the copy is compared with the asset in the source tree, not its
        // contents.
        assertEquals(new File("src/main/assets/rnnn_model.rnnn").length(), model.length());
        assertTrue(new FFmpegHelper(home).isFFmpegWorking());
        // containsAll allows other permissions in the same request and any order among them.
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS)));

        assertEquals(View.VISIBLE, home.findViewById(R.id.btnProBadge).getVisibility());
        // Each slot must hold exactly one child and that child must be an AdView, so a second
        // banner added at start-up would fail this check.
        for (int id : new int[]{ R.id.adContainerTop, R.id.adContainerBottom }) {
            FrameLayout banner = home.findViewById(id);
            assertEquals(1, banner.getChildCount());
            assertTrue(banner.getChildAt(0) instanceof AdView);
        }
    }

    @Test
    public void backTwiceExitsAndOnceOnlyWarns() {
        MainActivity home = Flow.open(MainActivity.class);
        // The two presses come straight after each other with no clock advance, so the second one
        // falls inside whatever window the first opens.
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void settingsOpensAboutWithVersionAndFFmpegLine() {
        MainActivity home = Flow.open(MainActivity.class);
        Flow.click(home, R.id.btnSettings);
        // The About screen is built from the intent that the settings button actually started, not
        // from a new one.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Vidux 1.0", ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());
        String diag = ((TextView) about.findViewById(R.id.tvDiagnostics)).getText().toString();
        // Only the prefix is checked, so any ffmpeg version string passes, and on failure the
        // whole diagnostics text becomes the assertion message.
        assertTrue(diag, diag.contains("Ver: ffmpeg version "));
    }
}
