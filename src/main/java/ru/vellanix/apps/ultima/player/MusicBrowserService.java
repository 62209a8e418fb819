/*
 * Runs a media browser service that owns a MediaSessionCompat, forwards the session's transport
 * controls to a PlaybackManager, and copies the manager's playback state, metadata, queue and
 * audio session id back onto the session. onCreate must run first, because both callback objects
 * dereference the session, manager, router and notification fields it fills in. Metadata goes
 * through a Handler with a short delay, so a burst of changes ends in one setMetadata call. The
 * Handler keeps its own session reference, which onCreate sets and onDestroy clears by message.
 * Browsing is offered only to callers the package validator accepts, and the root's one child is
 * the live stream.
 */
package ru.vellanix.apps.ultima.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.Audio;
import ru.vellanix.apps.ultima.router.FragmentType;
import ru.vellanix.apps.ultima.router.ScreenSwitcher;
import ru.vellanix.apps.ultima.screen.PlayerActivity;
import ru.vellanix.apps.ultima.utils.SafeLog;

public final class MusicBrowserService extends MediaBrowserServiceCompat {

    private static final String LOG_TAG = "MusicService";
    private static final String MEDIA_SESSION_TAG = "ru.aalab.app.luxmusic";

    /**
     * Key under which the audio session id is published in the session extras, next to the car and
     * wearable reservation flags put there in onCreate.
     */
    public static final String EXTRA_AUDIO_SESSION_ID = "ru.aalab.app.luxmusic.AUDIO_SESSION_ID";
    // Extra for passing list of audios to build the playing queue from.
    public static final String EXTRA_MEDIA_QUEUE_AUDIOS =
            "ru.aalab.app.luxmusic.MEDIA_QUEUE_AUDIOS";
    // Extra for passing playing queue title.
    public static final String EXTRA_MEDIA_QUEUE_TITLE =
            "ru.aalab.app.luxmusic.MEDIA_QUEUE_TITLE";
    // Extra for passing MediaMetadata of the audio to play.
    public static final String EXTRA_MEDIA_METADATA="ru.aalab.app.luxmusic.MEDIA_METADATA";

    // Session extras asking car clients to always reserve space for these actions.
    private static final String CAR_SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String CAR_SLOT_RESERVATION_SKIP_TO_PREV =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    private static final String CAR_SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";

    /**
     * Delay before queued metadata is applied; a newer update inside this window replaces the
     * pending one.
     */
    private static final long SET_MEDIA_METADATA_TIME_MILLIS = 100;
    private static final int REQUEST_CODE_SESSION_ACTIVITY = 77;
    /**
     * Message codes handled by ServiceHandler: one hands over (or clears) the session, the other
     * applies metadata.
     */
    private static final int MESSAGE_SET_MEDIA_SESSION = 1;
    private static final int MESSAGE_SET_MEDIA_METADATA = 2;

    /**
     * Created during field initialization, so it binds to the looper of the thread that constructs
     * the service.
     */
    private final Handler mServiceHandler = new ServiceHandler();
    /**
     * One bundle is reused for every setExtras call, so adding the audio session id later keeps
     * the reservation flags set in onCreate.
     */
    private final Bundle mSessionExtras = new Bundle();

    private MediaSessionCompat mMediaSession;
    private PlayerCommandRouter mCommandRouter;
    private PlaybackManager mPlaybackManager;
    private MusicNotificationManager mNotificationManager;
    private PackageValidator mPackageValidator;
    private AnalyticsManager mAnalyticsManager;

    private PlayerSleepTimer mPlayerSleepTimer;

