/*
 * Lets the user pick a video through VideoListActivity, choose an output format, audio bitrate and
 * resolution in three single-choice chip groups, then hands an FFmpeg argument array to
 * ProcessingActivity. For non-premium users, Pro chips get a coloured trailing glyph. Picking a
 * Pro chip first snaps its group back to the default, then calls ProFeatureHelper.gateFeature,
 * whose callback sets a per-group unlock flag and re-checks the chip. The sel* fields hold the
 * current choices, and only startProcess reads them, so they must stay in step with the checked
 * chips.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.util.List;

public class VideoConvertActivity extends AppCompatActivity {

    // String empat elemen: [label, ext, tier, ...]
    // tier: "0" = Pro, "1" = Free
    // UPDATE untuk tambah format: edit baris di bawah
    private static final String[][] VIDEO_FORMATS = {
        {"MP4",          "mp4", "1", "1"},
        {"MKV",          "mkv", "0", "1"},
        {"MOV",          "mov", "1", "1"},
        {"AVI",          "avi", "0", "1"},
        {"FLV",          "flv", "0", "1"},
        {"M4A (Audio)",  "m4a", "1", "1"},
    };

    private TextView tvFileName, tvFileInfo;
    private MaterialButton btnStart;
    private ChipGroup cgFormat, cgBitrate, cgResolution;
    private LinearLayout layoutOptions;

    /**
     * These defaults must equal the tags the revert methods restore ("mp4", "192k", "0").
     * Otherwise starting without touching any chip would use a value that no checked chip shows.
     */
    private String inputPath, inputName, selFormat = "mp4";
    private String selBitrate = "192k", selResolution = "0";
    private long inputDuration;
    private ActivityResultLauncher<Intent> launcher;

    // Session flag — gate sekali, selanjutnya bebas
    private boolean proFormatUnlocked     = false;
    /**
     * Each flag opens a whole group: after one successful gate, every Pro chip in that group
     * passes. Nothing writes the flags to savedInstanceState, so a recreated activity starts
     * locked again.
     */
    private boolean proBitrateUnlocked    = false;
    private boolean proResolutionUnlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_convert_pro);
        // Insets are applied only after setContentView, because the content view must exist by
        // then.
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        ((TextView) findViewById(R.id.tvToolTitle)).setText(R.string.video_convert);
        tvFileName    = findViewById(R.id.tvFileName);
        tvFileInfo    = findViewById(R.id.tvFileInfo);
        btnStart      = findViewById(R.id.btnStart);
        cgFormat      = findViewById(R.id.chipGroupFormat);
        cgBitrate     = findViewById(R.id.chipGroupBitrate);
        cgResolution  = findViewById(R.id.chipGroupResolution);
        layoutOptions = findViewById(R.id.layoutOptions);

        // Registered inside onCreate, before the activity starts, as the Activity Result API
        // requires. A cancelled result, or one without a path extra, leaves the screen unchanged.
        launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult r) {
                    if (r.getResultCode() == RESULT_OK && r.getData() != null) {
                        inputPath = r.getData().getStringExtra(VideoListActivity.EXTRA_SELECTED_PATH);
                        if (inputPath != null) onFileSelected();
                    }
                }
            }
        );

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectFile).setOnClickListener(v ->
            launcher.launch(new Intent(this, VideoListActivity.class)));

        buildFormatChips();
        buildBitrateChips();
        buildResolutionChips();
        btnStart.setOnClickListener(v -> startProcess());
    }

    // ── Format chips ─────────────────────────────────────────────
    private void buildFormatChips() {
        if (cgFormat == null) return;
        cgFormat.removeAllViews();
        // The font may be null; locked chips then get only the colour span on the glyph.
        Typeface tf = ResourcesCompat.getFont(this, R.font.material_font);
        boolean isPremium = ProFeatureHelper.isPremium(this);

        for (String[] entry : VIDEO_FORMATS) {
            String label        = entry[0];
            String ext          = entry[1];
            // Only "0" marks a Pro entry; any other tier value is treated as free.
            boolean needPremium = "0".equals(entry[2]); // tier 0 = Pro

            Chip chip = new Chip(this);
            chip.setCheckable(true);
            chip.setTag(ext);
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));

            if (needPremium && !isPremium) {
                // The appended glyph is the last character, so both spans cover [length-1,
                // length). For "MKV" the display is five chars long and the spans cover index 4 to
                // 5.
                String display = label + " \uead5";
                SpannableString ss = new SpannableString(display);
                if (tf != null) ss.setSpan(new CustomTypefaceSpan(tf),
                    display.length() - 1, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPro, null)),
                    display.length() - 1, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                chip.setText(ss);
            } else {
                chip.setText(label);
            }
            // This default check happens before the listener is attached, so it never goes through
            // the gate.
            if ("mp4".equals(ext)) chip.setChecked(true);
            cgFormat.addView(chip);
        }

        cgFormat.setSingleSelection(true);
        cgFormat.setSelectionRequired(true);
        // Trace for a non-premium user tapping MKV: needPro is true, so revertFormat checks MP4.
        // That re-enters this listener and sets selFormat to "mp4". If the gate succeeds, the
        // callback sets the flag and re-checks MKV, which re-enters the listener again; it now
        // passes and stores "mkv".
        cgFormat.setOnCheckedStateChangeListener((group, checkedIds) -> {
            if (checkedIds.isEmpty()) return;
            Chip chip = group.findViewById(checkedIds.get(0));
            if (chip == null || chip.getTag() == null) return;
            String ext = chip.getTag().toString();

            // Cek apakah format ini Pro
            boolean needPro = false;
            for (String[] e : VIDEO_FORMATS) {
                if (e[1].equals(ext) && "0".equals(e[2])) { needPro = true; break; }
            }
            // Premium status is read again here rather than reusing the value captured at build
            // time, so a change after the chips were built is honoured.
            if (needPro && !ProFeatureHelper.isPremium(this) && !proFormatUnlocked) {
                revertFormat();
                ProFeatureHelper.gateFeature(this, "format_pro", () -> {
                    proFormatUnlocked = true;
                    selFormat = ext;
                    chip.setChecked(true);
                    Toast.makeText(this, ext.toUpperCase() + " unlocked!", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            selFormat = ext;
        });
    }

    /**
     * Stops at the first chip tagged "mp4". If there is none, both the checked chip and selFormat
     * stay as they were.
     */
    private void revertFormat() {
        for (int i = 0; i < cgFormat.getChildCount(); i++) {
            View v = cgFormat.getChildAt(i);
            if (v instanceof Chip) {
                Chip c = (Chip) v;
                if ("mp4".equals(c.getTag())) { c.setChecked(true); selFormat = "mp4"; return; }
            }
        }
    }

    // ── Bitrate chips ────────────────────────────────────────────
    private void buildBitrateChips() {
        if (cgBitrate == null) return;
        cgBitrate.removeAllViews();
        // The listener below keeps this list and searches it for the Pro flag of the tapped value.
        List<FormatManager.BitrateOption> options = FormatManager.getAudioBitrates();
        Typeface tf = ResourcesCompat.getFont(this, R.font.material_font);
        boolean isPremium = ProFeatureHelper.isPremium(this);

        for (FormatManager.BitrateOption opt : options) {
            Chip chip = new Chip(this);
            chip.setCheckable(true);
            chip.setTag(opt.value);
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));
            if (opt.isPro && !isPremium) {
                String display = opt.label + " \uead5";
                SpannableString ss = new SpannableString(display);
                if (tf != null) ss.setSpan(new CustomTypefaceSpan(tf),
                    display.length() - 1, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(
                    getResources().getColor(R.color.colorPro, null)),
                    display.length() - 1, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                chip.setText(ss);
            } else {
                chip.setText(opt.label);
            }
            // The initial selection is matched by value; revertBitrate restores the same "192k".
            if ("192k".equals(opt.value)) chip.setChecked(true);
            cgBitrate.addView(chip);
        }

        cgBitrate.setSingleSelection(true);
        cgBitrate.setSelectionRequired(true);
        // Same gate flow as for formats: revert, gate, then re-check the chip from the callback,
        // just without a toast.
        cgBitrate.setOnCheckedStateChangeListener((group, ids) -> {
            if (ids.isEmpty()) return;
            Chip c = group.findViewById(ids.get(0));
            if (c == null || c.getTag() == null) return;
            String bitrate = c.getTag().toString();
            boolean needPro = false;
            for (FormatManager.BitrateOption o : options)
                if (o.value.equals(bitrate) && o.isPro) { needPro = true; break; }
            if (needPro && !ProFeatureHelper.isPremium(this) && !proBitrateUnlocked) {
                revertBitrate();
                ProFeatureHelper.gateFeature(this, "bitrate_pro", () -> {
                    proBitrateUnlocked = true;
                    selBitrate = bitrate;
                    c.setChecked(true);
                });
                return;
            }
            selBitrate = bitrate;
        });
    }

    /**
     * Looks for the chip tagged "192k" and returns after the first match; with no such chip
     * nothing changes.
     */
    private void revertBitrate() {
        for (int i = 0; i < cgBitrate.getChildCount(); i++) {
            View v = cgBitrate.getChildAt(i);
            if (v instanceof Chip) {
                Chip c = (Chip) v;
                if ("192k".equals(c.getTag())) { c.setChecked(true); selBitrate = "192k"; return; }
            }
        }
    }

    // ── Resolution chips ─────────────────────────────────────────
    private void buildResolutionChips() {
        if (cgResolution == null) return;
        cgResolution.removeAllViews();
        List<FormatManager.Resolution> resolutions = FormatManager.getResolutions();
        Typeface tf = ResourcesCompat.getFont(this, R.font.material_font);
        boolean isPremium = ProFeatureHelper.isPremium(this);

        for (FormatManager.Resolution res : resolutions) {
            Chip chip = new Chip(this);
            chip.setCheckable(true);
            // The tag is the height as a string. The Pro lookup in the listener compares the same
            // String.valueOf form, so both must use this conversion.
            chip.setTag(String.valueOf(res.height));
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));
            if (res.isPro && !isPremium) {
                String display = res.label + " \uead5";
                SpannableString ss = new SpannableString(display);
                if (tf != null) ss.setSpan(new CustomTypefaceSpan(tf),
                    display.length() - 1, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(
                    getResources().getColor(R.color.colorPro, null)),
                    display.length() - 1, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                chip.setText(ss);
            } else {
                chip.setText(res.label);
            }
            // The default chip is found by its label, while revertResolution and the selResolution
            // default use the tag "0".
            if ("Original".equals(res.label)) chip.setChecked(true);
            cgResolution.addView(chip);
        }

        cgResolution.setSingleSelection(true);
        cgResolution.setSelectionRequired(true);
        cgResolution.setOnCheckedStateChangeListener((group, ids) -> {
            if (ids.isEmpty()) return;
            Chip c = group.findViewById(ids.get(0));
            if (c == null || c.getTag() == null) return;
            String res = c.getTag().toString();
            boolean needPro = false;
            for (FormatManager.Resolution r : resolutions)
                if (String.valueOf(r.height).equals(res) && r.isPro) { needPro = true; break; }
            if (needPro && !ProFeatureHelper.isPremium(this) && !proResolutionUnlocked) {
                revertResolution();
                ProFeatureHelper.gateFeature(this, "resolution_pro", () -> {
                    proResolutionUnlocked = true;
                    selResolution = res;
                    c.setChecked(true);
                });
                return;
            }
            selResolution = res;
        });
    }

    /**
     * Restores the chip tagged "0" and sets selResolution to match; with no such chip both stay
     * unchanged.
     */
    private void revertResolution() {
        for (int i = 0; i < cgResolution.getChildCount(); i++) {
            View v = cgResolution.getChildAt(i);
            if (v instanceof Chip) {
                Chip c = (Chip) v;
                if ("0".equals(c.getTag())) { c.setChecked(true); selResolution = "0"; return; }
            }
        }
    }

    // ── File selected ────────────────────────────────────────────
    private void onFileSelected() {
        inputName     = new File(inputPath).getName();
        // The duration fills the info line and is also forwarded to ProcessingActivity as
        // duration_ms.
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);
        tvFileName.setText(inputName);
        tvFileInfo.setText(MediaStoreHelper.formatFileSize(new File(inputPath).length())
            + " \u2022 " + MediaStoreHelper.formatDuration(inputDuration));
        tvFileName.setVisibility(View.VISIBLE);
        tvFileInfo.setVisibility(View.VISIBLE);
        layoutOptions.setVisibility(View.VISIBLE);
        // The start button is enabled only here, after a path has arrived from the picker.
        btnStart.setEnabled(true);
    }

    private void startProcess() {
        // startProcess still guards against a missing path, because this method can be reached
        // before any file is picked.
        if (inputPath == null) { Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show(); return; }
        String outputName = MediaStoreHelper.generateOutputName(inputName, selFormat, "converted");
        File outputPath = MediaStoreHelper.getOutputCacheFile(this, outputName);
        String[] args;
        // For audio formats, only the bitrate and format reach the extraction command and the
        // resolution choice is ignored. Otherwise all three selections go into the video
        // conversion command.
        if (FFmpegHelper.isAudioFormat(selFormat))
            args = FFmpegHelper.buildExtractAudioCommand(inputPath, outputPath.getAbsolutePath(), selBitrate, selFormat);
        else
            args = FFmpegHelper.buildVideoConvertCommand(inputPath, outputPath.getAbsolutePath(), selResolution, selBitrate, selFormat);
        Intent i = new Intent(this, ProcessingActivity.class);
        // The keys "command", "output_name" and "duration_ms" carry this screen's output to
        // ProcessingActivity.
        i.putExtra("command", args);
        i.putExtra("output_name", outputName);
        i.putExtra("duration_ms", inputDuration);
        startActivity(i);
    }

    /**
     * Extends MetricAffectingSpan, so the glyph is measured with the icon font as well as drawn
     * with it; a null typeface leaves the paint untouched in both passes.
     */
    private static class CustomTypefaceSpan extends android.text.style.MetricAffectingSpan {
        private final Typeface typeface;
        public CustomTypefaceSpan(Typeface tf) { this.typeface = tf; }
        @Override public void updateDrawState(android.text.TextPaint ds) { if (typeface != null) ds.setTypeface(typeface); }
        @Override public void updateMeasureState(android.text.TextPaint p) { if (typeface != null) p.setTypeface(typeface); }
    }
}
