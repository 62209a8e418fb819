/*
 * Exercises MusicBrowserService's playback through its session callback: loading queues from
 * extras, transport controls, repeat rules, completion, player errors, metadata debouncing,
 * session extras and release on destroy. ShadowMediaPlayer plays the URLs registered in
 * ServiceTestBase. Time moves only when idle advances the main looper, and each check then reads
 * the session's own state. Some tests reach private fields by reflection, and some call or wrap
 * the service's PlaybackManager.Callback directly.
 */
package ru.vellanix.apps.ultima.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import ru.vellanix.apps.ultima.model.entity.Audio;

public class PlaybackTest extends ServiceTestBase {

    /**
     * 250 ms is the 100 ms simulated preparation plus a margin, which is enough for a newly loaded
     * item to reach the playing or paused state.
     */
    private static final long LOADED = PREPARATION_MILLIS + 150;

    @Test
    public void startSetsUpTheSessionAndTheParts() {
        assertEquals(session.getSessionToken(), service.getSessionToken());
        Bundle extras = ReflectionHelpers.getField(service, "mSessionExtras");
        // The session extras must ask car hosts to reserve room for the queue action.
        assertTrue(extras.getBoolean(
                "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE"));
        // All six collaborators must exist after onCreate. Each field name is also the assertion
        // message, so a failure names the missing field.
        for (String part : new String[]{"mPlaybackManager", "mNotificationManager",
                "mPackageValidator", "mAnalyticsManager", "mPlayerSleepTimer", "mCommandRouter"}) {
            assertNotNull(part, ReflectionHelpers.getField(service, part));
        }
    }

    @Test
    public void playFromSearchWithNothingLoadedPlaysTheLiveStream() {
        // With no queue loaded, any search query falls back to the live stream, played as a
        // one-item queue.
        control.onPlayFromSearch("anything", null);
        idle(LOADED);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
        assertEquals(MusicContentHelper.MEDIA_ID_LIVE, sessionMetadata().getDescription().getMediaId());
        assertEquals(1, sessionQueue().size());
    }

    @Test
    public void prepareLoadsTheLiveStreamPausedAndPlayResumesIt() {
        control.onPrepare();
        idle(LOADED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState().getState());
        assertEquals(MusicContentHelper.MEDIA_ID_LIVE, sessionMetadata().getDescription().getMediaId());
        // No idle is needed here, because onPrepare already prepared the stream and play switches
        // the state at once.
        control.onPlay();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
    }

    @Test
    public void playFromMediaIdLoadsTheQueueFromExtrasWithItsTitle() {
        // The recorder must be installed before the play call so that it sees the queue change
        // this call produces.
        List<CharSequence> titles = recordQueueTitles();
        control.onPlayFromMediaId(MusicContentHelper.createMediaId(SECOND),
                queueExtras("Favourites", FIRST, SECOND));
        idle(LOADED);
        assertEquals(2, sessionQueue().size());
        assertEquals("[Favourites]", titles.toString());
        assertEquals("Second", sessionTitle());
        // The active queue item id is the Audio's own id, so SECOND's id 2 is expected here.
        assertEquals(SECOND.getId(), playbackState().getActiveQueueItemId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
    }

    @Test
    public void playFromMediaIdPutsAnUnlistedIdWithMetadataAtTheHead() {
        Audio other = new Audio(3, "Other", "Third", FIRST.getUrl());
        Bundle extras = queueExtras(null, FIRST, SECOND);
        extras.putParcelable(MusicBrowserService.EXTRA_MEDIA_METADATA, other.getMediaMetadata());
        // The requested id belongs to an Audio outside the listed pair, but EXTRA_MEDIA_METADATA
        // carries its metadata. It is therefore placed at the head, giving three items with Third
        // playing.
        control.onPlayFromMediaId(MusicContentHelper.createMediaId(other), extras);
        idle(LOADED);
        List<MediaSessionCompat.QueueItem> queue = sessionQueue();
        assertEquals(3, queue.size());
        assertEquals(MusicContentHelper.createMediaId(other), queue.get(0).getDescription().getMediaId());
        assertEquals("Third", sessionTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
    }

    @Test
    public void playFromMediaIdWithNeitherListNorMetadataChangesNothing() {
        // This id matches neither audio in the extras and no metadata is supplied, so the request
        // is ignored: the session never receives a playback state or a queue.
        control.onPlayFromMediaId("ID_AUDIO_9_A_B", queueExtras(null, FIRST));
        idle(LOADED);
        assertNull(playbackState());
        assertNull(sessionQueue());
    }

    @Test
    public void pauseSeekStopAndPlayAgain() {
        control.onPlayFromMediaId(MusicContentHelper.createMediaId(FIRST), queueExtras(null, FIRST));
        idle(LOADED);
        control.onPause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, playbackState().getState());
        control.onSeekTo(30000);
        idle(10);
        assertEquals(30000, playbackState().getPosition());
        for (int i = 0; i < 3; i++) {
            control.onFastForward();
            idle(10);
        }
        // Three fast-forwards from 30000 end at DURATION_MILLIS, which is 60000.
        assertEquals(DURATION_MILLIS, playbackState().getPosition());
        control.onStop();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState().getState());
        // Stop clears the metadata and deactivates the session, yet the queue survives: the next
        // play reloads FIRST and reactivates the session.
        assertNull(sessionMetadata());
        assertFalse(session.isActive());
        control.onPlay();
        idle(LOADED);
        assertTrue(session.isActive());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
        assertEquals("First", sessionTitle());
    }

