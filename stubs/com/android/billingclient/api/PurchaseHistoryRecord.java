// Stand-in for Play Billing's PurchaseHistoryRecord: one past purchase of the account (its JSON and signature).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord{" + originalJson + ", signature=" + signature + "}";
    }
}
