/*
 * Rewrites a file's title, artist and album tags. The launcher receives one picked path.
 * onFileSelected then reads the size, duration and current tags into the fields and reveals the
 * options. startProcess builds a tag command from the trimmed field texts, with an output that
 * keeps the input's extension in the cache folder. It passes that command to ProcessingActivity
 * with the name and duration.
 */
package com.dalvorix.vidux;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

/**
 * Shows a video or audio file's title, artist and album tags for editing, then writes a copy
 * with the new tags and every stream copied unchanged.
 */
public class MetadataEditorActivity extends AppCompatActivity {
    private TextView tvFileName, tvFileInfo;
    private EditText etTitle, etArtist, etAlbum;
    private View layoutOptions;
    private MaterialButton btnStart;
    /**
     * inputPath stays null until a pick returns a path, and startProcess checks it before building
     * anything.
     */
    private String inputPath, inputName;
    /**
     * Read once when a file is picked, then used for both the info line and the progress duration.
     */
    private long inputDuration;
    private ActivityResultLauncher<Intent> launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feature_metadata);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        tvFileName = findViewById(R.id.tvFileName);
        tvFileInfo = findViewById(R.id.tvFileInfo);
        etTitle = findViewById(R.id.etTitle);
        etArtist = findViewById(R.id.etArtist);
        etAlbum = findViewById(R.id.etAlbum);
        layoutOptions = findViewById(R.id.layoutOptions);
        btnStart = findViewById(R.id.btnStart);

        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    // Both the video and audio lists return their path under VideoListActivity's
                    // single-select key.
                    inputPath = result.getData().getStringExtra(VideoListActivity.EXTRA_SELECTED_PATH);
                    if (inputPath != null) onFileSelected();
                }
            });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.layoutSelectFile).setOnClickListener(v -> showFilePickerDialog());
        btnStart.setOnClickListener(v -> startProcess());
    }

    /** The same choice DenoiseActivity offers: item 0 opens the video list, item 1 the audio list. */
    private void showFilePickerDialog() {
        String[] options = {"Select Video File", "Select Audio File"};
        new MaterialAlertDialogBuilder(this)
                .setTitle("Choose File Type")
                .setItems(options, (dialog, which) -> launcher.launch(new Intent(this,
                        which == 0 ? VideoListActivity.class : AudioListActivity.class)))
                .show();
    }

    private void onFileSelected() {
        File f = new File(inputPath);
        inputName = f.getName();
        inputDuration = FFmpegHelper.getMediaDurationMs(inputPath);
        tvFileName.setText(inputName);
        tvFileInfo.setText(MediaStoreHelper.formatFileSize(f.length()) + " \u2022 " + MediaStoreHelper.formatDuration(inputDuration));
        tvFileName.setVisibility(View.VISIBLE);
        tvFileInfo.setVisibility(View.VISIBLE);

        // A missing tag leaves its field empty.
        String title = null, artist = null, album = null;
        // Any failure while reading, such as an unreadable file, leaves all three tags null, so
        // the fields come up empty instead of crashing.
        try {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            r.setDataSource(inputPath);
            title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            r.release();
        } catch (Exception ignored) {}
        // Each field is set even when its tag is missing, so text from a previously picked file is
        // cleared.
        etTitle.setText(title != null ? title : "");
        etArtist.setText(artist != null ? artist : "");
        etAlbum.setText(album != null ? album : "");

        layoutOptions.setVisibility(View.VISIBLE);
        btnStart.setEnabled(true);
    }

    private void startProcess() {
        if (inputPath == null) { Toast.makeText(this, R.string.error_no_file, Toast.LENGTH_SHORT).show(); return; }
        // The same extension lets the streams be copied into the same container, for example
        // song.mp3 gives song_tagged_<stamp>.mp3.
        String outName = MediaStoreHelper.generateOutputName(inputName, MediaStoreHelper.getExtension(inputName), "tagged");
        File out = MediaStoreHelper.getOutputCacheFile(this, outName);
        // The values are trimmed first, so a field holding only spaces is passed as an empty
        // string.
        String[] cmd = FFmpegHelper.buildMetadataCommand(inputPath, out.getAbsolutePath(),
                etTitle.getText().toString().trim(), etArtist.getText().toString().trim(), etAlbum.getText().toString().trim());
        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra("command", cmd);
        intent.putExtra("output_name", outName);
        // The input's duration is passed because a tag rewrite keeps the full length.
        intent.putExtra("duration_ms", inputDuration);
        startActivity(intent);
    }
}
