package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing client, which no registry serves and whose store can't be
 * reached. It answers on the main looper like the real client; every billing flow closes unpaid
 * (USER_CANCELED) and no purchase is owned. Only a test's own call to setTestPurchase gives it a
 * purchase to return.
 */
public class BillingClient {

    /**
     * Response codes.
     */
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /**
     * Product types.
     */
    public @interface SkuType {
        String SUBS = "subs";
    }

    /**
     * Not part of the SDK: the purchase a test has set, returned by the next flows and queries.
     */
    private static Purchase testPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Not part of the SDK, for tests only: sets (or, with null, clears) the purchase that flows
     * and queries return.
     */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * No payment sheet can be shown: the flow closes at once, unpaid unless a test set a purchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // This flow runs even before startConnection finishes; the real client first checks
        // readiness and returns SERVICE_DISCONNECTED.
        final Purchase purchase = testPurchase;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                } else {
                    List<Purchase> purchases = new ArrayList<>();
                    purchases.add(purchase);
                    listener.onPurchasesUpdated(BillingResponse.OK, purchases);
                }
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (testPurchase != null) {
            purchases.add(testPurchase);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // The real builder throws when no listener is set; this one builds anyway.
            return new BillingClient(listener);
        }
    }
}
