/*
 * Shows a promotional purchase page whose texts all come from the launching intent, and starts a
 * subscription purchase for the product id in that intent. onCreate inflates the layout before
 * parseIntent, because parseIntent looks up and fills the views; parseIntent also stores productId
 * and entrance for the click handlers. goPremium logs a click, registers this activity as the
 * billing dismiss listener and asks the billing agent to purchase. When that dialog is dismissed,
 * onDismiss marks the page as shown in preferences and closes it, and onDestroy detaches the
 * listener again.
 */
package com.lorvevel.turkeyvpn.activity.iap;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.StatAgent;

import com.crashlytics.android.Crashlytics;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.BaseActivity;
import com.lorvevel.turkeyvpn.billing.BillingAgent;
import com.lorvevel.turkeyvpn.util.AppPrefs;

import java.util.HashMap;
import java.util.Map;

public class FlashSalesActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    private BillingAgent billingAgent;
    private String productId;
    private String entrance;

    /**
     * If any of the six required extras is null or empty, the page closes without filling views or
     * logging the show event; entrance is optional and may be logged as null.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String title = intent.getStringExtra("title");
        String description = intent.getStringExtra("description");
        String productId = intent.getStringExtra("product_id");
        String actionText = intent.getStringExtra("action_text");
        String dismissText = intent.getStringExtra("dismiss_text");
        String announcement = intent.getStringExtra("announcement");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(description)
                || TextUtils.isEmpty(productId) || TextUtils.isEmpty(actionText)
                || TextUtils.isEmpty(dismissText) || TextUtils.isEmpty(announcement)) {
            finish();
            return;
        }

        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);

        TextView tvDesc = findViewById(R.id.description);
        tvDesc.setText(description);

        TextView tvAction = findViewById(R.id.action_text);
        tvAction.setText(actionText);

        TextView tvDismiss = findViewById(R.id.dismiss_text);
        tvDismiss.setText(dismissText);

        TextView tvAnnouncement = findViewById(R.id.announcement);
        tvAnnouncement.setText(announcement);

        this.productId = productId;
        // entrance is read after the required-extras check, so it stays null whenever the page
        // closed early.
        entrance = intent.getStringExtra("entrance");
        Map<String,String> params = new HashMap<>();
        params.put("entrance", entrance);
        StatAgent.logEventWithParams(this, "vip_buy_guide_show", params);
    }

    /**
     * Skips logging when no entrance was supplied, so such a page records its show event but never
     * a click event.
     */
    private void trackBuyClick() {
        if (TextUtils.isEmpty(entrance)) {
            return;
        }
        Map<String,String> params = new HashMap<>();
        params.put("vip_type", productId);
        // Records whether the VPN is running at the moment of the click, as the string "true" or
        // "false".
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(this).isVpnRunning()));
        params.put("source", entrance);
        StatAgent.logEventWithParams(this, "vip_buy_click", params);
    }

    public void closePage(View v) {
        try {
            finish();
        } catch (Throwable throwable) {
            Crashlytics.logException(throwable);
        }
    }

    public void goPremium(View view) {
        trackBuyClick();
        // The listener is set on every tap, just before purchase, so the dismissal of this
        // purchase dialog reaches onDismiss below.
        billingAgent.setOnDismissListener(this);
        billingAgent.setEntrance(entrance);
        // "subs" is passed as the purchase type, so productId is bought as a subscription.
        billingAgent.purchase(productId, "subs");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_sales);
        parseIntent();
        billingAgent = BillingAgent.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // Detaches this activity so a later dialog dismissal does not call onDismiss on a
        // destroyed page.
        billingAgent.setOnDismissListener(null);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // The "flash_sales" flag is set on every dismissal without checking the purchase
            // result, and before finish so it is stored even if closing fails.
            AppPrefs.markShown(this, "flash_sales");
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
