/*
 * Lets the user pick a video, choose a text or image watermark, and adjust its size and position
 * with sliders while a scaled preview mirrors the result. onCreate restores the last settings from
 * shared preferences and registers two pickers. A chosen video goes through onFileSelected, which
 * reads its oriented dimensions and a thumbnail and fits the preview box to its aspect ratio. The
 * chip group, the three sliders, the text field and a picked logo each call updateLivePreview.
 * process validates the input, saves the settings, scales the percentages to video pixels, builds
 * an FFmpeg command and starts ProcessingActivity with it.
 */
package com.dalvorix.vidux;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.google.android.material.slider.Slider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class WatermarkActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private FrameLayout layoutPreviewBox;
    private FrameLayout innerPreviewContainer;
    private ImageView imgVideoThumbnail;
    private TextView previewTextOverlay;
    private ImageView previewImageOverlay;
    private EditText etWatermarkText;
    private LinearLayout layoutOptions, layoutTextInput, layoutImageInput;
    private MaterialButton btnStart, btnPickLogo;
    private ChipGroup cgType;
    private Slider sliderSize, sliderX, sliderY;

    private String inputPath, inputName, logoPath;
    private long inputDuration;
    /**
     * Oriented video size in pixels, defaulting to 1280x720; used for the preview aspect ratio and
     * for the final font size and logo width in process.
     */
    private int vidW = 1280, vidH = 720;

    /**
     * Either "text" or "image"; updateLivePreview treats any value other than "text" as the image
     * case.
     */
    private String selType = "text"; // text, image
    /**
     * Position as a percentage from 0 to 100 of the free space left beside the overlay, not in
     * pixels, so 0 pins the overlay to the left or top edge and 100 to the right or bottom edge.
     */
    private int currentX = 100;
    private int currentY = 100;
    /**
     * Percentage of the video height for text, or of the video width for a logo.
     */
    private int sizePercent = 15;

    private ActivityResultLauncher<Intent> videoLauncher;
    private ActivityResultLauncher<String> imageLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_watermark);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        prefs = getSharedPreferences("vidux_wm_prefs", MODE_PRIVATE);

        layoutPreviewBox = findViewById(R.id.layoutPreviewBox);
        innerPreviewContainer = findViewById(R.id.innerPreviewContainer);
        imgVideoThumbnail = findViewById(R.id.imgVideoThumbnail);
        previewTextOverlay = findViewById(R.id.previewTextOverlay);
        previewImageOverlay = findViewById(R.id.previewImageOverlay);
        etWatermarkText = findViewById(R.id.etWatermarkText);
        layoutOptions = findViewById(R.id.layoutOptions);
        layoutTextInput = findViewById(R.id.layoutTextInput);
        layoutImageInput = findViewById(R.id.layoutImageInput);
        btnStart = findViewById(R.id.btnStart);
        btnPickLogo = findViewById(R.id.btnPickLogo);
        cgType = findViewById(R.id.cgType);
        sliderSize = findViewById(R.id.sliderSize);
        sliderX = findViewById(R.id.sliderX);
        sliderY = findViewById(R.id.sliderY);

        // The restored values go into the fields unclamped; only the values given to the sliders
        // are clamped to 5–50 and 0–100. The change listeners are added later, so these setValue
        // calls do not overwrite the fields.
        selType = prefs.getString("wm_type", "text");
        currentX = prefs.getInt("wm_x", 100);
        currentY = prefs.getInt("wm_y", 100);
        sizePercent = prefs.getInt("wm_size_percent", 15);
        String lastText = prefs.getString("wm_text", "Vidux");
        
        etWatermarkText.setText(lastText);
        sliderSize.setValue(Math.max(5, Math.min(50, sizePercent)));
        sliderX.setValue(Math.max(0, Math.min(100, currentX)));
        sliderY.setValue(Math.max(0, Math.min(100, currentY)));
        
        // Only the image case changes the chip and panel visibility here; a stored "text" leaves
        // the views as inflated.
        if ("image".equals(selType)) {
            ((Chip) findViewById(R.id.chipImage)).setChecked(true);
            layoutTextInput.setVisibility(View.GONE);
            layoutImageInput.setVisibility(View.VISIBLE);
        }

        videoLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            // A result without the selected-path extra leaves inputPath as null
                            // and skips onFileSelected.
                            inputPath = result.getData().getStringExtra(VideoListActivity.EXTRA_SELECTED_PATH);
                            if (inputPath != null) onFileSelected();
                        }
                    }
                });

        imageLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        if (uri != null) {
                            // The picked image is copied to a fixed cache file, so a new pick
                            // overwrites the previous one and the FFmpeg command gets a plain file
                            // path instead of a content URI. If the copy fails, a toast is shown
                            // and logoPath keeps its old value.
                            try (InputStream is = getContentResolver().openInputStream(uri)) {
                                File tempFile = new File(getCacheDir(), "temp_logo.png");
                                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                    // Copies in 8 KB chunks until read returns -1 at end of
                                    // stream.
                                    byte[] buf = new byte[8192]; int len;
                                    while ((len = is.read(buf)) != -1) fos.write(buf, 0, len);
                                }
                                logoPath = tempFile.getAbsolutePath();
                                previewImageOverlay.setImageURI(uri);
                                btnPickLogo.setText("Logo Selected");
                                updateLivePreview();
                            } catch (Exception e) {
                                Toast.makeText(WatermarkActivity.this, "Error loading image", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectFile).setOnClickListener(v ->
                videoLauncher.launch(new Intent(this, VideoListActivity.class)));
        btnPickLogo.setOnClickListener(v -> imageLauncher.launch("image/*"));
        btnStart.setOnClickListener(v -> process());

        cgType.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty list means no chip is checked; selType then keeps its last value. Any
            // checked chip other than chipText is read as the image type.
            if (!checkedIds.isEmpty()) {
                selType = checkedIds.get(0) == R.id.chipText ? "text" : "image";
                layoutTextInput.setVisibility(selType.equals("text") ? View.VISIBLE : View.GONE);
                layoutImageInput.setVisibility(selType.equals("image") ? View.VISIBLE : View.GONE);
                updateLivePreview();
            }
        });

        sliderSize.addOnChangeListener((slider, value, fromUser) -> {
            // Slider values are floats, truncated here to whole percentages.
            sizePercent = (int) value;
            updateLivePreview();
        });

        sliderX.addOnChangeListener((slider, value, fromUser) -> {
            currentX = (int) value;
            updateLivePreview();
        });

        sliderY.addOnChangeListener((slider, value, fromUser) -> {
            currentY = (int) value;
            updateLivePreview();
        });

        etWatermarkText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateLivePreview(); }
        });
    }

    /**
     * Fills inputName, inputDuration, vidW, vidH and the thumbnail, then shows the options and
     * enables Start, even if reading the metadata failed.
     */
    private void onFileSelected() {
        inputName = new File(inputPath).getName();
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(inputPath);

            // parseInt throws when the metadata is missing. The catch then skips the rotation swap
            // and the thumbnail, and whichever of vidW and vidH was already assigned keeps its
            // value.
            vidW = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            vidH = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            // Handle orientation using METADATA_KEY_VIDEO_ROTATION
            int rotation = 0;
            try {
                rotation = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception ignored) {}

            // The dimensions are swapped so they match the displayed orientation, for example
            // 1920x1080 with rotation 90 becomes vidW 1080 and vidH 1920.
            if (rotation == 90 || rotation == 270) {
                int temp = vidW;
                vidW = vidH;
                vidH = temp;
            }

            // The time is in microseconds, so this grabs a frame about one second into the video.
            Bitmap bitmap = r.getFrameAtTime(1000000);
            if (bitmap != null) imgVideoThumbnail.setImageBitmap(bitmap);
            r.release();
        } catch (Exception e) { e.printStackTrace(); try { r.release(); } catch (Exception ignored) { } }

        layoutPreviewBox.setVisibility(View.VISIBLE);
        layoutOptions.setVisibility(View.VISIBLE);
        btnStart.setEnabled(true);
        
        // Posted so it runs after layout, once the box has a size. The video is fitted inside the
        // box: a 1280x720 video (ratio 1.78) in a 1000x800 box (ratio 1.25) gives 1000x562.
        layoutPreviewBox.post(() -> {
            int boxW = layoutPreviewBox.getWidth();
            int boxH = layoutPreviewBox.getHeight();
            if (boxW == 0 || boxH == 0) return;
            float vidAR = (float) vidW / vidH;
            float boxAR = (float) boxW / boxH;
            int finalW, finalH;
            if (vidAR > boxAR) { finalW = boxW; finalH = (int) (boxW / vidAR); } 
            else { finalH = boxH; finalW = (int) (boxH * vidAR); }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) innerPreviewContainer.getLayoutParams();
            lp.width = finalW; lp.height = finalH;
            innerPreviewContainer.setLayoutParams(lp);
            updateLivePreview();
        });
    }

    private void updateLivePreview() {
        // Posted so the container has its fitted size; while it still measures zero, nothing is
        // updated.
        innerPreviewContainer.post(() -> {
            int cW = innerPreviewContainer.getWidth();
            int cH = innerPreviewContainer.getHeight();
            if (cW == 0 || cH == 0) return;

            if (selType.equals("text")) {
                previewImageOverlay.setVisibility(View.GONE);
                previewTextOverlay.setVisibility(View.VISIBLE);
                previewTextOverlay.setText(etWatermarkText.getText().toString());
                // Text height follows the container height, so at 15% and cH 562 the text size is
                // about 84 px, matching the ratio process later applies to vidH.
                float textSizeInPx = (sizePercent * cH / 100f);
                previewTextOverlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
                
                // A second post waits for the overlay to re-measure at its new size before it is
                // placed. With cW 1000, an overlay 200 wide and currentX 50, maxX is 800 and the
                // translation is 400.
                previewTextOverlay.post(() -> {
                    float maxX = cW - previewTextOverlay.getWidth();
                    float maxY = cH - previewTextOverlay.getHeight();
                    previewTextOverlay.setTranslationX((currentX / 100f) * maxX);
                    previewTextOverlay.setTranslationY((currentY / 100f) * maxY);
                });
            } else {
                previewTextOverlay.setVisibility(View.GONE);
                previewImageOverlay.setVisibility(View.VISIBLE);
                // Integer percentage of the container width, for example 15 * 1000 / 100 = 150 px;
                // only the width is set here.
                int imgW = (sizePercent * cW / 100);
                ViewGroup.LayoutParams lp = previewImageOverlay.getLayoutParams();
                lp.width = imgW;
                previewImageOverlay.setLayoutParams(lp);
                
                previewImageOverlay.post(() -> {
                    float maxX = cW - previewImageOverlay.getWidth();
                    float maxY = cH - previewImageOverlay.getHeight();
                    previewImageOverlay.setTranslationX((currentX / 100f) * maxX);
                    previewImageOverlay.setTranslationY((currentY / 100f) * maxY);
                });
            }
        });
    }

    private void process() {
        // Checks run in order: a video is needed, then non-blank text for the text type, or a
        // copied logo for the image type.
        if (inputPath == null) { Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show(); return; }
        String text = etWatermarkText.getText().toString().trim();
        if (selType.equals("text") && text.isEmpty()) { Toast.makeText(this, "Enter watermark text", Toast.LENGTH_SHORT).show(); return; }
        if (selType.equals("image") && logoPath == null) { Toast.makeText(this, "Select a logo first", Toast.LENGTH_SHORT).show(); return; }

        // Settings are saved only when processing starts, with the trimmed text. apply writes them
        // asynchronously.
        prefs.edit()
                .putString("wm_type", selType)
                .putInt("wm_x", currentX)
                .putInt("wm_y", currentY)
                .putInt("wm_size_percent", sizePercent)
                .putString("wm_text", text)
                .apply();

        String outputName = MediaStoreHelper.generateOutputName(inputName, "mp4", "watermarked");
        File cacheOut = MediaStoreHelper.getOutputCacheFile(this, outputName);
        
        // These use the same percentages as the preview, applied to the real video size and kept
        // at 10 px or more. At 15% on 1280x720, the font is 108 px and the logo is 192 px wide.
        int finalFontSize = Math.max(10, (sizePercent * vidH / 100));
        int finalImgWidth = Math.max(10, (sizePercent * vidW / 100));

        // Position is passed as the 0–100 percentages, not pixels; the FFmpeg helper builds the
        // command from them.
        String[] cmd = selType.equals("text") ? 
                FFmpegHelper.buildTextWatermarkCommand(inputPath, cacheOut.getAbsolutePath(), text, currentX, currentY, finalFontSize) :
                FFmpegHelper.buildImageWatermarkCommand(inputPath, logoPath, cacheOut.getAbsolutePath(), currentX, currentY, finalImgWidth);

        // ProcessingActivity receives the built command, the output name and the input duration in
        // milliseconds.
        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra("command", cmd);
        intent.putExtra("output_name", outputName);
        intent.putExtra("duration_ms", inputDuration);
        startActivity(intent);
    }
}
