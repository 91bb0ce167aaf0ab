/*
 * Fills the recyclerView and toolbar fields of a RecyclerViewActivity from its view hierarchy and
 * clears them again. bind looks up each id as a required view, so a layout without R.id.recycler
 * or R.id.toolbar fails at bind time; it then casts each view to the field's type. unbind sets
 * both fields back to null.
 */
package com.ralridor.animedia;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.ralridor.animestation.R;

public class RecyclerViewActivity$$ViewBinder<T extends com.ralridor.animedia.RecyclerViewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
    target.toolbar = null;
  }
}
