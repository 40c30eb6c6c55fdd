/*
 * Hosts the chat screens in one fragment container and tracks the visible screen in a ChatState
 * value, which sets the action-bar title and decides what back does. Launch extras choose the
 * first screen: the chat list, a conversation opened directly, or the share-this-app flow. Later,
 * the onEventMainThread handlers switch screens as list, contact and title events arrive. Forward
 * moves push fragments onto the back stack through replaceFragment, and handleBackNavigation steps
 * the state back and pops them. Account verification runs in an AsyncTask whose progress dialog is
 * shared through a field so onDestroy can dismiss it, and ChatService's home annotation is saved
 * across recreation and cleared on destroy.
 */
package com.aldevex.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aldevex.AttrIds;
import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.TransitionIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.TextEvent;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.fragments.ChatContactDetailsFragment;
import com.aldevex.fragments.ChatContactsListFragment;
import com.aldevex.fragments.ChatListFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.login.AgentSession;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.TrackingUtil;

import java.util.List;

public class ChatContainerActivity extends BaseActivity {
    /**
     * Set the first time a loaded list reports more conversations, so READ_CONTACTS is checked or
     * requested at most once per activity instance.
     */
    private boolean contactsPermissionRequested;
    /**
     * Read from the "openMessageFragment" extra and forced true in the share flow. While the
     * Message screen is shown, this makes back finish the activity instead of returning to the
     * list.
     */
    private boolean openMessageOnStart;
    /**
     * Read from the "isShareThisApp" extra. It suppresses ConversationSelected navigation, is
     * passed to each ChatMessageFragment, and makes every list-loaded event rerun
     * showInitialScreen.
     */
    private boolean shareThisApp;
    /**
     * Screen currently shown. Each show method sets it before calling setActionBarTitle, because
     * the title is read from it.
     */
    private ChatState chatState;
    /**
     * Dialog of the verification currently running. onPostExecute compares it by identity with its
     * own dialog to tell whether its result still applies.
     */
    private ProgressDialog accountProgressDialog;

    /**
     * The keys match what showChatList, openConversationFromIntent and onCreate read. A null id
     * leaves the key out, so for example buildExtras(null, true) carries only
     * isPushNotification=true and showChatList then sees no selected conversation.
     */
    public static Bundle buildExtras(String conversationId, boolean isPushNotification) {
        Bundle extras = new Bundle();

        if (conversationId != null) {
            extras.putString("selectedConversation", conversationId);
        }
        extras.putBoolean("isPushNotification", isPushNotification);

        return extras;
    }

