/*
 * Checks the storage-read permissions for the running Android version and requests any missing
 * ones under request code RC. checkAndRequest returns true only when nothing is missing; false
 * means a request was sent and the caller should wait for the permission result, which allGranted
 * then reads.
 */
package com.dalvorix.vidux;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    public static final int RC = 1001;

    public static boolean checkAndRequest(Activity activity) {
        List<String> needed = new ArrayList<>();

        // API 33 and above use the separate video and audio media permissions; older versions use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.READ_MEDIA_VIDEO);
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (needed.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), RC);
        return false;
    }

    public static boolean allGranted(int[] results) {
        for (int r : results) if (r != PackageManager.PERMISSION_GRANTED) return false;
        // An empty results array counts as not granted.
        return results.length > 0;
    }
}
