package com.altero.pugpigaudio.ui.fragment;

/**
 * The player screen, named only as a UIEventListener parameter; this code has no player screen.
 */
public class AudioPlayerFragment {
}
