package c.b.b;

import android.content.Context;

/**
 * Stand-in for the analytics service's start-up, under the short name the code spells:
 * initialize() refuses until install(Context) has run.
 */
public class ServiceBootstrap {
    private static Context installedContext;

    public static void initialize() {
        if (installedContext == null) {
            throw new IllegalStateException("ServiceBootstrap is not installed");
        }
    }

    public static void install(Context context) {
        installedContext = context;
    }
}
