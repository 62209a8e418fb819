/*
 * Drives one MediaPlayer through a queue of session items. loadQueue stores the queue and metadata
 * map and plays an index, and playItem resets the player and prepares the item's media URI
 * asynchronously. onPrepared then starts or pauses according to the play-when-ready flag,
 * completion moves to the next item or stops, and errors lead to the error state. Every change
 * goes through setState, which builds a PlaybackStateCompat and hands it to the callback along
 * with the metadata, queue and audio session id.
 */
package ru.vellanix.apps.ultima.player;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Plays a queue through the framework's MediaPlayer and reports its state, metadata, queue and
 * audio session id to a callback.
 */
public final class PlaybackManager implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    // Step of fastForward() and rewind().
    private static final int SEEK_STEP_MILLIS = 10000;
    /**
     * Reported with every state, whether or not a queue is loaded.
     */
    private static final long SUPPORTED_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PREPARE
            | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE;

    public interface Callback {

        void onPlaybackStateChanged(@NonNull PlaybackStateCompat playbackState);

        void onMetadataChanged(@Nullable MediaMetadataCompat metadata);

        void onAudioSessionId(int audioSessionId);

        void onQueueChanged(@Nullable CharSequence title,
                            @NonNull List<MediaSessionCompat.QueueItem> queue);
    }

    private Callback mCallback;
    private MediaPlayer mPlayer;
    /**
     * Empty until loadQueue; mIndex stays -1 until an item is played, and start() and setState
     * test for that.
     */
    private List<MediaSessionCompat.QueueItem> mQueue = Collections.emptyList();
    private Map<String, MediaMetadataCompat> mMetadata = Collections.emptyMap();
    private int mIndex = -1;
    private boolean mRepeatEnabled;
    /**
     * True only between onPrepared and the next playItem, stop, release or error; every call that
     * needs a prepared player checks it.
     */
    private boolean mPrepared;
    /**
     * onPrepared reads this flag to choose between starting and pausing, so pause() during
     * buffering still ends in the paused state.
     */
    private boolean mPlayWhenReady;
    private int mState = PlaybackStateCompat.STATE_NONE;
    private String mErrorMessage;

    public void setCallback(@Nullable Callback callback) {
        mCallback = callback;
    }

    public void loadQueue(@Nullable CharSequence title,
                          @NonNull List<MediaSessionCompat.QueueItem> queue,
                          @NonNull Map<String, MediaMetadataCompat> metadata,
                          int index,
                          boolean playWhenReady) {
        // The queue is copied into a new ArrayList, while the metadata map is kept as passed in.
        mQueue = new ArrayList<>(queue);
        mMetadata = metadata;
        if (mCallback != null) {
            mCallback.onQueueChanged(title, mQueue);
        }
        playItem(index, playWhenReady);
    }

    /**
     * Resumes the current item.
     * @return false when no queue is loaded.
     */
    public boolean start() {
        if (mIndex < 0) {
            return false;
        }
        // A prepared player resumes at once. An item still buffering only gets the flag, and
        // onPrepared starts it. Otherwise, after stop() or an error, the current item is prepared
        // again from the start.
        if (mPrepared) {
            mPlayer.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        } else if (mState == PlaybackStateCompat.STATE_BUFFERING) {
            mPlayWhenReady = true;
        } else {
            playItem(mIndex, true);
        }
        return true;
    }

    public void pause() {
        mPlayWhenReady = false;
        // Without a prepared player only the flag changes, and the reported state stays as it was.
        if (mPrepared) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /**
     * Stops playback and keeps the queue, so start() prepares the current item again.
     */
    public void stop() {
        mPlayWhenReady = false;
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.reset();
        }
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    public void seekTo(int position) {
        if (mPrepared) {
            mPlayer.seekTo(position);
        }
    }

    public void fastForward() {
        if (mPrepared) {
            // Clamped to the duration: at 55000 ms of a 60000 ms track the target is min(65000,
            // 60000) = 60000.
            seekTo(Math.min(mPlayer.getCurrentPosition() + SEEK_STEP_MILLIS, mPlayer.getDuration()));
        }
    }

    public void rewind() {
        if (mPrepared) {
            // Clamped at zero: at 4000 ms the target is max(-6000, 0) = 0.
            seekTo(Math.max(mPlayer.getCurrentPosition() - SEEK_STEP_MILLIS, 0));
        }
    }

    public void skipToQueueItem(long queueItemId) {
        // Matches queue ids, not positions; an id not in the queue does nothing, and among
        // duplicate ids the first one wins.
        for (int i = 0; i < mQueue.size(); i++) {
            if (mQueue.get(i).getQueueId() == queueItemId) {
                playItem(i, true);
                return;
            }
        }
    }

    public void skipToNextQueueItem() {
        skipBy(1);
    }

    public void skipToPreviousQueueItem() {
        skipBy(-1);
    }

    public void setRepeatEnabled(boolean repeatEnabled) {
        mRepeatEnabled = repeatEnabled;
    }

    public void release() {
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mPrepared = true;
        if (mPlayWhenReady) {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        } else {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // With repeat on, the last item wraps to the first through skipBy.
        if (mIndex + 1 < mQueue.size() || mRepeatEnabled) {
            skipBy(1);
        } else {
            // The last item ended with repeat off.
            stop();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // Reports the new position.
        setState(mState);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        reportError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Plays the item step places away. Past either end it wraps around with repeat on, and does
     * nothing with repeat off.
     */
    private void skipBy(int step) {
        int target = mIndex + step;
        if (target < 0 || target >= mQueue.size()) {
            if (!mRepeatEnabled || mQueue.isEmpty()) {
                return;
            }
            // Adding the size first keeps the remainder non-negative. With 3 items, index 2 and
            // step 1 give (3 + 3) % 3 = 0, and index 0 and step -1 give (-1 + 3) % 3 = 2.
            target = (target + mQueue.size()) % mQueue.size();
        }
        playItem(target, true);
    }

    private void playItem(int index, boolean playWhenReady) {
        mIndex = index;
        mPlayWhenReady = playWhenReady;
        mPrepared = false;
        // Metadata is reported before preparing, so listeners see the new item while it buffers.
        MediaMetadataCompat metadata = getItemMetadata(mQueue.get(index));
        if (mCallback != null) {
            mCallback.onMetadataChanged(metadata);
        }
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            // The audio session id is reported only here, once for each MediaPlayer created.
            if (mCallback != null) {
                mCallback.onAudioSessionId(mPlayer.getAudioSessionId());
            }
        }
        mPlayer.reset();
        try {
            mPlayer.setDataSource(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            mPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException | RuntimeException e) {
            reportError(e.getMessage());
        }
    }

    @NonNull
    private MediaMetadataCompat getItemMetadata(@NonNull MediaSessionCompat.QueueItem item) {
        MediaDescriptionCompat description = item.getDescription();
        // Prefers the map passed to loadQueue, keyed by media id. Otherwise it builds metadata
        // from the description's id, URI and title, and a null title passes on as null rather than
        // the text "null".
        MediaMetadataCompat metadata = mMetadata.get(description.getMediaId());
        if (metadata != null) {
            return metadata;
        }
        return MusicContentHelper.parseTitleMetadata(description.getMediaId(),
                description.getMediaUri(),
                Objects.toString(description.getTitle(), null));
    }

    private void reportError(String message) {
        mPrepared = false;
        mErrorMessage = message;
        setState(PlaybackStateCompat.STATE_ERROR);
    }

    private void setState(int state) {
        mState = state;
        if (mCallback == null) {
            return;
        }
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(SUPPORTED_ACTIONS)
                .setState(state, mPrepared ? mPlayer.getCurrentPosition() : 0,
                        state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f);
        if (mIndex >= 0) {
            builder.setActiveQueueItemId(mQueue.get(mIndex).getQueueId());
        }
        if (state == PlaybackStateCompat.STATE_ERROR) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, mErrorMessage);
        }
        mCallback.onPlaybackStateChanged(builder.build());
    }
}
