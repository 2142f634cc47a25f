/*
 * Host-supplied notification content: a small icon, the downloader and player channel names, and a
 * fallback bitmap.
 */
package com.altero.pugpigaudio.service;

import android.graphics.Bitmap;

/**
 * What the player's notifications show; the host supplies it through PugpigAudioPlayer.setUp.
 */
public interface ServiceNotificationDelegate {
    int getSmallIcon();
    String getDownloaderChannelName();
    String getAudioPlayerChannelName();
    Bitmap getFallbackImage();
}
