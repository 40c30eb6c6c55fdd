/*
 * Describes one of two conversation-list events: a conversation was selected, or the list finished
 * loading. The constructor used fixes the kind. Fields that constructor does not set keep their
 * Java defaults of null or false.
 */
package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;

public class ChatListEvent{

    private ChatConversation conversation;

    private EventType type;

    private boolean fromCache;
    private boolean newConversation;
    private boolean hasMore;

    /**
     * Selection event; hasMore and fromCache stay false.
     */
    public ChatListEvent(ChatConversation conversation, boolean newConversation ){
        this.conversation = conversation;
        this.newConversation = newConversation;
        type = EventType.ConversationSelected ;
    }

    public ChatListEvent( boolean hasMore, boolean isFromCache ){
        this.hasMore = hasMore;
        fromCache = isFromCache;
        type = EventType.ListLoaded;
    }

    /**
     * Load event that also names a conversation, unlike the two-argument load constructor, which
     * leaves the conversation null.
     */
    public ChatListEvent( boolean hasMore, boolean fromCache, ChatConversation conversation ){
        this.hasMore = hasMore;
        this.fromCache = fromCache;
        this.conversation = conversation;
        type = EventType.ListLoaded;
    }

    public ChatConversation getConversation(){
        return conversation;
    }

    public EventType getType(){
        return type;
    }

    public boolean isFromCache(){
        return fromCache;
    }


    public boolean isNewConversation(){
        return newConversation;
    }

    public boolean hasMore(){
        return hasMore;
    }

    public enum EventType{
        ConversationSelected,
        ListLoaded
    }
}
