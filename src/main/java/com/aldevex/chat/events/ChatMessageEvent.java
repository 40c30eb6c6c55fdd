/*
 * Describes a chat message change or a conversation-list change as boolean flags, plus an optional
 * conversation and message. Each constructor sets a different subset of the flags, and every flag
 * it does not set stays false. Readers should therefore check isMessageEvent or
 * isConversationListEvent before trusting the remaining flags.
 */
package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

public class ChatMessageEvent{

    boolean immediate;
    boolean update;
    boolean handled;
    boolean success;

    boolean conversationListEvent;
    boolean conversationCreated;
    boolean conversationRemoved;

    boolean messageEvent;
    boolean markedAsRead;

    ChatConversation conversation;

    ChatMessage message;

    /**
     * Read-state event: handled mirrors markedAsRead, so a failed mark is also reported as not
     * handled, and message stays null.
     */
    public ChatMessageEvent( boolean markedAsRead, ChatConversation conversation ){
        this.messageEvent = true;
        this.markedAsRead = markedAsRead;
        this.handled = markedAsRead;
        this.conversation = conversation;
    }

    /**
     * List-change event; message and conversation stay null and messageEvent stays false.
     */
    public ChatMessageEvent( boolean conversationCreated, boolean conversationRemoved ){
        this.conversationListEvent = true;
        this.conversationCreated = conversationCreated;
        this.conversationRemoved = conversationRemoved;
    }

    /**
     * Refresh-style event that carries no conversation or message; messageEvent, success and
     * handled stay false.
     */
    public ChatMessageEvent( boolean immediate, boolean update, boolean conversationListEvent ){
        this.immediate = immediate;
        this.update = update;
        this.conversationListEvent = conversationListEvent;
    }

    /**
     * Result of a message operation; success tells whether it worked, while handled and
     * markedAsRead stay false.
     */
    public ChatMessageEvent( boolean success, ChatMessage message, ChatConversation conversation ){
        this.messageEvent = true;
        this.success = success;
        this.message = message;
        this.conversation = conversation;
    }

    public ChatMessage getMessage(){
        return message;
    }

    public ChatConversation getConversation(){
        return conversation;
    }

    public boolean isImmediate(){
        return immediate;
    }

    public boolean isUpdate(){
        return update;
    }

    public boolean isHandled(){
        return handled;
    }

    public boolean isSuccess(){
        return success;
    }

    public boolean isConversationListEvent(){
        return conversationListEvent;
    }

    public boolean isConversationCreated(){
        return conversationCreated;
    }

    public boolean isConversationRemoved(){
        return conversationRemoved;
    }

    public boolean isMessageEvent(){
        return messageEvent;
    }

    public boolean isMarkedAsRead(){
        return markedAsRead;
    }
}
