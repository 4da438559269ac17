package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for a Play Billing purchase (Play Billing isn't served). The stand-in client owns none;
 * only a test makes one.
 */
public class Purchase {
    /**
     * Ignores both arguments; the real one parses the JSON.
     */
    public Purchase(String jsonPurchaseInfo, String signature) {
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
