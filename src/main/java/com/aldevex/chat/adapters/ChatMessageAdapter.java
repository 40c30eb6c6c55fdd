/*
 * Keeps an ordered list of chat messages, copied from a conversation, and shows each one in a
 * RecyclerView using one of seven layouts chosen by message kind and by whether the sender is the
 * local user. getItemViewType picks the type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills status, text, sender, timestamp, avatar and property views. A bind that
 * carries a payload stops after the status views. The insert, append, remove, replace and clear
 * methods change the list and fire the matching notify call. timestampShownIds lives across binds,
 * so where timestamps appear depends on which messages were bound before.
 */
package com.aldevex.chat.adapters;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.adapters.ImagePagerAdapter;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.util.DateFormatter;
import com.aldevex.util.TextViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageViewHolder> {

    /**
     * Used for inflation, drawable lookups and the theme query that sets itemHeight.
     */
    Context context;
    /**
     * Handed to every view holder and also used for image clicks inside property photo pagers.
     */
    ChatMessageViewHolder.OnItemClickListener listener;
    private ChatService chatService;
    /**
     * Backing list that adapter positions index directly, and the source of getItemCount and
     * getItemId.
     */
    private List<ChatMessage> messages;
    private Set<ChatParticipant> participants;
    private boolean readOnly;
    /**
     * Worked out once at construction, in pixels, from the theme's listPreferredItemHeight.
     */
    private int itemHeight;
    /**
     * Set by appendMessage and cleared by the next bind that passes the check near the end of
     * onBindViewHolder.
     */
    private boolean scrollPending;

    /** Ids of messages whose timestamp has already been shown */
    private Set<String> timestampShownIds = new HashSet<>();

    /**
     * A null conversation gives an empty message list and null participants.
     */
    public ChatMessageAdapter(Context context, ChatConversation conversation, boolean readOnly, ChatMessageViewHolder.OnItemClickListener listener) {
        if(conversation != null) {
            initialize(context, conversation.getMessages(), conversation.getParticipants(), readOnly, listener);
        } else { initialize(context, null, null, readOnly, listener); }
    }

    public ChatMessageAdapter(Context context, ChatConversation conversation, ChatMessageViewHolder.OnItemClickListener listener) {
        this(context, conversation, false, listener);
    }

    /**
     * The set is copied into a list in the set's iteration order. setHasStableIds must be called
     * before any observer is registered, and RecyclerView throws otherwise, so it is done here in
     * construction.
     */
    private void initialize(Context context, Set<ChatMessage> messages, Set<ChatParticipant> participants, boolean readOnly, ChatMessageViewHolder.OnItemClickListener listener) {
        this.context = context;
        this.chatService = ChatService.getInstance();
        this.messages = new ArrayList<>();
        if(messages != null && messages.size() > 0)
            this.messages.addAll(messages);
        this.participants = participants;
        itemHeight = (int) getListItemHeight(this.context);
        this.readOnly = readOnly;
        this.listener = listener;
        setHasStableIds(true);
    }

    /**
     * A sender is local when its uuid is the literal "on-boarding" or equals the current user's
     * id.
     */
    private boolean isLocalSender(String senderUuid) {
        return "on-boarding".equals(senderUuid) || chatService.getCurrentUserId().equals(senderUuid);
    }

    private void bindProperty(final ChatMessageViewHolder holder, ChatMessage message) {

        final ChatProperty property = message.getProperty();
        final boolean hasError = message.hasError();
        boolean isMessage = !TextUtils.isEmpty(message.getText());
        boolean isLocal = isLocalSender(message.getSenderUuid());
        if(holder.sentTextContainer != null)
            holder.sentTextContainer.setVisibility(isMessage && isLocal ? View.VISIBLE : View.GONE);

        // On a full bind this runs after setStatusIcon and setStatusText, so these lines decide
        // whether the property status views are visible. On a payload-only bind the visibility set
        // by setStatusIcon and setStatusText stays.
        if(holder.propertyStatusIcon != null) {
            holder.propertyStatusIcon.setVisibility(hasError && !isMessage ? View.VISIBLE : View.GONE);
        }

        if(holder.propertyStatusText != null) {
            holder.propertyStatusText.setVisibility(hasError && !isMessage ? View.VISIBLE : View.GONE);
        }

        if(holder.receivedTextContainer != null)
            holder.receivedTextContainer.setVisibility(isMessage && !isLocal ? View.VISIBLE : View.GONE);

        if(holder.priceText != null)
            holder.priceText.setText(property.getFormattedPrice());

        if(holder.addressText != null)
            holder.addressText.setText(property.getFullAddress());

        if(holder.summaryText != null)
            holder.summaryText.setText(property.getSummary());

        if(holder.verifiedIcon != null) {
            if(property.isVerified()) {
                holder.verifiedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.verifiedIcon.setVisibility(View.GONE);
            }
        }

        if(holder.verifiedLabel != null) {
            holder.verifiedLabel.setVisibility(property.isVerified() ?
                    View.VISIBLE : View.GONE);
        }

        final View imageOverlay = holder.imageOverlay;
        if(holder.photoPager != null) {
            List<String> photoUrls = property.getPhotoUrls();
            int size = photoUrls.size();

            ImagePagerAdapter.PagerListener listener = null;

            // A pager listener is built only when there are photos. With none, the pager adapter
            // gets a null listener and the saved rank is not applied.
            if(size > 0) {
               listener = new ImagePagerAdapter.PagerListener() {

                    // Guards against starting a new fade-out while one is still running.
                    boolean animatingOut;
                    // Fades the overlay back to full opacity over 300 ms.
                    final Runnable hideRunnable = new Runnable() {
                        @Override
                        public void run() {
                            imageOverlay.animate().alpha(1f).setDuration(300).start();
                        }
                    };

                    @Override
                    public void onPageDragged(int state) {
                        // Verified properties never touch the overlay. A drag cancels any pending
                        // fade-in and fades the overlay out.
                        if(!property.isVerified() && !animatingOut) {
                            imageOverlay.removeCallbacks(hideRunnable);
                            imageOverlay.animate()
                                    .alpha(0f)
                                    .setDuration(300)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            animatingOut = true;
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            animatingOut = false;
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            animatingOut = false;
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    }).start();
                        }
                    }

                    @Override
                    public void onPageIdle(int state) {
                        // Once paging settles the overlay comes back after 2000 ms, unless another
                        // drag removes the pending runnable first.
                        if(!property.isVerified())
                            imageOverlay.postDelayed(hideRunnable, 2000);
                    }

                    @Override
                    public void onImageClick(View view, int position) {
                        // Image taps are forwarded as item clicks only for unverified properties,
                        // using the holder's current adapter position.
                        if(ChatMessageAdapter.this.listener != null && !property.isVerified()) {
                            ChatMessageAdapter.this.listener.onItemClick(view, holder.getAdapterPosition());
                        }
                    }

                    @Override
                    public void onPageChanged(int newPosition, int pageCount) {
                        // Pager pages count from zero but the label counts from one: page 0 of 4
                        // shows "1 of 4". The zero-based page is stored as the rank so the next
                        // bind can restore it.
                        setPositionText(holder.photoPositionText, newPosition + 1, pageCount);
                        property.setRank(newPosition);
                    }
                };

                holder.photoPager.setCurrentItem(property.getRank(), false);
            }

            ImagePagerAdapter adapter = new ImagePagerAdapter(photoUrls, listener);

            // The previous pager adapter was registered as a page change listener, so it is
            // removed first. Without this, a recycled holder would collect listeners from every
            // earlier bind.
            if(holder.photoPager.getAdapter() instanceof ImagePagerAdapter) {
                holder.photoPager.removeOnPageChangeListener((ImagePagerAdapter) holder.photoPager.getAdapter());
            }
            holder.photoPager.addOnPageChangeListener(adapter);
            holder.photoPager.setAdapter(adapter);
            if(size > 0) {
            	setPositionText(holder.photoPositionText, 1, size);
            }
              
        }
	}

    /* Handles the positioning of status icons depending on the layout */
    private void setStatusIcon(ChatMessageViewHolder holder, boolean showStatus, boolean hasMessage, int drawable) {
        if(holder.statusIcon != null) {
            holder.statusIcon.setImageResource(drawable);
            holder.statusIcon.setVisibility(showStatus ? View.VISIBLE : View.INVISIBLE);
        }
        if(holder.propertyStatusIcon != null && !hasMessage) {
            holder.propertyStatusIcon.setImageResource(drawable);
            holder.propertyStatusIcon.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same split as setStatusIcon: the property status text is updated only for messages without
     * text.
     */
    private void setStatusText(ChatMessageViewHolder holder, boolean showStatus, boolean hasMessage, String statusMessage, int color) {
        if(holder.statusText != null) {
            holder.statusText.setText(statusMessage);
            holder.statusText.setTextColor(color);
            holder.statusText.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        }
        if(holder.propertyStatusText != null && !hasMessage) {
            holder.propertyStatusText.setText(statusMessage);
            holder.propertyStatusText.setTextColor(color);
            holder.propertyStatusText.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the theme attribute as a complex dimension and converts it with the default
     * display's metrics. For example, 64dp at density 2.0 gives 128.0f.
     */
    private float getListItemHeight(Context context) {
        TypedValue value = new TypedValue();
        DisplayMetrics metrics = new DisplayMetrics();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return TypedValue.complexToDimension(value.data, metrics);
    }

    public int getItemHeight() {
        return this.itemHeight;
    }

    public ChatMessage getMessage(int position) {
        return messages.get(position);
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position) {
        // A null payload list means a full bind.
        onBindViewHolder(holder, position, null);
    }

    @Override
    public void onBindViewHolder(ChatMessageViewHolder holder, int position, List<Object> payloads) {


        ChatMessage message = messages.get(position);

        // A header only sets its text and returns. Empty text falls back to the default header
        // string.
        if(message.isHeader()) {
            // message is a header
            if(!TextUtils.isEmpty(message.getText())) {
                holder.headerText.setText(message.getText());
            } else {
                holder.headerText.setText(StringIds.chat_header_default);
            }
            return;
        }

        int statusState = message.getStatusState();
        // In read-only mode, or when the state is NONE, the icon is set but kept hidden.
        boolean showStatus = !readOnly && statusState != ChatMessage.NONE;
        boolean hasMessage = !TextUtils.isEmpty(message.getText());

        switch(statusState) {
            case ChatMessage.SENDING:
                setStatusIcon(holder, showStatus, hasMessage, DrawableIds2.ic_message_pending);
                break;

            case ChatMessage.DELIVERED:
                setStatusIcon(holder, showStatus, hasMessage, DrawableIds2.ic_message_sent);
                break;

            case ChatMessage.READ:
                setStatusIcon(holder, showStatus, hasMessage, DrawableIds2.ic_message_read);
                break;

            case ChatMessage.SERVER_ERROR:
            case ChatMessage.SEND_ERROR:
                setStatusIcon(holder, showStatus, hasMessage, DrawableIds2.ic_message_failed);
                break;

            case ChatMessage.NONE:
                setStatusIcon(holder, showStatus, hasMessage, DrawableIds2.ic_message_failed);
                break;
        }

        setStatusText(holder, !readOnly && message.showStatusMessage(), hasMessage,
                message.getStatusMessage(), message.getStatusMessageTextColor());

        // updateStatus sends a payload, so status-only updates end here and leave text, timestamp
        // and avatar as they are.
        if(payloads != null && !payloads.isEmpty())
            return;

        if(message.hasProperty()) {
            bindProperty(holder, message);
        }

        if(holder.messageText != null) {
            holder.messageText.setText(message.getText());
            // Links are made only in messages from other senders.
            if(!isLocalSender(message.getSenderUuid())) {
                // Linkify the TextView
                TextViewUtils.addLinks(holder.messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS, null);
            }
        }

        if(holder.senderName != null) {
            // A sender name appears only when there are more than two participants and the message
            // is not local.
            if(participants.size() > 2 && !isLocalSender(message.getSenderUuid())) {
                holder.senderName.setText(message.getSenderName());
                holder.senderName.setVisibility(View.VISIBLE);
            } else {
                holder.senderName.setVisibility(View.GONE);
            }
        }

        if(holder.timestampText != null) {
            boolean showTime = !readOnly && message.getSentTime() != null;
            // Walks back from this message to an anchor. It stops at index 0; at a gap of more
            // than 30 minutes, where the anchor stays on the later message; or at the nearest
            // earlier message that already showed a time, where the anchor moves onto it. A
            // previous message with no sent time is passed without a gap check. The time is shown
            // only when the distance to the anchor is a multiple of 5. Example: if position 10
            // showed a time and all gaps are short, position 15 shows (15-10=5) and position 13
            // does not (3).
            if(showTime && !timestampShownIds.contains(message.getMessageId())) {
                // walk back until a gap of more than 30 minutes or a message whose timestamp was already shown
                int anchorPos = position;
                while(true) {
                    if(anchorPos <= 0) {
                        anchorPos = 0;
                        break;
                    }
                    long time = messages.get(anchorPos).getSentTime().getTime();
                    ChatMessage previous = messages.get(anchorPos - 1);
                    if(previous.getSentTime() != null) {
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(time - previous.getSentTime().getTime());
                        if(minutes > 30L) {
                            break;
                        }
                        // only go back to the previous timestamp location
                        if(timestampShownIds.contains(previous.getMessageId())) {
                            anchorPos = anchorPos - 1;
                            break;
                        }
                    }
                    anchorPos--;
                }
                if((position - anchorPos) % 5 != 0) {
                    showTime = false;
                }
            }
            // A message whose id is already in the set skips the walk and shows its time again on
            // every rebind.
            if(showTime) {
                holder.timestampText.setText(DateFormatter.format(message.getSentTime(), null));
                holder.timestampText.setVisibility(View.VISIBLE);
                // save which messages have times so we don't need to loop through full list
                if(!TextUtils.isEmpty(message.getMessageId())) {
                    timestampShownIds.add(message.getMessageId());
                }
            } else {
                holder.timestampText.setVisibility(View.GONE);
            }
        }

        if(holder.avatar != null && message.getSender() != null) {
            // Downloads the avatar from its URL when there is no avatar resource, and otherwise
            // uses the resource drawable.
            if(message.hasNoAvatarResource()) {
                holder.avatar.downloadImage(message.getAvatarUrl());
            } else {
                holder.avatar.setImageDrawable(ContextCompat
                        .getDrawable(context, message.getAvatarResource()), true);
            }
        }

        // start the animated background
        if(holder.animatedBackground != null) {
            // The cast expects the layout's animated background to be an AnimationDrawable. It is
            // started only if not already running, so rebinding does not restart the animation.
            AnimationDrawable ad = (AnimationDrawable) holder.animatedBackground.getBackground();
            if(!ad.isRunning()) {
                ad.start();
            }
        }

        // clear the pending scroll flag
        if(scrollPending && (!readOnly || getItemViewType(position) != 1)) {
            scrollPending = false;
        }
    }

	@Override
	public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type maps to one layout: 0 and 1 are sent and received text, 2 and 3 are sent
        // and received property, 4 is progress, 5 is header and 6 is system message.
        View v = null;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(context).inflate(LayoutIds2.chat_message_sent, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(context).inflate(LayoutIds2.chat_message_received, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(context).inflate(LayoutIds2.chat_property_sent, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(context).inflate(LayoutIds2.chat_property_received, parent, false);
                break;
            case 4:
                v = LayoutInflater.from(context).inflate(LayoutIds2.chat_progress_message, parent, false);
                break;
            case 5:
                v = LayoutInflater.from(context).inflate(LayoutIds2.chat_header, parent, false);
                v.setVisibility(View.VISIBLE);
                break;
            case 6:
                v = LayoutInflater.from(context).inflate(LayoutIds2.chat_system_message, parent, false);
                break;
        }
        return new ChatMessageViewHolder(v, this.listener);
	}

    public void removeHeader() {
        // Removes whichever list element equals the message returned by getHeaderMessage(null).
        // Which element matches depends on ChatMessage equality.
        removeMessage(ChatMessage.getHeaderMessage(null));
    }

    public void removeMessageAt(int position) {
        messages.remove(position);
        notifyItemRemoved(position);
    }

	public void removeMessage(ChatMessage message) {
		// The index is read before removal so the notification uses the old position. If the
		// message is absent, remove returns false and nothing is notified.
		int position = messages.indexOf(message);
		if (messages.remove(message)) {
			notifyItemRemoved(position);
		}
	}

    public void clear() {
        // The size is captured first because it is zero after clear.
        final int size = messages.size();
        messages.clear();
        notifyItemRangeRemoved(0, size);
    }

    void setPositionText(TextView textView, int position, int count) {
        if(textView != null) {
            // Uses the default locale for the digits, for example "2 of 5".
            textView.setText(String.format(Locale.getDefault(),"%d of %d", position, count));
        }
    }

	public void replaceMessage(ChatMessage oldMessage, ChatMessage newMessage) {
		// The new message takes the old one's position. notifyItemChanged without a payload
		// triggers a full rebind, and nothing happens if the old message is absent.
		if (messages.contains(oldMessage)) {
			int position = messages.indexOf(oldMessage);
			messages.remove(position);
			messages.add(position, newMessage);
			notifyItemChanged(position);
		}
	}

    public void updateStatus(ChatMessage message) {
        if (messages.contains(message)) {
            int position = messages.indexOf(message);
            // The payload sends the bind down the status-only path.
            notifyItemChanged(position, "status_view_only_update");
        }
    }
	
	@Override
	public int getItemCount() {
		return messages.size();
	}
	
	@Override
	public long getItemId(int position) {
        final ChatMessage message = messages.get(position);
		// The item id is the message's hashCode, and a null element gets 0.
		return (message != null) ? message.hashCode() : 0L;
	}

	@Override
	public int getItemViewType(int position) {
        final ChatMessage message = messages.get(position);

        if(message == null) {
            return -1;
        }

        final int viewType;
        // The order of checks sets precedence: header, then system, then progress, then property,
        // then text. For example, a property message from the current user gives type 2.
        if (message.isHeader()) {
            // header
            viewType = 5;
        } else if (message.isSystemMessage()){
            // system message
            viewType = 6;
		} else if(message instanceof ChatProgressMessage) {
		    // progress bar message
            viewType = 4;
        } else if(message.hasProperty()) {
            // property message
            viewType = isLocalSender(message.getSenderUuid()) ?
                    2 : 3;
		} else {
            // plain text message
			viewType = isLocalSender(message.getSenderUuid()) ?
                    0 : 1;
        }

		return viewType;
	}
	
	public void addHeader(String text) {
        // The header goes in at index 0 and shifts every other message down by one.
        insertMessage(0, ChatMessage.getHeaderMessage(text));
	}

    public void insertMessage(int index, ChatMessage message) {
        messages.add(index, message);
        notifyItemInserted(index);
    }

    public void appendMessage(ChatMessage message) {
        // Marks a scroll as pending, then inserts at the current end of the list.
        scrollPending = true;
        insertMessage(getItemCount(), message);
    }

    public void addAllMessages(Set<ChatMessage> messages) {
        // Appends in the set's iteration order without removing duplicates, then notifies a full
        // data set change.
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    public boolean containsMessage(ChatMessage message) {
        return messages.contains(message);
    }
}
