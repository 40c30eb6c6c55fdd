/*
 * Carries a contact-related event: the participant and conversation involved, the kind of action,
 * and a list of view/name pairs. All of these are set once in the constructor and read back
 * through getters.
 */
package com.aldevex.chat.events;

import android.util.Pair;
import android.view.View;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import java.util.List;

public class ChatContactEvent{

    ChatParticipant participant;
    ChatConversation conversation;
    /**
     * The list is stored exactly as the caller passed it, not copied.
     */
    List<Pair<View,String>> views;
    EventType type;

    public ChatContactEvent( ChatParticipant participant, ChatConversation conversation, EventType type, List<Pair<View, String>> views ){
        this.participant = participant;
        this.conversation = conversation;
        this.type = type;
        this.views = views;
    }

    public ChatParticipant getParticipant(){
        return participant;
    }

    public ChatConversation getConversation(){
        return conversation;
    }


    public List<Pair<View,String>> getViews(){
        return views;
    }

    public EventType getType(){
        return type;
    }

    /**
     * The three kinds of contact action an event can report; whoever builds the event picks one.
     */
    public enum EventType{

        AddContact,
        ContactSelected,
        PhoneSelected
    }
}
