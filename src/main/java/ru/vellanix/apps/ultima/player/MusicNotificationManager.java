/*
 * Keeps one media-style playback notification in step with the service's media session. The
 * constructor attaches a MediaControllerCompat to the session token and registers itself for that
 * controller's callbacks. Once startForeground marks the notification shown, every playback state
 * or metadata change rebuilds and reposts it. stopForeground either keeps it posted and updating,
 * or removes it and stops updates. Each rebuild reads play or pause from the controller's state
 * and the title and text from the last metadata received.
 */
package ru.vellanix.apps.ultima.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import ru.vellanix.apps.ultima.R;

/**
 * Shows the playback notification of {@link MusicBrowserService} and moves the service in and out
 * of the foreground. It follows the session, so a shown notification is updated on every playback
 * state or metadata change.
 */
public final class MusicNotificationManager extends MediaControllerCompat.Callback {

    /**
     * One id serves the foreground notification and every repost, so notify() replaces it rather
     * than adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "ru.vellanix.apps.ultima.PLAYBACK";

    private final MusicBrowserService mService;
    private final PendingIntent mContentIntent;
    private final MediaControllerCompat mController;
    private final NotificationManager mNotificationManager;
    /**
     * Null until the first onMetadataChanged; until then the notification has no title or text.
     */
    private MediaMetadataCompat mMetadata;
    /**
     * True while this class keeps the notification posted; update() reposts only then.
     */
    private boolean mShown;

    public MusicNotificationManager(MusicBrowserService service, PendingIntent contentIntent)
            throws RemoteException {
        mService = service;
        mContentIntent = contentIntent;
        mController = new MediaControllerCompat(service, service.getSessionToken());
        mController.registerCallback(this);
        mNotificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; low importance posts the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.notification_channel_playback),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void startForeground() {
        // Set here so that later state and metadata changes repost the notification.
        mShown = true;
        mService.startForeground(NOTIFICATION_ID, buildNotification());
    }

    public void stopForeground(boolean removeNotification) {
        mService.stopForeground(removeNotification);
        if (removeNotification) {
            // A notification left by an earlier stopForeground(false) is no longer the service's.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
        // With false the notification stays posted and keeps updating, and update() reposts it
        // with the current state. With true it is cancelled, mShown turns false and update() does
        // nothing.
        mShown = mShown && !removeNotification;
        update();
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        update();
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        mMetadata = metadata;
        update();
    }

    private void update() {
        if (mShown) {
            mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        PlaybackStateCompat state = mController.getPlaybackState();
        // A missing state counts as not playing, so the middle button then offers Play.
        boolean playing = state != null && ControllerUtility.isPlayingState(state.getState());
        // Actions are added in the order previous, play or pause, next, and
        // setShowActionsInCompactView(0, 1, 2) picks them by those indices. Dismissing the
        // notification sends a stop media button event.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(mContentIntent)
                .setDeleteIntent(action(PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous,
                        mService.getString(R.string.action_previous),
                        action(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play,
                        mService.getString(playing ? R.string.action_pause : R.string.action_play),
                        action(playing ? PlaybackStateCompat.ACTION_PAUSE
                                : PlaybackStateCompat.ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next,
                        mService.getString(R.string.action_next),
                        action(PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mService.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        if (mMetadata != null) {
            MediaDescriptionCompat description = mMetadata.getDescription();
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle());
        }
        return builder.build();
    }

    /**
     * Wraps the given PlaybackStateCompat action in a media button PendingIntent built by
     * MediaButtonReceiver.
     */
    private PendingIntent action(long action) {
        return MediaButtonReceiver.buildMediaButtonPendingIntent(mService, action);
    }
}
