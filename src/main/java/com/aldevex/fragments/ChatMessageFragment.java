/*
 * Runs a chat screen in a dialog fragment: it shows one conversation's messages in a RecyclerView,
 * lets the user pick recipients through the contact bar and an autocomplete list, and sends typed
 * messages, optionally with a pending property draft. createContentView reads the arguments,
 * builds the adapter and layout manager, wires the listeners and starts the first
 * LoadMessagesTask, whose results come back through onMessagesLoaded. sendInput checks recipients,
 * may detour through contact verification, then builds the message, sends it and appends it
 * locally. The mutable conversation field is shared by all of these paths and is replaced by
 * participant changes, load results and contact-list clicks. onResume and onPause register and
 * unregister the event-bus subscriber and start and stop RefreshScheduler, so onEventMainThread
 * only reacts while the screen is resumed.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.BaseApplication;
import com.aldevex.DimenRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.branding.AgentUtils;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.RefreshScheduler;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.adapters.ChatMessageViewHolder;
import com.aldevex.chat.adapters.ContactsListAdapter;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.ContactNameCheckTask;
import com.aldevex.chat.tasks.ConversationUnreadTask;
import com.aldevex.chat.tasks.LoadMessagesTask;
import com.aldevex.chat.tasks.SendMessageTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.TextEvent;
import com.aldevex.models.Agent;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.AgentDetailsTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.DeepLinks;
import com.aldevex.util.ViewUtils2;
import com.aldevex.viewmodel.AppLaunchPrefs;
import com.aldevex.widgets.ChatContactBar;
import com.aldevex.widgets.ChatEditText;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import timber.log.Timber;

/**
 * Receives callbacks from the contact bar, the input box, the message-loading task, message row
 * clicks and the contact verification dialog, and applies all of them to the single conversation
 * field.
 */
public class ChatMessageFragment extends BaseDialogFragment implements ChatContactBar.ContactBarListener, ChatEditText.ChatEditTextListener, LoadMessagesTask.LoadMessagesListener, ChatMessageViewHolder.OnItemClickListener, ContactVerificationFragment.VerificationCallback {

    /**
     * Also returned by getScreenName, so analytics and the fragment share the same screen
     * identifier.
     */
    public static final String TAG = ChatMessageFragment.class.getSimpleName();

    protected View rootView;

    protected ListView autocompleteList;
    protected ChatContactBar contactBar;
    protected ChatEditText messageEditText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected ChatMessageAdapter messagesAdapter;
    /**
     * Holds the first visible adapter index, recorded in onScrollStateChanged, or count-1 after a
     * load that returned at most one item; the layout-change listener keeps the list at the bottom
     * only when this equals the last index.
     */
    protected int lastVisiblePosition;

    /**
     * Read from the arguments in onCreate; updateContactBar treats a conversation without an id as
     * a new message only while this is false.
     */
    protected boolean fromLdp;
    
    /**
     * The three task fields are kept so that each can be cancelled through TaskUtils before a
     * replacement starts or when the screen pauses.
     */
    protected AgentDetailsTask agentLoadTask ;
    protected LoadMessagesTask messageLoadTask;
    protected ContactNameCheckTask contactVerificationTask;

    /**
     * Banner for the branded agent, looked up at the end of createContentView; showBrandedAgent
     * and animateBrandedAgentView do nothing while it is null.
     */
    protected View brandedAgentView;
    protected View scrollDownButton;

    protected ChatService chatService;
    /**
     * The conversation on screen. newInstanceWithFlags never stores null in the arguments, and
     * most methods dereference this field without a null check.
     */
    protected ChatConversation conversation;

    
    /**
     * Read from the arguments only on first creation; onMessageSaved clears it after a successful
     * save, which ends the share-app title and header handling.
     */
    protected boolean isShareThisApp;

    public static ChatMessageFragment newInstance(ChatConversation conversation, boolean showRecentContacts) {
        // Same as newInstanceWithFlags with both fromLdp and isShareThisApp set to false.
        return newInstanceWithFlags(conversation, showRecentContacts, false, false);
    }

