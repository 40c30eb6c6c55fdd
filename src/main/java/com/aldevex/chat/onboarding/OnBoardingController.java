/*
 * Drives a chat-style onboarding flow. handleAction turns each OnBoardingAction into one UI step:
 * a timed chat message, reply buttons, a validated text field, a full-screen sheet over a darkened
 * container, a timed wait, a network request, or the final hand-off to the host. User responses go
 * back to the action through dispatchEvent, whose callback feeds the resulting action into
 * handleAction again. Request results arrive in onResult, which closes the current sheet and
 * evaluates the next action after a short delay. The controller keeps the shown sheet's tag, the
 * collected sms number and credentials, the running request task and one pending wait runnable.
 */
package com.aldevex.chat.onboarding;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingActionSheet;
import com.aldevex.chat.on_boarding.models.OnBoardingButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingListener;
import com.aldevex.chat.on_boarding.models.OnBoardingMessage;
import com.aldevex.chat.on_boarding.models.OnBoardingRequest;
import com.aldevex.chat.on_boarding.models.OnBoardingStackedButtons;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;
import com.aldevex.chat.on_boarding.models.OnBoardingWaitForFirstLaunch;
import com.aldevex.chat.onboarding.request.OnBoardingRequestTask;
import com.aldevex.events.AccountEvent;
import com.aldevex.exceptions.NoNetworkException;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.BaseDialogFragment;
import com.aldevex.fragments.ConfirmPhoneNumberFragment;
import com.aldevex.fragments.ForgotPasswordFragment;
import com.aldevex.fragments.FragmentTransactions;
import com.aldevex.fragments.LoginFragment;
import com.aldevex.fragments.MlsAccountFragment;
import com.aldevex.fragments.OnBoardingChooseAuthFragment;
import com.aldevex.fragments.OnBoardingCreateAccountFragment;
import com.aldevex.fragments.OnBoardingLoginFragment;
import com.aldevex.fragments.OnBoardingSelectMlsFragment;
import com.aldevex.fragments.SelectMlsFragment;
import com.aldevex.fragments.VerifyPhoneNumberFragment;
import com.aldevex.login.crypto.FingerprintHelper;
import com.aldevex.login.crypto.MlsCredentialStore;
import com.aldevex.models.MLS;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.ChatButton;
import com.aldevex.widgets.ChatButtonContainer;
import com.aldevex.widgets.ChatEditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class OnBoardingController implements OnBoardingRequestTask.OnBoardingRequestListener, OnBoardingAction.ActionCallback
{
	/**
	 * Callbacks into the owning screen. isActive is checked before much of the work triggered from
	 * delayed or asynchronous callbacks. The other methods draw chat messages, loading state and
	 * errors, expose the text field, or end the flow.
	 */
	public interface Host
	{
		boolean isActive();

		void showLoading();

		void hideLoading();

		void onActionShown(OnBoardingAction action, JsonElement response);

		void showChatMessage(ChatMessage msg, int duration);

		void finishOnboarding(String email, String password);

		void handleError(OnBoardingAction action, JsonElement response, String... permissions);

		ChatEditText getTextInput();

		void sendInput(CharSequence input, boolean byUser);

		void appendMessage(ChatMessage message, int duration);
	}

	Host host;

	/**
	 * Receives the labels of tapped buttons as if they were chat replies; it is separate from the
	 * listener that showUserInput installs on the text field.
	 */
	ChatEditText.ChatEditTextListener inputListener;

	FragmentManager fragmentManager;

	ChatButtonContainer buttonContainer;

	FrameLayout fragmentContainer;

	OnBoardingRequestTask requestTask;

	/**
	 * Tag of the sheet fragment last committed. popToCurrentFragment removes that fragment and
	 * clears the tag, except that closing ForgotPassword sets it back to LoginFragment.
	 */
	String currentFragmentTag;

	/**
	 * Filled from request bodies in startRequest. username and password go into every request task
	 * and to finishOnboarding, and all three are kept across saveState and restoreState.
	 */
	String smsNumber;
	String password;
	String username;

	/**
	 * The one scheduled WAIT_FOR_FIRST_LAUNCH_DETAILS callback. Each new wait replaces it, and
	 * finishPending runs it early.
	 */
	Runnable pendingRunnable;

	public OnBoardingController(View container, FragmentActivity activity, Host host, ChatEditText.ChatEditTextListener nii)
	{
		fragmentManager = activity.getSupportFragmentManager();
		inputListener = nii;

		this.host = host;
		// The button bar is looked up in the given container view and stays hidden until an input
		// or a back press shows it again.
		buttonContainer = (ChatButtonContainer) container.findViewById(R.id.bottombar_chat);
		buttonContainer.setVisibility(View.GONE);
		fragmentContainer = activity.findViewById(R.id.layout_fragment_container);
	}

	/**
	 * Reuses an existing verification sheet found by tag, or builds one for the sms number
	 * captured by startRequest. Its request listener resets the sheet's progress and shows the
	 * exception text, or a default string when there is none. Successes go to the shared onResult,
	 * which closes the sheet and advances the flow.
	 */
	private void showVerifyPhoneNumber(final OnBoardingAction action)
	{
		VerifyPhoneNumberFragment fragment = findFragment("VerifyPhoneNumberFragment");

		if (fragment == null)
		{
			fragment = VerifyPhoneNumberFragment.newInstance(smsNumber);
		}

		final OnBoardingRequestTask.OnBoardingRequestListener requestCallback = new OnBoardingRequestTask.OnBoardingRequestListener()
		{
			@Override
			public void onError(Exception e, OnBoardingAction action, JsonElement response)
			{
				if (host.isActive())
				{
					host.hideLoading();

					final VerifyPhoneNumberFragment fragment = findFragment("VerifyPhoneNumberFragment");

					if (fragment != null)
					{
						fragment.hideProgress();
						fragment.showErrorMessage((e != null && !TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : fragment.getString(R.string.verify_code_default_error));
					}
				}
			}

			@Override
			public void onResult(OnBoardingAction action, JsonElement response, OnBoardingAction nextAction)
			{
				final VerifyPhoneNumberFragment fragment = findFragment("VerifyPhoneNumberFragment");

				if (fragment != null)
				{
					fragment.hideProgress();
				}

				OnBoardingController.this.onResult(action, response, nextAction);
			}
		};

		fragment.setCallback(new VerificationCodeCallback(this, action, requestCallback));

		showFragment(fragment, "VerifyPhoneNumberFragment");
	}

	/**
	 * Sheets replace whatever is in the container; only the forgot-password screen is added on
	 * top, through commitFragment with clearBackstack false.
	 */
	private void showFragment(BaseDialogFragment fragment, String tag)
	{
		commitFragment(fragment, tag, true);
	}

	private void commitFragment(BaseDialogFragment fragment, String tag, boolean clearBackstack)
	{
		// Recorded before the commit so that back handling and popToCurrentFragment target this
		// fragment even before the transaction runs.
		currentFragmentTag = tag;

		FragmentTransaction ft;
		ft = fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_slide_left_in, R.anim.fragment_slide_left_out, R.anim.fragment_slide_left_in, R.anim.fragment_slide_left_out);

		if (clearBackstack)
		{
			ft.replace(R.id.layout_fragment_container, fragment, tag);
		} else
		{
			ft.add(R.id.layout_fragment_container, fragment, tag);
		}

		// Each step is pushed to the back stack under its own tag, so popBackStackImmediate can
		// later find it by name.
		ft.addToBackStack(tag);
		// commitAllowingStateLoss lets steps started from delayed callbacks commit even after the
		// activity has saved its state; the cost is that this transaction is not kept if that
		// saved state is restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Prefixes the mls and agent identifiers of the first agent entry and
	 * rebuilds its <mls-agent> value from them.
	 */
	private void prefixAgentIdentifiers(JsonElement response)
	{
		// Works on response as a JSON object; a body without an agent key is left unchanged, and
		// only the first element of the agent array is rewritten.
		if (response.getAsJsonObject().has("agent"))
		{
			final JsonArray agents = response.getAsJsonObject().get("agent").getAsJsonArray();

			if (agents.size() != 0 && agents.get(0).isJsonObject())
			{
				final JsonObject author = agents.get(0).getAsJsonObject();
				String agent = null;
				String mls = null;

				if (author.has("mls"))
				{
					final JsonElement mlsElem = author.get("mls");

					if (mlsElem.isJsonPrimitive())
					{
						mls = mlsElem.getAsString();

						// Example: an mls value of 123 is stored back as mls:123, while a value
						// that already starts with mls: is kept as it is.
						if (!mls.startsWith("mls:"))
						{
							mls = String.format("mls:%s", mls);
							author.add("mls", new JsonPrimitive(mls));
						}
					}
				}

				if (author.has("agent"))
				{
					final JsonElement agentElem = author.get("agent");

					if (agentElem.isJsonPrimitive())
					{
						agent = agentElem.getAsString();

						// Same rule for the agent value: 45 becomes a:45.
						if (!agent.startsWith("a:"))
						{
							agent = String.format("a:%s", agent);
							author.add("agent", new JsonPrimitive(agent));
						}
					}
				}

				if (author.has("mls-agent"))
				{
					final JsonElement mlsAgentElem = author.get("mls-agent");

					if (mlsAgentElem.isJsonPrimitive())
					{
						final String mlsAgent = mlsAgentElem.getAsString();

						// The combined value is rebuilt only when the existing one lacks either
						// prefix and both parts were read as primitives above. For example,
						// mls:123 and a:45 give mls:123.a:45.
						if (!mlsAgent.contains("a:") || !mlsAgent.contains("mls:"))
						{
							if (mls != null && agent != null)
							{
								final String combined = String.format("%s.%s", mls, agent);
								author.add("mls-agent", new JsonPrimitive(combined));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Closes the sheet recorded in currentFragmentTag. Once the manager has saved its state a
	 * back-stack pop is not allowed, so the fragment is removed with a loss-tolerant transaction.
	 * Otherwise the back stack is popped down to and including the entry with that tag.
	 */
	private void popToCurrentFragment()
	{
		if (currentFragmentTag != null)
		{
			if (fragmentManager.isStateSaved())
			{
				Fragment f = fragmentManager.findFragmentByTag(currentFragmentTag);
				if (f != null)
				{
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.remove(f);
					transaction.commitAllowingStateLoss();
				}
			} else
			{
				fragmentManager.popBackStackImmediate(currentFragmentTag, 1);
			}

			// Leaving the forgot-password screen uncovers the login sheet added beneath it, so the
			// tag falls back to login and the overlay stays dark. Closing any other sheet fades
			// the overlay out.
			if ("ForgotPassword".equals(currentFragmentTag))
			{
				currentFragmentTag = "LoginFragment";
			} else
			{
				currentFragmentTag = null;
				setOverlayVisible(false);
			}

		}
	}

	/**
	 * Starts authentication over: the collected credentials and the saved requestPhone preference
	 * are cleared before the chooser is shown.
	 */
	private void showChooseAuth(OnBoardingAction action, JsonElement jsonElement)
	{
		username = null;
		password = null;

		final SharedPreferences.Editor edit = BaseApplication.getSharedPreferences().edit();
		edit.remove("requestPhone");
		edit.apply();

		OnBoardingChooseAuthFragment fragment = findFragment(OnBoardingChooseAuthFragment.TAG);

		if (fragment == null)
		{
			fragment = OnBoardingChooseAuthFragment.newInstance();
		}

		fragment.setListener(new OnBoardingChooseAuthFragment.AuthListener()
		{
			@Override
			public void onAuthMethodSelected(String type)
			{
				if (host.isActive())
				{
					// A chosen type is sent as a string and counts as user input. A null type
					// resends the action's original JSON with userInput false.
					final JsonElement eventData = type != null ? new JsonPrimitive(type) : jsonElement;
					dispatchEvent((OnBoardingListener) action, eventData, null, type != null);
				}
			}
		});

		showFragment(fragment, OnBoardingChooseAuthFragment.TAG);
	}

	/**
	 * A new confirm sheet is seeded from the response object when one is given. Errors show the
	 * exception text or a no-phone default; results stop the progress and go through the shared
	 * onResult.
	 */
	private void showConfirmPhone(OnBoardingAction action, JsonElement jsonElement)
	{
		ConfirmPhoneNumberFragment f = findFragment("ConfirmPhoneNumberFragment");
		if (f == null)
		{
			if (jsonElement != null && jsonElement.isJsonObject())
			{
				f = ConfirmPhoneNumberFragment.createInstanceWithArgs(jsonElement.getAsJsonObject());
			} else
			{
				f = ConfirmPhoneNumberFragment.createInstance();
			}
		}

		final OnBoardingRequestTask.OnBoardingRequestListener requestCallback = new OnBoardingRequestTask.OnBoardingRequestListener()
		{
			@Override
			public void onError(Exception e, OnBoardingAction action, JsonElement response)
			{
				if (host.isActive())
				{
					host.hideLoading();

					final ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");

					if (fragment != null)
					{
						fragment.hideProgress();
						fragment.showError((e != null && !TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : fragment.getString(R.string.choose_auth_no_phone_error));
					}
				}
			}

			@Override
			public void onResult(OnBoardingAction action, JsonElement response, OnBoardingAction nextAction)
			{
				final ConfirmPhoneNumberFragment fragment = findFragment("ConfirmPhoneNumberFragment");

				if (fragment != null)
				{
					fragment.hideProgress();
				}

				OnBoardingController.this.onResult(action, response, nextAction);
			}
		};

		f.setCallback(new PhoneNumberCallback(this, action, requestCallback));

		showFragment(f, ConfirmPhoneNumberFragment.TAG);
	}

	/**
	 * This sheet is committed and looked up under the tag MlsAccountFragment, the same tag the MLS
	 * credential sheet uses; handleBackPressed reports it as a cancelled login.
	 */
	private void showCreateAccount(OnBoardingAction action, JsonElement jsonElement)
	{
		OnBoardingCreateAccountFragment fragment = findFragment("MlsAccountFragment");

		if (fragment == null)
		{
			if (jsonElement != null && jsonElement.isJsonObject())
			{
				fragment = OnBoardingCreateAccountFragment.newInstanceWithDefaults(jsonElement.getAsJsonObject());
			} else
			{
				fragment = OnBoardingCreateAccountFragment.newInstance();
			}
		}

		final OnBoardingRequestTask.OnBoardingRequestListener requestCallback = new OnBoardingRequestTask.OnBoardingRequestListener()
		{
			@Override
			public void onError(Exception e, OnBoardingAction action, JsonElement response)
			{
				if (host.isActive())
				{
					host.hideLoading();

					OnBoardingCreateAccountFragment fragment = findFragment("MlsAccountFragment");

					if (fragment != null)
					{
						fragment.resetLoadingState();
						fragment.showError((e != null && !TextUtils.isEmpty(e.getMessage())) ? e.getMessage() : fragment.getString(R.string.create_account_error));
					}
				}
			}

			@Override
			public void onResult(OnBoardingAction action, JsonElement response, OnBoardingAction nextAction)
			{
				final OnBoardingCreateAccountFragment fragment = findFragment("MlsAccountFragment");

				if (fragment != null)
				{
					fragment.resetLoadingState();
				}

				OnBoardingController.this.onResult(action, response, nextAction);
			}
		};

		fragment.setListener(new CreateAccountCallback(this, action, requestCallback));

		showFragment(fragment, "MlsAccountFragment");
	}

	/**
	 * Switches the bottom area from buttons to the text field, configured from the action's
	 * keyboard, secure flag, validation and hint, and installs a listener for the next submission.
	 */
	void showUserInput(final OnBoardingAction action)
	{
		final OnBoardingUserInput uia = (OnBoardingUserInput) action;

		// Common UI Elements
		popToCurrentFragment();

		buttonContainer.hideButtons();
		buttonContainer.setVisibility(View.GONE);

		ChatEditText editText = host.getTextInput();
		editText.setVisibility(View.VISIBLE);
		editText.setKeyboardType(uia.getKeyboard(), uia.isSecure());
		editText.setValidation(uia.getValidation());
		editText.setHint(uia.getCustomHintText());
		editText.hideExpandButton();
		editText.setChatEditTextListener(new ChatEditText.ChatEditTextListener()
		{
			@Override
			public void sendInput(CharSequence input, boolean byUser)
			{
				// When validation passes, a valid phone number is normalised and saved under
				// requestPhone, and a four-digit entry is only tracked as a verification code. The
				// formatted value is echoed to the chat, but the action receives the raw input
				// text.
				if (editText.isValidationEnabled())
				{
					String phoneNumber = input.toString();

					if (PhoneUtils.isValidPhoneNumber(phoneNumber, true))
					{
						phoneNumber = PhoneUtils.formatPhoneNumber(phoneNumber);
						HsAnalytics.trackEvent("onboarding", "submit phone number");
						final SharedPreferences.Editor edit = BaseApplication.getSharedPreferences().edit();
						edit.putString("requestPhone", phoneNumber);
						edit.apply();
					} else if (phoneNumber.length() == 4 && TextUtils.isDigitsOnly(phoneNumber))
					{
						HsAnalytics.trackEvent("onboarding", "submit verification code");
					}

					// Passed all validation
					host.sendInput(phoneNumber, byUser);
					buttonContainer.setVisibility(View.VISIBLE);
					editText.setVisibility(View.GONE);
					ViewUtils.toggleKeyboardDelayed(editText.getContext(), editText, false, 0L);
					final JsonPrimitive response = new JsonPrimitive(input.toString());
					dispatchEvent((OnBoardingListener) action, response, null, true);
				} else
				{
					// Failing validation leaves the field open and appends the
					// invalid-phone-number chat message, whatever validation the action set.
					final Context context = editText.getContext();
					showErrorMessage(context.getString(R.string.chat_edit_text_hint_invalid_phone_number));
				}
			}

			@Override
			public void onCollapse()
			{

			}
		});

		ViewUtils2.requestFocus(editText);
		ViewUtils.toggleKeyboardDelayed(editText.getContext(), editText, true, 0L);
	}

	/**
	 * Fades the background of the fragment container in or out and makes
	 * the container visible when the overlay is shown.
	 */
	protected void setOverlayVisible(boolean isVisible)
	{
		final Drawable background = fragmentContainer.getBackground();

		// Animates only when the container has a background. For example, showing runs 300 ms from
		// transparent to black, and hiding runs the reverse.
		if (background != null)
		{
			final BaseApplication application = BaseApplication.getApp();
			final int startColor = ContextCompat.getColor(application, isVisible ? android.R.color.transparent : R.color.black);
			final int endColor = ContextCompat.getColor(application, isVisible ? R.color.black : android.R.color.transparent);

			final ValueAnimator backgroundColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
			backgroundColorAnimator.setDuration(300);
			backgroundColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animator)
				{
					fragmentContainer.setBackgroundColor((Integer) animator.getAnimatedValue());
				}
			});
			backgroundColorAnimator.start();
		}

		// Hiding does not set the container back to GONE, so getContainerVisibility stays VISIBLE
		// after a sheet closes.
		if (isVisible)
		{
			fragmentContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Central dispatcher for every action type. wasInput marks actions reached through a response,
	 * and only those are reported to host.onActionShown. The given callback is carried into the
	 * message, button and wait steps, so their follow-up events reach the same continuation.
	 */
	void handleAction(final OnBoardingAction action, final JsonElement response, final OnBoardingAction.ActionCallback callback, final boolean wasInput)
	{
		if (wasInput)
		{
			host.onActionShown(action, response);
		}

		switch (action.getType())
		{
			case USER_INPUT:
				showUserInput(action);
				break;
			case MESSAGE:
				OnBoardingMessage message = (OnBoardingMessage) action;
				message.setSentTime(new Date());
				// Display time is 400 ms, or 1000 ms when the message has more than 100
				// characters, plus 350 ms for the transition. For example, a 120-character message
				// fires its event after 1350 ms.
				int duration = 400;
				if (message.getCharacterCount() > 100)
				{
					duration = 1000;
				}
				duration += 350; // adds transition time

				host.showChatMessage((ChatMessage) action, duration);

				// hold off firing this message
				buttonContainer.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						dispatchEvent(message, response, callback, true);
					}
				}, duration);
				break;
			case ACTION_SHEET:
				// Any sheet still open is removed before the new one is chosen.
				popToCurrentFragment();

				buttonContainer.hideButtons();

				final OnBoardingActionSheet actionSheet = (OnBoardingActionSheet) action;

				if (host.isActive())
				{
					// Broker login opens a dialog instead of using the container, so the overlay
					// is not darkened for it.
					if (fragmentContainer != null && actionSheet.getSheetType() != OnBoardingActionSheet.ActionSheetType.BROKER_LOGIN)
					{
						setOverlayVisible(true);
					}

					switch (actionSheet.getSheetType())
					{
						case LOGIN:
							showLogin(action, response);
							break;
						case MLS_CREDENTIALS:
							showMlsCredentials(action, response);
							break;
						case CHOOSE_MLS:
							showChooseMls(action);
							break;
						case BROKER_LOGIN:
							showBrokerLogin(action, response);
							break;
						case CONFIRM:
							showConfirmPhone(action, response);
							break;
						case VERIFY:
							showVerifyPhoneNumber(action);
							break;
						case CREATE_ACCOUNT:
							showCreateAccount(action, response);
							break;
					}
				}
				break;
			case CHOOSE_AUTH_TYPE:
				if (host.isActive())
				{
					popToCurrentFragment();

					if (fragmentContainer != null)
					{
						setOverlayVisible(true);
					}

					showChooseAuth(action, response);
				}
				break;
			case REQUEST:
				// The request reports back to this controller through onResult or onError.
				startRequest(action, response, this);
				break;
			case BUTTON:
				buttonContainer.setButtonType(0);
				buttonContainer.setButtons(((OnBoardingButtons) action).getButtons(), new ChatButtonContainer.ButtonClickListener()
				{
					@Override
					public void onButtonClick(ChatButton button)
					{
						buttonContainer.hideButtons();
						// The label is echoed as the user's chat reply before the button's own
						// event runs.
						inputListener.sendInput(button.getLabel(), false);
						dispatchEvent(button, response, callback, true);
					}
				});
				break;
			case STACKED_BUTTONS:
				buttonContainer.setButtonType(1);
				buttonContainer.setButtons(((OnBoardingStackedButtons) action).getButtons(), new ChatButtonContainer.ButtonClickListener()
				{
					@Override
					public void onButtonClick(ChatButton button)
					{
						buttonContainer.hideButtons();
						inputListener.sendInput(button.getLabel(), false);
						dispatchEvent(button, response, callback, true);
					}
				});
				break;
			case WAIT_FOR_FIRST_LAUNCH_DETAILS:
				host.showLoading();

				// Only one wait can be pending: any earlier runnable is cancelled before the new
				// one is scheduled.
				if (pendingRunnable != null)
				{
					buttonContainer.removeCallbacks(pendingRunnable);
				}

				pendingRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						pendingRunnable = null;

						if (host.isActive())
						{
							host.hideLoading();
							dispatchEvent((OnBoardingListener) action, response, callback, true);
						}
					}
				};

				final long timeout = ((OnBoardingWaitForFirstLaunch) action).getWaitTime();
				// getWaitTime is in seconds; for example, 5 schedules the runnable 5000 ms later
				// on the button bar's handler.
				buttonContainer.postDelayed(pendingRunnable, TimeUnit.SECONDS.toMillis(timeout));
				break;
			case TERMINATOR:
				// Hands over the email and password collected by startRequest; either is null if
				// no request body carried it.
				host.finishOnboarding(username, password);
				break;
		}
	}

	/**
	 * Default continuation when dispatchEvent was given no callback; the result is shown as the
	 * next action.
	 */
	@Override
	public void onActionResult(OnBoardingAction action, JsonElement response, boolean wasInput)
	{
		handleAction(action, response, null, wasInput);
	}

	/**
	 * Only a missing network connection shows its own message. Every other error shows the generic
	 * request error, with a retry of the failed action.
	 */
	@Override
	public void onError(Exception e, OnBoardingAction action, JsonElement response)
	{
		if (host.isActive())
		{
			String displayMessage = null;
			if (e instanceof NoNetworkException)
			{
				displayMessage = e.getMessage();
			}
			showRetryButton(action, response, displayMessage);
		}
	}

	/**
	 * Closes the current sheet and continues the chain. Loading stays visible when the next action
	 * is itself a request, because that request shows and later hides it.
	 */
	@Override
	public void onResult(final OnBoardingAction action, final JsonElement response, final OnBoardingAction nextAction)
	{
		if (host.isActive())
		{
			// leave it up to the next action to turn off the
			// messaging
			if (nextAction == null || !nextAction.getType().equals(OnBoardingAction.ActionType.REQUEST))
			{
				host.hideLoading();
			}

			popToCurrentFragment();

			// handle hidden request jsonObject
			if (nextAction == null && action != null && action.getType().equals(OnBoardingAction.ActionType.REQUEST))
			{
				// A request with no next action passes its response back to itself, with this
				// controller as the callback, so its own event handling decides what follows.
				dispatchEvent((OnBoardingListener) action, response, this, false);
			}

			// let onEvent get the result and finish
			if (nextAction == null)
			{
				return;
			}

			// The next action is evaluated 350 ms later, the same delay used for the button and
			// error transitions elsewhere.
			buttonContainer.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					evaluateAction(nextAction, response);
				}
			}, 350);
		}
	}

	public int getContainerVisibility()
	{
		// A missing container counts as GONE.
		return fragmentContainer != null ? fragmentContainer.getVisibility() : View.GONE;
	}

	<T extends Fragment> T findFragment(String tag)
	{
		// Unchecked cast: the caller's expected type must match the fragment committed under the
		// tag, or a ClassCastException is thrown at the caller's assignment.
		T fragment = null;
		if (fragmentManager != null)
		{
			fragment = (T) fragmentManager.findFragmentByTag(tag);
		}

		return fragment;
	}

	/**
	 * Delivers a response to a listener. Requests receive the caller's callback directly. Every
	 * other listener gets a wrapper that routes request results to that callback, or to this
	 * controller when none was given, and shows any other resulting action through handleAction.
	 */
	void dispatchEvent(OnBoardingListener listener, JsonElement response, OnBoardingAction.ActionCallback callback, boolean userInput)
	{
		try
		{
			if (listener instanceof OnBoardingRequest)
			{
				listener.onEvent(response, callback, userInput);
			} else
			{
				listener.onEvent(response, new OnBoardingAction.ActionCallback()
				{
					@Override
					public void onActionResult(OnBoardingAction action, JsonElement jsonElement, boolean wasInput)
					{
						if (action instanceof OnBoardingRequest)
						{
							if (callback != null)
							{
								callback.onActionResult(action, jsonElement, wasInput);
							} else
							{
								OnBoardingController.this.onActionResult(action, jsonElement, wasInput);
							}
						} else
						{
							handleAction(action, jsonElement, callback, wasInput);
						}
					}
				}, userInput);
			}
		} catch (ChatPermissionException e)
		{
			// If the permission failure needs a restart, a retry of a new empty request is offered
			// with an explanatory message. Otherwise a button is offered that repeats this same
			// dispatch with identical arguments.
			if (e.shouldRestartOnBoarding())
			{
				final Resources r = BaseApplication.getAppResources();
				showRetryButton(new OnBoardingRequest(), new JsonObject(), r.getString(R.string.onboarding_permissions_restart_onboarding));
			} else
			{
				e.printStackTrace();
				showContinueButton(listener, response, callback, userInput);
			}
		}
	}

	void evaluateAction(final OnBoardingAction nextAction, JsonElement response)
	{
		try
		{
			nextAction.evaluate(response, this);
		} catch (ChatPermissionException e)
		{
			// The host receives the action and value that hit the permission failure, together
			// with the permissions involved.
			host.handleError(e.getCurrentAction(), e.getCurrentValue(), e.getPermissions());
		}
	}

	/**
	 * Cuts a first-launch wait short by cancelling the scheduled runnable and running it at once;
	 * the runnable clears pendingRunnable itself, so a second call does nothing.
	 */
	public void finishPending()
	{
		if (pendingRunnable != null)
		{
			buttonContainer.removeCallbacks(pendingRunnable);
			pendingRunnable.run();
		}
	}

	public boolean handleBackPressed(OnBoardingAction action)
	{
		// A user-input action with a cancel path consumes the back press: the field is hidden and
		// an empty string is sent as a non-user event. Without a cancel path, back is not
		// consumed.
		if (action != null && action instanceof OnBoardingUserInput)
		{
			final OnBoardingUserInput userInput = (OnBoardingUserInput) action;

			if (userInput.hasCancelAction())
			{
				buttonContainer.setVisibility(View.VISIBLE);
				host.getTextInput().setVisibility(View.GONE);
				dispatchEvent((OnBoardingListener) action, new JsonPrimitive(""), null, false);

				return true;
			} else
			{
				return false;
			}
		} else
		{
			// Otherwise back applies only to a visible sheet; the cancelled step is logged before
			// the fragment gets a chance to handle the press.
			if (getContainerVisibility() == View.VISIBLE && currentFragmentTag != null)
			{
				switch (currentFragmentTag)
				{
					case "LoginFragment":
					case "MlsAccountFragment":
						HsAnalytics.trackEvent("onboarding", "cancel login");
						break;
					case "VerifyPhoneNumberFragment":
						HsAnalytics.trackEvent("onboarding", "cancel verification code");
						break;
					case "ConfirmPhoneNumberFragment":
						HsAnalytics.trackEvent("onboarding", "cancel phone number");
						break;
					case "SelectMlsFragment":
						HsAnalytics.trackEvent("onboarding", "cancel choose mls");
						break;
				}
				BaseDialogFragment fragment = findFragment(currentFragmentTag);

				// If the fragment does not consume the press, the sheet is popped, the buttons
				// return and loading is hidden; back counts as handled either way.
				if (fragment != null && fragment.onBackPressed())
				{
					return true;
				} else
				{
					popToCurrentFragment();
					buttonContainer.showButtons();
					host.hideLoading();

					return true;
				}
			}

			return false;
		}
	}

	public void saveState(Bundle outState)
	{
		// Stores the collected sms number and credentials in the instance bundle; restoreState
		// reads the same keys back, giving null where nothing was saved.
		outState.putString("smsNumber", smsNumber);
		outState.putString("password", password);
		outState.putString("username", username);
	}

	public void restoreState(Bundle savedInstance)
	{
		smsNumber = savedInstance.getString("smsNumber");
		password = savedInstance.getString("password");
		username = savedInstance.getString("username");
	}

	public void evaluateInput(final OnBoardingAction action, JsonElement response)
	{
		// Public entry point for evaluating an action against a response, with the same permission
		// handling as evaluateAction.
		evaluateAction(action, response);
	}

	/**
	 * Captures sms, email and password from an object body for later steps and cancels any running
	 * request so only the latest one reports back. It then falls back to this controller as
	 * listener, normalises agent identifiers and starts a new task with the stored credentials.
	 */
	public void startRequest(OnBoardingAction action, JsonElement jsonElement, OnBoardingRequestTask.OnBoardingRequestListener listener)
	{
		// get JSON for subsequent request
		if (jsonElement != null && jsonElement.isJsonObject())
		{
			// Values persist across requests, so a body without one of the keys leaves the earlier
			// value in place.
			JsonObject obj = jsonElement.getAsJsonObject();

			if (obj.has("sms"))
			{
				smsNumber = obj.get("sms").getAsString();
			}

			if (obj.has("email"))
			{
				username = obj.get("email").getAsString();
			}

			if (obj.has("password"))
			{
				password = obj.get("password").getAsString();
			}
		}

		if (requestTask != null)
		{
			requestTask.cancel(true);
		}

		if (listener == null)
		{
			listener = this;
		}

		// get the response, get the next action, evaluate the chain
		prefixAgentIdentifiers(jsonElement);

		requestTask = new OnBoardingRequestTask(listener, jsonElement, action, username, password);
		requestTask.execute();

		host.showLoading();
	}

	/**
	 * Opens the account dialog outside the fragment container; the action and response are not
	 * used, and currentFragmentTag is not updated.
	 */
	void showBrokerLogin(OnBoardingAction action, JsonElement jsonObject)
	{
		final AccountDialogFragment accountFragment = AccountDialogFragment.newInstance(new AccountEvent(2, 0));
		FragmentTransactions.showDialog(fragmentManager, accountFragment);
	}

	public void showButtonContainer()
	{
		// Brings back the button bar that the constructor and showUserInput hide.
		buttonContainer.setVisibility(View.VISIBLE);
	}

	////////////////////////////////////////////////////////////////////////////
	// Presentation logic
	////////////////////////////////////////////////////////////////////////////

	void showRetryButton(final OnBoardingAction action, final JsonElement ele, String message)
	{
		final Resources r = BaseApplication.getAppResources();

		showErrorMessage(message);

		List<ChatButton> buttons = new ArrayList<>();

		buttons.add(new ChatButton(r.getString(R.string.onboarding_retry), action));

		buttonContainer.setButtons(buttons, new ChatButtonContainer.ButtonClickListener()
		{
			@Override
			public void onButtonClick(ChatButton button)
			{
				buttonContainer.clearButtons();
				inputListener.sendInput(button.getLabel(), false);
				dispatchEvent(button, ele, null, true);
			}
		});

		buttonContainer.hideButtons();
		// The button appears 350 ms later, the same delay used to append the error message.
		buttonContainer.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				buttonContainer.showButtons();
			}
		}, 350);
	}

	/**
	 * Works like showRetryButton but always shows the generic error text, and its button replays
	 * the original dispatch with the same callback and input flag.
	 */
	void showContinueButton(final OnBoardingListener listener, final JsonElement ele, final OnBoardingAction.ActionCallback callback, final boolean wasInput)
	{
		final Resources r = BaseApplication.getAppResources();

		showErrorMessage(null);

		List<ChatButton> buttons = new ArrayList<>();

		buttons.add(new ChatButton(r.getString(R.string.onboarding_retry)));

		buttonContainer.setButtons(buttons, new ChatButtonContainer.ButtonClickListener()
		{
			@Override
			public void onButtonClick(ChatButton button)
			{
				buttonContainer.clearButtons();
				inputListener.sendInput(button.getLabel(), false);
				dispatchEvent(listener, ele, callback, wasInput);
			}
		});

		buttonContainer.hideButtons();
		buttonContainer.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				buttonContainer.showButtons();
			}
		}, 350);
	}

	/**
	 * Closes any open sheet and appends a support message. Null or empty text falls back to the
	 * generic request error, and each message gets a random UUID and the current time.
	 */
	void showErrorMessage(String displayMessage)
	{
		popToCurrentFragment();

		final Resources r = BaseApplication.getAppResources();

		ChatMessage message = new ChatMessage(ChatService.getSupportParticipant(),
				TextUtils.isEmpty(displayMessage) ? r.getString(R.string.onboarding_generic_request_error) : displayMessage,
				UUID.randomUUID().toString(),
				new Date());

		host.appendMessage(message, 350);
	}

	/**
	 * Stacks the forgot-password screen over the login sheet with add instead of replace, so
	 * popping it uncovers login again.
	 */
	void showForgotPassword()
	{
		Fragment forgotPasswordFragment = findFragment("ForgotPassword");
		if (forgotPasswordFragment == null)
		{
			forgotPasswordFragment = ForgotPasswordFragment.newInstance(true);
		}

		commitFragment((BaseDialogFragment) forgotPasswordFragment, "ForgotPassword", false);
	}

	/**
	 * Builds a new login sheet from the response on each call. The request listener shows the
	 * exception's message on the sheet; on success it stops progress, advances the flow and
	 * records a log-in event.
	 */
	void showLogin(final OnBoardingAction action, JsonElement jsonElement)
	{
		OnBoardingLoginFragment fragment = OnBoardingLoginFragment.newInstance(jsonElement);

		final OnBoardingRequestTask.OnBoardingRequestListener loginCallback = new OnBoardingRequestTask.OnBoardingRequestListener()
		{
			@Override
			public void onError(Exception e, OnBoardingAction action, JsonElement response)
			{
				if (host.isActive())
				{
					host.hideLoading();

					final OnBoardingLoginFragment fragment = findFragment("LoginFragment");

					if (fragment != null)
					{
						fragment.hideProgress();
						fragment.showError(e.getMessage());
					}
				}
			}

			@Override
			public void onResult(OnBoardingAction action, JsonElement response, OnBoardingAction nextAction)
			{
				final OnBoardingLoginFragment fragment = findFragment("LoginFragment");

				if (fragment != null)
				{
					fragment.hideProgress();
				}

				OnBoardingController.this.onResult(action, response, nextAction);

				HsAnalytics.trackEvent("onboarding", "log in");
			}
		};

		fragment.setListener(new LoginCallback(this, action, loginCallback));

		// This listener opens the forgot-password screen while the host is active; its other two
		// callbacks do nothing.
		fragment.setListener(new LoginFragment.LoginListener()
		{
			@Override
			public void onLoginSuccess()
			{

			}

			@Override
			public void onForgotPassword()
			{
				if (host.isActive())
				{
					showForgotPassword();
				}
			}

			@Override
			public void onChatRequired(OnBoardingAction action)
			{

			}
		});

		showFragment(fragment, "LoginFragment");
	}

	/**
	 * Clears the stored MLS credentials before showing a new credential form seeded from the
	 * response object, if there is one.
	 */
	void showMlsCredentials(OnBoardingAction action, JsonElement jsonElement)
	{
		JsonObject args = null;
		if (jsonElement != null && jsonElement.isJsonObject())
		{
			args = jsonElement.getAsJsonObject();
		}

		MlsCredentialStore.clear();

		MlsAccountFragment fragment = MlsAccountFragment.newInstance(args);

		fragment.setListener(new MlsAccountFragment.MlsAccountListener()
		{
			@Override
			public void onCredentials(String username, String password)
			{
				if (host.isActive())
				{

					final MlsAccountFragment fragment = findFragment("MlsAccountFragment");

					if (fragment != null)
					{
						fragment.hidePasswordField();
					}

					// The password is cached. On Android 6.0 (API 23) and later with a fingerprint
					// enrolled, fingerprint unlock is enabled and the cached password is
					// persisted.
					MlsCredentialStore.updateLastLogin();
					MlsCredentialStore.getInstance().setPassword(password);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						if (FingerprintHelper.isFingerprintEnrolled())
						{
							MlsCredentialStore.enableFingerPrint();
							MlsCredentialStore.persistCachedPassword();
						}
					}

					// The action receives the credentials as an object with agent and auth keys,
					// marked as user input.
					final JsonObject response = new JsonObject();
					response.add("agent", new JsonPrimitive(username));
					response.add("auth", new JsonPrimitive(password));
					dispatchEvent((OnBoardingListener) action, response, null, true);
					HsAnalytics.trackEvent("onboarding", "log in mls");
				}
			}
		});

		showFragment(fragment, "MlsAccountFragment");
	}

	/**
	 * Reuses the selection sheet found by tag or builds one, and closes its content once an MLS is
	 * picked.
	 */
	void showChooseMls(final OnBoardingAction action)
	{
		OnBoardingSelectMlsFragment fragment = findFragment("SelectMlsFragment");

		if (fragment == null)
		{
			fragment = OnBoardingSelectMlsFragment.newInstance(true);
		}

		fragment.setOnMlsSelectedListener(new SelectMlsFragment.OnMlsSelectedListener()
		{
			@Override
			public void onMlsSelected(MLS mls)
			{
				final OnBoardingSelectMlsFragment fragment = OnBoardingController.this.findFragment("SelectMlsFragment");

				if (fragment != null)
				{
					fragment.hideContent();
				}

				HsAnalytics.trackEvent("onboarding", "choose mls", mls.getMlsName());

				if (host.isActive())
				{
					// The selected MLS id is sent as a string; the analytics event fires even when
					// the host is no longer active, but the dispatch does not.
					final JsonElement response = new JsonPrimitive(String.valueOf(mls.getMlsId()));
					dispatchEvent((OnBoardingListener) action, response, null, true);
				}
			}
		});

		showFragment(fragment, "SelectMlsFragment");
	}
}
