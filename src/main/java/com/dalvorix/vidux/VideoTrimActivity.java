/*
 * Lets the user pick one video, mark a start and an end on a millisecond range slider while
 * previewing the file, and hand an FFmpeg trim command to a processing screen. The picker result
 * comes back through the registered launcher, which calls onFileSelected to read the duration, set
 * up the slider and preview, and enable Start. updateTimes turns the slider values into time
 * labels, and startProcess turns them into the command and the extras for ProcessingActivity.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;

import java.io.File;

public class VideoTrimActivity extends AppCompatActivity {

    private TextView tvFileName, tvFileInfo, tvStart, tvEnd, tvOutputDuration;
    private RangeSlider rangeSlider;
    private VideoView videoPreview;
    private MaterialButton btnStart;
    private String inputPath, inputName;
    /**
     * Duration in milliseconds and the slider's upper bound; 1000 is used when it can't be read as
     * positive.
     */
    private long inputDuration;
    private androidx.activity.result.ActivityResultLauncher<Intent> launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_video_trim);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        tvFileName = findViewById(R.id.tvFileName);
        tvFileInfo = findViewById(R.id.tvFileInfo);
        tvStart = findViewById(R.id.tvStartTime);
        tvEnd = findViewById(R.id.tvEndTime);
        tvOutputDuration = findViewById(R.id.tvOutputDuration);
        rangeSlider = findViewById(R.id.rangeSlider);
        videoPreview = findViewById(R.id.videoPreview);
        btnStart = findViewById(R.id.btnStart);

        // Registration happens in onCreate because the activity result API requires it before the
        // activity is started.
        launcher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new androidx.activity.result.ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only the single-path extra is read; the picker is launched without the
                    // multi-select extra, so that is the key it returns.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        inputPath = result.getData().getStringExtra(VideoListActivity.EXTRA_SELECTED_PATH);
                        if (inputPath != null) onFileSelected();
                    }
                }
            }
        );

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.layoutSelectFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launcher.launch(new Intent(VideoTrimActivity.this, VideoListActivity.class));
            }
        });

        // Setup RangeSlider: user drags start and end handles
        // Times are refreshed only for changes made by the user
        rangeSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                if (fromUser) updateTimes();
            }
        });

        rangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(RangeSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(RangeSlider slider) {
                // Sync preview to start position when user finishes dragging
                java.util.List<Float> vals = slider.getValues();
                // Slider values are milliseconds, the unit VideoView.seekTo takes, so the preview
                // jumps straight to the start handle.
                if (vals.size() >= 2 && videoPreview.getVisibility() == View.VISIBLE) {
                    try { videoPreview.seekTo(vals.get(0).intValue()); } catch (Exception ignored) {}
                }
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProcess();
            }
        });
    }

    private void onFileSelected() {
        File f = new File(inputPath);
        inputName = f.getName();
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);
        tvFileName.setText(inputName);
        tvFileInfo.setText(MediaStoreHelper.formatFileSize(f.length()) + " • " + MediaStoreHelper.formatDuration(inputDuration));
        tvFileName.setVisibility(View.VISIBLE);
        tvFileInfo.setVisibility(View.VISIBLE);

        // MUST set valueFrom/valueTo BEFORE setValues()
        if (inputDuration <= 0) inputDuration = 1000;
        float totalMs = inputDuration;
        rangeSlider.setValueFrom(0f);
        rangeSlider.setValueTo(totalMs);
        float endVal = Math.max(1f, totalMs);
        if (endVal > totalMs) endVal = totalMs; // never beyond valueTo
        rangeSlider.setValues(0f, endVal);
        // A step of 1 keeps both handles on whole milliseconds.
        rangeSlider.setStepSize(1f);

        findViewById(R.id.layoutTrimOptions).setVisibility(View.VISIBLE);
        // Called directly because the change listener ignores changes not made by the user.
        updateTimes();

        // Show video preview to help user see the content
        try {
            videoPreview.setVisibility(View.VISIBLE);
            videoPreview.setVideoURI(android.net.Uri.fromFile(new File(inputPath)));
            videoPreview.seekTo(1); // show first frame
        } catch (Exception ignored) {
        }

        btnStart.setEnabled(true);
    }

    private void updateTimes() {
        java.util.List<Float> vals = rangeSlider.getValues();
        if (vals.size() >= 2) {
            // Values are truncated to whole milliseconds; for example, 61,999 ms is shown as
            // 00:01:01.
            long startMs = vals.get(0).longValue();
            long endMs = vals.get(1).longValue();
            tvStart.setText(formatHMS(startMs));
            tvEnd.setText(formatHMS(endMs));
            tvOutputDuration.setText("Output: " + MediaStoreHelper.formatDuration(endMs - startMs));
        }
    }

    private void startProcess() {
        if (inputPath == null) {
            Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show();
            return;
        }

        java.util.List<Float> vals = rangeSlider.getValues();
        // Seconds with milliseconds reach the command. For example, 61,999 ms becomes "61.999".
        String start = String.valueOf(vals.get(0).longValue() / 1000.0);
        String end = String.valueOf(vals.get(1).longValue() / 1000.0);

        String outputName = MediaStoreHelper.generateOutputName(inputName, "mp4", "trimmed");
        File outputCacheFile = MediaStoreHelper.getOutputCacheFile(this, outputName);
        String[] cmd = FFmpegHelper.buildVideoTrimCommand(inputPath, outputCacheFile.getAbsolutePath(), start, end);

        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra("command", cmd);
        intent.putExtra("output_name", outputName);
        // The length of the selected range, since FFmpeg's time counts from the cut's start.
        intent.putExtra("duration_ms", vals.get(1).longValue() - vals.get(0).longValue());
        startActivity(intent);
    }

    private String formatHMS(long ms) {
        // Fractions of a second are dropped and hours are not wrapped at 24; for example,
        // 3,725,400 ms gives 01:02:05.
        return String.format("%02d:%02d:%02d", (ms / 1000) / 3600, ((ms / 1000) % 3600) / 60, (ms / 1000) % 60);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPreview != null) { try { videoPreview.pause(); } catch (Exception ignored) {} }
    }
}
