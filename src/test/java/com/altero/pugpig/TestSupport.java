/*
 * Test helpers: one pumps the Robolectric main looper while polling a condition, the other reads
 * the receipt server's port from the GooglePlay settings.
 */
package com.altero.pugpig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.altero.pugpig.ui.PPConfig;

import java.util.function.BooleanSupplier;

/** Helpers for tests that run the app under Robolectric. */
public class TestSupport {
    /** Runs the main thread's tasks until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass drains queued main-thread work, then sleeps 10 ms so replies from background
        // threads can post back; it exits early once the condition holds.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The receipt server's port that the app's settings name. */
    public static int serverPort() {
        // Only the port of the configured Path URL is used; a URL with no explicit port gives -1.
        return Uri.parse(PPConfig.section("GooglePlay").optString("Path")).getPort();
    }
}
