/*
 * Builds the home list in sections: a "Recent" header with at most rowCount recent channels, a
 * "Favorites" header with at most rowCount favorites, and a "Browse" header followed by every
 * channel in the bundled JSON playlist. A section appears only when its source list is non-empty.
 * The list is assembled on a pool thread on each resume and swapped into the adapter on the main
 * thread.
 */
package com.ralridor.animedia.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.ralridor.animedia.RecyclerAdapter;
import com.ralridor.animedia.RecyclerViewActivity;
import com.ralridor.animedia.favorite.FavoriteActivity;
import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.model.PlayList;
import com.ralridor.animedia.recent.RecentActivity;
import com.ralridor.animedia.utils.JsonReader;
import com.ralridor.animestation.R;
import com.squareup.otto.Subscribe;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class MainActivity extends RecyclerViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before the layout is inflated, so errors from here on are
        // reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshRecyclerView();
    }

    @Override
    @Subscribe
    public void onItemClickEvent(RecyclerAdapter.OnItemClickEvent itemClickEvent) {
        super.onItemClickEvent(itemClickEvent);
    }

    @Override
    protected void refreshRecyclerView() {
        // Each resume starts its own task; overlapping tasks run in parallel on the pool, and
        // whichever finishes last sets the list.
        AsyncTask<Void, Void, ArrayList<Channel>> refreshTask = new AsyncTask<Void, Void, ArrayList<Channel>>() {
            @Override
            protected ArrayList<Channel> doInBackground(Void... params) {

                ArrayList<Channel> channels = new ArrayList<>();

                PlayList playList = preferences.getRecentPlayList();
                if (playList != null && playList.channels != null && !playList.channels.isEmpty()) {

                    // A header entry carrying an Intent to the full Recent screen; the channels
                    // after it are only a preview.
                    channels.add(new Channel("Recent", new Intent(MainActivity.this, RecentActivity.class)));

                    // Caps the preview: with rowCount 3, five recent channels give the header plus
                    // the first three, while two give the header plus both.
                    if (playList.channels.size() < rowCount) {
                        channels.addAll(playList.channels);
                    } else {
                        channels.addAll(playList.channels.subList(0, rowCount));
                    }
                }

                playList = preferences.getFavoritePlayList();
                if (playList != null && playList.channels != null && !playList.channels.isEmpty()) {

                    channels.add(new Channel("Favorites", new Intent(MainActivity.this, FavoriteActivity.class)));

                    if (playList.channels.size() < rowCount) {
                        channels.addAll(playList.channels);
                    } else {
                        channels.addAll(playList.channels.subList(0, rowCount));
                    }
                }

                // The bundled playlist is parsed again on each refresh; a null or empty result
                // drops the Browse section.
                JsonReader mainListJsonReader = new JsonReader(getResources(), R.raw.playlist_json);
                playList = mainListJsonReader.constructUsingGson();

                if (playList != null && playList.channels != null && !playList.channels.isEmpty()) {
                    // Browse gets a plain header with no Intent.
                    channels.add(new Channel("Browse"));
                    channels.addAll(playList.channels);
                }

                // A fresh list replaces the old one on each refresh rather than being edited in
                // place. The swap happens on the main thread, together with the notification.
                return channels;
            }

            @Override
            protected void onPostExecute(ArrayList<Channel> channels) {
                // Skips the swap when no adapter is set.
                if (adapter != null) {
                    adapter.channels = channels;
                    adapter.notifyDataSetChanged();
                }
            }
        };

        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    @Override
    protected float getChannelViewHeight() {
        return getResources().getDimensionPixelSize(R.dimen.channel_height_small);
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.app_name);
    }
}
