/*
 * Drives a RecyclerView of conversations taken from ChatService, tracking one open conversation,
 * an optional placeholder for a new conversation at the top, and a multi-select mode for deleting
 * rows. Clicks from ConversationViewHolder arrive in onItemClick and onItemLongClick: a plain
 * click opens a conversation and posts a ChatListEvent, while a long press enters selection mode
 * and ticks the row. Each change to the list or the selection is followed by the matching
 * notifyItem call so rows redraw. Ticked rows are held as positions, so they go stale when the
 * list shifts; setSelectionMode clears them when the mode turns off.
 */
package com.aldevex.chat.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.LayoutIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.EventBusHelper;
import com.aldevex.util.ViewUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import timber.log.Timber;

public class ConversationListAdapter extends RecyclerView.Adapter<ConversationViewHolder>
        implements ConversationViewHolder.ItemClickListener
{

    private Context context;
    private List<ChatConversation> conversations;
    private ChatParticipant currentUser;
    /**
     * The open conversation; with selectionTracking off it is stored but never drawn as selected.
     */
    private ChatConversation selectedConversation;
    private SelectionListener selectionListener;
    /**
     * When false, setSelectedConversation only stores the object and no row shows a selected
     * state.
     */
    private boolean selectionTracking;

    /**
     * True while a placeholder for a new conversation sits at position 0.
     */
    private boolean newConversationActive;
    private boolean selectionMode;
    /**
     * Positions, not conversations, ticked in selection mode, kept in the order they were ticked.
     */
    private List<Integer> selectedPositions;

    public ConversationListAdapter(Context aContext, boolean aTrackSelectedConversation, SelectionListener aListener)
    {
        this.context = aContext;

        selectedPositions = new ArrayList<Integer>();

        ChatService svc = ChatService.getInstance();

        this.currentUser = svc.getCurrentUser();
        // The adapter edits this list directly when rows are added or removed.
        this.conversations = svc.getConversations();

        selectionTracking = aTrackSelectedConversation;
        selectionListener = aListener;
    }

    /**
     * Removes by Integer value, since remove(int) would drop by index instead; e.g. with [4, 2],
     * toggling 2 removes the value 2, whereas remove(2) would be out of range.
     */
    private void toggleSelection(int position)
    {
        if(selectedPositions.contains(position))
            selectedPositions.remove(Integer.valueOf(position));
        else
            selectedPositions.add(position);

        notifyItemChanged(position);
    }

    public boolean hasSelectedConversation()
    {
        return selectedConversation != null;
    }

    public boolean isNewConversationActive()
    {
        return newConversationActive;
    }

    /**
     * Reports a move from the selected conversation's index to aConversation's index; nothing
     * happens unless tracking is on and both are found.
     */
    public void notifyConversationMoved(ChatConversation aConversation)
    {
        if(selectionTracking)
        {
            int position = indexOfConversation(aConversation);
            int oldPosition = indexOfConversation(selectedConversation);

            if (position > -1 && oldPosition > -1)
            {
                notifyItemMoved(oldPosition, position);
            }
        }
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder viewHolder, int position)
    {
        ChatConversation convo = conversations.get(position);
        // Unread conversations are drawn bold in the title, message and time.
        int style = convo.hasUnreadMessages() ? Typeface.BOLD : Typeface.NORMAL;

        View v = viewHolder.itemView;

        if(v != null)
        {
            // Row 0 also shows as selected while the new-conversation placeholder is active.
            v.setSelected(selectionTracking && (convo.equals(selectedConversation) ||
                    position == 0 && newConversationActive));
        }

        // Involved Persons
        TextView titleView = viewHolder.titleView;

        if (titleView != null)
        {
            // currentUser may still be null when the adapter is built, so it is fetched again at
            // bind time.
            if(currentUser == null)
                currentUser = ChatService.getInstance().getCurrentUser();

            titleView.setText(convo.getConversationTitle(currentUser));
            titleView.setTypeface(null, style);
        }

        // Last message
        TextView messageView = viewHolder.subtitleView;

        if(messageView != null)
        {
            messageView.setText(convo.getLastMessageText());
            messageView.setTypeface(null, style);
        }

        TextView timeView = viewHolder.timeView;

        if (timeView != null)
        {
            timeView.setText(convo.getTimeStamp());
            timeView.setTypeface(null, style);
        }

        CheckBox checkBox = viewHolder.checkBox;

        if(checkBox != null)
        {
            checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selectedPositions.contains(position));
        }
    }

    /**
     * Any non-empty payload, such as the one setSelectionMode sends, redraws only the checkbox; an
     * empty or null payload falls back to a full bind.
     */
    @Override
    public void onBindViewHolder(ConversationViewHolder viewHolder, int position, List payload)
    {
        if(payload != null && payload.size() > 0)
        {
            CheckBox checkBox = viewHolder.checkBox;

            if(checkBox != null)
            {
                checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
                checkBox.setChecked(selectedPositions.contains(position));
            }
        }
        else
        {
            onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(LayoutIds.list_item_conversation, parent, false);

        return new ConversationViewHolder(v, this);
    }

    /**
     * Removes the conversation if present. When it is the selected one and another row remains,
     * selection first moves to the next row, or to the previous one if it was last, e.g. removing
     * index 2 of 3 selects index 1, and a ChatListEvent announces the new choice.
     */
    public void removeConversation(ChatConversation aConversation)
    {
        int index = indexOfConversation(aConversation);

        if(index > -1)
        {
            // The neighbour is picked before the removal so the indices still refer to the current
            // list.
            if(selectionTracking && getItemCount() > 1 &&
                    index == indexOfConversation(selectedConversation))
            {
                int next = index + 1;
                if(next >= getItemCount()) next = index - 1;

                ChatConversation nextConversation = getConversation(next);

                // move the selection to a neighbouring conversation
                setSelectedConversation(nextConversation);

                EventBusHelper.postEvent(new ChatListEvent(nextConversation, false));
            }

            conversations.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Deletes every ticked row from the highest position down, then selects the first remaining
     * conversation if the open one was among those deleted. selectedPositions is left as it is;
     * setSelectionMode clears it when the mode turns off.
     */
    protected void removeSelectedConversations()
    {
        if(selectedPositions.size() > 0)
        {
            // Checked before removing, since removal shifts the indices this test relies on.
            boolean removedSelectedConversation =
                    selectedPositions.contains(indexOfConversation(selectedConversation));

            // Sorting lets the reverse loop go from highest to lowest, e.g. ticks [1, 3] remove 3
            // then 1; removing 1 first would shift the old row 3 to 2.
            Collections.sort(selectedPositions);

            for(int i = selectedPositions.size() - 1; i >= 0; i--)
            {
                int position = selectedPositions.get(i);

                // removed in reverse order, to not mess up position
                conversations.remove(position);
                notifyItemRemoved(position);
            }

            if(selectionTracking && removedSelectedConversation && conversations.size() > 0)
            {
                ChatConversation first = conversations.get(0);
                setSelectedConversation(first);
                EventBusHelper.postEvent(new ChatListEvent(first, false));
            }
        }
    }

    /**
     * Drops every placeholder conversation, selects whatever is now first and clears
     * newConversationActive.
     */
    public void removePlaceholderConversations()
    {
        Iterator<ChatConversation> itr = conversations.iterator();
        int index = 0;

        while(itr.hasNext())
        {
            ChatConversation convo = itr.next();

            if(convo.isPlaceholderConversation())
            {
                itr.remove();
                notifyItemRemoved(index);
            }

            index++;
        }

        // With an empty list the previous selection is kept.
        if(conversations.size() > 0)
            setSelectedConversation(conversations.get(0));

        newConversationActive = false;
    }

    /**
     * A negative index, or a conversation already in the list by equals, is ignored.
     */
    public void insertConversation(ChatConversation aConversation, int aIndex)
    {
        if(aIndex > -1 && !conversations.contains(aConversation))
        {
            conversations.add(aIndex, aConversation);
            notifyItemInserted(aIndex);
        }
    }

    /**
     * Indicate that a new (placeholder) conversation is active, but don't actually modify the list
     * @param aActive whether the placeholder conversation is active
     */
    public void setNewConversationActive(boolean aActive)
    {
        newConversationActive = aActive;
    }

    /**
     * With tracking on, a conversation not in the list is ignored and the selection stays;
     * otherwise the old and new rows are both redrawn so only the new one shows as selected.
     */
    public void setSelectedConversation(ChatConversation aConversation)
    {
        if(selectionTracking)
        {
            int newPosition = indexOfConversation(aConversation);
            int oldPosition = indexOfConversation(selectedConversation);

            if (newPosition > -1)
            {
                notifyItemChanged(oldPosition);
                selectedConversation = aConversation;
                notifyItemChanged(newPosition);
            }
        }
        else
        {
            // just set the in memory object, don't do anything with positioning
            selectedConversation = aConversation;
        }

    }
	
	/**
	 * Selects the first conversation whose id equals aId; a null or unknown id changes nothing.
	 */
	public void selectConversationById(String aId)
	{
		if(aId != null)
		{
			for(ChatConversation convo : conversations)
			{
				if(aId.equals(convo.getId()))
				{
					setSelectedConversation(convo);
					break;
				}
			}
		}
	}

    /**
     * Flips selection mode on every call, whatever aActive is; aActive only says whether the
     * ticked rows are deleted first. E.g. leaving the mode with aActive true deletes the ticked
     * rows, reports their count to the listener and clears the ticks, while entering it with false
     * reports 0.
     */
    public void setSelectionMode(boolean aActive)
    {
        selectionMode = !selectionMode;

        Timber.d("Conversations size: " + conversations.size());

        if(conversations.size() > 0)
        {
            // The single TRUE payload sends bound rows through the partial, checkbox-only bind.
            List<Boolean> selectionIndicator = new ArrayList<Boolean>();
            selectionIndicator.add(Boolean.TRUE);
            notifyItemRangeChanged(0, conversations.size(), selectionIndicator);
        }

        int deletionCount = 0;
        if(aActive)
        {
            // Counted before removal; removeSelectedConversations does not empty the list itself.
            deletionCount = selectedPositions.size();
            removeSelectedConversations();
        }

        if(!selectionMode)
        {
            selectedPositions.clear();
        }

        if(selectionListener != null)
            selectionListener.onSelectionModeChanged(selectionMode, deletionCount);
    }

    public void refreshSelectedItem()
    {
        int position = indexOfConversation(selectedConversation);

        if(position > -1)
            notifyItemChanged(position);
    }

    /**
     * A long press first drops the placeholder if one is active, then toggles the pressed row and
     * enters selection mode if it was off.
     */
    @Override
    public void onItemLongClick(View view, int position)
    {
        Timber.d("View was long pressed at position "+position);

        if(newConversationActive)
        {
            ChatConversation pressed = getConversation(position);
            removePlaceholderConversations();
            // Removing the placeholder at the top shifts rows up by one, so the pressed
            // conversation's position is looked up again; e.g. row 3 becomes row 2.
            position = indexOfConversation(pressed);
            // removePlaceholderConversations() will have updated the selectedConversation object
            // if needed
            ChatConversation selection = conversations.size() > 0 ? conversations.get(0) : null;
            EventBusHelper.postEvent(new ChatListEvent(selection, false));
        }

        if(position > -1)
            toggleSelection(position);

        // Passing false switches the mode on without deleting anything.
        if(!selectionMode)
            setSelectionMode(false);
    }

    @Override
    public int getItemCount()
    {
        return conversations.size();
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * In selection mode a click only toggles the tick. Otherwise a real conversation that isn't
     * already the open one is opened: any placeholder is dropped, the conversation becomes
     * selected, its messages are cleared if ChatService has not finished loading conversations,
     * the keyboard is hidden and a ChatListEvent is posted.
     */
    @Override
    public void onItemClick(View aView, int aPosition)
    {
        Timber.d("View was selected at position "+aPosition);

        ChatConversation selectedConvo = getConversation(aPosition);

        if (selectionMode)
        {
            toggleSelection(aPosition);
        }
        else if(selectedConvo != null && !selectedConvo.isPlaceholderConversation())
        {
            // With tracking off every click reopens the conversation, even the one already open.
            boolean conversationSelected = selectionTracking &&
                    selectedConvo.equals(selectedConversation);
            if(!conversationSelected)
            {
                if(isNewConversationActive())
                {
                    removePlaceholderConversations();
                }

                setSelectedConversation(selectedConvo);

                if(!ChatService.getInstance().areConversationsLoaded())
                    selectedConvo.setMessages(null);

                ViewUtils2.hideKeyboard(aView);
                EventBusHelper.postEvent(new ChatListEvent(selectedConvo, false));

                HsAnalytics.trackEvent("chat", "open a chat", "from conversation list");
            }
        }
    }

    /**
     * Does nothing while a placeholder is already active. Otherwise clears the selection, redraws
     * the old row while its index is still valid, puts the placeholder at position 0 and selects
     * it.
     */
    public void addNewConversationPlaceholder()
    {
        if(!newConversationActive)
        {
            ChatConversation placeholder = ChatConversation.getNewConversationPlaceholder();

            int oldPosition = indexOfConversation(selectedConversation);
            selectedConversation = null;
            notifyItemChanged(oldPosition);

            // the placeholder goes at the top of the list
            conversations.add(0, placeholder);
            setSelectedConversation(placeholder);
            setNewConversationActive(true);

            notifyItemInserted(0);
        }
    }

    public List<ChatConversation> getConversations()
    {
        return this.conversations;
    }

    /**
     * Returns null rather than an empty array when nothing is ticked; entries follow
     * selectedPositions order, and any position past the list end yields a null entry.
     */
    public ChatConversation[] getSelectedConversations()
    {
        if(selectedPositions.size() > 0)
        {
            ChatConversation[] selected = new ChatConversation[selectedPositions.size()];

            for(int i = 0; i < selectedPositions.size(); i++)
                selected[i] = getConversation(selectedPositions.get(i));

            return selected;
        }
        else
        {
            return null;
        }
    }

    /**
     * Out-of-range positions, including -1, return null instead of throwing.
     */
    public ChatConversation getConversation(int aPosition)
    {
        if(aPosition < conversations.size() && aPosition >= 0)
            return conversations.get(aPosition);
        else
            return null;
    }

    /**
     * Gives -1 for a null or absent conversation; the lookup uses ChatConversation.equals.
     */
    public int indexOfConversation(ChatConversation aConversation)
    {
        if(aConversation != null)
            return conversations.indexOf(aConversation);
        else
            return -1; // can't find a conversation that is null
    }

    public ChatConversation getSelectedConversation()
    {
        return selectedConversation;
    }

    /**
     * Receives the new mode and how many conversations were deleted during this switch.
     */
    public interface SelectionListener
    {
        public void onSelectionModeChanged(boolean aSelectionActive, int aSelectionCount);
    }
}
