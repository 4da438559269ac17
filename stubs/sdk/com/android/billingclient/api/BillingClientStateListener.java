package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing connection callback (Play Billing isn't served).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
