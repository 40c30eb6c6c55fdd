/*
 * Runs a scripted chat onboarding flow. An OnBoardingController owns the action sheet and
 * evaluates each step, and this fragment is its host: it renders bot and user messages into the
 * conversation list and tracks the current and previous action with their JSON values. Those pairs
 * are moved by onActionShown, saved across recreation as parcelables and JSON strings, and
 * replayed once per onStart by a one-shot layout listener when the action sheet is hidden. A
 * permission failure parks the action and its value until onRequestPermissionsResult hands them
 * back to the controller. Onboarding ends either by finishing the activity at once or after an
 * AgentBrandingTask completes, and push registration is attempted on both paths.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatProgressMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.onboarding.OnBoardingController;
import com.aldevex.chat.onboarding.request.AgentBrandingTask;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.login.AgentSession;
import com.aldevex.util.PermissionHelper;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatEditText;

import logging.core.Logger;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ChatOnBoardingFragment extends ChatMessageFragment implements OnBoardingController.Host
{
    public static final String TAG2 = ChatOnBoardingFragment.class.getSimpleName();

    /**
     * Created in createContentView, so it is null until a content view exists; most callbacks test
     * it for null before use.
     */
    OnBoardingController controller;
    /**
     * Step shown now; onActionShown copies it and its value into lastAction and lastValue only
     * when a different action arrives.
     */
    OnBoardingAction currentAction;
    OnBoardingAction lastAction;
    JsonElement currentValue;
    JsonElement lastValue;

    /**
     * Action and data that failed for lack of a permission, kept so that
     * onRequestPermissionsResult can pass them back to the controller after the user answers the
     * permission dialog.
     */
    OnBoardingAction permissionAction;
    JsonElement permissionValue;

    /**
     * A null conversation is replaced by an empty one, so the bundle always holds one; nextAction
     * and nextValue are stored only when given, and onCreate falls back to a new OnBoardingRequest
     * and an empty JSON object when they are absent.
     */
    public static ChatOnBoardingFragment newInstance(ChatConversation conversation, boolean showRecentContacts, OnBoardingAction nextAction, String nextValue)
    {
        ChatOnBoardingFragment fragment = new ChatOnBoardingFragment();
        if (conversation == null)
            conversation = new ChatConversation();
        Bundle args = new Bundle();
        args.putParcelable("conversations", conversation);
        args.putBoolean("showRecentContacts", showRecentContacts);
        if (nextAction != null)
            args.putParcelable("nextAction", nextAction);
        if (nextValue != null)
        {
            args.putString("nextValue", nextValue);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getAnalyticsLabel()
    {
        return "onboarding";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, which holds because newInstance always sets
        // a bundle.
        if (getArguments().containsKey("nextAction"))
            currentAction = getArguments().getParcelable("nextAction");
        else
            currentAction = new OnBoardingRequest();

        if (getArguments().containsKey("nextValue"))
        {
            String currentString = getArguments().getString("nextValue");
            // nextValue must be JSON text; it is parsed back into a tree so that it can be handed
            // to action evaluation like any other step value.
            JsonParser parser = new JsonParser();
            currentValue = parser.parse(currentString);
        }
        else
        {
            currentValue = new JsonObject();
        }
        // Starts as an empty object so that onSaveInstanceState can call toString on it before any
        // step change has happened.
        lastValue = new JsonObject();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt("actionSheetVisibility", controller.getContainerVisibility());

        // clearView is called on each action's ChatButtons before the action is parcelled;
        // refreshButtons ignores null and non-button actions, so a null lastAction is simply saved
        // as null.
        refreshButtons(currentAction);
        bundle.putParcelable("currentAction", currentAction);
        refreshButtons(lastAction);
        bundle.putParcelable("lastAction", lastAction);

        // Values are saved as JSON strings because a Gson JsonElement is not parcelable;
        // onViewStateRestored parses them back with JsonParser.
        bundle.putString("currentValue", currentValue.toString());
        bundle.putString("lastValue", lastValue.toString());

        if (permissionAction != null)
            bundle.putParcelable("permissionAction", permissionAction);

        if (permissionValue != null)
            bundle.putString("permissionValue", permissionValue.toString());

        if (controller != null)
            controller.saveState(bundle);
    }

    protected void showNextDialog()
    {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // Each key is restored only when present, so values set in onCreate from the arguments
        // stay in place when the bundle lacks a key.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("lastAction"))
                lastAction = savedInstanceState.getParcelable("lastAction");
            if (savedInstanceState.containsKey("currentAction"))
                currentAction = savedInstanceState.getParcelable("currentAction");
            if (savedInstanceState.containsKey("currentValue"))
            {
                String currentString = savedInstanceState.getString("currentValue");
                JsonParser parser = new JsonParser();
                currentValue = parser.parse(currentString);
            }
            if (savedInstanceState.containsKey("lastValue"))
            {
                String lastValueString = savedInstanceState.getString("lastValue");
                JsonParser parser = new JsonParser();
                lastValue = parser.parse(lastValueString);
            }
            if (savedInstanceState.containsKey("permissionAction"))
            {
                permissionAction = savedInstanceState.getParcelable("permissionAction");
            }
            if (savedInstanceState.containsKey("permissionValue"))
            {
                String currentString = savedInstanceState.getString("permissionValue");
                JsonParser parser = new JsonParser();
                permissionValue = parser.parse(currentString);
            }
            // Controller state is restored after this fragment's own fields, and only when a
            // controller has already been built.
            if (controller != null)
                controller.restoreState(savedInstanceState);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle args)
    {
        View contentView = super.createContentView(inflater, container, args);
        rootView = contentView;
        if (rootView != null)
        {
            controller = new OnBoardingController(rootView, getActivity(), this, this);
            View buttonContainer = rootView.findViewById(ViewIds.buttonContainer);
            if (buttonContainer != null)
            {
                buttonContainer.setVisibility(View.VISIBLE);
            }
            // The contact bar and free-text field are hidden and the button container shown, so
            // the user answers through the controller's action sheet.
            contactBar.setVisibility(View.GONE);
            messageEditText.setVisibility(View.GONE);

            controller.showButtonContainer();
        }
        return rootView;
    }

    @Override
    protected ChatMessageAdapter createMessagesAdapter(Context context)
    {
        return new ChatMessageAdapter(context, conversation, true, this);
    }

    @Override
    protected LinearLayoutManager createLayoutManager(Context context)
    {
        return new ScrollAwareLinearLayoutManager(context, true);
    }

    @Override
    public void onItemClick(View view, int position)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not inspected here; the parked permissionAction and
        // permissionValue go to evaluateInput on every result.
        if (controller != null)
            controller.evaluateInput(permissionAction, permissionValue);
    }

    @Override
    public void showChatMessage(final ChatMessage chatMessage, int delay)
    {
        // Returns early without a view, so no runnable is posted once the fragment has lost its
        // layout.
        if (getView() == null)
            return;

        // The message is inserted after delay milliseconds, taking the progress row's place if one
        // exists; showLoading runs at once, so with delay 1000 the indicator shows for one second
        // and is then replaced by the message.
        recyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                addMessageBeforeProgress(chatMessage);
                conversation.addMessage(chatMessage);
            }
        }, delay);

        showLoading();
    }

    @Override
    public void appendMessage(final ChatMessage chatMessage, int delay)
    {
        if (getView() == null)
            return;

        // Same delayed insertion as showChatMessage, but no progress row is shown first, so the
        // message is appended unless an indicator is already in the list.
        recyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                addMessageBeforeProgress(chatMessage);
                conversation.addMessage(chatMessage);
            }
        }, delay);
    }

    @Override
    public void showLoading()
    {
        // ChatProgressMessage is one shared instance, so this containment check stops a second
        // copy being appended by repeated calls.
        if (!messagesAdapter.containsMessage(ChatProgressMessage.getInstance()))
        {
            messagesAdapter.appendMessage(ChatProgressMessage.getInstance());
        }
    }

    @Override
    public void hideLoading()
    {
        messagesAdapter.removeMessage(ChatProgressMessage.getInstance());
    }

    @Override
    public boolean onBackPressed()
    {
        if (controller != null)
        {
            // The controller's answer is returned unchanged; the scroll is posted so it runs after
            // the list has laid out whatever the back step changed.
            boolean moved = controller.handleBackPressed(currentAction);
            if (getView() != null)
                getView().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollToLatestMessage();
                    }
                });
            return moved;
        }
        return false;
    }

    @Override
    public boolean isActive()
    {
        return getView() != null;
    }

    @Override
    public void onActionShown(OnBoardingAction action, JsonElement actionData)
    {
        // Showing the same action again leaves both pairs unchanged; for example showing A then B
        // gives last A and current B, and showing B once more keeps last A.
        if (!action.equals(currentAction))
        {
            lastAction = currentAction;
            lastValue = currentValue;
            currentAction = action;
            currentValue = actionData;
        }
    }

    @Override
    public void sendInput(CharSequence message, boolean addRadio)
    {
        // Clears the text field and records the text as a message from the current user in both
        // the conversation and the adapter.
        messageEditText.setText("");

        ChatMessage chatMessage = new ChatMessage(chatService.getCurrentUser(), message.toString(), "", null, new Date(), null);
        conversation.addMessage(chatMessage);
        messagesAdapter.appendMessage(chatMessage);

        // Scroll the message view
        scrollToLatestMessage();
    }

    @Override
    public void handleError(OnBoardingAction action, JsonElement actionData, String... permissions)
    {
        permissionAction = action;
        permissionValue = actionData;
        // Request code 0 is used; onRequestPermissionsResult does not check the code and
        // re-evaluates the parked action for any request.
        PermissionHelper.requestPermissionsWithRationale(this, getStringIfAttached(StringIds.permissionRationale), 0, permissions);
    }

    @Override
    public void finishOnboarding(String email, String password)
    {
        // When checkAutoLogout returns true the activity finishes at once, with RESULT_OK only if
        // the current user has a name; otherwise the email and password go to AgentBrandingTask
        // and the activity finishes only on success.
        if (AgentSession.checkAutoLogout())
        {
            registerDeviceForPush();
            if (chatService.hasNamedCurrentUser())
                getActivity().setResult(Activity.RESULT_OK);
            else
                getActivity().setResult(Activity.RESULT_CANCELED);

            ChatService.getInstance().clearConversations();
            getActivity().finish();
        }
        else
        {
            showLoading();
            new AgentBrandingTask(email, password, new AgentBrandingTask.BrandingListener()
            {
                @Override
                public void onComplete(boolean success)
                {
                    registerDeviceForPush();
                    hideLoading();
                    // The task reports back later, so the activity may be gone by then; on failure
                    // a support message is shown in the chat and the user stays in onboarding.
                    if (getActivity() != null)
                    {
                        if (success)
                        {
                            ChatService.getInstance().clearConversations();
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        else
                        {
                            ChatMessage message = new ChatMessage(ChatService.getSupportParticipant(), getString(StringIds.loginFailedMessage), UUID.randomUUID().toString());
                            showChatMessage(message, 0);
                        }
                    }

                }
            }).execute();
        }
    }


    /**
     * Casts to OnBoardingButtons only after checking the BUTTON type, then calls clearView on each
     * button; null actions, other types and a null button list do nothing.
     */
    void refreshButtons(OnBoardingAction action)
    {
        if (action != null && action.getType() == OnBoardingAction.ActionType.BUTTON)
        {
            List<ChatButton> chatButtonList2 = ((OnBoardingButtons) action).getButtons();
            if (chatButtonList2 != null)
            {
                for (ChatButton button : chatButtonList2)
                    button.clearView();
            }
        }
    }

    /**
     * Puts the message where the progress row was, which also removes the indicator; with no
     * progress row the message is appended at the end.
     */
    void addMessageBeforeProgress(ChatMessage chatMessage)
    {
        if (messagesAdapter.containsMessage(ChatProgressMessage.getInstance()))
            messagesAdapter.replaceMessage(ChatProgressMessage.getInstance(), chatMessage);
        else
            messagesAdapter.appendMessage(chatMessage);
    }

    @Override
    public ChatEditText getTextInput()
    {
        return messageEditText;
    }

    public void onEvent(AccountEvent event)
    {
        // Only events with user id 2 are handled: status 1 sends the account request with the
        // event's selected flag, and any other status finishes the activity with RESULT_CANCELED.
        if (event.getUserId() == 2)
        {
            if (event.getStatus() == 1)
            {
                sendAccountRequest(event.isSelected());
            }
            else
            {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }
    }

    public void onEvent(AgentEvent event)
    {
        // A BRANDED agent event lets the controller finish its pending step.
        if (event.getType() == AgentEvent.Type.BRANDED)
            controller.finishPending();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering here and unregistering in onStop limits event delivery to the time the
        // fragment is started.
        EventBusHelper.register(this);
        // The listener removes itself after the first layout pass, so the flow is replayed once
        // per onStart, and only while the action sheet is not visible; a ChatPermissionException
        // from evaluate becomes an onActionResult call with the flag true.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (controller.getContainerVisibility() != View.VISIBLE)
                {
                    try
                    {
                        if (currentAction != null)
                        {

                            // Ensure followup buttons reappear
                            if (lastAction != null && lastAction.getType() == OnBoardingAction.ActionType.BUTTON)
                                controller.onActionResult(lastAction, lastValue, false);
                            // The last button step is replayed before the current step is
                            // evaluated, so its follow-up buttons return before the current step's
                            // output.
                            currentAction.evaluate(currentValue, controller);
                        }
                    }
                    catch (ChatPermissionException e)
                    {
                        controller.onActionResult(currentAction, currentValue, true);
                    }
                    scrollToLatestMessage();
                }
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    @Override
    public void onStop()
    {
        super.onStop();
        EventBusHelper.unregister(this);
    }

    /**
     * Builds the request extras: email always, password unless the brand flag
     * mraPasswordNotRequired is set, and a transient object holding broker-registration-status
     * true; a missing stored username gives an empty email string.
     */
    private void sendAccountRequest(boolean manualLogin)
    {
        if( manualLogin)
        {
            Logger.info("Account status is pending. User will need to manually login");
        }

        SharedPreferences sharedPreferences = BaseApplication.getSharedPreferences();
        String email = sharedPreferences.getString("username", "");
        String password = sharedPreferences.getString("password", "");

        JsonObject extras = new JsonObject();
        extras.add("email", new JsonPrimitive(String.valueOf(email)));

        if (!BrandConfig.getInstance().getBoolean("mraPasswordNotRequired"))
            extras.add("password", new JsonPrimitive(String.valueOf(password)));

        JsonObject _transient = new JsonObject();
        _transient.addProperty("broker-registration-status", true);

        extras.add("transient",_transient);

        // The extras are passed as the result of a new OnBoardingRequest built with true, with the
        // final flag true.
        controller.onActionResult(new OnBoardingRequest(true), extras,true);
    }

    private void registerDeviceForPush()
    {
        FcmRegisterDeviceTask.RegisterListener listener = new FcmRegisterDeviceTask.RegisterListener()
        {
            @Override
            public void onResult(FcmRegisterDeviceTask.Result result, String token)
            {
                // An ERROR result clears the saved registration, SUCCESS records the registration
                // time, and any other result changes nothing.
                switch (result)
                {
                    case ERROR:
                        PushPreferences.resetRegistration();
                        break;
                    case SUCCESS:
                        PushPreferences.saveRegistrationTime();
                        break;
                    default:
                        break;
                }
            }
        };
        FcmRegisterDeviceTask.registerDevice(listener);
    }
}
