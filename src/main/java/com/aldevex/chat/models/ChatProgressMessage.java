/*
 * Provides one shared placeholder message, sent by the support participant, with empty text and
 * the fixed id "progress", so equals matches it by id.
 */
package com.aldevex.chat.models;

import com.aldevex.chat.ChatService;

public class ChatProgressMessage extends ChatMessage {

  private static final String PROGRESS_ID = "progress";
  private static final ChatProgressMessage PROGRESS_MESSAGE = new ChatProgressMessage();

  private ChatProgressMessage() {

    super(ChatService.getSupportParticipant(), "", PROGRESS_ID);
  }

  public static ChatProgressMessage getInstance() {

    return PROGRESS_MESSAGE;
  }
}
