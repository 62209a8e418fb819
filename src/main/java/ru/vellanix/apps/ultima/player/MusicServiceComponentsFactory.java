/*
 * Lazily creates one PlaybackManager and one PlayerSleepTimer per factory and hands them out. The
 * timer pauses that same PlaybackManager through a Handler on the service's main looper, and every
 * command router made here shares that one timer.
 */
package ru.vellanix.apps.ultima.player;

import android.os.Handler;

/**
 * Makes the player parts of {@link MusicBrowserService}. Each part is made once, on first request.
 */
final class MusicServiceComponentsFactory {

    private final MusicBrowserService mService;
    private PlaybackManager mPlaybackManager;
    private PlayerSleepTimer mSleepTimer;

    MusicServiceComponentsFactory(MusicBrowserService service) {
        mService = service;
    }

    PlaybackManager getPlaybackManager() {
        if (mPlaybackManager == null) {
            mPlaybackManager = new PlaybackManager();
        }
        return mPlaybackManager;
    }

    PlayerSleepTimer getSleepTimer() {
        if (mSleepTimer == null) {
            mSleepTimer = new PlayerSleepTimer(new Handler(mService.getMainLooper()),
                    getPlaybackManager());
        }
        return mSleepTimer;
    }

    PlayerCommandRouter createPlayerCommandRouter() {
        return new PlayerCommandRouter(getSleepTimer());
    }
}
