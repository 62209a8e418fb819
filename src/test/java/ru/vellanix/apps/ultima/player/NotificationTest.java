/*
 * Checks the media notification the service posts while playing and after pausing, driving
 * playback through the session callback held in ServiceTestBase. Each test begins with playFirst,
 * which loads FIRST and then copies the resulting session metadata to the notification's
 * controller, so the notification has a title and text to show.
 */
package ru.vellanix.apps.ultima.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ru.vellanix.apps.ultima.router.FragmentType;
import ru.vellanix.apps.ultima.router.ScreenSwitcher;
import ru.vellanix.apps.ultima.screen.PlayerActivity;

public class NotificationTest extends ServiceTestBase {

    private void playFirst() {
        control.onPlayFromMediaId(MusicContentHelper.createMediaId(FIRST), queueExtras(null, FIRST));
        // 250 ms covers the 100 ms preparation that ShadowMediaPlayer simulates for FIRST, so
        // playback has started before the notification is built.
        idle(PREPARATION_MILLIS + 150);
        handMetadataToNotification();
    }

    @Test
    public void playingShowsTheItemInTheForegroundAndTapOpensThePlayer() {
        playFirst();
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("First", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Action index 1 is the play/pause toggle, and while playing it offers Pause.
        assertEquals("Pause", notification.actions[1].title.toString());

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(FragmentType.PLAYER, intent.getSerializableExtra(ScreenSwitcher.EXTRA_FRAGMENT_TYPE));
        // Launching PlayerActivity with the saved intent and checking that it does not finish
        // shows the tap target can actually open, not only that it is addressed correctly.
        Activity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pausedKeepsTheNotificationWithoutForegroundAndNoneRemovesIt() {
        playFirst();
        control.onPause();
        idle(10);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, notifications().size());
        assertEquals("Play", notifications().getAllNotifications().get(0).actions[1].title.toString());

        PlaybackManager.Callback mirror = ReflectionHelpers.getField(service, "mPlayerCallback");
        // STATE_NONE is pushed straight into the service's player callback, bypassing
        // PlaybackManager, to show that this state alone clears the notification.
        mirror.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 0).build());
        assertEquals(0, notifications().size());
    }
}
