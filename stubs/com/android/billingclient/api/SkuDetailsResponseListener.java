package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing client's product details listener (see BillingClient). */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails);
}
