/*
 * Shows chat conversations in a RecyclerView and reports row taps. The constructor seeds two
 * placeholder rows, so the list can be drawn before any data arrives. updateConversations later
 * replaces them with the real conversations, optionally keeping one placeholder in front. Each
 * tapped row's conversation is posted as a ChatListEvent through EventBusHelper.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    List<ChatConversation> conversations;
    LayoutInflater inflater;
    boolean dataLoaded;

    /**
     * Seeds two placeholders. Row 0 shows the "New" title and row 1 shows an animated,
     * non-clickable avatar until updateConversations replaces the list.
     */
    public ChatListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.conversations = new ArrayList<>();
        ChatConversation placeholder = new ChatConversation();
        placeholder.setIsPlaceHolderConversation(true);
        conversations.add(placeholder);
        placeholder = new ChatConversation();
        placeholder.setIsPlaceHolderConversation(true);
        conversations.add(placeholder);
    }

    @Override
    public int getItemCount() {
        return (conversations != null ? conversations.size() : 0);
    }

    public List<ChatConversation> getConversations() {
        return conversations;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        ChatConversation conversation = conversations.get(position);
        // Only placeholders after the first row animate, and those rows ignore taps.
        boolean showAnimation = conversation.isPlaceholderConversation() && position > 0;
        holder.avatar.bindConversation(conversation, showAnimation);
        holder.itemView.setClickable(!showAnimation);
        String title = "";
        // A placeholder at row 0 reads "New". A real conversation after row 0 reads "Group" when
        // it has more than one recipient, or else its single recipient's display name. Any other
        // case gets an empty title.
        if (position == 0 && conversation.isPlaceholderConversation()) {
            title = "New";
        } else if (position > 0 && !conversation.isPlaceholderConversation()) {
            if (conversation.getRecipients().size() > 1) {
                title = "Group";
            } else {
                title = conversation.getRecipients().iterator().next().getDisplayName();
            }
        }
        holder.title.setText(title);
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder(inflater.inflate(LayoutIds2.chatConversationItem, parent, false));
    }

    /**
     * With hasAddButton false, a placeholder stays at index 0 and the notifications assume the two
     * seeded rows. No items removes row 1. Three items changes row 1 to the first item and inserts
     * two rows at index 2.
     */
    public void updateConversations(List<ChatConversation> newItems, boolean hasAddButton) {
        conversations.clear();
        if (!hasAddButton) {
            ChatConversation placeholder = new ChatConversation();
            placeholder.setIsPlaceHolderConversation(true);
            conversations.add(placeholder);
        }
        conversations.addAll(newItems);
        if (!hasAddButton) {
            if (newItems.size() == 0) {
                notifyItemRemoved(1);
            } else {
                notifyItemChanged(1);
                notifyItemRangeInserted(2, newItems.size() - 1);
            }
        }
        dataLoaded = true;
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {
        public ChatAvatarWidget avatar;
        public TextView title;

        public ChatViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it follows any changes made since the
                    // row was bound.
                    ChatConversation targetConversation = getAdapter().conversations.get(getAdapterPosition());
                    ChatListEvent event = new ChatListEvent(targetConversation, false);
                    EventBusHelper.postEvent(event);
                }
            });
            this.avatar = (ChatAvatarWidget) itemView.findViewById(ViewIds.chatAvatar);
            this.title = (TextView) itemView.findViewById(ViewIds.chatTitle);
        }

        final ChatListAdapter getAdapter() {
            return ChatListAdapter.this;
        }
    }

}
