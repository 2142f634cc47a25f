/*
 * Robolectric tests that drive the audio player library through its static entry points and judge
 * it by three things: the shared queue in AudioPlayerCache, the views it adds to an activity, and
 * an ordered log of callbacks. setUp installs proxies and a lambda on PugpigAudioPlayer, and each
 * of them appends the callback's name, plus the item's URL where it has one, to calls. Most
 * assertions therefore compare that exact sequence. The queue is cleared before and after every
 * test. The floating button tests reach into PugpigAudioPlayer's private manager by reflection,
 * either to reset it or to read its blacklist.
 */
package com.altero.pugpigaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.control.AudioFloatingActionButton;
import com.altero.pugpigaudio.util.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final AudioItem first = new AudioItem("http://localhost/1.mp3");
    private final AudioItem second = new AudioItem("http://localhost/2.mp3");
    private final AudioItem third = new AudioItem("http://localhost/3.mp3");
    /**
     * One log, in call order, shared by every hook in this class: the recorder proxies, the Popup
     * overrides and the event lambda. JUnit builds a new test instance for each test, so the log
     * starts empty every time.
     */
    private final ArrayList<String> calls = new ArrayList<>();

    /** Records each call of the listener interface, with its item where it has one. */
    private <T> T recorder(Class<T> type) {
        // The invocation handler always returns null, so the recorded interface's methods must
        // return void or an object type. A primitive return type would make the proxy throw
        // NullPointerException when called.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args != null && args[0] instanceof AudioItem ? " " + ((AudioItem) args[0]).getAudioUrl() : ""));
            return null;
        }));
    }

    /**
     * An inner class so its hooks can append to calls; the popup test looks for onPlayNext after
     * the button click.
     */
    private class Popup extends AudioActionsPopupWindow {
        Popup(Activity parent, ArrayList<AudioItem> items) {
            super(parent, items);
        }

        @Override protected void onAddToQueue() { calls.add("onAddToQueue"); }
        @Override protected void onPlayNext() { calls.add("onPlayNext"); }
        @Override protected void onPlayNow() { calls.add("onPlayNow"); }
    }

    /**
     * Public and static, as the fragment manager requires of the fragments it adds. Its hooks are
     * empty because its test checks only the queue and the dismissal.
     */
    public static class Sheet extends AudioActionsBottomSheet {
        public Sheet(ArrayList<AudioItem> items) {
            super(items);
        }

        @Override protected void onAddToQueue() { }
        @Override protected void onPlayNext() { }
        @Override protected void onPlayNow() { }
    }

    @Before
    public void setUp() {
        // The queue is static; clearing it first keeps a previous test's items out.
        AudioPlayerCache.getItems().clear();
        // Every listener is set statically on PugpigAudioPlayer, so each test replaces the
        // previous test's recorders with ones that write to its own calls list.
        PugpigAudioPlayer.setAnalyticsManager(recorder(AudioPlayerAnalytics.class));
        PugpigAudioPlayer.setUIEventListener(recorder(UIEventListener.class));
        PugpigAudioPlayer.setEventListener(() -> calls.add("onPlay"));
    }

    @After
    public void tearDown() {
        AudioPlayerCache.getItems().clear();
    }

    /**
     * Looks only at direct children of the decor view's root and answers null when none of them is
     * the floating button. The tests use that null to show that no button was added.
     */
    private static AudioFloatingActionButton button(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (int index = 0; index < root.getChildCount(); index++) {
            if (root.getChildAt(index) instanceof AudioFloatingActionButton) {
                return (AudioFloatingActionButton) root.getChildAt(index);
            }
        }
        return null;
    }

    /**
     * Calls the view's own listener directly instead of dispatching the event, so the view must
     * implement View.OnTouchListener or the cast throws ClassCastException. downTime 0 and
     * metaState 0 are fixed.
     */
    private static void touch(View view, int action, float x, float y) {
        ((View.OnTouchListener) view).onTouch(view, MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void addTracksQueuesByItsFlagsAndPlayNowStartsTheService() {
        // setup() takes the activity through create, start and resume; with the queue still empty
        // there is no button.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(button(activity));
        // Traced: first, with the third argument true, enters the empty queue as [first]. second,
        // with false, goes to the end: [first, second]. third, with true, goes in right behind the
        // head: [first, third, second].
        AudioPlayerService.addTracks(activity, new ArrayList<>(List.of(first)), true, false);
        AudioPlayerService.addTracks(activity, new ArrayList<>(List.of(second)), false, false);
        AudioPlayerService.addTracks(activity, new ArrayList<>(List.of(third)), true, false);
        assertEquals(List.of(first, third, second), AudioPlayerCache.getItems());
        // None of these three calls, each with the last argument false, starts the service.
        assertNull(shadowOf(activity).getNextStartedService());
        // The button appears only once something has been queued.
        assertNotNull(button(activity));

        // With the last argument true the item goes to the very front and the duplicate is kept,
        // giving [second, first, third, second]; this call also starts the service.
        AudioPlayerService.addTracks(activity, new ArrayList<>(List.of(second)), true, true);
        assertEquals(List.of(second, first, third, second), AudioPlayerCache.getItems());
        assertEquals(AudioPlayerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The button's creation is logged once, right after the first item's entry. Every
        // addTracks call, the play-now one included, logs one trackAudioAddToQueue.
        assertEquals(List.of("trackAudioAddToQueue http://localhost/1.mp3", "onFloatingActionButtonCreated", "trackAudioAddToQueue http://localhost/2.mp3",
                "trackAudioAddToQueue http://localhost/3.mp3", "trackAudioAddToQueue http://localhost/2.mp3"), calls);
    }

    @Test
    public void theServicePlaysTheQueueInTurn() {
        // ShadowMediaPlayer plays only data sources registered here. MediaInfo(1000, 0) gives a
        // 1000 ms track that takes no time to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getAudioUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getAudioUrl()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The queue is filled directly, not through addTracks, so no trackAudioAddToQueue entries
        // are logged.
        AudioPlayerCache.getItems().addAll(List.of(first, second));
        // startCommand passes flags 0 and start id 1; the service reads its queue from
        // AudioPlayerCache.
        Robolectric.buildService(AudioPlayerService.class).create().startCommand(0, 1);
        // Running the main looper's pending work lets the first track prepare and start, logging
        // onPlay before trackAudioPlay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onPlay", "trackAudioPlay http://localhost/1.mp3"), calls);
        // 1100 ms passes the 1000 ms end of the first track but not the end of the second, so
        // exactly one completion is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The completed item has been removed from the queue, and the next one has started.
        assertEquals(List.of(second), AudioPlayerCache.getItems());
        assertEquals(List.of("onPlay", "trackAudioPlay http://localhost/1.mp3", "trackAudioTrackComplete http://localhost/1.mp3",
                "onPlay", "trackAudioPlay http://localhost/2.mp3"), calls);
    }

    @Test
    public void theFloatingButtonStartsBottomRightThenKeepsItsPlace() throws Exception {
        // The manager carries the button's position across activities. Disabling it and clearing
        // its static field here keeps a position saved by an earlier test from carrying over.
        // Enable is then called twice, and a single button is still expected.
        PugpigAudioPlayer.setEnableFloatingAudioButton(false);
        Field manager = PugpigAudioPlayer.class.getDeclaredField("audioFloatingActionButtonManager");
        manager.setAccessible(true);
        manager.set(null, null);
        PugpigAudioPlayer.setEnableFloatingAudioButton(true);
        PugpigAudioPlayer.setEnableFloatingAudioButton(true);
        AudioPlayerCache.getItems().add(first);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AudioFloatingActionButton button = button(controller.get());
        View decor = controller.get().getWindow().getDecorView();
        // Default place: flush with the right edge, so x = decor width - button width, with its
        // bottom just above the navigation bar.
        assertEquals(decor.getWidth() - button.getWidth(), button.getX(), 0);
        assertEquals(decor.getHeight() - button.getHeight() - ResourceUtil.getNavigationBarHeight(), button.getY(), 0);

        // After the pause, the button in a newly set up activity is expected to stand at the moved
        // position, 10 and 20.
        button.setX(10);
        button.setY(20);
        controller.pause();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(10, button(next).getX(), 0);
        assertEquals(20, button(next).getY(), 0);

        // With the queue emptied, resuming the first activity hides the button with GONE.
        AudioPlayerCache.getItems().clear();
        controller.resume();
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void aBlacklistedActivityGetsNoButtonAndIsDroppedOnDestroy() throws Exception {
        AudioPlayerCache.getItems().add(first);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // Blacklisted before setup, so no button is added while the activity is created; the
        // explicit add after setup is refused too.
        PugpigAudioPlayer.disableFloatingAudioButtonForActivity(controller.get());
        controller.setup();
        PugpigAudioPlayer.addAudioActionButtonToActivity(controller.get());
        assertNull(button(controller.get()));

        // Destroying the activity must remove it from the manager's private blacklist. The field
        // is read through the manager's declared type, and List.of() equals any empty list.
        controller.destroy();
        Field manager = PugpigAudioPlayer.class.getDeclaredField("audioFloatingActionButtonManager");
        manager.setAccessible(true);
        Field blacklist = manager.getType().getDeclaredField("blacklistedActivities");
        blacklist.setAccessible(true);
        assertEquals(List.of(), blacklist.get(manager.get(null)));
    }

    @Test
    public void aTapOpensThePlayerAndADragSnapsToTheNearestCorner() {
        AudioPlayerCache.getItems().add(first);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AudioFloatingActionButton button = button(activity);
        float x = button.getX(), y = button.getY();
        // A down and an up only 5 px apart count as a tap: the player opens once and nothing else
        // is logged.
        touch(button, MotionEvent.ACTION_DOWN, x, y);
        touch(button, MotionEvent.ACTION_UP, x + 5, y + 5);
        assertEquals(List.of("onFloatingActionButtonCreated", "onOpenAudioPlayer"), calls);

        // A move to (40, 60) makes this a drag; the 300 ms of looper time lets the snap finish.
        touch(button, MotionEvent.ACTION_DOWN, x, y);
        touch(button, MotionEvent.ACTION_MOVE, 40, 60);
        touch(button, MotionEvent.ACTION_UP, 40, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Still two entries, so a drag opens nothing.
        assertEquals(2, calls.size());
        // (40, 60) is nearest the top-left corner, so the button ends at x 0, just under the
        // status bar.
        assertEquals(0, button.getX(), 0);
        assertEquals(ResourceUtil.getStatusBarHeight(), button.getY(), 0);
    }

    @Test
    public void thePopupsButtonsQueueRunTheirHookAndDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The queue already holds first, so Play next is expected to place second right behind it.
        AudioPlayerCache.getItems().add(first);
        Popup popup = new Popup(activity, new ArrayList<>(List.of(second)));
        assertEquals("Play next", popup.getPlayNextButton().getText().toString());
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // One click dismisses the popup, makes the queue [first, second] and runs the onPlayNext
        // hook.
        popup.getPlayNextButton().performClick();
        assertFalse(popup.isShowing());
        assertEquals(List.of(first, second), AudioPlayerCache.getItems());
        assertTrue(calls.contains("onPlayNext"));
        // Go to queue reports onOpenAudioPlayer through the UI listener as the newest entry.
        popup.getGoToQueueButton().performClick();
        assertEquals("onOpenAudioPlayer", calls.get(calls.size() - 1));
    }

    /**
     * Framework fragments: the sheet is shown through the deprecated Activity.getFragmentManager.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void theBottomSheetsButtonsQueueAndDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sheet sheet = new Sheet(new ArrayList<>(List.of(third)));
        sheet.show(activity.getFragmentManager(), "actions");
        // show() only commits a transaction; executing it now creates the dialog and its buttons
        // before they are queried.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(sheet.getAddToQueueButton().isShown());
        // The sheet's item goes into the empty queue as [third], and the dismissal leaves no
        // dialog.
        sheet.getAddToQueueButton().performClick();
        assertEquals(List.of(third), AudioPlayerCache.getItems());
        assertNull(sheet.getDialog());
    }

    @Test
    public void resourceLookupsAnswerZeroOrNullForUnknownNames() {
        // Lookups by name: a known layout gives a nonzero id, an unknown id gives 0 and an unknown
        // drawable gives null.
        assertTrue(ResourceUtil.getLayoutId("view_audio_actions") != 0);
        assertEquals(0, ResourceUtil.getId("no_such_id"));
        assertNull(ResourceUtil.getDrawable("no_such_drawable"));
        assertTrue(ResourceUtil.getStatusBarHeight() > 0);
        // +land adds landscape to the current qualifiers, and in landscape the navigation bar
        // height is expected to be 0.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(0, ResourceUtil.getNavigationBarHeight());
    }
}
