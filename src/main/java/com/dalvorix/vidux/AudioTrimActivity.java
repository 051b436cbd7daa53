/*
 * Lets the user pick one audio file through AudioListActivity, choose start and end points in
 * milliseconds on a range slider, and hands an FFmpeg trim command to ProcessingActivity. A picker
 * result sets inputPath and calls onFileSelected, which reads the duration, fills the file info
 * and sets up the slider; user drags refresh the labels through updateTimes. startProcess turns
 * the range into seconds, builds the output name and command, and starts the processing screen.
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
import com.google.android.material.slider.RangeSlider;

import java.io.File;
import java.util.List;

/**
 * Audio Trim Activity.
 * Uses RangeSlider for start/end time selection
 */
public class AudioTrimActivity extends AppCompatActivity {

    /**
     * inputPath stays null until the picker returns a path; startProcess checks for that.
     */
    private String inputPath, inputName;
    private long inputDuration;
    private ActivityResultLauncher<Intent> launcher;

    // Views
    private TextView tvFileName, tvFileInfo;
    private TextView tvStart, tvEnd, tvOutputDuration;
    private RangeSlider rangeSlider;
    private MaterialButton btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_audio_trim);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        tvFileName = findViewById(R.id.tvFileName);
        tvFileInfo = findViewById(R.id.tvFileInfo);
        tvStart = findViewById(R.id.tvStartTime);
        tvEnd = findViewById(R.id.tvEndTime);
        tvOutputDuration = findViewById(R.id.tvOutputDuration);
        rangeSlider = findViewById(R.id.rangeSlider);
        btnStart = findViewById(R.id.btnStart);

        // Registered in onCreate, since the activity result API requires registration before the
        // activity starts.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        inputPath = result.getData().getStringExtra(AudioListActivity.EXTRA_SELECTED_PATH);
                        // A result without a path keeps any earlier selection.
                        if (inputPath != null) onFileSelected();
                    }
                });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.layoutSelectFile).setOnClickListener(v -> {
            Intent intent = new Intent(this, AudioListActivity.class);
            launcher.launch(intent);
        });

        // Range slider change listener
        rangeSlider.addOnChangeListener((slider, value, fromUser) -> {
            // Only user drags refresh here; onFileSelected calls updateTimes itself after setting
            // values in code.
            if (fromUser) updateTimes();
        });

        btnStart.setOnClickListener(v -> startProcess());
    }

    private void onFileSelected() {
        File f = new File(inputPath);
        inputName = f.getName();

        // Duration in milliseconds, which is also the slider's unit.
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);

        tvFileName.setText(inputName);
        tvFileInfo.setText(MediaStoreHelper.formatFileSize(f.length()) + " \u2022 " + MediaStoreHelper.formatDuration(inputDuration));
        tvFileName.setVisibility(View.VISIBLE);
        tvFileInfo.setVisibility(View.VISIBLE);

        // Setup RangeSlider (values in milliseconds)
        if (inputDuration <= 0) inputDuration = 1000;
        float maxDur = inputDuration;
        rangeSlider.setValueFrom(0);
        rangeSlider.setValueTo(maxDur);
        // Since maxDur is at least 1000 here, the end thumb starts at maxDur, selecting the whole
        // file.
        float endValue = Math.max(1, maxDur); // At least 1 ms
        if (endValue > maxDur) endValue = maxDur;
        rangeSlider.setValues(0f, endValue);
        // A step of 1 keeps values whole milliseconds, matching the long casts in updateTimes and
        // startProcess.
        rangeSlider.setStepSize(1);

        findViewById(R.id.layoutTrimOptions).setVisibility(View.VISIBLE);
        updateTimes();
        btnStart.setEnabled(true);
    }

    private void updateTimes() {
        List<Float> values = rangeSlider.getValues();
        if (values.size() >= 2) {
            // Values are truncated to whole milliseconds before formatting.
            long s = (long) values.get(0).floatValue();
            long e = (long) values.get(1).floatValue();
            tvStart.setText(formatHMS(s));
            tvEnd.setText(formatHMS(e));
            long outputDur = e - s;
            tvOutputDuration.setText("Output: " + MediaStoreHelper.formatDuration(outputDur));
        }
    }

    private void startProcess() {
        if (inputPath == null) {
            Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show();
            return;
        }

        List<Float> values = rangeSlider.getValues();
        // The cut is given in seconds with milliseconds, so a selection of 1500 to 4999 ms becomes
        // 1.5 to 4.999, as long as the output duration shown.
        String startTime = String.valueOf((long) values.get(0).floatValue() / 1000.0);
        String endTime = String.valueOf((long) values.get(1).floatValue() / 1000.0);
        // The stream is copied, so the output keeps the input's container.
        String outName = MediaStoreHelper.generateOutputName(inputName, MediaStoreHelper.getExtension(inputName), "trimmed");
        // The output is written to the app's cache; ProcessingActivity receives its name alongside
        // the command.
        File outFile = MediaStoreHelper.getOutputCacheFile(this, outName);

        String[] cmd = FFmpegHelper.buildAudioTrimCommand(inputPath, outFile.getAbsolutePath(), startTime, endTime);

        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra("command", cmd);
        intent.putExtra("output_name", outName);
        // The length of the selected range, since FFmpeg's time counts from the cut's start.
        intent.putExtra("duration_ms", (long) (values.get(1) - values.get(0)));
        startActivity(intent);
    }

    /**
     * Sub-second parts are dropped, e.g. 3725400 ms gives 3725 s and "01:02:05".
     */
    private String formatHMS(long ms) {
        long sec = ms / 1000;
        return String.format("%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
    }
}
