/*
 * Holds only the URL that AudioPlayerService hands to MediaPlayer as its data source.
 */
package com.altero.pugpigaudio.domain;

/**
 * A track that the player can queue and play.
 */
public class AudioItem {
    private final String audioUrl;

    public AudioItem(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