    @Test
    public void skipsStopAtTheEndsUnlessRepeatIsOn() {
        control.onPlayFromMediaId(MusicContentHelper.createMediaId(FIRST),
                queueExtras(null, FIRST, SECOND));
        idle(LOADED);
        // Without repeat, skipping stays at the ends. Previous at FIRST keeps FIRST, and a second
        // next at SECOND keeps SECOND.
        control.onSkipToPrevious();
        assertEquals(FIRST.getId(), playbackState().getActiveQueueItemId());
        control.onSkipToNext();
        control.onSkipToNext();
        assertEquals(SECOND.getId(), playbackState().getActiveQueueItemId());
        // With REPEAT_MODE_ONE, skipping wraps around the two-item queue in both directions.
        control.onSetRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        control.onSkipToNext();
        assertEquals(FIRST.getId(), playbackState().getActiveQueueItemId());
        control.onSkipToPrevious();
        assertEquals(SECOND.getId(), playbackState().getActiveQueueItemId());
        control.onSkipToQueueItem(FIRST.getId());
        idle(LOADED);
        assertEquals("First", sessionTitle());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
    }

    @Test
    public void completionMovesToTheNextItemAndStopsAfterTheLast() {
        control.onPlayFromMediaId(MusicContentHelper.createMediaId(FIRST),
                queueExtras(null, FIRST, SECOND));
        // 60250 ms covers loading plus FIRST's full 60000 ms, so completion has moved on to
        // SECOND, which is playing. The same span again finishes SECOND, the last item, and
        // playback stops.
        idle(LOADED + DURATION_MILLIS);
        assertEquals(SECOND.getId(), playbackState().getActiveQueueItemId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playbackState().getState());
        idle(LOADED + DURATION_MILLIS);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, playbackState().getState());
    }

    @Test
    public void playerErrorIsReportedWithItsMessage() {
        Audio broken = new Audio(4, "A", "Broken", "http://media.example/broken.mp3");
        ShadowMediaPlayer.MediaInfo info =
                new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, PREPARATION_MILLIS);
        // The broken URL gets its own media info, whose error fires 1000 ms into playback; that is
        // why the idle below adds 1000 ms.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.getUrl()), info);
        control.onPlayFromMediaId(MusicContentHelper.createMediaId(broken), queueExtras(null, broken));
        idle(LOADED + 1000);
        assertEquals(PlaybackStateCompat.STATE_ERROR, playbackState().getState());
        // The message holds the what code (MEDIA_ERROR_UNKNOWN, 1) followed by the extra code
        // (MEDIA_ERROR_IO, -1004) in parentheses.
        assertEquals("MediaPlayer error 1 (-1004)", playbackState().getErrorMessage().toString());
    }

    @Test
    public void metadataIsDebouncedAndTheLatestWins() {
        // Metadata is fed straight to the service's player callback to time the debounce. Changes
        // arrive 40 ms apart, and only the last one reaches the session, 100 ms after it arrived.
        PlaybackManager.Callback mirror = ReflectionHelpers.getField(service, "mPlayerCallback");
        idle(10);
        mirror.onMetadataChanged(FIRST.getMediaMetadata());
        idle(40);
        mirror.onMetadataChanged(SECOND.getMediaMetadata());
        idle(40);
        MediaMetadataCompat last = MusicContentHelper.parseTitleMetadata("ID", null, "A - Last");
        mirror.onMetadataChanged(last);
        // At 99 ms after the last change the session still has no metadata, and one more
        // millisecond publishes it.
        idle(99);
        assertNull(sessionMetadata());
        idle(1);
        assertEquals("Last", sessionTitle());
    }

    @Test
    public void audioSessionIdJoinsTheCarAndWearFlags() {
        // The audio session id must be in the session extras right after play, with no idle, next
        // to the wear skip slot flag.
        control.onPlay();
        Bundle extras = ReflectionHelpers.getField(service, "mSessionExtras");
        MediaPlayer player = ReflectionHelpers.getField(playbackManager(), "mPlayer");
        assertEquals(player.getAudioSessionId(), extras.getInt(MusicBrowserService.EXTRA_AUDIO_SESSION_ID));
        assertTrue(extras.getBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT"));
    }

    @Test
    public void destroyReleasesPlayerAndSession() {
        control.onPlay();
        idle(LOADED);
        MediaPlayer player = ReflectionHelpers.getField(playbackManager(), "mPlayer");
        controller.destroy();
        // Destroying the service must release the player (END state), deactivate the session and
        // mark the session's implementation as destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(session.isActive());
        assertTrue(ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(session, "mImpl"), "mDestroyed"));
    }

    private PlaybackManager playbackManager() {
        return ReflectionHelpers.getField(service, "mPlaybackManager");
    }

    /**
     * Records the queue titles that the player reports, passing every report on to the service.
     */
    private List<CharSequence> recordQueueTitles() {
        PlaybackManager manager = playbackManager();
        PlaybackManager.Callback mirror = ReflectionHelpers.getField(service, "mPlayerCallback");
        List<CharSequence> titles = new ArrayList<>();
        manager.setCallback((PlaybackManager.Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PlaybackManager.Callback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onQueueChanged")) {
                        titles.add((CharSequence) args[0]);
                    }
                    // Every call, onQueueChanged included, is still forwarded to the service's
                    // original callback, so playback behaves as it would without the recorder.
                    return method.invoke(mirror, args);
                }));
        return titles;
    }
}
