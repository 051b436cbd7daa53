/*
 * Wraps a Play Billing client for one in-app product. The constructor builds the client with this
 * object as purchase listener and starts connecting; a good connection loads the product details
 * into premium and reports the price. purchase and restore both need a ready client. Any PURCHASED
 * premium purchase, whether new or already owned, goes through handlePurchase, which acknowledges
 * it if needed before grant sets the Premium flag. Every failure path turns the BillingResult into
 * user text with describe and sends it through fail, and connectError keeps the last connection
 * problem for later calls.
 */
package com.dalvorix.vidux;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Google Play Billing for the one-time product "vidux_premium". Connects when made, reports the
 * price once the product is loaded, and turns Premium on for an acknowledged purchase. Every
 * listener call runs on the UI thread.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    /**
     * Callbacks to the screen; onPriceLoaded fires only after the product query succeeds and the
     * product has a one-time offer.
     */
    public interface Listener {
        void onPurchaseSuccess();
        void onPurchaseFailed(String msg);
        void onPriceLoaded(String price);
    }

    private static final String PRODUCT_ID = "vidux_premium";

    private final Activity activity;
    private final Listener listener;
    private final BillingClient client;
    /**
     * Stays null until loadProduct finds the product, and purchase refuses to start while it is
     * null.
     */
    private ProductDetails premium;
    /** Why the last connection attempt failed; told to the user on Buy or Restore. */
    private String connectError = "Not connected to Google Play";

    public BillingHelper(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Connecting is asynchronous, so a Buy or Restore right after construction can find the
        // client not ready and report connectError.
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) loadProduct();
                else connectError = describe(result);
            }
            // Nothing here reconnects; the next purchase or restore call sees the client not ready
            // and shows this text.
            @Override public void onBillingServiceDisconnected() {
                connectError = "Disconnected from Google Play";
            }
        });
    }

    private void loadProduct() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        // A non-OK result or an empty list leaves premium null, so purchase keeps answering
        // "Premium is not available right now".
        client.queryProductDetailsAsync(params, (result, details) -> {
            List<ProductDetails> list = details.getProductDetailsList();
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list.isEmpty()) return;
            // The query names a single product, so the first entry is that product.
            premium = list.get(0);
            ProductDetails.OneTimePurchaseOfferDetails offer = premium.getOneTimePurchaseOfferDetails();
            // Without a one-time offer the price is never reported, yet premium is set and a
            // purchase can still be launched.
            if (offer != null) activity.runOnUiThread(() -> listener.onPriceLoaded(offer.getFormattedPrice()));
        });
    }

    /** Launches the Play purchase flow; the outcome arrives in onPurchasesUpdated. */
    public void purchase() {
        // Readiness is checked first, so a lost connection reports its own reason rather than the
        // missing-product message.
        if (!client.isReady()) { fail(connectError); return; }
        if (premium == null) { fail("Premium is not available right now"); return; }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(premium).build()))
                .build();
        BillingResult result = client.launchBillingFlow(activity, params);
        // OK only means the Play sheet was shown; the purchase outcome arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) fail(describe(result));
    }

    /** Looks up owned purchases and grants Premium when one is found. */
    public void restore() {
        if (!client.isReady()) { fail(connectError); return; }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { fail(describe(result)); return; }
            // Only the first matching purchase is handled, and the return keeps grant or fail to a
            // single call per restore.
            for (Purchase p : purchases) {
                if (isPremiumPurchase(p)) { handlePurchase(p); return; }
            }
            // Also reached when the only premium purchase is still pending, because
            // isPremiumPurchase requires PURCHASED.
            fail("No purchase to restore");
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A user backing out of the sheet lands here with USER_CANCELED, which describe turns into
        // "Purchase cancelled".
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            fail(describe(result));
            return;
        }
        for (Purchase p : purchases) {
            if (isPremiumPurchase(p)) { handlePurchase(p); return; }
        }
        // An OK update whose purchases are all unfinished, such as one paid by a slow method and
        // still pending, ends here.
        fail("Purchase is pending");
    }

    private boolean isPremiumPurchase(Purchase p) {
        return p.getProducts().contains(PRODUCT_ID) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    /** Acknowledges the purchase first when Play has not seen it acknowledged. */
    private void handlePurchase(Purchase p) {
        // A purchase Play already shows as acknowledged, as on a restore of an old purchase, is
        // granted without another network call.
        if (p.isAcknowledged()) { grant(); return; }
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.getPurchaseToken()).build(), result -> {
            // Premium is granted only after the acknowledgement succeeds; a failed acknowledgement
            // leaves it off and reports the error.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) grant();
            else fail(describe(result));
        });
    }

    private void grant() {
        // The flag is stored before the listener runs, so onPurchaseSuccess can already read
        // Premium as on.
        ProFeatureHelper.setPremium(activity, true);
        activity.runOnUiThread(listener::onPurchaseSuccess);
    }

    private void fail(String msg) {
        activity.runOnUiThread(() -> listener.onPurchaseFailed(msg));
    }

    /**
     * Maps a response code to short text and appends Play's debug message when there is one. For
     * example, ITEM_ALREADY_OWNED with debug text "x" gives "Already owned: use Restore: x". An
     * unlisted code gives "Billing error " followed by its number.
     */
    private static String describe(BillingResult r) {
        String what;
        switch (r.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED: what = "Purchase cancelled"; break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: what = "Billing unavailable"; break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: what = "Premium is not available"; break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: what = "Already owned: use Restore"; break;
            default: what = "Billing error " + r.getResponseCode();
        }
        String debug = r.getDebugMessage();
        return debug == null || debug.isEmpty() ? what : what + ": " + debug;
    }

    /** Ends the connection to Play. */
    public void destroy() { client.endConnection(); }
}
