/*
 * Runs the home screen. On creation it copies a noise-model asset into the cache, initialises
 * FFmpeg, and requests any missing media permissions. It then installs a two-press back handler,
 * wires each tool button to its activity, and loads two banner ads when the user is not premium.
 * onResume re-reads the premium state every time the screen returns, so the Pro badge follows any
 * change made while another screen was open. backPressedTime and backToast carry state from one
 * back press to the next.
 */
package com.dalvorix.vidux;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private LinearLayout btnProBadge;
    /**
     * Holds the time of the last back press in ms since the epoch. It is 0 until the first press,
     * so the first press always shows the hint.
     */
    private long backPressedTime;
    /**
     * Kept so the pending hint can be cancelled when the second press exits.
     */
    private Toast backToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        // Runs before FFmpeg setup and copies the model only when no cached copy exists yet.
        extractRNNoiseModel(this);

        FFmpegHelper.initFFmpeg(this);
        requestAppPermissions();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exiting needs two presses within 2000 ms. A press at 10000 shows the hint. A
                // second press at 11500 passes, since 12000 > 11500, and calls finishAffinity. A
                // second press at 12500 fails the check and shows the hint again.
                if (backPressedTime + 2000 > System.currentTimeMillis()) {
                    if (backToast != null) backToast.cancel();
                    finishAffinity();
                } else {
                    backToast = Toast.makeText(MainActivity.this, "Press back again to exit", Toast.LENGTH_SHORT);
                    backToast.show();
                }
                // Updated on every press, including presses that do not exit, so the 2-second
                // window always counts from the most recent press.
                backPressedTime = System.currentTimeMillis();
            }
        });

        btnProBadge = findViewById(R.id.btnProBadge);
        // The badge is null-checked here and in onResume. The tool buttons below are not
        // null-checked and would throw if their views were absent.
        if (btnProBadge != null) {
            btnProBadge.setOnClickListener(v -> startActivity(new Intent(this, PremiumActivity.class)));
        }

        findViewById(R.id.btnMyOutputs).setOnClickListener(v -> startActivity(new Intent(this, OutputManagerActivity.class)));
        findViewById(R.id.btnVideoConvert).setOnClickListener(v -> startActivity(new Intent(this, VideoConvertActivity.class)));
        findViewById(R.id.btnVideoCompress).setOnClickListener(v -> startActivity(new Intent(this, VideoCompressActivity.class)));
        findViewById(R.id.btnExtractAudio).setOnClickListener(v -> startActivity(new Intent(this, ExtractAudioActivity.class)));
        findViewById(R.id.btnVideoTrim).setOnClickListener(v -> startActivity(new Intent(this, VideoTrimActivity.class)));
        findViewById(R.id.btnMerge).setOnClickListener(v -> startActivity(new Intent(this, MergeActivity.class)));
        findViewById(R.id.btnReplaceAudio).setOnClickListener(v -> startActivity(new Intent(this, ReplaceAudioActivity.class)));
        findViewById(R.id.btnAudioConvert).setOnClickListener(v -> startActivity(new Intent(this, AudioConvertActivity.class)));
        findViewById(R.id.btnAudioTrim).setOnClickListener(v -> startActivity(new Intent(this, AudioTrimActivity.class)));
        findViewById(R.id.btnMetadata).setOnClickListener(v -> startActivity(new Intent(this, MetadataEditorActivity.class)));

        findViewById(R.id.btnWatermark).setOnClickListener(v -> startActivity(new Intent(this, WatermarkActivity.class)));
        findViewById(R.id.btnDenoiseAudio).setOnClickListener(v -> startActivity(new Intent(this, DenoiseActivity.class)));
        findViewById(R.id.btnSettings).setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));

        // Both banner slots are filled only for non-premium users. This check runs once in
        // onCreate, unlike the badge check in onResume.
        if (!ProFeatureHelper.isPremium(this)) {
            loadBannerAd(R.id.adContainerTop);
            loadBannerAd(R.id.adContainerBottom);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the badge is hidden as soon as ProFeatureHelper
        // reports premium.
        if (btnProBadge != null) {
            if (ProFeatureHelper.isPremium(this)) {
                btnProBadge.setVisibility(View.GONE);
            } else {
                btnProBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    private void requestAppPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        // Android 13 and later ask for the three split media permissions plus notifications. Older
        // versions ask for storage read, and Android 9 and below also ask for storage write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        }

        // Only permissions not yet granted are requested, in one call with request code 100. When
        // every permission is already granted, nothing is requested.
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 100);
        }
    }

    private void loadBannerAd(int containerId) {
        FrameLayout container = findViewById(containerId);
        if (container != null) {
            // A new AdView is built on each call, and removeAllViews clears the container first,
            // so a container never holds more than one ad even if this runs twice for it.
            AdView adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_unit_banner));
            adView.setAdSize(AdSize.BANNER);
            
            container.removeAllViews();
            container.addView(adView);
            
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    private void extractRNNoiseModel(Context context) {
        // The cache path is fixed, so any file already at this path is reused as is, without
        // comparing it to the asset.
        File modelFile = new File(context.getCacheDir(), "rnnn_model.rnnn");
        if (!modelFile.exists()) {
            try (InputStream is = context.getAssets().open("rnnn_model.rnnn");
                 FileOutputStream fos = new FileOutputStream(modelFile)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop. Data is copied in 1 KB
                // chunks.
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
                Log.d("Vidux", "RNNoise model successfully copied to cache.");
            } catch (IOException e) {
                // A part-written copy is removed, so the next launch copies the model again.
                modelFile.delete();
                Log.e("Vidux", "Error copying RNNoise model: " + e.getMessage());
            }
        }
    }
}
