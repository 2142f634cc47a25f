/*
 * Forwards app analytics to Facebook app events. init registers the configured application id,
 * starts an asynchronous deferred app-link fetch that passes any link it finds to the app
 * delegate, and then creates the event logger. Each tracking override logs one named event,
 * sometimes with a Bundle of parameters, or logs a purchase with an amount and a currency. Every
 * tracking method uses the logger created in init, so init has to run before any of them.
 */
package com.altero.pugpig.net.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookCore;
import com.facebook.applinks.DeferredAppLink;
import com.facebook.c0.AppEventLogger;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.math.BigDecimal;
import java.util.Currency;

public class KGFacebookAnalytics extends KGAnalyticsContext {
    private AppEventLogger logger;

    @Override
    public Object init(Dictionary config) {
        String applicationId = (String)config.objectForKey("Application Id");
        // A missing or empty id is only logged; the code still sets it and still goes on to create
        // the logger.
        if (TextUtils.isEmpty(applicationId)) {
            PPLog.Log("Facebook - missing Application Id");
        }

        FacebookCore.setApplicationId(applicationId);

        // App Links
        DeferredAppLink.fetch(Application.context(), new DeferredAppLink.FetchListener() {
            @Override
            public void onDeferredAppLinkDataFetched(DeferredAppLink deferredAppLink) {
                // A null result is skipped, so only a fetched link reaches the delegate's
                // deep-link handling.
                if (deferredAppLink != null) {
                    AppDelegate delegate = Application.delegate();
                    delegate.handleDeepLink(deferredAppLink.getTargetUri());
                }
            }
        });

        // Every tracking method below dereferences this field, so none of them can work until this
        // assignment has run.
        this.logger = AppEventLogger.createLogger(Application.context());

        return super.init();
    }

    // Reporting
    @Override
    public void trackLogin()
    {
        this.logger.logEvent("login");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error)
    {
        String errorDescription = "";
        // Only the five listed codes get a name. Any other code, such as -3, leaves the
        // description empty, and the event is still logged with an empty fb_description.
        switch (error.code()) {
            case -1:
                errorDescription = "KGAuthErrorUnknown";
                break;
            case -2:
                errorDescription = "KGAuthErrorNetworkFailure";
                break;
            case -4:
                errorDescription = "KGAuthErrorSubscriptionExpired";
                break;
            case -7:
                errorDescription = "KGAuthErrorSignIn";
                break;
            case -9:
                errorDescription = "KGAuthErrorNoInternetConnection";
                break;
        }

        Bundle params = new Bundle();
        params.putString("fb_description", errorDescription);
        this.logger.logEvent("loginfailed", params);
    }

    @Override
    public void trackLogout()
    {
        this.logger.logEvent("logout");
    }

    @Override
    public void trackPreviewAction(Document document)
    {
        Bundle params = new Bundle();
        // This logs the same event name as trackSubscriptionAction; only this content id
        // parameter, which holds the document's uuid, tells the two apart.
        params.putString("fb_content_id", document.uuid());
        this.logger.logEvent("subscriptionaction",  params);
    }

    @Override
    public void trackSingleIssuePurchase(String uuid, String currencyCode, double cost, String premiumAccountValue, String receipt)
    {
        String action = "purchase";
        // A purchase made while the current screen name contains PageView is tagged
        // purchasesample; on any other screen it keeps purchase.
        if (currentScreen().contains("PageView")) {
            action = "purchasesample";
        }

        Bundle params = new Bundle();
        params.putString("fb_content_id", uuid);
        params.putString("fb_description", action);

        // BigDecimal.valueOf goes through Double.toString, so a cost of 4.99 is passed as exactly
        // 4.99. Currency.getInstance throws for a code that is not an ISO 4217 currency.
        this.logger.logPurchase(BigDecimal.valueOf(cost), Currency.getInstance(currencyCode), params);
    }

    @Override
    public void trackSubscriptionAction()
    {
        this.logger.logEvent("subscriptionaction");
    }

    @Override
    public void trackSubscriptionChosen(String itemId)
    {
        Bundle params = new Bundle();
        params.putString("fb_content_id", itemId);
        this.logger.logEvent("subscriptionchosen", params);
    }

    @Override
    public void trackSubscriptionPurchase(String itemId, String currencyCode, double cost, String premiumAccountValue, String receipt)
    {
        Bundle params = new Bundle();
        params.putString("fb_content_id", itemId);
        params.putString("fb_description", "subscriptionpurchase");

        // This is the same purchase logging as a single issue, but the description is fixed, so
        // subscription purchases are never tagged as samples.
        this.logger.logPurchase(BigDecimal.valueOf(cost), Currency.getInstance(currencyCode), params);
    }
}
