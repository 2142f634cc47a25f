package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for a record of the store's purchase history (see BillingClient). */
public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    /**
     * Parses nothing, unlike Play Billing's constructor, which throws JSONException on bad JSON.
     */
    public PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        try {
            return new JSONObject(originalJson).getString("productId");
        } catch (JSONException e) {
            return null;
        }
    }
}
