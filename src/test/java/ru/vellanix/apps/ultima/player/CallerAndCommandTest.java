/*
 * Tests how the music service, set up by ServiceTestBase, treats its callers and commands. It
 * covers which browsing clients get a root, what browsing returns, whether a media button intent
 * reaches the session, and how the sleep timer commands start, cancel and fail.
 */
package ru.vellanix.apps.ultima.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class CallerAndCommandTest extends ServiceTestBase {

    /**
     * The tests map CAR_UID to this package, or to another one, in the package manager shadow, so
     * the uid-to-package check can pass or fail on demand.
     */
    private static final String CAR = "com.google.android.projection.gearhead";
    private static final int CAR_UID = 10123;

    @Test
    public void listedClientOnItsUidConnectsAndBrowsesTheLiveItem() {
        // Maps the uid to CAR and makes it the calling uid, so the check that the package belongs
        // to the caller passes.
        shadowOf(service.getPackageManager()).setPackagesForUid(CAR_UID, CAR);
        ShadowBinder.setCallingUid(CAR_UID);
        ComponentName component = new ComponentName(service, MusicBrowserService.class);
        // Binding the component returns this service's own browser binder, so MediaBrowserCompat
        // talks to this instance.
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // The client context reports CAR as its package name, which the browser sends with its
        // connect request.
        Context car = new ContextWrapper(service.getApplication()) {
            @Override
            public String getPackageName() {
                return CAR;
            }
        };
        MediaBrowserCompat browser = new MediaBrowserCompat(car, component,
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        idle(10);
        assertEquals(MusicContentHelper.MEDIA_ID_ROOT, browser.getRoot());

        List<String> loaded = new ArrayList<>();
        MediaBrowserCompat.SubscriptionCallback subscription = new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children) {
                    loaded.add(item.getMediaId() + " " + item.getDescription().getTitle()
                            + " " + item.isPlayable());
                }
                // A marker after each callback shows which parents answered and in what order,
                // even when they have no children.
                loaded.add("end of " + parentId);
            }
        };
        browser.subscribe(browser.getRoot(), subscription);
        browser.subscribe("ID_UNKNOWN", subscription);
        browser.subscribe(MusicContentHelper.MEDIA_ID_PLAYED_SONGS_LAST_HOUR, subscription);
        idle(10);
        // The root lists only the playable live stream, while an unknown id and the last-hour id
        // both load with no children.
        assertEquals("[ID_LIVE_STREAM Live stream true, end of ID_ROOT, end of ID_UNKNOWN,"
                        + " end of ID_PLAYED_SONGS_LAST_HOUR]",
                loaded.toString());
    }

    @Test
    public void unknownPackagesAndListedPackagesOnAnotherUidAreRefused() {
        shadowOf(service.getPackageManager()).setPackagesForUid(CAR_UID, "com.example.other");
        // Neither an unlisted package nor a listed package on a uid that does not own it gets a
        // root; both get null.
        assertNull(service.onGetRoot("com.example.other", CAR_UID, null));
        assertNull(service.onGetRoot(CAR, CAR_UID, null));
    }

    @Test
    public void mediaButtonIntentReachesTheSession() throws ClassNotFoundException {
        List<KeyEvent> keyEvents = new ArrayList<>();
        // The session's controller hands the event to where the system's routing would take it.
        Class<?> impl = Class.forName(MediaControllerCompat.class.getName() + "$MediaControllerImpl");
        // The proxy answers every controller call by recording its first argument as a KeyEvent
        // and returning true, so the only expected call is the media button dispatch.
        ReflectionHelpers.setField(session.getController(), "mImpl", Proxy.newProxyInstance(
                impl.getClassLoader(), new Class<?>[]{impl}, (proxy, method, args) -> {
                    keyEvents.add((KeyEvent) args[0]);
                    return true;
                }));
        // An ACTION_MEDIA_BUTTON start command has to become a key event for the session's
        // controller, and the pause key arriving unchanged shows that it did.
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)), 0, 1);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, keyEvents.get(0).getKeyCode());
    }

    private List<Integer> command(String command, Long delayMillis) {
        List<Integer> results = new ArrayList<>();
        Bundle extras = new Bundle();
        if (delayMillis != null) {
            extras.putLong(PlayerCommandRouter.EXTRA_SLEEP_TIMER_DELAY_MILLIS, delayMillis);
        }
        // A ResultReceiver with a null handler calls onReceiveResult on the sending thread, so
        // results is filled by the time onCommand returns. The extras bundle is never null; only
        // the delay key may be missing.
        control.onCommand(command, extras, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        });
        return results;
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItRunsOut() {
        control.onPlay();
        assertEquals(List.of(PlayerCommandRouter.RESULT_SUCCESS),
                command(PlayerCommandRouter.COMMAND_START_SLEEP_TIMER, 5000L));
        // At 4900 ms of the 5000 ms timer playback still runs; the next 100 ms reach the delay,
        // and the posted pause fires.
        idle(4900);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
        idle(100);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState().getState());
    }

    @Test
    public void cancelledSleepTimerKeepsPlaying() {
        control.onPlay();
        command(PlayerCommandRouter.COMMAND_START_SLEEP_TIMER, 5000L);
        assertEquals(List.of(PlayerCommandRouter.RESULT_SUCCESS),
                command(PlayerCommandRouter.COMMAND_CANCEL_SLEEP_TIMER, null));
        // 6000 ms passes the cancelled 5000 ms delay, and nothing pauses.
        idle(6000);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
    }

    @Test
    public void unknownCommandOrMissingDelayFails() {
        assertEquals(List.of(PlayerCommandRouter.RESULT_FAILURE), command("UNKNOWN", 5000L));
        // A start command without the delay extra fails even though the bundle itself is present.
        assertEquals(List.of(PlayerCommandRouter.RESULT_FAILURE),
                command(PlayerCommandRouter.COMMAND_START_SLEEP_TIMER, null));
    }
}
