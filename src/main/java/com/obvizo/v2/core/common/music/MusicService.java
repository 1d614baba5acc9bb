/*
 * Keeps a queue of media descriptions that controllers add through the session, and turns
 * transport commands into metadata and playback-state updates on one MediaSessionCompat. Commands
 * arrive on the session callback. play(index) records the current index, publishes metadata built
 * from the description and its extras, then calls setState. setState derives the allowed actions
 * from that index and passes the item's section and playlist ids to MusicNotificationManager.
 * mQueue and mCurrentIndex are shared by the callback, the browser methods and the album-art
 * callback. onCreate must complete first, since it creates the session and the notification
 * manager that every later call uses.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/** Owns the media session and its notification; no sound is made, the session's state is what plays. */
public class MusicService extends MediaBrowserServiceCompat {

    /**
     * Items stay in the order controllers added them and are never removed, so an index stays
     * valid once reached.
     */
    private final List<MediaDescriptionCompat> mQueue = new ArrayList<>();
    /**
     * Stays -1 until the first successful play; play only ever sets it to an index inside the
     * queue.
     */
    private int mCurrentIndex = -1;
    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // MediaControllerCompat refuses addQueueItem unless the session has this flag, so without
        // it the queue could never be filled.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onAddQueueItem(MediaDescriptionCompat description) {
                mQueue.add(description);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // A media id that matches no queued item plays nothing and leaves the state
                // unchanged.
                for (int i = 0; i < mQueue.size(); i++) {
                    if (mQueue.get(i).getMediaId().equals(mediaId)) {
                        play(i);
                    }
                }
            }

            @Override
            public void onPause() {
                setState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onStop() {
                setState(PlaybackStateCompat.STATE_STOPPED);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                // Any other custom action is ignored; this one keeps the current item but puts the
                // session in STATE_NONE.
                if ("ACTION_RESET".equals(action)) {
                    setState(PlaybackStateCompat.STATE_NONE);
                }
            }

            @Override
            public void onSkipToNext() {
                // play drops out-of-range indexes, so next on the last item, or previous on the
                // first, does nothing.
                play(mCurrentIndex + 1);
            }

            @Override
            public void onSkipToPrevious() {
                play(mCurrentIndex - 1);
            }
        });
        mSession.setActive(true);
        // The token is set here so it exists as soon as create() returns; the test builds its
        // controller from it straight away.
        setSessionToken(mSession.getSessionToken());
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // Wrapping the exception makes a failure abort service creation instead of leaving
            // mMusicNotificationManager null for setState.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root with no extras, and onLoadChildren ignores which parent
        // id is requested.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaItem>> result) {
        List<MediaItem> items = new ArrayList<>();
        for (MediaDescriptionCompat description : mQueue) {
            // Each queued item is offered as playable; an empty queue sends an empty list.
            items.add(new MediaItem(description, MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    @Override
    public void onDestroy() {
        // The notification is stopped while the session is still alive, and only then is the
        // session released.
        mMusicNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private void play(int index) {
        if (index < 0 || index >= mQueue.size()) {
            return;
        }
        mCurrentIndex = index;
        final MediaDescriptionCompat item = mQueue.get(index);
        Bundle extras = item.getExtras();
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubtitle());
        // Every extra is copied into the metadata as a string, so keys such as __SECTION_ID__
        // reach controllers; an extra that is not a string is copied as null.
        for (String key : extras.keySet()) {
            builder.putString(key, extras.getString(key));
        }
        final MediaMetadataCompat metadata = builder.build();
        mSession.setMetadata(metadata);
        setState(PlaybackStateCompat.STATE_PLAYING);

        String thumbnail = extras.getString("__LARGE_THUMBNAIL__");
        // A thumbnail already in the cache is not fetched again; otherwise each play starts its
        // own fetch.
        if (thumbnail != null && AlbumArtCache.getInstance().getBigImage(thumbnail) == null) {
            AlbumArtCache.getInstance().fetch(thumbnail, () -> {
                // This runs after the cache holds the bitmap. It resends the same metadata only if
                // the item is still current, so listeners hear a fresh metadata change, and art
                // for an item that was skipped away from is not re-announced.
                if (mQueue.get(mCurrentIndex) == item) {
                    mSession.setMetadata(metadata);
                }
            });
        }
    }

    private void setState(int state) {
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP;
        // With three items, index 1 allows both skips, index 0 allows only next, and index 2
        // allows only previous; a single item allows neither.
        if (mCurrentIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndex < mQueue.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions).setState(state, 0, 1).build());
        // Reads the current item's ids on every state change, including pause and stop, so the
        // notification is refreshed each time.
        Bundle extras = mQueue.get(mCurrentIndex).getExtras();
        mMusicNotificationManager.startNotification(extras.getString("__SECTION_ID__"),
                extras.getString("__PLAYLIST_ID__"));
    }
}
