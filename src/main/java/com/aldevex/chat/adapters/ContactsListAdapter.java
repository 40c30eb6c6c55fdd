/*
 * Supplies list rows for a set of conversations, drawing each row's title as seen by the current
 * user, its timestamp and the avatars of the other participants. The adapter keeps its own list,
 * filled once from the constructor argument, so items later added to or removed from the caller's
 * list do not appear here.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldevex.LayoutIds;
import com.aldevex.ViewIds;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.ViewCache;
import com.aldevex.widgets.MultiAvatarView;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter
{
    private Context context;
    private List<ChatConversation> conversations;
    private ChatParticipant currentUser;

    public ContactsListAdapter(Context aContext, ChatParticipant aCurrentUser, List<ChatConversation> aItems)
    {
        this.context = aContext;
        this.currentUser = aCurrentUser;

        // Null or empty input leaves an empty list rather than a null one, so getCount returns 0.
        conversations = new ArrayList<ChatConversation>();

        if(aItems != null && aItems.size() > 0)
            conversations.addAll(aItems);
    }

    @Override
    public int getCount()
    {
        return conversations.size();
    }

    @Override
    public Object getItem(int i)
    {
        return conversations.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        // A recycled row is reused as is; only a missing one is inflated, with parent supplying
        // layout params but not attached to it.
        if (v == null)
        {
            LayoutInflater vi;
            vi = LayoutInflater.from(context);
            v = vi.inflate(LayoutIds.list_item_chat, parent, false);
        }

        ChatConversation message = conversations.get(position);

        TextView titleView = (TextView) ViewCache.findCachedView(v, ViewIds.chat_title);

        if (titleView != null)
        {
            // The title depends on who is viewing, so currentUser is passed in.
            titleView.setText(message.getConversationTitle(currentUser));
        }

        TextView snippetView = (TextView) ViewCache.findCachedView(v, ViewIds.message_time);

        if(snippetView != null)
        {
            snippetView.setText(message.getTimeStamp());
        }

        List<String> urls = new ArrayList<String>();

        for(ChatParticipant cp : message.getParticipants())
        {
            // The current user's own avatar and null or empty URLs are left out; the comparison
            // uses ChatParticipant.equals.
            if(!cp.equals(currentUser) && cp.getAvatarUrl() != null && !cp.getAvatarUrl().isEmpty())
                urls.add(cp.getAvatarUrl());
        }

        MultiAvatarView avatarView = (MultiAvatarView) ViewCache.findCachedView(v, ViewIds.lt_avatar_view);
        avatarView.setAvatarUrls(urls);

        return v;
    }
}
