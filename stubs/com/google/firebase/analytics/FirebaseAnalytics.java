package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for Firebase Analytics: it records what it is given, and nothing while collection is
 * disabled.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final ArrayList<Pair<String, Bundle>> events = new ArrayList<>();
    public final HashMap<String, String> userProperties = new HashMap<>();
    public String currentScreen;
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserProperty(String name, String value) {
        if (enabled) {
            userProperties.put(name, value);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (enabled) {
            events.add(Pair.create(name, params));
        }
    }

    /**
     * Only the screen name is kept; the activity and class override are ignored, where the real
     * SDK records them with the screen.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (enabled) {
            currentScreen = screenName;
        }
    }
}
