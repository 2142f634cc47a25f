/*
 * Tests GoogleAuthorisation against a BillingClient whose products and purchases the test sets
 * through static calls, plus a ReceiptServer on the configured port. auth, the store and
 * DocumentManager are shared by every test. setUp starts the server and registers for change
 * notifications; tearDown stops the server, resets BillingClient and empties the documents. Store
 * data loads when an activity comes to the foreground, so most tests set one up first. await pumps
 * the main looper until a reply completes the request.
 */
package com.altero.pugpig.net.auth.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.TestSupport;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import server.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthorisationTest {
    private static final String ISSUE = "com.altero.pugpig.issue.42";
    private static final String OTHER_ISSUE = "com.altero.pugpig.issue.43";
    private static final String SUBSCRIPTION = "com.altero.pugpig.subscription.monthly";

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private final GoogleAuthorisation auth = app.authorisation;
    /**
     * Each change's userInfo, in arrival order; the tests read its type, identifier and provider
     * keys.
     */
    private final ArrayList<Dictionary> changes = new ArrayList<>();
    private ReceiptServer server;
    private AuthError error;
    private String userId;
    private String password;
    private boolean completed;

    private void changed(Dictionary userInfo) {
        changes.add(userInfo);
    }

    /**
     * Matches the credentials handler's five arguments; completed lets await stop.
     */
    private void complete(String userId, String password, Object extra, Dictionary headers, AuthError error) {
        this.userId = userId;
        this.password = password;
        this.error = error;
        completed = true;
    }

    @Before
    public void setUp() throws Exception {
        // The third argument, null here, is the covered-issue list that the subscription test
        // supplies.
        server = new ReceiptServer(TestSupport.serverPort(), List.of(SUBSCRIPTION), null);
        NotificationCenter.addObserver(this, "changed", "KGAuthChangeNotification", auth);
    }

    @After
    public void tearDown() {
        server.stop();
        BillingClient.reset();
        DocumentManager.sharedManager().setDocuments(new ArrayList<>());
    }

    private static Document document(String uuid, String productId, boolean requiresAuthorisation) {
        Dictionary productIds = new Dictionary();
        productIds.setObject(productId, "http://schema.pugpig.com/productid/google");
        return new Document(uuid, productIds, requiresAuthorisation);
    }

    /** The store sells the issues and the subscription, and the feed lists the issues. */
    private void offerProducts() {
        // Prices are in micros: 4_990_000 is reported by priceValue as 4.99.
        BillingClient.addProduct(ISSUE, "inapp", "£4.99", 4_990_000, "GBP");
        BillingClient.addProduct(OTHER_ISSUE, "inapp", "£1.99", 1_990_000, "GBP");
        BillingClient.addProduct("other.prefix.1", "inapp", "£1.99", 1_990_000, "GBP");
        BillingClient.addProduct(SUBSCRIPTION, "subs", "£9.99", 9_990_000, "GBP");
        // Document a lists ISSUE and needs authorisation, b lists OTHER_ISSUE and does not, and c
        // lists other.prefix.1 and does.
        DocumentManager.sharedManager().setDocuments(new ArrayList<>(List.of(
                document("a", ISSUE, true), document("b", OTHER_ISSUE, false), document("c", "other.prefix.1", true))));
    }

    private static String alertMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null when no dialog has been shown, so tests can assert that nothing was displayed.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void loadsProductsAndPricesForSubscriptionsAndDocumentsNeedingAuthorisation() {
        offerProducts();
        assertEquals("£4.99", auth.price(ISSUE));
        assertEquals("GBP", auth.priceCurrency(ISSUE));
        assertEquals(4.99, auth.priceValue(ISSUE), 1e-9);
        // Identifiers match regardless of case; an unknown product gives a null price and a
        // priceValue of 0.
        assertEquals(9.99, auth.priceValue(SUBSCRIPTION.toUpperCase()), 1e-9);
        // Only ISSUE is purchasable: OTHER_ISSUE's document needs no authorisation, and
        // other.prefix.1 is refused although its document needs it.
        assertTrue(auth.canPurchaseProductIdentifier(ISSUE));
        assertFalse(auth.canPurchaseProductIdentifier(OTHER_ISSUE));
        assertFalse(auth.canPurchaseProductIdentifier("other.prefix.1"));
        assertNull(auth.price("unknown"));
        assertEquals(0, auth.priceValue("unknown"), 0);
        assertEquals("restore", changes.get(changes.size() - 1).objectForKey("type").toString());
    }

    @Test
    public void aReturnToTheForegroundRefreshesTheData() {
        DocumentManager.sharedManager().setDocuments(new ArrayList<>(List.of(document("a", ISSUE, true))));
        BillingClient.addProduct(ISSUE, "inapp", "£4.99", 4_990_000, "GBP");
        // There is no activity yet, so nothing is loaded; setting one up moves the app to the
        // foreground and loads the price.
        assertNull(auth.price(ISSUE));
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("£4.99", auth.price(ISSUE));
    }

    @Test
    public void buyingAnUnpaidIssueEndsTheRequestWithAnError() throws Exception {
        offerProducts();
        Robolectric.buildActivity(Activity.class).setup();
        // No purchase was granted, so the store completes nothing: the request fails with -1, no
        // request stays pending and nothing counts as purchased.
        auth.requestCredentialsForProductIdentifier(ISSUE, this::complete);
        TestSupport.await(() -> completed);
        assertEquals(-1, error.code());
        assertEquals("The store did not complete this purchase.", error.getMessage());
        assertTrue(auth.pendingCredentialsRequests.isEmpty());
        assertFalse(auth.hasPurchasedProductIdentifier(ISSUE));
    }

    @Test
    public void buyingAPaidIssueAcknowledgesItAndGetsItsCredentialsFromTheServer() throws Exception {
        offerProducts();
        Robolectric.buildActivity(Activity.class).setup();
        Purchase purchase = BillingClient.grantPurchase(ISSUE);
        // The upper-cased id still matches ISSUE; the handler gets the purchase token as user id
        // plus a password, and a purchase change names the provider and the lower-case identifier.
        auth.requestCredentialsForProductIdentifier(ISSUE.toUpperCase(), this::complete);
        TestSupport.await(() -> completed);
        assertNull(error);
        assertEquals(purchase.getPurchaseToken(), userId);
        assertNotNull(password);
        assertTrue(purchase.isAcknowledged());
        assertTrue(auth.hasPurchasedProductIdentifier(ISSUE));
        Dictionary purchased = changes.stream().filter(c -> c.objectForKey("identifier") != null).findFirst().get();
        assertEquals("Google Play", purchased.objectForKey("provider"));
        assertEquals("purchase", purchased.objectForKey("type").toString());
        assertEquals(ISSUE, purchased.objectForKey("identifier"));
    }

    @Test
    public void subscribingAsksTheServerWhichIssuesTheSubscriptionCovers() throws Exception {
        server.stop();
        // The server is restarted with ISSUE as the issue the subscription covers, so the reply
        // grants ISSUE but not OTHER_ISSUE.
        server = new ReceiptServer(TestSupport.serverPort(), List.of(SUBSCRIPTION), List.of(ISSUE));
        offerProducts();
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(auth.isSubscribed());
        Purchase purchase = BillingClient.grantPurchase(SUBSCRIPTION);
        auth.subscribe(SUBSCRIPTION);
        // The subscription completes asynchronously; userInfo's subscription key then holds the
        // purchase token.
        TestSupport.await(() -> auth.userInfo() != null);
        assertTrue(auth.isSubscribed());
        assertEquals(purchase.getPurchaseToken(), auth.userInfo().objectForKey("subscription"));
        assertTrue(auth.hasPurchasedProductIdentifier(ISSUE));
        assertFalse(auth.hasPurchasedProductIdentifier(OTHER_ISSUE));

        // Subscribing again while subscribed shows the -1 message in an alert.
        auth.subscribe(SUBSCRIPTION);
        assertEquals(new AuthError(-1).getMessage(), alertMessage());
    }

    @Test
    public void productsTheStoreLacksAreRefused() {
        Robolectric.buildActivity(Activity.class).setup();
        // With no products offered, the handler has already run with -6 when the call returns; an
        // authorisation with an empty SKU list gives -5, and subscribing without products alerts
        // with the -5 message.
        auth.requestCredentialsForProductIdentifier(ISSUE, this::complete);
        assertEquals(-6, error.code());

        GoogleAuthorisation withoutSubscriptions = new GoogleAuthorisation("http://localhost:1/", "com.altero.pugpig.issue.", new ArrayList<>(), null);
        withoutSubscriptions.requestCredentialsForProductIdentifier(ISSUE, this::complete);
        assertEquals(-5, error.code());

        auth.subscribe(SUBSCRIPTION);
        assertEquals(new AuthError(-5).getMessage(), alertMessage());
    }

    @Test
    public void mapsEachBillingResponseCodeOfAFailedPurchase() {
        // Each pair maps a billing code to an AuthError code: timeout, disconnection and
        // unavailability give -2, an unavailable item -5, cancelling -3, and already-owned or a
        // general error -1.
        int[][] codes = {
                {BillingResponseCode.SERVICE_TIMEOUT, -2}, {BillingResponseCode.SERVICE_DISCONNECTED, -2},
                {BillingResponseCode.ITEM_UNAVAILABLE, -5}, {BillingResponseCode.USER_CANCELED, -3},
                {BillingResponseCode.SERVICE_UNAVAILABLE, -2}, {BillingResponseCode.ITEM_ALREADY_OWNED, -1},
                {BillingResponseCode.ERROR, -1}};
        for (int[] code : codes) {
            // The pending request is set by hand each pass, because every failed update must end
            // it and clear the field.
            auth.pendingPurchaseRequest = new CredentialsRequest(ISSUE, this::complete);
            auth.onPurchasesUpdated(new BillingResult(code[0], ""), null);
            assertEquals(code[1], error.code());
            assertNull(auth.pendingPurchaseRequest);
        }
        // No request is pending for this update; error still carries the store's -1 message.
        auth.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
        assertEquals("The store did not complete this purchase.", error.getMessage());
    }

    @Test
    public void alertsShowErrorsExceptThoseEndedWithoutDisplay() {
        Robolectric.buildActivity(Activity.class).setup();
        // A failure ended without display leaves no alert, while runFailure(-2) produces one
        // showing the -2 message.
        new CredentialsRequest(ISSUE, this::complete).runFailureWithoutDisplay(-3);
        com.altero.pugpig.net.auth.AuthHelper.displayAuthError(error);
        assertNull(alertMessage());
        new CredentialsRequest(ISSUE, this::complete).runFailure(-2);
        com.altero.pugpig.net.auth.AuthHelper.displayAuthError(error);
        assertEquals(new AuthError(-2).getMessage(), alertMessage());
    }

    @Test
    public void mapsTheServersErrorStatuses() throws Exception {
        offerProducts();
        BillingClient.grantPurchase(ISSUE);
        BillingClient.grantPurchase(OTHER_ISSUE);
        Robolectric.buildActivity(Activity.class).setup();
        // refuse makes the server answer ISSUE with that status: PurchaseCancelled gives -3, a No
        // access message and an error change, and SubscriptionExpired gives -4.
        server.refuse(ISSUE, "PurchaseCancelled");
        auth.requestCredentialsForProductIdentifier(ISSUE, this::complete);
        TestSupport.await(() -> completed);
        assertEquals(-3, error.code());
        assertEquals("No access to " + ISSUE, error.getMessage());
        // The subscription check answers on its own, so its change may come after this one.
        assertEquals("error", changes.stream().filter(c -> ISSUE.equals(c.objectForKey("identifier"))).findFirst().get().objectForKey("type").toString());

        server.refuse(ISSUE, "SubscriptionExpired");
        // Reset, or the next await would pass at once on the old result.
        completed = false;
        auth.requestCredentialsForProductIdentifier(ISSUE, this::complete);
        TestSupport.await(() -> completed);
        assertEquals(-4, error.code());
    }

    @Test
    public void aNetworkFailureEndsTheRequest() throws Exception {
        offerProducts();
        BillingClient.grantPurchase(ISSUE);
        Robolectric.buildActivity(Activity.class).setup();
        // Stopping the server after the store has loaded makes the credential fetch fail with -2
        // and empties the pending list.
        server.stop();
        auth.requestCredentialsForProductIdentifier(ISSUE, this::complete);
        TestSupport.await(() -> completed);
        assertEquals(-2, error.code());
        assertTrue(auth.pendingCredentialsRequests.isEmpty());
    }

    @Test
    public void terminateFailsPendingRequestsAndDisconnects() {
        // A hand-added pending request is failed with -1 on terminate, and the store then reports
        // itself unavailable.
        auth.pendingCredentialsRequests.add(new CredentialsRequest(ISSUE, this::complete));
        app.onTerminate();
        assertEquals(-1, error.code());
        assertTrue(auth.pendingCredentialsRequests.isEmpty());
        assertFalse(auth.storeIsAvailable());
    }
}
