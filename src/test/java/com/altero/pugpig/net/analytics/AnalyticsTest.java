/*
 * Exercises the two analytics providers that Application creates against recorded logs.
 * AppEventLogger.events holds Facebook events, and the FirebaseAnalytics instance exposes events,
 * userProperties and currentScreen. The providers and logs are shared across tests, so setUp
 * clears both logs and re-enables Firebase collection. Checks read the last logged event, so each
 * must follow the call it inspects.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;
import com.facebook.FacebookCore;
import com.facebook.applinks.DeferredAppLink;
import com.facebook.c0.AppEventLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import c.b.b.ServiceBootstrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * The casts rely on Application adding Firebase first and Facebook second.
     */
    private final KGFirebaseAnalytics firebase = (KGFirebaseAnalytics) app.analytics.get(0);
    private final KGFacebookAnalytics facebook = (KGFacebookAnalytics) app.analytics.get(1);
    private final FirebaseAnalytics firebaseService = FirebaseAnalytics.getInstance(app);

    @Before
    public void setUp() {
        AppEventLogger.events.clear();
        firebaseService.events.clear();
        firebaseService.setAnalyticsCollectionEnabled(true);
    }

    /**
     * This throws if nothing was logged, so it is only used after a tracking call.
     */
    private static AppEventLogger.Event lastEvent() {
        return AppEventLogger.events.get(AppEventLogger.events.size() - 1);
    }

    @Test
    public void facebookInitRoutesADeferredLinkIntoTheApp() {
        Dictionary config = new Dictionary();
        // With no Application Id in the config, init leaves the Facebook app id unset and starts
        // no activity.
        facebook.init(config);
        assertNull(FacebookCore.getApplicationId());
        assertNull(shadowOf(app).getNextStartedActivity());

        Uri link = Uri.parse("pugpig://edition/7");
        // With a pending deferred link and an id set, init stores the id and starts an activity
        // carrying that link.
        DeferredAppLink.setPendingLink(link);
        config.setObject("1234", "Application Id");
        facebook.init(config);
        assertEquals("1234", FacebookCore.getApplicationId());
        assertEquals(link, shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void facebookLogsEachTrackedEventWithItsParameters() {
        facebook.trackLogin();
        assertEquals("login", lastEvent().name);
        // AuthError -2 is described by its name, while -3 gets an empty description.
        facebook.trackLoginFailedWithError(new AuthError(-2));
        assertEquals("KGAuthErrorNetworkFailure", lastEvent().params.getString("fb_description"));
        facebook.trackLoginFailedWithError(new AuthError(-3));
        assertEquals("", lastEvent().params.getString("fb_description"));
        facebook.trackLogout();
        assertEquals("logout", lastEvent().name);
        facebook.trackPreviewAction(new Document("doc-1", new Dictionary(), true));
        assertEquals("doc-1", lastEvent().params.getString("fb_content_id"));
        facebook.trackSubscriptionAction();
        assertEquals("subscriptionaction", lastEvent().name);
        facebook.trackSubscriptionChosen("monthly");
        assertEquals("monthly", lastEvent().params.getString("fb_content_id"));
        // The amount is logged as the BigDecimal 9.99.
        facebook.trackSubscriptionPurchase("monthly", "GBP", 9.99, null, null);
        assertEquals("subscriptionpurchase", lastEvent().params.getString("fb_description"));
        assertEquals(new BigDecimal("9.99"), lastEvent().amount);
    }

    @Test
    public void facebookReportsAPurchaseFromAPageViewAsASample() {
        // Before any PageView screen the purchase is described as purchase; after trackScreen with
        // a PageView/ name the same call becomes purchasesample, so the provider keeps screen
        // state between calls.
        facebook.trackSingleIssuePurchase("doc-1", "GBP", 4.99, null, null);
        assertEquals("purchase", lastEvent().params.getString("fb_description"));
        assertEquals("GBP", lastEvent().currency.getCurrencyCode());
        facebook.trackScreen("PageView/doc-1", new HashMap<>());
        facebook.trackSingleIssuePurchase("doc-1", "GBP", 4.99, null, null);
        assertEquals("purchasesample", lastEvent().params.getString("fb_description"));
        assertEquals(new BigDecimal("4.99"), lastEvent().amount);
    }

    @Test
    public void firebaseStartsTheServiceAndSetsTheShortenedVersion() {
        // setVersion shortens Android PP 1.2.3 rev 99 to A.PP 1.2.3 r99 under PP_Version; once the
        // provider is disabled, trackEvent records nothing.
        ServiceBootstrap.initialize();
        firebase.setVersion("Android PP 1.2.3 rev 99");
        assertEquals("A.PP 1.2.3 r99", firebaseService.userProperties.get("PP_Version"));
        firebase.setEnabled(false);
        firebase.trackEvent("ignored", new HashMap<>());
        assertTrue(firebaseService.events.isEmpty());
    }

    @Test
    public void firebaseEventKeysAndValuesFollowItsNameRules() {
        // Registered screen and user property names are dropped from event parameters, except
        // custom_analytics keys, which become KGU_ plus their last segment.
        firebase.customScreenProperties().setObject("x", "screenProperty");
        firebase.customUserProperties().setObject("x", "userProperty");
        firebase.customUserProperties().setObject("x", "http://schema.pugpig.com/custom_analytics/kept");
        HashMap<String, Object> parameters = new HashMap<>();
        // Traced from the asserts: KGAnalyticsContextScreen becomes KGScreen, a custom_tags key
        // becomes KGT_tag, google_id gets a pp_ prefix, and -my key loses its hyphen and turns its
        // space into an underscore. A 50-character key is cut to 40, a 150-character value is cut
        // to 100, and a list is joined as a,b.
        parameters.put("KGAnalyticsContextScreen", "s");
        parameters.put("http://schema.pugpig.com/custom_analytics/kept", "u");
        parameters.put("http://schema.pugpig.com/custom_tags/tag", "t");
        parameters.put("google_id", "g");
        parameters.put("-my key", "m");
        parameters.put("k".repeat(50), "v".repeat(150));
        parameters.put("list", new ArrayList<>(List.of("a", "b")));
        parameters.put("screenProperty", "dropped");
        parameters.put("userProperty", "dropped");
        parameters.put("number", 5);
        firebase.trackEvent("firebase event", parameters);

        Bundle values = firebaseService.events.get(0).second;
        // The event name is rewritten the same way: the space becomes an underscore and pp_ is
        // prefixed.
        assertEquals("pp_firebase_event", firebaseService.events.get(0).first);
        assertEquals("s", values.getString("KGScreen"));
        assertEquals("u", values.getString("KGU_kept"));
        assertEquals("t", values.getString("KGT_tag"));
        assertEquals("g", values.getString("pp_google_id"));
        assertEquals("m", values.getString("my_key"));
        assertEquals("v".repeat(100), values.getString("k".repeat(40)));
        assertEquals("a,b", values.getString("list"));
        // Ten entries go in and seven come out: the two property names are dropped and so is the
        // integer value.
        assertEquals(7, values.size());
    }

    @Test
    public void firebaseSendsAtMostTwentyFiveParameters() {
        HashMap<String, Object> parameters = new HashMap<>();
        // Thirty parameters go in and 25 come out; which 25 is not checked, since HashMap order is
        // not fixed.
        for (int index = 0; index < 30; index++) {
            parameters.put("key" + index, "value");
        }
        firebase.trackEvent("many", parameters);
        assertEquals(25, firebaseService.events.get(0).second.size());
    }

    @Test
    public void firebaseRecordsScreensOnlyOnTheTopActivity() {
        // With no activity, trackScreen leaves currentScreen untouched; once one exists, a
        // 120-character name is stored cut to 100.
        firebaseService.currentScreen = null;
        firebase.trackScreen("Home", new HashMap<>());
        assertNull(firebaseService.currentScreen);
        Robolectric.buildActivity(Activity.class).setup();
        firebase.trackScreen("s".repeat(120), new HashMap<>());
        assertEquals("s".repeat(100), firebaseService.currentScreen);
    }
}
