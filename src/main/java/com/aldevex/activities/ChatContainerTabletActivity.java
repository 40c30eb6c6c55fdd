/*
 * Runs the chat screen in a layout where a conversation list and a message pane share one window.
 * It reacts to bus events (menu buttons, title text, list loads, contact picks) and turns them
 * into fragment changes and title updates. In portrait, only one pane shows at a time. Hiding the
 * list container as INVISIBLE marks that a conversation is open, and the back handling and state
 * restore both test for that value. While the screen is paused, it blanks the current conversation
 * id in push preferences and puts it back on resume.
 */
package com.aldevex.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.TextEvent;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ChatContactDetailsFragment;
import com.aldevex.fragments.ChatContactsListFragment;
import com.aldevex.fragments.ChatListFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.ViewUtils2;
import com.aldevex.views.NavigationMenuView;
import timber.log.Timber;

public class ChatContainerTabletActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created only when the layout has the lifecycle view; onStart and onStop forward to it when
     * it is non-null.
     */
    private ViewUtils2 lifecycleHelper;
    private View listContainer;
    private View bannerView;
    private ImageView backButton;
    private TextView primaryTitle;
    private TextView secondaryTitle;
    /**
     * Holds the push conversation id from onPause until onResume. It is still null if onResume
     * runs before any pause.
     */
    private String savedConversationId;
    /**
     * True until the first refreshChatList call, so the first call passes false to
     * loadConversations and later calls pass true.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean initialLoad = true;

    /**
     * The Chat button is ignored because this screen is already chat. Any other button is returned
     * to the caller in the result extra, and the activity finishes.
     */
    public void onEvent(MenuButtonEvent event) {
        if (event.getButton() != NavigationMenuView.MenuButton.Chat) {
            Intent intent = new Intent();
            intent.putExtra("navigationMenuButton", event.getButton());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public void onEventMainThread(TextEvent event) {
        // In portrait mode the titles belong to the list while it is shown
        if (isPortrait() && listContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        // When the title is null, both texts come from resource ids. The subtitle is looked up
        // only when the icon id is not -1, so an icon id of -1 leaves the subtitle null and
        // setTitleText hides the subtitle view.
        if (event.hasResId()) {
            CharSequence title = event.getTitle();
            CharSequence subtitle = event.getSubtitle();
            if (title == null) {
                title = getString(event.getResId());
                subtitle = event.getIconResId() != -1 ? getString(event.getIconResId()) : null;
            }
            setTitleText(title, subtitle);
        }
    }

    public void onEventMainThread(ChatListEvent event) {
        switch (event.getType()) {
            case ListLoaded:
                // In landscape mode without conversations, show the banner instead of a conversation
                if (event.isFromCache() || isPortrait()) {
                    setBannerVisible(false);
                    if (event.getConversation() != null)
                        openConversation(event.getConversation(), event.isNewConversation());
                } else {
                    setBannerVisible(true);
                    setTitleText("", "");
                    FragmentTransactions.removeFragmentByTag(getSupportFragmentManager(), ChatMessageFragment.TAG);
                }

                break;

            case ConversationSelected:
                openConversation(event.getConversation(), event.isNewConversation());
                break;
        }
    }

    /**
     * Does nothing when the tag finds no fragment or the fragment is not a BaseDialogFragment.
     */
    private void dismissDialogByTag(String tag) {
        Fragment fragment = FragmentTransactions.findFragmentByTag(getSupportFragmentManager(), tag);
        if (fragment instanceof BaseDialogFragment) {
            ((BaseDialogFragment) fragment).dismiss();
        }
    }

    /**
     * Contact picking runs as a chain of dialogs: AddContact opens the contact list,
     * ContactSelected opens that contact's phone numbers, and PhoneSelected closes both and hands
     * the participant to the message pane.
     */
    public void onEventMainThread(ChatContactEvent event) {
        switch (event.getType()) {
            case AddContact:
                showContactsList(event.getConversation());
                break;

            case ContactSelected:
                showContactDetails(event.getParticipant(), event.getConversation());
                break;

            case PhoneSelected:
                onPhoneSelected(event.getParticipant());
                break;
        }
    }

    private void sendParticipantToMessages(ChatParticipant participant) {
        // The participant is dropped when no message fragment is attached.
        ChatMessageFragment fragment = getChatMessageFragment();
        if (fragment != null) {
            fragment.onParticipantAdded(participant);
        }
    }

    private void setBannerVisible(boolean visible) {
        if (bannerView != null) {
            bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void showConversation(ChatConversation conversation) {
        // A new message fragment is built on every call, and the list's highlighted conversation
        // is updated before the fragment is shown. A null or placeholder conversation may also pop
        // the "message anyone" dialog, depending on what shouldShowMessage allows.
        ChatMessageFragment fragment = ChatMessageFragment.newInstance(conversation, false);
        ChatListFragment listFragment = getChatListFragment();
        if (listFragment != null) {
            if (conversation == null)
                listFragment.setCurrentConversation(null);
            else
                listFragment.setCurrentConversation(conversation);
        }
        FragmentTransactions.showFragment(getSupportFragmentManager(), fragment);

        if ((conversation == null || conversation.isPlaceholderConversation()) && MessageAnyOneFragment.shouldShowMessage()) {
            MessageAnyOneFragment fragment1 = MessageAnyOneFragment.newInstance();
            FragmentTransactions.showDialog(getSupportFragmentManager(), fragment1);
        }
    }

    private void onPhoneSelected(ChatParticipant participant) {
        // Both dialogs are dismissed before the participant is forwarded, so the message pane is
        // not left behind the dialogs.
        dismissDialogByTag(ChatContactDetailsFragment.TAG);
        dismissDialogByTag(ChatContactsListFragment.TAG);
        sendParticipantToMessages(participant);
    }

    private void showContactDetails(ChatParticipant participant, ChatConversation conversation) {
        ChatContactDetailsFragment fragment = ChatContactDetailsFragment.newInstance(participant, conversation);
        // Both contact dialogs are shown in alert-dialog mode under their TAG, which is what
        // dismissDialogByTag later looks up.
        fragment.setAlertDialogMode(true);
        fragment.setDialogTitle("Select a Phone Number...");
        fragment.show(getSupportFragmentManager(), ChatContactDetailsFragment.TAG);
    }

    private void showContactsList(ChatConversation conversation) {
        ChatContactsListFragment fragment = ChatContactsListFragment.newInstance(conversation);
        fragment.setAlertDialogMode(true);
        fragment.setDialogTitle("Select a Contact...");
        fragment.show(getSupportFragmentManager(), ChatContactsListFragment.TAG);
    }

    /**
     * Pan is used while paused and resize while resumed. The keyboard state is requested hidden in
     * both cases.
     */
    private void setSoftInputAdjust(boolean adjustPan) {
        int adjustOption = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        if (adjustPan)
            adjustOption = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                adjustOption);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 99, a cancelled result closes chat and an OK result reloads the
        // conversation list. Other codes are ignored.
        if (requestCode == 99) {
            if (resultCode == RESULT_CANCELED)
                finish();
            else if (resultCode == RESULT_OK) {
                refreshChatList();
            }
        }
    }

    private ChatListFragment getChatListFragment() {
        return (ChatListFragment)FragmentTransactions.findFragmentByTag(getSupportFragmentManager(), ChatListFragment.TAG);
    }

    private ChatMessageFragment getChatMessageFragment() {
        return (ChatMessageFragment)FragmentTransactions.findFragmentByTag(getSupportFragmentManager(), ChatMessageFragment.TAG);
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A null title changes nothing at all. A title with a null subtitle hides the subtitle view,
     * and a title with a subtitle shows both.
     */
    private void setTitleText(CharSequence title, CharSequence subtitle) {
        if (title != null && subtitle != null) {
            if (primaryTitle != null)
                primaryTitle.setText(title);
            if (secondaryTitle != null) {
                secondaryTitle.setText(subtitle);
                secondaryTitle.setVisibility(View.VISIBLE);
            }
        } else if (title != null) {
            if (primaryTitle != null)
                primaryTitle.setText(title);
            if (secondaryTitle != null) {
                secondaryTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In portrait mode, if the list view is hidden, show it and hide the message view
        if (isPortrait() && listContainer.getVisibility() == View.INVISIBLE) {
            ChatListFragment fragment = getChatListFragment();
            if (fragment != null) {
                // Resets the list to have no current conversation and refreshes it with false
                // before the list is shown again.
                fragment.setCheckMarksHidden(true);
                fragment.setCurrentConversation(null);
                fragment.refreshList(false);
            }

            listContainer.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            setTitleText(getString(StringIds.chat_list_title), null);
            return;
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        ViewUtils2.hideKeyboard(v);
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activity_chat_container_tablet);

        // If the activity was recreated because of an interface change, restoreState() will take
        // care of restoring the state
        View lifeCycleView = findViewById(ViewIds.chat_lifecycle_view);
        // The lifecycle view is optional in the layout. Without it, lifecycleHelper stays null.
        if (lifeCycleView != null) {
            lifecycleHelper = new ViewUtils2(this, lifeCycleView);
            lifeCycleView.setVisibility(View.VISIBLE);
        }

        // Set the navigation menu button to the chat menu
        NavigationMenuView navigationMenuView = (NavigationMenuView)findViewById(ViewIds.navigation_menu_button);
        if (navigationMenuView != null) {
            navigationMenuView.select(NavigationMenuView.MenuButton.Chat);
        }

        listContainer = findViewById(ViewIds.chat_list_container);
        if (listContainer != null)
            listContainer.setVisibility(View.VISIBLE);

        bannerView = findViewById(ViewIds.chat_banner);
        if (bannerView != null) {
            TextView titleTextView = (TextView)bannerView.findViewById(ViewIds.chat_banner_title);
            TextView subTitleText = (TextView)bannerView.findViewById(ViewIds.chat_banner_subtitle);

            // A brand flag swaps in the alternate banner title and subtitle strings.
            if (BrandConfig.getInstance().getBoolean("mraDisableIdx")) {
                titleTextView.setText(StringIds.chat_banner_title_alt);
                subTitleText.setText(StringIds.chat_banner_subtitle_alt);
            }
        }

        primaryTitle = (TextView)findViewById(ViewIds.chat_title);
        secondaryTitle = (TextView)findViewById(ViewIds.chat_subtitle);
        backButton = (ImageView)findViewById(ViewIds.back_button);
        if (backButton != null) {
            int color = ContextCompat.getColor(this, ColorRes.chat_back_button_color);
            Drawable d = DrawableUtil.loadTintedDrawable(this, DrawableIds2.ic_back, color);
            backButton.setImageDrawable(d);
            backButton.setOnClickListener(this);
            // Starts hidden; openConversation shows it in portrait and back handling hides it
            // again.
            backButton.setVisibility(View.GONE);
        }

        View closeButton = findViewById(ViewIds.close_button);
        if (closeButton != null)
            closeButton.setOnClickListener(this);

        // A first launch builds the list fragment from the intent. A recreated activity only
        // adjusts views around the fragments that already exist.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            openChatList(getIntent());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Push the header views below the top window inset, once
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

                    // Example: a top inset of 24 px makes a 56 px header 80 px tall with 24 px
                    // more top padding, so its content sits below the status bar.
                    final int heightAdjust = insets.getSystemWindowInsetTop();

                    NavigationMenuView navigationMenuView = (NavigationMenuView)findViewById(ViewIds.navigation_menu_button);
                    if (navigationMenuView != null) {
                        navigationMenuView.setTopPadding(heightAdjust);
                    }

                    View view = findViewById(ViewIds.chat_main_layout);
                    if (view != null) {
                        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                        layoutParams.height += heightAdjust;
                        view.setLayoutParams(layoutParams);
                        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + heightAdjust,
                                view.getPaddingRight(), view.getPaddingBottom());
                    }

                    View frame = findViewById(ViewIds.chat_list_frame);
                    if (frame != null) {
                        ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
                        layoutParams.height += heightAdjust;
                        frame.setLayoutParams(layoutParams);
                        frame.setPadding(frame.getPaddingLeft(), frame.getPaddingTop() + heightAdjust,
                                frame.getPaddingRight(), frame.getPaddingBottom());
                    }

                    View chatLayout = findViewById(ViewIds.chat_message_layout);
                    if (chatLayout != null) {
                        ViewGroup.LayoutParams layoutParams = chatLayout.getLayoutParams();
                        layoutParams.height += heightAdjust;
                        chatLayout.setLayoutParams(layoutParams);
                        chatLayout.setPadding(chatLayout.getPaddingLeft(), chatLayout.getPaddingTop() + heightAdjust,
                                chatLayout.getPaddingRight(), chatLayout.getPaddingBottom());
                    }

                    View statusBarView = findViewById(ViewIds.status_bar_view);
                    if (statusBarView != null) {
                        // The cast assumes the status bar view sits in a LinearLayout.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)statusBarView.getLayoutParams();
                        layoutParams.topMargin += heightAdjust;
                        statusBarView.setLayoutParams(layoutParams);
                    }

                    // The listener removes itself after the first pass, so later inset dispatches
                    // do not add the inset again.
                    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);
                    return insets;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the id while paused lets code that reads PushPreferences treat no conversation
        // as on screen.
        setSoftInputAdjust(true);

        // Clear the active conversation while paused
        savedConversationId = PushPreferences.getCurrentConversationId();
        PushPreferences.setCurrentConversationId("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first granted entry is acted on, because of the break. If nothing is granted,
        // nothing happens. Code 2 refreshes an open contacts dialog, and code 3 reloads the chat
        // list.
        for (int i:grantResults) {
            if (i == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 2) {
                    ChatContactsListFragment fragment =
                            (ChatContactsListFragment)FragmentTransactions.findFragmentByTag(getSupportFragmentManager(),
                                    ChatContactsListFragment.TAG);
                    if (fragment != null) {
                        fragment.refreshPages();
                    }
                } else if (requestCode == 3) {
                    refreshChatList();
                }
                break;
            }
        }
    }

    /**
     * Runs from onCreate after the layout is inflated. It uses listContainer, backButton and
     * primaryTitle without null checks in portrait.
     */
    protected void restoreState(Bundle savedInstanceState) {
        Timber.d("restoreInstanceState() was called");
        ChatListFragment fragment = getChatListFragment();
        if (isPortrait()) {
            if (fragment != null && fragment.isConversationShown()) {
                listContainer.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            } else {
                primaryTitle.setText(getString(StringIds.chat_list_title));
                backButton.setVisibility(View.GONE);
            }
        }
        else if (fragment != null) {
            // In landscape, the banner shows only when the existing list fragment reports no
            // conversations.
            if (!fragment.hasConversations())
                setBannerVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setSoftInputAdjust(false);

        // Restore the active conversation id saved in onPause()
        PushPreferences.setCurrentConversationId(savedConversationId);
    }

    private void refreshChatList() {
        ChatListFragment fragment = getChatListFragment();
        if (fragment != null) {
            // Pending notifications make the next load go to the server.
            if (PushPreferences.hasNotifications()) {
                fragment.setNeedsServerUpdate(true);
            }
            fragment.loadConversations(!initialLoad);
            initialLoad = false;
        }
    }

    private void openChatList(Intent intent) {
        // The optional "selectedConversation" extra is passed to the new list fragment so it can
        // be preselected.
        Bundle bundle = intent.getExtras();
        String selected = null;
        if (bundle != null && bundle.containsKey("selectedConversation"))
            selected = bundle.getString("selectedConversation");

        ChatListFragment fragment = ChatListFragment.newInstance(selected);

        fragment.enableTabletLayout();
        FragmentTransactions.showFragment(getSupportFragmentManager(), fragment);
        fragment.reloadConversations();

        if (isPortrait())
            setTitleText(getString(StringIds.chat_list_title), null);
    }

    private void openConversation(ChatConversation conversation, boolean fromNotification) {
        // When the flag is true, the call returns before any title, fragment or pane change.
        if (fromNotification) {
            return;
        }

        if (conversation != null) {
            setTitleText(getString(StringIds.chat), null);
        } else {
            setTitleText(getString(StringIds.chat_new_conversation_title), null);
            // Hide the keyboard
            ViewUtils2.hideKeyboard(findViewById(android.R.id.content));
        }

        showConversation(conversation);

        if (isPortrait()) {
            // INVISIBLE rather than GONE is what onBackPressed and restoreState check to know a
            // conversation is open.
            listContainer.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
        }

        ChatListFragment fragment = getChatListFragment();
        // Only a real conversation marks the list as showing one; a new, null conversation does
        // not.
        if (fragment != null && conversation != null)
            fragment.setConversationShown(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (lifecycleHelper != null)
            lifecycleHelper.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lifecycleHelper != null)
            lifecycleHelper.stop();
    }

}
