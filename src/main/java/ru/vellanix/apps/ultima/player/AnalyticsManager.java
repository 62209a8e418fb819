package ru.vellanix.apps.ultima.player;

import android.content.Context;

/**
 * Stand-in for the app's analytics service, which is not part of this code: the music service only
 * makes it, and it reports nothing.
 */
public final class AnalyticsManager {

    public AnalyticsManager(Context context) {
    }
}
