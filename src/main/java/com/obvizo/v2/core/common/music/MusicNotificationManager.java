/*
 * Builds and keeps up the media notification for MusicService, and turns taps on its buttons back
 * into transport-control calls on the service's media session. A MediaControllerCompat bound to
 * the service's session token supplies metadata and playback state; the controller callback
 * rebuilds and reposts the notification when metadata changes, and leaves foreground when playback
 * stops or ends. startNotification needs the controller that the constructor creates once a
 * session token is available; it registers the callback and this receiver, and stopNotification
 * undoes both. Buttons send broadcasts scoped to the app package, which onReceive maps back to
 * play, pause, stop and skip calls. Id 103 is shared by notify, the foreground start and cancel,
 * so each replaces the same notification.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.khybermetv.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Acts as the receiver for its own notification buttons, registered on the service only while a
 * notification is shown.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Fixed at dark gray and applied as the accent color of the colorized notification.
     */
    private final int mNotificationColor;
    /**
     * Governs whether startNotification registers the callback and receiver, whether
     * stopNotification tears them down, and whether a replacement controller gets the callback.
     */
    private boolean mNotificationDisplayed;
    private NotificationManagerCompat mNotificationManager;

    /**
     * The five broadcasts share request code 100 but differ by action, so the system keeps them as
     * distinct PendingIntents; FLAG_CANCEL_CURRENT replaces any matching one left from before.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Token, controller and transport controls are replaced together by updateSessionToken.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private MusicService mMusicService;

    /**
     * Latest snapshots of the session; createNotification returns null until both are set.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    /**
     * Set from the section type on each build; a live section shows and listens for stop instead
     * of pause.
     */
    private boolean mIsLiveStream;

    /**
     * Both are read from metadata extras on each build; the section id picks the stop behaviour in
     * onReceive and the playlist id is compared in startNotification.
     */
    private String mSectionId;
    private String mPlaylistId;

    // Follows playback state and metadata changes of the media session
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            // The notification is not reposted here; the stored state is used by the next build
            // from onMetadataChanged or startNotification.
            mPlaybackState = state;
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                // Passes false, where stopNotification passes true.
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;

            // Null when metadata or playback state is missing, for example when metadata is
            // cleared to null, and then nothing is posted.
            Notification notification = createNotification();
            if(notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // A destroyed session may be replaced by a new token on the service; a
                // RemoteException leaves the old controller in place.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Runs before anything else so mController and mTransportControls exist when a token is
        // already available.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        int intentFlags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.khybermetv.pause").setPackage(pkg), intentFlags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.khybermetv.play").setPackage(pkg), intentFlags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.khybermetv.stop").setPackage(pkg), intentFlags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.khybermetv.prev").setPackage(pkg), intentFlags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.khybermetv.next").setPackage(pkg), intentFlags);

        // Removes every notification this app posted earlier, so no stale player remains from a
        // previous run.
        mNotificationManager.cancelAll();
    }

    /**
     * Does nothing for null ids or when the section turns the player off by setting.
     */
    public void startNotification(String sectionId, String playlistId) {
        if(sectionId == null || playlistId == null) {
            return;
        }

        if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }

        // Reads straight from the controller because the callback may not be registered yet and
        // the fields could be stale.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // Captured before createNotification, which overwrites mPlaylistId from the new metadata;
        // e.g. shown playlist "A" and new metadata for "B" makes the check below re-register.
        String shownPlaylistId = mPlaylistId;
        Notification notification = createNotification();

        // The controller callback and receiver are registered only on first display or when the
        // playlist changes, which replaces the receiver's filter; stopNotification undoes both.
        if(!mNotificationDisplayed || (mNotificationDisplayed && !playlistId.equals(shownPlaylistId))) {

            if(notification != null) {
                mController.registerCallback(mCb);

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.khybermetv.next");
                // Matches the button addPlayPauseAction adds: a live stream gets stop, anything
                // else gets pause.
                filter.addAction(mIsLiveStream ? "com.obvizo.khybermetv.stop" : "com.obvizo.khybermetv.pause");
                filter.addAction("com.obvizo.khybermetv.play");
                filter.addAction("com.obvizo.khybermetv.prev");

                // The receiver is already registered with the old filter, so it is removed before
                // registering with the new one.
                if(mNotificationDisplayed) {
                    mMusicService.unregisterReceiver(this);
                }
                mMusicService.registerReceiver(this, filter);
            }
        }

        // Every successful build restarts foreground with the fresh notification, even when one is
        // already shown.
        if(notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(103, notification);
        }
    }

    /**
     * Called on every build; recreating a channel with an existing id leaves settings the user
     * changed intact. Low importance keeps it silent.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Clears the flag first; the IllegalArgumentException from unregisterReceiver, when the
     * receiver was never registered, is swallowed.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(103);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Only sets the flag; nothing is registered, so stopNotification relies on its catch when this
     * was set without startNotification.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if(action == null) {
            return;
        }

        switch (action) {
            case "com.obvizo.khybermetv.play":
                // Play restarts the item by the media id of the current metadata rather than
                // calling plain play.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.khybermetv.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.khybermetv.stop":
                // A per-section setting sends the custom ACTION_RESET instead of a plain stop.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            case "com.obvizo.khybermetv.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.khybermetv.prev":
                mTransportControls.skipToPrevious();
                break;
        }
    }


    /**
     * Acts only when the token changed: null to non-null, or non-null to anything different,
     * including null; null to null does nothing.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if ((mSessionToken == null && freshToken != null)
                || mSessionToken != null && !mSessionToken.equals(freshToken)) {

            if (mController != null) {
                mController.unregisterCallback(mCb);
            }

            mSessionToken = freshToken;

            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // Re-registers the callback only while a notification is shown, matching
                // startNotification.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP lets an existing splash instance on top receive the link instead of a new one
        // starting.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));

        // With request code 100 and FLAG_UPDATE_CURRENT, each build updates the same PendingIntent
        // with the latest link.
        return PendingIntent.getActivity(
                mMusicService, 100, openUI,
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Formats scheme + "#!section=<media id>&item=<unformatted id>"; e.g. media id "s1" and "x"
     * give "...#!section=s1&item=x". Either value empty yields "".
     */
    private String createInternalLink(MediaDescriptionCompat description) {

        String id = description.getMediaId();
        String url = mMetadata.getString("__UNFORMATTED_ID__");

        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)) {
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", id, url);
        } else {
            return "";
        }
    }

    /**
     * Besides building, this refreshes mSectionId, mPlaylistId and mIsLiveStream from the
     * metadata; String.valueOf turns a missing section id into "null" for the type lookup.
     */
    private Notification createNotification() {
        if(mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel("media_channel", "gb_media_channel");
        } else {
            channelId = "media_channel";
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);

        // Index of the play/pause action among the buttons: 0 alone, 1 when previous is added
        // first, e.g. [prev, pause, next] gives 1, which is the only one shown in compact view.
        int playPauseButtonPosition = 0;
        MediaDescriptionCompat description = mMetadata.getDescription();
        String bigImageUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        Bitmap bigImage = null;
        // A URL uses the cached bitmap, falling back to the audio track icon when the cache has
        // none; no URL uses the app icon.
        if(bigImageUrl != null && !bigImageUrl.isEmpty()) {
            bigImage = AlbumArtCache.getInstance().getBigImage(bigImageUrl);

            if(bigImage == null) {
                bigImage = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            bigImage = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }

        // Skip buttons appear only when the session's playback state allows those actions.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        // The cancel button sends a media button broadcast carrying KEYCODE_UNKNOWN.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());

        notificationBuilder
                .setStyle(mediaStyle)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(bigImage);

        // May be undone by setNotificationPlaybackState, which turns the chronometer off whenever
        // not playing.
        if(!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));

        // Request code 0 keeps it apart from the button intents that use 100.
        return PendingIntent.getBroadcast(mMusicService, 0, intent,
                IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        int labelRes;
        int iconRes;
        PendingIntent intent;

        // Only STATE_PLAYING shows pause or, for live, stop; paused, buffering and stopped states
        // all show play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            labelRes = R.string.label_pause;
            iconRes = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            labelRes = R.string.label_play;
            iconRes = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(iconRes, mMusicService.getString(labelRes),
                intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // A negative position, such as an unknown one, falls to the else branch and hides the
        // time.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdating the start by the position makes the chronometer show elapsed time; e.g.
            // position 30000 ms sets when to now minus 30 s, so it reads 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if(!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Ongoing only while playing, so a paused notification can be swiped away.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
