/*
 * Starts the app process: onCreate makes this object reachable through the static accessors and
 * loads the settings before anything reads them. It then builds the link router, the audio player,
 * one analytics provider per entry of the settings' Analytics section, and the Google Play
 * authoriser from the GooglePlay section. As lifecycle callbacks, it counts started activities so
 * it can post WillEnterForegroundNotification when the first one starts. It also keeps the resumed
 * activity for code that needs a screen, such as AuthHelper's alerts.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.os.Bundle;

import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The app's start: it reads the settings, sets up the audio player, the analytics providers that
 * the settings name and the Google Play authoriser, and tracks the activity on top.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks
{
    /**
     * Posted, with this object as sender and no user info, each time the count of started
     * activities rises from zero.
     */
    public static final String WillEnterForegroundNotification = "WillEnterForegroundNotification";
    public static final String WillTerminateNotification = "WillTerminateNotification";

    /**
     * Set at the start of onCreate; before that, context() answers null.
     */
    private static Application instance;
    /**
     * The last resumed activity, or null between its pause and the next resume.
     */
    private static Activity topActivity;
    /**
     * Started activities minus stopped ones; zero means no activity is visible.
     */
    private int startedActivities;
    private AppDelegate delegate;
    /**
     * Filled once in onCreate and handed out as is, one provider per key of the Analytics section.
     */
    public final ArrayList<KGAnalyticsContext> analytics = new ArrayList<>();
    public GoogleAuthorisation authorisation;

    public static Application context()
    {
        return instance;
    }

    public static AppDelegate delegate()
    {
        return instance.delegate;
    }

    public static Activity topActivity()
    {
        return topActivity;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // The field is static, so this clears any activity left over from an earlier instance in
        // the same process.
        topActivity = null;
        // Registered before any activity can start, so the counter and the top activity miss no
        // callback.
        registerActivityLifecycleCallbacks( this );
        // Must run before the sections below are read; load throws if the asset is missing or is
        // not JSON, which stops the start.
        PPConfig.load( this );
        delegate = new AppDelegate( this );

        // The supplier hands the player this application instance whenever it asks.
        PugpigAudioPlayer.setUp( () -> this, getPackageName(), PugpigAudioPlayer.getServiceNotificationDelegate() );
        PugpigAudioPlayer.setEnableFloatingAudioButton( true );

        // Each key names a KGAnalyticsContext subclass in the analytics package, and its value
        // holds that provider's settings; for example, a key X loads the class X from that
        // package.
        JSONObject providers = PPConfig.section( "Analytics" );
        for ( Iterator<String> names = providers.keys(); names.hasNext(); ) {
            String name = names.next();
            try {
                // Built through its no-argument constructor; a missing class or a constructor it
                // cannot call raises a ReflectiveOperationException.
                KGAnalyticsContext provider = (KGAnalyticsContext)Class.forName( KGAnalyticsContext.class.getPackage().getName() + "." + name ).getDeclaredConstructor().newInstance();
                // The provider's settings reach init as a Dictionary of string values, built by
                // PPConfig.dictionary.
                provider.init( PPConfig.dictionary( providers.optJSONObject( name ) ) );
                analytics.add( provider );
            } catch ( ReflectiveOperationException e ) {
                // A provider that cannot be built stops the app start instead of being skipped.
                throw new IllegalStateException( "Unknown analytics provider " + name, e );
            }
        }

        JSONObject google = PPConfig.section( "GooglePlay" );
        ArrayList<String> subscriptionSkus = new ArrayList<>();
        // An absent array leaves the list empty; each entry is lowercased, so "Monthly" is stored
        // as "monthly".
        JSONArray skus = google.optJSONArray( "SubscriptionSkus" );
        for ( int index = 0; skus != null && index < skus.length(); index++ )
            subscriptionSkus.add( skus.optString( index ).toLowerCase() );
        // An absent SkuPrefix is passed as null, while an absent Path or UUID is passed as the
        // empty string that optString gives by default.
        authorisation = new GoogleAuthorisation( google.optString( "Path" ), google.optString( "SkuPrefix", null ), subscriptionSkus, google.optString( "UUID" ) );
    }

    @Override
    public void onTerminate()
    {
        // Posted before the floating button is turned off and before the framework's own teardown
        // runs.
        NotificationCenter.postNotification( WillTerminateNotification, this, null );
        PugpigAudioPlayer.setEnableFloatingAudioButton( false );
        super.onTerminate();
    }

    @Override
    public void onActivityStarted( Activity activity )
    {
        // The post-increment compares the old count, so only the step from 0 to 1 posts; a second
        // activity starting while one is visible (1 to 2) posts nothing.
        if ( startedActivities++ == 0 )
            NotificationCenter.postNotification( WillEnterForegroundNotification, this, null );
    }

    @Override
    public void onActivityResumed( Activity activity )
    {
        // The most recent resume always wins.
        topActivity = activity;
    }

    @Override
    public void onActivityPaused( Activity activity )
    {
        // Clears only if the paused activity is still the recorded one, so a pause that arrives
        // after another activity has resumed does not clear the newer one.
        if ( topActivity == activity )
            topActivity = null;
    }

    @Override
    public void onActivityStopped( Activity activity )
    {
        // Balances onActivityStarted; the count returns to zero when the last started activity
        // stops.
        startedActivities--;
    }

    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState )
    {
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState )
    {
    }

    @Override
    public void onActivityDestroyed( Activity activity )
    {
    }
}
