/*
 * Lets the user pick a video or audio file, choose a denoise strength and, for video, whether to
 * keep the picture, then preview the denoised sound or hand a full command to ProcessingActivity.
 * A file comes back through one of two result launchers into onFileSelected, which resets
 * strength, output type and preview cache state. The strength chips write selStrength and the
 * output chips write keepVideo. handlePreviewPlay and processFull both read these fields to build
 * FFmpegHelper commands. One shared MediaPlayer serves both the original and the preview, so
 * stopAudio must run before any new playback, because playAudioFile overwrites the field.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

public class DenoiseActivity extends AppCompatActivity {
    private TextView tvFileName, tvFileInfo, tvFileIcon, tvStrengthHint;
    private MaterialButton btnStart, btnPlayOrig, btnPlayPreview;
    private ProgressBar progressPreview;
    private LinearLayout layoutOptions, layoutOutputType, layoutFileInfo;
    private ChipGroup cgStrength, cgOutputType;
    private Chip chipLight, chipMedium, chipStrong;

    private String inputPath;
    private String inputName;
    private boolean isVideoInput = false;
    private long inputDuration;
    /**
     * Holds the tag of the checked strength chip, one of "light", "medium" or "strong" as compared
     * in setupChips, and falls back to "light" whenever revertToLight runs.
     */
    private String selStrength = "light";
    /**
     * True only while a video input should keep its picture; onFileSelected forces it false for
     * audio input, so processFull treats audio input as audio-only.
     */
    private boolean keepVideo = true;

    /**
     * Unlock flags live only in this activity instance and are not saved, so a new instance asks
     * through gateFeature again.
     */
    private boolean proNormalUnlocked = false;
    private boolean proStrongUnlocked = false;

    private ActivityResultLauncher<Intent> videoLauncher;
    private ActivityResultLauncher<Intent> audioLauncher;
    private FFmpegHelper ffmpegHelper;

    private MediaPlayer mediaPlayer;
    /**
     * Stays null until a file is selected; every input reuses the same cache file name, so
     * lastPreviewStrength is the only marker that its contents are current.
     */
    private File previewCacheFile;
    /**
     * An empty value means no usable preview exists, because selStrength is never empty.
     */
    private String lastPreviewStrength = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_denoise);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        ffmpegHelper = new FFmpegHelper(this);
        tvFileName = findViewById(R.id.tvFileName);
        tvFileInfo = findViewById(R.id.tvFileInfo);
        tvFileIcon = findViewById(R.id.tvFileIcon);
        tvStrengthHint = findViewById(R.id.tvStrengthHint);
        
        btnStart = findViewById(R.id.btnStart);
        btnPlayOrig = findViewById(R.id.btnPlayOriginal);
        btnPlayPreview = findViewById(R.id.btnPlayDenoised);
        progressPreview = findViewById(R.id.progressPreview);
        
        cgStrength = findViewById(R.id.chipGroupStrength);
        cgOutputType = findViewById(R.id.chipGroupOutputType);
        layoutOptions = findViewById(R.id.layoutOptions);
        layoutOutputType = findViewById(R.id.layoutOutputType);
        layoutFileInfo = findViewById(R.id.layoutFileInfo);
        
        chipLight = findViewById(R.id.chipLight);
        chipMedium = findViewById(R.id.chipMedium);
        chipStrong = findViewById(R.id.chipStrong);

        btnPlayOrig.setText("▶ Original");
        btnPlayPreview.setText("▶ Denoised");

        TextView btnPremium = findViewById(R.id.btnPremium);
        // Premium users see neither the upgrade button nor the strength hint; onResume repeats
        // this check so a later upgrade is reflected.
        if (ProFeatureHelper.isPremium(this)) {
            btnPremium.setVisibility(View.GONE);
            if (tvStrengthHint != null) tvStrengthHint.setVisibility(View.GONE);
        }
        btnPremium.setOnClickListener(v -> startActivity(new Intent(this, PremiumActivity.class)));

        TextView btnChangeFile = findViewById(R.id.btnChangeFile);
        if (btnChangeFile != null) {
            btnChangeFile.setOnClickListener(v -> showFilePickerDialog());
        }

        applyDiamondIcons();

        // AndroidX requires result launchers to be registered before the activity is started,
        // which is why both are created here and not in the picker dialog.
        videoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                // A missing path extra is ignored, so the earlier selection and its state stay as
                // they were.
                inputPath = result.getData().getStringExtra(VideoListActivity.EXTRA_SELECTED_PATH);
                if (inputPath != null) {
                    isVideoInput = true;
                    onFileSelected();
                }
            }
        });

        audioLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                inputPath = result.getData().getStringExtra(AudioListActivity.EXTRA_SELECTED_PATH);
                if (inputPath != null) {
                    isVideoInput = false;
                    onFileSelected();
                }
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectFile).setOnClickListener(v -> showFilePickerDialog());
        
        setupChips();
        btnStart.setOnClickListener(v -> processFull());
        btnPlayOrig.setOnClickListener(v -> togglePlayOriginal());
        btnPlayPreview.setOnClickListener(v -> handlePreviewPlay());
    }

    /**
     * Runs on create and on every resume; for premium users it returns early, and onResume then
     * restores the plain labels instead.
     */
    private void applyDiamondIcons() {
        if (ProFeatureHelper.isPremium(this)) return;
        Typeface font = ResourcesCompat.getFont(this, R.font.material_font);
        int colorPro = getResources().getColor(R.color.colorPro, null);
        setChipDiamond(chipMedium, "Normal", font, colorPro);
        setChipDiamond(chipStrong, "Strong", font, colorPro);
    }

    private void setChipDiamond(Chip chip, String text, Typeface font, int color) {
        if (chip == null) return;
        // The appended glyph is a single char, so the spans below cover only the last index: for
        // "Normal" the text has 8 chars and both spans cover 7 to 8, leaving the word in the
        // chip's own font and colour.
        String full = text + " \uEAD5";
        android.text.SpannableString ss = new android.text.SpannableString(full);
        if (font != null) ss.setSpan(new CustomTypefaceSpan(font), full.length() - 1, full.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new android.text.style.ForegroundColorSpan(color), full.length() - 1, full.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chip.setText(ss);
    }

    private void showFilePickerDialog() {
        stopAudio();
        String[] options = {"Select Video File", "Select Audio File"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("Choose File Type")
                .setItems(options, (dialog, which) -> {
                    // Index 0 of options opens the video list; any other index opens the audio
                    // list.
                    if (which == 0) {
                        videoLauncher.launch(new Intent(this, VideoListActivity.class));
                    } else {
                        audioLauncher.launch(new Intent(this, AudioListActivity.class));
                    }
                })
                .show();
    }

    private void setupChips() {
        cgStrength.setOnCheckedStateChangeListener((group, checkedIds) -> {
            if (!checkedIds.isEmpty()) {
                // Only the first checked id is read, so the group is treated as single-selection,
                // and the chip tag carries the strength string.
                Chip chip = group.findViewById(checkedIds.get(0));
                if (chip != null && chip.getTag() != null) {
                    String strength = chip.getTag().toString();
                    
                    // The chip is reverted to light before gating, so a locked level never stays
                    // checked. When gateFeature runs the callback, the flag is set first and the
                    // chip is checked again. That re-fires this listener, which now passes because
                    // proNormalUnlocked is true.
                    if ("medium".equals(strength) && !ProFeatureHelper.isPremium(this) && !proNormalUnlocked) {
                        revertToLight();
                        ProFeatureHelper.gateFeature(this, "denoise_normal", () -> {
                            proNormalUnlocked = true;
                            selStrength = "medium";
                            chipMedium.setChecked(true);
                            stopAudio();
                            btnPlayPreview.setText("▶ Denoised");
                        });
                        return;
                    }
                    
                    // Same gate as medium, with its own flag, so unlocking one level does not
                    // unlock the other.
                    if ("strong".equals(strength) && !ProFeatureHelper.isPremium(this) && !proStrongUnlocked) {
                        revertToLight();
                        ProFeatureHelper.gateFeature(this, "denoise_strong", () -> {
                            proStrongUnlocked = true;
                            selStrength = "strong";
                            chipStrong.setChecked(true);
                            stopAudio();
                            btnPlayPreview.setText("▶ Denoised");
                        });
                        return;
                    }
                    
                    selStrength = strength;
                    stopAudio();
                    btnPlayPreview.setText("▶ Denoised");
                }
            }
        });

        // keepVideo is true only for a chip tagged "video"; any other tag selects audio-only
        // output.
        cgOutputType.setOnCheckedStateChangeListener((group, checkedIds) -> {
            if (!checkedIds.isEmpty()) {
                Chip chip = group.findViewById(checkedIds.get(0));
                if (chip != null && chip.getTag() != null) {
                    keepVideo = "video".equals(chip.getTag().toString());
                }
            }
        });
    }

    /**
     * Sets selStrength directly and does not rely on the chip listener, so the field is correct
     * even while a gate dialog is open.
     */
    private void revertToLight() {
        chipLight.setChecked(true);
        selStrength = "light";
    }

    private void onFileSelected() {
        // Name, duration and size are all derived from the path; duration also goes to
        // ProcessingActivity as duration_ms.
        inputName = new File(inputPath).getName();
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);
        tvFileName.setText(inputName);
        String size = MediaStoreHelper.formatFileSize(new File(inputPath).length());
        tvFileInfo.setText(size + " • " + MediaStoreHelper.formatDuration(inputDuration));
        layoutFileInfo.setVisibility(View.VISIBLE);
        layoutOptions.setVisibility(View.VISIBLE);
        
        if (tvFileIcon != null) {
            tvFileIcon.setText(isVideoInput ? "video_file" : "audio_file");
        }
        
        // Video input defaults to keeping the picture and rechecks that chip; audio input hides
        // the output choice entirely.
        if (isVideoInput) {
            layoutOutputType.setVisibility(View.VISIBLE);
            keepVideo = true;
            ((Chip)findViewById(R.id.chipKeepVideo)).setChecked(true);
        } else {
            layoutOutputType.setVisibility(View.GONE);
            keepVideo = false;
        }
        
        // A new file always starts at light strength and clears lastPreviewStrength, so the
        // previous file's preview in the shared cache file is never replayed.
        revertToLight();
        lastPreviewStrength = "";
        previewCacheFile = new File(getCacheDir(), "denoise_preview.m4a");
        btnStart.setEnabled(true);
    }

    /**
     * Releases the player and clears the field, then resets both button labels; the play buttons
     * use the "Stop" label text to tell which source is playing.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        btnPlayOrig.setText("▶ Original");
        btnPlayPreview.setText("▶ Denoised");
    }

    private void togglePlayOriginal() {
        if (inputPath == null) {
            Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show();
            return;
        }
        // Playback stops only if this button's own label shows Stop. If the preview is playing,
        // the tap stops it and starts the original instead.
        if (mediaPlayer != null && mediaPlayer.isPlaying() && btnPlayOrig.getText().toString().contains("Stop")) {
            stopAudio();
            return;
        }
        stopAudio();
        playAudioFile(inputPath);
        btnPlayOrig.setText("⏹ Stop Orig");
    }

    private void handlePreviewPlay() {
        if (inputPath == null) {
            Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying() && btnPlayPreview.getText().toString().contains("Stop")) {
            stopAudio();
            return;
        }

        stopAudio();

        // A cached preview is reused only when it was built at the current strength and the file
        // still exists; otherwise it is rebuilt.
        if (selStrength.equals(lastPreviewStrength) && previewCacheFile != null && previewCacheFile.exists()) {
            playAudioFile(previewCacheFile.getAbsolutePath());
            btnPlayPreview.setText("⏹ Stop Denoise");
            return;
        }

        // Both play buttons stay disabled during the build, so no playback or second build can
        // start until a callback re-enables them.
        progressPreview.setVisibility(View.VISIBLE);
        btnPlayPreview.setEnabled(false);
        btnPlayOrig.setEnabled(false);
        btnPlayPreview.setText("Wait...");

        // previewCacheFile is set here because inputPath is only non-null after onFileSelected has
        // run.
        String[] cmd = FFmpegHelper.buildDenoisePreviewCommand(inputPath, previewCacheFile.getAbsolutePath(), selStrength);
        // Strength and path are captured now because the user can change either while FFmpeg runs;
        // onSuccess compares against them.
        final String builtStrength = selStrength, builtPath = inputPath;
        
        ffmpegHelper.execute(cmd, 0, new FFmpegHelper.ProgressCallback() {
            @Override public void onStart() {}
            @Override public void onLog(String m) {}
            @Override public void onProgress(int p) {}
            @Override
            public void onSuccess(String outputPath) {
                progressPreview.setVisibility(View.GONE);
                btnPlayPreview.setEnabled(true);
                btnPlayOrig.setEnabled(true);
                // The strength the preview was built with is recorded only after success, so a
                // failed build is never taken as a cached preview. A file picked meanwhile keeps
                // no cached preview.
                lastPreviewStrength = builtPath.equals(inputPath) ? builtStrength : "";
                // Once the screen has paused, the preview waits for a tap instead of playing.
                if (!getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) return;
                // The new preview overwrote the shared cache file, and stopAudio already released
                // any earlier player, so playback starts fresh.
                playAudioFile(previewCacheFile.getAbsolutePath());
                btnPlayPreview.setText("⏹ Stop Denoise");
            }
            @Override
            public void onFailure(String error) {
                // Failure re-enables the buttons and restores the label, but it does not change
                // lastPreviewStrength.
                progressPreview.setVisibility(View.GONE);
                btnPlayPreview.setEnabled(true);
                btnPlayOrig.setEnabled(true);
                btnPlayPreview.setText("▶ Denoised");
                Toast.makeText(DenoiseActivity.this, "Preview failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void playAudioFile(String path) {
        try {
            // The new player replaces the field without releasing an old one, which is why every
            // caller runs stopAudio first.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // When playback finishes, the player is released and both labels go back to their play
            // state.
            mediaPlayer.setOnCompletionListener(mp -> stopAudio());
        } catch (Exception e) {
            // On any setup error the partly built player is released through stopAudio.
            Toast.makeText(this, "Cannot play audio", Toast.LENGTH_SHORT).show();
            stopAudio();
        }
    }

    private void processFull() {
        if (inputPath == null) {
            Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show();
            return;
        }
        stopAudio();
        String ext = MediaStoreHelper.getExtension(inputName);
        // Without an extension, the output is mp4 when the picture is kept and mp3 otherwise, so
        // "voice" as audio input gets mp3.
        if (ext == null || ext.isEmpty()) ext = (isVideoInput && keepVideo) ? "mp4" : "mp3";
        // Video without its picture always becomes m4a, whatever its extension: "clip.mov" with
        // keepVideo false gives m4a, with true it keeps mov.
        String outExt = (isVideoInput && !keepVideo) ? "m4a" : ext;
        String outName = MediaStoreHelper.generateOutputName(inputName, outExt, "denoised");
        File outFile = MediaStoreHelper.getOutputCacheFile(this, outName);
        String[] command = FFmpegHelper.buildDenoiseCommand(inputPath, outFile.getAbsolutePath(), selStrength, isVideoInput, keepVideo);
        // Only the command, output name and duration are passed; ProcessingActivity runs the job,
        // and this screen stays on the back stack.
        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra("command", command);
        intent.putExtra("output_name", outName);
        intent.putExtra("duration_ms", inputDuration);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Premium status is checked again on each resume. If it became premium, the chip labels
        // are reset to plain text, because applyDiamondIcons returns early and would leave the
        // glyph.
        applyDiamondIcons();
        TextView btnPremium = findViewById(R.id.btnPremium);
        if (ProFeatureHelper.isPremium(this)) {
            if (btnPremium != null) btnPremium.setVisibility(View.GONE);
            if (tvStrengthHint != null) tvStrengthHint.setVisibility(View.GONE);
            chipMedium.setText("Normal");
            chipStrong.setText("Strong");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing always stops and releases playback, so audio never keeps playing off screen;
        // onSuccess also skips autoplay once the screen is no longer resumed.
        stopAudio();
    }

    /**
     * Sets the typeface both for drawing and for measuring, so the glyph's width is measured with
     * the icon font it is drawn in; a null typeface leaves the paint unchanged.
     */
    private static class CustomTypefaceSpan extends android.text.style.MetricAffectingSpan {
        private final Typeface typeface;
        public CustomTypefaceSpan(Typeface typeface) { this.typeface = typeface; }
        @Override public void updateDrawState(android.text.TextPaint ds) { if (typeface != null) ds.setTypeface(typeface); }
        @Override public void updateMeasureState(android.text.TextPaint paint) { if (typeface != null) paint.setTypeface(typeface); }
    }
}
