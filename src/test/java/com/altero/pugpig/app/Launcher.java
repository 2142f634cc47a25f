/*
 * Runs as a JUnit test but serves as a start-up demo. It starts ReceiptServer on the configured
 * port with the configured subscription SKUs and waits for the Google Play authorisation to post
 * an access change. It then prints what start-up set going. The finally block stops the server
 * even when the wait fails.
 */
package com.altero.pugpig.app;

import android.app.Activity;

import com.altero.pugpig.TestSupport;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.ReceiptServer;

/**
 * Starts the app in Robolectric, which creates the manifest's Application, beside the receipt
 * server stand-in where the settings point; opens a plain activity and prints what the start set
 * going. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private Object lastChange;

    /**
     * NotificationCenter calls this by name with the change's userInfo; only the type is kept, and
     * it is compared by identity against Authorisation.ChangeType.access.
     */
    private void changed(Dictionary userInfo) {
        lastChange = userInfo.objectForKey("type");
    }

    @Test
    public void start() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Copies the SubscriptionSkus JSON array into the List that ReceiptServer takes; an empty
        // array gives an empty list.
        JSONArray skus = PPConfig.section("GooglePlay").getJSONArray("SubscriptionSkus");
        List<String> subscriptionSkus = new ArrayList<>();
        for (int index = 0; index < skus.length(); index++) {
            subscriptionSkus.add(skus.getString(index));
        }
        // A null third argument leaves out the covered-issue list that GoogleAuthorisationTest
        // passes when a subscription should grant issues.
        ReceiptServer server = new ReceiptServer(TestSupport.serverPort(), subscriptionSkus, null);
        // This registers before any activity starts, so the first change is not missed.
        NotificationCenter.addObserver(this, "changed", "KGAuthChangeNotification", app.authorisation);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Setting up the activity brings the app to the foreground; await fails the run if no
            // access change arrives within five seconds.
            TestSupport.await(() -> lastChange == Authorisation.ChangeType.access);
            System.out.println("Application      : " + app.getClass().getName() + " (" + PugpigAudioPlayer.getApplicationName() + ")");
            System.out.println("Settings         : development mode " + PPConfig.isDevelopmentMode() + ", " + PPConfig.section("GooglePlay"));
            System.out.println("Receipt server   : listening on localhost:" + TestSupport.serverPort());
            System.out.println("Audio player     : set up for " + PugpigAudioPlayer.getContext().getPackageName() + ", floating button on");
            for (KGAnalyticsContext provider : app.analytics) {
                System.out.println("Analytics        : " + provider.getClass().getSimpleName() + " initialised");
            }
            System.out.println("Google Play      : store available " + app.authorisation.storeIsAvailable() + ", receipt server answered: " + lastChange + ", subscribed " + app.authorisation.isSubscribed());
            System.out.println("Top activity     : " + Application.topActivity());
        } finally {
            server.stop();
        }
    }
}
