package com.dalvorix.vidux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Manages Premium status and Pro feature gating.
 *
 * Non-premium users can unlock a Pro feature by watching a rewarded ad,
 * or upgrade to Premium. Premium disables ads.
 */
public class ProFeatureHelper {

    /**
     * Premium is a local preferences flag under this file and key.
     */
    private static final String PREF       = "vidux_pro";
    private static final String KEY_PREMIUM = "is_premium";

    // ── Check Premium ─────────────────────────────────────────────────────────
    public static boolean isPremium(Context ctx) {
        // Returns false when the flag was never written.
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(Context ctx, boolean premium) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PREMIUM, premium).apply();
        // Ads are only switched off when enabling; setting false does not turn them back on.
        if (premium) AdHelper.disableAds();
    }

    // ── Which features are Pro-only ───────────────────────────────────────────
    public static boolean isProFeature(String feature) {
        // This is an exact, case-sensitive match; feature must not be null, since a switch on a
        // null String throws.
        switch (feature) {
            case "resolution_pro":
            case "format_pro":
            case "replace_audio":
            case "denoise_normal":
            case "denoise_strong":
            case "watermark":
            case "bitrate_pro":
            case "multi_select":
            case "video_compress":
                return true;
            default:
                return false;
        }
    }

    /**
     * Show Pro feature gate dialog.
     * Dialog: "Buy Premium", "Watch Ad" or "Cancel".
     * Premium users and users who finish the ad get the callback.
     */
    public static void gateFeature(Activity activity, String feature, ProCallback callback) {
        // Premium users get the callback at once, with no dialog.
        if (isPremium(activity)) {
            callback.onUnlocked();
            return;
        }

        new MaterialAlertDialogBuilder(activity)
                .setTitle("Pro Feature")
                .setMessage("This feature requires Vidux Premium.\n\n" +
                        "Watch a short ad to unlock, or upgrade to Premium for unlimited access.")
                .setPositiveButton("Buy Premium", (d, w) -> {
                    // Opening the premium screen never calls the callback; the feature must be
                    // requested again after buying.
                    activity.startActivity(new Intent(
                            activity, PremiumActivity.class));
                })
                .setNeutralButton("Watch Ad", (d, w) -> {
                    // The callback runs only from the rewarded-completion path, and not completing
                    // the ad does nothing.
                    AdHelper.showRewardedWithLoader(activity,
                        () -> {
                            Toast.makeText(activity, "Unlocked!", Toast.LENGTH_SHORT).show();
                            callback.onUnlocked();
                        },
                        () -> { /* nothing to do when the ad is not completed */ });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public interface ProCallback { void onUnlocked(); }
}