    /**
     * Returns true when the state moved back here and false when onBackPressed should call super.
     * The steps are Contacts to Message, ContactDetails to Contacts, Message to List, and List to
     * the list fragment's own back handling or finishing.
     */
    private boolean handleBackNavigation() {
        boolean consumed = false;

        // A conversation opened at start has no list beneath it, so back closes the activity. It
        // returns false, so onBackPressed still runs super on the finishing activity.
        if (chatState == ChatState.Message && openMessageOnStart) {
            if (!isFinishing()) {
                finish();
            }

            return false;
        }

        switch (chatState) {
            case Contacts:
                consumed = true;
                chatState = ChatState.Message;
                break;
            case ContactDetails:
                consumed = true;
                chatState = ChatState.Contacts;
                // Found by class simple name, the same tag replaceFragment gives it, so the filter
                // is applied again when returning from contact details.
                ChatContactsListFragment contactsListFragment = (ChatContactsListFragment) getSupportFragmentManager().findFragmentByTag(ChatContactsListFragment.class.getSimpleName());
                if (contactsListFragment != null) {
                    contactsListFragment.applyFilter();
                }
                break;
            case Message:
                consumed = true;
                chatState = ChatState.List;

                ChatListFragment listFragment = (ChatListFragment) getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getSimpleName());
                if (listFragment != null) {
                    listFragment.setPendingRestore(true);
                }
                break;
            case List:
                // The list fragment gets the first chance at back. If it does not consume it, the
                // activity finishes and consumed stays false, so super.onBackPressed also runs.
                ChatListFragment fragment = (ChatListFragment) getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getSimpleName());
                if (fragment != null) {
                    boolean fragmentConsumed = fragment.onBackPressed();
                    if (fragmentConsumed) {
                        return true;
                    }
                }
                if (!isFinishing()) {
                    finish();
                }
                break;
        }

        // Only after a state change: update the title, commit an empty transaction that carries
        // the close transition, then pop synchronously so the previous fragment is back before
        // this method returns.
        if (consumed) {
            setActionBarTitle(chatState.title);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.commit();
            fragmentManager.popBackStackImmediate();
        }

        return consumed;
    }

    /**
     * Closes the activity when PushPreferences.checkPlayServices reports false; callers continue
     * after it returns.
     */
    private void finishIfPushNotRegistered() {
        if (!PushPreferences.checkPlayServices(this)) {
            finish();
        }
    }

    /**
     * The tag and the back-stack name are both the fragment's class simple name, so
     * findFragmentByTag and the by-name pop in addParticipantAndShow can find the entry. Views may
     * be null; shared elements are added only on Lollipop and later with a non-empty list.
     */
    private void replaceFragment(Fragment fragment, List<Pair<View, String>> views) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (views != null && views.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Pair<View, String> pair : views) {
                transaction.addSharedElement(pair.first, pair.second);
            }
        }
        transaction.replace(ViewIds.fragmentContainer, fragment, fragment.getClass().getSimpleName());
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }

    /**
     * Reuses an existing list fragment unless the intent names a conversation. For example, an
     * intent with selectedConversation "abc" removes the old list and any message fragment and
     * adds ChatListFragment.newInstance("abc"). Both branches then call reloadConversations.
     */
    private void showChatList(Intent intent) {
        String conversationId = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        ChatListFragment chatListFragment = (ChatListFragment) fragmentManager.findFragmentByTag(ChatListFragment.TAG);

        Bundle args = intent.getExtras();
        if (args != null && args.containsKey("selectedConversation")) {
            conversationId = args.getString("selectedConversation");
        }

        // A missing list fragment, or a requested conversation, means a fresh list instance is
        // built with that id, which may be null.
        if (chatListFragment == null || conversationId != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (chatListFragment != null) {
                transaction.remove(chatListFragment);
            }
            chatListFragment = ChatListFragment.newInstance(conversationId);
            transaction.add(ViewIds.fragmentContainer, chatListFragment, ChatListFragment.TAG);

            ChatMessageFragment chatMessageFragment = (ChatMessageFragment) fragmentManager.findFragmentByTag(ChatMessageFragment.TAG);
            if (chatMessageFragment != null) {
                transaction.remove(chatMessageFragment);
            }

            transaction.commit();

            chatListFragment.reloadConversations();
        } else {
            chatListFragment.reloadConversations();
        }
    }

    /**
     * Needs a current chat user. An id containing the onboarding marker starts verifyAccountInfo
     * unless ignoreCheckForOnboarding is set, which verifyAccountInfo passes on its retry so the
     * check is not repeated. A null id skips the contains check and goes straight to
     * conversationFromParticipantIds.
     */
    private void openConversationFromIntent(Intent intent, boolean ignoreCheckForOnboarding) {
        String selectedConversationId = intent.getStringExtra("selectedConversation");
        if (ChatService.getInstance().getCurrentUser() != null) {
            ChatConversation conversation;
            if (!ignoreCheckForOnboarding && selectedConversationId != null && selectedConversationId.contains("?onboarding-required=1")) {
                verifyAccountInfo();
            } else {
                conversation = ChatService.conversationFromParticipantIds(selectedConversationId);
                // The names-search hint is true only for a conversation that was found and is not
                // a placeholder.
                showMessageScreen(conversation, (conversation != null) && (!conversation.isPlaceholderConversation()));
            }
        } else {
            // No current user: show an error.
            Handler handler = new Handler();
            // new Handler() is bound to the calling thread's looper, so the error is shown on that
            // thread 200 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showError(getString(StringIds.unavailableMessage), true);
                }
            }, 200);
        }
    }

    /**
     * reAuthenticate runs off the main thread. An authentication exception starts onboarding; any
     * other result, success or another exception, reopens the intent's conversation with the
     * onboarding check skipped.
     */
    private void verifyAccountInfo() {
        (new AsyncTask<Void, Void, AsyncResult<Boolean>>() {
            // Dialog owned by this task and compared against accountProgressDialog.
            ProgressDialog progressDialog;

            @Override
            public AsyncResult<Boolean> doInBackground(Void... params) {
                ChatApiClient apiClient = ChatApiClient.newInstance();
                return apiClient.reAuthenticate();
            }

            @Override
            public void onPostExecute(AsyncResult<Boolean> result) {
                // onDestroy nulls accountProgressDialog and a newer verification replaces it, so a
                // late result from a destroyed activity or an older task is dropped here.
                if (accountProgressDialog != progressDialog) {
                    return;
                }
                progressDialog.dismiss();
                accountProgressDialog = null;
                if (result.hasException() && result.getException() instanceof ChatAuthenticationException) {
                    ChatAuthenticationException authenticationException = (ChatAuthenticationException) result.getException();
                    ChatService.startOnBoarding(ChatContainerActivity.this, authenticationException, true);
                } else {
                    openConversationFromIntent(getIntent(), true);
                }
            }

            @Override
            public void onPreExecute() {
                // onPreExecute runs on the main thread before doInBackground, so the shared field
                // is set before any result can arrive.
                progressDialog = ProgressDialog.show(ChatContainerActivity.this, "", "Checking account info...");
                accountProgressDialog = progressDialog;
            }
        }).execute();
    }

    /**
     * After recreation with a restored message fragment, nothing is added. Otherwise the list is
     * shown while conversations are not yet loaded, and an empty message screen (null
     * conversation) once they are.
     */
    private void showInitialScreen(boolean recreated) {
        if (recreated) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ChatMessageFragment chatMessageFragment = (ChatMessageFragment) fragmentManager.findFragmentByTag(ChatMessageFragment.TAG);
            if (chatMessageFragment != null) {
                return;
            }
        }

        ChatService service = ChatService.getInstance();
        if (!service.areConversationsLoaded()) {
            showChatList(getIntent());
        } else {
            showConversation(null);
        }
    }

    /**
     * Pushes a contacts list onto the back stack; back from it returns to Message.
     */
    private void showContactsList(ChatConversation conversation) {
        chatState = ChatState.Contacts;
        setActionBarTitle(chatState.title);

        replaceFragment(ChatContactsListFragment.newInstance(conversation), null);
    }

    /**
     * Opens the message screen without the names-search hint.
     */
    private void showConversation(ChatConversation conversation) {
        showMessageScreen(conversation, false);
    }

    /**
     * The MessageAnyOne dialog appears only for a null or placeholder conversation, when no such
     * dialog is already present and MessageAnyOneFragment.shouldShowMessage() allows it.
     */
    private void showMessageScreen(ChatConversation conversation, boolean hintForNamesSearch) {
        chatState = ChatState.Message;
        setActionBarTitle(chatState.title);

        replaceFragment(ChatMessageFragment.newInstanceWithFlags(conversation, true, hintForNamesSearch, shareThisApp), null);

        if ((conversation == null || conversation.isPlaceholderConversation())
                && !FragmentTransactions.hasFragment(getSupportFragmentManager(), MessageAnyOneFragment.fragmentTag)
                && MessageAnyOneFragment.shouldShowMessage()) {
            MessageAnyOneFragment fragment = MessageAnyOneFragment.newInstance();
            FragmentTransactions.showDialog(getSupportFragmentManager(), fragment);
        }
    }

    /**
     * Called with event.hasMore(). The flag is set before the check, so no later event repeats it.
     * When requirePermissions throws, the request uses code 3, whose grant reloads the list in
     * onRequestPermissionsResult.
     */
    private void handleListLoaded(boolean hasAllConversations) {
        if (hasAllConversations && !contactsPermissionRequested) {
            try {
                contactsPermissionRequested = true;
                PermissionHelper.requirePermissions(Manifest.permission.READ_CONTACTS);
            } catch (PermissionDeniedException e) {
                PermissionHelper.requestPermissionsWithRationale(this, getString(StringIds.permissionRationale),
                        3, Manifest.permission.READ_CONTACTS);
            }
        }

        if (shareThisApp) {
            showInitialScreen(false);
        }
    }

    /**
     * Pops the message fragment's back-stack entry together with every entry above it, such as the
     * contacts list and details. With a non-null conversation it then shows a fresh message screen
     * that includes the added participant. A null conversation only pops.
     */
    private void addParticipantAndShow(ChatParticipant participant, ChatConversation conversation) {
        getSupportFragmentManager().popBackStack(ChatMessageFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (conversation != null) {
            //Add participant to current conversation and show
            conversation.addParticipant(participant);
            showConversation(conversation);
        }
    }

    /**
     * On Lollipop and later the details fragment gets shared-element enter and return transitions
     * and a fade, and the list fragment fades out. The given views become shared elements in
     * replaceFragment.
     */
    private void showContactDetails(ChatParticipant participant, ChatConversation conversation, List<Pair<View, String>> views) {
        chatState = ChatState.ContactDetails;
        setActionBarTitle(chatState.title);

        Fragment fragment = ChatContactDetailsFragment.newInstance(participant, conversation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition sharedTransition = TransitionInflater.from(this).inflateTransition(TransitionIds.sharedElementTransition);
            fragment.setSharedElementEnterTransition(sharedTransition);
            fragment.setEnterTransition(new Fade());
            fragment.setSharedElementReturnTransition(sharedTransition);

            ChatListFragment listFragment = (ChatListFragment) getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getSimpleName());
            if (listFragment != null) {
                listFragment.setExitTransition(new Fade());
            }
        }

        replaceFragment(fragment, views);
    }

    /**
     * Clears any subtitle left by a TextEvent, so each screen change shows only its state title.
     */
    private void setActionBarTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(null);
        }
    }

    /**
     * Every finish, including the early exits in onCreate, uses the chat close animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AttrIds.chat_close_enter, AttrIds.chat_close_exit);
    }

    /**
     * Request code 99: cancel closes the activity, and OK either opens the intent's conversation
     * or resets the title and shows the list. The empty Intent has no extras, so showChatList
     * keeps an existing list or adds one with a null id. Other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 99) {
                finish();
            }
            return;
        } else if (resultCode == RESULT_OK) {
            if (requestCode == 99) {
                if (openMessageOnStart) {
                    openConversationFromIntent(getIntent(), false);
                } else {
                    onEventMainThread(new TextEvent(StringIds.chatTitle));
                    showChatList(new Intent());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean consumed = handleBackNavigation();
        if (!consumed) {
            super.onBackPressed();
        }
    }

    /**
     * Steps run in order: the login and brand check, the layout, restoring saved state, the
     * toolbar, the initial List state, clearing notifications, and then choosing the first screen
     * from the intent extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean loggedIn = AgentSession.checkAutoLogout();

        // Exits before setContentView, so a user who is not logged in never sees the layout when
        // the brand requires onboarding.
        if (!loggedIn && BrandConfig.getInstance().getBoolean("mraChatOnBoardingRequired")) {
            finish();
            return;
        }

        setContentView(LayoutIds2.activity_chat_container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           darkenStatusBar(ContextCompat.getColor(this, ColorRes.statusBar));
        }

        if (savedInstanceState != null) {
            // Restores the annotation written by onSaveInstanceState.
            HomeAnnotation listing = savedInstanceState.getParcelable("sharedProperty");
            if (listing != null) {
                ChatService.getInstance().setHomeAnnotation(listing);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        chatState = ChatState.List;

        setActionBarTitle(chatState.title);

        PushPreferences.clearAllNotifications();
        // finish may be called here, but onCreate still continues.
        finishIfPushNotRegistered();

        TrackingUtil.handleAppState(this, TrackingUtil.AppState.ACTIVITY_START);

        shareThisApp = getIntent().getBooleanExtra("isShareThisApp", false);
        openMessageOnStart = getIntent().getBooleanExtra("openMessageFragment", false);

        // The share flow forces openMessageOnStart so back closes the activity. With neither flag
        // set and saved state present, the framework restores the fragments, so no list is added
        // here.
        if (shareThisApp) {
            openMessageOnStart = true;
            showInitialScreen(savedInstanceState != null);
        } else if (openMessageOnStart) {
            openConversationFromIntent(getIntent(), false);
        } else if (savedInstanceState == null) {
            showChatList(getIntent());
        }

        // The push flag comes from buildExtras and only drives analytics here.
        if (getIntent().getBooleanExtra("isPushNotification", false)) {
            HsAnalytics.trackEvent("chat", "open a chat", "in app push notification");
        }
    }

    /**
     * Nulling the field makes a pending verification's onPostExecute see a mismatch and return.
     * The annotation is cleared after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (accountProgressDialog != null && accountProgressDialog.isShowing()) {
            accountProgressDialog.dismiss();
        }
        accountProgressDialog = null;
        super.onDestroy();
        ChatService.getInstance().setHomeAnnotation(null);
    }

    /**
     * ConversationSelected is ignored in the share flow; ListLoaded forwards hasMore().
     */
    public void onEventMainThread(ChatListEvent event) {
        switch (event.getType()) {
            case ConversationSelected:
                if (!shareThisApp) {
                    showConversation(event.getConversation());
                }
                break;
            case ListLoaded:
                handleListLoaded(event.hasMore());
                break;
        }
    }

    /**
     * getIntent() still returns the launch intent, so onCreate's extras checks and the
     * verification retry keep using the original extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showChatList(intent);
    }

    /**
     * Returns true for every item; the home button takes the same path as hardware back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * A single granted entry counts as access. An empty result array grants nothing, so neither
     * fragment is refreshed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean accessGranted = false;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                accessGranted = true;
                break;
            }
        }

        if (accessGranted) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            switch (requestCode) {
                // Code 2 refreshes an existing contacts list fragment.
                case 2:
                    ChatContactsListFragment chatContactsListFragment = (ChatContactsListFragment) fragmentManager.findFragmentByTag(ChatContactsListFragment.TAG);
                    if (chatContactsListFragment != null) {
                        chatContactsListFragment.refreshPages();
                    }
                    break;
                // Code 3 matches the READ_CONTACTS request made by handleListLoaded.
                case 3:
                    ChatListFragment chatListFragment = (ChatListFragment) fragmentManager.findFragmentByTag(ChatListFragment.TAG);
                    if (chatListFragment != null) {
                        chatListFragment.reloadConversations();
                    }
                    break;
            }
        }
    }

    /**
     * Stores ChatService's current annotation, which onCreate reads back when it is not null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("sharedProperty", ChatService.getInstance().getHomeAnnotation());
    }

    /**
     * Maps contact events to the contacts list, the contact details with their shared views, or
     * adding the participant to the conversation.
     */
    public void onEventMainThread(ChatContactEvent event) {
        switch (event.getType()) {
            case AddContact:
                showContactsList(event.getConversation());
                break;
            case ContactSelected:
                showContactDetails(event.getParticipant(), event.getConversation(), event.getViews());
                break;
            case PhoneSelected:
                addParticipantAndShow(event.getParticipant(), event.getConversation());
                break;
        }
    }

    /**
     * Resource text is used when hasContent() is true, and an icon id of -1 means no subtitle. The
     * window title joins the two, so for example "Messages" and "(3)" give "Messages (3)", while
     * the action bar shows them apart and an empty subtitle is cleared.
     */
    public void onEventMainThread(TextEvent textEvent) {
        CharSequence title = null;
        CharSequence subtitle = null;

        if (textEvent.hasContent()) {
            title = getString(textEvent.getResId());
            if (textEvent.getIconResId() != -1) {
                subtitle = getString(textEvent.getIconResId());
            }
        } else {
            title = textEvent.getTitle();
            subtitle = textEvent.getSubtitle();
        }

        CharSequence combinedText = title;
        if (subtitle != null) {
            combinedText = TextUtils.concat(title, " ", subtitle);
        }

        setTitle(combinedText);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle((TextUtils.isEmpty(subtitle)) ? null : subtitle);
        }
    }

    /**
     * Each screen state carries the fixed title that setActionBarTitle shows for it.
     */
    private enum ChatState {
        Contacts("Find Contacts"),
        ContactDetails("Contact"),
        List("Messages"),
        Message("Message");

        final String title;

        ChatState(String titleText) {
            title = titleText;
        }
    }
}
