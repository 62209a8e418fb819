/*
 * Base fixture for the player tests. Before each test it registers simulated media for the live
 * stream and both sample audios, creates MusicBrowserService, and pulls its session and session
 * callback out by reflection. Subclasses then call control methods, advance time with idle, and
 * read the outcome through the helpers, which read session internals instead of waiting for
 * controller callbacks.
 */
package ru.vellanix.apps.ultima.player;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.vellanix.apps.ultima.model.entity.Audio;

/**
 * Creates MusicBrowserService as the host does and plays the system's part: controls are delivered
 * to the session's callback and the session's state is read from the session itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    /**
     * Each registered URL plays for 60 s after a 100 ms simulated preparation. Tests add a margin
     * on top of PREPARATION_MILLIS before they check state.
     */
    static final int DURATION_MILLIS = 60000;
    static final int PREPARATION_MILLIS = 100;
    static final Audio FIRST = new Audio(1, "Artist", "First", "http://media.example/1.mp3");
    static final Audio SECOND = new Audio(2, "Artist", "Second", "http://media.example/2.mp3");

    ServiceController<MusicBrowserService> controller;
    MusicBrowserService service;
    MediaSessionCompat session;
    MediaSessionCompat.Callback control;

    @Before
    public void createService() {
        for (String url : new String[]{"http://stream.example/live", FIRST.getUrl(), SECOND.getUrl()}) {
            // Media info is registered before the service exists, so every player it creates can
            // find these URLs. PlaybackTest registers its broken URL in the same way.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, PREPARATION_MILLIS));
        }
        // create() runs onCreate, which builds the session and the parts that PlaybackTest checks.
        controller = Robolectric.buildService(MusicBrowserService.class).create();
        service = controller.get();
        session = ReflectionHelpers.getField(service, "mMediaSession");
        control = ReflectionHelpers.getField(service, "mSessionCallback");
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the given span and runs the tasks that become due.
        // Delayed work such as preparation, completion and debouncing therefore happens only when
        // a test calls this.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Bundle queueExtras(String title, Audio... audios) {
        Bundle extras = new Bundle();
        // A null title is accepted and stored as null.
        extras.putCharSequence(MusicBrowserService.EXTRA_MEDIA_QUEUE_TITLE, title);
        extras.putParcelableArrayList(MusicBrowserService.EXTRA_MEDIA_QUEUE_AUDIOS,
                new ArrayList<>(Arrays.asList(audios)));
        return extras;
    }

    PlaybackStateCompat playbackState() {
        return session.getController().getPlaybackState();
    }

    MediaMetadataCompat sessionMetadata() {
        // Reads the session's stored metadata directly, so it returns null until the service has
        // published some.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    List<MediaSessionCompat.QueueItem> sessionQueue() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mQueue");
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Hands the session's metadata to the notification's controller, which the system would do.
     */
    void handMetadataToNotification() {
        MusicNotificationManager manager = ReflectionHelpers.getField(service, "mNotificationManager");
        manager.onMetadataChanged(sessionMetadata());
    }

    String sessionTitle() {
        MediaMetadataCompat metadata = sessionMetadata();
        return metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }
}
