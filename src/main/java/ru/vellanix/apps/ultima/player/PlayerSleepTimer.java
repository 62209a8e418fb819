package ru.vellanix.apps.ultima.player;

import android.os.Handler;

/**
 * Pauses playback when a started timer runs out.
 */
public final class PlayerSleepTimer {

    private final Handler mHandler;
    private final Runnable mPausePlayback;

    PlayerSleepTimer(Handler handler, PlaybackManager playbackManager) {
        mHandler = handler;
        mPausePlayback = playbackManager::pause;
    }

    /**
     * Starts the timer anew; a timer already running is replaced.
     */
    public void start(long delayMillis) {
        cancel();
        mHandler.postDelayed(mPausePlayback, delayMillis);
    }

    public void cancel() {
        mHandler.removeCallbacks(mPausePlayback);
    }

    public void release() {
        cancel();
    }
}
