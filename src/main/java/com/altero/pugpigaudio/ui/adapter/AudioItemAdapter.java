/*
 * Holds three empty nested holder classes, so UIEventListener signatures can name the list's row
 * types.
 */
package com.altero.pugpigaudio.ui.adapter;

/**
 * The player screen's list. Only its holder types are named here, as UIEventListener parameters;
 * this code has no player screen.
 */
public class AudioItemAdapter {
    public static class HeaderViewHolder {
    }

    public static class AudioViewHolder {
    }

    public static class EmptyQueueHolder {
    }
}
