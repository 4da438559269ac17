/*
 * Shows a discounted subscription offer and buys the promoted product. parseIntent fills the
 * product, prices, saved percent and trial flag from one of two extra layouts: one used when a
 * "deep_link" extra is present, another otherwise. onCreate closes the page if the product id,
 * original price, new price or saved percent is missing; otherwise it logs a show event and binds
 * the views. For deep links the texts come from intent extras. Otherwise they come from the remote
 * "promotion_text_config" JSON, which can also set how long back presses are ignored. buyNow logs
 * a click and starts the purchase; dismissing the billing dialog closes the page.
 */
package com.lorvevel.turkeyvpn.activity.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.ConfigManager;

import com.crashlytics.android.Crashlytics;
import com.lorvevel.turkeyvpn.R;
import com.lorvevel.turkeyvpn.activity.BaseActivity;
import com.lorvevel.turkeyvpn.billing.BillingAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VipPromotionActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    /**
     * Holds this activity. It is set in onCreate, before any click handler can read it.
     */
    private Context context;

    private String productId;
    private String originPrice;
    private String newPrice;
    private String savedPercent;
    /**
     * Chooses the "push" entrance in logged events and intent-based texts; when false,
     * "pay_cancel" and the remote config are used.
     */
    private boolean fromDeepLink = false;
    private boolean isTrial;

    private BillingAgent billingAgent;
    private long openedAtMillis;
    /**
     * Milliseconds after opening during which back presses are ignored. Defaults to 2000, and only
     * the remote config path changes it.
     */
    private long interceptBackMillis = 2000L;

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String deepLink = intent.getStringExtra("deep_link");
            if (!TextUtils.isEmpty(deepLink)) {
                fromDeepLink = true;
                // With a deep link whose path is not "/promotion", fromDeepLink is still true but
                // no fields are read, so onCreate finds them missing and closes the page.
                Uri uri = Uri.parse(deepLink);
                if ("/promotion".equalsIgnoreCase(uri.getPath())) {
                    productId = intent.getStringExtra("product_id");
                    // In the deep-link form, is_trial is a string and only "true" in any letter
                    // case counts. The other form reads a boolean extra defaulting to false and
                    // takes the product and price from promotion_id and promotion_price.
                    isTrial = "true".equalsIgnoreCase(intent.getStringExtra("is_trial"));
                    originPrice = intent.getStringExtra("origin_price");
                    newPrice = intent.getStringExtra("new_price");
                    savedPercent = intent.getStringExtra("saved_percent");
                }
            } else {
                productId = intent.getStringExtra("promotion_id");
                isTrial = intent.getBooleanExtra("is_trial", false);
                originPrice = intent.getStringExtra("origin_price");
                newPrice = intent.getStringExtra("promotion_price");
                savedPercent = intent.getStringExtra("saved_percent");
            }
        }
    }

    private void bindPromotionViews() {
        TextView onSaleTitle = findViewById(R.id.on_sale_title);
        // The saved percent string is formatted into the title resource unchanged.
        onSaleTitle.setText(getString(R.string.promotion_on_sale, savedPercent));

        TextView tvOriginPrice = findViewById(R.id.original_price);
        TextView tvSalePrice = findViewById(R.id.sale_price);
        tvSalePrice.setText(getString(R.string.price_format, newPrice));
        tvOriginPrice.setText(getString(R.string.price_format, originPrice));
        // OR-ing in the strike-through flag keeps the paint flags already set on the original
        // price.
        tvOriginPrice.setPaintFlags(tvOriginPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView trialBadge = findViewById(R.id.trial_badge);
        TextView actionText = findViewById(R.id.btn_action);
        // Sets default badge visibility and button text; the branches below may replace the button
        // text with intent or config text.
        if (isTrial) {
            trialBadge.setVisibility(View.VISIBLE);
            actionText.setText(R.string.start_your_7_days_free_trial);
        } else {
            trialBadge.setVisibility(View.INVISIBLE);
            actionText.setText(R.string.buy_now);
        }

        if (fromDeepLink) {
            Intent intent = getIntent();
            String text = intent.getStringExtra("promotion_title");
            // For deep links, an empty title or slogan extra falls back to string resources. The
            // remote-config path below instead leaves the layout's text unchanged.
            if (!TextUtils.isEmpty(text)) {
                TextView tvTitle = findViewById(R.id.success_subscribed_text_title);
                tvTitle.setText(text);
            } else {
                TextView tvTitle = findViewById(R.id.success_subscribed_text_title);
                tvTitle.setText(R.string.awesome_deal);
            }
            text = intent.getStringExtra("promotion_slogan");
            if (!TextUtils.isEmpty(text)) {
                TextView tvSlogan = findViewById(R.id.success_subscribe_text_content);
                // '#' in the slogan extra becomes a line break, so "Fast#Secure" shows on two
                // lines; the remote-config slogan gets no such replacement.
                text = text.replace('#', '\n');
                tvSlogan.setText(text);
            } else {
                TextView tvSlogan = findViewById(R.id.success_subscribe_text_content);
                tvSlogan.setText(R.string.promotion_slogan);
            }
            if (isTrial) {
                text = intent.getStringExtra("start_trial");
                if (!TextUtils.isEmpty(text)) {
                    actionText.setText(text);
                }
            } else {
                text = intent.getStringExtra("buy_now");
                if (!TextUtils.isEmpty(text)) {
                    actionText.setText(text);
                }
            }
        } else {
            JSONObject jsonObject = ConfigManager.getRemoteJson("promotion_text_config");
            if (jsonObject != null) {
                // A missing key keeps 2000 ms, and a configured 0 turns the back-press delay off.
                interceptBackMillis = jsonObject.optLong("intercept_back_btn_millis",2000L);
                // optString returns an empty string for a missing key, so the isEmpty checks skip
                // keys the config does not define.
                String text = jsonObject.optString("promotion_title");
                if (!TextUtils.isEmpty(text)) {
                    TextView tvTitle = findViewById(R.id.success_subscribed_text_title);
                    tvTitle.setText(text);
                }
                text = jsonObject.optString("promotion_slogan");
                if (!TextUtils.isEmpty(text)) {
                    TextView tvSlogan = findViewById(R.id.success_subscribe_text_content);
                    tvSlogan.setText(text);
                }
                if (isTrial) {
                    text = jsonObject.optString("start_trial");
                    if (!TextUtils.isEmpty(text)) {
                        actionText.setText(text);
                    }
                } else {
                    text = jsonObject.optString("buy_now");
                    if (!TextUtils.isEmpty(text)) {
                        actionText.setText(text);
                    }
                }
            }
        }
    }

    public void buyNow(View view) {
        Map<String,String> params = new HashMap<>();
        params.put("vip_type", productId);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(context).isVpnRunning()));
        // The event entrance reflects how the page was opened, but the billing entrance below is
        // always "pay_cancel_promotion".
        if (fromDeepLink) {
            params.put("entrance", "push");
        } else {
            params.put("entrance", "pay_cancel");
        }
        StatAgent.logEventWithParams(context, "vip_promo_click", params);

        if (billingAgent == null) {
            billingAgent = BillingAgent.getInstance(this);
        }
        billingAgent.setOnDismissListener(this);
        billingAgent.setEntrance("pay_cancel_promotion");
        billingAgent.purchase(productId, "subs");
    }

    public void closePage(View v) {
        Map<String,String> params = new HashMap<>();
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(context).isVpnRunning()));
        if (fromDeepLink) {
            params.put("entrance", "push");
        } else {
            params.put("entrance", "pay_cancel");
        }
        StatAgent.logEventWithParams(context, "vip_promo_close", params);
        // Disabling the view stops repeated taps from logging the close event again before finish
        // takes effect.
        v.setClickable(false);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Ignore back presses shortly after the page opened
        if (System.currentTimeMillis() - openedAtMillis < interceptBackMillis) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The open time is stored before parsing so the back-press window counts from creation.
        openedAtMillis = System.currentTimeMillis();
        context = this;

        parseIntent();
        // If a required value is missing, finish runs without setContentView, so
        // bindPromotionViews never runs on incomplete data.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(originPrice)
                || TextUtils.isEmpty(newPrice) || TextUtils.isEmpty(savedPercent)) {
            finish();
        } else {
            Map<String,String> params = new HashMap<>();
            if (fromDeepLink) {
                params.put("entrance", "push");
            } else {
                params.put("entrance", "pay_cancel");
            }
            StatAgent.logEventWithParams(context, "vip_promo_show", params);
            setContentView(R.layout.activity_vip_promotion);
            bindPromotionViews();
        }
    }

    @Override
    protected void onDestroy() {
        if (billingAgent != null) {
            // Detaches this activity so a later billing dialog dismissal does not reach a
            // destroyed page.
            billingAgent.setOnDismissListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
