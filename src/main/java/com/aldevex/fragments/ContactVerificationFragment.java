/*
 * Walks a list of chat participants one at a time and asks the user to name or reject the first
 * one that cannot be accepted automatically. In plain mode a participant passes if it already has
 * a full name; in server-check mode it is matched by name against the supplied verification
 * statuses. Participants that pass, are named or are rejected all move from the pending list to
 * the verified list. When none remain pending, the target fragment receives the verified list
 * through VerificationCallback. Each button press fades the dialog out, advances to the next
 * participant and slides the dialog back in.
 */
package com.aldevex.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.branding.AgentUtils;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.ProgressButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactVerificationFragment extends BaseDialogFragment {
    public static final String TAG = ContactVerificationFragment.class.getSimpleName();

    /**
     * Receives every processed participant, including rejected ones. refresh is true in
     * server-check mode or when the last button pressed was reject.
     */
    public interface VerificationCallback {
        void onVerificationComplete(List<ChatParticipant> participants, boolean refresh);
    }

    View rootView;
    /**
     * The participant at index 0 is the one currently on screen; every path that handles it
     * removes it from here.
     */
    List<ChatParticipant> pendingParticipants;
    List<ChatParticipant> verifiedParticipants;
    List<ContactVerification> contactVerifications;
    VerificationCallback targetListener;
    /**
     * Set by each button press, so it records only the most recent choice, not whether any
     * participant was rejected.
     */
    boolean rejected;
    boolean serverCheck;

    /**
     * The target must be both a Fragment and a VerificationCallback, because onCreate casts the
     * target fragment to the callback.
     */
    public static <F extends Fragment & VerificationCallback> ContactVerificationFragment newInstance(List<ChatParticipant> participants, F target) {
        ContactVerificationFragment fragment = new ContactVerificationFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("participants", new ArrayList<ChatParticipant>(participants));
        args.putBoolean("serverCheck", false);
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    public static <F extends Fragment & VerificationCallback> ContactVerificationFragment newInstanceWithServerCheck(List<ChatParticipant> participants,
                                                                                                                    List<ContactVerification> contactVerifications, F target) {
        ContactVerificationFragment fragment = new ContactVerificationFragment();
        Bundle args = new Bundle();
        args.putBoolean("serverCheck", true);
        args.putParcelableArrayList("participants", new ArrayList<ChatParticipant>(participants));
        // The key is read back in onCreate with the same spelling; plain mode never stores it, so
        // contactVerifications is null there and is only read when serverCheck is true.
        args.putParcelableArrayList("contactVerfication", new ArrayList<ContactVerification>(contactVerifications));
        fragment.setArguments(args);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    /**
     * Fades the window out over 100 ms; when the fade ends it restores alpha and advances. If
     * nothing is left to show, the set is cancelled so the 100 ms slide in from the right edge is
     * skipped. Without a dialog it returns before advancing.
     */
    void animateDismiss() {
        if (getDialog() == null) {
            return;
        }

        if (getDialog().getWindow() != null) {
            final View decorView = getDialog().getWindow().getDecorView();
            final AnimatorSet animatorSet = new AnimatorSet();

            Animator animator1 = ObjectAnimator.ofFloat(decorView, "alpha", 1.0f, 0.0f).setDuration(100);
            animator1.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    decorView.setAlpha(1.0f);

                    if (!showNextParticipant()) {
                        animatorSet.cancel();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });

            Animator animator2 = ObjectAnimator.ofFloat(decorView, "translationX", decorView.getWidth(), 0.0f).setDuration(100);

            animatorSet.playSequentially(
                    animator1,
                    animator2
            );

            animatorSet.start();
        }
    }

    /**
     * Only participants that already have a full name are accepted; the rest stay pending for the
     * user.
     */
    ContactVerification.VerificationStatus checkParticipant(ChatParticipant participant) {
        if (participant.hasFullName()) {
            moveToVerified(participant);
            return ContactVerification.VerificationStatus.OK;
        } else {
            return ContactVerification.VerificationStatus.REJECT;
        }
    }

    /**
     * Local users and names with no entry both count as OK; otherwise the first entry whose full
     * name matches exactly decides. A non-OK status leaves the participant pending.
     */
    ContactVerification.VerificationStatus checkVerificationList(ChatParticipant participant) {
        ContactVerification.VerificationStatus result = null;
        String name = participant.getFullName();
        if (!participant.isLocalUser()) {
            for (ContactVerification verification : contactVerifications) {
                if (name.equals(verification.getFullName())) {
                    result = verification.getStatus();
                    break;
                }
            }
        }

        if (result == null) {
            result = ContactVerification.VerificationStatus.OK;
        }

        if (result == ContactVerification.VerificationStatus.OK) {
            moveToVerified(participant);
        }
        return result;
    }

    void moveToVerified(ChatParticipant participant) {
        pendingParticipants.remove(participant);
        verifiedParticipants.add(participant);
    }

    boolean showNextParticipant() {
        ContactVerification.VerificationStatus result = ContactVerification.VerificationStatus.OK;
        // Auto-accepts from the head of the list until one is not OK. Each OK result removes the
        // head, so index 0 moves forward and the loop ends.
        while (pendingParticipants.size() > 0 && result == ContactVerification.VerificationStatus.OK) {
            if (!serverCheck) {
                result = checkParticipant(pendingParticipants.get(0));
            } else {
                result = checkVerificationList(pendingParticipants.get(0));
            }
        }

        // With nobody left, the submit button shows a loading state and the callback fires. This
        // can happen straight from createContentView if every participant passes automatically.
        if (pendingParticipants.size() == 0) {
            if (targetListener != null) {
                ViewUtils2.hideKeyboard(rootView);
                ProgressButton progressButton = (ProgressButton)rootView.findViewById(ViewIds.submitButton);
                progressButton.setIsLoading(true);
                progressButton.setText(getStringIfAttached(StringIds.verifyingText));
                targetListener.onVerificationComplete(verifiedParticipants, serverCheck || rejected);
            }

            return false;
        }

        // The prompt shows the phone number followed by "?".
        ChatParticipant participant = pendingParticipants.get(0);
        ((TextView)rootView.findViewById(ViewIds.verificationPrompt)).setText(String.format("%s?", participant.getFormattedPhone()));

        final EditText errorText = (EditText)rootView.findViewById(ViewIds.verificationInput);
        // A VERIFY status pre-fills the input with the name on record, which also runs the text
        // watcher and can enable submit at once.
        if (result == ContactVerification.VerificationStatus.VERIFY) {
            errorText.setText(participant.getFullName());
        } else {
            errorText.setText("");
        }

        TextView instructionText = (TextView) rootView.findViewById(ViewIds.instructionText);
        if(serverCheck){
            if(result == ContactVerification.VerificationStatus.VERIFY)
                instructionText.setText(StringIds.confirmText);
            else
                instructionText.setText(StringIds.rejectInstructionText);
        }
        else{
            instructionText.setText(StringIds.rejectInstructionDefault);
        }

        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        targetListener = (VerificationCallback) getTargetFragment();
        serverCheck = args.getBoolean("serverCheck");
        pendingParticipants = args.getParcelableArrayList("participants");
        contactVerifications = args.getParcelableArrayList("contactVerfication");
        verifiedParticipants = new ArrayList<ChatParticipant>();

        // Not cancelable, so the dialog can end only by working through every participant.
        setCancelable(false);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.contactVerificationLayout, container, false);

        if (rootView != null) {
            final EditText errorText = (EditText)rootView.findViewById(ViewIds.verificationInput);

            final ProgressButton progressButton = (ProgressButton)rootView.findViewById(ViewIds.submitButton);
            progressButton.setEnabled(false);
            progressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submit stores the typed text as the participant's name and marks it as a
                    // local user before accepting it.
                    if (pendingParticipants.size() > 0) {
                        rejected = false;
                        String fullName = errorText.getEditableText().toString();
                        ChatParticipant participant = pendingParticipants.get(0);
                        participant.setName(fullName);
                        participant.setLocalUser(true);
                        moveToVerified(participant);
                    }

                    errorText.setText("");
                    animateDismiss();
                }
            });

            Button rejectButton = (Button)rootView.findViewById(ViewIds.rejectButton);
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reject still moves the participant to the verified list, but marks it as not
                    // a local user.
                    if (pendingParticipants.size() > 0) {
                        rejected = true;
                        ChatParticipant participant = pendingParticipants.get(0);
                        participant.setLocalUser(false);
                        moveToVerified(participant);
                    }

                    errorText.setText("");
                    animateDismiss();
                }
            });

            errorText.addTextChangedListener(new TextWatcher() {

                // Submitting requires at least two words
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString().trim();
                    // Trimmed length must be at least 4 and contain a space: "Al B" enables
                    // submit, "Alan" does not.
                    progressButton.setEnabled(str.length() >= 4 && str.contains(" "));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            TextView headerText = (TextView)rootView.findViewById(ViewIds.headerText);
            if(AgentUtils.isAgentRole()) {
                headerText.setText(StringIds.agentHeaderText);
            }else{
                headerText.setText(StringIds.defaultHeaderText);
            }

            // Picks the first participant to show, or finishes immediately if all of them pass.
            showNextParticipant();
        }

        return rootView;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getPhoneStyle() {
        return -9999;
    }

    @Override
    public int getTabletStyle() {
        return -9999;
    }
}
