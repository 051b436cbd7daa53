/*
 * Premium purchase screen that forwards buy and restore taps to BillingHelper and reacts to its
 * listener callbacks. A loaded price fills the price text and the buy label, a failure shows a
 * toast, and a success swaps the purchase controls for the done layout. If ProFeatureHelper
 * already reports premium when the screen opens, the done layout appears at once. The billing
 * helper is destroyed along with the screen.
 */
package com.dalvorix.vidux;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

/**
 * Premium upgrade screen.
 * Shows price + buy button + restore button.
 */
public class PremiumActivity extends AppCompatActivity {

    private BillingHelper  billing;
    private TextView       tvPrice;
    private MaterialButton btnBuy;
    private LinearLayout   layoutDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdgeHelper.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium);
        // Insets are applied to the content root, so the whole layout clears the system bars.
        EdgeToEdgeHelper.applyInsets(findViewById(android.R.id.content));

        tvPrice    = findViewById(R.id.tvPrice);
        btnBuy     = findViewById(R.id.btnBuyPremium);
        layoutDone = findViewById(R.id.layoutAlreadyPremium);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Init billing
        billing = new BillingHelper(this, new BillingHelper.Listener() {
            @Override public void onPurchaseSuccess() {
                Toast.makeText(PremiumActivity.this, "Premium Activated!", Toast.LENGTH_LONG).show();
                showDone();
            }
            @Override public void onPurchaseFailed(String msg) {
                Toast.makeText(PremiumActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
            @Override public void onPriceLoaded(String price) {
                tvPrice.setText(price);
                // A price of "4.99" makes the label "Buy Premium — 4.99".
                btnBuy.setText("Buy Premium — " + price);
            }
        });

        btnBuy.setOnClickListener(v -> billing.purchase());

        findViewById(R.id.btnRestore).setOnClickListener(v -> {
            Toast.makeText(this, "Restoring...", Toast.LENGTH_SHORT).show();
            billing.restore();
        });

        // If already premium
        if (ProFeatureHelper.isPremium(this)) showDone();
    }

    /**
     * Hides buy, price and restore and shows the done panel; reached from purchase success or the
     * startup premium check.
     */
    private void showDone() {
        btnBuy.setVisibility(View.GONE);
        tvPrice.setVisibility(View.GONE);
        findViewById(R.id.btnRestore).setVisibility(View.GONE);
        layoutDone.setVisibility(View.VISIBLE);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that arrives before billing was assigned.
        if (billing != null) billing.destroy();
    }
}