    private final PlaybackManager.Callback mPlayerCallback = new PlaybackManager.Callback() {

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat playbackState) {
            // The session is activated on the first state change, so controllers and media buttons
            // see it only once playback has reported something.
            if (!mMediaSession.isActive()) {
                mMediaSession.setActive(true);
            }
            final int state = playbackState.getState();
            // Starting the service while playing or paused makes it a started service, so it
            // outlives browser clients unbinding; any throwable from the start is logged and
            // ignored.
            if (state == PlaybackStateCompat.STATE_PLAYING
                    || state == PlaybackStateCompat.STATE_PAUSED) {
                try {
                    startService(new Intent(getApplicationContext(), MusicBrowserService.class));
                } catch (Throwable t) {
                    SafeLog.log(t);
                }
            }

            // Null when the notification manager's constructor threw in onCreate; state is still
            // pushed to the session below.
            if (mNotificationManager != null) {
                // Playing keeps the service in the foreground, STATE_NONE leaves foreground and
                // removes the notification, and other states on Lollipop and later leave
                // foreground but keep the notification; below Lollipop those other states change
                // nothing.
                if (ControllerUtility.isPlayingState(state)) {
                    mNotificationManager.startForeground();
                } else if (state == PlaybackStateCompat.STATE_NONE) {
                    mNotificationManager.stopForeground(true);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mNotificationManager.stopForeground(false);
                }
            }

            mMediaSession.setPlaybackState(playbackState);
        }

