package com.lorvevel.turkeyvpn.billing;

import android.app.Activity;
import android.content.DialogInterface;

import co.mellevel.lib.config.UserSession;
import co.mellevel.lib.net.RemainQueryTask;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs subscription purchases through Play Billing for one activity. VIP is never granted here:
 * once the store reports a purchase, the user's state is asked again from the API's remain query,
 * which alone decides VIP.
 */
public class BillingAgent implements PurchasesUpdatedListener {
    private final Activity activity;
    private final BillingClient billingClient;
    private DialogInterface.OnDismissListener onDismissListener;
    private String entrance;
    private String productId;

    private BillingAgent(Activity activity) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
    }

    public static BillingAgent getInstance(Activity activity) {
        // Each call builds a new agent with its own BillingClient, so state set on one agent never
        // reaches another.
        return new BillingAgent(activity);
    }

    /**
     * Called when a purchase flow closes, paid or not; null removes it.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    /**
     * The page or button the next purchase comes from, reported with its result.
     */
    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void purchase(final String productId, final String skuType) {
        // The id is kept so the result event can report which product was bought.
        this.productId = productId;
        // A new connection is opened for every purchase.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    BillingFlowParams params = BillingFlowParams.newBuilder().setSku(productId).setType(skuType).build();
                    responseCode = billingClient.launchBillingFlow(activity, params);
                }
                // A flow that could not start is closed at once.
                if (responseCode != BillingClient.BillingResponse.OK) {
                    // A failed setup or launch goes through the same path as a store result: it is
                    // logged and the listener is called.
                    onPurchasesUpdated(responseCode, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Looks up the subscriptions the store account already owns; any found makes the API asked again.
     */
    public void restore() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Only subscriptions are looked up; in-app products are not.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                        queryVipState(result.getPurchasesList());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Map<String, String> params = new HashMap<>();
        // If setEntrance was never called, the value is logged as null.
        params.put("entrance", entrance);
        params.put("vip_type", productId);
        params.put("response_code", String.valueOf(responseCode));
        StatAgent.logEventWithParams(activity, "vip_purchase_result", params);

        // Only OK leads to the remain query. Cancels and errors are only logged.
        if (responseCode == BillingClient.BillingResponse.OK) {
            queryVipState(purchases);
        }
        if (onDismissListener != null) {
            // The dialog argument is always null, so listeners must not use it.
            onDismissListener.onDismiss(null);
        }
    }

    private void queryVipState(List<Purchase> purchases) {
        // A null or empty list makes no query, so the VIP state stays as it was.
        if (purchases != null && !purchases.isEmpty()) {
            // The query runs on the executor with the user who is current at this moment.
            PriorityExecutor.getInstance().execute(new RemainQueryTask(activity, UserSession.currentUser));
        }
    }
}
