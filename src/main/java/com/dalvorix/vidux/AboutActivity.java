/*
 * Shows the About screen with back navigation, the app name with its installed version name, and
 * the diagnostic text from a new FFmpegHelper. All of it is filled in once, in onCreate.
 */
package com.dalvorix.vidux;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen: the app's version and the FFmpeg diagnostics (version line, or the init error).
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, so this branch is only a fallback; the
            // version then reads as the app name followed by "?".
            version = "?";
        }
        ((TextView) findViewById(R.id.tvAppVersion)).setText(getString(R.string.app_name) + " " + version);
        ((TextView) findViewById(R.id.tvDiagnostics)).setText(new FFmpegHelper(this).getDiagnosticInfo());
    }
}
