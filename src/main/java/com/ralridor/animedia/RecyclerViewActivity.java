/*
 * Base screen that lays out channels and headers in a grid, with the column count derived from the
 * screen width and the item height the subclass supplies. Subclasses set a layout through
 * setContentView, which also binds the views, and provide the height, the title and
 * refreshRecyclerView. onPostCreate then builds preferences, the column count, the toolbar and the
 * RecyclerAdapter in that order, and onResume asks the subclass to refill the adapter. Channel
 * clicks arrive over the Otto bus as OnItemClickEvent, are recorded as recent, and open
 * ChannelActivity with the channel as an extra.
 */
package com.ralridor.animedia;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralridor.animedia.channel.ChannelActivity;
import com.ralridor.animedia.otto.OttoActivity;
import com.ralridor.animedia.utils.MyPreferences;
import com.ralridor.animestation.R;
import com.squareup.otto.Subscribe;

/**
 * Base activity showing channels in a grid
 *
 */
public abstract class RecyclerViewActivity extends OttoActivity {

    @Bind(R.id.recycler) RecyclerView recyclerView;
    @Bind(R.id.toolbar) Toolbar toolbar;

    protected RecyclerAdapter adapter;
    protected MyPreferences preferences;

    /**
     * Used as the grid's span count, so it is a number of columns; calculateRowCount replaces the
     * default 6 before the grid is built.
     */
    protected int rowCount = 6;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        preferences = new MyPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        // Must run before initRecyclerView, which reads rowCount for the span count and the header
        // span size.
        calculateRowCount();
        initToolbar();
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground; on first start onPostCreate has already created
        // the adapter by then.
        refreshRecyclerView();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding here sets the fields as soon as a subclass sets its layout, before onPostCreate
        // uses them.
        ButterKnife.bind(this);
    }

    @Subscribe
    public void onItemClickEvent(RecyclerAdapter.OnItemClickEvent event) {
        preferences.updateRecentPlaylist(event.channel);

        Intent intent = new Intent(this, ChannelActivity.class);
        // The extra key matches the one ChannelActivity reads in onCreate.
        intent.putExtra("channel", event.channel);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When this screen is the task root the home icon is the radio drawable rather than a back
        // arrow, so the click is left to the superclass instead of closing the screen.
        if (!isTaskRoot() && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected abstract float getChannelViewHeight();

    protected abstract String getToolbarTitle();

    protected abstract void refreshRecyclerView();

    /**
     * custom toolbar
     */
    protected void initToolbar() {
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The radio icon marks the first screen of a task; any other entry shows a back arrow,
            // tinted white like the title.
            Drawable drawable = getResources().getDrawable(
                    isTaskRoot() ? R.drawable.ic_av_radio : R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            drawable.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(drawable);
            actionBar.setTitle(getToolbarTitle());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * custom recycler view
     */
    private void initRecyclerView() {
        this.adapter = new RecyclerAdapter();
        this.adapter.activity = this;
        this.adapter.itemHeight = getChannelViewHeight();

        GridLayoutManager layoutManager = new GridLayoutManager(this, rowCount);
        layoutManager.setSpanCount(rowCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header items fill a whole row by taking every span; channel items take one
                // column each.
                return adapter.channels.get(position).header != null ? rowCount : 1;
            }
        });

        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int spacing = getResources().getDimensionPixelSize(R.dimen.spacing_xsmall);
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
                // Only the first item gets top spacing, while every item gets left, right and
                // bottom spacing; neighbouring columns therefore end up two spacings apart, and
                // rows one bottom spacing apart.
                if (parent.getChildPosition(view) == 0) {
                    outRect.top = spacing;
                }
            }
        };

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(decoration);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(adapter);
    }

    private void calculateRowCount() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        float screenWidth = windowManager.getDefaultDisplay().getWidth();
        float itemHeight = getChannelViewHeight();
        float itemWidth = itemHeight * 2 / 3;
        // Items are two thirds as wide as they are tall. With a 1080 px wide screen and a 300 px
        // item height, itemWidth is 200 and rowCount is 5, and the int cast drops any fraction.
        rowCount = (int) (screenWidth / itemWidth);
    }
}
