package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing purchase callback (Play Billing isn't served).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
