/*
 * addTracks edits the shared queue from an activity and starts the service when asked to play now;
 * each start command then rebuilds the media player for the queue's head. Playback is
 * asynchronous: the prepared listener starts the sound and reports the play. The completion
 * listener drops the finished item and calls play again, so the service works through the queue
 * until it is empty and then stops itself.
 */
package com.altero.pugpigaudio.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.io.AudioPlayerCache;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the queue: each start plays its first item, and a finished track leaves the queue for the
 * next one.
 */
public class AudioPlayerService extends Service {
    /**
     * At most one player exists at a time; play and onDestroy release the old one first.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Adds the tracks at the end of the queue, after its first (current) item when playNext is
     * set, or at its front, to play at once, when playNow is set too.
     */
    public static void addTracks(Activity activity, ArrayList<AudioItem> items, boolean playNext, boolean playNow) {
        ArrayList<AudioItem> queue = AudioPlayerCache.getItems();
        // For a queue [A, B] and a new item X: with playNext false, X is appended, giving [A, B,
        // X]. With playNext true it goes in at index 1, giving [A, X, B], and with playNow as well
        // it goes first, giving [X, A, B]. On an empty queue, playNext gives index 0. With playNow
        // but not playNext, X is appended, yet the service still starts and plays A.
        int index = !playNext ? queue.size() : (playNow || queue.isEmpty() ? 0 : 1);
        queue.addAll(index, items);
        for (AudioItem item : items) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(item);
        }
        if (playNow) {
            activity.startService(new Intent(activity, AudioPlayerService.class));
        }
        // Runs on every call, whether or not playback starts.
        PugpigAudioPlayer.addAudioActionButtonToActivity(activity);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        play();
        // Tells the system not to recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void play() {
        // A new start while a track plays drops that player, so the queue's head plays again from
        // its beginning.
        release();
        if (AudioPlayerCache.getItems().isEmpty()) {
            stopSelf();
            return;
        }
        AudioItem item = AudioPlayerCache.getItems().get(0);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(player -> {
            player.start();
            PugpigAudioPlayer.getEventListener().onPlay();
            PugpigAudioPlayer.getAnalyticsManager().trackAudioPlay(item);
        });
        mediaPlayer.setOnCompletionListener(player -> {
            // Removes the captured item itself, not whatever sits at index 0, so an item put in
            // front of it in the meantime stays in the queue.
            AudioPlayerCache.getItems().remove(item);
            PugpigAudioPlayer.getAnalyticsManager().trackAudioTrackComplete(item);
            play();
        });
        try {
            mediaPlayer.setDataSource(item.getAudioUrl());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // The item stays at the head of the queue, and no completion listener runs to move
            // past it.
            android.util.Log.w("PugpigAudio", "Could not play " + item.getAudioUrl(), e);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
