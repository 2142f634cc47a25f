package com.android.billingclient.api;

/** Stand-in for the billing client's acknowledgement listener (see BillingClient). */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
