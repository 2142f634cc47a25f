/*
 * Checks under Robolectric that the manifest's Application sets itself up from its settings on
 * start. It tracks the top activity, posts foreground and terminate notifications to
 * NotificationCenter observers, and routes deep links into its own package. The tests read static
 * state set up by the runner's fresh application: Application.context, the analytics list and the
 * observer registry.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.net.analytics.KGFacebookAnalytics;
import com.altero.pugpig.net.analytics.KGFirebaseAnalytics;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.facebook.FacebookCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private int notifications;

    /**
     * NotificationCenter calls this by name, so renaming it breaks the registrations below; it
     * only counts posts.
     */
    private void observed() {
        notifications++;
    }

    @Test
    public void startSetsUpTheAppFromItsSettings() {
        assertSame(app, Application.context());
        assertSame(app, PugpigAudioPlayer.getContext());
        assertEquals("Pugpig", PugpigAudioPlayer.getApplicationName());
        assertEquals(2, app.analytics.size());
        assertTrue(app.analytics.get(0) instanceof KGFirebaseAnalytics);
        assertTrue(app.analytics.get(1) instanceof KGFacebookAnalytics);
        assertEquals("000000000000000", FacebookCore.getApplicationId());
        assertTrue(app.authorisation.storeIsAvailable());
    }

    @Test
    public void tracksTheTopActivityAndPostsForegroundAndTerminate() {
        // Once a second activity is set up, the foreground notification has been posted exactly
        // once; pausing and stopping the first activity posts nothing more.
        NotificationCenter.addObserver(this, "observed", Application.WillEnterForegroundNotification, app);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), Application.topActivity());
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, notifications);
        first.pause().stop();
        assertEquals(1, notifications);

        // This is a second registration on the same observer; onTerminate must post once, taking
        // the shared count from 1 to 2.
        NotificationCenter.addObserver(this, "observed", Application.WillTerminateNotification, app);
        app.onTerminate();
        assertEquals(2, notifications);
    }

    @Test
    public void deepLinkOpensInTheAppsOwnPackage() {
        Uri link = Uri.parse("pugpig://edition/42");
        // handleDeepLink must start exactly one ACTION_VIEW intent that carries the link and is
        // pinned to the app's own package; the final null check proves there is no second start.
        Application.delegate().handleDeepLink(link);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getData());
        assertEquals(app.getPackageName(), intent.getPackage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
