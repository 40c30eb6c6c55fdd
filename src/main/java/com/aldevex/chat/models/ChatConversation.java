package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.models.ResponseBase;
import com.aldevex.util.DateFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A chat conversation: its participants and messages (oldest first), its unread and total
 * message counts. Conversations sort newest activity first.
 */
public class ChatConversation extends ResponseBase implements Parcelable, Comparable<ChatConversation> {

    public static final Parcelable.Creator<ChatConversation> CREATOR = new Parcelable.Creator<ChatConversation>() {
        @Override
        public ChatConversation createFromParcel(Parcel source) {
            return new ChatConversation(source);
        }

        @Override
        public ChatConversation[] newArray(int size) {
            return new ChatConversation[size];
        }
    };

    private String id;
    private String hash;
    private String chatToUrl;
    private String brandedAgentId;
    private boolean preferred;
    private boolean placeholderConversation;
    private boolean messageUpdated;
    private int totalMessages;
    private int unreadMessageCount;
    private Set<ChatParticipant> participants = new LinkedHashSet<>();
    private TreeSet<ChatMessage> messages = new TreeSet<>();

    public ChatConversation() {
    }

    protected ChatConversation(Parcel in) {
        id = in.readString();
        hash = in.readString();
        chatToUrl = in.readString();
        brandedAgentId = in.readString();
        preferred = in.readInt() == 1;
        placeholderConversation = in.readInt() == 1;
        totalMessages = in.readInt();
        unreadMessageCount = in.readInt();
        List<ChatParticipant> participantList = new ArrayList<>();
        in.readTypedList(participantList, ChatParticipant.CREATOR);
        participants.addAll(participantList);
        List<ChatMessage> messageList = new ArrayList<>();
        in.readTypedList(messageList, ChatMessage.CREATOR);
        messages.addAll(messageList);
    }

