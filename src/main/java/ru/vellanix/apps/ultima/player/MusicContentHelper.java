package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Audio;

/**
 * Media ids, fixed live-stream entries and helpers that build metadata and browser items.
 */
public final class MusicContentHelper {

    public static final String MEDIA_ID_ROOT = "ID_ROOT";
    public static final String MEDIA_ID_LIVE = "ID_LIVE_STREAM";
    public static final String MEDIA_ID_PLAYED_SONGS_LAST_HOUR = "ID_PLAYED_SONGS_LAST_HOUR";

    /**
     * Audio media id pattern: {prefix}_{id}_{artist}_{title}.
     */
    public static final String MEDIA_ID_AUDIO_PREFIX = "ID_AUDIO";
    /**
     * For id 42, artist "A" and title "B" this gives "ID_AUDIO_42_A_B". Artist and title go in
     * unescaped, so any underscores in them look like separators.
     */
    private static final String MEDIA_ID_AUDIO_FORMAT = "%s_%d_%s_%s";

    /**
     * Holds only a media id and a URI, with no title.
     */
    public static final MediaMetadataCompat MEDIA_METADATA_LIVE = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, MEDIA_ID_LIVE)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                    "http://stream.example/live")
            .build();

    public static final MediaBrowserCompat.MediaItem MEDIA_ITEM_LIVE
            = new MediaBrowserCompat.MediaItem(MEDIA_METADATA_LIVE.getDescription(),
            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

    ///////////////////////////////////////////////////////////////////////////
    //  Constructor
    ///////////////////////////////////////////////////////////////////////////

    private MusicContentHelper() {
        // Also throws when the constructor is reached through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Public API
    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    public static MediaBrowserCompat.MediaItem createLiveMediaItemForBrowser(@NonNull Context context) {
        // Built on each call because the title comes from context resources and follows the
        // current locale.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_LIVE)
                .setMediaUri(Uri.parse("http://stream.example/live"))
                .setTitle(context.getString(R.string.live_stream_title))
                .build();
        return new MediaBrowserCompat.MediaItem(description,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    @Nullable
    public static MediaBrowserCompat.MediaItem createPlayedSongsLastHourItemForBrowser(
            @NonNull Context context) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ID_PLAYED_SONGS_LAST_HOUR)
                .setTitle(context.getString(R.string.played_songs_last_hour_title))
                .build();
        // Browsable, so clients request its children through onLoadChildren with this id.
        return new MediaBrowserCompat.MediaItem(description,
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Find audio in given queueItems by mediaId, and return index of it. If it could not be
     * found, -1 returned.
     * @param queueItems queue of a player.
     * @param mediaId mediaId of audio that is looked for.
     * @return index of audio in queue if it's found, otherwise -1.
     */
    public static int findQueueItemIndex(@NonNull List<MediaSessionCompat.QueueItem> queueItems,
                                         String mediaId) {
        // First match wins, and an empty list gives -1. TextUtils.equals treats two nulls as
        // equal, so a null mediaId matches the first item without a media id.
        int size = queueItems.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(queueItems.get(i).getDescription().getMediaId(), mediaId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Build metadata from available information. A title like 'artist - title' is split into
     * artist and title; otherwise the whole string is set as title.
     * @param mediaId mediaId of sound.
     * @param mediaUri uri of sound.
     * @param title title that may contain artist and title within it.
     * @return Metadata of given information.
     */
    @NonNull
    public static MediaMetadataCompat parseTitleMetadata(@Nullable String mediaId,
                                                         @Nullable Uri mediaUri,
                                                         @Nullable String title) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if (!TextUtils.isEmpty(title)) {
            // Splits only at the first hyphen with one space on each side. "AC-DC" stays whole.
            // "Artist - Song - Live" gives the title "Song - Live". " - Song" gives an empty
            // artist.
            String[] split = title.split("[ ]\\-[ ]", 2);
            if (split.length > 1) {
                // this title has artist and song title mixed, separated by " - ".
                String artist = split[0];
                String songTitle = split[1];
                builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle);
            } else {
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            }
        }

        // The media id is always put, even when null.
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);
        if (mediaUri != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, String.valueOf(mediaUri));
        }

        return builder.build();
    }

    /**
     * Helper for creating {@link MediaMetadataCompat} mediaId.
     * @param audio for which mediaId should create.
     * @return mediaId of given {@code audio}.
     */
    public static @NonNull String createMediaId(@NonNull Audio audio) {
        // Locale.ENGLISH keeps the id in ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, MEDIA_ID_AUDIO_FORMAT, MEDIA_ID_AUDIO_PREFIX,
                audio.getId(), audio.getArtist(), audio.getTitle());
    }

    /**
     * Helper for checking whether mediaId is same to live streaming mediaId or not.
     * @param mediaId for which we perform check.
     * @return true if mediaId is live streaming's mediaId, false otherwise.
     */
    public static boolean isLive(@Nullable String mediaId) {
        // Null gives false.
        return MEDIA_ID_LIVE.equals(mediaId);
    }

    /**
     * Helper for checking whether media item is same to live streaming mediaItem or not.
     * @param mediaItem for which we perform check.
     * @return true if mediaItem is live streaming's mediaItem, false otherwise.
     */
    public static boolean isLive(@Nullable MediaBrowserCompat.MediaItem mediaItem) {
        return mediaItem != null && isLive(mediaItem.getMediaId());
    }

    /**
     * Helper for checking whether media queueItem is same to live streaming mediaItem or not.
     * @param queueItem for which we perform check.
     * @return true if queueItem is live streaming's queueItem, false otherwise.
     */
    public static boolean isLive(@Nullable MediaSessionCompat.QueueItem queueItem) {
        return queueItem != null && isLive(queueItem.getDescription().getMediaId());
    }

    /**
     * Get mediaId of current audio from controller.
     * @param controller which has information about current audio.
     * @return mediaId of current audio, or null if there is no controller or metadata.
     */
    public static @Nullable String getMediaId(@Nullable MediaControllerCompat controller) {
        // Null when there is no controller or no metadata; the media id inside the metadata may
        // itself be null.
        return controller != null && controller.getMetadata() != null
                ? controller.getMetadata()
                .getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                : null;
    }
}
