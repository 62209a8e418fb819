package ru.vellanix.apps.ultima.utils;

import android.util.Log;

/**
 * Logging of failures that the app survives.
 */
public final class SafeLog {

    private static final String LOG_TAG = "Ultima";

    private SafeLog() {
    }

    public static void log(Throwable throwable) {
        Log.w(LOG_TAG, throwable.getMessage(), throwable);
    }
}
