/*
 * Lists the favorite channels saved in preferences. The list is rebuilt on every resume, and the
 * screen closes once that list comes out empty.
 */
package com.ralridor.animedia.favorite;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.ralridor.animedia.RecyclerAdapter;
import com.ralridor.animedia.RecyclerViewActivity;
import com.ralridor.animedia.model.PlayList;
import com.ralridor.animestation.R;
import com.squareup.otto.Subscribe;

public class FavoriteActivity extends RecyclerViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The refresh is synchronous, so this check sees the new list; removing the last favorite
        // elsewhere closes this screen on return.
        refreshRecyclerView();

        if (adapter.channels.isEmpty()) {
            finish();
        }
    }

    @Override
    @Subscribe
    public void onItemClickEvent(RecyclerAdapter.OnItemClickEvent itemClickEvent) {
        super.onItemClickEvent(itemClickEvent);
    }

    @Override
    protected void refreshRecyclerView() {
        // Cleared first so repeated resumes don't stack copies.
        adapter.channels.clear();

        PlayList playList = preferences.getFavoritePlayList();

        if (playList != null && playList.channels != null && !playList.channels.isEmpty()) {
            adapter.channels.addAll(playList.channels);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected float getChannelViewHeight() {
        return getResources().getDimensionPixelSize(R.dimen.channel_height);
    }

    @Override
    protected String getToolbarTitle() {
        return "Favorite Stations";
    }
}
