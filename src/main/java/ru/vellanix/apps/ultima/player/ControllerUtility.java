package ru.vellanix.apps.ultima.player;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Helpers for reading playback states.
 */
public final class ControllerUtility {

    private ControllerUtility() {
    }

    /**
     * @return true for the states in which playback runs or is about to run.
     */
    public static boolean isPlayingState(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return true;
            default:
                return false;
        }
    }
}