    public static ChatMessageFragment newInstanceWithFlags(ChatConversation conversation, boolean showRecentContacts, boolean fromLdp, boolean isShareThisApp) {
        ChatMessageFragment fragment = new ChatMessageFragment();
        // A null conversation is swapped for a placeholder, so createContentView always finds a
        // conversation under the "conversations" key.
        if (conversation == null) {
            conversation = new ChatConversation();
            conversation.setIsPlaceHolderConversation(true);
        }
        // These four keys are read back by onCreate and createContentView; renaming one here means
        // renaming it there too.
        Bundle args = new Bundle();
        args.putParcelable("conversations", conversation);
        args.putBoolean("showRecentContacts", showRecentContacts);
        args.putBoolean("fromLdp", fromLdp);
        args.putBoolean("isShareThisApp", isShareThisApp);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends a draft message built from the service's current home annotation; createContentView
     * calls this before creating the adapter, so the adapter starts with the draft as its last
     * row.
     */
    protected void addPropertyDraftMessage() {
        if (conversation != null) {
            HomeAnnotation homeAnnotation = chatService.getHomeAnnotation();
            if (homeAnnotation != null) {
                conversation.addMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentUser(), homeAnnotation));
            }
        }
    }

    @Override
    public void onQueryChanged(CharSequence query) {
        // An empty query hides the list; a non-empty one searches contacts and shows a fresh
        // adapter when there are matches, hides the list when there are none, and leaves
        // visibility untouched when the search returns null.
        if (TextUtils.isEmpty(query)) {
            autocompleteList.setVisibility(View.GONE);
        } else {
            List<ChatParticipant> participants = ContactLookup.searchParticipants(getActivity(), String.valueOf(query), false);
            if (participants != null) {
                if (participants.size() > 0) {
                    autocompleteList.setVisibility(View.VISIBLE);
                    ParticipantsAdapter adapter = new ParticipantsAdapter(participants);
                    autocompleteList.setAdapter(adapter);
                } else {
                    autocompleteList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Factory hook for the adapter; the adapter is bound to the conversation that is current at
     * creation time, which is why setupContactsList builds a new one after switching conversation.
     */
    protected ChatMessageAdapter createMessagesAdapter(Context context) {
        return new ChatMessageAdapter(context, conversation, this);
    }

    /**
     * The false flag keeps ScrollAwareLinearLayoutManager from scrolling on add, update or
     * measure, so it behaves like a plain LinearLayoutManager.
     */
    protected LinearLayoutManager createLayoutManager(Context context) {
        return new ScrollAwareLinearLayoutManager(context, false);
    }

    @Override
    public void onParticipantAdded(ChatParticipant participant) {
        // Builds a new conversation from a copy of the current participants plus the new one and
        // keeps the placeholder flag, instead of changing the existing object; loadConversationFor
        // may then swap it for a stored conversation with the same participants.
        if (participant != null) {
            boolean isPlaceholder = conversation.isPlaceholderConversation();
            HashSet<ChatParticipant> participants = new HashSet<>(conversation.getParticipants());
            conversation = new ChatConversation();
            conversation.setIsPlaceHolderConversation(isPlaceholder);
            conversation.setParticipants(participants);
            conversation.addParticipant(participant);
            contactBar.addParticipant(participant, chatService.getCurrentUser());
            loadConversationFor(conversation.getParticipants());
        }
    }

    protected void slideScrollDownButton(boolean hide) {
        if (scrollDownButton != null) {
            // The target offset is the button's height, negated when hiding: a 48 px button moves
            // to -48 to hide and to +48 otherwise.
            float animateTo = scrollDownButton.getHeight() * (hide ? -1 : 1);
            scrollDownButton.animate().translationY(animateTo);
        }
    }

    @Override
    public int getPhoneStyle() {
        return ViewIds.chatMessageContainer;
    }

    @Override
    public int getTitleResId() {
        return StringIds.chat;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void animateBrandedAgentView(final boolean show) {
        if (brandedAgentView != null) {
            int animateTo = show ? 0 : getResources().getDimensionPixelSize(DimenRes.brandAgentTopMargin);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)brandedAgentView.getLayoutParams();
            ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, animateTo);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes the animated margin back into the shared LayoutParams and
                    // requests layout; while showing, the list is also scrolled up by the current
                    // margin value of that frame.
                    int value = (int)animation.getAnimatedValue();
                    params.topMargin = value;
                    brandedAgentView.requestLayout();
                    if(recyclerView != null && show) {
                        recyclerView.scrollBy(0, -value);
                        recyclerView.requestLayout();
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { if (show) brandedAgentView.setVisibility(View.VISIBLE); }

                @Override
                public void onAnimationEnd(Animator animation) { if (!show) brandedAgentView.setVisibility(View.INVISIBLE); }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
            animator.setDuration(425);
            animator.start();
        }
    }

    protected int getMessageCount() {
        // Returns 0 before the adapter exists, so callers can use it during setup without a null
        // check.
        return messagesAdapter != null ? messagesAdapter.getItemCount() : 0;
    }

    protected boolean validateParticipants() {
        // The alert appears only while attached, but the method returns false in either case, so
        // sendInput stops sending whenever the participants are invalid.
        if (!conversation.hasValidParticipants()) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(StringIds.invalidParticipantsTitle);
                builder.setMessage(StringIds.invalidParticipantsMessage);
                builder.setNeutralButton(StringIds.ok, null);
                builder.show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onFindContact() {
        // Asks whichever subscriber handles ChatContactEvent to open contact selection for the
        // current conversation; nothing here waits for a result.
        EventBusHelper.postEvent(new ChatContactEvent(null, conversation, ChatContactEvent.EventType.AddContact, null));
    }

    /**
     * Fills the banner with the agent's photo (an empty URL when none) and a button label, and
     * wires the button to open the branding prompt.
     */
    protected void showBrandedAgent(final Agent agent) {
        if (brandedAgentView != null && getActivity() != null) {
            WebImage image = (WebImage)brandedAgentView.findViewById(ViewIds.brandAgentImage);
            if (image != null) {
                image.downloadImage(agent.getPhotoUrl() != null ? agent.getPhotoUrl() : "");
            }
            String text = getActivity().getString(StringIds.setAsYourAgent);
            String name = agent.getFirstName();
            if (!TextUtils.isEmpty(name)) {
                // When the agent has a first name, this formatted text replaces the setAsYourAgent
                // resource string.
                text = String.format("Set %s as your agent", name);
            }
            ProgressButton brandButton = (ProgressButton)brandedAgentView.findViewById(ViewIds.brandAgentButton);
            if (brandButton != null) {
                brandButton.setText(text);
                brandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Declining the prompt slides the banner back in, and applying it only
                        // records an analytics event; the banner is hidden as soon as the prompt
                        // opens.
                        BrandPromptDialogFragment dialogFragment = BrandPromptDialogFragment.newInstance(agent, new BrandPromptDialogFragment.Listener() {
                            @Override
                            public void onBrandApplied() {
                                HsAnalytics.trackEvent("agent branding", "set branded agent from chat", AgentUtils.getAgentDisplayName(agent), "AgentBrandingViaChat");
                            }

                            @Override
                            public void onDeclined() {
                                animateBrandedAgentView(true);
                            }
                        });
                        dialogFragment.setAlertDialogMode(true);
                        dialogFragment.show(ChatMessageFragment.this.getFragmentManager(), BrandPromptDialogFragment.class.getSimpleName());
                        animateBrandedAgentView(false);
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Negative positions such as RecyclerView's no-position value are ignored, as are rows
        // with no message.
        if (messagesAdapter != null && position >= 0) {
            ChatMessage message = messagesAdapter.getMessage(position);
            if (message != null) {
                // A click on the property view means open the listing; a click elsewhere toggles
                // the status line. A failed message is retried whatever part of it was clicked.
                boolean showStatusOnly = view.getId() == ViewIds.messageProperty;
                boolean retryQueuedMessage = message.getStatusState() == ChatMessage.SEND_ERROR;
                if (retryQueuedMessage) {
                    message.resendMessage();
                    // The payload asks the adapter for a partial rebind of the status view instead
                    // of rebinding the whole row.
                    messagesAdapter.notifyItemChanged(position, "status_view_only_updates");
                    sendMessageAsync(conversation, message);
                } else if (!showStatusOnly) {
                    message.setShowStatusMessage(!message.showStatusMessage());
                    messagesAdapter.notifyItemChanged(position, "status_view_only_updates");
                }
                // Runs independently of the retry branch, so clicking the property of a failed
                // message both resends it and opens the listing.
                if (showStatusOnly && message.hasProperty() && getActivity() != null) {
                    DeepLink deepLink = DeepLink.fromChatProperty(message.getProperty());
                    DeepLinks.handleDeepLink(deepLink);
                    Toast.makeText(BaseApplication.getApp(), "Loading property data...", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onParticipantRemoved(String participantId) {
        // Finds the participant by uuid; when no uuid matches, the set passed on is an unchanged
        // copy.
        ChatParticipant match = null;
        for (ChatParticipant p : conversation.getParticipants()) {
            if (p.getUuid().equals(participantId)) {
                match = p;
                break;
            }
        }
        HashSet<ChatParticipant> participants = new HashSet<>();
        participants.addAll(conversation.getParticipants());
        if (match != null) participants.remove(match);

        boolean isPlaceHolder = conversation.isPlaceholderConversation();
        // The stored conversation for the remaining participants is used only for a real
        // conversation; a placeholder, or a failed lookup, gets a fresh conversation with those
        // participants and the old placeholder flag.
        conversation = chatService.findConversationWithParticipants(participants);
        if (isPlaceHolder || conversation == null) {
            conversation = new ChatConversation();
            conversation.setParticipants(participants);
            conversation.setIsPlaceHolderConversation(isPlaceHolder);
        }
        loadConversationFor(participants);
    }

    /**
     * Shows the search hint only when there are no messages, then pre-fills the input with the
     * share-app template, formatted with the user's name and the agency name in that order.
     */
    protected void updateHeaderText() {
        int count = getMessageCount();
        setSearchHintVisible(count == 0);
        if (messageEditText != null && getActivity() != null) {
            // The stored "fullName" preference wins; the current user's full name is only the
            // default when the preference is absent.
            String username = BaseApplication.getSharedPreferences().getString("fullName", chatService.getCurrentUser().getFullName());
            if (username != null) {
                Resources res = getActivity().getResources();
                String template = res.getString(StringIds.shareAppMessage);
                String agencyName = BrandConfig.getInstance().getString("AgencyName");
                // Falls back to the defaultAgencyName resource when the brand configuration has no
                // AgencyName value.
                if (agencyName == null) {
                    agencyName = getString(StringIds.defaultAgencyName);
                }
                messageEditText.setText(String.format(template, username, agencyName));
            }
        }
    }

    @Override
    public void sendInput(CharSequence input, boolean checkRecipients) {
        // Commits any text still typed in the contact bar as a participant before validation, so a
        // recipient typed but not confirmed is still counted.
        if (contactBar.commitInput()) {
            Timber.d("Adding participant from contact from bar");
        }
        if (!validateParticipants()) {
            return;
        }
        boolean showVerification = false;
        // Only the first message of a conversation (no last message yet) goes through recipient
        // checks; this branch always returns, and the actual send happens later when
        // onVerificationComplete calls back with checkRecipients false.
        if (checkRecipients && conversation.getLastMessage() == null) {
            List<ChatParticipant> participants = new ArrayList<>(conversation.getRecipients());
            for (ChatParticipant p : participants) {
                if (!p.hasFullName()) {
                    showVerification = true;
                    break;
                }
            }
            // A recipient without a full name opens the verification dialog at once; otherwise the
            // name check runs through onVerificationComplete, unless TaskUtils.cancelTask reports
            // true for the current verification task, in which case nothing more happens.
            if (showVerification) {
                ContactVerificationFragment fragment = ContactVerificationFragment.newInstance(participants, this);
                FragmentTransactions.showDialog(getFragmentManager(), fragment);
            } else if (!TaskUtils.cancelTask(contactVerificationTask, false)) {
                onVerificationComplete(participants, false);
            }
            return;
        }
        setSearchHintVisible(false);
        // The input is cleared before the emptiness check, so an empty send still clears the box.
        messageEditText.setText("");
        final ChatProperty property = conversation.getPendingPropertyDraft();
        if (property == null && (input == null || TextUtils.isEmpty(input.toString()))) {
            Timber.e("Message was empty, not sending it to the server.");
            return;
        }
        // The draft is assumed to be the last message, which is where addPropertyDraftMessage and
        // loadConversationFor put it; it is removed from both the conversation and the adapter and
        // replaced by the real message built below.
        if (property != null) {
            property.setVerified(false);
            ChatMessage propMsg = conversation.getLastMessage();
            conversation.removeMessage(propMsg);
            messagesAdapter.removeMessage(propMsg);
            HsAnalytics.trackEvent("chat", "share property", null, null, null, chatService.getHomeAnnotation());
            HsAnalytics.track(AnalyticsEvent.fromListing("Connect LDP Shared", chatService.getHomeAnnotation(), "shared_via", "chat"));
        }
        Calendar c = Calendar.getInstance();
        // The timestamp is set 1000 ms earlier than the current time.
        c.setTimeInMillis(c.getTimeInMillis() - 1000);
        ChatMessage message = new ChatMessage(chatService.getCurrentUser(), input.toString(), "", property, c.getTime(), null);
        if (isShareThisApp) {
            message.setIsShareAppMessage(true);
            String eventName = AgentUtils.isAgentRole() ? "agent sharing" : "consumer sharing";
            HsAnalytics.trackEvent("menu", "send share this app", eventName + " - chat");
            HsAnalytics.track(AnalyticsEvent.fromListing("Connect App Shared", chatService.getHomeAnnotation(), "shared_via", "chat"));
        }

        // Sets the status state and starts SendMessageTask before the message is added to the
        // conversation and the adapter below.
        prepareOutgoingMessage(message);
        boolean contactBarUpdateOnly = false;
        // The first real send turns a placeholder into a real conversation: the temporary
        // participant is removed by equality with a new temp participant, and the contact bar is
        // switched to read-only once the message is shown.
        if (conversation.isPlaceholderConversation()) {
            conversation.setIsPlaceHolderConversation(false);
            Set<ChatParticipant> participants = conversation.getParticipants();
            if (participants != null) {
                participants.remove(ChatParticipant.newTempParticipant());
            }

            contactBarUpdateOnly = true;
        }
        // The message is added to the model, saved through the service and appended to the adapter
        // separately; the adapter does not read from the conversation again here.
        conversation.addMessage(message);
        chatService.updateConversation(conversation);
        messagesAdapter.appendMessage(message);
        scrollToLatestMessage();
        messageEditText.setExpanded(false);

        if (contactBarUpdateOnly) {
            contactBar.setParticipants(conversation.getParticipants(), chatService.getCurrentUser());
            contactBar.setReadOnlyMode(true);
            updateContactBar(conversation, true);
        }
    }

    /**
     * Removes the draft from the conversation, saves it, and drops the adapter's last row, which
     * is where the draft sits; called when the input box collapses.
     */
    private void removePropertyDraft() {
        if (conversation != null && conversation.hasPendingPropertyDraft()) {
            conversation.removePendingPropertyDraft();
            chatService.updateConversation(conversation);
            if (getMessageCount() > 0) {
                messagesAdapter.removeMessageAt(getMessageCount()-1);
            }
        }
    }

    /**
     * Lists the stored conversations; picking one replaces the conversation field and binds a new
     * adapter to it, and showConversation only refreshes the contact and title bars without
     * loading messages.
     */
    private void setupContactsList(Context ctx, View rootView) {
        ListView contactsListView = (ListView)rootView.findViewById(ViewIds.contactsList);
        final ContactsListAdapter adapter = new ContactsListAdapter(ctx, chatService.getCurrentUser(), chatService.getConversations());
        contactsListView.setAdapter(adapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                conversation = (ChatConversation)adapter.getItem(position);
                messagesAdapter = createMessagesAdapter(ctx);
                recyclerView.setAdapter(messagesAdapter);
                showConversation(conversation);
            }
        });
    }

    @Override
    public void onMessagesLoaded(final ChatConversation conversation, final int itemCount, int totalReturned, boolean success) {
        Timber.d("Has unread messages? " + conversation.hasUnreadMessages() + " (" + conversation.getUnreadMessageCount() + ")");
        // Marks unread messages as read in the background, then posts a conversations-changed
        // notice and an immediate ChatMessageEvent, which in turn triggers a reload through
        // onEventMainThread.
        if (conversation.hasUnreadMessages()) {
            new ConversationUnreadTask(new ConversationUnreadTask.ConversationUnreadListener() {
                @Override
                public void onUnreadUpdated(ChatConversation conversation) {
                    ChatService.getInstance().postConversationsChanged();
                    EventBusHelper.postEvent(new ChatMessageEvent(true, conversation));
                }
            }).execute(conversation);
        }
        setSearchHintVisible(false);
        // The adapter is fully rebuilt from the conversation's message list on every load instead
        // of merging new pages.
        messagesAdapter.clear();
        messagesAdapter.addAllMessages(conversation.getMessages());
        int count = getMessageCount();

        if (totalReturned <= 1) {
            lastVisiblePosition = count - 1;
        }

        // Index of the first newly returned item: with 40 items and 20 returned, scrollTo is 20;
        // with nothing returned it falls back to the last index, 39.
        int scrollTo = count - (totalReturned == 0 ? 1 : totalReturned);
        if (success) {
            // When the first visible index equals totalReturned-1, the list jumps to the newest
            // message; otherwise, if something before the last row is on screen, the scroll-down
            // button is slid with hide set to true.
            if (totalReturned - 1 == layoutManager.findFirstVisibleItemPosition()) {
                scrollToLatestMessage();
            } else if (layoutManager.findFirstVisibleItemPosition() < count - 1) {
                slideScrollDownButton(true);
            }
        } else {
            // The offset is the adapter's item height when more than one item came back, otherwise
            // itemCount; the absolute value is passed, so a negative result is never used as the
            // offset.
            int scrollOffset = totalReturned > 1 ? messagesAdapter.getItemHeight() : itemCount;
            layoutManager.scrollToPositionWithOffset(scrollTo, Math.abs(scrollOffset));
            if (!conversation.isPlaceholderConversation()) {
                updateContactBar(conversation, false);
            }
            // The branded agent banner is only loaded for conversations with a branded agent id,
            // when the user is not in an agent role and the app is not agent branded.
            if (conversation.hasBrandedAgentId() && !AgentUtils.isAgentRole() && !AgentUtils.isAgentAppBranded()) {
                loadBrandedAgent(conversation.getBrandedAgentId());
            }
            this.conversation = conversation;
        }
    }

    private void loadBrandedAgent(String agentId) {
        // Cancels any earlier agent lookup so only the most recent request can show a banner.
        TaskUtils.cancelTask(agentLoadTask, true);
        agentLoadTask = new AgentDetailsTask(new AgentDetailsTask.Listener() {

            @Override
            public void onFailed() {
                Toast.makeText(getActivity(), "ERROR FINDING AGENT", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoaded(Agent param) {
                // The banner stays hidden when the brand configuration sets mraDisableIdx or the
                // agent has idx disabled.
                if (!BrandConfig.getInstance().getBoolean("mraDisableIdx") && !param.isIdxDisabled()) {
                    showBrandedAgent(param);
                    animateBrandedAgentView(true);
                }
            }
        });

        agentLoadTask.execute(agentId);
    }

    /**
     * Clears the adapter and discards the current conversation's messages before deciding which
     * conversation the participants map to, so stale rows never mix with the new load.
     */
    protected void loadConversationFor(Set<ChatParticipant> participants) {
        TaskUtils.cancelTask(messageLoadTask, true);
        messagesAdapter.clear();
        // swapAdapter with true removes and recycles the old views even though the same adapter
        // instance is passed.
        recyclerView.swapAdapter(messagesAdapter, true);
        conversation.setMessages(null);
        ChatConversation nextConversation = null;
        // Looks up a stored conversation only for a real conversation, and never in share-app mode
        // with more than two participants; all other cases get a new placeholder with these
        // participants.
        if (!(isShareThisApp && participants.size() > 2) && !conversation.isPlaceholderConversation()) {
            nextConversation = chatService.findConversationWithParticipants(participants);
        }
        if (nextConversation != null) {
            conversation = nextConversation;
        } else {
            conversation = ChatConversation.getNewConversationPlaceholder();
            conversation.setParticipants(participants);
        }
        // match an existing conversation, hide the search hint
        if (isShareThisApp) {
            // In share-app mode the search hint stays visible only while no stored conversation
            // matched.
            setSearchHintVisible(nextConversation == null);
        }
        HomeAnnotation homeAnnotation = chatService.getHomeAnnotation();
        if (homeAnnotation != null) {
            // The draft is built twice, so the conversation and the adapter each hold their own
            // instance, and the load task below starts counting after it.
            conversation.addMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentUser(), homeAnnotation));
            messagesAdapter.appendMessage(ChatMessage.getPropertyDraftMessage(chatService.getCurrentUser(), homeAnnotation));
        }
        // The current count (1 with a draft, otherwise 0) is the task's starting offset, and a
        // progress indicator is shown.
        messageLoadTask = new LoadMessagesTask(getMessageCount(), false, false, this);
        messageLoadTask.setShowProgress(true);
        messageLoadTask.execute(conversation);
    }

    /**
     * Applies a save result: a successful share-app save clears that mode, and a failed one keeps
     * it so the share handling in onEventMainThread still applies to the next attempt.
     */
    protected void onMessageSaved(boolean success, ChatMessage chatMessage) {
        if (isShareThisApp) {
            isShareThisApp = !success;
        }
        // A new conversation gets its id from the first saved message and is saved again, so later
        // reloads can find it by id.
        if (success && chatMessage != null && conversation != null && conversation.getId() == null) {
            conversation.setId(chatMessage.getConversationId());
            chatService.updateConversation(conversation);
        }
        updateContactBar(conversation, false);
        messagesAdapter.updateStatus(chatMessage);
    }

    protected void scrollToLatestMessage() {
        if (getMessageCount() > 0) {
            // Scrolls to the last index and does nothing on an empty list.
            recyclerView.smoothScrollToPosition(getMessageCount() - 1);
        }
    }

    protected void showConversation(ChatConversation conversation) {
        if (contactBar != null) {
            contactBar.setParticipants(conversation.getParticipants(), chatService.getCurrentUser());
            // Read-only mode is derived from the conversation itself; updateContactBar then sets
            // visibility and posts the title.
            contactBar.setReadOnlyMode(conversation);
        }
        updateContactBar(conversation, false);
    }

    /**
     * Sends in the background; on success it records a positive user action unless this instance
     * is exactly ChatOnBoardingFragment or is no longer attached.
     */
    private void sendMessageAsync(ChatConversation conversation, ChatMessage message) {
        if (conversation != null && message != null) {
            new SendMessageTask(conversation, new SendMessageTask.MessageSentListener() {
                @Override
                public void onMessageSent(boolean success, ChatMessage secondAttempt, ChatConversation cnx) {
                    if (success && ChatMessageFragment.this.getClass() != ChatOnBoardingFragment.class && getContext() != null) {
                        AppLaunchPrefs.markPositiveActionTaken();
                    }
                }
            }).execute(message);
        }
    }

    @Override
    public void onLoadStarted(final String text) {
        // Posting to the RecyclerView's queue runs the header insert on the UI thread after
        // pending layout work, which matters because this callback can come from task code.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (messagesAdapter != null) {
                    messagesAdapter.addHeader(text);
                    if (layoutManager != null) {
                        // Scrolls to position 0 so the newly added header row is brought into
                        // view.
                        layoutManager.scrollToPosition(0);
                    }
                }
            }
        });
    }

    protected void prepareOutgoingMessage(ChatMessage message) {
        // Group conversations start with status state 5 and others with 0; the sender's own
        // message is marked read before sending.
        int state = conversation.isGroupConversation() ? 5 : 0;
        message.setStatusState(state);
        message.setHasBeenRead(true);
        sendMessageAsync(conversation, message);
    }

    @Override
    public void onVerificationComplete(final List<ChatParticipant> participants, boolean hasFirstAndLast) {
        contactBar.setParticipants(new HashSet<>(participants), ChatService.getInstance().getCurrentUser());
        contactBar.setReadOnlyMode(conversation);
        // Names already confirmed: the participants are updated and sendInput runs again with
        // checkRecipients false, so the verification step is not repeated.
        if (hasFirstAndLast) {
            conversation.updateParticipants(participants);
            sendInput(messageEditText.getMessage(), false);
        } else {
            // Otherwise a verifying header is shown while ContactNameCheckTask runs; its callback
            // removes the header, restores normal stacking unless a property draft still needs
            // bottom stacking, and opens the dialog with the server results.
            layoutManager.setStackFromEnd(true);
            onLoadStarted(getStringIfAttached(StringIds.verifyingContacts));
            contactVerificationTask = new ContactNameCheckTask(participants, new ContactNameCheckTask.ContactNameCheckListener() {
                @Override
                public void onNamecheckResult(List<ContactVerification> systemNames) {
                    onLoadFinished();
                    if (!conversation.hasPendingPropertyDraft()) {
                        layoutManager.setStackFromEnd(false);
                    }
                    ContactVerificationFragment dialogFragment = ContactVerificationFragment.newInstanceWithServerCheck(participants, systemNames, ChatMessageFragment.this);
                    FragmentTransactions.showDialog(getFragmentManager(), dialogFragment);
                }
            });
            contactVerificationTask.execute();
        }
        // if already showing a verification dialog, dismiss it.
        DialogFragment verificationFragment = (ContactVerificationFragment) FragmentTransactions.findFragmentByTag(getFragmentManager(), ContactVerificationFragment.TAG);
        if (verificationFragment != null) {
            verificationFragment.dismiss();
        }
    }

    @Override
    public void onLoadFinished() {
        if (messagesAdapter != null) {
            // Removes the header added by onLoadStarted.
            messagesAdapter.removeHeader();
        }
    }

    protected void setSearchHintVisible(boolean visible) {
        if (rootView != null) {
            // Looked up on every call; before the view exists this does nothing.
            View searchHintHolder = rootView.findViewById(ViewIds.searchHintsHeader);
            if (searchHintHolder != null) {
                searchHintHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Clears the home annotation so a later chat screen does not start with this property
        // draft, since the draft is only added when an annotation is present.
        ChatService.getInstance().setHomeAnnotation(null);
    }

    @Override
    public void onCollapse() {
        // Collapsing the input discards any pending property draft.
        removePropertyDraft();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is obtained here, before createContentView and every callback that uses
        // chatService.
        chatService = ChatService.getInstance();
        BaseApplication.isLargeScreenEnabled();
        Bundle args = getArguments();
        if (args != null) {
            // Unlike isShareThisApp, fromLdp is read again from the arguments even when the
            // fragment is restored.
            fromLdp = args.getBoolean("fromLdp");
        }
    }

    @Override
    public void onError(Exception e) {
        // An authentication failure starts onboarding; any other error replaces the input and list
        // with the error container.
        if (e instanceof ChatAuthenticationException && getActivity() != null) {
            ChatService.startOnBoarding(getActivity(), (ChatAuthenticationException)e, true);
        } else {
            rootView.findViewById(ViewIds.errorContainer).setVisibility(View.VISIBLE);
            messageEditText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(AnnotationEvent event) {
        // Only deep-link annotation events are handled; a null annotation shows an alert instead
        // of opening the listing.
        if (event.getType() == AnnotationEvent.Type.DeepLink) {
            if (event.getAnnotation() == null) {
                showAlertDialog("Property Unavailable", "We're sorry. We cannot show you more details on this property at this time.", false);
            } else if (getActivity() != null) {
                HomeAnnotation annotation = event.getAnnotation();
                Intent intent = new Intent(getActivity(), ListingDetailsActivity.class);
                intent.putExtra("com.aldevex.URL", annotation.getPropertyUrlForAgent());
                intent.putExtra("com.aldevex.ANNOTATION", annotation);
                // Opens the listing details with request code 51, passing both the agent-facing
                // URL and the annotation itself.
                startActivityForResult(intent, 51);
            }
        }
    }

    /**
     * Update events reload the open conversation after a short delay, or right away for immediate events.
     *
     * @param event the received chat message event
     */
    public void onEventMainThread(final ChatMessageEvent event) {
        Timber.d("ChatMessageEvent was received in ChatMessageFragment");
        // A non-immediate event restarts the refresh scheduler from zero.
        if (!event.isImmediate()) {
            RefreshScheduler.getInstance().stop();
            RefreshScheduler.getInstance().start();
        }
        // Continues for updates, unhandled events and immediate events; only a handled,
        // non-immediate event that is not an update is ignored.
        if (event.isUpdate() || (!event.isHandled() || event.isImmediate())) {
            // placeholder conversations have no messages to load.
            if (conversation != null && conversation.isPlaceholderConversation()) {
                return;
            }
            if (event.isImmediate() || event.isUpdate()) {
                Timber.d("ChatMessageEvent is an update");
                if (this.conversation != null) {
                    // Immediate events reload at once and updates after 1000 ms; conversations
                    // without an id are never reloaded, and nothing is scheduled when cancelling
                    // the running load reports true.
                    int delayTime = event.isImmediate() ? 0 : 1000;
                    if (!TextUtils.isEmpty(this.conversation.getId())){
                        if (TaskUtils.cancelTask(messageLoadTask, false)) {
                            return;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The task is created when the runnable fires, so it uses the
                                // message count and conversation current at that moment.
                                messageLoadTask = new LoadMessagesTask(getMessageCount(), true, false, ChatMessageFragment.this);
                                messageLoadTask.execute(conversation);
                            }
                        }, delayTime);
                    }
                }
            } else {
                // Reached for handled-false, non-immediate, non-update events, which carry a save
                // result; a successful share to more than one recipient ends the activity with
                // RESULT_OK and a flag asking the caller to reload its conversation list.
                if (isShareThisApp && event.getMessage() != null && event.getConversation().getRecipients().size() > 1) {
                    // share this app, success --> dismiss, cancelled or failure --> let user continue.
                    if (event.isSuccess()) {
                        if (getActivity() != null) {
                            Intent intent = new Intent();
                            intent.putExtra("loadConversationList", true);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    } else {
                        onMessageSaved(event.isSuccess(), event.getMessage());
                    }
                } else {
                    onMessageSaved(event.isSuccess(), event.getMessage());
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume in reverse: cancels the agent lookup, stops event delivery, clears the
        // current conversation id and stops the scheduler.
        TaskUtils.cancelTask(agentLoadTask, true);
        PushPreferences.unregisterEventSubscriber(this, false);
        PushPreferences.setCurrentConversationId("");
        RefreshScheduler.getInstance().stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (conversation != null) {
            // Publishing the open conversation's id lets PushPreferences know which conversation
            // is on screen; onPause resets it to an empty string.
            PushPreferences.setCurrentConversationId(conversation.getId());
        }
        RefreshScheduler.getInstance().start();
        // Clears existing notifications for this conversation and subscribes to events, so
        // onEventMainThread only runs while resumed.
        PushPreferences.cancelNotificationsFor(getActivity(), conversation);
        PushPreferences.registerEventSubscriber(this, false);
    }

    @Override
    public void onContactBarBackPressed() {
        if (rootView != null) {
            // Moves focus to the root view so the contact bar's input loses it before the keyboard
            // is hidden.
            rootView.requestFocus();
            ViewUtils2.hideKeyboard(rootView);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds2.chatMessageFragment, container, false);
        boolean showRecent = true;
        Bundle args = getArguments();
        FragmentActivity activity = getActivity();
        if (args != null) {
            // The conversation is always taken from the arguments, but the two flags only on first
            // creation; after a restore isShareThisApp stays false and showRecent stays true.
            conversation = args.getParcelable("conversations");
            if (savedInstanceState == null) { // only respect the extras if the fragment is being initialized.
                isShareThisApp = args.getBoolean("isShareThisApp");
                showRecent = args.getBoolean("showRecentContacts");
            }
        }
        // Must run before the adapter is created so that the adapter's first rows include the
        // draft.
        addPropertyDraftMessage();
        messagesAdapter = createMessagesAdapter(activity);
        if (rootView != null) {
            layoutManager = createLayoutManager(activity);
            // Stacking from the end keeps the draft, which is the last row, pinned to the bottom.
            if (conversation.hasPendingPropertyDraft()) {
                layoutManager.setStackFromEnd(true);
            }
            recyclerView = (RecyclerView) rootView.findViewById(ViewIds.verticalMessageList);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(messagesAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                private int lastScrollState;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Whenever the last row becomes visible, the scroll-down button is slid with
                    // hide set to false.
                    if (layoutManager.findLastVisibleItemPosition() == getMessageCount() - 1) {
                        slideScrollDownButton(false);
                    }
                    // Loads older messages once the top is reached (first fully visible index 0,
                    // or -1 when none is fully visible) and fewer messages are loaded than the
                    // conversation's total.
                    if (getMessageCount() < conversation.getTotalMessages() && layoutManager.findFirstCompletelyVisibleItemPosition() < 1) {
                        if (TaskUtils.cancelTask(messageLoadTask, false)) {
                            return;
                        }
                        View firstChild = recyclerView.getChildAt(0);
                        // The first child's top is passed to the task as the current scroll, for
                        // example -30 when 30 px of that row are above the list edge.
                        int currentScroll = firstChild == null ? 0 : firstChild.getTop();
                        messageLoadTask = new LoadMessagesTask(getMessageCount(), currentScroll, 1, ChatMessageFragment.this);
                        messageLoadTask.execute(conversation);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    // A drag that turns into a fling (dragging then settling) hides the keyboard.
                    lastVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    if (lastScrollState == RecyclerView.SCROLL_STATE_DRAGGING && newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        ViewUtils2.hideKeyboard(view);
                    }
                    lastScrollState = newState;
                }
            });

            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // When the list's bounds change while the input is visible, a user who was at
                    // the last row is scrolled back to the newest message.
                    if (messageEditText.getVisibility() == View.VISIBLE) {
                        if (lastVisiblePosition == getMessageCount() - 1) {
                            scrollToLatestMessage();
                        }
                    }
                }
            });

            // Needs chatService and recyclerView, both already set at this point.
            setupContactsList(activity, rootView);

            messageEditText = (ChatEditText) rootView.findViewById(ViewIds.inputContainer);
            if (messageEditText != null) {
                messageEditText.setChatEditTextListener(this);
                if (conversation != null) {
                    // The input starts expanded when a property draft is pending.
                    messageEditText.setExpanded(conversation.hasPendingPropertyDraft());
                }
            }

            scrollDownButton = rootView.findViewById(ViewIds.scrollDownButton);
            scrollDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (recyclerView != null) {
                        scrollToLatestMessage();
                    }
                }
            });

            autocompleteList = (ListView) rootView.findViewById(ViewIds.autocompleteList);
            if (autocompleteList != null) {
                autocompleteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The participant is added through the same path as the contact bar, and
                        // the analytics event is sent even when the item is null.
                        ChatParticipant participant = (ChatParticipant)parent.getAdapter().getItem(position);
                        if (participant != null) {
                            onParticipantAdded(participant);
                        }
                        HsAnalytics.trackEvent("chat", "select contact", "from autocomplete list");
                    }
                });
            }

            contactBar = (ChatContactBar) rootView.findViewById(ViewIds.chatContactBar);
            contactBar.setContactBarListener(this);

            // Runs after contactBar is assigned, because showConversation only updates the bar
            // when it is non-null.
            showConversation(conversation);
            // A conversation without an id is still being addressed, so the contact input gets
            // focus when recent contacts are requested.
            if (showRecent && (conversation != null && conversation.getId() == null)) {
                contactBar.focusInput();
            }

            if (isAlertDialog() && conversation.isPlaceholderConversation()) {
                contactBar.setVisibility(View.VISIBLE);
            }

            // A restored fragment only logs its message count and does not start a new load.
            if (savedInstanceState != null && conversation != null) {
                Timber.d("Restoring state and conversation has " + conversation.getMessages().size() + " messages");
            } else
            // never load messages into a placeholder conversation.
            if (conversation != null && !conversation.isPlaceholderConversation() &&
                    !conversation.getParticipants().contains(ChatService.getSupportParticipant()) && (conversation.getId() != null || conversation.getParticipants().size() > 1)) {
                // Messages are loaded only for a real conversation without the support participant
                // that has an id or more than one participant; the thread-pool executor lets this
                // task run alongside other AsyncTasks instead of queuing behind them.
                messageLoadTask = new LoadMessagesTask(getMessageCount(), false, true, this);
                messageLoadTask.setShowProgress(false);
                messageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conversation);
            }

            // Assigned last, so banner methods called during setup do nothing.
            brandedAgentView = rootView.findViewById(ViewIds.brandAgentContainer);
            
            // In share-app mode the input is pre-filled with the share message.
            if (isShareThisApp) {
                updateHeaderText();
            }
        }
        return rootView;
    }


    /**
     * Updates the contact bar and the title bar for the given conversation.
     *
     * @param canModifyTitleBar true to always update the title bar
     */
    private void updateContactBar(final ChatConversation conversation, boolean canModifyTitleBar) {
        if (getActivity() != null && isAdded()) {
            // Without a forced title, share-app mode and a new conversation not opened from a
            // listing keep the bar editable and post an add-contact title (agent or consumer
            // wording) or the new-message title.
            if (!canModifyTitleBar && (isShareThisApp || (conversation.getId() == null && !fromLdp))) {
                contactBar.setVisibility(View.VISIBLE);
                contactBar.exitReadOnly();
                int addContactText = AgentUtils.isAgentRole() ? StringIds.agentContactTitle : StringIds.consumerContactTitle;
                int stringId = isShareThisApp ? addContactText : StringIds.newMessageTitle;
                EventBusHelper.postEvent(new TextEvent(stringId));
            } else if ((canModifyTitleBar || (!conversation.isPlaceholderConversation()
                    && conversation.getParticipants().size() > 1 && conversation.getMessages().size() > 0))) {
                // A two-participant conversation hides the bar and shows the other party's name in
                // the title; larger groups keep the bar visible in read-only mode with the group
                // title.
                if (conversation.getParticipants().size() == 2) {
                    contactBar.setVisibility(View.GONE);
                    CharSequence nameString = this.conversation.getConversationTitle(chatService.getCurrentUser());
                    String format = String.format("%s %s", getString(StringIds.conversationTitlePrefix), nameString);
                    String subtitle = getString(StringIds.chat);
                    Spannable spannable = new SpannableString(format);
                    // Italic covers the first four characters of the combined prefix-and-name
                    // text.
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    EventBusHelper.postEvent(new TextEvent(subtitle, spannable, false));
                } else {
                    contactBar.setVisibility(View.VISIBLE);
                    contactBar.enterReadOnly();
                    EventBusHelper.postEvent(new TextEvent(StringIds.groupConversationTitle, false));
                }
            }
        }
    }


    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    protected String getAnalyticsLabel() {
        return "chat";
    }

    /**
     * Scrolls to the newest message after items are added or updated and after each measure, but
     * only when scrollOnLayout is true.
     */
    class ScrollAwareLinearLayoutManager extends LinearLayoutManager {

        private boolean scrollOnLayout;

        public ScrollAwareLinearLayoutManager(Context context, boolean scrollOnLayout) {
            super(context);
            this.scrollOnLayout = scrollOnLayout;
        }

        @Override
        public void onItemsAdded(RecyclerView recyclerView, int from, int count) {
            super.onItemsAdded(recyclerView, from, count);
            if (scrollOnLayout) {
                scrollToLatestMessage();
            }
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int from, int to) {
            super.onItemsUpdated(recyclerView, from, to);
            if (scrollOnLayout) {
                scrollToLatestMessage();
            }
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            if (scrollOnLayout) {
                scrollToLatestMessage();
            }
        }
    }

    /**
     * Feeds the autocomplete list with the contacts found for the current query; every item id is
     * 0.
     */
    class ParticipantsAdapter extends BaseAdapter {
        List<ChatParticipant> participants;

        public ParticipantsAdapter(List<ChatParticipant> participants) {
            this.participants = participants;
        }

        @Override
        public int getCount() {
            return participants.size();
        }

        @Override
        public Object getItem(int position) {
            return participants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns no row while detached, since the row is inflated from the activity.
            if (getActivity() == null) {
                return null;
            }
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(LayoutIds2.participantListItem, parent, false);
            }
            ChatParticipant participant = (ChatParticipant)getItem(position);
            if (participant != null) {
                TextView textView1 = (TextView)convertView.findViewById(android.R.id.text1);
                if (textView1 != null) {
                    textView1.setText(participant.getFullName());
                }
                TextView textView2 = (TextView)convertView.findViewById(android.R.id.text2);
                if (textView2 != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(participant.getLabelForPhone());
                    sb.append(" ");
                    sb.append(participant.getFormattedPhone());
                    // The label and formatted phone are joined with a space and trimmed, so a
                    // blank label or phone does not leave a leading or trailing space.
                    textView2.setText(sb.toString().trim());
                }
            }
            return convertView;
        }
    }
}
