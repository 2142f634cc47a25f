/*
 * Keeps one floating audio button per activity by reacting to activity lifecycle events once it is
 * registered with the Application. A button is made when an activity is created while the audio
 * cache holds items, or on request, and is stored in a map keyed by the activity's hash code. On
 * pause the button's screen position goes into one shared array, and on resume the next activity's
 * button is moved there. Before any position has been set, placement instead waits for layout and
 * uses the bottom-right corner.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.ui.control.AudioFloatingActionButton;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioFloatingActionButtonManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities that never get a button; an entry is dropped when its activity is destroyed.
     */
    ArrayList<Activity> blacklistedActivities = new ArrayList<>();
    HashMap<Integer, AudioFloatingActionButton> audioActionButtons = new HashMap<>();
    /**
     * Becomes true after the first layout pass has placed a button; from then on resumed buttons
     * take the saved position instead of the corner default.
     */
    AtomicBoolean initialLayoutSet = new AtomicBoolean(false);
    /**
     * Screen coordinates shared by all activities: written on pause and read on resume.
     */
    int[] location = new int[]{0, 0};

    public void addBlacklistActivity(final Activity blacklistActivity) {
        blacklistedActivities.add(blacklistActivity);
    }

    protected void createAudioActionButton(final Activity activity) {
        if (blacklistedActivities.contains(activity)) {
            return;
        }
        // Reuses this activity's existing button, so a repeat call only makes it visible rather
        // than adding a second view.
        AudioFloatingActionButton audioActionButton = audioActionButtons.get(activity.hashCode());
        if (audioActionButton == null) {
            audioActionButton = new AudioFloatingActionButton(activity);
            RelativeLayout.LayoutParams fabButtonLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            audioActionButton.setLayoutParams(fabButtonLayout);
            // The UI listener receives the button before it is attached to the window.
            PugpigAudioPlayer.getUIEventListener().onFloatingActionButtonCreated(audioActionButton);
            ViewGroup rootView = (ViewGroup)activity.getWindow().getDecorView().getRootView();
            rootView.addView(audioActionButton);
            audioActionButtons.put(activity.hashCode(), audioActionButton);
        } else {
            audioActionButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (!AudioPlayerCache.getItems().isEmpty()) {
            createAudioActionButton(activity);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        AudioFloatingActionButton audioActionButton = audioActionButtons.get(activity.hashCode());
        if (audioActionButton != null) {
            // Hides the button when the audio cache has emptied since the button was made.
            audioActionButton.setVisibility(AudioPlayerCache.getItems().isEmpty() ? View.GONE : View.VISIBLE);
            int x = location[0];
            int y = location[1];
            if (initialLayoutSet.get()) {
                audioActionButton.setX(x);
                audioActionButton.setY(y);
            } else {
                audioActionButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Right edge of the decor view minus the button width, e.g. 1080 - 168 =
                        // 912.
                        audioActionButton.setX(activity.getWindow().getDecorView().getWidth() - audioActionButton.getWidth());
                        // Bottom edge less the button and navigation bar heights, e.g. 2340 - 168
                        // - 126 = 2046, keeping the button above the bar.
                        audioActionButton.setY(activity.getWindow().getDecorView().getHeight() - audioActionButton.getHeight() - ResourceUtil.getNavigationBarHeight());
                        // Removing the listener makes the corner placement run once instead of on
                        // every layout pass.
                        audioActionButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        initialLayoutSet.set(true);
                    }
                });

            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        AudioFloatingActionButton audioActionButton = audioActionButtons.get(activity.hashCode());
        if (audioActionButton != null) {
            // Saves this button's position so the next resumed activity's button can be moved to
            // it.
            audioActionButton.getLocationOnScreen(location);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Removing the entry means a later activity with the same hash code gets a fresh button
        // rather than one tied to a destroyed window; a destroyed activity leaves the blacklist too.
        audioActionButtons.remove(activity.hashCode());
        blacklistedActivities.remove(activity);
    }
}
