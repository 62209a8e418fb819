package ru.vellanix.apps.ultima.screen;

import android.app.Activity;

/**
 * The activity the media session opens. The app's player screen is not part of this code.
 */
public final class PlayerActivity extends Activity {
}
