/*
 * A BillingProcessor is bound to this activity, with the activity itself as the billing handler.
 * The status line reads "isPremium" from "CalculatorSettings" on create and again after each
 * purchase, and a completed "donation" purchase sets that flag. The processor is released in
 * onDestroy, so each screen instance owns exactly one.
 */
package com.android.calculator2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import roviminteractive.materialcopy.R;

/**
 * Shows whether "isPremium" is set and offers the "donation" purchase that sets it.
 */
public class Store extends Activity implements BillingProcessor.IBillingHandler {
    BillingProcessor bp;
    TextView status;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeSwitcher.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("CalculatorSettings", MODE_PRIVATE);
        // Because this activity is the handler, billing results call back into the methods below.
        bp = new BillingProcessor(this, null, this);

        status = new TextView(this);
        Button donate = new Button(this);
        donate.setText(R.string.store_donate);
        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow reports its outcome through onProductPurchased or
                // onBillingError.
                bp.purchase(Store.this, "donation");
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        layout.addView(donate);
        setContentView(layout);
        showStatus();
    }

    private void showStatus() {
        status.setText(settings.getBoolean("isPremium", false) ? R.string.store_premium : R.string.store_not_premium);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only the "donation" product grants premium. Any other id just refreshes the status.
        if (productId.equals("donation")) {
            settings.edit().putBoolean("isPremium", true).commit();
        }
        showStatus();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Every billing failure shows the same short notice, whatever the error code.
        Toast.makeText(this, R.string.store_unavailable, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    public void onDestroy() {
        // The billing processor is released before the activity goes away.
        bp.release();
        super.onDestroy();
    }
}
