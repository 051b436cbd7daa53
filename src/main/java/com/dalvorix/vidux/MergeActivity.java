/*
 * Joins media files in a chosen order. onCreate registers one launcher per list screen.
 * onFilesPicked replaces the whole selection and shows it as a numbered list. startProcess writes
 * the concat list file and sums the clip durations. It then picks the output extension, builds a
 * copy or re-encode command, and hands the command, name and total duration to ProcessingActivity.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks two or more videos or audio files through the pickers' multi-select mode and joins them
 * in order with FFmpeg's concat demuxer: stream copy, or a re-encode for clips that differ.
 */
public class MergeActivity extends AppCompatActivity {
    private TextView tvFileCount, tvFileList;
    private SwitchMaterial switchReencode;
    private MaterialButton btnStart;
    /**
     * Holds the paths from the latest pick in join order. Each pick replaces the list and never
     * appends to it.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Holds the type of the latest pick, which sets the output extension and which kind of
     * re-encode is used.
     */
    private boolean isVideo = true;
    private ActivityResultLauncher<Intent> videoLauncher, audioLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_merge);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        tvFileCount = findViewById(R.id.tvFileCount);
        tvFileList = findViewById(R.id.tvFileList);
        switchReencode = findViewById(R.id.switchReencode);
        btnStart = findViewById(R.id.btnStart);

        // The picked paths do not say which list returned them, so a separate launcher per list
        // records video or audio.
        videoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onFilesPicked(result, true));
        audioLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onFilesPicked(result, false));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectFile).setOnClickListener(v -> showFilePickerDialog());
        btnStart.setOnClickListener(v -> startProcess());
    }

    /** The same choice DenoiseActivity offers; the picker opens in multi-select mode. */
    private void showFilePickerDialog() {
        String[] options = {"Select Video Files", "Select Audio Files"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("Choose File Type")
                .setItems(options, (dialog, which) -> {
                    Intent i = new Intent(this, which == 0 ? VideoListActivity.class : AudioListActivity.class);
                    // Both list screens are sent VideoListActivity's multi-select key.
                    i.putExtra(VideoListActivity.EXTRA_MULTI_SELECT, true);
                    (which == 0 ? videoLauncher : audioLauncher).launch(i);
                })
                .show();
    }

    private void onFilesPicked(ActivityResult result, boolean video) {
        // A cancelled or empty pick keeps the previous selection and the button state unchanged.
        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
        ArrayList<String> picked = result.getData().getStringArrayListExtra(VideoListActivity.EXTRA_SELECTED_PATHS);
        if (picked == null || picked.isEmpty()) return;
        isVideo = video;
        paths.clear();
        paths.addAll(picked);
        StringBuilder names = new StringBuilder();
        // Two picks give "1. a.mp4" and "2. b.mp4" on separate lines.
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) names.append('\n');
            names.append(i + 1).append(". ").append(new File(paths.get(i)).getName());
        }
        // A single pick shows "1 file" and still enables Start, and startProcess then refuses it
        // with a toast.
        tvFileCount.setText(paths.size() + (paths.size() == 1 ? " file" : " files"));
        tvFileList.setText(names);
        tvFileCount.setVisibility(View.VISIBLE);
        tvFileList.setVisibility(View.VISIBLE);
        btnStart.setEnabled(true);
    }

    private void startProcess() {
        if (paths.size() < 2) { Toast.makeText(this, "Select at least 2 files", Toast.LENGTH_SHORT).show(); return; }
        boolean reencode = switchReencode.isChecked();

        // The concat list holds one "file '<path>'" line per clip; a quote inside a path is
        // closed, escaped and reopened as '\''.
        File listFile = new File(getCacheDir(), "merge_list.txt");
        // The total drives progress, so clips of 3000 ms and 4500 ms give 7500.
        long totalMs = 0;
        // FileWriter replaces merge_list.txt on every run, so no lines from an earlier merge
        // remain.
        try (FileWriter w = new FileWriter(listFile)) {
            for (String p : paths) {
                // For example, /sd/it's.mp4 is written as file '/sd/it'\''s.mp4'.
                w.write("file '" + p.replace("'", "'\\''") + "'\n");
                totalMs += FFmpegHelper.getMediaDurationMs(p);
            }
        } catch (IOException e) {
            Toast.makeText(this, "Cannot write the file list", Toast.LENGTH_SHORT).show();
            return;
        }

        String firstName = new File(paths.get(0)).getName();
        // Video output is always mp4 and re-encoded audio is m4a. Copied audio keeps the first
        // file's extension, for example a.mp3 and b.mp3 give mp3.
        String ext = isVideo ? "mp4" : reencode ? "m4a" : MediaStoreHelper.getExtension(firstName);
        // The name comes from the first clip, for example intro.mp4 gives
        // intro_merged_<stamp>.mp4.
        String outName = MediaStoreHelper.generateOutputName(firstName, ext, "merged");
        String out = MediaStoreHelper.getOutputCacheFile(this, outName).getAbsolutePath();
        String[] cmd = reencode
                ? FFmpegHelper.buildMergeReencodeCommand(listFile.getAbsolutePath(), out, isVideo)
                : FFmpegHelper.buildMergeCommand(listFile.getAbsolutePath(), out);

        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra("command", cmd);
        intent.putExtra("output_name", outName);
        // The summed length is passed, so progress is measured against the whole merged output.
        intent.putExtra("duration_ms", totalMs);
        startActivity(intent);
    }
}
