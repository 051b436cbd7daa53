/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no
 * registry here serves with this API. No ad server is reachable: every load fails.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Load result of a full-screen ad. */
public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) { }

    public void onAdFailedToLoad(LoadAdError error) { }

    /** Reports the failure on the main thread, after the caller returns. */
    public static void failLater(AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(2, "No ad server is reachable")));
    }
}
