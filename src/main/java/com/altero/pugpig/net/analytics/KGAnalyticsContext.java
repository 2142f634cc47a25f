/*
 * Application builds each provider by reflection through its no-argument constructor, then calls
 * init with the provider's settings. The base init(Dictionary) ignores them and falls through to
 * init(), so subclasses override whichever overload needs the settings. Subclasses also override
 * the track methods they report; the base only records the screen name.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;

import java.util.HashMap;

/**
 * Base of the analytics providers. It keeps the current screen; every report does nothing until a
 * provider overrides it.
 */
public class KGAnalyticsContext {
    /**
     * Empty rather than null before any screen is tracked.
     */
    private String currentScreen = "";

    public Object init() {
        return this;
    }

    public Object init(Dictionary config) {
        return init();
    }

    public String currentScreen() {
        return currentScreen;
    }

    public void trackScreen(String screenName, HashMap<String, Object> parameters) {
        // A null name resets the screen to empty; an override that does not call super leaves
        // currentScreen() unchanged.
        currentScreen = screenName != null ? screenName : "";
    }

    public void trackEvent(String name, HashMap<String, Object> parameters) {
    }

    public void trackLogin() {
    }

    public void trackLoginFailedWithError(AuthError error) {
    }

    public void trackLogout() {
    }

    public void trackPreviewAction(Document document) {
    }

    public void trackSingleIssuePurchase(String uuid, String currencyCode, double cost, String premiumAccountValue, String receipt) {
    }

    public void trackSubscriptionAction() {
    }

    public void trackSubscriptionChosen(String itemId) {
    }

    public void trackSubscriptionPurchase(String itemId, String currencyCode, double cost, String premiumAccountValue, String receipt) {
    }
}
