/*
 * Plays one local file named by the launching intent, through the VideoView for video or a
 * separately built MediaPlayer for audio, chosen once by isVideo. The shared isPlaying flag drives
 * two main-thread loops on one Handler: a seek updater that refreshes the bar and clock every 500
 * ms, and a 3.5 s auto-hide of the overlay. Tapping the overlay toggles the system bars and the
 * control wrappers. Completion, pausing and onPause clear isPlaying and bring the controls back.
 * onDestroy drops all pending callbacks and releases the audio player.
 */
package com.dalvorix.vidux;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;

/**
 * Full-screen video/audio player.
 * Supports edge-to-edge.
 *
 * Usage: Intent with EXTRA_PATH, EXTRA_NAME, EXTRA_IS_VIDEO
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Keys read from the launching intent; EXTRA_IS_VIDEO defaults to true when absent, so an
     * audio file must be sent with false.
     */
    public static final String EXTRA_PATH     = "file_path";
    public static final String EXTRA_NAME     = "file_name";
    public static final String EXTRA_IS_VIDEO = "is_video";

    private VideoView      videoView;
    /**
     * Stays null in video mode and after a failed prepare; togglePlayPause, seekBy, seekTo and the
     * updater all check it before use.
     */
    private MediaPlayer    audioPlayer;
    private ImageView      btnPlayPause;
    private ImageView      btnRewind;
    private ImageView      btnForward;
    private SeekBar        seekBar;
    private TextView       tvCurrent;
    private TextView       tvTotal;
    private TextView       tvTitle;
    private View           layoutAudioArt;
    private View           layoutToolbarWrapper;
    private View           layoutControlsWrapper;
    private View           clickOverlay;
    
    /**
     * Read by the click overlay to decide whether a tap hides or shows the bars and controls.
     */
    private boolean        isUIOverlayVisible = true;
    /**
     * One shared instance, so removeCallbacks can cancel a pending auto-hide that was posted
     * earlier.
     */
    private final Runnable hideUIRunnable = () -> hideSystemUI();
    
    private boolean isVideo = true;
    private boolean isPlaying = false;
    /**
     * Bound to the main looper, so the updater and hide runnables may touch views directly.
     */
    private final Handler  handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Enable edge-to-edge
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        isVideo     = getIntent().getBooleanExtra(EXTRA_IS_VIDEO, true);

        // Without a path nothing is bound or played; the activity closes before initViews runs.
        if (path == null) { finish(); return; }

        initViews();

        // A missing name falls back to the last path segment, for example "/a/clip.mp4" shows
        // "clip.mp4".
        tvTitle.setText(name != null ? name : new File(path).getName());

        if (isVideo) setupVideo(path);
        else         setupAudio(path);
    }

    private void initViews() {
        videoView      = findViewById(R.id.videoView);
        btnPlayPause   = findViewById(R.id.btnPlayPause);
        btnRewind      = findViewById(R.id.btnRewind);
        btnForward     = findViewById(R.id.btnForward);
        seekBar        = findViewById(R.id.seekBar);
        tvCurrent      = findViewById(R.id.tvCurrent);
        tvTotal        = findViewById(R.id.tvTotal);
        tvTitle        = findViewById(R.id.tvPlayerTitle);
        layoutAudioArt = findViewById(R.id.layoutAudioArt);
        layoutToolbarWrapper = findViewById(R.id.layoutToolbarWrapper);
        layoutControlsWrapper = findViewById(R.id.layoutControlsWrapper);
        clickOverlay = findViewById(R.id.clickOverlay);

        // Handle edge-to-edge insets for wrapped views
        ViewCompat.setOnApplyWindowInsetsListener(layoutToolbarWrapper, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The toolbar takes the top, left and right insets and the controls take the bottom
            // ones, so each edge clears the bars. Returning the insets unconsumed lets the other
            // wrapper receive them too.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
            return insets;
        });

        ViewCompat.setOnApplyWindowInsetsListener(layoutControlsWrapper, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Toggle immersive UI (fullscreen) on tap
        clickOverlay.setOnClickListener(v -> {
            if (isUIOverlayVisible) hideSystemUI();
            else showSystemUI();
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        // Each button moves by 10,000 ms, that is 10 s, and seekBy clamps the result.
        btnRewind.setOnClickListener(v -> seekBy(-10_000));
        btnForward.setOnClickListener(v -> seekBy(10_000));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // The updater's own setProgress calls also fire this with fromUser false; skipping
                // them keeps each tick from issuing a seek.
                if (fromUser) seekTo(p);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { 
                // While the thumb is held, a pending hide is cancelled so the controls cannot fade
                // mid-drag; releasing re-arms it, but only during playback.
                handler.removeCallbacks(hideUIRunnable);
            }
            @Override public void onStopTrackingTouch(SeekBar sb) { 
                autoHideSystemUI();
            }
        });
    }

    private void hideSystemUI() {
        isUIOverlayVisible = false;
        WindowInsetsControllerCompat controller = 
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Hidden bars can be pulled back briefly by a swipe without changing isUIOverlayVisible.
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        
        // GONE is set only when the 300 ms fade ends, so the fade stays visible.
        layoutToolbarWrapper.animate().alpha(0f).setDuration(300)
            .withEndAction(() -> layoutToolbarWrapper.setVisibility(View.GONE));
        layoutControlsWrapper.animate().alpha(0f).setDuration(300)
            .withEndAction(() -> layoutControlsWrapper.setVisibility(View.GONE));
    }

    private void showSystemUI() {
        isUIOverlayVisible = true;
        WindowInsetsControllerCompat controller = 
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.show(WindowInsetsCompat.Type.systemBars());
        
        // The wrappers may be GONE with alpha 0, so they are made visible first and then faded in.
        layoutToolbarWrapper.setVisibility(View.VISIBLE);
        layoutControlsWrapper.setVisibility(View.VISIBLE);
        layoutToolbarWrapper.animate().alpha(1f).setDuration(300);
        layoutControlsWrapper.animate().alpha(1f).setDuration(300);
        
        // During playback the controls show again for 3.5 s; while paused nothing is posted, so
        // they stay.
        autoHideSystemUI();
    }
    
    private void autoHideSystemUI() {
        // Clearing first leaves at most one pending hide, however often this is called.
        handler.removeCallbacks(hideUIRunnable);
        if (isPlaying) {
            handler.postDelayed(hideUIRunnable, 3500); // Hide after 3.5 seconds of playing
        }
    }

    private void setupVideo(String path) {
        layoutAudioArt.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.fromFile(new File(path)));

        videoView.setOnPreparedListener(mp -> {
            // The duration is in ms and becomes the bar's max, so progress values equal playback
            // positions; 90,000 ms gives a bar from 0 to 90,000.
            int dur = mp.getDuration();
            seekBar.setMax(dur);
            tvTotal.setText(formatTime(dur));
            mp.start();
            isPlaying = true;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            startSeekUpdater();
            autoHideSystemUI();
        });
        // Clearing isPlaying ends the updater chain at its next tick and leaves the controls
        // shown.
        videoView.setOnCompletionListener(mp -> {
            isPlaying = false;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
            showSystemUI();
        });
    }

    private void setupAudio(String path) {
        layoutAudioArt.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(path);
            // prepare blocks until ready, so the duration is known right away and playback starts
            // at once, the same steps as the video prepared callback.
            audioPlayer.prepare();
            int dur = audioPlayer.getDuration();
            seekBar.setMax(dur);
            tvTotal.setText(formatTime(dur));
            audioPlayer.start();
            isPlaying = true;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            startSeekUpdater();
            autoHideSystemUI();

            audioPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                showSystemUI();
            });
        } catch (Exception e) {
            // The error text is shown in the current-time field.
            tvCurrent.setText("Error: " + e.getMessage());
            // A player that never prepared is dropped, so play and seek skip it.
            audioPlayer.release(); audioPlayer = null;
        }
    }

    private void togglePlayPause() {
        if (isVideo) {
            // The player's own state is asked, not the isPlaying flag, so the flag is brought in
            // line with it.
            if (videoView.isPlaying()) {
                videoView.pause();
                isPlaying = false;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                showSystemUI();
                handler.removeCallbacks(hideUIRunnable);
            } else {
                videoView.start();
                isPlaying = true;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                startSeekUpdater();
                autoHideSystemUI();
            }
        } else if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                isPlaying = false;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                showSystemUI();
                handler.removeCallbacks(hideUIRunnable);
            } else {
                audioPlayer.start();
                isPlaying = true;
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                startSeekUpdater();
                autoHideSystemUI();
            }
        }
    }

    private void seekBy(int ms) {
        if (isVideo) {
            // The target is clamped to the range 0 to duration: at 5,000 ms a rewind gives -5,000
            // and becomes 0; at 95,000 of 100,000 ms a forward gives 100,000.
            int pos = Math.max(0, Math.min(videoView.getCurrentPosition() + ms, videoView.getDuration()));
            seekTo(pos);
        } else if (audioPlayer != null) {
            int pos = Math.max(0, Math.min(audioPlayer.getCurrentPosition() + ms, audioPlayer.getDuration()));
            seekTo(pos);
        }
    }

    private void seekTo(int ms) {
        if (isVideo) videoView.seekTo(ms);
        else if (audioPlayer != null) audioPlayer.seekTo(ms);
        // The updater runs only while playing, so a seek shows its new position here as well.
        seekBar.setProgress(ms);
        tvCurrent.setText(formatTime(ms));
    }

    private void startSeekUpdater() {
        // Each run reads the position and reposts itself only while isPlaying holds, so clearing
        // the flag stops the chain.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (isPlaying) {
                    int pos = isVideo ? videoView.getCurrentPosition() :
                              audioPlayer != null ? audioPlayer.getCurrentPosition() : 0;
                    seekBar.setProgress(pos);
                    tvCurrent.setText(formatTime(pos));
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    private String formatTime(int ms) {
        // Integer division drops partial seconds: 3,725,400 ms gives 3725 s, so h=1, m=2, s=5 and
        // "1:02:05", while 65,000 ms gives "1:05".
        int sec = ms / 1000;
        int h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s)
                      : String.format("%d:%02d", m, s);
    }

    @Override protected void onPause() {
        super.onPause();
        // Whichever player is running is paused; the other check fails on its mode or on null.
        if (isVideo && videoView.isPlaying()) videoView.pause();
        if (audioPlayer != null && audioPlayer.isPlaying()) audioPlayer.pause();
        // Clearing isPlaying also ends the seek updater loop and blocks auto-hide. The button and
        // the controls then show the paused state.
        isPlaying = false;
        btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        showSystemUI();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable, both the updater chain and the auto-hide,
        // so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (audioPlayer != null) { audioPlayer.release(); audioPlayer = null; }
    }
}
