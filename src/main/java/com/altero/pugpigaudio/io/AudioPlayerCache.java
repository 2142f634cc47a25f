/*
 * One static list shared across the process and handed out without copying; AudioPlayerService
 * adds to it and removes from it directly.
 */
package com.altero.pugpigaudio.io;

import com.altero.pugpigaudio.domain.AudioItem;

import java.util.ArrayList;

/**
 * The play queue. Its first item is the one playing, or the one to play.
 */
public class AudioPlayerCache {
    private static final ArrayList<AudioItem> items = new ArrayList<>();

    public static ArrayList<AudioItem> getItems() {
        return items;
    }
}