        @Override
        public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            // Any pending metadata is dropped first, so changes 40 ms apart give a single
            // setMetadata with the second value, about 100 ms after it.
            mServiceHandler.removeMessages(MESSAGE_SET_MEDIA_METADATA);
            Message message = mServiceHandler.obtainMessage(MESSAGE_SET_MEDIA_METADATA, metadata);
            mServiceHandler.sendMessageDelayed(message, SET_MEDIA_METADATA_TIME_MILLIS);
        }

        @Override
        public void onAudioSessionId(int audioSessionId) {
            // The id is added to the shared bundle and the whole bundle is re-sent, since
            // setExtras replaces the session's extras.
            mSessionExtras.putInt(EXTRA_AUDIO_SESSION_ID, audioSessionId);
            mMediaSession.setExtras(mSessionExtras);
        }

        @Override
        public void onQueueChanged(@Nullable CharSequence title,
                                   @NonNull List<MediaSessionCompat.QueueItem> queue) {
            MediaControllerCompat controller = mMediaSession.getController();
            // The title is re-sent only when it differs from the controller's current one;
            // TextUtils.equals treats two nulls as equal.
            if (controller == null || !TextUtils.equals(controller.getQueueTitle(), title)) {
                mMediaSession.setQueueTitle(title);
            }
            mMediaSession.setQueue(queue);
        }
    };

    private final MediaSessionCompat.Callback mSessionCallback
            = new MediaSessionCompat.Callback() {
        @Override
        public void onPrepare() {
            // With playWhenReady false, performStart never tries to resume and always loads the
            // live stream without playing it.
            performStart(false);
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            performStart(mediaId, extras, false);
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            performSearch(query, extras, false);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
        }

        @Override
        public void onPlay() {
            performStart(true);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            performStart(mediaId, extras, true);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            performSearch(query, extras, true);
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
        }

        @Override
        public void onPause() {
            mPlaybackManager.pause();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            mPlaybackManager.skipToQueueItem(id);
        }

        @Override
        public void onSkipToNext() {
            mPlaybackManager.skipToNextQueueItem();
        }

        @Override
        public void onSkipToPrevious() {
            mPlaybackManager.skipToPreviousQueueItem();
        }

        @Override
        public void onFastForward() {
            mPlaybackManager.fastForward();
        }

        @Override
        public void onRewind() {
            mPlaybackManager.rewind();
        }

        @Override
        public void onStop() {
            mPlaybackManager.stop();
            // All pending handler messages are removed so a delayed metadata message cannot refill
            // the session after it is cleared on the next line.
            mServiceHandler.removeCallbacksAndMessages(null);
            mMediaSession.setMetadata(null);
            if (mMediaSession.isActive()) {
                mMediaSession.setActive(false);
            }
            // Ends the started state; the service is destroyed once no browser clients remain
            // bound.
            stopSelf();
        }

        @Override
        public void onSeekTo(long position) {
            // The manager takes positions as int, so the long from the session is narrowed.
            mPlaybackManager.seekTo((int) position);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            mCommandRouter.onCommand(command, extras, cb);
        }

        @Override
        public void onSetRating(RatingCompat rating) {
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            // update remote controller with new repeat mode.
            mMediaSession.setRepeatMode(repeatMode);
            // Any mode other than REPEAT_MODE_NONE, one or all, turns repeat on, since the manager
            // takes only on or off.
            mPlaybackManager.setRepeatEnabled(repeatMode != PlaybackStateCompat.REPEAT_MODE_NONE);
        }

        ///////////////////////////////////////////////////////////////////////////
        // Private Utility
        ///////////////////////////////////////////////////////////////////////////

        /**
         * Starts the current playback, or loads the live stream if only preparing or if starting
         * fails.
         */
        private void performStart(boolean playWhenReady) {
            // Resuming is tried only when playWhenReady is true; otherwise, or when start returns
            // false, the live stream is loaded with null extras, so default live metadata and a
            // null queue title are used.
            if (!playWhenReady || !mPlaybackManager.start()) {
                // Fall back to the live stream.
                performStart(MusicContentHelper.MEDIA_ID_LIVE, null, playWhenReady);
            }
        }

        private void performStart(String mediaId, Bundle extras, boolean playWhenReady) {
            // Metadata passed in extras, if any.
            MediaMetadataCompat metadata = getMediaMetadata(extras);
            // Live gets a one-item queue with item id Long.MIN_VALUE and a metadata map keyed by
            // the live media id, loaded at index 0.
            if (MusicContentHelper.isLive(mediaId)) {
                if (metadata == null) {
                    // default metadata will be used in case metadata in extras is null
                    metadata = MusicContentHelper.MEDIA_METADATA_LIVE;
                }
                List<MediaSessionCompat.QueueItem> queue = Collections
                        .singletonList(new MediaSessionCompat.QueueItem(
                                metadata.getDescription(),
                                Long.MIN_VALUE)
                        );
                Map<String, MediaMetadataCompat> metadataHashMap = Collections
                        .singletonMap(MusicContentHelper.MEDIA_ID_LIVE, metadata);
                mPlaybackManager.loadQueue(getQueueTitle(extras), queue, metadataHashMap, 0,
                        playWhenReady);
            } else {
                // Build the queue from the audios in extras and look for the audio in it; if it's
                // not present, use metadata from extras; otherwise, do nothing.
                List<Audio> audios = getQueueAudios(extras);
                ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
                Map<String, MediaMetadataCompat> metadataHashMap = new ArrayMap<>();
                // For audios A and B with media ids a and b and a requested id of b, the queue is
                // [A, B] and index is 1.
                if (audios != null && audios.size() > 0) {
                    queue.ensureCapacity(audios.size());
                    for (Audio audio : audios) {
                        MediaMetadataCompat itemMetadata = audio.getMediaMetadata();
                        queue.add(new MediaSessionCompat.QueueItem(itemMetadata.getDescription(),
                                audio.getId()));
                        // Keyed by the description's media id; when two audios share an id, the
                        // later one's metadata wins in the map while the queue keeps both items.
                        metadataHashMap.put(itemMetadata.getDescription().getMediaId(),
                                itemMetadata);
                    }
                }
                // Metadata from extras is used only when the audio list has none for this id, so
                // the list's metadata takes precedence.
                if (!metadataHashMap.containsKey(mediaId) && metadata != null) {
                    metadataHashMap.put(mediaId, metadata);
                }
                // Returns the first matching position, or -1 when no item has this media id.
                int index = MusicContentHelper.findQueueItemIndex(queue, mediaId);
                // A requested id x missing from [A, B] with metadata present turns the queue into
                // [X, A, B] at index 0; missing without metadata leaves index at -1 and nothing is
                // loaded.
                if (index < 0 && metadata != null) {
                    // Audio not found in queue, put it at the head of the queue.
                    queue.add(0, new MediaSessionCompat.QueueItem(metadata.getDescription(),
                            Long.MIN_VALUE));
                    index = 0;
                }
                if (index >= 0) {
                    mPlaybackManager.loadQueue(getQueueTitle(extras), queue, metadataHashMap, index,
                            playWhenReady);
                }
            }
        }

        private void performSearch(String query, Bundle extras, boolean playWhenReady) {
            // The query and the playWhenReady flag reach only log, whose body is empty; every
            // search call resumes or falls back exactly as onPlay does.
            log("process from search {" + query + "} play when ready " + playWhenReady);
            onPlay();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Service Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate() {
        super.onCreate();
        log("create service");

        MusicServiceComponentsFactory componentsFactory
                = new MusicServiceComponentsFactory(this);

        mCommandRouter = componentsFactory.createPlayerCommandRouter();

        ComponentName mbrComponent =
                new ComponentName(this, MediaButtonReceiver.class);
        Context context = new ContextThemeWrapper(this, R.style.MainActivityTheme);
        // The session is tied to the MediaButtonReceiver component, and the explicit broadcast
        // PendingIntent below targets the same receiver.
        mMediaSession = new MediaSessionCompat(context, MEDIA_SESSION_TAG, mbrComponent, null);
        // The token has to be set here so MediaBrowserServiceCompat can hand it to connecting
        // browser clients.
        setSessionToken(mMediaSession.getSessionToken());
        Intent mediaButtonIntent = new Intent();
        mediaButtonIntent.setComponent(mbrComponent);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mMediaSession.setMediaButtonReceiver(mbrIntent);
        mMediaSession.setCallback(mSessionCallback);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        PendingIntent sessionActivityPendingIntent = createSessionPendingIntent();
        mMediaSession.setSessionActivity(sessionActivityPendingIntent);
        // Clearing first keeps values left in the bundle out of the extras; the keys ask car and
        // wearable clients to keep room for skip and queue actions.
        mSessionExtras.clear();
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_SKIP_TO_NEXT, true);
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_SKIP_TO_PREV, true);
        mSessionExtras.putBoolean(CAR_SLOT_RESERVATION_QUEUE, true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME", true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", true);
        mSessionExtras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", true);
        mMediaSession.setExtras(mSessionExtras);
        // Sent before the playback callback is registered, so the handler has the session before
        // any metadata message the manager can trigger.
        mServiceHandler.obtainMessage(MESSAGE_SET_MEDIA_SESSION, mMediaSession)
                .sendToTarget();

        mPlaybackManager = componentsFactory.getPlaybackManager();
        mPlaybackManager.setCallback(mPlayerCallback);

        // A RemoteException leaves the notification manager null; the playback callback checks for
        // that before every use.
        try {
            mNotificationManager = new MusicNotificationManager(this,
                    sessionActivityPendingIntent);
        } catch (RemoteException e) {
            SafeLog.log(e);
        }

        mPackageValidator = new PackageValidator(this);
        mAnalyticsManager = new AnalyticsManager(this);
        mPlayerSleepTimer = componentsFactory.getSleepTimer();
    }

    @Override
    public void onDestroy() {
        log("destroy service");
        // Pending messages are dropped, then an empty session message nulls the handler's
        // reference, and the playback callback is detached before release so nothing reaches the
        // released session.
        mPlayerSleepTimer.release();
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.sendEmptyMessage(MESSAGE_SET_MEDIA_SESSION);
        if (mNotificationManager != null) {
            mNotificationManager.stopForeground(true);
            mNotificationManager = null;
        }
        mPlaybackManager.setCallback(null);
        mPlaybackManager.release();
        mMediaSession.setActive(false);
        mMediaSession.release();
        mPlaybackManager = null;
        mPackageValidator = null;
        mAnalyticsManager = null;
        mCommandRouter = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // The intent is null when the system restarts the service; otherwise media button intents
        // are dispatched to the session callback.
        if (startIntent != null) {
            MediaButtonReceiver.handleIntent(mMediaSession, startIntent);
        }

        // After being killed the service is not recreated until something starts or binds it
        // again.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String packageName,
                                 int uid,
                                 @Nullable Bundle rootHints) {
        // A null root refuses the connection, so rejected callers cannot browse.
        if (mPackageValidator.isCallerAllowed(this, packageName, uid)) {
            return new BrowserRoot(MusicContentHelper.MEDIA_ID_ROOT, null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The root lists only the live stream; unknown ids and the played-songs-last-hour id,
        // for which no history is kept, get an empty list.
        if (MusicContentHelper.MEDIA_ID_ROOT.equals(parentId)) {
            // Room for two items is reserved, but only the live item is added.
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>(2);
            mediaItems.add(MusicContentHelper.createLiveMediaItemForBrowser(MusicBrowserService.this));
            result.sendResult(mediaItems);
        } else {
            result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Utility
    ///////////////////////////////////////////////////////////////////////////

    @NonNull
    private PendingIntent createSessionPendingIntent() {
        final Context applicationContext = getApplicationContext();
        // Opens PlayerActivity on the player fragment; FLAG_UPDATE_CURRENT replaces the extras of
        // an existing PendingIntent with the same request code.
        return PendingIntent.getActivity(
                applicationContext,
                REQUEST_CODE_SESSION_ACTIVITY,
                ScreenSwitcher.createFragmentIntent(
                        applicationContext,
                        PlayerActivity.class,
                        FragmentType.PLAYER,
                        1
                ),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * The body is empty, so every message passed here is discarded.
     */
    private static void log(String toLog) {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Static Utility
    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    private static List<Audio> getQueueAudios(@Nullable Bundle extras) {
        if (extras != null) {
            // Returns null when the key is absent; otherwise the stored list of Audio parcelables.
            return extras.getParcelableArrayList(EXTRA_MEDIA_QUEUE_AUDIOS);
        }
        return null;
    }

    @Nullable
    private static CharSequence getQueueTitle(@Nullable Bundle extras) {
        if (extras != null) {
            return extras.getCharSequence(EXTRA_MEDIA_QUEUE_TITLE);
        }
        return null;
    }

    @Nullable
    public static MediaMetadataCompat getMediaMetadata(@Nullable Bundle extras) {
        if (extras != null) {
            // The class loader is set so the MediaMetadataCompat parcelable can be unmarshalled; a
            // value of another type under the key yields null.
            extras.setClassLoader(MediaMetadataCompat.class.getClassLoader());
            Parcelable parcelable = extras.getParcelable(EXTRA_MEDIA_METADATA);
            if (parcelable instanceof MediaMetadataCompat) {
                return (MediaMetadataCompat) parcelable;
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Inner Classes
    ///////////////////////////////////////////////////////////////////////////

    private final static class ServiceHandler extends Handler {

        /**
         * Static handler class has no access to the outer field, so it keeps its own reference,
         * set and cleared only by messages.
         */
        private MediaSessionCompat mMediaSession;

        private ServiceHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null obj from onDestroy's empty message clears the reference, so later metadata
            // messages are ignored.
            if (msg.what == MESSAGE_SET_MEDIA_SESSION) {
                // capture media session.
                mMediaSession = (MediaSessionCompat) msg.obj;
            } else if (msg.what == MESSAGE_SET_MEDIA_METADATA) {
                // set metadata to media session.
                if (mMediaSession != null) {
                    // The obj may be null, which clears the session's metadata.
                    mMediaSession.setMetadata((MediaMetadataCompat) msg.obj);
                }
            }
        }
    }
}
