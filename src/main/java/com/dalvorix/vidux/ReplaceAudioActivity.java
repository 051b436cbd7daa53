/*
 * Lets the user pick one video and one audio file through list screens, then builds a
 * replace-audio FFmpeg command and hands it to ProcessingActivity. Each picker result stores its
 * path and calls checkReady, which enables the start button only when both paths are set. The
 * video's duration is read when it is picked and passed along so the processing screen can show
 * progress timing.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.io.File;

public class ReplaceAudioActivity extends AppCompatActivity {
    private MaterialButton btnStart;
    private TextView tvVideoFile, tvAudioFile;
    private String videoPath, videoName, audioPath;
    /**
     * Duration of the chosen video in milliseconds, sent as duration_ms.
     */
    private long videoDuration;
    private ActivityResultLauncher<Intent> videoLauncher, audioLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_replace_audio);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));
        tvVideoFile = findViewById(R.id.tvVideoFile);
        tvAudioFile = findViewById(R.id.tvAudioFile);
        btnStart = findViewById(R.id.btnStart);

        videoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled pick or a missing path extra leaves the earlier choice unchanged.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                videoPath = result.getData().getStringExtra(VideoListActivity.EXTRA_SELECTED_PATH);
                if (videoPath != null) {
                    videoName = new File(videoPath).getName();
                    // The duration is read at pick time, so a new video pick replaces both the
                    // name and the duration.
                    videoDuration = FFmpegHelper.getMediaDurationMs(videoPath);
                    tvVideoFile.setText(videoName);
                    tvVideoFile.setVisibility(View.VISIBLE);
                    checkReady();
                }
            }
        });

        audioLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
            // The audio name is only displayed; the path is all that process needs.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                audioPath = result.getData().getStringExtra(AudioListActivity.EXTRA_SELECTED_PATH);
                if (audioPath != null) {
                    tvAudioFile.setText(new File(audioPath).getName());
                    tvAudioFile.setVisibility(View.VISIBLE);
                    checkReady();
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectVideo).setOnClickListener(v ->
            videoLauncher.launch(new Intent(this, VideoListActivity.class)));
        findViewById(R.id.layoutSelectAudio).setOnClickListener(v ->
            audioLauncher.launch(new Intent(this, AudioListActivity.class)));
        btnStart.setOnClickListener(v -> process());
    }

    private void checkReady() {
        btnStart.setEnabled(videoPath != null && audioPath != null);
    }

    private void process() {
        // Repeats the check that checkReady applies to the button.
        if (videoPath == null || audioPath == null) {
            Toast.makeText(this, "Select both files", Toast.LENGTH_SHORT).show(); return;
        }
        // The output is always mp4 and is named from the video's name, not the audio's.
        String outName = MediaStoreHelper.generateOutputName(videoName, "mp4", "newaudio");
        // ProcessingActivity calls getOutputCacheFile with the same outName to find the file it
        // checks and saves, so this path and outName must stay paired.
        File out = MediaStoreHelper.getOutputCacheFile(this, outName);
        String[] cmd = FFmpegHelper.buildReplaceAudioCommand(videoPath, audioPath, out.getAbsolutePath());
        Intent i = new Intent(this, ProcessingActivity.class);
        // These keys must match the extras ProcessingActivity.onCreate reads; a missing command or
        // output_name makes it close at once.
        i.putExtra("command", cmd);
        i.putExtra("output_name", outName);
        i.putExtra("duration_ms", videoDuration);
        startActivity(i);
    }
}
