/*
 * Declares the playback and player events the library reports for analytics; PugpigAudioPlayer
 * keeps a do-nothing implementation until setAnalyticsManager installs one, and hands it out
 * through getAnalyticsManager.
 */
package com.altero.pugpigaudio.analytics;

import android.app.Activity;

import com.altero.pugpigaudio.domain.AudioItem;

public interface AudioPlayerAnalytics {

    void trackAudioAddToQueue(AudioItem audioItem);
    void trackAudioPlay(AudioItem audioItem);
    void trackAudioPause(AudioItem audioItem);
    void trackAudioOfflineToggle(boolean value);
    void trackAudioSkipForward(AudioItem audioItem);
    void trackAudioSkipBack(AudioItem audioItem);
    void trackAudioClear();
    void trackAudioTrackComplete(AudioItem audioItem);
    void trackAudioPlayerAppear(Activity activity);
}
