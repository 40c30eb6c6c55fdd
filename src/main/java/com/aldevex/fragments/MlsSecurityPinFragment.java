/*
 * Runs a dialog that either sets up a four-digit security PIN or checks an existing one, driven by
 * a single int state held in fragmentState. Four one-character boxes share TextWatchers from
 * createPinWatcher, which count entered characters in enteredCount. When the count reaches four,
 * the current state decides whether to keep the PIN for confirmation, store it, or check it
 * through MlsCredentialStore. setState swaps the visible views and records the new state, and
 * buttons, back presses and the watchers all move between states through it. The state, the first
 * PIN and the failure count survive recreation in the saved-instance bundle, and the outcome goes
 * to the LoginListener before the dialog dismisses.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.login.LoginListener;
import com.aldevex.login.crypto.MlsCredentialStore;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;

public class MlsSecurityPinFragment extends BaseDialogFragment {

    public final static String TAG = MlsSecurityPinFragment.class.getSimpleName();
    /**
     * Bundle keys for the three values that onSaveInstanceState writes and onCreate reads back.
     */
    private final static String STATE_FRAG_STATE = "fragmentState";
    private final static String STATE_PIN = "pinToMatch";
    private final static String STATE_COUNT = "incorrectAttemptCount";

    /**
     * State codes run from 0 to 5 in this order; setState sends any value it does not match,
     * STATE_ENTER_PIN (5) included, to the enter-PIN view.
     */
    private final static int STATE_INTRO = 0;
    private final static int STATE_CREATE = STATE_INTRO + 1;
    private final static int STATE_CONFIRM = STATE_CREATE + 1;
    private final static int STATE_LOCKED = STATE_CONFIRM + 1;
    private final static int STATE_SUCCESS = STATE_LOCKED + 1;
    private final static int STATE_ENTER_PIN = STATE_SUCCESS + 1;

    /**
     * Failed checks allowed in the enter-PIN state; the fifth wrong PIN ends entry instead of
     * offering another try.
     */
    private final static int MAX_INCORRECT_COUNT = 5;

    /**
     * Always turns on alert-dialog mode and attaches the listener; a non-null listener makes
     * onCreate start in STATE_ENTER_PIN rather than at the intro.
     */
    public static MlsSecurityPinFragment newInstance(LoginListener listener) {
        MlsSecurityPinFragment retVal = new MlsSecurityPinFragment();
        retVal.setAlertDialogMode(true);
        retVal.setListener(listener);
        return retVal;
    }

    private EditText pinBox1;
    private EditText pinBox2;
    private EditText pinBox3;
    private EditText pinBox4;

    private View rootView;

    /**
     * fragmentState is the current state code, pinToMatch the first PIN typed while creating,
     * incorrectAttempts the failures so far, and enteredCount the non-empty text changes seen in
     * the boxes since the last clear.
     */
    int fragmentState;
    String pinToMatch;
    int incorrectAttempts;
    int enteredCount;
    private LoginListener listener;

    @Override
    public int getTitleResId() {
        return StringIds.pin_enter_title;
    }

    /**
     * The show method runs first and fragmentState is updated after it; the watchers read
     * fragmentState on the next text change to choose what to do.
     */
    void setState(int state) {
        if (state == STATE_INTRO) {
            showIntroState();
        } else if (state == STATE_CREATE) {
            showCreateState();
        } else if (state == STATE_CONFIRM) {
            showConfirmState();
        } else if (state == STATE_SUCCESS) {
            showSuccessState();
        } else if (state == STATE_LOCKED) {
            showLockedState();
        } else {
            showEnterPinState();
        }

        fragmentState = state;
    }

    /**
     * Clears the boxes from last to first. Each setText fires that box's watcher, which can lower
     * enteredCount, so the count is set to zero only after all four are cleared. Focus then goes
     * back to the first box.
     */
    void clearPinFields() {
        if (pinBox4 != null) pinBox4.setText("");
        if (pinBox3 != null) pinBox3.setText("");
        if (pinBox2 != null) pinBox2.setText("");
        if (pinBox1 != null) {
            pinBox1.setText("");
            pinBox1.requestFocus();
        }
        enteredCount = 0;
    }

    /**
     * Builds the watcher for one box. currentView carries the one-time Boolean tag, and nextView
     * gets the keyboard once this box has a character; it is null for the last box. All four
     * watchers share enteredCount, fragmentState and pinToMatch.
     */
    TextWatcher createPinWatcher(final View currentView, final View nextView) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty change counts one entry. For example, typing 1, 2, 3 and 4 across
                // the boxes takes enteredCount to 1, 2, 3 and 4, and the fourth change runs the
                // state switch below.
                if (!TextUtils.isEmpty(s)) {
                    enteredCount++;

                    if (nextView != null) {
                        ViewUtils.toggleKeyboard(getActivity(), nextView, true);
                    }

                    // The test uses >= 4, so it fires on any non-empty change while the count is
                    // four or more, not only on the fourth.
                    if (enteredCount >= 4) {
                        switch (fragmentState) {
                            case STATE_CREATE: {
                                // Keeps the first PIN; setState then clears the boxes, which
                                // resets enteredCount for the confirmation round.
                                pinToMatch = getEnteredPin();
                                setState(STATE_CONFIRM);
                            }

                            break;

                            case STATE_CONFIRM: {
                                String confirmPin = getEnteredPin();
                                // On a match the PIN is stored and persistCachedPassword is
                                // called; its result picks the success view or the locked view.
                                if (confirmPin.equals(pinToMatch)) {
                                    MlsCredentialStore.setSecurityPinInactive(true);
                                    MlsCredentialStore.setSecurityPin(confirmPin);
                                    if (MlsCredentialStore.persistCachedPassword()) {
                                        setState(STATE_SUCCESS);
                                    } else {
                                        // persisting failed: show the locked view and clear the stored PIN
                                        setState(STATE_LOCKED);
                                        MlsCredentialStore.clearSecurityPin();
                                    }
                                } else {
                                    // On a mismatch only the boxes are cleared, and pinToMatch
                                    // stays, so the second entry can be retried without creating
                                    // the PIN again.
                                    clearPinFields();
                                    showError("PIN Doesn't Match");
                                }
                            }

                            break;

                            case STATE_ENTER_PIN: {
                                // isPinCorrect joins the four boxes and asks MlsCredentialStore to
                                // check them; on success updateLastLogin is called and entry
                                // finishes with onLoginFinished.
                                if (isPinCorrect()) {
                                    MlsCredentialStore.updateLastLogin();
                                    completePinEntry();
                                } else {
                                    // Example: with 3 earlier failures, a wrong PIN makes 4, which
                                    // is below 5, so the boxes clear and one attempt is shown as
                                    // left. The next wrong PIN makes 5, which calls
                                    // setSecurityPinInactive(false) and then abortPinEntry.
                                    incorrectAttempts++;

                                    if (incorrectAttempts < MAX_INCORRECT_COUNT) {
                                        clearPinFields();
                                        showRemainingAttempts();
                                    } else {
                                        MlsCredentialStore.setSecurityPinInactive(false);
                                        abortPinEntry();
                                    }
                                }
                            }

                            break;
                        }
                    }

                    // Any non-empty change clears this box's one-time tag if it is still set.
                    consumeDeleteFlag();
                } else if (enteredCount > 0) {
                    if (consumeDeleteFlag()) {
                        // the one-time flag was consumed; do not decrement the entered count
                        return;
                    }
                    enteredCount--;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }

            // clears the one-time flag kept in the view's tag and reports whether it was set
            private boolean consumeDeleteFlag() {
                final Object tag = currentView != null ? currentView.getTag() : null;
                if (tag != null && tag instanceof Boolean && (Boolean) tag) {
                    currentView.setTag(null);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Joins the four boxes in order; a missing box adds nothing, so the result can be shorter than
     * four characters.
     */
    String getEnteredPin() {
        StringBuilder builder = new StringBuilder();

        builder.append(getTextOf(pinBox1));
        builder.append(getTextOf(pinBox2));
        builder.append(getTextOf(pinBox3));
        builder.append(getTextOf(pinBox4));

        return builder.toString();
    }

    String getTextOf(View view) {
        if (view != null && view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }

        return "";
    }

    /**
     * Does nothing once the fragment is detached from its activity. Confirming clears the stored
     * PIN and reports failure through abortPinEntry; the negative button only closes the alert.
     */
    void showCancelConfirmation() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(StringIds.pin_reset_title);
            builder.setMessage(StringIds.pin_reset_message);
            builder.setPositiveButton(StringIds.pin_reset_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MlsCredentialStore.clearSecurityPin();
                    abortPinEntry();
                }
            });
            builder.setNegativeButton(StringIds.cancel, null);
            builder.create().show();
        }
    }

    /**
     * Reports onLoginStarted and stores the current failure count, which onCreate reads for the
     * next dialog. The skip button, back in the enter-PIN state and dialog cancel all lead here.
     */
    void cancelPinEntry() {
        if (listener != null) {
            listener.onLoginStarted();
        }
        MlsCredentialStore.setSecurityPinFailures(incorrectAttempts);
        dismiss();
    }

    /**
     * Reports onLoginFailed and dismisses without writing the failure count.
     */
    void abortPinEntry() {
        if (listener != null) {
            listener.onLoginFailed();
        }
        dismiss();
    }

    /**
     * Reports onLoginFinished and resets the stored failure count to zero.
     */
    void completePinEntry() {
        if (listener != null) {
            listener.onLoginFinished();
        }
        MlsCredentialStore.setSecurityPinFailures(0);
        dismiss();
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Needs rootView and a pin_fields container to exist. Disabled boxes show their position as a
     * hint: the child at index 0 gets "1" and the one at index 3 gets "4". Enabling the boxes
     * removes the hints.
     */
    void setPinFieldsEnabled(boolean enabled) {
        ViewGroup container = (ViewGroup) rootView.findViewById(ViewIds.pin_fields);

        for (int i = 0; i < container.getChildCount(); i++) {
            View childView = container.getChildAt(i);
            if (childView != null && childView instanceof EditText) {
                EditText editText = (EditText) childView;
                editText.setEnabled(enabled);
                editText.setFocusable(enabled);
                editText.setFocusableInTouchMode(enabled);
                editText.setHint(!enabled ? String.valueOf(i + 1) : "");
            }
        }
    }

    /**
     * Same views as the create state, but it keeps pinToMatch and leaves the boxes' enabled state
     * as it is; only the boxes are cleared for the second entry.
     */
    void showConfirmState() {
        setViewVisible(ViewIds.pin_setup_header, true);
        setViewVisible(ViewIds.pin_create_button, false);
        setViewVisible(ViewIds.pin_skip_button, false);
        setViewVisible(android.R.id.text1, false);
        setViewVisible(android.R.id.text2, true);
        setViewVisible(ViewIds.pin_error, false);
        setDialogTitle(getString(StringIds.pin_confirm_title));
        clearPinFields();
        if (pinBox1 != null) {
            ViewUtils2.showKeyboard(pinBox1);
        }
    }

    void showCreateState() {
        setViewVisible(ViewIds.pin_setup_header, true);
        setViewVisible(ViewIds.pin_create_button, false);
        setViewVisible(ViewIds.pin_skip_button, false);
        setViewVisible(android.R.id.text1, false);
        setViewVisible(android.R.id.text2, true);
        setViewVisible(ViewIds.pin_error, false);
        setDialogTitle(getString(StringIds.pin_create_title));
        // Drops any earlier first entry, so a new PIN must be typed and then confirmed.
        pinToMatch = null;
        setPinFieldsEnabled(true);
        clearPinFields();
        if (pinBox1 != null) ViewUtils2.showKeyboard(pinBox1);
    }

    /**
     * Shows the create and skip buttons with the boxes disabled and numbered; typing cannot start
     * until the create button moves to STATE_CREATE.
     */
    void showIntroState() {
        setViewVisible(ViewIds.pin_setup_header, true);
        setViewVisible(ViewIds.pin_create_button, true);
        setViewVisible(ViewIds.pin_skip_button, true);
        setViewVisible(android.R.id.text1, true);
        setViewVisible(android.R.id.text2, false);
        setViewVisible(ViewIds.pin_error, false);
        setDialogTitle(getString(StringIds.pin_create_title));
        setPinFieldsEnabled(false);
        clearPinFields();
    }

    /**
     * Attaches an error watcher to the label and all four boxes before setting the message;
     * nothing happens if the layout has no pin_error view.
     */
    void showError(String message) {
        TextView errorLabel = (TextView) rootView.findViewById(ViewIds.pin_error);
        if (errorLabel != null) {
            ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorLabel, pinBox1, pinBox2, pinBox3, pinBox4);
            ViewUtils.setErrorMessage(message, errorLabel);
        }
    }

    void showSuccessState() {
        setViewVisible(ViewIds.pin_success, true);
        setViewVisible(ViewIds.pin_setup_header, false);
        setViewVisible(ViewIds.pin_fields, false);
        setDialogTitle("");
    }

    /**
     * Example: 2 failures leave 5 - 2 = 3 and show "Incorrect PIN. 3 Remaining Attempts"; at 4
     * failures the plural s is dropped.
     */
    void showRemainingAttempts() {
        int remaining = MAX_INCORRECT_COUNT - incorrectAttempts;
        showError("Incorrect PIN. " + remaining + " Remaining Attempt" + (remaining == 1 ? "" : "s"));
    }


    void showLockedState() {
        setViewVisible(ViewIds.pin_locked, true);
        setViewVisible(ViewIds.pin_setup_header, false);
        setViewVisible(ViewIds.pin_fields, false);
        setDialogTitle("");
    }

    /**
     * Unlike the setup states, this one does not clear the boxes, and it shows the forgot button.
     */
    void showEnterPinState() {
        setViewVisible(ViewIds.pin_setup_header, false);
        setViewVisible(ViewIds.pin_forgot_button, true);
        setDialogTitle(getString(StringIds.pin_enter_title));
        setPinFieldsEnabled(true);
        if (pinBox1 != null) ViewUtils2.showKeyboard(pinBox1);
    }

    /**
     * A missing root or view is ignored; hidden views use GONE, so they take no layout space.
     */
    void setViewVisible(int viewId, boolean visible) {
        if (rootView != null) {
            View incomingView = rootView.findViewById(viewId);
            if (incomingView != null) {
                incomingView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    boolean isPinCorrect() {
        return MlsCredentialStore.checkSecurityPin(getEnteredPin());
    }

    /**
     * Back steps from CONFIRM to CREATE to INTRO and cancels entry in the enter-PIN state; in
     * every other state it returns false.
     */
    @Override
    public boolean onBackPressed() {
        if (STATE_ENTER_PIN == fragmentState) {
            cancelPinEntry();
            return true;
        } else if (STATE_CONFIRM == fragmentState) {
            setState(STATE_CREATE);
            return true;
        } else if (STATE_CREATE == fragmentState) {
            setState(STATE_INTRO);
            return true;
        }

        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // a cancelled dialog is handled like the cancel button
        cancelPinEntry();
    }

    /**
     * A restored bundle takes priority over the defaults. Otherwise, no listener starts setup at
     * the intro and a listener starts PIN entry, and the failure count is read from the store.
     * Only the entry state turns on soft-input adjust.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            fragmentState = savedInstanceState.getInt(STATE_FRAG_STATE);
            pinToMatch = savedInstanceState.getString(STATE_PIN);
            incorrectAttempts = savedInstanceState.getInt(STATE_COUNT);
        } else {
            fragmentState = listener == null ? STATE_INTRO : STATE_ENTER_PIN;
            incorrectAttempts = MlsCredentialStore.getSecurityPinFailures();
            if (fragmentState == STATE_ENTER_PIN) {
                setSoftInputAdjust(true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_FRAG_STATE, fragmentState);
        outState.putString(STATE_PIN, pinToMatch);
        outState.putInt(STATE_COUNT, incorrectAttempts);
    }

    /**
     * All views are found and wired before setState(fragmentState) applies the current state, so
     * the show methods can find them.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Boolean TRUE = Boolean.TRUE;

        rootView = inflater.inflate(LayoutIds2.fragment_mls_security_pin, container, false);

        if (rootView != null) {
            pinBox1 = (EditText) rootView.findViewById(ViewIds.pin_box_1);
            pinBox2 = (EditText) rootView.findViewById(ViewIds.pin_box_2);
            pinBox3 = (EditText) rootView.findViewById(ViewIds.pin_box_3);
            pinBox4 = (EditText) rootView.findViewById(ViewIds.pin_box_4);

            if (pinBox1 != null) {
                // Each box starts with a TRUE tag that its watcher clears on the first non-empty
                // change; while the tag is set, emptying that box leaves enteredCount unchanged.
                pinBox1.setTag(TRUE);
                // Each watcher moves the keyboard to the next box; the last box has no next box.
                pinBox1.addTextChangedListener(createPinWatcher(pinBox1, pinBox2));
            }

            if (pinBox2 != null) {
                pinBox2.setTag(TRUE);
                pinBox2.addTextChangedListener(createPinWatcher(pinBox2, pinBox3));
            }

            if (pinBox3 != null) {
                pinBox3.setTag(TRUE);
                pinBox3.addTextChangedListener(createPinWatcher(pinBox3, pinBox4));
            }

            if (pinBox4 != null) {
                pinBox4.setTag(TRUE);
                pinBox4.addTextChangedListener(createPinWatcher(pinBox4, null));
            }

            View createButton = rootView.findViewById(ViewIds.pin_create_button);
            if (createButton != null) {
                createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setState(STATE_CREATE);
                    }
                });
            }

            View cancelButton = rootView.findViewById(ViewIds.pin_skip_button);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelPinEntry();
                    }
                });
            }

            View doneButton = rootView.findViewById(android.R.id.closeButton);
            if (doneButton != null) {
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        completePinEntry();
                    }
                });
            }

            // button1 ends entry as a failure through onLoginFailed.
            View cancelButton2 = rootView.findViewById(android.R.id.button1);
            if (cancelButton2 != null) {
                cancelButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        abortPinEntry();
                    }
                });
            }

            View entryCancelButton = rootView.findViewById(ViewIds.pin_forgot_button);
            if (entryCancelButton != null) {
                entryCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCancelConfirmation();
                    }
                });
            }

            // Shows the remaining-attempts error up front when earlier failures were stored or
            // restored.
            if (incorrectAttempts > 0) {
                showRemainingAttempts();
            }

            setState(fragmentState);
        }

        return rootView;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
