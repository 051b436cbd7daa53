/*
 * Runs an FFmpeg command that arrives in the launching intent and shows its progress, a log, and a
 * success or failure screen. onCreate reads the command, output name and duration extras,
 * initViews wires the views, and startProcess starts FFmpegService and passes the command to
 * FFmpegHelper, whose callbacks drive the screen. On success, onComplete checks the cache output
 * file and saves it to MediaStore on a worker thread, then showSuccess runs on the UI thread.
 * resultUri is set there and read by doShare. fullLog gathers every line for both the on-screen
 * log and the clipboard copy.
 */
package com.dalvorix.vidux;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.io.File;

public class ProcessingActivity extends AppCompatActivity {
    private TextView tvIcon, tvTitle, tvStatus, tvPercent, tvTime, tvLog, tvResultName, tvResultSize;
    private ProgressBar progressBar;
    private MaterialButton btnCancel, btnShare, btnDone, btnCopyLog;
    private LinearLayout layoutDone, layoutLog;
    private ScrollView scrollLog;
    private FFmpegHelper ffmpegHelper;
    private File outputFile;
    private String outputName;
    /**
     * Media length in milliseconds from the caller; 0 means unknown, which turns off the time-left
     * estimate.
     */
    private long durationMs;
    private String[] command;
    private Uri resultUri;
    /**
     * Holds the whole run's log; the on-screen view may show only its tail.
     */
    private final StringBuilder fullLog = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.processing);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        ffmpegHelper = new FFmpegHelper(this);
        command = getIntent().getStringArrayExtra("command");
        outputName = getIntent().getStringExtra("output_name");
        durationMs = getIntent().getLongExtra("duration_ms", 0);

        // Without a command or output name there is nothing to run, so the screen closes before
        // initViews; the view fields stay null.
        if (command == null || outputName == null) {
            Toast.makeText(this, "Invalid", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        startProcess();
    }

    private void initViews() {
        tvIcon = findViewById(R.id.tvProcessIcon);
        tvTitle = findViewById(R.id.tvProcessTitle);
        tvStatus = findViewById(R.id.tvProcessStatus);
        tvPercent = findViewById(R.id.tvProgressPercent);
        tvTime = findViewById(R.id.tvTimeRemaining);
        tvLog = findViewById(R.id.tvLog);
        tvResultName = findViewById(R.id.tvResultFileName);
        tvResultSize = findViewById(R.id.tvResultFileSize);
        progressBar = findViewById(R.id.progressBar);
        btnCancel = findViewById(R.id.btnCancel);
        btnShare = findViewById(R.id.btnShare);
        btnDone = findViewById(R.id.btnDone);
        btnCopyLog = findViewById(R.id.btnCopyLog);
        layoutDone = findViewById(R.id.layoutDone);
        layoutLog = findViewById(R.id.layoutLog);
        scrollLog = findViewById(R.id.scrollLog);

        btnCancel.setOnClickListener(v -> doCancel());
        btnShare.setOnClickListener(v -> doShare());
        btnDone.setOnClickListener(v -> finish());

        // btnCopyLog and tvStatus are null-checked, unlike the other views, so a layout without
        // them still works.
        if (btnCopyLog != null) {
            btnCopyLog.setOnClickListener(v -> copyLog());
        }

        // Long press status to toggle the log
        if (tvStatus != null) {
            tvStatus.setOnLongClickListener(v -> {
                layoutLog.setVisibility(layoutLog.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return true;
            });
        }

        // Spins the icon around its own centre, one turn every 2 seconds, until a success, failure
        // or cancel clears it.
        RotateAnimation anim = new RotateAnimation(0, 360,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2000);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        tvIcon.startAnimation(anim);
    }

    private void startProcess() {
        outputFile = MediaStoreHelper.getOutputCacheFile(this, outputName);
        // Starts each run with an empty log.
        fullLog.setLength(0);
        log("=== Vidux Processing ===\nOutput: " + outputName + "\n");

        // FFmpegService keeps its notification up while the run lasts.
        ContextCompat.startForegroundService(this, new Intent(this, FFmpegService.class));
        ffmpegHelper.execute(command, durationMs, new FFmpegHelper.ProgressCallback() {
            @Override public void onStart() { tvStatus.setText("Starting..."); }

            @Override public void onProgress(int p) {
                progressBar.setProgress(p);
                tvPercent.setText(p + "%");
                tvStatus.setText("Encoding... " + p + "%");
                // The estimate waits until past 5% and needs a known duration. Example: durationMs
                // 60000 at p = 25 gives 60000 − 15000 = 45000 ms of media still to encode.
                if (p > 5 && durationMs > 0) {
                    long r = durationMs - (long)(durationMs * p / 100.0);
                    tvTime.setText("~" + MediaStoreHelper.formatDuration(r) + " left");
                }
            }

            @Override public void onLog(String line) { log(line); }

            @Override public void onSuccess(String out) {
                // The service is stopped on both success and failure, and again in onDestroy.
                stopService(new Intent(ProcessingActivity.this, FFmpegService.class));
                tvIcon.clearAnimation();
                log("\n=== DONE ===");
                onComplete();
            }

            @Override public void onFailure(String err) {
                stopService(new Intent(ProcessingActivity.this, FFmpegService.class));
                tvIcon.clearAnimation();
                log("\n=== FAILED ===\n" + err);
                onFailed(err);
            }
        });
    }

    /**
     * Null lines are dropped. Every other line goes into fullLog, then the view is redrawn from
     * it.
     */
    private void log(String line) {
        if (line == null) return;
        fullLog.append(line).append('\n');
        if (tvLog != null) {
            // Only show the last 150 lines
            String full = fullLog.toString();
            String[] lines = full.split("\n");
            if (lines.length > 150) {
                StringBuilder s = new StringBuilder();
                s.append("...\n");
                for (int i = lines.length - 150; i < lines.length; i++) {
                    s.append(lines[i]).append('\n');
                }
                tvLog.setText(s.toString());
            } else {
                tvLog.setText(full);
            }
            if (scrollLog != null) {
                // Posting waits until the new text is laid out, so the scroll reaches the real
                // bottom.
                scrollLog.post(() -> scrollLog.fullScroll(ScrollView.FOCUS_DOWN));
            }
        }
    }

    private void copyLog() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Copies fullLog, not the trimmed view, so the clipboard gets every line.
            cm.setPrimaryClip(ClipData.newPlainText("Log", fullLog.toString()));
            Toast.makeText(this, "Log copied!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Copy failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void onComplete() {
        // A missing or zero-length file counts as a failure even when FFmpeg reported success.
        if (outputFile == null || !outputFile.exists() || outputFile.length() == 0) {
            onFailed("Output file empty");
            return;
        }
        // The MediaStore save runs off the UI thread. showSuccess, and so the share button, only
        // runs once resultUri has been set.
        new Thread(() -> {
            resultUri = MediaStoreHelper.saveToMediaStore(this, outputFile, outputName);
            runOnUiThread(this::showSuccess);
        }).start();
    }

    private void showSuccess() {
        tvIcon.setText("\ue5ca");
        tvIcon.setTextColor(getResources().getColor(R.color.colorSuccess, null));
        tvTitle.setText(R.string.processing_complete);
        tvStatus.setVisibility(View.GONE);
        progressBar.setProgress(100);
        tvPercent.setText("100%");
        tvTime.setText("Done!");
        tvResultName.setText(outputName);
        String ext = MediaStoreHelper.getExtension(outputName);
        // Only the shown folder label depends on the extension: video formats show Movies, audio
        // formats show Music, and anything else shows Downloads.
        String loc = FFmpegHelper.isVideoFormat(ext) ? "Movies"
            : FFmpegHelper.isAudioFormat(ext) ? "Music" : "Downloads";
        tvResultSize.setText("Saved to " + loc + "/Vidux/ • "
            + MediaStoreHelper.formatFileSize(outputFile.length()));
        btnCancel.setVisibility(View.GONE);
        layoutDone.setVisibility(View.VISIBLE);
        AdHelper.showInterstitialIfReady(this);
    }

    private void onFailed(String error) {
        tvIcon.setText("\ue5cd");
        tvIcon.setTextColor(getResources().getColor(R.color.colorError, null));
        tvTitle.setText(R.string.processing_failed);
        tvStatus.setText(error);
        tvStatus.setTextColor(getResources().getColor(R.color.colorError, null));
        // Rebinding the button to finish also changes its text away from the cancel string, so
        // onBackPressed then closes the screen instead of cancelling.
        btnCancel.setText("Close");
        btnCancel.setOnClickListener(v -> finish());
        layoutLog.setVisibility(View.VISIBLE);
    }

    private void doCancel() {
        ffmpegHelper.cancel();
        log("\n=== CANCELLED ===");
        tvTitle.setText("Cancelled");
        tvIcon.clearAnimation();
        tvIcon.setText("\ue5cd");
        tvIcon.setTextColor(getResources().getColor(R.color.colorWarning, null));
        btnCancel.setText("Close");
        btnCancel.setOnClickListener(v -> finish());
    }

    private void doShare() {
        // resultUri stays null if the save has not finished or returned nothing.
        if (resultUri == null) { Toast.makeText(this, "Not available", Toast.LENGTH_SHORT).show(); return; }
        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType(MediaStoreHelper.getMimeType(outputName));
        s.putExtra(Intent.EXTRA_STREAM, resultUri);
        // Lets the chosen app read the content URI.
        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(s, "Share"));
    }

    @Override public void onBackPressed() {
        // Back cancels only while the button still reads the cancel string. After a cancel or
        // failure it reads "Close", and back behaves normally.
        if (btnCancel.getVisibility() == View.VISIBLE
            && getString(R.string.cancel).equals(btnCancel.getText().toString())) doCancel();
        else super.onBackPressed();
    }

    /**
     * Also cleans up when the screen closes mid-run, including the early finish in onCreate, where
     * ffmpegHelper is already set.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (ffmpegHelper != null) ffmpegHelper.destroy(); stopService(new Intent(this, FFmpegService.class)); }
}
