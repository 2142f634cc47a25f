/*
 * Connects the app's authorisation layer to Google Play Billing. It caches product details, owned
 * purchases and purchase history, starts purchases, and sends a receipt built from that history to
 * a server, which returns edition credentials or subscription state. One BillingClient is created
 * lazily, and every store call goes through makeBillingClientRequest, which connects first when
 * needed. Credential requests wait in pendingCredentialsRequests and are handled one at a time:
 * owned products go to validateAccess, and unowned ones open the billing flow, with the queue
 * resuming from onPurchasesUpdated. Results are announced by posting KGAuthChangeNotification with
 * a dictionary from buildNotificationDictionary.
 */
package com.altero.pugpig.net.auth.google;

import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.StoreSubscriptionAuthorization;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the billing client's PurchasesUpdatedListener as well as the Authorisation, so results
 * from the purchase flow arrive back here in onPurchasesUpdated.
 */
public class GoogleAuthorisation implements Authorisation, StoreSubscriptionAuthorization, PurchasesUpdatedListener
{
    /**
     * True while the head of pendingCredentialsRequests is being worked on.
     * requestCredentialsForProductIdentifier reads it to decide whether to start the queue or just
     * append to it.
     */
    boolean processingRequests=false;
    /**
     * A FIFO queue of credential requests. The head is handled first and removed only when its
     * outcome is known, and hasCredentialsRequestForIdentifier keeps out a second entry for the
     * same identifier, ignoring case.
     */
    ArrayList<CredentialsRequest> pendingCredentialsRequests = new ArrayList<>();
    
    String verifyEndpoint;
    String skuPrefix;
    String editionCredentialsEndpoint;
    private BillingClient billingClient;
    private Boolean billingClientIsReady;
    /**
     * SkuDetails for single-issue products, keyed by SKU. It is filled by refreshSkuCache("inapp")
     * and merged into on each refresh, never cleared.
     */
    private HashMap<String,SkuDetails> inAppPurchasesProductsCache=new HashMap<>();
    private HashMap<String,SkuDetails> subscriptionProductsCache=new HashMap<>();
    /**
     * Purchases that are neither pending nor unspecified, keyed by SKU.
     * hasPurchasedProductIdentifier reads it, and processPurchases either clears it or removes
     * entries from it before filling it again.
     */
    private HashMap<String,Purchase> purchasesCache=new HashMap<>();
    /**
     * The latest history record per SKU. Records are only added or replaced, never removed, and
     * encodedReceiptData serialises this map into the receipt sent to the server.
     */
    private HashMap<String,PurchaseHistoryRecord> purchaseHistory=new HashMap<>();
    private ArrayList<String> subscriptionSkus;
    /**
     * Non-null exactly when the configured subscription SKU list is not empty. Many methods use it
     * as the switch that enables subscriptions.
     */
    private Subscription subscription;
    /**
     * The request whose billing flow is open. There is at most one at a time, because
     * initiatePurchase ignores new purchases while it is set, and onPurchasesUpdated clears it
     * once the outcome is known.
     */
    CredentialsRequest pendingPurchaseRequest;
    
