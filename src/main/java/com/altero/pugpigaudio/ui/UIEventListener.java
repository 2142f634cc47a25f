/*
 * Declares hooks through which the host app can adjust player UI as pieces are created or changed:
 * list headers and rows, the empty-queue view, the floating button, the playback-rate button and
 * the actions popups. PugpigAudioPlayer holds the active listener, starting with empty methods,
 * and AudioFloatingActionButtonManager calls onFloatingActionButtonCreated before adding the
 * button to the window.
 */
package com.altero.pugpigaudio.ui;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.ui.actions.AudioActions;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.control.AudioFloatingActionButton;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;

public interface UIEventListener {
    void onOpenAudioPlayer(Context context);
    void onHistoryHeaderCreated(AudioItemAdapter.HeaderViewHolder viewHolder);
    void onQueuedHeaderCreated(AudioItemAdapter.HeaderViewHolder viewHolder);
    void onHistoryAudioCreated(AudioItemAdapter.AudioViewHolder viewHolder);
    void onQueuedAudioCreated(AudioItemAdapter.AudioViewHolder viewHolder);
    void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder viewHolder);
    void onFloatingActionButtonCreated(@NonNull AudioFloatingActionButton fab);
    void onPlaybackRateUpdated(MaterialButton button, float newSpeed);
    void onActionsPopupCreated(@NonNull AudioActions dialogFragment);
    void onArticleActionsPopupCreated(@NonNull AudioActions dialogFragment);
    void onAudioPlayerCreated(AudioPlayerFragment audioPlayerFragment);
}
