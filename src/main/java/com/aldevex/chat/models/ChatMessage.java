/*
 * Models one chat message for lists and for passing between Android components. The constructors
 * all chain into the seven-argument one, which trims the text and fills in a missing sent time.
 * Identity in equals and hashCode comes from the message id, or from the sender's uuid and text
 * when the id is empty. Ordering puts property drafts last and sorts everything else by sent time.
 * The delivery state lives in statusState and can come with a default status text. The object goes
 * into a Parcel in one fixed field order and comes back out of it in that same order.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.models.ResponseBase;
import com.aldevex.search.HomeAnnotation;

import java.util.Calendar;
import java.util.Date;

public class ChatMessage extends ResponseBase implements Parcelable, Comparable<ChatMessage> {

  /**
   * Status codes stored in statusState. hasError treats SEND_ERROR and SERVER_ERROR as errors, and
   * setInternalStatusState gives SENDING and SEND_ERROR a default status text.
   */
  public static final int SENDING = 0;
  public static final int DELIVERED = 1;
  public static final int READ = 2;
  public static final int SERVER_ERROR = 3;
  public static final int SEND_ERROR = 4;
  public static final int NONE = 5;

  /**
   * Fixed ids for draft and header messages, so equals treats all drafts as one message and all
   * headers as one message.
   */
  private static final String MESSAGE_PROPERTY_ID = "MESSAGE_PROPERTY_ID";
  private static final String MESSAGE_HEADER_ID = "MESSAGE_HEADER_ID";
  private static final String HOMESPOTTER_PROFILE_ID = "p:homespotter";
  private static final String TAG = ChatMessage.class.getSimpleName();

  private ChatParticipant mSender;
  private ChatProperty mChatProperty;

  private boolean mHasBeenRead;
  private boolean mIsHeader;
  private boolean mShowStatusMessage;
  private boolean mIsShareAppMessage;

  private Date mSentTime;
  private Date mReceivedTime;

  private String statusMessage;
  private int statusState;

  private String mMessageId;
  private String mText;
  private String mConversationId;

  /**
   * Reads fields in exactly the order writeToParcel writes them, so any change to one method has
   * to be matched in the other.
   */
  public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {

    @Override
    public ChatMessage createFromParcel(Parcel source) {

      ChatParticipant sender = source.readParcelable(ChatParticipant.class.getClassLoader());
      String text = source.readString();
      String id = source.readString();
      String conversationId = source.readString();

      long sentTimeLong = source.readLong();
      Date sent = null;
      // writeToParcel stores a missing time as -1, so any negative value, -1 included, comes back
      // as a null Date.
      if (sentTimeLong >= 0) {
          sent = new Date(sentTimeLong);
      }

      long receivedTimeLong = source.readLong();
      Date received = null;
      if (receivedTimeLong >= 0) {
          received = new Date(receivedTimeLong);
      }

      ChatProperty property = source.readParcelable(ChatProperty.class.getClassLoader());
      boolean hasBeenRead = source.readByte() == 1;
      boolean isShareAppMessage = source.readByte() == 1;
      boolean showStatusMessage = source.readByte() == 1;
      int statusState = source.readInt();
      String statusMessage = source.readString();

      // The constructor trims the text here, and a null sent time becomes the current time.
      ChatMessage chatMessage = new ChatMessage(sender, text, id, conversationId, property, sent, received);
      chatMessage.setHasBeenRead(hasBeenRead);
      chatMessage.setIsShareAppMessage(isShareAppMessage);
      chatMessage.setShowStatusMessage(showStatusMessage);
      // Order matters: setInternalStatusState can overwrite the status text with "Sending" or "Not
      // Delivered", and the call after it puts back the text that was parceled.
      chatMessage.setInternalStatusState(statusState);
      chatMessage.setStatusMessage(statusMessage);

      return chatMessage;
    }

    @Override
    public ChatMessage[] newArray(int size) {

      return new ChatMessage[size];
    }
  };

  /**
   * Like the other shorter constructors, delegates with null for each argument it lacks, and an
   * empty string for text or conversation id.
   */
  public ChatMessage(ChatParticipant sender, String text, String id) {

    this(sender, text, id, null, null, null);
  }

  public ChatMessage(ChatParticipant sender, String text, String id, Date sent) {

    this(sender, text, id, null, sent, null);
  }

  public ChatMessage(ChatParticipant sender, String text, String id, Date sent, Date scheduledSend) {

    this(sender, text, id, null, sent, scheduledSend);
  }

  public ChatMessage(ChatParticipant sender, String id, ChatProperty property) {

    this(sender, "", id, property, null, null);
  }

  public ChatMessage(ChatParticipant sender, String id, ChatProperty property, Date sent) {
    this(sender, "", id, property, sent, null);
  }

  public ChatMessage(ChatParticipant sender, String id, ChatProperty property, Date sent, Date scheduledSend) {

    this(sender, "", id, property, sent, scheduledSend);
  }

  public ChatMessage(ChatParticipant sender, String text, String id, ChatProperty property, Date sent, Date scheduledSend) {

    this(sender, text, id, "", property, sent, scheduledSend);
  }

  /**
   * Null text becomes "" and any other text is trimmed. A null sent time becomes the current time.
   * scheduledSend is stored as the received time.
   */
  public ChatMessage(ChatParticipant sender, String text, String id, String conversationId,
                     ChatProperty property, Date sent, Date scheduledSend) {

    mSender = sender;
    mText = text != null ? text.trim() : "";
    mMessageId = id;
    mConversationId = conversationId;
    mChatProperty = property;
    mSentTime = sent == null ? Calendar.getInstance().getTime() : sent;
    mReceivedTime = scheduledSend;
  }

  public static ChatMessage getHeaderMessage(String headerText) {

    Calendar calendar = Calendar.getInstance();
    // Setting the year to 1 gives the header a sent time earlier than any real message, so
    // compareTo sorts it first.
    calendar.set(Calendar.YEAR, 1);

    ChatMessage c = new ChatMessage(null, headerText, MESSAGE_HEADER_ID, calendar.getTime());
    c.setIsHeader(true);
    return c;
  }

  public static ChatMessage getPropertyDraftMessage(ChatParticipant sender, HomeAnnotation anno) {
    ChatProperty property = new ChatProperty(anno);
    property.setVerified(true);
    // The verified property makes hasPropertyDraft true, so compareTo places this message after
    // all non-draft messages.
    ChatMessage message = new ChatMessage(sender, MESSAGE_PROPERTY_ID, property, Calendar.getInstance().getTime());
    message.setHasBeenRead(true); // Don't show the [Unread] label on this item.

    return message;
  }


  /**
   * Copies fields from other into this object and does nothing when other is null. The status
   * state goes through setStatusState, and the status message is copied after it so the source's
   * text replaces any default. The header and show-status flags keep this object's values.
   */
  public void clone(ChatMessage other) {

    if (other != null) {
      setSender(other.getSender());
      setProperty(other.getProperty());
      setText(other.getText());
      setMessageId(other.getMessageId());
      setConversationId(other.getConversationId());
      setSentTime(other.getSentTime());
      setReceivedTime(other.getReceivedTime());
      setHasBeenRead(other.hasBeenRead());
      setIsShareAppMessage(other.isShareAppMessage());
      setStatusState(other.getStatusState());
      setStatusMessage(other.getStatusMessage());
    }
  }

  @Override
  public boolean equals(Object o) {

    if (o != null && o instanceof ChatMessage) {
      // With no id and a known sender, two messages match when both the sender uuid and the text
      // are equal. Otherwise only the ids are compared.
      if (TextUtils.isEmpty(mMessageId) && mSender != null) {
        return mSender.getUuid().equals(((ChatMessage) o).getSenderUuid()) && mText.equals(((ChatMessage) o).getText());
      } else {
        return mMessageId.equals(((ChatMessage) o).getMessageId());
      }
    }

    return false;
  }

  public int getAvatarResource() {

    return mSender != null ? mSender.getAvatarResource() : 0;
  }

  public String getAvatarUrl() {

    return mSender != null ? mSender.getAvatarUrl() : "";
  }

  public String getConversationId() {

    return mConversationId;
  }

  /**
   * Returns the later of the sent and received times, or whichever of them is set.
   */
  public Date getLastActionTime() {

    if (mReceivedTime == null) {
      return mSentTime;
    } else if (mSentTime == null) {
      return mReceivedTime;
    } else {

      if (mSentTime.after(mReceivedTime)) {
        return mSentTime;
      } else {
        return mReceivedTime;
      }
    }
  }

  public String getMessageId() {

    return mMessageId;
  }

  public ChatProperty getProperty() {

    return mChatProperty;
  }

  public Date getReceivedTime() {

    return mReceivedTime;
  }

  public ChatParticipant getSender() {

    return mSender;
  }

  public String getSenderName() {

    return mSender != null ? mSender.getFullName() : null;
  }

  public String getSenderUuid() {

    return mSender != null ? mSender.getUuid() : null;
  }

  public Date getSentTime() {

    return mSentTime;
  }

  /**
   * The message that shows the status such as "Sending".
   */
  public String getStatusMessage() {

    return statusMessage;
  }

  public int getStatusMessageTextColor() {

    // Returns the first color value when hasError is true and the second one otherwise.
    return hasError() ? 0xffe24a4a : 0xffaaaaaa;
  }

  /**
   * Returns the status of the message represented by the SENDING, READ, etc. constants.
   *
   * @see {@link #SENDING} for more
   */
  public int getStatusState() {

    return statusState;
  }

  public String getText() {

    return mText;
  }

  public boolean hasBeenRead() {

    return mHasBeenRead;
  }

  public boolean hasError() {

    return statusState == SEND_ERROR || statusState == SERVER_ERROR;
  }

  public boolean hasNoAvatarResource() {

    return mSender != null && mSender.getAvatarResource() == 0;
  }

  public boolean hasProperty() {

    return mChatProperty != null;
  }

  public boolean hasPropertyDraft() {

    return mChatProperty != null && mChatProperty.isVerified();
  }

  @Override
  public int hashCode() {
    // Takes the same branch as equals, so equal messages get equal hash codes: sender uuid plus
    // text without an id, otherwise the id.
    if (TextUtils.isEmpty(mMessageId) && mSender != null) {
      return mSender.getUuid().hashCode() + mText.hashCode();
    } else {
      return mMessageId.hashCode();
    }
  }

  public boolean isHeader() {

    return mIsHeader;
  }

  public boolean isShareAppMessage() {

    return mIsShareAppMessage;
  }

  public boolean isSystemMessage() {

    // Compares the sender's identifier (normalized phone, social id or uuid) with the fixed
    // profile id constant, and returns false when there is no sender.
    return mSender != null ? HOMESPOTTER_PROFILE_ID.equals(mSender.getIdentifier()) : false;
  }

  public void resendMessage() {

    // Sets SENDING directly, without setInternalStatusState, so the current status text stays as
    // it is.
    statusState = SENDING;
  }

  public void setAvatarResource(int resource) {

    if (mSender != null) {
      mSender.setAvatarResource(resource);
    }
  }

  public void setAvatarUrl(String avatarUrl) {

    if (mSender != null) {
      mSender.setAvatarUrl(avatarUrl);
    }
  }

  public void setConversationId(String conversationId) {

    mConversationId = conversationId;
  }

  public void setHasBeenRead(boolean hasBeenRead) {

    mHasBeenRead = hasBeenRead;
  }

  /**
   * Only SEND_ERROR and SENDING replace the status text. Every other state leaves the previous
   * text in place.
   */
  void setInternalStatusState(int status) {

    statusState = status;
    switch (status) {
      case SEND_ERROR:
        setStatusMessage("Not Delivered");
        break;

      case SENDING:
        setStatusMessage("Sending");
        break;
    }
  }

  public void setIsHeader(boolean isHeader) {

    mIsHeader = isHeader;
  }

  public void setIsShareAppMessage(boolean isShareAppMessage) {

    mIsShareAppMessage = isShareAppMessage;
  }

  public void setMessageId(String messageId) {

    mMessageId = messageId;
  }

  public void setProperty(ChatProperty property) {

    mChatProperty = property;
  }

  public void setReceivedTime(Date receivedTime) {

    mReceivedTime = receivedTime;
  }

  public void setSender(ChatParticipant sender) {

    mSender = sender;
  }

  public void setSenderId(String id) {

    if (mSender != null) {
      mSender.setUuid(id);
    }
  }

  public void setSenderName(String name) {

    if (mSender != null) {
      mSender.setName(name);
    }
  }

  public void setSentTime(Date sentTime) {

    mSentTime = sentTime;
  }

  public void setShowStatusMessage(boolean showStatusMessage) {

    mShowStatusMessage = showStatusMessage;
  }

  public void setStatusMessage(String statusMessage) {

    this.statusMessage = statusMessage;
  }

  public void setStatusState(int statusState) {

    this.setInternalStatusState(statusState);
  }

  public void setText(String text) {

    // Stores the text as given, without the trim the constructor applies.
    mText = text;
  }

  public boolean showStatusMessage() {

    // Errors always show a status line, whatever mShowStatusMessage says.
    return mShowStatusMessage || hasError();
  }

  @Override
  public String toString() {

    return "[" + getText() + "] with id [" + getMessageId() + "] from [" + getSender() + "]";
  }

  @Override
  public int describeContents() {

    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeParcelable(mSender, 0);
    dest.writeString(mText);
    dest.writeString(mMessageId);
    dest.writeString(mConversationId);
    // -1 stands for a missing time. createFromParcel maps any negative value back to null.
    dest.writeLong(mSentTime != null ? mSentTime.getTime(): -1);
    dest.writeLong(mReceivedTime != null ? mReceivedTime.getTime(): -1);
    dest.writeParcelable(mChatProperty, flags);
    dest.writeByte((byte) (mHasBeenRead ? 1 : 0));
    dest.writeByte((byte) (mIsShareAppMessage ? 1 : 0));
    dest.writeByte((byte) (mShowStatusMessage ? 1 : 0));
    dest.writeInt(statusState);
    dest.writeString(statusMessage);
  }

  @Override
  public int compareTo(ChatMessage another) {
    // Property drafts sort after every other message, and two drafts compare as equal.
    if (this.hasPropertyDraft() && another.hasPropertyDraft()) {
      return 0;
    } else if (this.hasPropertyDraft()) {
      return 1;
    } else if (another.hasPropertyDraft()) {
      return -1;
    }

    // Non-draft messages sort by sent time in ascending order. For example, a header with year 1
    // comes before a message sent today.
    Date d1 = this.getSentTime();
    Date d2 = another.getSentTime();

    if (d1.after(d2)) {
      return 1;
    } else if (d1.before(d2)) {
      return -1;
    } else {
      return 0;
    }
  }
}
