/*
 * Connects a ChannelActivity's view fields and click handlers to its inflated layout, and
 * disconnects the fields again. bind looks up each of the nine ids as a required view, so a layout
 * missing one fails at bind time with a message naming the field; it then casts the view to the
 * field's declared type. The favorite star and the play button also get DebouncingOnClickListener
 * instances, which drop repeated clicks in quick succession, and these forward to onFavoriteClick
 * and onPlayClick. unbind nulls every field; the click listeners stay attached to their views.
 */
package com.ralridor.animedia.channel;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralridor.animedia.utils.PatchedTextView;
import com.ralridor.animestation.R;

public class ChannelActivity$$ViewBinder<T extends com.ralridor.animedia.channel.ChannelActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    // Several fields use framework ids from android.R rather than the app's R, so the layout must
    // declare those exact ids.
    view = finder.findRequiredView(source, android.R.id.icon, "field 'logoView'");
    target.logoView = finder.castView(view, android.R.id.icon, "field 'logoView'");
    view = finder.findRequiredView(source, android.R.id.title, "field 'channelNameView'");
    target.channelNameView = finder.castView(view, android.R.id.title, "field 'channelNameView'");
    view = finder.findRequiredView(source, android.R.id.text1, "field 'channelSiteView'");
    target.channelSiteView = finder.castView(view, android.R.id.text1, "field 'channelSiteView'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'channelBitrateView'");
    target.channelBitrateView = finder.castView(view, android.R.id.text2, "field 'channelBitrateView'");
    // One lookup serves both the field and the click handler, hence the combined description used
    // in any error message.
    view = finder.findRequiredView(source, android.R.id.selectedIcon, "field 'favoriteView' and method 'onFavoriteClick'");
    target.favoriteView = finder.castView(view, android.R.id.selectedIcon, "field 'favoriteView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onFavoriteClick();
      }
    });
    view = finder.findRequiredView(source, R.id.recycler, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.play, "field 'playView' and method 'onPlayClick'");
    target.playView = finder.castView(view, R.id.play, "field 'playView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onPlayClick();
      }
    });
    view = finder.findRequiredView(source, android.R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, android.R.id.progress, "field 'progressBar'");
  }

  /**
   * After this, any access to these fields in the activity sees null.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.logoView = null;
    target.channelNameView = null;
    target.channelSiteView = null;
    target.channelBitrateView = null;
    target.favoriteView = null;
    target.recyclerView = null;
    target.playView = null;
    target.progressBar = null;
  }
}
