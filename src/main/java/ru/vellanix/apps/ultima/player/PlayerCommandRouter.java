/*
 * Maps two custom session commands onto the shared PlayerSleepTimer. When a ResultReceiver is
 * given, it answers with RESULT_SUCCESS or RESULT_FAILURE and no data.
 */
package ru.vellanix.apps.ultima.player;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

/**
 * Routes the custom commands sent to the media session to the player's parts.
 */
public final class PlayerCommandRouter {

    public static final String COMMAND_START_SLEEP_TIMER = "ru.vellanix.apps.ultima.START_SLEEP_TIMER";
    public static final String COMMAND_CANCEL_SLEEP_TIMER = "ru.vellanix.apps.ultima.CANCEL_SLEEP_TIMER";
    // Delay of COMMAND_START_SLEEP_TIMER, a long in milliseconds.
    public static final String EXTRA_SLEEP_TIMER_DELAY_MILLIS = "ru.vellanix.apps.ultima.SLEEP_TIMER_DELAY_MILLIS";

    /**
     * Result codes sent to the command's ResultReceiver.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;

    private final PlayerSleepTimer mSleepTimer;

    PlayerCommandRouter(PlayerSleepTimer sleepTimer) {
        mSleepTimer = sleepTimer;
    }

    public void onCommand(String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
        boolean handled = true;
        // Starting needs the delay extra. A start command without it falls past the cancel check
        // and ends unhandled, so the caller gets RESULT_FAILURE. Cancel needs no extras.
        if (COMMAND_START_SLEEP_TIMER.equals(command)
                && extras != null && extras.containsKey(EXTRA_SLEEP_TIMER_DELAY_MILLIS)) {
            mSleepTimer.start(extras.getLong(EXTRA_SLEEP_TIMER_DELAY_MILLIS));
        } else if (COMMAND_CANCEL_SLEEP_TIMER.equals(command)) {
            mSleepTimer.cancel();
        } else {
            handled = false;
        }
        if (cb != null) {
            cb.send(handled ? RESULT_SUCCESS : RESULT_FAILURE, null);
        }
    }
}
