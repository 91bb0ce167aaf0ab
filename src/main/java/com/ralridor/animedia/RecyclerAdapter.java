/*
 * Feeds a grid of channels and section headers to a RecyclerView from the public channels list,
 * which the owner fills, and from activity and itemHeight, which it sets before items are bound.
 * Each item's view type depends on whether its header is set. Header rows show only their text.
 * Channel rows show a name and a Picasso-loaded logo in a card sized to itemHeight. Every bound
 * item view carries its Channel as its tag. onClick reads that tag back and either starts the
 * header's intent on activity or posts an OnItemClickEvent on the Otto bus.
 */
package com.ralridor.animedia;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * Generic recycler adapter
 *
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder>
        implements View.OnClickListener {

    //this constant defines View type
    public final int TYPE_HEADER = 0;
    public final int TYPE_CHANNEL = 1;

    public Activity activity;
    /**
     * Pixel height given to every channel card, set by the owner before binding; header rows
     * ignore it.
     */
    public float itemHeight;
    /**
     * Filled by the owner; getItemViewType, onBindViewHolder and getItemCount all index into it,
     * so it must not change between a notify call and the redraw.
     */
    public List<Channel> channels = new ArrayList<>();

    private Transformation transformation;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_channel, parent, false);
        }
        // The adapter itself handles clicks for every item; the clicked channel comes from the tag
        // set in onBindViewHolder, not from a position.
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Built once, on the first bind, because the corner radius needs a Context's resources;
        // later binds reuse it for every logo.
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
        if (channel.header != null) {
            viewHolder.text.setText(channel.header);
        } else {
            // The cast assumes the card's parent in view_channel is a FrameLayout; the height is
            // truncated, so an itemHeight of 240.7 gives 240 px.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.cardView.getLayoutParams();
            layoutParams.height = (int) itemHeight;
            viewHolder.cardView.setLayoutParams(layoutParams);

            viewHolder.text.setText(channel.name);

            // Clears the logo left by the previous channel in a recycled view so it does not show
            // while the new one loads.
            viewHolder.image.setImageBitmap(null);
            Picasso.with(viewHolder.image.getContext())
                    .load(Uri.parse(channel.logo))
                    .fit()
                    .transform(transformation)
                    .priority(Picasso.Priority.HIGH)
                    .into(viewHolder.image);
        }

        // Set for headers and channels alike, so onClick can read the channel from any item view.
        viewHolder.itemView.setTag(channel);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Must agree with the layout chosen in onCreateViewHolder and the branch in onBindViewHolder;
     * all three are keyed on header being non-null.
     */
    @Override
    public int getItemViewType(int position) {
        return channels.get(position).header != null ? TYPE_HEADER : TYPE_CHANNEL;
    }

    @Override
    public void onClick(View v) {
        Channel channel = (Channel) v.getTag();
        // A header without an intent does nothing when clicked.
        if (channel.header != null) {
            if (channel.intent != null) {
                activity.startActivity(channel.intent);
            }
        } else {
            // Channel clicks go through the bus rather than a direct call, so whichever subscriber
            // is registered, such as RecyclerViewActivity.onItemClickEvent, handles them.
            OttoBusProvider.getInstance().post(new OnItemClickEvent(channel));
        }
    }

    /**
     * Event posted for a clicked channel row; its channel is the same object held in channels.
     */
    public class OnItemClickEvent {

        public Channel channel;

        public OnItemClickEvent(Channel channel) {
            this.channel = channel;
        }
    }

    /**
     * item ViewHolder class
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView image;
        public PatchedTextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            image = (ImageView) itemView.findViewById(R.id.image);
            // Both layouts must provide text1, since onBindViewHolder sets text for headers and
            // channels alike.
            text = (PatchedTextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
