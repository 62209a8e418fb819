/*
 * Holds one queued track's id, artist, title and stream URL as immutable fields. It writes them to
 * a Parcel and reads them back through CREATOR, and turns them into MediaMetadataCompat for the
 * media session.
 */
package ru.vellanix.apps.ultima.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaMetadataCompat;

import ru.vellanix.apps.ultima.player.MusicContentHelper;

/**
 * An audio of a playing queue. It travels to the music service in a bundle, so it is Parcelable.
 */
public final class Audio implements Parcelable {

    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads run in the order id, artist,
            // title, url. That order must match both writeToParcel and the constructor's parameter
            // order.
            return new Audio(in.readLong(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    private final long mId;
    private final String mArtist;
    private final String mTitle;
    private final String mUrl;

    public Audio(long id, String artist, String title, String url) {
        mId = id;
        mArtist = artist;
        mTitle = title;
        mUrl = url;
    }

    public long getId() {
        return mId;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The media id comes from MusicContentHelper.createMediaId; for id 42, artist A and title B it
     * is ID_AUDIO_42_A_B. The URL goes under the media URI key, the key PlaybackManager.playItem
     * passes to MediaPlayer.setDataSource.
     */
    @NonNull
    public MediaMetadataCompat getMediaMetadata() {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        MusicContentHelper.createMediaId(this))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mUrl)
                .build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mArtist);
        dest.writeString(mTitle);
        dest.writeString(mUrl);
    }
}
