/*
 * Shows the user's chat conversations in a dialog-style fragment and keeps its loading, retry,
 * empty and list views in step with a background load. ConversationLoadTask fetches the list from
 * ChatApiClient when needsServerUpdate is set, and from ChatService's list otherwise. When it
 * finishes, it fades the right views in or out, posts ChatListEvent messages on the event bus and
 * may select a conversation. Every reload path cancels the running loadTask before starting a new
 * one. Swipe-deleted rows leave the adapter at once and are deleted on the server only when the
 * undo snackbar closes without undo. Push events reach onEvent only between onResume and onPause.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.PrefKeys;
import com.aldevex.ResourceIdsSetTwo;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.adapters.swipe.SwipeActionCallback;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.RefreshScheduler;
import com.aldevex.chat.adapters.ConversationListAdapter;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.events.ChatMessageEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ViewUtils2;

import java.util.List;
import timber.log.Timber;

/**
 * List conversations
 */
public class ChatListFragment extends BaseDialogFragment implements ConversationListAdapter.SelectionListener {
  /**
   * Also returned by getScreenName.
   */
  public static final String TAG = ChatListFragment.class.getSimpleName();

  /**
   * Set to true by ConversationLoadTask.selectConversation. Once true, getPreselectedId returns
   * null, so the "conversationId" argument opens its conversation at most once.
   */
  protected boolean conversationSelected;
  protected RecyclerView recyclerView;
  protected ConversationListAdapter adapter;
  protected View rootView;
  /**
   * Starts from a boolean resource. doInBackground reads it to choose between a server fetch
   * (true) and ChatService's list (false), and only a successful server fetch clears it.
   * Pull-to-refresh, list create/remove events and a restore with an empty saved list set it to
   * true.
   */
  protected boolean needsServerUpdate = BaseApplication.getAppResources().getBoolean(PrefKeys.chat_requires_server_update);
  /**
   * Set to true by onCreate on restore. createContentView consumes it to rebuild the visible state
   * from the adapter without waiting for a load.
   */
  protected boolean pendingRestore;
  /**
   * Read once in onCreate. Decides whether the empty view may show, whether the first conversation
   * is auto-selected, and whether setCurrentConversation does anything.
   */
  protected boolean isPortrait;
  protected boolean tabletLayout;
  /**
   * The load in flight, or null after onPostExecute finishes. Cancelling it before every new load
   * keeps an older task's onPostExecute from overwriting the newer result.
   */
  protected ConversationLoadTask loadTask;

  @Override public int getPhoneStyle() {
    return ViewIds.chat_list_container;
  }

  @Override public int getTabletStyle() {
    // enableTabletLayout makes this return the same container as getPhoneStyle.
    return tabletLayout ? ViewIds.chat_list_container : super.getTabletStyle();
  }

  // The tablet chat screen keeps the list in its own container beside the conversation
  public void enableTabletLayout() {
    tabletLayout = true;
  }

  public void setCheckMarksHidden(boolean hidden) {
    // Acts only when hiding while something is selected. It passes a count of 0, so no "deleted"
    // snackbar appears.
    if(hidden && isSelectionMode()) {
      onSelectionModeChanged(false, 0);
      if(adapter != null) adapter.setSelectionMode(false);
    }
  }

  public void setContentVisible(boolean visible) {
    if(rootView != null) {
      View scrollView = rootView.findViewById(ViewIds.swipe_container);
      if(scrollView != null) {
        fadeView(scrollView, visible);
      }
    }
  }

  private void fadeView(final View view, final boolean visible) {
    // Fades the alpha to 1 or 0 over 275 ms. On fade-in the view is made VISIBLE at the start so
    // the fade can be seen. On fade-out it becomes GONE only at the end, once it is transparent. A
    // cancelled fade leaves the visibility unchanged.
    view.animate().alpha(visible ? 1.0f : 0.0f).setDuration(275).setListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animator) {
        if(visible) view.setVisibility(View.VISIBLE);
      }

      @Override public void onAnimationEnd(Animator animator) {
        if(!visible) view.setVisibility(View.GONE);
      }

      @Override public void onAnimationCancel(Animator animator) {

      }

