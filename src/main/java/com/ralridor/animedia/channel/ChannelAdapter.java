/*
 * Supplies the one-column channel list in ChannelActivity, where each row shows a channel's logo,
 * name and site. The owner fills the public channels list before attaching the adapter. Rows carry
 * their Channel as a view tag, and a click posts an OnItemClickEvent with it on the Otto bus
 * instead of calling the activity directly; ChannelActivity subscribes to that event. The
 * rounded-corner transformation for logos is built on the first bind and reused for every row.
 */
package com.ralridor.animedia.channel;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralridor.animedia.model.Channel;
import com.ralridor.animedia.otto.OttoBusProvider;
import com.ralridor.animedia.utils.PatchedTextView;
import com.ralridor.animestation.R;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

/**
 * RecycleView adapter for base channels
 *
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder>
        implements View.OnClickListener {

    public Activity activity;
    public List<Channel> channels = new ArrayList<>();

    private Transformation transformation;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_channel_row, parent, false);
        // One listener, the adapter, serves every row; the clicked channel is read back from the
        // tag set in onBindViewHolder.
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Built lazily because the corner radius needs resources from a bound view's Context;
        // built once, then reused.
        if (transformation == null) {
            transformation = new RoundedTransformationBuilder()
                    .borderColor(Color.TRANSPARENT)
                    .borderWidthDp(0.0f)
                    .cornerRadius(viewHolder.itemView.getContext().getResources()
                            .getDimension(R.dimen.spacing_xsmall))
                    .oval(false)
                    .build();
        }

        Channel channel = channels.get(position);

        // Picasso's into cancels any earlier request still pending for this recycled view, so a
        // late logo from its previous row is not drawn.
        Picasso.with(viewHolder.image.getContext())
                .load(Uri.parse(channel.logo))
                .fit()
                .transform(transformation)
                .priority(Picasso.Priority.HIGH)
                .into(viewHolder.image);

        viewHolder.text.setText(channel.name);
        viewHolder.text2.setText(channel.site);

        // onClick posts this tag, so it is set on every bind to match the channel now shown in the
        // row.
        viewHolder.itemView.setTag(channel);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onClick(View v) {
        OttoBusProvider.getInstance().post(new OnItemClickEvent((Channel) v.getTag()));
    }

    /**
     * A type distinct from RecyclerAdapter.OnItemClickEvent, so the bus delivers these row clicks
     * only to subscribers of this type, such as ChannelActivity.
     */
    public class OnItemClickEvent {

        public Channel channel;

        public OnItemClickEvent(Channel channel) {
            this.channel = channel;
        }
    }

    /**
     * item ViewHolder
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public PatchedTextView text;
        public PatchedTextView text2;

        /**
         * Ids come from android.R, so view_channel_row must use icon, text1 and text2 for these
         * views.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(android.R.id.icon);
            text = (PatchedTextView) itemView.findViewById(android.R.id.text1);
            text2 = (PatchedTextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
