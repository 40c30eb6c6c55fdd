/*
 * Holds one conversation row's title, subtitle, time and checkbox views, looked up once when the
 * holder is built, and forwards clicks and long presses on the whole row to an ItemClickListener
 * together with the row's current adapter position. Views missing from the layout stay null, which
 * is why the adapter checks them before use.
 */
package com.aldevex.chat.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;

public class ConversationViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener
{
    public TextView titleView;
    public TextView subtitleView;
    public TextView timeView;
    public CheckBox checkBox;
    private ItemClickListener listener;

    public ConversationViewHolder(View itemView, ItemClickListener aListener)
    {
        super(itemView);

        titleView = (TextView) itemView.findViewById(ViewIds.conversation_title);
        subtitleView = (TextView) itemView.findViewById(ViewIds.conversation_sub_title);
        timeView = (TextView) itemView.findViewById(ViewIds.message_time);
        checkBox = (CheckBox) itemView.findViewById(android.R.id.checkbox);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        listener = aListener;
    }

    @Override
    public void onClick(View v)
    {
        if(listener != null)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION, which is -1, while an update is
            // pending, so the listener must cope with -1.
            listener.onItemClick(v, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v)
    {
        if(listener != null)
        {
            listener.onItemLongClick(v, getAdapterPosition());
        }

        // Returning true consumes the long press, so no plain click follows it.
        return true;
    }

    /**
     * receives the clicks on the item view
     */

    public interface ItemClickListener
    {
        void onItemLongClick(View view, int position);

        void onItemClick(View view, int position);
    }
}
