/*
 * Holds process-wide settings for the audio library in static fields: a context delegate, an
 * application id, a notification delegate, event, UI and analytics listeners, and the floating
 * button manager. Listeners and delegates start as do-nothing implementations, so callers can
 * invoke them before the host app supplies its own through the setters. setUp must run before
 * getContext, getApplicationName or setEnableFloatingAudioButton, because the context delegate
 * starts null and those methods call it directly. The floating button is switched on and off by
 * registering the manager for activity lifecycle callbacks on the Application.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.service.ServiceNotificationDelegate;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActions;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.control.AudioFloatingActionButton;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

import java.util.Objects;

public class PugpigAudioPlayer {
    private static ContextDelegate applicationContextDelegate;
    /**
     * Default analytics that ignores every event until setAnalyticsManager replaces it.
     */
    private static AudioPlayerAnalytics analyticsManager = new AudioPlayerAnalytics() {

        @Override
        public void trackAudioAddToQueue(AudioItem audioItem) {

        }

        @Override
        public void trackAudioPlay(AudioItem audioItem) {

        }

        @Override
        public void trackAudioPause(AudioItem audioItem) {

        }

        @Override
        public void trackAudioOfflineToggle(boolean value) {

        }

        @Override
        public void trackAudioSkipForward(AudioItem audioItem) {

        }

        @Override
        public void trackAudioSkipBack(AudioItem audioItem) {

        }

        @Override
        public void trackAudioClear() {

        }

        @Override
        public void trackAudioTrackComplete(AudioItem audioItem) {

        }

        @Override
        public void trackAudioPlayerAppear(Activity context) {

        }
    };

    /**
     * Default play listener that does nothing until setEventListener replaces it.
     */
    private static EventListener eventListener = () -> {};
    /**
     * Default UI hooks; every method is empty, so the UI can call them without checking whether
     * the host app set a listener.
     */
    private static UIEventListener uiEventListener = new UIEventListener() {
        @Override
        public void onAudioPlayerCreated(AudioPlayerFragment audioPlayerFragment) {

        }

        @Override
        public void onOpenAudioPlayer(Context context) {

        }

        @Override
        public void onHistoryHeaderCreated(AudioItemAdapter.HeaderViewHolder viewHolder) {

        }

        @Override
        public void onQueuedHeaderCreated(AudioItemAdapter.HeaderViewHolder viewHolder) {

        }

        @Override
        public void onHistoryAudioCreated(AudioItemAdapter.AudioViewHolder viewHolder) {

        }

        @Override
        public void onQueuedAudioCreated(AudioItemAdapter.AudioViewHolder viewHolder) {

        }

        @Override
        public void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder viewHolder) {

        }

        @Override
        public void onFloatingActionButtonCreated(@NonNull AudioFloatingActionButton fab) {

        }

        @Override
        public void onPlaybackRateUpdated(MaterialButton button, float newSpeed) {

        }

        @Override
        public void onActionsPopupCreated(@NonNull AudioActions fragment) {

        }

        @Override
        public void onArticleActionsPopupCreated(@NonNull AudioActions fragment) {

        }
    };
    /**
     * Placeholder used until setUp supplies a delegate: icon id 0, empty channel names and no
     * fallback image.
     */
    private static ServiceNotificationDelegate serviceNotificationDelegate = new ServiceNotificationDelegate() {
        @Override
        public int getSmallIcon() {
            return 0;
        }

        @Override
        public String getDownloaderChannelName() {
            return "";
        }

        @Override
        public String getAudioPlayerChannelName() {
            return "";
        }

        @Override
        public Bitmap getFallbackImage() {
            return null;
        }
    };
    /**
     * Created on the first enable and kept afterwards, so its per-activity buttons and saved
     * position survive a disable followed by a re-enable.
     */
    private static AudioFloatingActionButtonManager audioFloatingActionButtonManager;
    /**
     * Tracks whether the manager is currently registered, so repeated enables do not register it
     * twice and a disable unregisters it only once.
     */
    private static boolean floatingButtonManagerIsActive;


    /**
     * Empty until setUp assigns it.
     */
    public static String applicationId = "";

    public static Context getContext() {
        return applicationContextDelegate.getContext();
    }

    /**
     * Each call replaces all three values; the event, UI and analytics listeners are left as they
     * are.
     */
    public static void setUp(PugpigAudioPlayer.ContextDelegate appContext, String newApplicationId, ServiceNotificationDelegate serviceNotificationDelegate) {
        applicationContextDelegate = appContext;
        applicationId = newApplicationId;
        PugpigAudioPlayer.serviceNotificationDelegate = serviceNotificationDelegate;
    }

    public static EventListener getEventListener() {
        return eventListener;
    }

    public static void setEventListener(EventListener eventListener) {
        PugpigAudioPlayer.eventListener = eventListener;
    }

    public static UIEventListener getUIEventListener() {
        return uiEventListener;
    }

    public static void setUIEventListener(UIEventListener uiEventListener) {
        PugpigAudioPlayer.uiEventListener = uiEventListener;
    }

    public static ServiceNotificationDelegate getServiceNotificationDelegate() {
        return serviceNotificationDelegate;
    }

    /**
     * Returns null when the delegate has no context or the application has no label. A labelRes of
     * 0 means the label is held as a plain string in nonLocalizedLabel rather than as a resource.
     */
    public static String getApplicationName() {
        Context context = applicationContextDelegate.getContext();
        if (context == null) {
            return null;
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? Objects.toString(applicationInfo.nonLocalizedLabel, null) : context.getString(stringId);
    }

    public static void setEnableFloatingAudioButton(boolean enable) {
        Context context = applicationContextDelegate.getContext();
        // Lifecycle callbacks can only be registered on an Application, so any other context, or
        // null, makes this call do nothing.
        if (context instanceof Application) {
            // Enabling while already active, or disabling while inactive, changes nothing.
            if (enable && !floatingButtonManagerIsActive) {
                if (audioFloatingActionButtonManager == null) {
                    audioFloatingActionButtonManager = new AudioFloatingActionButtonManager();
                }
                ((Application)context).registerActivityLifecycleCallbacks(audioFloatingActionButtonManager);
                floatingButtonManagerIsActive = true;
            } else if (!enable && floatingButtonManagerIsActive && audioFloatingActionButtonManager != null) {
                ((Application)context).unregisterActivityLifecycleCallbacks(audioFloatingActionButtonManager);
                floatingButtonManagerIsActive = false;
            }
        }
    }

    /**
     * Lets a caller give a button to an activity that was created before the manager was
     * registered and so missed onActivityCreated; while the feature is off the call is ignored,
     * and blacklisted activities are still skipped.
     */
    public static void addAudioActionButtonToActivity(Activity activity) {
       if (floatingButtonManagerIsActive && audioFloatingActionButtonManager != null) {
            audioFloatingActionButtonManager.createAudioActionButton(activity);
        }
    }

    /**
     * Adds the activity to the manager's blacklist so createAudioActionButton skips it; the entry
     * is cleared when that activity is destroyed.
     */
    public static void disableFloatingAudioButtonForActivity(Activity activity) {
        audioFloatingActionButtonManager.addBlacklistActivity(activity);
    }

    public static AudioPlayerAnalytics getAnalyticsManager() {
        return analyticsManager;
    }

    public static void setAnalyticsManager(AudioPlayerAnalytics newAnalyticsManager) {
        analyticsManager = newAnalyticsManager;
    }

    /**
     * Notified when playback starts; the default set above does nothing.
     */
    public interface EventListener {
        void onPlay();
    }

    /**
     * Supplies the context each time it is asked, so the host decides which context getContext
     * returns.
     */
    public interface ContextDelegate {
        Context getContext();
    }
}
