/*
 * Holds references to every widget a chat row layout might contain, each looked up once by id when
 * the holder is built. A field stays null when the inflated layout lacks that id, which is why the
 * adapter null-checks each one before use. A click on the row's root view is passed to the
 * OnItemClickListener along with the holder's current adapter position.
 */
package com.aldevex.chat.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.ViewIds;
import com.aldevex.widgets.WebImage;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * May be null; onClick checks before calling it.
     */
    private OnItemClickListener listener;

    TextView messageText;
    TextView senderName;
    WebImage avatar;
    View animatedBackground;
    ImageView statusIcon;
    ImageView propertyStatusIcon;
    TextView statusText;
    TextView propertyStatusText;
    View sentTextContainer;
    View receivedTextContainer;
    TextView priceText;
    TextView addressText;
    TextView summaryText;
    TextView timestampText;
    View verifiedIcon;
    View verifiedLabel;
    ViewPager photoPager;
    TextView photoPositionText;
    View imageOverlay;
    TextView headerText;

    /**
     * Each cast assumes the view with that id has the declared widget type.
     */
    public ChatMessageViewHolder(View v, OnItemClickListener listener) {
        super(v);
        this.listener = listener;
        messageText = ((TextView)v.findViewById(ViewIds.message_text));
        senderName = ((TextView)v.findViewById(ViewIds.sender_name));
        avatar = ((WebImage)v.findViewById(ViewIds.avatar));
        animatedBackground = v.findViewById(ViewIds.animated_background);
        propertyStatusIcon = ((ImageView)v.findViewById(ViewIds.property_status_icon));
        statusIcon = ((ImageView)v.findViewById(ViewIds.status_icon));
        propertyStatusText = ((TextView)v.findViewById(ViewIds.property_status_text));
        statusText = ((TextView)v.findViewById(ViewIds.status_text));
        sentTextContainer = v.findViewById(ViewIds.sent_text_container);
        receivedTextContainer = v.findViewById(ViewIds.received_text_container);
        priceText = ((TextView)v.findViewById(ViewIds.price));
        addressText = ((TextView)v.findViewById(ViewIds.address));
        summaryText = ((TextView)v.findViewById(ViewIds.summary));
        // layouts use one of two timestamp ids
        timestampText = ((TextView)v.findViewById(ViewIds.sent_time));
        // Falls back to the second timestamp id only when the first is missing from the layout.
        if(timestampText == null)
            timestampText = ((TextView)v.findViewById(ViewIds.timestamp));
        verifiedIcon = v.findViewById(ViewIds.verified_icon);
        verifiedLabel = v.findViewById(ViewIds.verified_label);
        photoPager = ((ViewPager)v.findViewById(ViewIds.photo_pager));
        photoPositionText = ((TextView)v.findViewById(ViewIds.photo_position));
        imageOverlay = v.findViewById(ViewIds.image_overlay);
        headerText = (TextView)v.findViewById(ViewIds.header_text);
        // The holder itself handles clicks on the whole row.
        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(listener != null) {
            // getAdapterPosition can return RecyclerView.NO_POSITION when the holder is not
            // currently bound to an adapter position.
            listener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Used both for row clicks here and for photo clicks forwarded by the adapter's pager
     * listener.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
