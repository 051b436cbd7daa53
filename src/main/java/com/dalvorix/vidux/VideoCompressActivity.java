/*
 * Lets the user pick a video through VideoListActivity, choose a compression preset, a target
 * height and an audio bitrate from three single-choice chip groups, and then hands an FFmpeg
 * command to ProcessingActivity. The picker result fills the input fields through onFileSelected,
 * which reveals the options and enables the start button. Each chip change writes one of
 * selPreset, selResolution or selAudioBitrate and calls updateEstimate to refresh a size guess.
 * Resolutions marked pro are gated: a non-premium pick is reverted until the unlock callback from
 * ProFeatureHelper runs. process reads the same fields to build the command, and shows an error
 * toast if no file has been chosen.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.util.List;

/**
 * Video Compress main screen with presets + resolution chips.
 */
public class VideoCompressActivity extends AppCompatActivity {

    private TextView tvFileName, tvFileInfo, tvEstimate;
    private MaterialButton btnStart;
    private ChipGroup cgPreset, cgResolution, cgAudioBitrate;
    private LinearLayout layoutOptions;

    /**
     * Path returned by the picker; it stays null until a file is chosen, and process checks it
     * before building a command.
     */
    private String inputPath;
    private String inputName;
    /**
     * Duration in milliseconds from FFmpegHelper, shown in the info line and passed on as
     * duration_ms.
     */
    private long inputDuration;
    /**
     * File length in bytes; while it is 0, updateEstimate does nothing.
     */
    private long inputSize;
    private ActivityResultLauncher<Intent> launcher;

