/*
 * Runs as a foreground service with a silent, low-importance notification while processing
 * continues. The channel is created in onCreate on API 26 and above, onStartCommand posts
 * notification 1001 and enters the foreground, and onDestroy removes it.
 */
package com.dalvorix.vidux;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class FFmpegService extends Service {
    public static final String CH = "vidux_proc";
    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel c = new NotificationChannel(CH, "Processing", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(c);
        }
    }
    @Override public int onStartCommand(Intent i, int f, int s) {
        Notification n = new NotificationCompat.Builder(this, CH)
            .setContentTitle("Vidux").setContentText("Processing...")
            .setSmallIcon(android.R.drawable.ic_media_play).setSilent(true).build();
        startForeground(1001, n);
        // Not sticky, so the system does not recreate it after killing it; binding is unsupported.
        return START_NOT_STICKY;
    }
    @Override @Nullable public IBinder onBind(Intent i) { return null; }
    @Override public void onDestroy() { stopForeground(true); super.onDestroy(); }
}
