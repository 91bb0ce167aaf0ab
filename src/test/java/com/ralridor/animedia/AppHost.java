/*
 * Works as a JUnit rule: before sets up the shadows and the bus registration ahead of each test,
 * and after tears down every launched activity. launch, tap and tapChannels each end in settle, so
 * a test sees the screen only after queued work has run. waitFor adds simulated time for work that
 * comes due later, such as player preparation. Tests follow MediaService through the service field
 * and the events list.
 */
package com.ralridor.animedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.otto.OttoBusProvider;
import com.ralridor.animedia.playback.MediaEvent;
import com.ralridor.animedia.playback.MediaService;
import com.ralridor.animedia.utils.JsonReader;
import com.ralridor.animedia.utils.MyPreferences;
import com.ralridor.animestation.R;
import com.squareup.otto.Subscribe;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app under Robolectric: runs the AsyncTasks and the main looper,
 * gives every bundled stream to the MediaPlayer, hands started intents to MediaService and
 * destroys it when it stops itself. Records the MediaEvents on the bus.
 */
public class AppHost extends ExternalResource {

    /**
     * This is the simulated delay before a bundled stream's player finishes preparing; waitFor
     * advances 50 ms a round, so preparation completes after about ten rounds.
     */
    public static final int PREPARE_MILLIS = 500;
    /** Long enough that no stream ends while a test runs. */
    public static final int STREAM_MILLIS = 3_600_000;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the action strings of the MediaEvents posted while this rule is registered, in posting
     * order; tests compare its toString against lists built from the MediaService action
     * constants.
     */
    public final List<String> events = new ArrayList<>();
    public final MyPreferences preferences =
            new MyPreferences(PreferenceManager.getDefaultSharedPreferences(app));
    /**
     * A new list is parsed for each test, because JUnit builds a fresh rule per test, so a test
     * may change a channel without affecting the others.
     */
    public final List<Channel> bundled = new JsonReader(app.getResources(), R.raw.playlist_json)
            .constructUsingGson().channels;
    /**
     * Stays null until settle delivers the first started-service intent, and is set back to null
     * once the service has stopped itself and been destroyed; tests assert null to check that it
     * stopped.
     */
    public ServiceController<MediaService> service;
    public ShadowMediaPlayer player;

    public final PausedExecutorService executor = new PausedExecutorService();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId;

    @Override
    protected void before() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        for (Channel channel : bundled) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(channel.stream)),
                    new ShadowMediaPlayer.MediaInfo(STREAM_MILLIS, PREPARE_MILLIS));
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        OttoBusProvider.getInstance().register(this);
    }

    @Override
    protected void after() {
        // Skips controllers that a test already destroyed; the rest are paused, stopped and
        // destroyed in lifecycle order.
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        OttoBusProvider.getInstance().unregister(this);
        // Settles last, so work that the teardown starts still runs, such as the service stopping
        // when a channel screen is destroyed.
        settle();
    }

    public String lastEvent() {
        return events.get(events.size() - 1);
    }

    @Subscribe
    public void onMediaEvent(MediaEvent event) {
        events.add(event.action);
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume to visible; the settle after
        // it lets its loading work finish before a test reads the rows.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        settle();
        return controller;
    }

    /** Launches the activity that the given one started last, as the system would. */
    public <T extends Activity> ActivityController<T> follow(Activity from, Class<T> activityClass) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // activity that was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + activityClass.getSimpleName() + " started",
                intent != null && intent.getComponent().getClassName().equals(activityClass.getName()));
        return launch(activityClass, intent);
    }

    public static RecyclerView recycler(RecyclerViewActivity activity) {
        return activity.recyclerView;
    }

    /** The grid's rows, headers marked with '#'. */
    public static String rows(RecyclerViewActivity activity) {
        List<String> rows = new ArrayList<>();
        for (Channel channel : activity.adapter.channels) {
            rows.add(channel.header != null ? "#" + channel.header : channel.name);
        }
        return rows.toString();
    }

    /** Taps the last card of each named channel in the grid: on the home grid, the one under Browse. */
    public void tapChannels(RecyclerViewActivity activity, String... names) {
        for (String name : names) {
            for (int position = activity.adapter.channels.size() - 1; position >= 0; position--) {
                if (name.equals(activity.adapter.channels.get(position).name)) {
                    tap(activity.recyclerView, position);
                    break;
                }
            }
        }
    }

    public void tap(RecyclerView recyclerView, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // position must be on screen or this throws a NullPointerException.
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        settle();
    }

    /** Runs queued background work, the main looper and the service's intents until all is done. */
    public void settle() {
        // The loop is capped at 20 rounds, so work that keeps queuing more work ends here instead
        // of looping forever.
        for (int round = 0; round < 20; round++) {
            // A round counts as busy if it ran a background task or delivered an intent; idling
            // the looper alone does not count.
            boolean busy = executor.runAll() > 0;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (service == null) {
                    service = Robolectric.buildService(MediaService.class, intent).create();
                }
                service.get().onStartCommand(intent, 0, ++startId);
            }
            // This is checked after the intents because a STOP intent makes the service call
            // stopSelf within the same round.
            stopIfStoppedBySelf();
            if (!busy) {
                return;
            }
        }
    }

    /** Destroys the service once it has called stopSelf, as the system does. */
    private void stopIfStoppedBySelf() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Lets time pass, so that players prepare and Picasso delivers, until the condition holds. */
    public void waitFor(BooleanSupplier condition) {
        // Each round advances the main looper by 50 ms of simulated time and then settles; the 10
        // ms real sleep gives other threads, such as image loading, time to deliver.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This is reached after at most 300 rounds, which is 15 s of simulated time and at least 3
        // s of real sleep.
        assertTrue("condition never held", condition.getAsBoolean());
    }
}
