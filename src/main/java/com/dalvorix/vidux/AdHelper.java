/*
 * Loads and shows Google Mobile Ads banners, interstitials and rewarded ads through static
 * methods. Each method looks up its ad unit id from a string resource by name, and falls back to a
 * literal id when that resource is absent. One static flag, set by disableAds, makes the banner
 * and interstitial methods return at once and makes the rewarded path grant the reward straight
 * away. The rewarded path also owns a static loading dialog: showLoadingDialog stores it, and
 * hideLoadingDialog dismisses and clears it when either load callback fires.
 */
package com.dalvorix.vidux;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AdHelper — Centralized AdMob logic.
 */
public class AdHelper {

    /**
     * Shared across all callers for the life of the class; nothing here resets it to false once
     * disableAds has run.
     */
    private static boolean adsDisabled = false;
    /**
     * Holds only the most recently shown loader. Being static, it can outlive the activity that
     * created it, which is why hideLoadingDialog guards the dismiss call.
     */
    private static AlertDialog loadingDialog;

    public static void disableAds() {
        adsDisabled = true;
    }

    /**
     * Swaps whatever the container held for a new standard-size banner and starts loading it, and
     * returns quietly when ads are off or the container is null. getIdentifier returns 0 when no
     * string resource named ad_unit_banner exists, and that 0 selects the literal fallback id.
     */
    public static void loadBanner(Context context, FrameLayout container) {
        if (adsDisabled || container == null) return;
        AdView adView = new AdView(context);
        int bannerId = context.getResources().getIdentifier("ad_unit_banner", "string", context.getPackageName());
        String adUnitId = bannerId != 0 ? context.getString(bannerId) : "ca-app-pub-3940256099942544/6300978111";
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        // Clearing first stops repeated calls on the same container from stacking banners.
        container.removeAllViews();
        container.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Nothing is kept between calls: each call requests a new interstitial and shows it as soon as
     * it loads, so the ad appears after the load finishes rather than at call time. A null or
     * finishing activity is skipped before any request is made.
     */
    public static void showInterstitialIfReady(Activity activity) {
        if (adsDisabled || activity == null || activity.isFinishing()) return;

        AdRequest adRequest = new AdRequest.Builder().build();
        int interstitialId = activity.getResources().getIdentifier("ad_unit_interstitial", "string", activity.getPackageName());
        String adUnitId = interstitialId != 0 ? activity.getString(interstitialId) : "ca-app-pub-3940256099942544/1033173712"; // test

        InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitialAd.show(activity);
            }

            // Load failures are dropped, so the caller gets no signal and simply sees no ad.
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Bỏ qua lỗi
            }
        });
    }

    // ─── Loading dialog hiển thị trong khi quảng cáo đang tải ─────────────────
    private static void showLoadingDialog(Activity activity) {
        // Builds the loader in code, as an indeterminate spinner beside a label on white. It is
        // non-cancelable, so the user cannot dismiss it with back while the ad loads.
        if (activity == null || activity.isFinishing()) return;

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(50, 50, 50, 50);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(Color.WHITE);

        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        ll.addView(progressBar);

        TextView tvMessage = new TextView(activity);
        tvMessage.setText("Loading Ad...");
        tvMessage.setTextColor(Color.BLACK);
        tvMessage.setTextSize(16);
        tvMessage.setPadding(40, 0, 0, 0);
        ll.addView(tvMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(ll);

        // A loader still up from an earlier request is dismissed first, since only the newest is
        // stored and later hidden.
        hideLoadingDialog();
        loadingDialog = builder.create();
        // A transparent window background lets only the layout's own background show.
        if (loadingDialog.getWindow() != null) {
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        loadingDialog.show();

        // Runs after show(), once the window exists. It gives the layout a white background with a
        // 16 px corner radius and makes the window wrap its content.
        if (loadingDialog.getWindow() != null) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(16);
            ll.setBackground(background);
            loadingDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Package-visible so other classes can also close the loader. A failing dismiss is swallowed,
     * and the field is cleared so a second call does nothing.
     */
    static void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                // Activity đã bị hủy
            }
            loadingDialog = null;
        }
    }

    /**
     * Runs onRewarded when the user earns the reward, and runs onClosed when the ad is dismissed,
     * fails to show or fails to load; either runnable may be null. With ads disabled only
     * onRewarded runs and onClosed is never called. The loader stays up from before the request
     * until one of the two load callbacks fires.
     */
    public static void showRewardedWithLoader(Activity activity, Runnable onRewarded, Runnable onClosed) {
        if (adsDisabled) {
            // Nếu ads bị tắt, tự động grant reward luôn
            if (onRewarded != null) onRewarded.run();
            return;
        }

        showLoadingDialog(activity); // hiển thị màn hình chờ

        AdRequest adRequest = new AdRequest.Builder().build();
        int rewardedId = activity.getResources().getIdentifier("ad_unit_rewarded", "string", activity.getPackageName());
        String adUnitId = rewardedId != 0 ? activity.getString(rewardedId) : "ca-app-pub-3940256099942544/5224354917"; // test id

        RewardedAd.load(activity, adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                hideLoadingDialog();  // ẩn loader ngay nếu lỗi
                Toast.makeText(activity, "Ad not available. Check your connection.", Toast.LENGTH_SHORT).show();
                if (onClosed != null) onClosed.run();
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                // Hiding before show keeps the dialog from sitting above the full-screen ad.
                hideLoadingDialog();  // đợi quảng cáo load xong mới ẩn loader
                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        if (onClosed != null) onClosed.run();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        if (onClosed != null) onClosed.run();
                    }
                });
                // The reward listener is separate from the close callbacks, so a user who earns
                // the reward and then closes the ad triggers both runnables.
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        if (onRewarded != null) onRewarded.run();
                    }
                });
            }
        });
    }
}
