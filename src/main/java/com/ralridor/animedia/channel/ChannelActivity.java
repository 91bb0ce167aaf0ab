/*
 * Shows one channel's logo, name, site and bitrate above a one-column list of every channel in the
 * bundled playlist, and drives playback by sending actions with the current channel to
 * MediaService. The channel comes from the launching intent and is replaced when a row is clicked,
 * which arrives as a ChannelAdapter.OnItemClickEvent on the Otto bus. Each change records the
 * channel as recent, reloads logo and header, and starts playback. MediaEvent messages from the
 * bus set the play button's selected state and the progress bar, and onDestroy uses that selected
 * state to decide whether to stop playback.
 */
package com.ralridor.animedia.channel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.model.PlayList;
import com.ralridor.animedia.otto.OttoActivity;
import com.ralridor.animedia.playback.MediaEvent;
import com.ralridor.animedia.playback.MediaService;
import com.ralridor.animedia.utils.JsonReader;
import com.ralridor.animedia.utils.MyPreferences;
import com.ralridor.animedia.utils.PatchedTextView;
import com.ralridor.animestation.R;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * Activity activity_channel
 *
 */
public class ChannelActivity extends OttoActivity {

    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(android.R.id.icon) ImageView logoView;
    @Bind(android.R.id.title) PatchedTextView channelNameView;
    @Bind(android.R.id.text1) PatchedTextView channelSiteView;
    @Bind(android.R.id.text2) PatchedTextView channelBitrateView;
    @Bind(android.R.id.selectedIcon) ImageView favoriteView;
    @Bind(R.id.recycler) RecyclerView recyclerView;
    @Bind(R.id.play) FloatingActionButton playView;
    @Bind(android.R.id.progress) ProgressBar progressBar;

