/*
 * Shows the recently played channels as a list. Each time the screen resumes, it reads the recent
 * play list from the preferences and gives the adapter a new list holding its channels, so plays
 * recorded while the user was on other screens show up on return.
 */
package com.ralridor.animedia.recent;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.ralridor.animedia.RecyclerAdapter;
import com.ralridor.animedia.RecyclerViewActivity;
import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.model.PlayList;
import com.ralridor.animestation.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class RecentActivity extends RecyclerViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload is done on every resume, not once in onCreate, so the list stays current when
        // the user comes back to this screen.
        refreshRecyclerView();
    }

    @Override
    @Subscribe
    public void onItemClickEvent(final RecyclerAdapter.OnItemClickEvent itemClickEvent) {
        // This method only forwards to the parent handler, so that the @Subscribe annotation sits
        // on this class's own method.
        super.onItemClickEvent(itemClickEvent);
    }

    @Override
    protected void refreshRecyclerView() {
        ArrayList<Channel> channels = new ArrayList<>();
        PlayList playList = preferences.getRecentPlayList();
        // getRecentPlayList gives null when nothing is stored or the stored list is empty, so this
        // guard is needed. In those cases the adapter gets an empty list and the view is cleared.
        if (playList != null && playList.channels != null && !playList.channels.isEmpty()) {
            channels.addAll(playList.channels);
        }
        adapter.channels = channels;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected float getChannelViewHeight() {
        return getResources().getDimensionPixelSize(R.dimen.channel_height);
    }

    @Override
    protected String getToolbarTitle() {
        return "Recent stations";
    }


}
