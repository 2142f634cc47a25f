package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client's purchase history listener (see BillingClient). */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
