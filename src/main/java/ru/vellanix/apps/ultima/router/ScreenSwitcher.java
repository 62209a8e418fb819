/*
 * Builds an explicit intent for the given activity class. It carries which screen to show, as a
 * FragmentType extra, and an int argument for that screen under the two keys below.
 */
package ru.vellanix.apps.ultima.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents that open a screen.
 */
public final class ScreenSwitcher {

    public static final String EXTRA_FRAGMENT_TYPE = "ru.vellanix.apps.ultima.FRAGMENT_TYPE";
    public static final String EXTRA_FRAGMENT_ARGUMENT = "ru.vellanix.apps.ultima.FRAGMENT_ARGUMENT";

    private ScreenSwitcher() {
    }

    public static Intent createFragmentIntent(Context context,
                                              Class<? extends Activity> activityClass,
                                              FragmentType fragmentType,
                                              int argument) {
        // The enum goes in as a Serializable extra, so the reader must fetch it with
        // getSerializableExtra.
        return new Intent(context, activityClass)
                .putExtra(EXTRA_FRAGMENT_TYPE, fragmentType)
                .putExtra(EXTRA_FRAGMENT_ARGUMENT, argument);
    }
}
