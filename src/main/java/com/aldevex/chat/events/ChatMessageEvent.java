package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

public class ChatMessageEvent{

    boolean incoming;
    boolean read;
    boolean pending;
    boolean delivered;
    boolean sent;

    ChatConversation conversation;

    ChatMessage message;

    public ChatMessageEvent( boolean incoming, ChatConversation conversation ){
        this.incoming = incoming;
        this.delivered = incoming;
        this.conversation = conversation;
    }

    public ChatMessageEvent( boolean sent, boolean read ){
        this.sent = sent;
        this.read = read;
    }

    public ChatMessageEvent( boolean sent, boolean read, boolean pending ){
        this.sent = sent;
        this.read = read;
        this.pending = pending;
    }

    public ChatMessageEvent( boolean success, ChatMessage message, ChatConversation conversation ){
        this.delivered = success;
        this.message = message;
        this.conversation = conversation;
    }

    public ChatMessage getMessage(){
        return message;
    }

    public ChatConversation getConversation(){
        return conversation;
    }

    public boolean isPending(){
        return pending;
    }

    public boolean isSent(){
        return sent;
    }

    public boolean isDelivered(){
        return delivered;
    }

    public boolean isRead(){
        return read;
    }

    public boolean isIncoming(){
        return incoming;
    }
}
