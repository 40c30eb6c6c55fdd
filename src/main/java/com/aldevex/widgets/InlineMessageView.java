/*
 * Inline chat box that stays hidden until a background lookup finds a chat recipient for an agent,
 * then lets the user type and send one message to that recipient's conversation. lookupRecipient
 * starts RecipientLookupTask. Its result goes through applyRecipient into the hsAgentId field and
 * decides whether the view becomes visible. sendMessage and submitMessage read that field to find
 * the conversation, then start a SendMessageTask with this view as its callback. onMessageSent
 * then either switches to the sent state or restores the input, and either outcome can fire an
 * analytics event.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.tasks.SendMessageTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InlineMessageView extends LinearLayout implements ActionEditText.ImeBackListener, SendMessageTask.MessageSentListener {
    /**
     * The lookup callback goes to the listener passed to lookupRecipient, while the send callback
     * goes to the one stored by setStatusListener, so a caller that wants both must supply the
     * listener in both places.
     */
    public interface ChatStatusListener {
        public void onRecipientChecked(boolean isChattable);
        public void onMessageSent(boolean wasSuccess);
    }
    
    
    /**
     * Resolves the chat recipient id off the main thread from the two agent ids, then reports on
     * the main thread whether chat is possible.
     */
    private class RecipientLookupTask extends AsyncTask<String, Void, String> {
        ChatStatusListener statusListener;
        
        public RecipientLookupTask(ChatStatusListener listener) {
            statusListener = listener;
        }
        
        @Override
        protected String doInBackground(String... ids) {
            try {
                String hsAgentId = ids[0];
                String mlsAgentId = ids[1];
                String customerShortCode = BrandConfig.getInstance().getString("mraCustomerShortCode");
                
                // Returns null without a request only when there is no hs agent id and the MLS
                // route lacks its id or the brand's customer short code; for example, an empty
                // hsAgentId with a present mlsAgentId and an empty short code returns null, while
                // any non-empty hsAgentId goes ahead.
                if(TextUtils.isEmpty(hsAgentId) && (TextUtils.isEmpty(mlsAgentId) || TextUtils.isEmpty(customerShortCode))) {
                    return null;
                }
                
                String base = BaseApplication.getBaseUrl();
                String url = base + "/agent/chat_recipient_id/" + customerShortCode;
                url += "?hs_agent_id=" + hsAgentId;
                url += "&mls_agent_id=" + mlsAgentId;
                
                // A network, JSON or app exception is printed and ends in a null result, which the
                // UI treats the same as finding no recipient.
                InputStream stream = BaseHttpService.create().getStream(url);
                String recipientId = parseRecipientId(stream);

                return recipientId;
            } catch (AldeVexException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so applyRecipient can change the view's visibility; a null
            // result always reports false, because an empty id fails the chattable check.
            boolean isChattable = applyRecipient(result);
            if(statusListener != null) {
                statusListener.onRecipientChecked(isChattable);
            }
        }
        
        /**
         * Returns null for a null stream and for a chat_recipient_id that is missing or JSON null;
         * malformed JSON throws back to doInBackground.
         */
        String parseRecipientId(InputStream stream) throws JSONException {
            String result = null;
            
            if(stream != null) {
                String jsonString = HttpUtil.readStream(stream);
                
                JSONObject chatInfo = new JSONObject(jsonString);
                if(!chatInfo.isNull("chat_recipient_id")) {
                    result = chatInfo.optString("chat_recipient_id", null);
                }
            }
            
            return result;
        }
    }
    
    String hsAgentId;
    ProgressTextView sendButton;
    ActionEditText messageInput;
    SendMessageTask sendTask;
    RecipientLookupTask recipientTask;
    ChatStatusListener statusListener;
    HomeAnnotation homeAnnotation;
    String analyticsCategory;
    String analyticsAction;
    String analyticsLabel;
    
    public InlineMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public InlineMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initViews(context);
    }
    void initViews(Context context) {
        // Inflates into this layout, so both required child ids must exist in that layout or
        // construction fails with the exception below.
        LinearLayout.inflate(context, LayoutIds.inline_message_view, this);

        sendButton = (ProgressTextView) findViewById(ViewIds.btn_send_message);
        messageInput = (ActionEditText) findViewById(ViewIds.message_input);

        if(sendButton == null || messageInput == null) {
            throw new IllegalStateException("InlineMessageView must include both a send button with an id of 'btn_send_message', a message input view with an id of 'message_input' and an optional success message view with an id of 'success_message'");
        }
        
        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });
        messageInput.setImeListener(this);
        
        messageInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
            }
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // The send button is shown only while the input holds at least one character, so
                // an empty message has no button to tap.
                sendButton.setVisibility(arg0 != null && arg0.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        
        // Starts hidden; only applyRecipient makes it visible, after a recipient with a known
        // conversation is found.
        setVisibility(View.GONE);
    }
    
    public void lookupRecipient(String hsAgentId, String mlsAgentId, ChatStatusListener listener) {
        // When the brand flag is off, no task runs and the listener is never called.
        if(BrandConfig.getInstance().getBoolean("mraEnableChat")) {
            recipientTask = new RecipientLookupTask(listener);
            recipientTask.execute(hsAgentId, mlsAgentId);
        }
    }

    /**
     * Undoes the loading state set by sendMessage so the user can retry; the typed text stays in
     * the input.
     */
    void showSendError(Exception e) {
        sendButton.setIsLoading(false);
        sendButton.setClickable(true);
        messageInput.setEnabled(true);

        Toast.makeText(getContext(), "There was a problem sending the message. Please try again.", Toast.LENGTH_LONG).show();
    }

    void onSendSuccess() {
        // Clearing the text also hides the send button through the text watcher, before
        // setSentState hides the input.
        messageInput.setText("");
        setSentState(true);
        
        if(statusListener != null) {
            statusListener.onMessageSent(true);
        }
    }
    
    public boolean applyRecipient(String hsAgentId) {
        this.hsAgentId = hsAgentId;
        
        // Chattable only when the id is non-empty and ChatService has a conversation for it; the
        // id is stored even when the check fails.
        boolean isChattable = ChatService.conversationFromParticipantIds(hsAgentId) != null && !TextUtils.isEmpty(hsAgentId);
        
        if(isChattable) {
            setVisibility(View.VISIBLE);
        }
        
        return isChattable;
    }
    
    void sendMessage() {
        // Locks the button and input so that another tap or edit can't start a second send while
        // SendMessageTask runs; showSendError or the sent state ends this lock.
        sendButton.updateLoading(true, "Sending");
        sendButton.setClickable(false);
        messageInput.setEnabled(false);

        submitMessage();
    }
    
    void submitMessage() {
        ChatConversation conversation = ChatService.conversationFromParticipantIds(hsAgentId);
        ChatMessage message = new ChatMessage(ChatService.getInstance().getCurrentUser(), messageInput.getText().toString(), "");
        
        if(homeAnnotation != null) {
            message.setProperty(new ChatProperty(homeAnnotation));
        }
        
        sendTask = new SendMessageTask(conversation, this);
        sendTask.execute(message);
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Either task field may still be null if that task was never started.
        TaskUtils.cancelTask(recipientTask, true);
        TaskUtils.cancelTask(sendTask, true);
    }
    @Override
    public void onMessageSent(boolean success, ChatMessage message, ChatConversation conversation) {
        if(success) {
            onSendSuccess();
        } else {
            showSendError(new Exception("Unknown error while sending message"));
        }
        
        // Tracked after both success and failure, but only when category and action are both
        // non-empty; the label may be empty.
        if(!TextUtils.isEmpty(analyticsCategory) && !TextUtils.isEmpty(analyticsAction)) {
            HsAnalytics.trackEvent(analyticsCategory, analyticsAction, analyticsLabel);
        }
    }
    
    @Override
    public void onPreImeBack(View v) {
        // Requests focus on this container when the input reports a back press ahead of the
        // keyboard.
        requestFocus();
    }
    
    public void setAnalyticsParams(String category, String action, String label) {
        analyticsCategory = category;
        analyticsAction = action;
        analyticsLabel = label;
    }
    
    public void setHint(String hint) {
        messageInput.setHint(hint);
    }
    
    public void setHomeAnnotationToAttach(HomeAnnotation anno) {
        homeAnnotation = anno;
    }
    
    /**
     * Inserts firstName into a fixed English hint, formatted with the default locale.
     */
    public void setSendToHint(String firstName) {
        String hint = String.format(Locale.getDefault(), "Send %s a text message...", firstName);
        messageInput.setHint(hint);
    }
    
    public void setSentState(boolean sent) {
        // The success view is optional in the layout, so a missing one is skipped while the input
        // and button still toggle.
        View successMessage = findViewById(ViewIds.success_message);
        
        if(successMessage != null) {
            successMessage.setVisibility(sent ? VISIBLE : GONE);
        }
        
        messageInput.setVisibility(sent ? View.GONE : View.VISIBLE);
        sendButton.setVisibility(sent ? View.GONE : View.VISIBLE);
    }
    
    public void setStatusListener(ChatStatusListener listener) {
        statusListener = listener;
    }
}
