/*
 * Converts a chosen audio file to another audio format. It gets a file path back from
 * AudioListActivity and lets the user pick format, bitrate, channels and sample rate in four
 * single-choice chip groups. It then turns those choices into an FFmpeg argument list for
 * ProcessingActivity. Chip listeners write the sel* fields, and process reads them when Start is
 * pressed. Some formats and bitrates are flagged pro: for a non-premium user, picking one reverts
 * the group to its default and asks ProFeatureHelper to gate it. The unlock callback re-selects
 * the chip and remembers the unlock for this activity instance.
 */
package com.dalvorix.vidux;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.util.ArrayList;

public class AudioConvertActivity extends AppCompatActivity {

    /**
     * These defaults match the chips pre-checked in the build methods (mp3, 192k, Stereo,
     * Original). A sample rate of "0" means keep the source rate and adds no -ar.
     */
    private String selFormat   = "mp3";
    private String selBitrate  = "192k";
    private String selChannels = "2";
    private String selSampleRate = "0";

    private TextView tvFileName, tvFileInfo;
    private ChipGroup cgFormat, cgBitrate, cgChannels, cgSampleRate;
    private MaterialButton btnStart;
    private LinearLayout layoutOptions;

    /**
     * Null until a file comes back from the picker; process refuses to run while it is null.
     */
    private String    inputPath;
    private String    inputName;
    private long      inputDuration;
    private ActivityResultLauncher<Intent> launcher;

    // Track per-session unlock so user isn't asked repeatedly
    private boolean proFormatUnlocked  = false;
    private boolean proBitrateUnlocked = false;

    /**
     * Each row is {label, tag, flag}. The tag becomes selFormat, which picks the encoder and is
     * passed to generateOutputName. A flag of "0" marks a pro-only format and "1" a free one.
     */
    private static final String[][] AUDIO_FORMATS = {
            {"MP3","mp3","1"}, {"AAC","aac","1"},  {"WAV","wav","1"},
            {"M4A","m4a","1"}, {"FLAC","flac","0"}, {"AMR","amr","0"}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_audio_convert_pro);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        ((TextView) findViewById(R.id.tvToolTitle)).setText(R.string.audio_convert);
        tvFileName     = findViewById(R.id.tvFileName);
        tvFileInfo     = findViewById(R.id.tvFileInfo);
        btnStart       = findViewById(R.id.btnStart);
        cgFormat       = findViewById(R.id.chipGroupFormat);
        cgBitrate      = findViewById(R.id.chipGroupBitrate);
        cgChannels     = findViewById(R.id.chipGroupChannels);
        cgSampleRate   = findViewById(R.id.chipGroupSampleRate);
        layoutOptions  = findViewById(R.id.layoutOptions);

