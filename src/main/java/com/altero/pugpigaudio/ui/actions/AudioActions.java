/*
 * Exposes the options menu's content view and its four buttons, so a listener can wire their
 * clicks.
 */
package com.altero.pugpigaudio.ui.actions;

import android.view.View;
import android.widget.Button;

/**
 * The playback options menu, as the UI listener sees it.
 */
public interface AudioActions {
    Button getAddToQueueButton();
    View getContentView();
    Button getGoToQueueButton();
    Button getPlayNextButton();
    Button getPlayNowButton();
}
