/*
 * Tests the utility helpers. NotificationCenter and Dispatch call private methods here by name, so
 * renaming them breaks these tests. XMLDOMParser answers XPath queries over a reply document, and
 * StringUtils looks up localized strings with a fallback.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final ArrayList<Object> calls = new ArrayList<>();

    private void noted() {
        calls.add("none");
    }

    private void noted(String argument) {
        calls.add(argument);
    }

    private void notified(Dictionary userInfo) {
        calls.add(userInfo);
    }

    @Test
    public void notificationsReachTheNamedMethodOfObserversOfThatSender() {
        Object sender = new Object();
        // The first observer hears only sender and the second any sender: the posts give noted()
        // once with no argument, notified with userInfo and then with null, and nothing for Other.
        NotificationCenter.addObserver(this, "noted", "Changed", sender);
        NotificationCenter.addObserver(this, "notified", "Changed", null);
        Dictionary userInfo = new Dictionary();
        NotificationCenter.postNotification("Changed", sender, userInfo);
        NotificationCenter.postNotification("Changed", new Object(), null);
        NotificationCenter.postNotification("Other", sender, null);
        assertEquals(Arrays.asList("none", userInfo, null), calls);
    }

    @Test
    public void delayedCallsRunOnTheMainThreadUnlessCancelled() {
        // All three calls are due after 0.2 s, and cancelling with the matching argument removes
        // only the third; nothing runs by 100 ms, both remaining run in order by 300 ms, and a
        // null argument reaches the no-argument noted.
        Dispatch.performSelectorAfterDelay(this, "noted", "later", 0.2f);
        Dispatch.performSelectorAfterDelay(this, "noted", null, 0.2f);
        Dispatch.performSelectorAfterDelay(this, "noted", "cancelled", 0.2f);
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "noted", "cancelled");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("later", "none"), calls);
    }

    @Test
    public void xpathQueriesAnswerFromTheReply() {
        XMLDOMParser dom = new XMLDOMParser(("<subscription state=\"active\"><userinfo><category scheme=\"subscription\" term=\"t1\"/></userinfo>"
                + "<issues><issue>A</issue><issue> b </issue></issues><credentials><header name=\"X-Key\">k</header></credentials></subscription>").getBytes(StandardCharsets.UTF_8));
        // Traced: an attribute gives its text and an element holding only children gives an empty
        // string, while a missed path or unparseable input gives null. Issue texts keep their
        // spaces, headers are keyed by @name and category terms by scheme.
        assertEquals("active", dom.stringFromQuery("/subscription/@state"));
        assertEquals("", dom.stringFromQuery("/subscription/userinfo"));
        assertNull(dom.stringFromQuery("/credentials"));
        assertEquals(List.of("A", " b "), dom.stringsFromXPath("/subscription/issues/issue"));
        assertNull(dom.stringsFromXPath("/subscription/missing"));
        assertEquals("k", dom.dictionaryFromQuery("/subscription/credentials/header", "@name").objectForKey("X-Key"));
        assertEquals("t1", dom.categoriesFromQuery("/subscription/userinfo/category").objectForKey("subscription"));
        assertNull(new XMLDOMParser("not xml".getBytes(StandardCharsets.UTF_8)).stringFromQuery("/subscription"));
    }

    @Test
    public void localizedStringsFallBackWhenTheAppHasNone() {
        // play_now resolves from the app's strings; an unknown name returns the fallback.
        assertEquals("Play now", StringUtils.getLocalizedString("play_now", "fallback"));
        assertEquals("fallback", StringUtils.getLocalizedString("no_such_string", "fallback"));
    }
}
