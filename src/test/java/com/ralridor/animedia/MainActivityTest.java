/*
 * Checks the home grid and the recent and favorite screens through AppHost: row order, grid spans,
 * navigation from taps, and when a refresh becomes visible. Each test seeds favorites through
 * host.preferences or builds recents by tapping cards, then reads the grid with AppHost.rows.
 */
package com.ralridor.animedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralridor.animedia.channel.ChannelActivity;
import com.ralridor.animedia.favorite.FavoriteActivity;
import com.ralridor.animedia.main.MainActivity;
import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.recent.RecentActivity;
import com.ralridor.animestation.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void startShowsBrowseHeaderThenBundledChannelsSortedByName() {
        MainActivity home = host.launch(MainActivity.class, null).get();

        System.out.println(home.getSupportActionBar().getTitle() + ": " + AppHost.rows(home));
        // The expected order ignores case: under plain String order "indie Pop Rocks!" would come
        // last, because lowercase letters sort after uppercase ones.
        assertEquals("[#Browse, Drone Zone, Groove Salad, indie Pop Rocks!, Secret Agent]", AppHost.rows(home));
    }

    @Test
    public void homeGridHasTitleColumnsFromScreenWidthAndCardsWithLogos() {
        MainActivity home = host.launch(MainActivity.class, null).get();

        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());
        // 320dp wide screen, cards 150dp high and so 100dp wide.
        GridLayoutManager layoutManager = (GridLayoutManager) AppHost.recycler(home).getLayoutManager();
        // The width gives 320 / 100 = 3.2 columns, floored to 3 spans; the header at position 0
        // spans all 3 and each card spans 1.
        assertEquals(3, layoutManager.getSpanCount());
        assertEquals(3, layoutManager.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, layoutManager.getSpanSizeLookup().getSpanSize(1));

        View card = AppHost.recycler(home).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Drone Zone", ((TextView) card.findViewById(android.R.id.text1)).getText().toString());
        ImageView logo = (ImageView) card.findViewById(R.id.image);
        // The logo arrives later through the image loader, so the test waits for it rather than
        // checking at once.
        host.waitFor(() -> logo.getDrawable() != null);
    }

    @Test
    public void tappingChannelRecordsItAsRecentAndOpensIt() {
        MainActivity home = host.launch(MainActivity.class, null).get();

        host.tapChannels(home, "Groove Salad");

        // By the time the tap has settled, the channel is stored at the head of the recent list.
        assertEquals("Groove Salad", host.preferences.getRecentPlayList().channels.get(0).name);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Groove Salad", ((Channel) intent.getSerializableExtra("channel")).name);
    }

    @Test
    public void recentShowsOneRowOnHomeAndAllInRecentScreen() {
        ActivityController<MainActivity> home = host.launch(MainActivity.class, null);
        // Groove Salad is tapped twice, but the recent list keeps it once, at the front, so the
        // five taps leave four entries: Groove Salad, indie Pop Rocks!, Secret Agent, Drone Zone.
        host.tapChannels(home.get(), "Groove Salad", "Drone Zone", "Secret Agent", "indie Pop Rocks!", "Groove Salad");
        // Pausing and resuming makes the home grid reload its rows, and settle lets the reload
        // finish.
        home.pause().resume();
        host.settle();

        // Home shows only one grid row of recents, three cards at span count 3, so Drone Zone, the
        // oldest, is left out here but listed on the Recent screen.
        assertEquals("[#Recent, Groove Salad, indie Pop Rocks!, Secret Agent, #Browse, Drone Zone, Groove Salad,"
                + " indie Pop Rocks!, Secret Agent]", AppHost.rows(home.get()));

        // Position 0 is now the Recent header, which, unlike the Browse header, opens a screen.
        host.tap(AppHost.recycler(home.get()), 0);
        RecentActivity recent = host.follow(home.get(), RecentActivity.class).get();
        assertEquals("Recent stations", recent.getSupportActionBar().getTitle());
        assertEquals("[Groove Salad, indie Pop Rocks!, Secret Agent, Drone Zone]", AppHost.rows(recent));

        // The toolbar's navigation button is an ImageButton child, so clicking every ImageButton
        // presses Up, which must finish a screen that is not the task root.
        shadowOf(recent).setIsTaskRoot(false);
        Toolbar toolbar = ((RecyclerViewActivity) recent).toolbar;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(recent.isFinishing());
    }

    @Test
    public void favoritesShowOnHomeAndInFavoriteScreenWhichClosesWhenEmpty() {
        Channel secretAgent = host.bundled.get(3);
        Channel droneZone = host.bundled.get(0);
        // toggleFavorite stores through background work, so settle runs that work before the home
        // grid loads.
        host.preferences.toggleFavorite(secretAgent);
        host.preferences.toggleFavorite(droneZone);
        host.settle();
        ActivityController<MainActivity> home = host.launch(MainActivity.class, null);

        // Favorites are listed by name, so Drone Zone comes before Secret Agent even though Secret
        // Agent was added first.
        assertTrue(AppHost.rows(home.get()).startsWith("[#Favorites, Drone Zone, Secret Agent, #Browse,"));

        host.tap(AppHost.recycler(home.get()), 0);
        ActivityController<FavoriteActivity> favorites = host.follow(home.get(), FavoriteActivity.class);
        assertEquals("Favorite Stations", favorites.get().getSupportActionBar().getTitle());
        assertEquals("[Drone Zone, Secret Agent]", AppHost.rows(favorites.get()));

        host.preferences.toggleFavorite(secretAgent);
        // Settling between the removals makes the first one stored before the second starts; with
        // no favorites left, resuming must finish the screen.
        host.settle();
        host.preferences.toggleFavorite(droneZone);
        host.settle();
        favorites.pause().resume();
        assertTrue(favorites.get().isFinishing());
    }

    @Test
    public void homeListChangesOnlyWhenTheRefreshReachesTheMainThread() {
        host.preferences.toggleFavorite(host.bundled.get(0));
        host.settle();
        ActivityController<MainActivity> home = host.launch(MainActivity.class, null);
        String shown = AppHost.rows(home.get());
        host.preferences.toggleFavorite(host.bundled.get(0));
        host.settle();

        home.pause().resume();
        // runAll runs only the background part of the reload; its result reaches the list through
        // the main looper, which has not been idled, so the rows still match the old ones.
        host.executor.runAll();
        assertEquals(shown, AppHost.rows(home.get()));
        // settle idles the main looper, which applies the reload, and the Favorites section is
        // gone.
        host.settle();
        assertEquals("[#Browse, Drone Zone, Groove Salad, indie Pop Rocks!, Secret Agent]", AppHost.rows(home.get()));
    }

    @Test
    public void tappingBrowseHeaderOpensNothing() {
        MainActivity home = host.launch(MainActivity.class, null).get();

        host.tap(AppHost.recycler(home), 0);

        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
