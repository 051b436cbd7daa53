/*
 * Lets the user pick a video through VideoListActivity, choose an output audio format and bitrate
 * from two chip groups, and hand a built FFmpeg command to ProcessingActivity. The picker result
 * feeds onFileSelected, which shows file details and enables the start button; process then turns
 * the current path, format and bitrate into a command and a cache output file. The chip listeners
 * keep selFormat and selBitrate in step with the checked chips. Pro options go through
 * ProFeatureHelper, and the per-activity unlock flags let a granted choice stand for the rest of
 * this instance.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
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

public class ExtractAudioActivity extends AppCompatActivity {

    private TextView tvFileName, tvFileInfo;
    private MaterialButton btnStart;
    private ChipGroup cgFormat, cgBitrate;
    private LinearLayout layoutOptions;

    private String inputPath, inputName;
    private long inputDuration;
    private String selFormat = "mp3";
    private String selBitrate = "192k";

    private boolean proFormatUnlocked = false;
    private boolean proBitrateUnlocked = false;

    private ActivityResultLauncher<Intent> launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate, while applyInsets comes only after setContentView because
        // it needs the content view to exist.
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_extract);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        ((TextView) findViewById(R.id.tvToolTitle)).setText("Extract Audio");
        tvFileName = findViewById(R.id.tvFileName);
        tvFileInfo = findViewById(R.id.tvFileInfo);
        btnStart = findViewById(R.id.btnStart);
        cgFormat = findViewById(R.id.chipGroupFormat);
        cgBitrate = findViewById(R.id.chipGroupBitrate);
        layoutOptions = findViewById(R.id.layoutOptions);

        // Registered inside onCreate because AndroidX requires result launchers to be registered
        // before the activity is started. Only an OK result with data and a non-null path replaces
        // the current selection, so a cancelled pick keeps the previous file.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override public void onActivityResult(ActivityResult r) {
                    if (r.getResultCode() == RESULT_OK && r.getData() != null) {
                        inputPath = r.getData().getStringExtra(VideoListActivity.EXTRA_SELECTED_PATH);
                        if (inputPath != null) onFileSelected();
                    }
                }
            });
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectFile).setOnClickListener(v ->
            launcher.launch(new Intent(this, VideoListActivity.class)));

        // Both builders return early if their group is missing from the layout, leaving the
        // defaults in selFormat and selBitrate.
        buildFormatChips();
        buildBitrateChips();
        btnStart.setOnClickListener(v -> process());
    }

    private void buildFormatChips() {
        if (cgFormat == null) return;
        cgFormat.removeAllViews();
        // {display, value, isPro}
        String[][] formats = {{"MP3", "mp3", "0"}, {"M4A", "m4a", "0"}, {"WAV", "wav", "1"}, {"FLAC", "flac", "1"}};
        // getFont can yield null; then the icon span is skipped but the lock character is still
        // coloured.
        Typeface icoType = ResourcesCompat.getFont(this, R.font.material_font);
        // Read once for the labels only; the listener checks premium status again at selection
        // time.
        boolean isPremium = ProFeatureHelper.isPremium(this);

        for (String[] fmt : formats) {
            final String display = fmt[0];
            final String value = fmt[1];
            boolean formatIsPro = "1".equals(fmt[2]);

            Chip chip = new Chip(this);
            chip.setCheckable(true);
            chip.setTag(value);
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));

            // A space and one icon character are appended, and both spans cover just that last
            // character, e.g. "WAV" becomes five characters with spans over index 4 to 5.
            if (formatIsPro && !isPremium) {
                String titleWithIcon = display + " \uead5";
                SpannableString ss = new SpannableString(titleWithIcon);
                if (icoType != null) ss.setSpan(new CustomTypefaceSpan(icoType), titleWithIcon.length() - 1, titleWithIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPro, null)), titleWithIcon.length() - 1, titleWithIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                chip.setText(ss);
            } else {
                chip.setText(display);
            }

            // Checking MP3 at build time matches the selFormat default.
            if ("mp3".equals(value)) chip.setChecked(true);
            cgFormat.addView(chip);
        }

        // Single and required selection mean the user cannot clear the group, so the empty check
        // below only guards programmatic changes.
        cgFormat.setSingleSelection(true);
        cgFormat.setSelectionRequired(true);
        cgFormat.setOnCheckedStateChangeListener((group, checkedIds) -> {
            if (checkedIds.isEmpty()) return;
            Chip selectedChip = group.findViewById(checkedIds.get(0));
            if (selectedChip == null || selectedChip.getTag() == null) {
                return;
            }
            String selectedValue = selectedChip.getTag().toString();
            
            // The tag alone is matched against the formats table to decide whether the chosen chip
            // is a pro one.
            boolean isProChip = false;
            for (String[] f : formats) {
                if (f[1].equals(selectedValue) && "1".equals(f[2])) {
                    isProChip = true;
                    break;
                }
            }

            // A non-premium user picking a pro format without an unlock first gets MP3 back, so
            // selFormat never holds a locked value while the gate is open.
            if (isProChip && !ProFeatureHelper.isPremium(ExtractAudioActivity.this) && !proFormatUnlocked) {
                // Revert back to MP3
                revertFormat();
                // The callback sets the unlock flag before re-checking the chip, so the listener
                // fired by that check takes the plain branch instead of gating again.
                ProFeatureHelper.gateFeature(this, "format_pro", () -> {
                    proFormatUnlocked = true;
                    selFormat = selectedValue; // Update selection
                    selectedChip.setChecked(true); // Re-check the selected chip
                });
            } else {
                selFormat = selectedValue;
            }
        });
    }

    /**
     * Finds the chip tagged mp3 and checks it; if none exists, the selection and selFormat are
     * left unchanged.
     */
    private void revertFormat() {
        for (int i = 0; i < cgFormat.getChildCount(); i++) {
            View child = cgFormat.getChildAt(i);
            if (child instanceof Chip) {
                Chip c = (Chip) child;
                if ("mp3".equals(c.getTag())) {
                    c.setChecked(true);
                    selFormat = "mp3";
                    break;
                }
            }
        }
    }

    /**
     * Builds the bitrate chips from FormatManager with the same pro labelling and gating pattern
     * as the format chips, defaulting to 192k.
     */
    private void buildBitrateChips() {
        if (cgBitrate == null) return;
        cgBitrate.removeAllViews();
        // The same list is captured by the listener to look up whether a chosen value is pro.
        List<FormatManager.BitrateOption> options = FormatManager.getAudioBitrates();
        Typeface icoType = ResourcesCompat.getFont(this, R.font.material_font);
        boolean isPremium = ProFeatureHelper.isPremium(this);

        for (FormatManager.BitrateOption opt : options) {
            Chip chip = new Chip(this);
            chip.setCheckable(true);
            chip.setTag(opt.value);
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));

            if (opt.isPro && !isPremium) {
                String titleWithIcon = opt.label + " \uead5";
                SpannableString ss = new SpannableString(titleWithIcon);
                if (icoType != null) ss.setSpan(new CustomTypefaceSpan(icoType), titleWithIcon.length() - 1, titleWithIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPro, null)), titleWithIcon.length() - 1, titleWithIcon.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                chip.setText(ss);
            } else {
                chip.setText(opt.label);
            }

            // Checking 192k at build time matches the selBitrate default.
            if ("192k".equals(opt.value)) chip.setChecked(true);
            cgBitrate.addView(chip);
        }

        cgBitrate.setSingleSelection(true);
        cgBitrate.setSelectionRequired(true);
        cgBitrate.setOnCheckedStateChangeListener((group, checkedIds) -> {
            if (checkedIds.isEmpty()) return;
            Chip selectedChip = group.findViewById(checkedIds.get(0));
            if (selectedChip == null || selectedChip.getTag() == null) {
                return;
            }
            String selectedValue = selectedChip.getTag().toString();
            
            boolean isProChip = false;
            for (FormatManager.BitrateOption o : options) {
                if (o.value.equals(selectedValue) && o.isPro) {
                    isProChip = true;
                    break;
                }
            }

            // Same gate as for formats, tracked separately, so unlocking a format does not unlock
            // bitrates.
            if (isProChip && !ProFeatureHelper.isPremium(ExtractAudioActivity.this) && !proBitrateUnlocked) {
                // Revert
                revertBitrate();
                // Setting the flag first means the re-check below passes straight to the plain
                // branch.
                ProFeatureHelper.gateFeature(this, "bitrate_pro", () -> {
                    proBitrateUnlocked = true;
                    selBitrate = selectedValue;
                    selectedChip.setChecked(true);
                });
            } else {
                selBitrate = selectedValue;
            }
        });
    }

    /**
     * Restores the chip tagged 192k; if none is present, nothing changes.
     */
    private void revertBitrate() {
        for (int i = 0; i < cgBitrate.getChildCount(); i++) {
            View child = cgBitrate.getChildAt(i);
            if (child instanceof Chip) {
                Chip c = (Chip) child;
                if ("192k".equals(c.getTag())) {
                    c.setChecked(true);
                    selBitrate = "192k";
                    break;
                }
            }
        }
    }

    /**
     * Fills name, size and duration for the picked path, then reveals the options and enables
     * start, so process is reachable with a file in place.
     */
    private void onFileSelected() {
        inputName = new File(inputPath).getName();
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);
        tvFileName.setText(inputName);
        // Size comes from File.length, which gives 0 for a file that cannot be found.
        tvFileInfo.setText(MediaStoreHelper.formatFileSize(new File(inputPath).length()) + " \u2022 " + MediaStoreHelper.formatDuration(inputDuration));
        tvFileName.setVisibility(View.VISIBLE);
        tvFileInfo.setVisibility(View.VISIBLE);
        layoutOptions.setVisibility(View.VISIBLE);
        btnStart.setEnabled(true);
    }

    /**
     * Writes to a cache file named from the input, format and the "extract" label, and passes the
     * command, output name and duration under the keys ProcessingActivity is started with.
     */
    private void process() {
        // Guards against a tap before any file was chosen.
        if (inputPath == null) { Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show(); return; }
        String outName = MediaStoreHelper.generateOutputName(inputName, selFormat, "extract");
        File cache = MediaStoreHelper.getOutputCacheFile(this, outName);
        String[] cmd = FFmpegHelper.buildExtractAudioCommand(inputPath, cache.getAbsolutePath(), selBitrate, selFormat);

        Intent i = new Intent(this, ProcessingActivity.class);
        i.putExtra("command", cmd);
        i.putExtra("output_name", outName);
        i.putExtra("duration_ms", inputDuration);
        startActivity(i);
    }

    /**
     * Applies the icon typeface both when measuring and when drawing, so the glyph's width matches
     * what is rendered; a null typeface leaves the paint as is.
     */
    private static class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;
        public CustomTypefaceSpan(Typeface typeface) { this.typeface = typeface; }
        @Override public void updateDrawState(TextPaint ds) { if (typeface != null) ds.setTypeface(typeface); }
        @Override public void updateMeasureState(TextPaint paint) { if (typeface != null) paint.setTypeface(typeface); }
    }
}
