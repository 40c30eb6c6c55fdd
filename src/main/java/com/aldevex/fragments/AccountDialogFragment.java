/*
 * Dialog built around an AccountEvent taken from its arguments that offers sign in, register or
 * dismiss. onCreate reads the event and an optional message, and createContentView inflates the
 * layout, wires the buttons and fills in the message. Sign in and register open further dialogs
 * with this fragment as their listener, so their result comes back through onAccountAction. That
 * callback posts the event on the event bus with status 1 and then closes the dialog. Dismissing
 * or cancelling posts the event with status 2, but only when its user id is 2.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.util.AccountUtils;

public class AccountDialogFragment extends BaseDialogFragment implements AccountUtils.AccountListener {

    /**
     * Set in createContentView; setupButtons does nothing while it is still null.
     */
    protected View rootView;
    public static final String TAG = AccountDialogFragment.class.getSimpleName();
    private AccountEvent event;
    private String message;

    public static AccountDialogFragment newInstance(AccountEvent event) {
        // A null message stores no "message" key, so the message text view keeps its inflated
        // text.
        return newInstanceWithMessage(event, null);
    }

    public static AccountDialogFragment newInstanceWithMessage(AccountEvent event, String message) {
        AccountDialogFragment frag = new AccountDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("eventObject",event);
        if (message != null) {
            args.putString("message", message);
        }
        frag.setArguments(args);
        // The instance is retained across activity recreation, so the event and message fields
        // survive a configuration change.
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public int getTitleResId() {
        return StringIds.accountDialogTitle;
    }

    /**
     * Leaves event unchanged when there are no arguments; the click and cancel handlers
     * dereference event, so instances are expected to come from the factory methods.
     */
    protected void readEventArgument() {
        if (getArguments() != null) {
            event = getArguments().getParcelable("eventObject");
        }
    }

    protected void readMessageArgument() {
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }
    }

    /**
     * Only an event with user id 2 is reported back, with status 2, before closing; for any other
     * id nothing is posted.
     */
    public void onDismissClicked() {
        if (event.getUserId() == 2) {
            event.setStatus(2);
            EventBusHelper.postEvent(event);
        }
        dismissDialog();
    }

    /**
     * Each button is optional in the layout, and a missing one is simply skipped.
     */
    protected void setupButtons() {
        if (rootView != null) {
            View button = rootView.findViewById(ViewIds.signInButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AccountDialogFragment.this.openSignIn();
                    }
                });
            }
            button = rootView.findViewById(ViewIds.registerButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AccountDialogFragment.this.openRegister();
                    }
                });
            }
            button = rootView.findViewById(ViewIds.dismissButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AccountDialogFragment.this.onDismissClicked();
                    }
                });
            }
        }
    }

    protected void openSignIn() {
        // This fragment is passed as the callback, so a finished sign in arrives in
        // onAccountAction.
        SignInDialogFragment dialog = SignInDialogFragment.newInstanceWithCallback(this);
        FragmentTransactions.showDialog(getFragmentManager(), dialog);
    }

    protected void openRegister() {
        RegisterDialogFragment dialog = RegisterDialogFragment.newInstance(this);
        FragmentTransactions.showDialog(getFragmentManager(), dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Mirrors onDismissClicked but does not call dismissDialog, because the dialog is already
        // being cancelled.
        if (event.getUserId() == 2) {
            event.setStatus(2);
            EventBusHelper.postEvent(event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields are read here, before any content view is built, so createContentView can
        // use message.
        readEventArgument();
        readMessageArgument();
    }

    @Override
    public void onAccountAction(boolean wasCanceled, boolean requiresCheckout) {
        // requiresCheckout is not used; for example, a cancelled sign in posts status 1 with
        // selected false.
        event.setStatus(1);
        event.setSelected(!wasCanceled);
        EventBusHelper.postEvent(event);
        dismissDialog();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupButtons runs right after inflation because it reads rootView.
        rootView = inflater.inflate(LayoutIds2.fragmentAccountDialog, container, false);
        setupButtons();
        if (message != null) {
            TextView messageTv = (TextView)rootView.findViewById(ViewIds.messageText);
            // A layout without the message view just skips the message.
            if (messageTv != null) {
                messageTv.setText(message);
            }
        }
        return rootView;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