    /**
     * The channel on screen and the one sent with every service action; null if the activity was
     * started without one.
     */
    private Channel channel;
    private MyPreferences preferences;
    private ChannelAdapter channelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel);
        // Binds right after setContentView so the fields are set before initToolbar and the
        // loaders use them.
        ButterKnife.bind(this);

        // Without the extra, channel stays null; loadChannelLogo, loadChannelHeader and the star
        // skip their work in that case, and the list scrolls to the top.
        if (getIntent().hasExtra("channel")) {
            channel = (Channel) getIntent().getSerializableExtra("channel");
        }

        preferences = new MyPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        initToolbar();
        initRecyclerView();
        loadChannelLogo();
        loadChannelHeader();

        // Playback starts as soon as the screen opens, even when channel is null; in that case the
        // intent carries a null extra.
        sendIntent(MediaService.ACTION_PLAY);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent mediaIntent = new Intent(this, MediaService.class);
        mediaIntent.setAction(MediaService.ACTION_REQUEST_STATUS);
        // Asks the service for its status each time the screen comes back, not only at creation.
        startService(mediaIntent);
    }

    @Override
    protected void onDestroy() {
        // Play is selected after PLAY or LOADING events, so playback that is running or loading
        // keeps going after this screen closes; otherwise the service is told to stop.
        if (!playView.isSelected()) {
            sendIntent(MediaService.ACTION_STOP);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unused")
    @OnClick(android.R.id.selectedIcon)
    public void onFavoriteClick() {
        if (channel == null) {
            return;
        }
        // The star is flipped locally rather than re-read from preferences; loadChannelHeader set
        // it from isFavorite for this channel.
        preferences.toggleFavorite(channel);
        favoriteView.setSelected(!favoriteView.isSelected());
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.play)
    public void onPlayClick() {
        // Always sends PLAY, whatever the button's current state.
        sendIntent(MediaService.ACTION_PLAY);
    }

    @Subscribe
    public void onItemClickEvent(ChannelAdapter.OnItemClickEvent event) {
        // Order matters: channel must be replaced before the loaders and sendIntent, which all
        // read this field.
        channel = event.channel;
        preferences.updateRecentPlaylist(event.channel);
        loadChannelLogo();
        loadChannelHeader();
        sendIntent(MediaService.ACTION_PLAY);
    }

    @Subscribe
    public void onMediaEvent(MediaEvent mediaEvent) {
        // Events missing a channel or an action are ignored, and any action other than these four
        // leaves the controls as they are.
        if (mediaEvent != null && mediaEvent.channel != null && mediaEvent.action != null) {
            switch (mediaEvent.action) {
                case MediaService.ACTION_PLAY:
                    playView.setSelected(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case MediaService.ACTION_PAUSE:
                    playView.setSelected(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case MediaService.ACTION_STOP:
                    playView.setSelected(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case MediaService.ACTION_LOADING:
                    // Loading counts as playing for the button, so onDestroy will not stop a
                    // channel that is still loading.
                    playView.setSelected(true);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * custom toolbar
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Drawable backDrawable = getResources().getDrawable(
                    R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            backDrawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);

            actionBar.setHomeAsUpIndicator(backDrawable);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
    }

    /**
     * custom recycler view
     */
    private void initRecyclerView() {
        channelAdapter = new ChannelAdapter();
        channelAdapter.activity = this;

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // Parsing runs off the main thread; the list is filled here before onPostExecute
                // attaches the adapter, so no notify call is needed.
                JsonReader reader = new JsonReader(getResources(), R.raw.playlist_json);
                PlayList playList = reader.constructUsingGson();

                if (playList != null && playList.channels != null && !playList.channels.isEmpty()) {
                    channelAdapter.channels.addAll(playList.channels);
                }

                // find the index of the current channel in the list
                for (int i = 0; i < channelAdapter.channels.size(); i++) {
                    // Matching is by name, ignoring case, and the first match wins; with no
                    // channel or no match the list opens at position 0.
                    if (channel != null && channel.name.equalsIgnoreCase(channelAdapter.channels.get(i).name)) {
                        return i;
                    }
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer position) {
                // A span count of 1 makes the grid a single-column list.
                recyclerView.setLayoutManager(new GridLayoutManager(
                        ChannelActivity.this, 1));

                recyclerView.setAdapter(channelAdapter);
                recyclerView.scrollToPosition(position);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private void loadChannelLogo() {
        // Captured now so onPostExecute can compare it with whatever channel is current when the
        // load ends.
        final Channel logoChannel = channel;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    if (logoChannel != null) {
                        // get() loads synchronously, which is why it runs in doInBackground; a
                        // failed load is logged and yields null, leaving the previous logo.
                        return Picasso.with(ChannelActivity.this).load(Uri.parse(logoChannel.logo)).get();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A logo that arrives after another channel was chosen is dropped.
                if (bitmap != null && logoChannel == channel) {
                    // Starting from alpha 0 fades the new logo in over the platform's long
                    // animation time.
                    logoView.setAlpha(0.f);
                    logoView.setImageBitmap(bitmap);
                    logoView.animate()
                            .alpha(1.0f)
                            .setDuration(getResources()
                                    .getInteger(android.R.integer.config_longAnimTime))
                            .start();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private void loadChannelHeader() {
        if (channel != null) {
            // toggleFavorite flips this flag, so it must match the stored list whichever list the
            // channel came from.
            channel.favorite = preferences.isFavorite(channel);
            favoriteView.setSelected(channel.favorite);

            // A null field leaves that view's earlier text in place, for example the previous
            // channel's.
            if (channel.name != null) {
                channelNameView.setText(channel.name);
            }

            if (channel.site != null) {
                channelSiteView.setText(channel.site);
            }

            if (channel.bitrate != null) {
                // A bitrate of "128" shows as "bitrate: 128 kb/s".
                channelBitrateView.setText(String.format("bitrate: %s kb/s", channel.bitrate));
            }
        }
    }

    private void sendIntent(String action) {
        Intent intent = new Intent(this, MediaService.class);
        // channel may be null here; the service then receives a null extra.
        intent.putExtra("channel", channel);
        intent.setAction(action);
        startService(intent);
    }
}