    /**
     * Current selections, stored as chip tags; the preset and audio defaults match the chips
     * checked when each group is built.
     */
    private String selPreset = "balanced";
    private String selResolution = "Original";
    private String selAudioBitrate = "128k";
    /**
     * Set only by the gate's unlock callback; once it is true, pro resolutions are accepted for
     * the rest of this activity instance without asking again.
     */
    private boolean proResolutionUnlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge setup runs before super.onCreate, and the insets are applied only once the
        // content view exists.
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_compress_pro);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        ((TextView) findViewById(R.id.tvToolTitle)).setText(R.string.video_compress);

        tvFileName = findViewById(R.id.tvFileName);
        tvFileInfo = findViewById(R.id.tvFileInfo);
        tvEstimate = findViewById(R.id.tvEstimate);
        btnStart = findViewById(R.id.btnStart);
        cgPreset = findViewById(R.id.chipGroupPreset);
        cgResolution = findViewById(R.id.chipGroupResolution);
        cgAudioBitrate = findViewById(R.id.chipGroupAudioBitrate);
        layoutOptions = findViewById(R.id.layoutOptions);

        // Registered in onCreate because activity-result launchers must be registered before the
        // activity is started. Only a RESULT_OK reply carrying a non-null path under
        // EXTRA_SELECTED_PATH reaches onFileSelected, so cancelling the picker keeps the previous
        // file.
        launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    inputPath = result.getData().getStringExtra(VideoListActivity.EXTRA_SELECTED_PATH);
                    if (inputPath != null) onFileSelected();
                }
            }
            }
        );

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectFile).setOnClickListener(v ->
            launcher.launch(new Intent(this, VideoListActivity.class)));

        buildPresetChips();
        buildResolutionChips();
        buildAudioBitrateChips();
        btnStart.setOnClickListener(v -> process());
    }

    private void buildPresetChips() {
        if (cgPreset == null) return;
        cgPreset.removeAllViews();
        // Each pair is {text shown, tag stored in selPreset}; removeAllViews above lets the group
        // be rebuilt without duplicate chips.
        String[][] presets = {
            {"Small Size", "small"},
            {"Balanced", "balanced"},
            {"High Quality", "high"},
        };
        for (String[] p : presets) {
            Chip chip = new Chip(this);
            chip.setText(p[0]); chip.setCheckable(true); chip.setTag(p[1]);
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));
            if ("balanced".equals(p[1])) chip.setChecked(true);
            cgPreset.addView(chip);
        }
        // With single selection and selection required, the listener normally sees exactly one id,
        // so ids.get(0) is the chosen chip.
        cgPreset.setSingleSelection(true);
        cgPreset.setSelectionRequired(true);
        cgPreset.setOnCheckedStateChangeListener((group, ids) -> {
            if (!ids.isEmpty()) {
                Chip c = group.findViewById(ids.get(0));
                if (c != null && c.getTag() != null) { selPreset = c.getTag().toString(); updateEstimate(); }
            }
        });
    }

    private void buildResolutionChips() {
        if (cgResolution == null) return;
        cgResolution.removeAllViews();
        List<FormatManager.Resolution> resolutions = FormatManager.getResolutions();
        // Premium state is read once here for the labels, while the listener below checks it again
        // on each change, so selection follows the current state even if the labels do not.
        android.graphics.Typeface mFont = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.material_font);
        boolean isPremium = ProFeatureHelper.isPremium(this);
        
        for (FormatManager.Resolution r : resolutions) {
            Chip chip = new Chip(this);
            // The tag is the height as a string, and it is what the listener compares against
            // FormatManager's list and stores in selResolution.
            chip.setCheckable(true); chip.setTag(String.valueOf(r.height));
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));
            
            if (r.isPro && !isPremium) {
                // Non-premium users see the label followed by a space and one extra character.
                // Both spans cover only that last character, giving it the loaded font (when it is
                // available) and the pro color.
                String text = r.label + " \uead5";
                android.text.SpannableString ss = new android.text.SpannableString(text);
                if (mFont != null) {
                    ss.setSpan(new CustomTypefaceSpan(mFont), text.length()-1, text.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ss.setSpan(new android.text.style.ForegroundColorSpan(getResources().getColor(R.color.colorPro, null)), 
                        text.length()-1, text.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                chip.setText(ss);
            } else {
                chip.setText(r.label);
            }

            // The chip labelled Original starts checked, matching the initial value of
            // selResolution.
            if ("Original".equals(r.label)) chip.setChecked(true);
            cgResolution.addView(chip);
        }
        cgResolution.setSingleSelection(true);
        cgResolution.setSelectionRequired(true);
        cgResolution.setOnCheckedStateChangeListener((group, ids) -> {
            if (!ids.isEmpty()) {
                Chip c = group.findViewById(ids.get(0));
                if (c != null && c.getTag() != null) {
                    String tag = c.getTag().toString();
                    boolean isProRes = false;
                    for (FormatManager.Resolution r : FormatManager.getResolutions()) {
                        if (String.valueOf(r.height).equals(tag) && r.isPro) { isProRes = true; break; }
                    }
                    
                    // A pro height is refused unless the user is premium or has already unlocked
                    // it here. The group first snaps back to the chip tagged 0, then the gate
                    // runs. In the callback, the flag is set before c.setChecked(true), so the
                    // listener fired by that check takes the else branch instead of gating again.
                    if (isProRes && !ProFeatureHelper.isPremium(this) && !proResolutionUnlocked) {
                        // Revert selection
                        revertResolution();
                        ProFeatureHelper.gateFeature(this, "resolution_pro", () -> {
                            // Once unlocked, select it and update
                            proResolutionUnlocked = true;
                            selResolution = tag;
                            c.setChecked(true);
                            updateEstimate();
                        });
                    } else { 
                        selResolution = tag; 
                        updateEstimate(); 
                    }
                }
            }
        });
    }

    /**
     * Checks the first chip whose tag is 0 and stores "0" as the selection; if no chip has that
     * tag, nothing is checked or stored.
     */
    private void revertResolution() {
        for (int i = 0; i < cgResolution.getChildCount(); i++) {
            View child = cgResolution.getChildAt(i);
            if (child instanceof Chip) {
                Chip cp = (Chip) child;
                if ("0".equals(cp.getTag())) {
                    cp.setChecked(true);
                    selResolution = "0";
                    break;
                }
            }
        }
    }

    private void buildAudioBitrateChips() {
        if (cgAudioBitrate == null) return;
        cgAudioBitrate.removeAllViews();
        // Each pair is {tag passed to the command, text shown}; 128k starts checked to match
        // selAudioBitrate.
        String[][] audioOpts = {{"64k","64 kbps"},{"96k","96 kbps"},{"128k","128 kbps"},{"192k","192 kbps"}};
        for (String[] a : audioOpts) {
            Chip chip = new Chip(this); chip.setText(a[1]); chip.setCheckable(true); chip.setTag(a[0]);
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));
            if ("128k".equals(a[0])) chip.setChecked(true);
            cgAudioBitrate.addView(chip);
        }
        cgAudioBitrate.setSingleSelection(true);
        cgAudioBitrate.setSelectionRequired(true);
        cgAudioBitrate.setOnCheckedStateChangeListener((group, ids) -> {
            if (!ids.isEmpty()) {
                Chip c = group.findViewById(ids.get(0));
                if (c != null && c.getTag() != null) { selAudioBitrate = c.getTag().toString(); updateEstimate(); }
            }
        });
    }

    private void onFileSelected() {
        inputName = new File(inputPath).getName();
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);
        // File.length returns 0 for a missing file, which keeps updateEstimate silent.
        inputSize = new File(inputPath).length();
        tvFileName.setText(inputName);
        tvFileInfo.setText(MediaStoreHelper.formatFileSize(inputSize) + " • " + MediaStoreHelper.formatDuration(inputDuration));
        tvFileName.setVisibility(View.VISIBLE); tvFileInfo.setVisibility(View.VISIBLE);
        layoutOptions.setVisibility(View.VISIBLE);
        updateEstimate(); btnStart.setEnabled(true);
    }

    /**
     * Estimates the output as inputSize times a preset ratio (small 0.30, high 0.85, balanced or
     * any other value 0.55), scaled for a numeric height by (h/1080)² with a floor of 0.2.
     * Example: balanced at 720 gives 0.55 × 0.444 ≈ 0.244, so a 100 MB input shows ~24.4 MB (save
     * ~75.6 MB). At 480 the square is about 0.198, so the floor of 0.2 applies.
     */
    private void updateEstimate() {
        if (inputSize == 0 || tvEstimate == null) return;
        double ratio;
        switch (selPreset) {
            case "small":  ratio = 0.30; break;
            case "high":   ratio = 0.85; break;
            default:       ratio = 0.55; break;
        }
        if (!"Original".equals(selResolution) && !"0".equals(selResolution)) {
            try {
                int h = Integer.parseInt(selResolution);
                ratio *= Math.max(0.2, (h / 1080.0) * (h / 1080.0));
            } catch (Exception ignored) {}
        }
        long est = (long) (inputSize * ratio);
        tvEstimate.setText("~" + MediaStoreHelper.formatFileSize(est) +
            " (save ~" + MediaStoreHelper.formatFileSize(inputSize - est) + ")");
        tvEstimate.setVisibility(View.VISIBLE);
    }

    private void process() {
        // Guards against a tap on start before any file has been chosen.
        if (inputPath == null) { Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show(); return; }
        // The output goes to a cache file whose name is built from the input name.
        // ProcessingActivity receives the command array, that name and the duration in
        // milliseconds.
        String outputName = MediaStoreHelper.generateOutputName(inputName, "mp4", "compressed");
        File outputFile = MediaStoreHelper.getOutputCacheFile(this, outputName);
        // "Original" and "0" (the value left after a revert) are passed on too: the builder skips
        // scaling for both and still applies selAudioBitrate.
        String[] cmd = FFmpegHelper.buildCompressWithResolution(inputPath, outputFile.getAbsolutePath(), selPreset, selResolution, selAudioBitrate);
        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra("command", cmd);
        intent.putExtra("output_name", outputName);
        intent.putExtra("duration_ms", inputDuration);
        startActivity(intent);
    }
    
    /**
     * Applies its typeface for both drawing and measuring, so the marked character is measured in
     * the same font it is drawn in; a null typeface leaves the paint unchanged.
     */
    private static class CustomTypefaceSpan extends android.text.style.MetricAffectingSpan {
        private final android.graphics.Typeface typeface;
        public CustomTypefaceSpan(android.graphics.Typeface typeface) { this.typeface = typeface; }
        @Override public void updateDrawState(android.text.TextPaint ds) { if (typeface != null) ds.setTypeface(typeface); }
        @Override public void updateMeasureState(android.text.TextPaint paint) { if (typeface != null) paint.setTypeface(typeface); }
    }
}
