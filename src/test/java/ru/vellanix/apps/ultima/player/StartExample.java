/*
 * Connects a media browser to the service and prints the children of its root. It then plays the
 * live stream and a two-audio queue and prints the resulting state. Each report idles long enough
 * for preparation, forwards the session metadata to the notification, and prints the state, the
 * title, the foreground status and all three notification actions.
 */
package ru.vellanix.apps.ultima.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;

import org.junit.Test;

import java.util.List;

/**
 * The README's start command, left out of the default test run. Robolectric hosts the service and
 * its ShadowMediaPlayer is the audio device; this class does the system's part: it routes the
 * controls to the session and hands the session's metadata to the notification's controller.
 */
public class StartExample extends ServiceTestBase {

    @Test
    public void run() {
        ComponentName component = new ComponentName(service, MusicBrowserService.class);
        // Registers the service's binder for its component, so the browser's bindService connects
        // to this same service instance.
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(service.getApplication(), component,
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection completes on the main looper, so the looper must be idled before getRoot
        // is read.
        idle(10);
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children) {
                    System.out.println("child of " + parentId + ": " + item.getMediaId() + " \""
                            + item.getDescription().getTitle() + "\" playable=" + item.isPlayable());
                }
            }
        });
        // Lets the subscription deliver its children before playback starts.
        idle(10);

        control.onPlay();
        report("live stream");
        control.onPlayFromMediaId(MusicContentHelper.createMediaId(SECOND),
                queueExtras("Example queue", FIRST, SECOND));
        report("two-audio queue");
    }

    private void report(String what) {
        // 250 ms lets the newly requested item finish its 100 ms preparation before anything is
        // printed.
        idle(PREPARATION_MILLIS + 150);
        handMetadataToNotification();
        Notification notification = notifications().getAllNotifications().get(0);
        System.out.println("== " + what);
        System.out.println("playback state: " + playbackState());
        System.out.println("session metadata title: " + sessionTitle());
        // Foreground status is printed as the negation of the shadow's foreground-stopped flag.
        System.out.println("notification (foreground " + !shadowOf(service).isForegroundStopped()
                + "): " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", actions "
                + notification.actions[0].title + " | " + notification.actions[1].title + " | "
                + notification.actions[2].title);
    }
}
