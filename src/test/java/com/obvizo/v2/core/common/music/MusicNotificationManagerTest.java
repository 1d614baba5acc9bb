/*
 * Robolectric tests that create MusicService, connect a MediaControllerCompat through its session
 * token, and check the notification with id 103 that playback produces. Helpers queue descriptions
 * with section, playlist, unformatted-id and thumbnail extras, send commands, and run the paused
 * main looper so posted session work completes. Notification buttons are identified, and pressed,
 * by their PendingIntent action with the package prefix removed. Outcomes depend on how
 * gbsettings.json configures sections such as podcasts, tv, radio and archive. Each test builds a
 * fresh service in setUp.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    /**
     * Notification action names begin with this prefix; buttons() strips it and press() adds it
     * back.
     */
    private static final String PREFIX = "com.obvizo.khybermetv.";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        // create() runs MusicService.onCreate, which makes the session whose token the controller
        // needs.
        mService = Robolectric.buildService(MusicService.class).create();
        mController = new MediaControllerCompat(mApp, mService.get().getSessionToken());
    }

    private void queue(String id, String section, String playlist, String unformattedId, String thumbnail) {
        Bundle extras = new Bundle();
        extras.putString("__SECTION_ID__", section);
        extras.putString("__PLAYLIST_ID__", playlist);
        extras.putString("__UNFORMATTED_ID__", unformattedId);
        extras.putString("__LARGE_THUMBNAIL__", thumbnail);
        mController.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(id)
                .setTitle("Title " + id).setSubtitle("Artist " + id).setExtras(extras).build());
        // Without idling, the added item would still be waiting on the main looper when the next
        // command is sent.
        idle();
    }

    private void play(String id) {
        mController.getTransportControls().playFromMediaId(id, null);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(103);
    }

    private List<String> buttons() {
        List<String> buttons = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            buttons.add(shadowOf(action.actionIntent).getSavedIntent().getAction().replace(PREFIX, ""));
        }
        return buttons;
    }

    private void press(String button) throws Exception {
        for (Notification.Action action : notification().actions) {
            // Every action whose intent matches is sent, and the looper is then run so the service
            // handles it.
            if (shadowOf(action.actionIntent).getSavedIntent().getAction().equals(PREFIX + button)) {
                action.actionIntent.send();
            }
        }
        idle();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    private int largeIconWidth() {
        return notification().getLargeIcon().getBitmap().getWidth();
    }

    @Test
    public void playingShowsTheItemWithItsButtons() {
        queue("a", "podcasts", "p1", "u1", null);
        queue("b", "tv", "p1", "u2", "file:/missing.png");
        play("a");
        assertEquals("Title a", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist a", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(103, shadowOf(mService.get()).getLastForegroundNotificationId());
        assertEquals(48, largeIconWidth());
        assertTrue(mApp.getSystemService(NotificationManager.class).getNotificationChannel("media_channel")
                .getImportance() > NotificationManager.IMPORTANCE_NONE);
        // Item a is at index 0 of 2, so setState allows next but not previous.
        assertEquals(List.of("pause", "next"), buttons());
        play("b");
        assertEquals(24, largeIconWidth());
        // At index 1 of 2, setState allows previous but not next, and this section's buttons also
        // include stop.
        assertEquals(List.of("prev", "stop"), buttons());
    }

    @Test
    public void disabledSectionShowsNoNotification() {
        queue("a", "archive", "p1", "u1", null);
        play("a");
        // The session still reports playing even though this section gets no notification.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(notification());
    }

    @Test
    public void buttonsDriveTheService() throws Exception {
        queue("a", "podcasts", "p1", "u1", null);
        queue("b", "podcasts", "p1", "u2", null);
        play("a");
        press("pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(List.of("play", "next"), buttons());
        press("play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("a", mController.getMetadata().getDescription().getMediaId());
        // Next moves from index 0 to 1, and prev then returns to 0.
        press("next");
        assertEquals("b", mController.getMetadata().getDescription().getMediaId());
        press("prev");
        assertEquals("a", mController.getMetadata().getDescription().getMediaId());
    }

    @Test
    public void stopOnLiveSectionStopsOrResets() throws Exception {
        queue("tv", "tv", "r1", "u1", null);
        queue("radio", "radio", "r1", "u2", null);
        play("tv");
        press("stop");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        play("radio");
        press("stop");
        // STATE_NONE comes only from the ACTION_RESET custom action in MusicService, so this
        // checks that stop on radio is sent as that action, while stop on tv stops.
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
    }

    @Test
    public void notificationFollowsTheSession() throws Exception {
        File art = File.createTempFile("art", ".png");
        try (FileOutputStream out = new FileOutputStream(art)) {
            // A real 10-pixel PNG file is written so that AlbumArtCache.fetch can load it through
            // a file: URL.
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        queue("a", "podcasts", "p1", "u1", art.toURI().toString());
        play("a");
        // The fetch runs on its own thread, so this polls for up to about 2 seconds, idling each
        // time so the main-thread callback can run.
        for (int i = 0; i < 200 && largeIconWidth() != 10; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(10, largeIconWidth());
        mController.getTransportControls().stop();
        idle();
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        assertEquals(List.of("play"), buttons());
    }

    @Test
    public void contentIntentOpensTheSplashscreenWithTheLink() {
        queue("a", "podcasts", "p1", "u1", null);
        // This item has no __UNFORMATTED_ID__, and the expected link for it is an empty string.
        queue("b", "podcasts", "p1", null, null);
        play("a");
        Intent intent = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
        // The expected link carries the media id a and the unformatted id u1.
        assertEquals("khybermetv://#!section=a&item=u1", intent.getDataString());
        assertNotNull(Robolectric.buildActivity(SplashscreenActivity.class, intent).setup().get());
        play("b");
        assertEquals("", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotification() {
        queue("a", "podcasts", "p1", "u1", null);
        play("a");
        mService.destroy();
        assertNull(notification());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        // Destroying the service must also unregister every receiver it registered on the
        // application.
        assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void harmlessMistakesDoNothing() {
        // The null playlist id is expected to produce no notification rather than an error.
        queue("a", "podcasts", null, "u1", null);
        queue("b", "podcasts", "p1", "u2", null);
        play("a");
        assertNull(notification());
        play("b");
        // An intent with no action, delivered to the first registered receiver, must leave
        // playback unchanged.
        shadowOf(mApp).getRegisteredReceivers().get(0).getBroadcastReceiver().onReceive(mApp, new Intent());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void sectionMissingFromSettingsIsNotLive() {
        queue("a", "unknown", "p1", "u1", null);
        play("a");
        // An unknown section gives Settings an empty object, so its type is null; with a single
        // item neither skip is allowed, leaving only pause.
        assertEquals(List.of("pause"), buttons());
    }

    @Test
    public void buttonsFollowAPlaylistSwitch() throws Exception {
        queue("a", "podcasts", "p1", "u1", null);
        queue("tv", "tv", "r1", "u2", null);
        queue("t2", "tv", "r1", "u3", null);
        queue("t3", "tv", "r1", "u4", null);
        play("a");
        // Two nexts move from a at index 0 through tv to t2 at index 2, crossing from playlist p1
        // to r1.
        press("next");
        press("next");
        assertEquals("t2", mController.getMetadata().getDescription().getMediaId());
        press("stop");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        play("a");
        // Back on the podcast item, pause must act as pause again, checking that the buttons are
        // rebuilt after the switch.
        press("pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }
}
