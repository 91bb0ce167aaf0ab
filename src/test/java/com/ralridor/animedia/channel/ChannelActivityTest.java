/*
 * Covers the channel screen as the home grid opens it: its header, the favorite star and how it is
 * stored, two toggles that race, the screen without a channel extra, the channel list, and the
 * playback controls that follow MediaService events. open goes through a real tap, so the screen
 * gets the same intent and recent entry as in use.
 */
package com.ralridor.animedia.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralridor.animedia.AppHost;
import com.ralridor.animedia.favorite.FavoriteActivity;
import com.ralridor.animedia.main.MainActivity;
import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.playback.MediaService;
import com.ralridor.animedia.utils.MyPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Taps the channel's card in the home grid, which opens the channel screen. */
    private ActivityController<ChannelActivity> open(String name) {
        MainActivity home = host.launch(MainActivity.class, null).get();
        host.tapChannels(home, name);
        return host.follow(home, ChannelActivity.class);
    }

    private String favoriteNames() {
        List<String> names = new ArrayList<>();
        // When no favorite list is stored yet, the result is "[]".
        if (host.preferences.getFavoritePlayList() != null) {
            for (Channel channel : host.preferences.getFavoritePlayList().channels) {
                names.add(channel.name);
            }
        }
        return names.toString();
    }

    @Test
    public void headerShowsLogoNameSiteBitrateAndStoredFavorite() {
        host.preferences.toggleFavorite(host.bundled.get(0));
        host.settle();

        ChannelActivity screen = open("Drone Zone").get();

        assertEquals("Drone Zone", screen.channelNameView.getText().toString());
        assertEquals("https://somafm.com/dronezone/", screen.channelSiteView.getText().toString());
        assertEquals("bitrate: 256 kb/s", screen.channelBitrateView.getText().toString());
        assertTrue(screen.favoriteView.isSelected());
        assertTrue(screen.logoView.getDrawable() != null);
    }

    @Test
    public void starTogglesTheStoredFavoriteThatTheFavoritesScreenShows() {
        // Seeds Secret Agent (index 3) and Groove Salad (index 1), so the star starts selected on
        // the Groove Salad screen.
        host.preferences.toggleFavorite(host.bundled.get(3));
        host.preferences.toggleFavorite(host.bundled.get(1));
        host.settle();
        ChannelActivity screen = open("Groove Salad").get();
        assertTrue(screen.favoriteView.isSelected());

        // The first click removes Groove Salad and leaves only Secret Agent; the second adds it
        // back, and the list is kept in name order, not in the order the channels were added.
        screen.favoriteView.performClick();
        host.settle();
        assertFalse(screen.favoriteView.isSelected());
        assertEquals("[Secret Agent]", favoriteNames());

        screen.favoriteView.performClick();
        host.settle();
        assertTrue(screen.favoriteView.isSelected());
        assertEquals("[Groove Salad, Secret Agent]", favoriteNames());

        // The favorites screen reads the same store, so it lists what the star saved.
        FavoriteActivity favorites = host.launch(FavoriteActivity.class, null).get();
        assertEquals("[Groove Salad, Secret Agent]", AppHost.rows(favorites));
    }

    @Test
    public void favoritesToggledAtOnceOnTwoChannelsAreBothStored() {
        // Resets the AsyncTask executor to its default, so the background work of the two toggles
        // runs on its own threads instead of waiting for settle.
        ShadowPausedAsyncTask.overrideExecutor(null);
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Two parties, so the barrier opens only when both toggles have read, which makes their
        // reads overlap.
        CyclicBarrier bothRead = new CyclicBarrier(2);
        // Each read waits a moment for the other toggle's read, as two threads at once would.
        MyPreferences preferences = new MyPreferences((SharedPreferences) Proxy.newProxyInstance(
                SharedPreferences.class.getClassLoader(), new Class<?>[] {SharedPreferences.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(stored, args);
                    if (method.getName().equals("contains")) {
                        try {
                            // Waits up to 500 ms; after one timeout the barrier is broken, so
                            // every later contains call throws BrokenBarrierException at once and
                            // carries on without waiting.
                            bothRead.await(500, TimeUnit.MILLISECONDS);
                        } catch (TimeoutException | BrokenBarrierException e) {
                            // the toggles ran one after the other
                        }
                    }
                    return result;
                }));

        // Both toggles go through the proxy, while favoriteNames reads the same store through
        // host.preferences.
        preferences.toggleFavorite(host.bundled.get(0));
        preferences.toggleFavorite(host.bundled.get(1));

        // If each toggle wrote a list built from its own read, the one that wrote second would
        // drop the other's channel; the test expects both, in name order.
        host.waitFor(() -> favoriteNames().equals("[Drone Zone, Groove Salad]"));
    }

    @Test
    public void screenOpenedWithoutChannelListsAllChannelsAndIgnoresTheStar() {
        open("Groove Salad");

        // This intent carries no "channel" extra.
        ChannelActivity screen = host.launch(ChannelActivity.class, new Intent(host.app, ChannelActivity.class)).get();

        assertEquals(host.bundled.size(), screen.recyclerView.getAdapter().getItemCount());
        screen.favoriteView.performClick();
        host.settle();
        assertFalse(screen.favoriteView.isSelected());
        // The favorite list is null, not an empty list, because the click stored nothing.
        assertNull(host.preferences.getFavoritePlayList());
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void channelListShowsAllChannelsAtTheCurrentOneAndSwitchesOnTap() {
        ChannelActivity screen = open("Secret Agent").get();

        assertEquals(host.bundled.size(), screen.recyclerView.getAdapter().getItemCount());
        LinearLayoutManager layoutManager = (LinearLayoutManager) screen.recyclerView.getLayoutManager();
        // Secret Agent sits at position 3, the last of the four channels, and is fully visible,
        // with the list scrolled past its first row.
        assertEquals(3, layoutManager.findLastCompletelyVisibleItemPosition());
        assertTrue(layoutManager.findFirstVisibleItemPosition() > 0);

        View row = screen.recyclerView.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("indie Pop Rocks!", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("https://somafm.com/indiepop/", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        ImageView logo = (ImageView) row.findViewById(android.R.id.icon);
        host.waitFor(() -> logo.getDrawable() != null);

        row.performClick();
        // The tap switches the screen and the service to the new channel; settle delivers the
        // service intent.
        host.settle();

        assertEquals("indie Pop Rocks!", screen.channelNameView.getText().toString());
        assertEquals("indie Pop Rocks!", host.preferences.getRecentPlayList().channels.get(0).name);
        // The event is LOADING because the new stream has not prepared yet, and the service's last
        // startForeground notification already names the new channel.
        assertEquals(MediaService.ACTION_LOADING, host.lastEvent());
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("indie Pop Rocks!", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void screenDrivesPlaybackAndFollowsTheServiceEvents() {
        ActivityController<ChannelActivity> controller = open("Groove Salad");
        ChannelActivity screen = controller.get();
        // Opening alone yields two LOADING events and no PLAY, since preparation needs
        // PREPARE_MILLIS of simulated time and settle does not advance the clock.
        assertEquals("[" + MediaService.ACTION_LOADING + ", " + MediaService.ACTION_LOADING + "]", host.events.toString());
        assertTrue(screen.playView.isSelected());
        assertEquals(View.VISIBLE, screen.progressBar.getVisibility());

        // waitFor advances the looper until the player prepares and PLAY is posted, which hides
        // the progress bar.
        host.waitFor(() -> host.events.contains(MediaService.ACTION_PLAY));
        assertTrue(screen.playView.isSelected());
        assertEquals(View.INVISIBLE, screen.progressBar.getVisibility());

        screen.playView.performClick();
        host.settle();
        assertEquals(MediaService.ACTION_PAUSE, host.lastEvent());
        assertFalse(screen.playView.isSelected());

        host.events.clear();
        // The screen is on the bus only while resumed; after resuming it sees exactly one event,
        // the current state PAUSE, and nothing from before.
        controller.pause().resume();
        host.settle();
        assertEquals("[" + MediaService.ACTION_PAUSE + "]", host.events.toString());

        // Destroying the screen stops playback: the service posts STOP and stops itself, and
        // settle destroys it, so host.service is null.
        controller.pause().stop().destroy();
        host.settle();
        assertEquals(MediaService.ACTION_STOP, host.lastEvent());
        assertNull(host.service);
    }
}