    public GoogleAuthorisation(
        String path,
        String skuPrefix,
        ArrayList<String> pSubscriptionSkus,
        String uuid
    ) {
        // Adds a trailing slash so both endpoints join cleanly. For example, "auth" becomes
        // "auth/verify_subscription" and "auth/edition_credentials?sku=%s".
        path = path + (path.endsWith("/") ? "" : "/");
        verifyEndpoint = path + "verify_subscription";
        // The %s is filled in later by String.format in validateAccess with the URL-encoded
        // product id.
        editionCredentialsEndpoint = path + "edition_credentials?sku=%s";
        if (uuid != null && uuid.length() != 0) {
            try {
                // UTF-8 is always supported, so the catch below cannot be reached in practice. If
                // the uuid is null or empty, no uuid parameter is added at all.
                editionCredentialsEndpoint += "&uuid=" + URLEncoder.encode(uuid, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                // do nothing
            }
        }
        // The prefix is lowercased like every other id, so the startsWith checks elsewhere compare
        // ids of the same case. A null prefix turns off single-issue purchases throughout the
        // class.
        if ( skuPrefix != null )
            this.skuPrefix = GoogleAuthorisation.consistentProductId( skuPrefix );
        else
            Log.log( "GooglePlay: Single issue purchases are not enabled in the config" );
        subscriptionSkus = pSubscriptionSkus;
        // The list must not be null, because isEmpty is called on it here and contains is called
        // on it in isSubscriptionProduct.
        if (!subscriptionSkus.isEmpty()) {
            subscription = new Subscription("GooglePlay");
        } else {
            Log.log( "GooglePlay: Subscription purchases are not enabled in the config" );
        }
        
        // Loads SKU details, current purchases and purchase history once the store connects. If
        // the connection fails, refreshData is not run until the next foreground notification.
        connectToGooglePlay(this::refreshData);
        
        // Observers are registered by method name. Coming back to the foreground refreshes
        // everything, an OPDS change refreshes only the product details, and termination fails
        // every queued request.
        NotificationCenter.addObserver(this, "refreshData", Application.WillEnterForegroundNotification, null);
        NotificationCenter.addObserver(this, "refreshSkuCaches", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "removeAuthReferences", Application.WillTerminateNotification, null);
        
    }
    
    /**
     * A shortcut for notifications that carry no product identifier.
     */
    protected static Dictionary buildNotificationDictionary( ChangeType type, Object extra )
    {
        return buildNotificationDictionary(type,null,extra);
    }
    
    /**
     * Builds the KGAuthChangeNotification payload. The provider and type are always present, while
     * identifier and extra are set only when they are not null, so listeners must treat those two
     * keys as optional.
     */
    private static Dictionary buildNotificationDictionary( ChangeType type, String identifier, Object extra )
    {
        Dictionary retval = new Dictionary();
        retval.setObject( "Google Play", "provider" );
        
        if ( identifier != null )
            retval.setObject( identifier, "identifier" );
        
        retval.setObject( type, "type" );
        
        if ( extra != null )
            retval.setObject( extra, "extra" );
        
        return retval;
    }
    
    /**
     * billingClientIsReady works as a three-state flag: null while a connection attempt is in
     * flight, false when not connected, and true once setup returned OK. The branches create the
     * client and then recurse, retry every 0.2 seconds while an attempt is pending, or start a new
     * attempt. The completion runs only after a successful connection and is dropped if setup
     * fails.
     */
    private void connectToGooglePlay( Runnable completion ) {
        if (storeIsAvailable()) {
            completion.run();
        } else if (billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(Application.context());
            builder.setListener(this);
            // Pending purchases are enabled so they reach processPurchase, which logs them but
            // does not cache them.
            builder.enablePendingPurchases();
            billingClient = builder.build();
            // Set to false rather than null so that the recursive call below starts a connection
            // instead of waiting for one.
            billingClientIsReady = false;
            connectToGooglePlay(completion);
        } else if (billingClientIsReady == null) {
            Dispatch.performSelectorAfterDelay(this, "connectToGooglePlay", completion, 0.2f);
        } else {
            // Marks the attempt as in flight before startConnection, so any calls arriving in the
            // meantime wait in the delayed-retry branch instead of starting a second connection.
            billingClientIsReady = null;
            billingClient.startConnection(new BillingClientStateListener() {
                public void onBillingSetupFinished(BillingResult pBillingResult) {
                    if (pBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        billingClientIsReady = true;
                        Log.log("GooglePlayBilling: service has connected");
                        completion.run();
                    } else {
                        billingClientIsReady = false;
                        Log.log("GooglePlayBilling: service connection could not be made - %s", pBillingResult.getDebugMessage());
                    }
                }

                public void onBillingServiceDisconnected() {
                    // After a disconnect, storeIsAvailable returns false, so the next store
                    // request goes through connectToGooglePlay and reconnects.
                    billingClientIsReady = false;
                    Log.log("GooglePlayBilling: service was disconnected");
                }
            });
        }
    }
    
    /**
     * True only when details for the product are already cached, so it returns false until
     * refreshSkuCaches has completed.
     */
    public boolean canPurchaseProductIdentifier(String productId) {
        return skuDetails(productId) != null;
    }
    
    /**
     * Removes only the first entry that matches, ignoring case. The duplicate check on insertion
     * means there is at most one.
     */
    protected void clearCredentialsRequest( String identifier )
    {
        for ( int index = 0; index < pendingCredentialsRequests.size(); index++ ) {
            CredentialsRequest crequest = pendingCredentialsRequests.get(index);
            if (crequest.identifier.equalsIgnoreCase(identifier)) {
                pendingCredentialsRequests.remove(index);
                break;
            }
        }
    }
    
    /**
     * Lowercases ids so that config values, document ids and store ids all compare the same way.
     * Null passes through unchanged.
     */
    protected static String consistentProductId( String productId )
    {
        if ( productId == null )
            return null;
        else
            return productId.toLowerCase();
    }

    private void disconnectFromGooglePlay() {
        if ( billingClient != null ) {
            billingClient.endConnection();
        }
    }

    /**
     * Each history record becomes {"r": <original purchase JSON as an object>, "s": <signature>}
     * inside a JSON array, which is then Base64-encoded with line breaks (Base64.DEFAULT). Records
     * whose JSON will not parse are skipped, and an empty history produces an encoded "[]".
     */
    String encodedReceiptData() {
        JSONArray juniversalReceipt = new JSONArray();
        for (PurchaseHistoryRecord record : purchaseHistory.values()) {
            JSONObject jpurchaseRecord = new JSONObject();
            try {
                JSONObject jreceiptDataObj = new JSONObject(record.getOriginalJson());
                jpurchaseRecord.put("r", jreceiptDataObj);
                jpurchaseRecord.put("s", record.getSignature());
            } catch (JSONException ignored) {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", record.getSku());
                continue;
            }
            juniversalReceipt.put(jpurchaseRecord);
        }
        return Base64.encodeToString(juniversalReceipt.toString().getBytes(), Base64.DEFAULT);
    }
    
    private boolean hasCredentialsRequestForIdentifier( String identifier )
    {
        for (CredentialsRequest cr : pendingCredentialsRequests) {
            if ( cr.identifier.equalsIgnoreCase(identifier))
                return true;
        }
        return false;
    }
    
    /**
     * A cached purchase counts if it is a subscription SKU, or if it is a single issue whose id
     * starts with skuPrefix. For example, with the prefix "issue_", a cached "issue_12" returns
     * true and a cached "bonus_12" does not. Otherwise the answer comes from the server-reported
     * list of issues on the subscription.
     */
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        productIdentifier=GoogleAuthorisation.consistentProductId(productIdentifier);
        if (purchasesCache.get(productIdentifier) != null) {
            boolean canUse;
            if (!isSubscriptionProduct(productIdentifier)) {
                if (skuPrefix != null && productIdentifier.startsWith(skuPrefix)) {
                    canUse = true;
                } else {
                    canUse = false;
                }
            } else {
                canUse = true;
            }
            if (canUse) {
                return true;
            }
        }
        
        if ( subscription == null )
            return false;
        
        return subscription.grantsAccessToIdentifier(productIdentifier);
    }
    
