/*
 * Checks the helpers around media ids and metadata under Robolectric. It covers splitting an
 * artist and title string into metadata, building and matching media ids, the live checks, the
 * last-hour browse item, reading metadata from extras and an Audio parcel round trip.
 */
package ru.vellanix.apps.ultima.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import ru.vellanix.apps.ultima.model.entity.Audio;

@RunWith(RobolectricTestRunner.class)
public class MusicContentHelperTest {

    /**
     * Builds a queue item whose description carries only a media id, which is enough for the
     * id-based lookups below.
     */
    private static MediaSessionCompat.QueueItem item(String mediaId, long id) {
        return new MediaSessionCompat.QueueItem(
                new MediaDescriptionCompat.Builder().setMediaId(mediaId).build(), id);
    }

    @Test
    public void titleSplitsOnlyOnSpacedHyphen() {
        // The split happens only at the first space-hyphen-space. "Artist - Song - Live" gives
        // artist and album artist "Artist" and title "Song - Live", and the URI is stored as its
        // string.
        MediaMetadataCompat split = MusicContentHelper.parseTitleMetadata("ID", Uri.parse("http://a/b"),
                "Artist - Song - Live");
        assertEquals("Artist", split.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Artist", split.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST));
        assertEquals("Song - Live", split.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("http://a/b", split.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));

        // "AC-DC" has no spaced hyphen, so it stays the title with no artist. A null media id
        // still adds its key, while a null URI adds none.
        MediaMetadataCompat whole = MusicContentHelper.parseTitleMetadata(null, null, "AC-DC");
        assertEquals("AC-DC", whole.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertNull(whole.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertTrue(whole.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertFalse(whole.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));

        // An empty part before the separator gives an empty artist, and an empty title string adds
        // no title key at all.
        assertEquals("", MusicContentHelper.parseTitleMetadata("ID", null, " - Song")
                .getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertFalse(MusicContentHelper.parseTitleMetadata("ID", null, "")
                .containsKey(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void mediaIdsQueueSearchAndLiveChecks() {
        Audio audio = new Audio(42, "A", "B", "http://a/b");
        // The id joins a fixed prefix with the Audio's id, artist and title, separated by
        // underscores, and Audio.getMediaMetadata uses the same id.
        assertEquals("ID_AUDIO_42_A_B", MusicContentHelper.createMediaId(audio));
        assertEquals("ID_AUDIO_42_A_B", audio.getMediaMetadata().getDescription().getMediaId());

        List<MediaSessionCompat.QueueItem> queue =
                Arrays.asList(item("X", 1), item(null, 2), item("X", 3));
        // Returns the first match, so the duplicate at index 2 is ignored; a null id matches the
        // item without one, and -1 means absent.
        assertEquals(0, MusicContentHelper.findQueueItemIndex(queue, "X"));
        assertEquals(1, MusicContentHelper.findQueueItemIndex(queue, null));
        assertEquals(-1, MusicContentHelper.findQueueItemIndex(queue, "Y"));

        // isLive accepts a media id, a browser item or a queue item, and answers false for null.
        assertTrue(MusicContentHelper.isLive(MusicContentHelper.MEDIA_ID_LIVE));
        assertFalse(MusicContentHelper.isLive((String) null));
        assertTrue(MusicContentHelper.isLive(MusicContentHelper.MEDIA_ITEM_LIVE));
        assertFalse(MusicContentHelper.isLive((MediaBrowserCompat.MediaItem) null));
        assertTrue(MusicContentHelper.isLive(item(MusicContentHelper.MEDIA_ID_LIVE, 1)));
        assertFalse(MusicContentHelper.isLive(item("X", 1)));
        assertNull(MusicContentHelper.getMediaId(null));

        MediaBrowserCompat.MediaItem lastHour = MusicContentHelper
                .createPlayedSongsLastHourItemForBrowser(RuntimeEnvironment.getApplication());
        assertTrue(lastHour.isBrowsable());
        assertEquals("Played in the last hour", lastHour.getDescription().getTitle().toString());
    }

    @Test
    public void metadataFromExtrasOnlyWhenOfThatType() {
        // Only a MediaMetadataCompat under the key comes back, as the same instance. A null
        // bundle, or a value of another Parcelable type, gives null.
        assertNull(MusicBrowserService.getMediaMetadata(null));
        Bundle extras = new Bundle();
        extras.putParcelable(MusicBrowserService.EXTRA_MEDIA_METADATA, Uri.parse("http://a/b"));
        assertNull(MusicBrowserService.getMediaMetadata(extras));
        extras.putParcelable(MusicBrowserService.EXTRA_MEDIA_METADATA,
                MusicContentHelper.MEDIA_METADATA_LIVE);
        assertSame(MusicContentHelper.MEDIA_METADATA_LIVE, MusicBrowserService.getMediaMetadata(extras));
    }

    @Test
    public void audioSurvivesAParcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name before the fields, and readParcelable uses the
        // given class loader to find Audio.CREATOR.
        parcel.writeParcelable(new Audio(7, "Artist", "Title", "http://a/7"), 0);
        parcel.setDataPosition(0);
        Audio copy = parcel.readParcelable(Audio.class.getClassLoader());
        parcel.recycle();
        assertEquals(7, copy.getId());
        // The rebuilt media id checks the id, artist and title in one comparison.
        assertEquals("ID_AUDIO_7_Artist_Title", MusicContentHelper.createMediaId(copy));
        assertEquals("http://a/7", copy.getUrl());
    }
}
