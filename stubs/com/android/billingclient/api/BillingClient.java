package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the Google Play billing client. It is a store that answers unpaid: its catalogue
 * and the purchases it owns come only from a test's own call to addProduct and grantPurchase, and
 * a purchase flow for anything else ends with ERROR, the store not completing the purchase.
 * Queries answer at once; a purchase flow answers later on the main thread. A client that has
 * ended its connection cannot connect again.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final LinkedHashMap<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final LinkedHashMap<String, Purchase> owned = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's call: the store sells this product. */
    public static void addProduct(String sku, String type, String price, long priceAmountMicros, String currencyCode) {
        catalogue.put(sku, new SkuDetails(sku, type, price, priceAmountMicros, currencyCode));
    }

    /** A test's call: the user has paid for this catalogue product, which the store now owns for them. */
    public static Purchase grantPurchase(String sku) {
        Purchase purchase = new Purchase(sku, catalogue.get(sku).getType(), "token-" + sku + "-" + System.nanoTime());
        owned.put(sku, purchase);
        return purchase;
    }

    /** A test's call: an empty store. */
    public static void reset() {
        catalogue.clear();
        owned.clear();
    }

    /**
     * The context is ignored; Play Billing's builder rejects a null one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers synchronously on the caller's thread, where Play Billing answers later, after
     * binding its service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = !closed;
        stateListener.onBillingSetupFinished(ready ? result(BillingResponseCode.OK) : new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Client is closed"));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        closed = true;
    }

    /**
     * Shows no purchase screen. The outcome depends only on whether grantPurchase already owns the
     * product, and it is posted to the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        Purchase purchase = owned.get(params.skuDetails.getSku());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (purchase != null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "The purchase was not completed"), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    /**
     * Skips the isReady check; Play Billing answers SERVICE_DISCONNECTED when not connected.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
                return;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ownedOfType(skuType));
    }

    private static ArrayList<Purchase> ownedOfType(String skuType) {
        ArrayList<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (purchase.type.equals(skuType)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        if (!ready) {
            responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        ArrayList<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : ownedOfType(skuType)) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        }
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
    }

    /**
     * Also skips the ready check.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        ArrayList<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails product = catalogue.get(sku);
            if (product != null && product.getType().equals(params.type)) {
                details.add(product);
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing; Play Billing's build throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A missing listener is accepted; Play Billing's build rejects it.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