      @Override public void onAnimationRepeat(Animator animator) {

      }
    }).start();
  }

  protected void setEmptyViewVisible(boolean visible) {
    if(rootView != null) {
      View emptyView = rootView.findViewById(ViewIds.layout_empty_conversations);
      if(emptyView != null) {
        // In landscape the empty view always fades out, because visible && isPortrait is false
        // there.
        fadeView(emptyView, visible && isPortrait);
      }
    }
  }

  protected void setFabVisible(boolean visible) {
    if(rootView != null) {
      FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(ViewIds.fab_conversation_compose);
      if(fab != null) {
        // When the brand flag "mraDisableIdx" is set, the compose button stays hidden whatever
        // visible says.
        if (BrandConfig.getInstance().getBoolean("mraDisableIdx")) {
          fab.hide();
        } else {
          if(visible) fab.show();
          else fab.hide();
        }
      }
    }
  }

  protected void setRetryViewVisible(boolean visible) {
    if(rootView != null) {
      View retryView = rootView.findViewById(ViewIds.layout_retry);
      if(retryView != null) {
        fadeView(retryView, visible);
      }
    }
  }

  protected void setLoadingVisible(boolean visible) {
    if(rootView != null) {
      // The progress bar uses the platform id android.R.id.progress, not an app id.
      View progressBar = rootView.findViewById(android.R.id.progress);
      if(progressBar != null) {
        fadeView(progressBar, visible);
      }

      // Stop the swipe-refresh indicator
      SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)rootView.findViewById(ViewIds.swipe_container);
      if(refreshLayout != null) {
        // Runs for both values of visible, so showing the progress bar also stops a
        // pull-to-refresh spinner.
        refreshLayout.setRefreshing(false);
      }
    }
  }

  public void setPendingRestore(boolean pending) {
    pendingRestore = pending;
  }

  @Override public int getTitleResId() {
    return StringIds.title_conversations;
  }

  /**
   * The id stored here is read by getPreselectedId after a successful load to open that
   * conversation.
   */
  public static ChatListFragment newInstance(String conversationId) {
    ChatListFragment fragment = new ChatListFragment();

    Bundle args = new Bundle();
    args.putString("conversationId", conversationId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override public String getScreenName() {
    return TAG;
  }

  public void resetScroll() {
    if(adapter != null) {
      adapter.addNewConversationPlaceholder();
      recyclerView.smoothScrollToPosition(0);
    }
  }

  protected CharSequence formatWhiteText(CharSequence text) {
    // Wraps the text in a white font tag and parses it as HTML. For example, "Deleting" becomes
    // "<font color="#ffffff">Deleting</font>", which is returned as styled text. The text is
    // concatenated unescaped, so any markup it contains is parsed too.
    text = Html.fromHtml("<font color=\"#ffffff\">"+text+"</font>");
    return text;
  }

  public boolean hasConversations() {
    // Counts adapter.getConversations(), whereas updateEmptyView and onConversationAdded use
    // adapter.getItemCount().
    return adapter != null && adapter.getConversations().size() > 0;
  }

  /**
   * Determines if a conversation is selected per the adapter
   */
  public boolean isSelectionMode() {
    return adapter != null && adapter.hasSelectedConversation();
  }

  /**
   * Called by the adapter as its SelectionListener, and directly by setCheckMarksHidden and
   * onBackPressed with a count of 0. Only leaving selection mode with a count above 0 shows the
   * deleted-count snackbar.
   */
  @Override public void onSelectionModeChanged(boolean selectionModeActive, int count) {
    if(recyclerView != null) {
      recyclerView.setTag(selectionModeActive);
    }

    // Update the delete button
    FloatingActionButton fabDelete = (FloatingActionButton)rootView.findViewById(ViewIds.fab_conversation_delete);
    if(fabDelete != null) {
      if(selectionModeActive) {
        fabDelete.show();
      } else {
        fabDelete.hide();
      }
    }

    // Update the compose button
    animateFabToggle(selectionModeActive);

    // Disable Swipe-Refresh while in selection mode
    View refreshLayout = rootView.findViewById(ViewIds.swipe_container);
    if(refreshLayout != null) {
      // A disabled refresh layout keeps a pull gesture from starting a reload while rows are
      // selected.
      refreshLayout.setEnabled(!selectionModeActive);
    }

    // When the selection mode is turned off, show a snackbar with the number of deleted items
    if(!selectionModeActive && count > 0) {
      // count is both the plural selector and the format argument. For example, count 3 picks the
      // resource's form for that quantity and fills in 3.
      CharSequence finalText = BaseApplication.getAppResources().getQuantityString(ResourceIdsSetTwo.toast_conversations_deleted, count, count);
      finalText = formatWhiteText(finalText);

      Snackbar bar = Snackbar.make(rootView,
                                   finalText,
                                   Snackbar.LENGTH_LONG);
      bar.show();

      // Update the empty view
      updateEmptyView();
    }
  }

  /**
   * When expanded is true, the compose button rotates from 0 to 225 degrees over 300 ms and is
   * swapped for the ghost button when the rotation ends. When false, the compose button comes back
   * at the start, so its rotation back to 0 can be seen. The ghost button's click handler turns
   * selection mode off.
   */
  private void animateFabToggle(final boolean expanded) {
    final View fabCompose = rootView.findViewById(ViewIds.fab_conversation_compose);
    final View ghost = rootView.findViewById(ViewIds.fab_conversation_ghost);
    if(fabCompose != null && ghost != null) {
      // Rotate the compose button and swap it with the ghost button
      ObjectAnimator composeAnim = ObjectAnimator.ofFloat(fabCompose, "rotation", expanded ? 0.0f : 225.0f, expanded ? 225.0f : 0.0f);
      composeAnim.setDuration(300);
      composeAnim.addListener(new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animator) {
          if(!expanded) {
            fabCompose.setVisibility(View.VISIBLE);
            ghost.setVisibility(View.GONE);
          }
        }

        @Override public void onAnimationEnd(Animator animator) {
          if(expanded) {
            fabCompose.setVisibility(View.GONE);
            ghost.setVisibility(View.VISIBLE);
          }
        }

        @Override public void onAnimationCancel(Animator animator) { }

        @Override public void onAnimationRepeat(Animator animator) { }
      });
      composeAnim.start();
    }
  }

  public void reloadConversations() {
    // Passes update as false, so whether the server is asked still depends only on
    // needsServerUpdate.
    loadConversations(false);
  }

  /**
   * update becomes the task's forceRefresh. It skips the delayed progress bar and, in landscape
   * with a selected conversation, refreshes that item instead of applying the preselected id. It
   * does not by itself force a server fetch.
   */
  public void loadConversations(boolean update) {
    TaskUtils.cancelTask(loadTask, true);
    loadTask = new ConversationLoadTask(update);
    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  protected void handleAuthError(ChatAuthenticationException cae) {
    // Once the view is gone, the auth error is dropped and onboarding does not start.
    if(getView() == null) return;

    if(getActivity() != null) {
      ChatService.startOnBoarding(getActivity(), cae, true);
    }
  }

  /**
   * Determines if the adapter has content and cycles in the empty view if not and sends
   * a chat event about if the list has items or not
   */
  protected void updateEmptyView() {
    // Acts only when the adapter is empty. In portrait the list fades out and the empty view fades
    // in. In landscape the list stays visible and the empty view stays hidden, because
    // setEmptyViewVisible also requires isPortrait. It then posts ChatListEvent(true, false).
    boolean hasConversations = adapter.getItemCount() > 0;

    if(!hasConversations) {
      setContentVisible(!isPortrait);
      setEmptyViewVisible(isPortrait);

      EventBusHelper.postEvent(new ChatListEvent(true, false));
    }
  }

  /**
   * Informs the empty view that a new conversation is added. Determines if the adapter has content and cycles out the empty
   * view if so and sends a chat event about if the list has items or not
   */
  protected void onConversationAdded(ChatConversation conversation) {
    // Mirrors updateEmptyView. It acts only when the adapter has items, and the posted event
    // carries the added conversation.
    boolean hasConversations = adapter.getItemCount() > 0;

    if(hasConversations) {
      setContentVisible(true);
      setEmptyViewVisible(false);

      EventBusHelper.postEvent(new ChatListEvent(true, true, conversation));
    }
  }

  /**
   * Immediately removes the conversation from the current adapter and shows a snackbar with options to undo
   * the delete or deletes the conversation on the server once the snackbar is dismissed
   */
  protected void showDeleteSnackbar(RecyclerView.ViewHolder holder) {
    if(adapter == null) return;

    final Resources res = BaseApplication.getAppResources();
    CharSequence finalText = res.getText(StringIds.toast_conversation_deleting);
    finalText = formatWhiteText(finalText);

    // The position and conversation are captured before the removal at the end, so undo can put
    // the item back at the same index. For example, swiping the third row gives position 2, and
    // undo reinserts it at 2.
    final int position = holder.getAdapterPosition();
    final ChatConversation conversation = adapter.getConversations().get(position);

    final Snackbar bar = Snackbar.make(rootView,
                                       finalText,
                                       Snackbar.LENGTH_LONG);
    // This callback is the only place the server delete happens. The undo handler removes it
    // first, so a dismissal after undo deletes nothing.
    bar.setCallback(new Snackbar.Callback() {
      @Override public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);

        // Timeout, a following snackbar or a manual dismiss invoke a delete operation
        if(event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT ||
           event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE ||
           event == Snackbar.Callback.DISMISS_EVENT_MANUAL) {
          deleteConversations(conversation);
        }
      }

      @Override public void onShown(Snackbar snackbar) {
        super.onShown(snackbar);
        // The removal below runs right after show(), so by the time the snackbar is shown the list
        // may already be empty.
        updateEmptyView();
      }
    });
    bar.setActionTextColor(ContextCompat.getColor(getActivity(), ColorRes.mra_red));
    bar.setAction(StringIds.action_undo, new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Cleared before anything else so that the dismissal caused by this tap cannot reach
        // deleteConversations.
        bar.setCallback(null);

        // Add the conversation back to the adapter
        if(adapter != null) {
          adapter.insertConversation(conversation, position);
        }
        // Restores the list view if it had been swapped for the empty view, and posts the
        // added-conversation event.
        ChatListFragment.this.onConversationAdded(conversation);

        // If the conversation is at the top of the list, scroll to the top
        if(recyclerView != null) {
          if(position == 0) {
            recyclerView.scrollToPosition(0);
          }
        }

        // Show another snack bar indicating the message was undone
        CharSequence finalText = res.getText(StringIds.toast_conversation_deleted_undo);
        finalText = formatWhiteText(finalText);

        final Snackbar undoneBar = Snackbar.make(rootView,
                                                  finalText,
                                                  Snackbar.LENGTH_SHORT);
        undoneBar.show();
      }
    });
    bar.show();

    // Remove the conversation from the adapter after the snackbar is configured
    adapter.removeConversation(conversation);
  }

  public void clearTemporaryConversation() {
    if(adapter != null) {
      // Only a list with an active new-conversation placeholder is changed. Otherwise the views
      // are left alone.
      boolean hasTemp = adapter.isNewConversationActive();

      if(hasTemp) {
        // Remove the conversation placeholders
        adapter.removePlaceholderConversations();

        // Reset the empty view and main content based on the conversation list
        setEmptyViewVisible(!hasConversations());
        // hasConversations() is read after the placeholders are removed, so only real
        // conversations decide the empty and content views.
        setContentVisible(hasConversations());
      }
    }
  }

  public void setNeedsServerUpdate(boolean bool) {
    needsServerUpdate = bool;
  }

  public boolean isConversationShown() {
    return conversationSelected;
  }

  public void setConversationShown(boolean shown) {
    conversationSelected = shown;
  }

  /**
   * If the adapter exists, sets the active conversation
   */
  public void setCurrentConversation(ChatConversation conversation) {
    // Has no effect in portrait, or before onCreate has built the adapter.
    if(!isPortrait && adapter != null) {
      adapter.setSelectedConversation(conversation);
    }
  }

  /**
   * Deletes a group of conversations on the server
   */
  protected void deleteConversations(final ChatConversation... conversations) {
    // A null or empty argument returns at once, without starting a background task.
    if(conversations == null || conversations.length <= 0) {
      return;
    }

    Timber.d("Starting server delete request");

    // Started with execute(), which uses AsyncTask's default executor, while loads use
    // THREAD_POOL_EXECUTOR. The delete's outcome is not checked, and onPostExecute reloads either
    // way.
    new AsyncTask<Void, Void, Void>() {
      @Override protected Void doInBackground(Void... voids) {
        ChatApiClient manager = ChatApiClient.newInstance();
        manager.deleteConversations(conversations);

        return null;
      }

      @Override protected void onPostExecute(Void aVoid) {
        // refresh conversations
        TaskUtils.cancelTask(loadTask, true);
        // The reload uses forceRefresh true but does not set needsServerUpdate, so it reads
        // ChatService's list unless that flag is already true.
        loadTask = new ConversationLoadTask(true);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }.execute();
  }

  @Override public void onAttach(Context activity) {
    super.onAttach(activity);

    // The screen is tracked only when there is both an analytics label and an activity.
    if(getAnalyticsLabel() != null && getActivity() != null) {
      HsAnalytics.trackScreen(getActivity(), getAnalyticsLabel());
    }
  }

  @Override public boolean onBackPressed() {
    if(rootView == null) return false;

    // If selection mode is turned on, disable selection mode and handle the event
    View deleteFab = rootView.findViewById(ViewIds.fab_conversation_delete);
    // Selection mode is detected by the delete button being visible, not by asking the adapter.
    // Returning true consumes the back press.
    if(deleteFab != null && deleteFab.getVisibility() == View.VISIBLE) {
      onSelectionModeChanged(false, 0);

      if(adapter != null) adapter.setSelectionMode(false);
      return true;
    } else {
      return false;
    }
  }

  @Override public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);

    ChatService.getInstance().setHomeAnnotation(null);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Timber.d("onCreate() was called: "+(savedInstanceState != null));
    String loadedId = null;
    boolean hasTempConversation = false;

    if(savedInstanceState != null) {
      loadedId = savedInstanceState.getString("selectedConversation");
      // A saved empty list (hasConversationList false) sets needsServerUpdate, so the next load
      // goes to the server. A saved non-empty list keeps loading from ChatService's list.
      needsServerUpdate = !savedInstanceState.getBoolean("hasConversationList", false);
      // Makes createContentView restore the views straight from the adapter.
      pendingRestore = true;
      hasTempConversation = savedInstanceState.getBoolean("hasTemporaryConversation", false);
      Timber.d("Requires Server Update? "+needsServerUpdate);
    }

    isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    // The adapter is built before any view exists so createContentView can attach it. Its second
    // argument is false in portrait or when shown as an alert dialog.
    adapter = new ConversationListAdapter(getActivity(), !(isPortrait||isAlertDialog()), this);
    // loadedId is null when there is no saved state.
    adapter.selectConversationById(loadedId);
    adapter.setNewConversationActive(hasTempConversation);
  }

  @Override public void onDestroy() {
    super.onDestroy();

    // Cancelling here keeps a late onPostExecute from running against a destroyed fragment.
    TaskUtils.cancelTask(loadTask, true);
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    // A placeholder left open is removed when the dialog goes away.
    clearTemporaryConversation();

  }

  /**
   * Handler for incoming-chat events
   */
  public void onEvent(ChatMessageEvent event) {
    Timber.d("ChatMessageEvent: "+event.isConversationListEvent()+" "+event.isConversationCreated()+" "+event.isConversationRemoved());

    // Ignore these events while the new-conversation UI is showing
    if(adapter != null && adapter.isNewConversationActive()) {
      return;
    }

    // A conversation created or removed elsewhere invalidates the list. Setting needsServerUpdate
    // makes the forced reload go to the server.
    if(event.isConversationListEvent() && (event.isConversationCreated() || event.isConversationRemoved())) {
      needsServerUpdate = true;
      TaskUtils.cancelTask(loadTask, true);
      loadTask = new ConversationLoadTask(true);
      loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else if(event.isMessageEvent()) {
      // If this was a mark-as-read event, just update the selected item
      if(event.isMarkedAsRead()) {
        Timber.d("Updating conversation after it was marked as read");
        // A read receipt only refreshes the selected row. The list order is not changed.
        adapter.refreshSelectedItem();
      } else {
        // In new-conversation mode, remove the temporary conversation placeholders
        if(adapter.isNewConversationActive()) {
          adapter.removePlaceholderConversations();
          adapter.notifyDataSetChanged();
        }

        // If the conversation object is provided
        else if(event.getConversation() != null) {
          // Update the selected conversation
          adapter.refreshSelectedItem();

          // Move the conversation to the top of the list
          adapter.notifyConversationMoved(event.getConversation());

          // Scroll to the top
          recyclerView.getLayoutManager().scrollToPosition(0);
        }
      }
    }
  }

  @Override public void onPause() {
    super.onPause();

    // Unregister from push events
    PushPreferences.unregisterEventSubscriber(this, true);
  }

  @Override public void onResume() {
    super.onResume();

    ViewUtils2.hideKeyboard(getView());

    // Register for push events
    PushPreferences.registerEventSubscriber(this, true);

    // Cancel pending notifications for the listed conversations
    if(adapter != null && getActivity() != null && PushPreferences.hasNotificationsFor(adapter.getConversations())) {
      // Notifications are cancelled only when PushPreferences reports some for the listed
      // conversations.
      PushPreferences.cancelAllNotifications(getActivity(), adapter.getConversations());
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    Timber.d("onSaveInstanceState() was called");

    ChatConversation selected = adapter.getSelectedConversation();
    if(selected != null) {
      outState.putString("selectedConversation", selected.getId());
    }

    // onCreate reads this value back to decide whether a restore must fetch from the server.
    outState.putBoolean("hasConversationList", adapter != null && adapter.getItemCount() > 0);
    outState.putBoolean("hasTemporaryConversation", adapter != null && adapter.isNewConversationActive());

    // If there is no list to show, remember whether it should be loaded on restore
    if(!hasConversations()) {
      // The boolean result of cancelTask(loadTask, false) is saved as "loadConversationList". On
      // restore, createContentView starts a load only when this is true.
      boolean didCancel = TaskUtils.cancelTask(loadTask, false);

      // Stores if we should attempt to load conversations when the activity is restored
      outState.putBoolean("loadConversationList", didCancel);
    }
  }

  /**
   * Notifies the adapter that holds the list of conversations that its data changed
   */
  public void refreshList(final boolean forceDownload) {
    // forceDownload is only logged. The adapter is just told its data changed.
    Timber.d("updateList("+forceDownload+")");
    if(adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Inflates the conversation list and wires up its controls
   */
  @Override protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(LayoutIds2.mra_dialog_chat_list, container, false);

    // A null inflation is returned as is, so none of the wiring below runs.
    if(rootView == null) return rootView;

    // Update the word choices when IDX is disabled
    View emptyContent = rootView.findViewById(ViewIds.layout_empty_conversations);
    if(emptyContent != null) {
      TextView labelHeader = (TextView)emptyContent.findViewById(ViewIds.label_empty_header);
      TextView labelContent = (TextView)emptyContent.findViewById(ViewIds.label_empty_content);

      // With "mraDisableIdx" set, the empty view shows the alternative header and body strings.
      if(BrandConfig.getInstance().getBoolean("mraDisableIdx")) {
        labelHeader.setText(StringIds.empty_conversations_idx_header);
        labelContent.setText(StringIds.empty_conversations_idx_content);
      }
    }

    // if the user wants to try again
    View retryView = rootView.findViewById(ViewIds.layout_retry);
    if(retryView != null) {
      retryView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The retry uses forceRefresh false, so the delayed progress bar can appear. A failed
          // server load leaves needsServerUpdate true, so the retry asks the server again.
          TaskUtils.cancelTask(loadTask, true);
          loadTask = new ConversationLoadTask(false);
          loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      });
    }

    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)rootView.findViewById(ViewIds.swipe_container);
    if(refreshLayout != null) {
      refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override public void onRefresh() {
          // force a refresh
          needsServerUpdate = true;
          loadConversations(true);
        }
      });
    }

    // Setup the list
    recyclerView = (RecyclerView)rootView.findViewById(ViewIds.observable_scrollview);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(adapter);
    recyclerView.setHasFixedSize(true);

    // Configure the left-swipe menu
    SwipeActionCallback swipeCallback = new SwipeActionCallback(0, ItemTouchHelper.LEFT,
                                                                ColorRes.swipe_delete_background, DrawableIds2.ic_swipe_delete,
                                                                new SwipeActionCallback.SwipeActionListener() {
                                                                  @Override public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                                                                    showDeleteSnackbar(holder);
                                                                  }
                                                                });
    ItemTouchHelper swipeTouchHelper = new ItemTouchHelper(swipeCallback);
    swipeTouchHelper.attachToRecyclerView(recyclerView);

    // Configure the list-item-selection toggle
    FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(ViewIds.fab_conversation_ghost);
    if(fab != null) {
      // The ghost button replaces the compose button during selection mode, so tapping it ends
      // selection mode.
      fab.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if(adapter != null) {
            adapter.setSelectionMode(false);
          }
        }
      });
    }

    // Configure the bulk-delete button
    FloatingActionButton fabDelete = (FloatingActionButton)rootView.findViewById(ViewIds.fab_conversation_delete);
    if(fabDelete != null) {
      fabDelete.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if(adapter != null) {
            // The selected conversations are passed as the varargs array, and deleteConversations
            // returns early if it is empty.
            deleteConversations(adapter.getSelectedConversations());
            adapter.setSelectionMode(true);
            updateEmptyView();
          }
        }
      });
    }

    // Let user compose messages
    FloatingActionButton fabCompose = (FloatingActionButton)rootView.findViewById(ViewIds.fab_conversation_compose);
    if(fabCompose != null) {
      fabCompose.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // fire an event indicating the a new conversation needs to be opened
          EventBusHelper.postEvent(new ChatListEvent(null, false));

          // Track the event in analytics
          HsAnalytics.trackEvent("chat",
                    "compose chat", "from conversation list");
        }
      });
    }

    // Rebuilds the views from whatever the adapter kept, then clears the flag so this happens only
    // once per restore.
    if(pendingRestore) {
      setEmptyViewVisible(!hasConversations());
      setRetryViewVisible(false);
      setLoadingVisible(false);
      setContentVisible(hasConversations());
      setFabVisible(true);
      setPendingRestore(false);
    }

    // After a restore with no conversations, the empty view is forced in, except in the
    // alert-dialog form.
    if(savedInstanceState != null && !hasConversations() && !isAlertDialog()) {
      setEmptyViewVisible(true);
      setContentVisible(false);
    }

    // Reloads only when onSaveInstanceState recorded that a load was cancelled while the list was
    // empty.
    if(savedInstanceState != null && savedInstanceState.getBoolean("loadConversationList", false)) {
      loadConversations(false);
    }

    return rootView;
  }

  /**
   * Loads the list of conversations from an api client or the cache and displays them
   */
  class ConversationLoadTask extends AsyncTask<Void, Long, List<ChatConversation>> {
    /**
     * True for pull-to-refresh, post-delete and push-triggered loads. It skips the delayed
     * progress bar and enables isRefreshingSelection.
     */
    private boolean forceRefresh;
    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes the background write
     * visible on the main thread.
     */
    private Exception loadError;

    public ConversationLoadTask(boolean refresh) {
      forceRefresh = refresh;
    }

    private String getPreselectedId() {
      // Returns the argument id only until some conversation has been selected.
      if(!conversationSelected && getArguments() != null && getArguments().containsKey("conversationId")) {
        return getArguments().getString("conversationId");
      } else {
        return null;
      }
    }

    private void selectConversation(final ChatConversation conversation) {
      if(conversation != null) {
        // The event's second argument is true when this conversation is already the adapter's
        // selected one.
        EventBusHelper.postEvent(new ChatListEvent(conversation, conversation.equals(adapter.getSelectedConversation())));
        setCurrentConversation(conversation);
        conversationSelected = true;
      }
    }

    private boolean isRefreshingSelection() {
      // True only for forced loads in landscape while a conversation is selected.
      return adapter.hasSelectedConversation() && forceRefresh && !isPortrait;
    }

    private boolean shouldAutoSelectFirst(final List<ChatConversation> conversations) {
      // Auto-selects the first conversation only in landscape, outside the alert-dialog form, when
      // nothing is selected and the list is non-empty.
      return !adapter.hasSelectedConversation() &&
             conversations != null && conversations.size() > 0 &&
             !isPortrait && !isAlertDialog();
    }

    @Override protected List<ChatConversation> doInBackground(Void... voids) {
      // Check if we should refresh the list of conversations... or use the cache
      if(needsServerUpdate) {
        ChatApiClient manager = ChatApiClient.newInstance();
        AsyncResult<List<ChatConversation>> result = manager.getConversations();

        // Both conditions are needed. A null result without an exception returns null with
        // loadError still null, which leads to the retry view.
        if(!result.hasException() && result.getResult() != null) {
          needsServerUpdate = false;
          return result.getResult();
        } else {
          if(result.hasException()) {
            loadError = result.getException();
          }

          return null;
        }
      } else {
        // This path never sets loadError.
        return ChatService.getInstance().getConversations();
      }
    }

    @Override protected void onPostExecute(List<ChatConversation> result) {
      // The spinner and progress bar are cleared before any branch, including the auth-error
      // return.
      setLoadingVisible(false);

      // If the load failed...
      if(loadError != null) {
        // and the error is an auth error, attempt to authorize
        if(loadError instanceof ChatAuthenticationException) {
          handleAuthError((ChatAuthenticationException)loadError);
          return;
        }
      }

      // Report whether or not we are loading the list
      if(result != null && shouldAutoSelectFirst(result)) {
        // Fire an event pre-selecting the first item
        EventBusHelper.postEvent(new ChatListEvent(true, result.size() > 0, result.get(0)));
        Timber.d("Selecting first conversation in list after successful load");
      } else {
        // A failed load posts (false, false), an empty list posts (true, false), and a non-empty
        // list posts (true, true).
        EventBusHelper.postEvent(new ChatListEvent(result != null, result != null && result.size() > 0));
      }

      // If there is data and we succeeded to load it...
      if(result != null) {
        setRetryViewVisible(false);
        // The empty view appears only for an empty result outside the alert-dialog form, and only
        // in portrait.
        setEmptyViewVisible(result.size() == 0 && !isAlertDialog());
        // An empty result still leaves the list visible in landscape or in the alert-dialog form.
        setContentVisible(result.size() > 0 || isAlertDialog() || !isPortrait);
        setFabVisible(true);
        refreshList(forceRefresh);

        String preselectedId = getPreselectedId();

        // Refreshing the current selection takes precedence over the preselected id.
        if(isRefreshingSelection()) {
          adapter.refreshSelectedItem();

          // Schedule a refresh request
          RefreshScheduler.getInstance().requestRefresh(false);

          Timber.d("Updating the currently selected conversation in list");
        } else if(!TextUtils.isEmpty(preselectedId)) {
          // The id is looked up in ChatService, not in result. An unknown id gives null, which
          // selectConversation ignores.
          selectConversation(ChatService.getInstance().getConversationById(preselectedId));
        }
      }

      // Otherwise, if there is no data and we failed to load it...
      else {
        // Any null result lands here, whether from a failed server call or from ChatService
        // returning null.
        setContentVisible(false);
        setRetryViewVisible(true);
      }

      // Clearing the field marks that no load is in flight once this task has finished.
      loadTask = null;
    }

    @Override protected void onPreExecute() {
      Timber.d("Requires Server Update (Background)? "+needsServerUpdate);

      // Forced loads skip the delayed progress bar.
      if(!forceRefresh) {
        // After 1/4 second show the progress bar
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            // After 250 ms, the other views are faded out and the progress bar faded in only if
            // TaskUtils.cancelTask(this task, false) returns true.
            if(TaskUtils.cancelTask(ConversationLoadTask.this, false)) {
              setEmptyViewVisible(false);
              setRetryViewVisible(false);
              setContentVisible(false);
              setLoadingVisible(true);
            }
          }
        }, 250);
      }
    }
  }
}
