/*
 * Drives MediaService without any screen: send queues a start intent, settle hands it to
 * onStartCommand, and AppHost records the events the service posts. The tests follow the player
 * shadow, the Wi-Fi lock, the foreground notification and its action buttons, audio focus changes
 * and two failure paths. Each ends with host.service null once the service has stopped itself.
 */
package com.ralridor.animedia.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.ralridor.animedia.AppHost;
import com.ralridor.animedia.model.Channel;
import com.ralridor.animestation.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Sends the service an intent as the channel screen does. */
    private void send(String action, Channel channel) {
        Intent intent = new Intent(host.app, MediaService.class);
        intent.putExtra("channel", channel);
        intent.setAction(action);
        // startService only records the intent, and settle delivers it, so the service has handled
        // it by the time send returns.
        host.app.startService(intent);
        host.settle();
    }

    private void playUntilPrepared(Channel channel) {
        send(MediaService.ACTION_PLAY, channel);
        // PLAY is posted only once PREPARE_MILLIS of simulated time has passed, which waitFor
        // provides.
        host.waitFor(() -> host.events.contains(MediaService.ACTION_PLAY));
    }

    private Notification notification() {
        return shadowOf(host.service.get()).getLastForegroundNotification();
    }

    private static String text(Notification notification) {
        // Throws NullPointerException if the notification has no text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private void tapAction(String title) throws PendingIntent.CanceledException {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                // Sending the action's PendingIntent starts the service with its intent, which the
                // settle below delivers like any other; a title that matches nothing sends
                // nothing.
                action.actionIntent.send();
            }
        }
        host.settle();
    }

    @Test
    public void playTogglesPauseStatusRepeatsAndStopReleases() {
        Channel channel = host.bundled.get(1);
        WifiManager wifiManager = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);

        send(MediaService.ACTION_PLAY, channel);
        // Only LOADING so far, because the player is still preparing.
        assertEquals("[" + MediaService.ACTION_LOADING + "]", host.events.toString());
        host.waitFor(() -> host.events.contains(MediaService.ACTION_PLAY));
        assertTrue(host.player.isReallyPlaying());
        // The service holds one Wi-Fi lock while the stream plays.
        assertEquals(1, shadowOf(wifiManager).getActiveLockCount());

        // A second PLAY for the channel that is already playing pauses it, and a third resumes it.
        send(MediaService.ACTION_PLAY, channel);
        assertFalse(host.player.isReallyPlaying());
        send(MediaService.ACTION_PLAY, channel);
        assertTrue(host.player.isReallyPlaying());
        // REQUEST_STATUS changes nothing and re-posts the current state, which gives the final
        // PLAY in the list.
        send(MediaService.ACTION_REQUEST_STATUS, null);
        assertEquals("[" + MediaService.ACTION_LOADING + ", " + MediaService.ACTION_PLAY + ", "
                + MediaService.ACTION_PAUSE + ", " + MediaService.ACTION_PLAY + ", "
                + MediaService.ACTION_PLAY + "]", host.events.toString());

        send(MediaService.ACTION_STOP, null);
        assertNull(host.service);
        assertEquals(MediaService.ACTION_STOP, host.lastEvent());
        // State END means the player was released, and the Wi-Fi lock count drops back to 0.
        assertEquals(ShadowMediaPlayer.State.END, host.player.getState());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void foregroundNotificationShowsChannelStatusLogoAndWorkingActions() throws Exception {
        Channel channel = host.bundled.get(0);
        send(MediaService.ACTION_PLAY, channel);

        // The service runs in the foreground from the first PLAY, before the stream is ready.
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());
        assertEquals("Drone Zone", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Loading..", text(notification()));
        assertEquals("[Stop]", actions(notification()).toString());

        // Waits for both the PLAY event and the logo as the large icon, which arrives separately
        // through the image loader.
        host.waitFor(() -> host.events.contains(MediaService.ACTION_PLAY) && notification().getLargeIcon() != null);
        assertEquals(host.app.getString(R.string.app_name), text(notification()));
        // Once the stream plays, Pause is offered next to Stop; after pausing, Play takes its
        // place.
        assertEquals("[Stop, Pause]", actions(notification()).toString());

        tapAction("Pause");
        assertEquals(MediaService.ACTION_PAUSE, host.lastEvent());
        assertEquals("[Stop, Play]", actions(notification()).toString());
        tapAction("Play");
        assertEquals(MediaService.ACTION_PLAY, host.lastEvent());
        // Stop comes last, since notification() needs host.service, which is null once the service
        // has stopped.
        tapAction("Stop");
        assertNull(host.service);
        assertEquals(MediaService.ACTION_STOP, host.lastEvent());
    }

    @Test
    public void audioFocusChangesDuckPauseResumeAndStop() {
        playUntilPrepared(host.bundled.get(2));
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The service's focus listener, taken from its last focus request, is called directly, so
        // these calls need no settle.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(audioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1, and GAIN restores it to 1.0.
        assertEquals(0.1f, host.player.getLeftVolume(), 0.001f);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, host.player.getLeftVolume(), 0.001f);

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(host.player.isReallyPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.player.isReallyPlaying());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Because PLAY is sent during a transient loss, the later GAIN does not resume playback,
        // and PAUSE stays the last event.
        send(MediaService.ACTION_PLAY, host.bundled.get(2));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(host.player.isReallyPlaying());
        assertEquals(MediaService.ACTION_PAUSE, host.lastEvent());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss makes the service stop itself; settle then destroys it, and the same
        // listener is passed back when the service abandons focus.
        host.settle();
        assertNull(host.service);
        assertEquals(MediaService.ACTION_STOP, host.lastEvent());
        assertSame(listener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void streamThatCannotBeOpenedStopsTheService() {
        Channel channel = host.bundled.get(0);
        // The bundled list is read anew for each test, so changing this channel's stream affects
        // no other test.
        channel.stream = "https://example.invalid/missing";
        // The IOException registered for this URL makes the shadow player fail when the service
        // sets it as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse(channel.stream)),
                new IOException("stream not found"));

        send(MediaService.ACTION_PLAY, channel);

        // LOADING is posted before opening the stream fails, then STOP, and by now the settle in
        // send has destroyed the service.
        assertEquals("[" + MediaService.ACTION_LOADING + ", " + MediaService.ACTION_STOP + "]", host.events.toString());
        assertNull(host.service);
    }

    @Test
    public void playerErrorShowsItsMessageAndStopsTheService() {
        playUntilPrepared(host.bundled.get(3));

        // The error has what = MEDIA_ERROR_UNKNOWN and extra = MEDIA_ERROR_IO, and the
        // notification text names the extra code.
        host.player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        assertEquals("MediaPlayer.MEDIA_ERROR_IO", text(notification()));
        // The error listener runs outside settle, so the service has called stopSelf but is
        // destroyed only by the next settle.
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        host.settle();
        assertNull(host.service);
    }
}