        // The launcher is registered in onCreate because result launchers must be registered
        // before the activity starts. The picker returns the path under
        // AudioListActivity.EXTRA_SELECTED_PATH; a cancel or a missing extra leaves the current
        // selection untouched.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null) {
                inputPath = r.getData().getStringExtra(AudioListActivity.EXTRA_SELECTED_PATH);
                if (inputPath != null) onFileSelected();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectFile).setOnClickListener(v ->
                launcher.launch(new Intent(this, AudioListActivity.class)));

        // The chips are built after the views are found, and each builder returns early if its
        // group is missing from the layout.
        buildFormatChips();
        buildBitrateChips();
        buildChannelChips();
        buildSampleRateChips();
        btnStart.setOnClickListener(v -> process());
    }

    // ── Format chips ──────────────────────────────────────────────────────────

    private void buildFormatChips() {
        if (cgFormat == null) return;
        cgFormat.removeAllViews();
        // The font may be null; the marker on pro chips then keeps its colour span but draws in
        // the chip's default typeface.
        Typeface mf = ResourcesCompat.getFont(this, R.font.material_font);
        boolean isPremium = ProFeatureHelper.isPremium(this);

        for (String[] f : AUDIO_FORMATS) {
            String lbl = f[0], tag = f[1];
            boolean isPro = "0".equals(f[2]);
            Chip chip = new Chip(this);
            chip.setCheckable(true);
            chip.setTag(tag);

            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));

            // For non-premium users, pro chips get a trailing glyph from material_font tinted with
            // colorPro. The spans cover only that last character, so for FLAC the content is six
            // characters long and both spans run from index 5 to 6.
            if (isPro && !isPremium) {
                String content = lbl + " \uead5";
                SpannableString ss = new SpannableString(content);
                if (mf != null)
                    ss.setSpan(new CustomTypefaceSpan(mf), content.length()-1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPro, null)), content.length()-1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                chip.setText(ss);
            } else {
                chip.setText(lbl);
            }

            // MP3 is checked before the listener is attached, so it never passes through the gate
            // and selFormat keeps its initial value.
            if ("mp3".equals(tag)) chip.setChecked(true);
            cgFormat.addView(chip);
        }

        cgFormat.setSingleSelection(true);
        // With single selection required, the listener normally receives exactly one id, so
        // ids.get(0) is the chosen chip.
        cgFormat.setSelectionRequired(true);
        cgFormat.setOnCheckedStateChangeListener((group, ids) -> {
            if (ids.isEmpty()) return;
            Chip c = group.findViewById(ids.get(0));
            if (c == null || c.getTag() == null) return;
            String tag = c.getTag().toString();

            boolean isProSelected = false;
            for (String[] f : AUDIO_FORMATS) {
                if (f[1].equals(tag) && "0".equals(f[2])) { isProSelected = true; break; }
            }

            // Trace for a non-premium user tapping FLAC: the chip is pro, so revertFormat checks
            // MP3 again, which re-enters this listener with a free tag, and gateFeature is asked
            // to unlock. If its callback runs, proFormatUnlocked becomes true, and checking FLAC
            // again re-enters this listener, which now takes the else branch. From then on, any
            // pro format is selectable without asking again.
            if (isProSelected && !ProFeatureHelper.isPremium(this) && !proFormatUnlocked) {
                // Revert to MP3
                revertFormat();
                ProFeatureHelper.gateFeature(this, "format_pro", () -> {
                    proFormatUnlocked = true;
                    selFormat = tag;
                    c.setChecked(true);
                });
            } else {
                selFormat = tag;
            }
        });
    }

    /**
     * Finds the MP3 chip by tag, checks it and resets selFormat; if no such chip exists, nothing
     * changes.
     */
    private void revertFormat() {
        for (int i = 0; i < cgFormat.getChildCount(); i++) {
            View child = cgFormat.getChildAt(i);
            if (child instanceof Chip) {
                Chip ch = (Chip) child;
                if ("mp3".equals(ch.getTag())) { ch.setChecked(true); selFormat = "mp3"; return; }
            }
        }
    }

    // ── Bitrate chips ─────────────────────────────────────────────────────────

    private void buildBitrateChips() {
        if (cgBitrate == null) return;
        cgBitrate.removeAllViews();
        // Rows here are {tag used as the -b:a value, label, flag}, a different order from
        // AUDIO_FORMATS; a flag of "0" marks 256k and 320k as pro.
        String[][] rates = {{"64k","64 kbps","1"},{"96k","96 kbps","1"},{"128k","128 kbps","1"},
                {"192k","192 kbps","1"},{"256k","256 kbps","0"},{"320k","320 kbps","0"}};

        Typeface mf = ResourcesCompat.getFont(this, R.font.material_font);
        boolean isPremium = ProFeatureHelper.isPremium(this);

        for (String[] r : rates) {
            boolean isPro = "0".equals(r[2]);
            Chip chip = new Chip(this);
            chip.setCheckable(true);
            chip.setTag(r[0]);

            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));

            if (isPro && !isPremium) {
                String content = r[1] + " \uead5";
                SpannableString ss = new SpannableString(content);
                if (mf != null)
                    ss.setSpan(new CustomTypefaceSpan(mf), content.length()-1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPro, null)), content.length()-1, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                chip.setText(ss);
            } else {
                chip.setText(r[1]);
            }
            if ("192k".equals(r[0])) chip.setChecked(true);
            cgBitrate.addView(chip);
        }

        cgBitrate.setSingleSelection(true);
        cgBitrate.setSelectionRequired(true);
        cgBitrate.setOnCheckedStateChangeListener((group, ids) -> {
            if (ids.isEmpty()) return;
            Chip c = group.findViewById(ids.get(0));
            if (c == null || c.getTag() == null) return;
            String tag = c.getTag().toString();
            boolean isProSelected = false;
            for (String[] r : rates) if (r[0].equals(tag) && "0".equals(r[2])) { isProSelected = true; break; }

            // Uses the same gate as the format group but its own flag, so unlocking a pro format
            // does not unlock 256k or 320k.
            if (isProSelected && !ProFeatureHelper.isPremium(this) && !proBitrateUnlocked) {
                revertBitrate();
                ProFeatureHelper.gateFeature(this, "bitrate_pro", () -> {
                    proBitrateUnlocked = true;
                    selBitrate = tag;
                    c.setChecked(true);
                });
            } else {
                selBitrate = tag;
            }
        });
    }

    /**
     * Restores the 192k chip and field, the group's default.
     */
    private void revertBitrate() {
        for (int i = 0; i < cgBitrate.getChildCount(); i++) {
            View child = cgBitrate.getChildAt(i);
            if (child instanceof Chip) {
                Chip ch = (Chip) child;
                if ("192k".equals(ch.getTag())) { ch.setChecked(true); selBitrate = "192k"; return; }
            }
        }
    }

    // ── Channel chips ─────────────────────────────────────────────────────────

    private void buildChannelChips() {
        if (cgChannels == null) return;
        cgChannels.removeAllViews();
        // Each tag is the -ac value passed straight into the command.
        String[][] chs = {{"Stereo","2"},{"Mono","1"}};
        for (String[] c : chs) {
            Chip chip = new Chip(this);
            chip.setText(c[0]);
            chip.setCheckable(true);
            chip.setTag(c[1]);
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));
            if ("2".equals(c[1])) chip.setChecked(true);
            cgChannels.addView(chip);
        }
        cgChannels.setSingleSelection(true);
        cgChannels.setSelectionRequired(true);
        cgChannels.setOnCheckedStateChangeListener((g, ids) -> {
            if (ids.isEmpty()) return;
            Chip c = g.findViewById(ids.get(0));
            if (c != null && c.getTag() != null) selChannels = c.getTag().toString();
        });
    }

    // ── Sample rate chips ─────────────────────────────────────────────────────

    private void buildSampleRateChips() {
        if (cgSampleRate == null) return;
        cgSampleRate.removeAllViews();
        // Each tag other than "0" becomes the -ar value; "0" keeps the source rate.
        String[][] rates = {{"Original","0"},{"44100 Hz","44100"},{"48000 Hz","48000"},{"22050 Hz","22050"}};
        for (String[] r : rates) {
            Chip chip = new Chip(this);
            chip.setText(r[0]);
            chip.setCheckable(true);
            chip.setTag(r[1]);
            chip.setChipBackgroundColorResource(R.color.colorSurface2);
            chip.setTextColor(getResources().getColor(R.color.colorTextPrimary, null));
            if ("0".equals(r[1])) chip.setChecked(true);
            cgSampleRate.addView(chip);
        }
        cgSampleRate.setSingleSelection(true);
        cgSampleRate.setSelectionRequired(true);
        cgSampleRate.setOnCheckedStateChangeListener((g, ids) -> {
            if (ids.isEmpty()) return;
            Chip c = g.findViewById(ids.get(0));
            if (c != null && c.getTag() != null) selSampleRate = c.getTag().toString();
        });
    }

    // ── File selected ─────────────────────────────────────────────────────────

    private void onFileSelected() {
        // Duration is read once here and later forwarded as duration_ms. The options and the Start
        // button are revealed only after a path comes back.
        inputName     = new File(inputPath).getName();
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);
        tvFileName.setText(inputName);
        tvFileInfo.setText(MediaStoreHelper.formatFileSize(new File(inputPath).length())
                + " \u2022 " + MediaStoreHelper.formatDuration(inputDuration));
        tvFileName.setVisibility(View.VISIBLE);
        tvFileInfo.setVisibility(View.VISIBLE);
        layoutOptions.setVisibility(View.VISIBLE);
        btnStart.setEnabled(true);
    }

    // ── Process ───────────────────────────────────────────────────────────────

    private void process() {
        if (inputPath == null) { Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show(); return; }

        // Output goes to a cache file whose name is built from the input name, the chosen format
        // and a "converted" marker.
        String outName  = MediaStoreHelper.generateOutputName(inputName, selFormat, "converted");
        File   outFile  = MediaStoreHelper.getOutputCacheFile(this, outName);
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-i"); cmd.add(inputPath);
        cmd.add("-vn");  // strip video

        // Only mp3, aac, m4a and the default branch get -b:a, so the bitrate choice has no effect
        // for wav, flac and amr. amr is forced to 8000 Hz mono because that narrowband encoder
        // accepts only that. m4a shares the aac encoder and differs here only in the format passed
        // to generateOutputName.
        switch (selFormat) {
            case "mp3": cmd.add("-c:a"); cmd.add("libmp3lame"); cmd.add("-b:a"); cmd.add(selBitrate); break;
            case "aac":
            case "m4a": cmd.add("-c:a"); cmd.add("aac");        cmd.add("-b:a"); cmd.add(selBitrate); break;
            case "wav": cmd.add("-c:a"); cmd.add("pcm_s16le"); break;
            case "flac":cmd.add("-c:a"); cmd.add("flac");       break;
            case "amr": cmd.add("-c:a"); cmd.add("libopencore_amrnb"); cmd.add("-ar"); cmd.add("8000"); cmd.add("-ac"); cmd.add("1"); break;
            default:    cmd.add("-c:a"); cmd.add("aac");        cmd.add("-b:a"); cmd.add(selBitrate); break;
        }

        // -ac carries the chosen channels for every format but amr, which fixes its own above.
        // Example: wav with Mono adds "-ac 1".
        if (!"amr".equals(selFormat))
            { cmd.add("-ac"); cmd.add(selChannels); }

        // Trace: flac with Mono and 48000 Hz builds -i path -vn -c:a flac -ac 1 -ar 48000 out.
        // Original adds no -ar, and amr skips this block because its rate is already fixed.
        if (!"0".equals(selSampleRate) && !"amr".equals(selFormat))
            { cmd.add("-ar"); cmd.add(selSampleRate); }

        // The output path goes last, since FFmpeg treats the trailing bare argument as the output
        // file.
        cmd.add(outFile.getAbsolutePath());

        // The argument array, output name and duration travel under the keys command, output_name
        // and duration_ms, which the receiving screen must read under the same names.
        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra("command",     cmd.toArray(new String[0]));
        intent.putExtra("output_name", outName);
        intent.putExtra("duration_ms", inputDuration);
        startActivity(intent);
    }

    // ── MetricAffectingSpan cho material_font tĩnh ────────────────────────
    private static class CustomTypefaceSpan extends MetricAffectingSpan {
        /**
         * The typeface is applied in both the draw and the measure pass, so the glyph is laid out
         * with the same metrics it is drawn with; a null typeface leaves the paint unchanged.
         */
        private final Typeface typeface;
        public CustomTypefaceSpan(Typeface tf) { this.typeface = tf; }
        @Override public void updateDrawState(TextPaint tp) { if (typeface != null) tp.setTypeface(typeface); }
        @Override public void updateMeasureState(TextPaint tp) { if (typeface != null) tp.setTypeface(typeface); }
    }
}