    /**
     * Remembers the request before the flow starts, so onPurchasesUpdated knows whom to notify.
     * The flow is launched on Application.topActivity() once the client is connected.
     */
    private void initiatePurchase(SkuDetails skuDetails, CredentialsRequest credentialsRequest) {
        if (pendingPurchaseRequest != null) {
            Log.log("GooglePlayBilling: purchase request is ignored while another is currently in progress");
        } else {
            pendingPurchaseRequest = credentialsRequest;            
            makeBillingClientRequest(() -> {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                BillingFlowParams billingFlowParams = builder.build();
                billingClient.launchBillingFlow(Application.topActivity(), billingFlowParams);
            });
        }
    }
    
    private boolean isSubscriptionProduct(String productId) {
        productId = GoogleAuthorisation.consistentProductId(productId);
        // Matches against the configured list as given, so ids in that list must already be
        // lowercase to match.
        return subscriptionSkus.contains(productId);
    }
    
    /**
     * Runs the request immediately when connected. Otherwise it connects first and runs the
     * request only if that connection succeeds.
     */
    private void makeBillingClientRequest(Runnable runnable) {
        if (storeIsAvailable()) {
            runnable.run();
        } else {
            connectToGooglePlay(runnable);
        }
    }
    
    public String price(String productName)
    {
        SkuDetails details=skuDetails(productName);
        if ( details != null )
            return details.getPrice();
        else
            return null;
    }
    
    public String priceCurrency(String productName)
    {
        SkuDetails details=skuDetails(productName);
        if ( details != null )
            return details.getPriceCurrencyCode();
        else
            return null;
    }
    
    /**
     * The store reports prices in micros, so 1990000 becomes 1.99. It returns 0 when the product
     * has no cached details.
     */
    public double priceValue( String productName )
    {
        SkuDetails details=skuDetails(productName);
        if ( details != null )
            return details.getPriceAmountMicros() / 1000000.0;
        else
            return 0;
    }
    
