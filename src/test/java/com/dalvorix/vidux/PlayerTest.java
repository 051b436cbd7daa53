package com.dalvorix.vidux;

import static com.dalvorix.vidux.VideoToolsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The player: audio with pause, ±10 s and the controls overlay; video through its VideoView. */
public class PlayerTest extends AppTest {

    static PlayerActivity play(File f, boolean video) {
        Intent i = new Intent().putExtra("file_path", f.getAbsolutePath()).putExtra("is_video", video);
        return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the buttons in turn, then lets the seek bar updater (every 500 ms) show the time. */
    static String press(PlayerActivity p, int... ids) {
        for (int id : ids) Flow.click(p, id);
        idle(500);
        return text(p, R.id.tvCurrent);
    }

    @Test
    public void audioPlaysPausesSeeksAndTogglesControls() {
        PlayerActivity p = play(Flow.audio("tone.wav", 25), false);
        SeekBar bar = p.findViewById(R.id.seekBar);
        View controls = p.findViewById(R.id.layoutControlsWrapper);
        assertEquals("0:25", text(p, R.id.tvTotal));
        assertEquals(25000, bar.getMax());

        press(p, R.id.clickOverlay);
        assertEquals(View.GONE, controls.getVisibility());
        press(p, R.id.clickOverlay);
        assertEquals(View.VISIBLE, controls.getVisibility());

        Flow.click(p, R.id.btnPlayPause);
        idle(5000);
        assertEquals("0:02", press(p, R.id.btnPlayPause)); // the 5 s paused did not count
        assertEquals("0:12", press(p, R.id.btnForward));
        assertEquals("0:00", press(p, R.id.btnRewind, R.id.btnRewind));
        // Paused at 20.5 s, +10 s stops at the end (25 s), so -10 s lands on 15 s.
        assertEquals("0:15", press(p, R.id.btnForward, R.id.btnForward, R.id.btnPlayPause,
                R.id.btnForward, R.id.btnRewind, R.id.btnPlayPause));
        assertEquals(15500, bar.getProgress());
        // While paused the updater is stopped, so each seek shows its new position itself.
        assertEquals("0:10", press(p, R.id.btnPlayPause, R.id.btnRewind, R.id.btnRewind, R.id.btnForward));
        assertEquals(10000, bar.getProgress());
    }

    /** As on a device, play or seek on a player that never opened its file would throw. */
    @Test
    public void audioThatCannotOpenShowsTheErrorAndIgnoresTheButtons() {
        File f = Flow.audio("broken.mp3", 3);
        ShadowMediaPlayer.addException(DataSource.toDataSource(f.getAbsolutePath()), new IOException("Cannot open"));
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        try {
            PlayerActivity p = play(f, false);
            assertEquals("Error: Cannot open", text(p, R.id.tvCurrent));
            press(p, R.id.btnPlayPause, R.id.btnForward, R.id.btnRewind);
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void videoGetsFileUriAndStartsWhenPrepared() throws Exception {
        File f = Flow.video("clip.mp4", 3);
        PlayerActivity p = play(f, true);
        VideoView v = p.findViewById(R.id.videoView);
        assertEquals(Uri.fromFile(f).toString(), shadowOf(v).getVideoURIString());
        assertEquals(View.GONE, p.findViewById(R.id.layoutAudioArt).getVisibility());
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(f.getAbsolutePath());
        mp.prepare();
        shadowOf(v).getOnPreparedListener().onPrepared(mp);
        assertTrue(mp.isPlaying());
        assertEquals("0:03", text(p, R.id.tvTotal));
        assertEquals(mp.getDuration(), ((SeekBar) p.findViewById(R.id.seekBar)).getMax());
    }
}
