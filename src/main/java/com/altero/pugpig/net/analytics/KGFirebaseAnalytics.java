/*
 * Maps the app's generic analytics calls onto Firebase Analytics. init boots the Firebase
 * services, with a fallback install step, and then obtains the FirebaseAnalytics instance that
 * every other override uses, so init must run first. trackEvent turns its parameter map into a
 * Bundle through dimensions. Event names and parameter keys pass through escapedKey, while values
 * and screen names are cut to 100 characters. setVersion stores a shortened version as a user
 * property, and trackScreen reports a screen only when a top activity exists.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.os.Bundle;

import c.b.b.ServiceBootstrap;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KGFirebaseAnalytics extends SimpleAnalytics {

    private FirebaseAnalytics _firebaseAnalytics;

    /**
     * The Bundle is built in HashMap iteration order, so which entries survive the 25-value cap is
     * not fixed.
     */
    private Bundle dimensions(HashMap<String, Object> parameters) {
        Bundle bundle = new Bundle();
        Iterator<String> it = parameters.keySet().iterator();
        int count = 0;

        while (it.hasNext()) {
            String key = null;

            String propertyKey = it.next();
            // Custom screen properties and non-analytics custom user properties are left out
            if (!(customScreenProperties().objectForKey(propertyKey) != null || customUserProperties().objectForKey(propertyKey) != null && !propertyKey.startsWith("http://schema.pugpig.com/custom_analytics/"))) {
                key = propertyKey;
            }

            Object objectValue = null;
            if (key != null) {
                objectValue = parameters.get(key);
            }

            if (objectValue == null) {
                continue;
            }

            // List values are flattened into one string joined with commas.
            if (objectValue instanceof ArrayList<?>) {
                objectValue = StringUtils.componentsJoinedByString((ArrayList) objectValue, ",");
            }

            // Values that are neither strings nor lists are not put in the Bundle, but they still
            // count toward the cap below.
            if (objectValue instanceof String) {
                bundle.putString(escapedKey(key), escapedValue((String) objectValue));
            }
            count++;

            // The loop ends once 25 non-null values have been processed, and any remaining keys
            // are left out.
            if (count == 25) {
                break;
            }
        }

        return bundle;
    }

    /**
     * Turns a key or event name into a Firebase-style name. Known prefixes are shortened, and the
     * reserved google_, ga_ and firebase prefixes get pp_ in front. Every non-alphanumeric
     * character becomes an underscore, leading underscores are dropped, and the result is cut to
     * 40 characters. For example, KGAnalyticsContextIssue Name becomes KGIssue Name, then
     * KGIssue_Name.
     */
    private static String escapedKey(String key) {

        if (key.startsWith("KGAnalyticsContext")) {
            // Each substring offset equals the length of the prefix just matched, so only the
            // suffix after it is kept.
            key = "KG" + key.substring(18);
        } else if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            key = "KGU_" + key.substring(42);
        } else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
            key = "KGT_" + key.substring(37);
        }

        if (key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase")) {
            key = "pp_" + key;
        }

        StringBuilder result = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char current = key.charAt(i);

            if (!Character.isLetterOrDigit(current)) {
                current = '_';
            }

            // An underscore is appended only once the result already holds a character, so both _x
            // and -x become x.
            if (current != '_' || result.length() > 0) {
                result.append(current);
            }
        }

        String answer = result.toString();

        return (answer.length() <= 40) ? answer : answer.substring(0, 40);
    }

    private static String escapedScreenName(String key) {
        return (key.length() <= 100) ? key : key.substring(0, 100);
    }

    private static String escapedValue(String value) {
        return (value.length() <= 100) ? value : value.substring(0, 100);
    }

    private void startFirebase() {
        try {
            // If initialize throws IllegalStateException, install is called with the application
            // context instead; any other exception propagates.
            ServiceBootstrap.initialize();
        } catch (IllegalStateException e) {
            ServiceBootstrap.install(Application.context());
        }
    }

    @Override
    public Object init(Dictionary config) {
        super.init(config);

        // Firebase has to be started before getInstance is asked for the analytics object.
        startFirebase();

        this._firebaseAnalytics = FirebaseAnalytics.getInstance(Application.context());

        if (PPConfig.isDevelopmentMode()) {
            PPLog.Log("KGFirebaseAnalytics: To enable Firebase's analytics logging use these adb commands:\n"
                    + "adb shell setprop log.tag.FA VERBOSE\n"
                    + "adb shell setprop log.tag.FA-SVC VERBOSE");
        }

        return this;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // This throws NullPointerException if called before init, because the field is only set
        // there.
        this._firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);

        // Shorten the version, e.g. "Android PP 1.2.3 rev 99" becomes "A.PP 1.2.3 r99"
        String fbVersion = version.replace("Android PP ", "A.PP ").replace(" rev ", " r");
        this._firebaseAnalytics.setUserProperty("PP_Version", fbVersion);
    }

    @Override
    public void trackEvent(String name, HashMap<String, Object> parameters) {
        Bundle values = dimensions(parameters);

        name = escapedKey(name);
        this._firebaseAnalytics.logEvent(name, values);
    }

    @Override
    public void trackScreen(String screenName, HashMap<String, Object> parameters) {
        Activity activity = Application.topActivity();
        if (activity != null) {
            // The parameters are not used, and a null top activity means the screen is not
            // reported at all.
            this._firebaseAnalytics.setCurrentScreen(activity, escapedScreenName(screenName), null);
        }
    }
}