    /**
     * Pending and unspecified purchases are only logged and are neither cached nor acknowledged.
     * Any other purchase is cached at once and acknowledged if it has not been yet, and the
     * acknowledgement result is only logged.
     */
    private void processPurchase(Purchase purchase) {
        String productId = purchase.getSku();
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE || purchaseState == Purchase.PurchaseState.PENDING) {
            if (purchaseState != Purchase.PurchaseState.PENDING) {
                Log.log("GooglePlayBilling: user has purchase in unspecified state %s", productId);
            } else {
                Log.log("GooglePlayBilling: user has pending purchase - %s", productId);
            }
        } else if (!verifyPurchase(purchase)) {
            Log.log("GooglePlayBilling: could not verify payload - %s", purchase.getOriginalJson());
        } else {
            purchasesCache.put(productId, purchase);
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.log("GooglePlayBilling: purchase was acknowledged - %s", productId);
                    } else {
                        Log.log("GooglePlayBilling: acknowledgment of purchase failed - %s", billingResult.getDebugMessage());
                    }
                });
            }
        }
    }
    
    private void processPurchases(List<Purchase> list) {
        processPurchases(list, null);
    }

    /**
     * With no type, the whole purchase cache is rebuilt from the list. With a type, only the
     * cached purchases for SKUs in the list that are known in that type's details cache are
     * dropped before being processed again, so purchases of the other type stay. A restore
     * notification follows in both cases.
     */
    private void processPurchases(List<Purchase> list, String purchaseProductId) {
        if (purchaseProductId == null) {
            purchasesCache.clear();
        } else {
            HashMap<String,SkuDetails> skuDetailsCache = purchaseProductId == "inapp" ? inAppPurchasesProductsCache : subscriptionProductsCache;
            for (Purchase purchase : list) {
                String productId = purchase.getSku();
                if (skuDetailsCache.get(productId) != null) {
                    purchasesCache.remove(productId);
                }
            }
        }
        for (Purchase purchase : list) {
            processPurchase(purchase);
        }
        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.restore, null));
    }
    
    /**
     * Handles only the head of the queue. Later items are reached through calls back into this
     * method from validateAccess, onPurchasesUpdated and the retry below.
     */
    void processPendingCredentialRequests()
    {
        // Cancels any scheduled retry first, so that several triggers cannot leave more than one
        // retry waiting.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this,"processPendingCredentialRequests",null);
        
        if ( !storeIsAvailable() )
        {
            // While the store is not connected, it polls every 0.2 seconds. The queue and
            // processingRequests stay unchanged until then.
            Dispatch.performSelectorAfterDelay(this,"processPendingCredentialRequests",null,0.2f);
            return;
        }
        
        if (pendingCredentialsRequests.isEmpty())
        {
            processingRequests=false;
            return;
        }
        
        processingRequests=true;
        
        CredentialsRequest request = pendingCredentialsRequests.get(0);
        String identifier=request.identifier;
        
        // An owned product goes straight to the server for credentials. The request stays at the
        // head of the queue until validateAccess's callback clears it.
        if (hasPurchasedProductIdentifier(identifier))
        {
            validateAccess( request );
            return;
        }
        
        SkuDetails productDetails=skuDetails(identifier);
        if ( productDetails != null )
        {
            // For a single issue, the queue resumes from onPurchasesUpdated. That call finds the
            // purchase now cached and takes the validateAccess branch above.
            initiatePurchase(productDetails,request);            
        }
        else
        {
            // A product without cached details cannot be bought, so it fails with -1 and the next
            // request is tried after a short delay.
            request.runFailure(-1);
            pendingCredentialsRequests.remove(0);
            Dispatch.performSelectorAfterDelay(this,"processPendingCredentialRequests",null,0.2f);
        }
    }
    
    private boolean verifyPurchase(Purchase purchase) {
        // Use this checking if you need additional validation for SKUs
        return true;
    }
    
    /**
     * Each query runs only when its product type is enabled in the config.
     */
    void queryPurchaseHistory() {
        if ( skuPrefix != null )
            queryPurchaseHistory("inapp");
        if ( subscription != null )
            queryPurchaseHistory("subs");
    }
    
    void queryPurchaseHistory(String queryType) {
        makeBillingClientRequest(() -> {
            billingClient.queryPurchaseHistoryAsync(queryType, (billingResult, purchasesList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.log("GooglePlayBilling: %s purchase history query returned %d items", queryType, (purchasesList == null) ? 0 : purchasesList.size());
                        if (purchasesList != null) {
                            for (PurchaseHistoryRecord purchaseHistoryRecord : purchasesList) {
                                // Later records for the same SKU replace earlier ones, so the
                                // receipt carries one record per SKU.
                                purchaseHistory.put(purchaseHistoryRecord.getSku(), purchaseHistoryRecord);
                            }
                        }
                        // The subscription state is checked against the server only after the
                        // subscription history has been merged, so the receipt it sends includes
                        // those records.
                        if (queryType == "subs") {
                            verifySubscription();
                        }
                    } else {
                        Log.log("GooglePlayBilling: bad response from %s purchase history query - %s", queryType, billingResult.getDebugMessage());
                    }
            });
        });
    }

    void queryPurchases() {
        if ( skuPrefix != null )
            queryPurchases("inapp");
        if ( subscription != null )
            queryPurchases("subs");
    }

    /**
     * queryPurchases on the client returns its result directly rather than through a callback, so
     * the results are processed inside the same runnable.
     */
    void queryPurchases(String purchaseType) {
        makeBillingClientRequest(() -> {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(purchaseType);
            BillingResult result = purchasesResult.getBillingResult();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                Log.log("GooglePlayBilling: %s purchases query returned %d", purchaseType, (purchases == null) ? 0 : purchases.size());
                if (purchases != null) {
                    // Passing the type limits which cached purchases processPurchases removes, so
                    // a subscription query leaves in-app entries alone and the reverse.
                    processPurchases(purchases, purchaseType);
                }
            } else {
                Log.log("GooglePlayBilling: bad response from %s purchases query - %s", purchaseType, result.getDebugMessage());
            }
        });
    }

    void refreshData() {
        refreshSkuCaches();
        queryPurchases();
        queryPurchaseHistory();
    }
    
    /**
     * Subscription SKUs come from the config. In-app SKUs come from the documents that need
     * authorisation and whose product id for this authoriser starts with skuPrefix. If there are
     * no ids, no store query is made.
     */
    void refreshSkuCache(String skuType) {
        ArrayList<String> productIds = new ArrayList<>();
        if (skuType == "subs") {
            productIds.addAll(subscriptionSkus);
        } else {
            for (Document doc : DocumentManager.sharedManager().documents()) {
                String productId = doc.productIdForAuthoriser(this);
                productId = GoogleAuthorisation.consistentProductId(productId);
                if ((productId == null) || (skuPrefix == null) || (!productId.startsWith(skuPrefix)) || (!doc.requiresAuthorisation())) {
                    continue;
                }
                productIds.add(productId);
            }
        }
        if (productIds.isEmpty()) {
            Log.log("GooglePlayBilling: no %s skus to query", skuType);
            return;
        }
        makeBillingClientRequest(() -> {
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(productIds);
            builder.setType(skuType);
            billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetails) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.log("GooglePlayBilling: sku details query returned %d %s purchases", (skuDetails == null) ? 0 : skuDetails.size(), skuType);
                    if (skuDetails != null) {
                        // New details are merged into the existing cache, so details from an
                        // earlier refresh stay until a later one replaces them.
                        HashMap<String, SkuDetails> skuDetailsCache = skuType == "inapp" ? inAppPurchasesProductsCache : subscriptionProductsCache;
                        for (SkuDetails details : skuDetails) {
                            skuDetailsCache.put(details.getSku(), details);
                        }
                    }
                    // Posts a restore notification so listeners can update prices and purchase
                    // buttons once details arrive.
                    NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.restore, null, null));
                } else {
                    Log.log("GooglePlayBilling: invalid response from %s sku details query - %s", skuType, billingResult.getDebugMessage());
                }
            });
        });
    }

    void refreshSkuCaches() {
        if ( skuPrefix != null )
            refreshSkuCache("inapp");
        if ( subscription != null )
            refreshSkuCache("subs");
    }
    
    /**
     * Runs on app termination. It ends the billing connection and fails every queued request with
     * -1.
     */
    void removeAuthReferences()
    {
        disconnectFromGooglePlay();
        
        while ( pendingCredentialsRequests.size() > 0 )
        {
            try
            {
                // Exceptions from a completion handler are swallowed, so one failing handler
                // cannot stop the remaining requests from being failed and removed.
                pendingCredentialsRequests.get(0).runFailure(-1);
            } catch ( Exception ignored)
            {
                        
            }

            pendingCredentialsRequests.remove(0);
        }
        processingRequests=false;
    }
    
    /**
     * Without subscriptions, only cached single issues that match skuPrefix are accepted, and
     * anything else fails with -5. With subscriptions, the id must have cached details or be
     * granted by the subscription, or it fails with -6. A repeat identifier already in the queue
     * is not added, and its completion is not run.
     */
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completion) {
        productIdentifier=GoogleAuthorisation.consistentProductId(productIdentifier);
        SkuDetails skuDetails=skuDetails(productIdentifier);
        CredentialsRequest request = new CredentialsRequest(productIdentifier, completion);
        if (subscription == null) {
            if (skuPrefix == null || !productIdentifier.startsWith(skuPrefix) || skuDetails == null) {
                request.runFailure(-5);
                return;
            }
        } else if ((skuDetails == null) && !subscription.grantsAccessToIdentifier(productIdentifier)) {
            request.runFailure(-6);
            return;
        }
        if (!hasCredentialsRequestForIdentifier(productIdentifier)) {
            pendingCredentialsRequests.add(request);
            // Starts the queue only when it is idle. Otherwise the new request waits until the
            // requests ahead of it have finished.
            if (!processingRequests) {
                processPendingCredentialRequests();
            }
        }
    }
    
    /**
     * Posts the receipt as the form field "receipt" to the edition credentials URL for the
     * product, then parses the XML reply. The request is removed from the queue on both success
     * and failure, and the queue then moves on to the next request.
     */
    protected void validateAccess( CredentialsRequest request )
    {
        String productId=consistentProductId(request.identifier);
        String base64Payload=encodedReceiptData();
        try
        {
            URL url = URLUtils.URLWithString(String.format(editionCredentialsEndpoint, URLEncoder.encode(productId, "UTF-8")));
            Log.log("GoogleAuth RequestCredentials %s", String.format(editionCredentialsEndpoint, productId));
            URLRequest wsRequest=new URLRequest(url);
            wsRequest.setHTTPMethod("POST");
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("receipt", base64Payload);
            wsRequest.setHTTPBody( StringUtils.stringDataUsingEncoding( builder.build().getEncodedQuery(), "UTF-8" ) );
        
            new AsynchronousDownloader(wsRequest, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    String message = null;
                    boolean success;
                    int errorCode = -1;
                    // A transport error or an empty body gives error code -2.
                    if ((data == null) || (error != null)) {
                        Log.log("GoogleAuth RequestedCredentials error: %s", (error != null) ? error.getLocalizedMessage() : "(null)");
                        success = false;
                        errorCode = -2;
                    } else {
                        // The response carries credentials, so only its size is logged
                        Log.log("GoogleAuth RequestedCredentials: received %d bytes", data.length);
                        success = false;
                        XMLDOMParser dom = new XMLDOMParser(data);
                        // The status is read from a top-level error element first, then from one
                        // nested under credentials. The message is read only from the nested form.
                        String statusAttr = dom.stringFromQuery("/error/@status");
                        if (statusAttr == null) {
                            statusAttr = dom.stringFromQuery("/credentials/error/@status");
                        }
                        message = dom.stringFromQuery("/credentials/error/@message");
                        // Only two statuses have their own codes: PurchaseCancelled gives -3 and
                        // SubscriptionExpired gives -4. Any other status, or none, keeps -1.
                        if ((statusAttr != null) && (statusAttr.length() > 0)) {
                            if (statusAttr.equalsIgnoreCase("PurchaseCancelled")) {
                                errorCode = -3;
                            } else if (statusAttr.equalsIgnoreCase("SubscriptionExpired")) {
                                errorCode = -4;
                            }
                        }
                        String userName = dom.stringFromQuery("/credentials/userid");
                        String password = dom.stringFromQuery("/credentials/password");
                        Dictionary headers = dom.dictionaryFromQuery("/credentials/header", "@name");
                        // Success needs either a non-empty userid and password or at least one
                        // named header. For example, a reply with no userid but one header
                        // succeeds, passing a null user and password along with the headers.
                        if (((userName == null) || (password == null) || (userName.length() <= 0) || (password.length() <= 0)) && ((headers == null) || (headers.count() <= 0))) {
                            success = false;
                        } else {
                            success = true;
                            request.runSuccess(userName, password, headers);
                            clearCredentialsRequest(productId);
                        }
                    }
                    if ( !success )
                    {
                        request.runFailure(errorCode,message);
                        clearCredentialsRequest(productId);
                        
                        // Failures also post an error notification carrying the product id, so
                        // listeners beyond the requester can react.
                        NotificationCenter.postNotification("KGAuthChangeNotification",GoogleAuthorisation.this,buildNotificationDictionary(ChangeType.error,productId,null));
                    }
                    // Runs after every reply, whether it succeeded or failed, so the next queued
                    // request always gets its turn.
                    processPendingCredentialRequests();
                }
            });
        } catch ( UnsupportedEncodingException ignored )
        {
            // do nothing
        }
    }
    
    /**
     * A constant identifier for this authorisation provider.
     */
    public String key()
    {
        return "http://schema.pugpig.com/productid/google";
    }

    /**
     * Receives results of the billing flow and any other purchase updates from the client. A
     * successful update also re-queries history, so the receipt includes the new purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        ChangeType changeType;
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.log("GooglePlayBilling: received updated purchases, returned %d purchases", (purchaseList != null) ? purchaseList.size() : 0);
            queryPurchaseHistory();
            if ( purchaseList != null ) {
                // A single purchase while a flow is open is treated as the result of that flow.
                // Any other OK update rebuilds the purchase cache through processPurchases.
                if ((pendingPurchaseRequest != null) && (purchaseList.size() == 1)) {
                    Purchase purchase = purchaseList.get(0);
                    processPurchase(purchase);
                    String productId = pendingPurchaseRequest.identifier;
                    // For a subscription, the requester succeeds at once with no credentials, and
                    // subscribe's completion then checks the state with the server. For a single
                    // issue, the queue is resumed, and because processPurchase has just cached the
                    // purchase, it goes on to validateAccess.
                    if (isSubscriptionProduct(productId)) {
                        pendingPurchaseRequest.runSuccess(null, null, null);
                        changeType = Authorisation.ChangeType.subscribe;
                    } else {
                        processPendingCredentialRequests();
                        changeType = Authorisation.ChangeType.purchase;
                    }
                    NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(changeType, productId, purchase));
                    pendingPurchaseRequest = null;
                } else {
                    processPurchases(purchaseList);
                }
            }
        } else {
            Log.log("GooglePlayBilling: received updated purchases - %s", billingResult.getDebugMessage());
            // Errors with no open flow are only logged.
            if (pendingPurchaseRequest == null) {
                return;
            }
            // Timeouts, disconnects and an unavailable service give -2. An unavailable item gives
            // -5. A user cancel gives -3 without showing an error. Any other failure gives -1 with
            // a localised message.
            if ((responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) || (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)) {
                pendingPurchaseRequest.runFailure(-2);
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                pendingPurchaseRequest.runFailure(-5);
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                pendingPurchaseRequest.runFailureWithoutDisplay(-3);
            } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                pendingPurchaseRequest.runFailure(-2);
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                pendingPurchaseRequest.runFailure(-1,StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned","You already own this item."));
                // After "already owned", purchases are queried again so the cache picks up the
                // item the store says is owned.
                queryPurchases();
            } else {
                pendingPurchaseRequest.runFailure(-1,StringUtils.getLocalizedString("pugpig_auth_google_error_unknown","The store did not complete this purchase."));
            }
            String productId = pendingPurchaseRequest.identifier;
            pendingPurchaseRequest = null;
            // Only single-issue requests sit in the credentials queue, so only they are removed
            // and the queue moved on. A subscription request is just cleared.
            if (!isSubscriptionProduct(productId)) {
                clearCredentialsRequest(productId);
                processPendingCredentialRequests();
            }
        }
    }

    /**
     * A locally cached purchase of any configured subscription SKU is enough. Otherwise it falls
     * back to the active flag last set by verifySubscription.
     */
    public boolean isSubscribed()
    {
        for (String productId : subscriptionSkus) {
            if (hasPurchasedProductIdentifier(productId)) {
                return true;
            }
        }
        if (subscription == null) {
            return false;
        }
        return subscription.subscriptionActive();
    }
    
    public Dictionary userInfo()
    {
        if ( subscription != null )
            return subscription.userInfo();
        else
            return null;
    }
    
    /**
     * Posts the receipt to verify_subscription and stores the reply on subscription: user info
     * categories, message, active flag and the list of issues. Within this class it is reached
     * only when subscriptions are configured, so subscription is not null. Inside the lambda, this
     * refers to the GoogleAuthorisation instance.
     */
    protected void verifySubscription() {
        String base64Payload = encodedReceiptData();
        URL url = URLUtils.URLWithString(verifyEndpoint);
        Log.log("GoogleAuth VerifyingSubscription %s :", url);
        URLRequest wsRequest = new URLRequest(url);
        wsRequest.setHTTPMethod("POST");
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("receipt", base64Payload);
        wsRequest.setHTTPBody(StringUtils.stringDataUsingEncoding( builder.build().getEncodedQuery(), "UTF-8"));
        new AsynchronousDownloader(wsRequest, (response, data, error) -> {
            ChangeType type;
            if ((data == null) || (error != null)) {
                Log.log("GoogleAuth: error: %s", (error != null) ? error.getLocalizedMessage() : "(null)");
                type = Authorisation.ChangeType.error;
            } else {
                Log.log("GoogleAuth VerifyingSubscription: %s", StringUtils.stringWithData(data, "UTF-8"));
                XMLDOMParser dom = new XMLDOMParser(data);
                if (dom.stringFromQuery("/subscription") == null) {
                    Log.log("GoogleAuth: invalid response from server");
                    type = ChangeType.error;
                } else {
                    if (dom.stringFromQuery("/subscription/userinfo") != null) {
                        subscription.setUserInfo(dom.categoriesFromQuery("/subscription/userinfo/category"));
                    }
                    subscription.setSubscriptionMessage(dom.stringFromQuery("/subscription/@message"));
                    String subscriptionState = dom.stringFromQuery("/subscription/@state");
                    if (subscriptionState != null) {
                        // The state is active only when it equals "active", ignoring case. Any
                        // other non-null value makes the subscription inactive.
                        subscription.setSubscriptionActive(subscriptionState.equalsIgnoreCase("active"));
                        // With no issues element, the list is set to null. With an empty element,
                        // it is set to an empty list.
                        if (dom.stringFromQuery("/subscription/issues") == null) {
                            subscription.setIssues(null);
                        } else {
                            ArrayList<String> issues = dom.stringsFromXPath("/subscription/issues/issue");
                            if (issues == null) {
                                issues = new ArrayList<>();
                            }
                            Log.log("GoogleAuth: user has access to %d issues via subscription", issues.size());
                            ArrayList<String> formattedIssues = new ArrayList<>();
                            for (String issue : issues) {
                                // Issues are lowercased and trimmed to match the form
                                // consistentProductId gives product ids, so
                                // grantsAccessToIdentifier can compare them directly.
                                formattedIssues.add(issue.toLowerCase().trim());
                            }
                            subscription.setIssues(formattedIssues);
                        }
                        type = Authorisation.ChangeType.access;
                    } else {
                        Log.log("GoogleAuth: invalid response from server, no state attribute");
                        type = Authorisation.ChangeType.error;
                    }
                }
            }
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(type, null));
        });
    }
    
    /**
     * True only when the last setup succeeded, no disconnect has happened since, and the client
     * reports itself ready. A null flag during a connection attempt counts as not available.
     */
    public Boolean storeIsAvailable() {
        return (billingClientIsReady != null && billingClientIsReady && billingClient != null && billingClient.isReady());
    }
    
    /**
     * Uses only the subscription details cache, so it fails with -5 until refreshSkuCache("subs")
     * has filled it. An already owned subscription shows error -1 instead of opening the billing
     * flow.
     */
    public void subscribe(String productIdentifier) {
        productIdentifier = GoogleAuthorisation.consistentProductId(productIdentifier);
        SkuDetails skuDetails = subscriptionProductsCache.get(productIdentifier);
        if ((skuDetails != null) && isSubscriptionProduct(productIdentifier)) {
            if (hasPurchasedProductIdentifier(productIdentifier)) {
                AuthHelper.displayAuthError(new AuthError(-1));
            } else {
                // This request never enters the credentials queue. Its completion shows any error
                // and then checks the subscription state with the server, even after a failure.
                initiatePurchase(skuDetails,new CredentialsRequest(productIdentifier,(userId,password,extra,headers,error) -> {
                    if ( error != null )
                        AuthHelper.displayAuthError(error);
                    verifySubscription();
                }));
            }
        } else {
            AuthHelper.displayAuthError(new AuthError(-5));
        }
    }
    
    /**
     * Chooses the cache by whether the id is a configured subscription SKU, so a subscription id
     * is never looked up among in-app details.
     */
    private SkuDetails skuDetails(String productIdentifier) {
        productIdentifier = GoogleAuthorisation.consistentProductId(productIdentifier);
        HashMap<String,SkuDetails> skuDetailsCache = isSubscriptionProduct(productIdentifier) ? subscriptionProductsCache : inAppPurchasesProductsCache;
        return skuDetailsCache.get(productIdentifier);
    }
    
}
