/*
 * Plays one stream channel at a time as a started foreground service steered by intents: PLAY
 * starts, toggles or switches the channel, STOP ends the service, and STATUS replays the last
 * state. Loading is asynchronous, from initMediaPlayer through prepareAsync to onPrepared or
 * onError, while the logo loads in parallel for the notification. The ready and playing flags
 * drive both the PLAY toggle and the notification's buttons. Each state change is posted on the
 * Otto bus as a MediaEvent, and every stop path ends in onDestroy, which frees the player, Wi-Fi
 * lock and audio focus.
 */
package com.ralridor.animedia.playback;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.ralridor.animedia.main.MainActivity;
import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.model.PlayList;
import com.ralridor.animedia.otto.OttoBusProvider;
import com.ralridor.animedia.utils.JsonReader;
import com.ralridor.animestation.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MediaService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Each value serves as an intent action, a MediaEvent action, or both; LOADING and PAUSE are
     * only ever posted, never handled as commands.
     */
    public static final String ACTION_PREVIOUS = "com.ralridor.action.PREVIOUS";
    public static final String ACTION_PLAY = "com.ralridor.action.PLAY";
    public static final String ACTION_NEXT = "com.ralridor.action.NEXT";
    public static final String ACTION_STOP = "com.ralridor.action.STOP";
    public static final String ACTION_PAUSE = "com.ralridor.action.PAUSE";
    public static final String ACTION_LOADING = "com.ralridor.action.LOADING";
    public static final String ACTION_REQUEST_STATUS = "com.ralridor.action.STATUS";
    private static final int NOTIFICATION_ID = 10;
    /**
     * Pause and Play wrap the same ACTION_PLAY intent; distinct request codes keep their
     * PendingIntents apart, so FLAG_UPDATE_CURRENT on one cannot overwrite the other.
     */
    private static final int REQUEST_CODE_PLAY = 3;
    private static final int REQUEST_CODE_PAUSE = 2;
    private static final int REQUEST_CODE_PREVIOUS = 1;
    private static final int REQUEST_CODE_NEXT = 4;
    private static final int REQUEST_CODE_STOP = 5;
    private MediaPlayer mediaPlayer = null;
    /**
     * True only from onPrepared until the next initMediaPlayer or releaseService; while false,
     * PLAY reloads the stream and the notification shows Loading with no play or pause button.
     */
    private boolean isMediaPlayerReady = false;
    /**
     * The wanted play state, not the player's own: a transient focus loss pauses the player but
     * leaves this true, which onAudioFocusChange relies on to resume.
     */
    private boolean isMediaPlayerPlaying = false;
    private WifiManager.WifiLock wifiLock = null;
    private PlayList playList = null;
    private Channel channel = null;
    private Bitmap largeBitmap = null;
    /**
     * Last action posted by sendEvent, replayed on STATUS; null until the first event.
     */
    private String lastAction = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (playList == null) {
            JsonReader mainListJsonReader = new JsonReader(getResources(), R.raw.playlist_json);
            playList = mainListJsonReader.constructUsingGson();
        }

        // Commands without an action are ignored; START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        switch (intent.getAction()) {
            case ACTION_STOP:
                stopSelf();
                break;

            case ACTION_PLAY:

                boolean isNewChannelToPlay = false;
                Channel requestedChannel = (Channel) intent.getSerializableExtra("channel");
                // A null extra, as from a channel screen opened without a channel, counts as none.
                if (requestedChannel != null) {
                    if (channel != null) {
                        // Channels match by name, ignoring case: with "Alpha" loaded, a request
                        // for "alpha" toggles it and one for "Beta" reloads. On the first play
                        // there is nothing to compare, so this stays false, but the unprepared
                        // player still takes the reload path.
                        isNewChannelToPlay = !requestedChannel.name.equalsIgnoreCase(channel.name);
                    }

                    channel = requestedChannel;
                }

                if (channel != null) {
                    // Only a prepared player on the same channel is toggled; a new channel, or one
                    // still preparing, goes through a full reload, which restarts preparation.
                    if (!isNewChannelToPlay && isMediaPlayerReady) {
                        if (isMediaPlayerPlaying) {
                            mediaPlayer.pause();
                            isMediaPlayerPlaying = false;
                            sendEvent(ACTION_PAUSE);
                        } else {
                            mediaPlayer.start();
                            isMediaPlayerPlaying = true;
                            sendEvent(ACTION_PLAY);
                        }
                    } else {
                        loadArtWork();
                        initMediaPlayer();
                    }

                    updateNotification();
                }
                break;

            case ACTION_REQUEST_STATUS:
                // Lets a newly shown screen learn the current state; the action is null if nothing
                // was posted yet.
                sendEvent(lastAction);
                break;
        }

        return START_NOT_STICKY;
    }

    private void loadArtWork() {

        // Drops the previous logo at once, so the loading notification doesn't show the old
        // channel's artwork.
        largeBitmap = null;
        updateNotification();

        // Captured now so the result can be matched against whatever channel is current when it
        // arrives.
        final Channel artworkChannel = channel;
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap artwork = null;

                try {
                    // Picasso's get() blocks until the image loads, so it has to run off the main
                    // thread.
                    artwork = Picasso.with(MediaService.this)
                            .load(Uri.parse(artworkChannel.logo))
                            .get();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }

                return artwork;
            }

            @Override
            protected void onPostExecute(Bitmap artwork) {
                // A logo that arrives after the channel changed belongs to the old channel.
                if (artworkChannel.name.equalsIgnoreCase(channel.name)) {
                    largeBitmap = artwork;
                    updateNotification();
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private void initMediaPlayer() {
        try {
            logD("channel playing: " + channel.name);

            // Flags and the LOADING event go out before anything can fail, so the UI shows loading
            // and the toggle path stays closed until onPrepared.
            isMediaPlayerReady = false;
            isMediaPlayerPlaying = false;

            sendEvent(ACTION_LOADING);

            // reset returns an existing player to the Idle state, the only state in which
            // setDataSource is allowed; a new player is created only when none exists.
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            // A partial wake lock keeps the CPU running for playback while the screen is off; it
            // needs the WAKE_LOCK permission.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setDataSource(this, Uri.parse(channel.stream));

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            });

            // Returns at once; playback continues in onPrepared, or in onError on failure.
            mediaPlayer.prepareAsync();

            // Held from the start of loading until releaseService; the Wi-Fi lock keeps the radio
            // from sleeping during the stream.
            holdWifiLock();
            holdAudioFocus();
            updateNotification();
        } catch (Exception ex){
            logE("exception on mediaplayer init");
            Crashlytics.logException(ex);
            // As after a player error: onDestroy posts STOP and releases the player and locks.
            stopSelf();
        }
    }

    private void holdWifiLock() {
        // Release a lock left from a previous channel before taking a new one
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "droidLock");

        wifiLock.acquire();
    }

    private void holdAudioFocus() {
        AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));

        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            logE("could not get audio focus.");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (channel != null) {
            logD("mediaplayer started: " + channel.name);

            mp.start();

            // Both flags become true here, opening the toggle path in onStartCommand and giving
            // the notification its Pause button.
            isMediaPlayerReady = true;
            isMediaPlayerPlaying = true;

            sendEvent(ACTION_PLAY);

            updateNotification();
        } else {
            logE("channel == null when mediaplayer is prepared");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        updateNotification();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        logE("mediaplayer error");

        String errorMessage = null;

        // The extra switch runs second, so a matching extra overrides the what name: what
        // MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO yields MediaPlayer.MEDIA_ERROR_IO. If
        // neither matches, the message stays null.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMessage = "MediaPlayer.MEDIA_ERROR_SERVER_DIED";
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                errorMessage = "MediaPlayer.MEDIA_ERROR_UNKNOWN";
                break;
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                errorMessage = "MediaPlayer.MEDIA_ERROR_IO";
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errorMessage = "MediaPlayer.MEDIA_ERROR_MALFORMED";
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorMessage = "MediaPlayer.MEDIA_ERROR_TIMED_OUT";
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errorMessage = "MediaPlayer.MEDIA_ERROR_UNSUPPORTED";
                break;
        }

        // Returning true below marks the error handled, so MediaPlayer does not also call
        // onCompletion, which would redraw the notification without the message.
        mediaPlayer.reset();

        updateNotification(errorMessage);

        logE(errorMessage);

        stopSelf();

        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer == null) {
                    initMediaPlayer();
                } else if (isMediaPlayerReady && isMediaPlayerPlaying && !mediaPlayer.isPlaying()) {
                    // Resumes only what a transient loss paused: not a stream that the user
                    // paused, nor one still preparing, which onPrepared starts.
                    mediaPlayer.start();
                }

                mediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss ends the service rather than pausing it.
                stopSelf();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pauses the player but leaves isMediaPlayerPlaying true, so the GAIN case can
                // resume it.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Ducks to 10% volume; the GAIN case restores full volume.
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    private void updateNotification() {
        updateNotification(null);
    }

    private void updateNotification(String statusMessage) {
        // Without a player there is nothing to show, so no notification exists before the first
        // load or after release.
        if (mediaPlayer == null) {
            return;
        }

        // Tapping the notification opens MainActivity as a launcher would; a non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        Intent showTaskIntent = new Intent(getApplicationContext(), MainActivity.class);
        showTaskIntent.setAction(Intent.ACTION_MAIN);
        showTaskIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        showTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent previousIntent = new Intent(getApplicationContext(), MediaService.class);
        previousIntent.setAction(ACTION_PREVIOUS);

        Intent stopIntent = new Intent(getApplicationContext(), MediaService.class);
        stopIntent.setAction(ACTION_STOP);

        Intent playIntent = new Intent(getApplicationContext(), MediaService.class);
        playIntent.setAction(ACTION_PLAY);

        Intent nextIntent = new Intent(getApplicationContext(), MediaService.class);
        nextIntent.setAction(ACTION_NEXT);

        PendingIntent showTaskPendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, showTaskIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Text is Loading until prepared, then the status message if given, else the app name;
        // prepared and paused with no message gives the app name with Stop and Play.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(channel.name)
                .setContentText(!isMediaPlayerReady ? "Loading.." : statusMessage != null ? statusMessage :
                        getString(R.string.app_name))
                .setContentIntent(showTaskPendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(0)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_stat_av_radio)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        notificationBuilder.addAction(R.drawable.ic_av_stop, "Stop",
                PendingIntent.getService(getApplicationContext(), REQUEST_CODE_STOP,
                        stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Pause and Play both send ACTION_PLAY, which onStartCommand toggles; neither appears
        // until the stream is prepared.
        if (isMediaPlayerReady) {
            if (isMediaPlayerPlaying) {
                notificationBuilder.addAction(R.drawable.ic_av_pause, "Pause",
                        PendingIntent.getService(getApplicationContext(), REQUEST_CODE_PAUSE,
                                playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                notificationBuilder.addAction(R.drawable.ic_av_play_arrow, "Play",
                        PendingIntent.getService(getApplicationContext(), REQUEST_CODE_PLAY,
                                playIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        if (largeBitmap != null) {
            notificationBuilder.setLargeIcon(largeBitmap);
        }

        Notification notification = notificationBuilder.build();

        // Assigning replaces the flags the builder set: FLAG_LOCAL_ONLY keeps the notification off
        // bridged devices and FLAG_NO_CLEAR protects it from clear-all.
        notification.flags = Notification.FLAG_LOCAL_ONLY |
                Notification.FLAG_NO_CLEAR;

        // Called on every update; with the same id it replaces the notification and keeps the
        // service in the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void releaseService() {
        // Subscribers hear STOP before anything is torn down.
        sendEvent(ACTION_STOP);

        isMediaPlayerReady = false;
        isMediaPlayerPlaying = false;
        stopForeground(true);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        if (wifiLock != null) {
            wifiLock.release();
        } else {
            logE("wifiLock == null when trying to release");
        }

        if (mediaPlayer != null) {

            // stop is called only on a playing player; release follows in every case, and nulling
            // the field turns later updateNotification calls into no-ops.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            logE("mediaplayer == null when trying to release");
        }
    }

    // Logging is disabled in this build
    private void logD(String message) {
    }

    private void logE(String message) {
    }

    @Override
    public void onDestroy() {
        // Every stopSelf path ends here: the STOP command, an init failure, a player error and a
        // permanent focus loss.
        releaseService();
        super.onDestroy();
    }

    private void sendEvent(String action) {
        // Recorded before posting so a later STATUS request replays exactly this action.
        lastAction = action;
        OttoBusProvider.getInstance().post(new MediaEvent(action, channel));
    }
}