    /**
     * @return an empty conversation standing for "new conversation" until its first message is sent
     */
    public static ChatConversation getNewConversationPlaceholder() {
        ChatConversation conversation = new ChatConversation();
        conversation.setIsPlaceHolderConversation(true);
        conversation.addParticipant(ChatParticipant.newTempParticipant());
        return conversation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getChatToUrl() {
        return chatToUrl;
    }

    public void setChatToUrl(String chatToUrl) {
        this.chatToUrl = chatToUrl;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setIsPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean hasBrandedAgentId() {
        return !TextUtils.isEmpty(brandedAgentId);
    }

    public String getBrandedAgentId() {
        return brandedAgentId;
    }

    public void setBrandedAgentId(String brandedAgentId) {
        this.brandedAgentId = brandedAgentId;
    }

    public boolean isPlaceholderConversation() {
        return placeholderConversation;
    }

    public void setIsPlaceHolderConversation(boolean placeholder) {
        this.placeholderConversation = placeholder;
    }

    public boolean wasMessageUpdated() {
        return messageUpdated;
    }

    public void setMessageUpdated(boolean messageUpdated) {
        this.messageUpdated = messageUpdated;
    }

    public int getTotalMessages() {
        return totalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public boolean hasUnreadMessages() {
        return unreadMessageCount > 0;
    }

    /**
     * @param read true when one more message was read, false when one more is unread
     */
    public void modifyUnreadCount(boolean read) {
        unreadMessageCount = Math.max(0, unreadMessageCount + (read ? -1 : 1));
    }

    public Collection<ChatMessage> getUnreadMessages() {
        List<ChatMessage> unread = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (!message.hasBeenRead()) {
                unread.add(message);
            }
        }
        return unread;
    }

    // ---- participants

    public Set<ChatParticipant> getParticipants() {
        return participants;
    }

    public void setParticipants(Set<ChatParticipant> participants) {
        this.participants = participants != null ? new LinkedHashSet<>(participants) : new LinkedHashSet<ChatParticipant>();
    }

    public void addParticipant(ChatParticipant participant) {
        if (participant != null) {
            participants.add(participant);
        }
    }

    public void updateParticipants(List<ChatParticipant> updated) {
        participants.clear();
        participants.addAll(updated);
    }

    /**
     * @return the participants other than the app's user
     */
    public Set<ChatParticipant> getRecipients() {
        Set<ChatParticipant> recipients = new LinkedHashSet<>();
        for (ChatParticipant participant : participants) {
            if (!participant.isLocalUser()) {
                recipients.add(participant);
            }
        }
        return recipients;
    }

    public boolean isGroupConversation() {
        return getRecipients().size() > 1;
    }

    /**
     * @return true when someone besides placeholders takes part
     */
    public boolean hasValidParticipants() {
        for (ChatParticipant participant : participants) {
            if (!participant.isTempMessage()) {
                return true;
            }
        }
        return false;
    }

    public void removeTemporaryParticipants() {
        List<ChatParticipant> temporary = new ArrayList<>();
        for (ChatParticipant participant : participants) {
            if (participant.isTempMessage()) {
                temporary.add(participant);
            }
        }
        participants.removeAll(temporary);
    }

    /**
     * @return the names of the participants other than the user, comma separated
     */
    public CharSequence getConversationTitle(ChatParticipant currentUser) {
        StringBuilder title = new StringBuilder();
        for (ChatParticipant participant : participants) {
            if (participant.equals(currentUser) || participant.isLocalUser() || participant.isTempMessage()) {
                continue;
            }
            if (title.length() > 0) {
                title.append(", ");
            }
            title.append(participant.getDisplayName());
        }
        return title.toString();
    }

    // ---- messages

    public Set<ChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(Collection<ChatMessage> messages) {
        this.messages = new TreeSet<>();
        if (messages != null) {
            this.messages.addAll(messages);
        }
    }

    public void addMessage(ChatMessage message) {
        addMessage(message, false);
    }

    /**
     * Adds (or replaces) a message; the set keeps them in time order either way.
     *
     * @param prepend true when the message comes from an older page
     */
    public void addMessage(ChatMessage message, boolean prepend) {
        if (message == null) {
            return;
        }
        if (messages.remove(message)) {
            messageUpdated = true;
        } else if (!prepend) {
            messageUpdated = true;
        }
        messages.add(message);
    }

    public void removeMessage(ChatMessage message) {
        if (message != null) {
            messages.remove(message);
        }
    }

    public ChatMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.last();
    }

    public CharSequence getLastMessageText() {
        ChatMessage last = getLastMessage();
        if (last == null) {
            return "";
        }
        if (TextUtils.isEmpty(last.getText()) && last.hasProperty()) {
            return "Shared a property";
        }
        return last.getText() != null ? last.getText() : "";
    }

    public CharSequence getTimeStamp() {
        ChatMessage last = getLastMessage();
        return last != null ? DateFormatter.format(last.getSentTime(), null) : "";
    }

    public Date getFirstMessageTime() {
        return messages.isEmpty() ? new Date() : messages.first().getSentTime();
    }

    /**
     * @return the time of the newest message already read (older messages need not be fetched again)
     */
    public Date getLastMessageReadAt() {
        Date readAt = null;
        for (ChatMessage message : messages) {
            if (message.hasBeenRead() && message.getSentTime() != null) {
                readAt = message.getSentTime();
            }
        }
        return readAt != null ? readAt : getFirstMessageTime();
    }

    public boolean hasPendingPropertyDraft() {
        ChatMessage last = getLastMessage();
        return last != null && last.hasPropertyDraft();
    }

    public ChatProperty getPendingPropertyDraft() {
        return hasPendingPropertyDraft() ? getLastMessage().getProperty() : null;
    }

    public void removePendingPropertyDraft() {
        if (hasPendingPropertyDraft()) {
            messages.remove(getLastMessage());
        }
    }

    // ---- copies

    /**
     * Takes over everything the other conversation holds.
     */
    public void copy(ChatConversation other) {
        id = other.id;
        hash = other.hash;
        chatToUrl = other.chatToUrl;
        brandedAgentId = other.brandedAgentId;
        preferred = other.preferred;
        placeholderConversation = other.placeholderConversation;
        messageUpdated = other.messageUpdated;
        totalMessages = other.totalMessages;
        unreadMessageCount = other.unreadMessageCount;
        participants = new LinkedHashSet<>(other.participants);
        messages = new TreeSet<>(other.messages);
    }

    /**
     * Merges a newer state of this conversation: its messages, counts and participants.
     */
    public void update(ChatConversation other) {
        if (other == this) {
            return;
        }
        for (ChatMessage message : other.messages) {
            addMessage(message);
        }
        if (!other.participants.isEmpty()) {
            participants = new LinkedHashSet<>(other.participants);
        }
        if (other.id != null) {
            id = other.id;
        }
        if (other.hash != null) {
            hash = other.hash;
        }
        totalMessages = Math.max(totalMessages, other.totalMessages);
        unreadMessageCount = other.unreadMessageCount;
        placeholderConversation = other.placeholderConversation;
    }

    @Override
    public int compareTo(ChatConversation another) {
        Date mine = getLastMessage() != null ? getLastMessage().getSentTime() : null;
        Date theirs = another.getLastMessage() != null ? another.getLastMessage().getSentTime() : null;
        if (mine == null || theirs == null) {
            return mine == null ? (theirs == null ? 0 : 1) : -1;
        }
        return theirs.compareTo(mine);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatConversation)) {
            return false;
        }
        ChatConversation other = (ChatConversation) o;
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(other.id)) {
            return id.equals(other.id);
        }
        if (!TextUtils.isEmpty(hash) && !TextUtils.isEmpty(other.hash)) {
            return hash.equals(other.hash);
        }
        return placeholderConversation == other.placeholderConversation && getRecipients().equals(other.getRecipients());
    }

    @Override
    public int hashCode() {
        return getRecipients().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(hash);
        dest.writeString(chatToUrl);
        dest.writeString(brandedAgentId);
        dest.writeInt(preferred ? 1 : 0);
        dest.writeInt(placeholderConversation ? 1 : 0);
        dest.writeInt(totalMessages);
        dest.writeInt(unreadMessageCount);
        dest.writeTypedList(new ArrayList<>(participants));
        dest.writeTypedList(new ArrayList<>(messages));
    }
}
