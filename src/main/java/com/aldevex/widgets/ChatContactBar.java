/*
 * A recipient bar that turns typed phone numbers into chat participants and shows them as chips in
 * a FlowLayout. Text typed in the BackKeyEditText is reported as a query. Committing it, through
 * Done or a focus change, builds a participant when the text is a valid phone number and hands it
 * to the ContactBarListener. Chips the user removes report their participant UUID back. Read-only
 * mode hides the input, divider and find-contact button and locks every chip.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DimenRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils2;

import java.util.Set;

public class ChatContactBar extends RelativeLayout implements BackKeyEditText.BackKeyListener, ContactChip.ChipListener {

    /**
     * Every call site checks this field for null, so the bar works without a listener.
     */
    ContactBarListener contactBarListener;
    BackKeyEditText input;
    TextView readOnlyLabel;
    FlowLayout chipContainer;

    public interface ContactBarListener {
        void onQueryChanged(CharSequence query);
        void onParticipantAdded(ChatParticipant participant);
        void onFindContact();
        void onParticipantRemoved(String participantUUID);
        void onContactBarBackPressed();
    }

    public ChatContactBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatContactBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, LayoutIds2.chatContactBar, this);

        // Setup find contact view
        ImageView findContact = (ImageView) findViewById(ViewIds.findContact);

        if (findContact != null) {
            Drawable icon = DrawableUtil.loadTintedDrawable(getContext(), DrawableIds2.findContactIcon,
                    ContextCompat.getColor(getContext(), ColorRes.chatAccent));

            findContact.setImageDrawable(icon);

            findContact.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contactBarListener != null) {
                        contactBarListener.onFindContact();
                    }

                    ViewUtils2.hideKeyboard(v);

                    HsAnalytics.trackEvent("chat", "find contact");
                }
            });
        }

        input = (BackKeyEditText) findViewById(ViewIds.contactInput);
        input.setListener(this);

        if (input != null) {
            input.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Called on both gaining and losing focus, so leaving the field with a valid
                    // number in it adds that number as a participant.
                    commitInput();
                }
            });
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A null event comes from the IME action itself. For hardware enter only the
                    // key-up commits, and the key-down is left unhandled.
                    if (event != null && event.getAction() != KeyEvent.ACTION_UP) {
                        return false;
                    }

                    commitInput();

                    return true;
                }
            });
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Not using
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (contactBarListener != null) {
                        // Get the current query string
                        String str = s.toString();

                        // Use only the text after the last comma, if any
                        int lastComma = str.lastIndexOf(",") + 1;

                        if (lastComma > 0 && lastComma < str.length()) {
                            str = str.substring(lastComma, str.length()).trim();
                        }

                        contactBarListener.onQueryChanged(str);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // no-op
                }
            });
        }

        readOnlyLabel = (TextView) findViewById(ViewIds.readOnlyLabel);
        chipContainer = (FlowLayout) findViewById(ViewIds.chipContainer);
    }

    private void addChip(ChatParticipant participant, boolean disableRemoving) {
        ContactChip chip = new ContactChip(getContext());

        chip.setChipListener(this);
        // The participant is stored as the tag so onChipRemoved can read it back from the chip
        // view.
        chip.setTag(participant);
        chip.setIsReadOnly(disableRemoving);

        // Chips show the full name, falling back to the formatted phone when the name is empty.
        String text = participant.getFullName();

        if (!TextUtils.isEmpty(text)) {
            chip.setText(text);
        } else {
            String number = participant.getFormattedPhone();

            chip.setText(number);
        }

        FlowLayout.LayoutParams layoutParams = chipContainer.generateDefaultLayoutParams();

        layoutParams.endGap = getResources().getDimensionPixelSize(DimenRes.contactChipEndGap);

        chipContainer.addView(chip, layoutParams);

        updateChipContainerVisibility();
    }

    public boolean commitInput() {
        Editable input = this.input.getText();

        if (input != null) {
            return commitSequence(input);
        }

        return false;
    }

    protected boolean commitSequence(CharSequence sequence) {
        // Returns true only when the text is a valid phone number and a listener is set. The input
        // is not cleared here.
        if (PhoneUtils.isValidPhoneNumber(sequence.toString(), true)) {
            if (contactBarListener != null) {
                String contactName = ContactLookup.lookupDisplayName(getContext(),
                        sequence.toString());
                String phoneNumber = PhoneUtils.normalizePhoneNumber(sequence.toString());
                // The normalized number is passed as the first and fifth constructor arguments and
                // the rest as empty strings. The display name comes from the contact lookup.
                ChatParticipant chatParticipant = new ChatParticipant(phoneNumber,
                        "", "", "", phoneNumber, "");
                chatParticipant.setName(contactName);

                contactBarListener.onParticipantAdded(chatParticipant);

                return true;
            }
        }

        return false;
    }

    /**
     * enterReadOnly also shows the read-only label, which setReadOnlyMode alone leaves untouched.
     */
    public void enterReadOnly() {
        input.setVisibility(GONE);
        readOnlyLabel.setVisibility(VISIBLE);

        findViewById(ViewIds.findContact).setVisibility(GONE);
        updateChipContainerVisibility();
        setReadOnlyMode(true);
    }

    public void exitReadOnly() {
        input.setVisibility(VISIBLE);
        readOnlyLabel.setVisibility(GONE);
        findViewById(ViewIds.findContact).setVisibility(VISIBLE);

        setReadOnlyMode(false);
        updateChipContainerVisibility();
    }

    public void focusInput() {
        input.requestFocus();

        ViewUtils2.showKeyboard(input);
    }

    public void moveFocusToContent() {
        // Requesting focus elsewhere takes it away from the input. Nothing happens if findViewById
        // returns null.
        View decorView = findViewById(android.R.id.content);

        if (decorView != null) {
            decorView.requestFocus();
        }
    }

    public void addParticipant(ChatParticipant contact, ChatParticipant currentUser) {
        // A fresh temp participant is built only to compare against with equals, so temp entries
        // and the current user never become chips.
        ChatParticipant tmpContact = ChatParticipant.newTempParticipant();

        if (contact != null && !contact.equals(currentUser) && !contact.equals(tmpContact)) {
            // Chips added one at a time stay removable, and the input is cleared only when a chip
            // was added.
            addChip(contact, false);

            input.setText("");
        }
    }

    public void setParticipants(Set<ChatParticipant> contacts, ChatParticipant currentUser) {
        ChatParticipant tmpContact = ChatParticipant.newTempParticipant();

        // Replaces every chip. Participants from this set are added read-only, with the same
        // filtering as addParticipant.
        chipContainer.removeAllViews();
        input.setText("");

        if (contacts != null) {
            for (ChatParticipant participant: contacts) {
                if (participant != null && !participant.equals(currentUser) && !participant.equals(tmpContact)) {
                    addChip(participant, true);
                }
            }
        }
    }

    private void updateChipContainerVisibility() {
        boolean visibility = chipContainer.getChildCount() > 0;

        chipContainer.setVisibility(visibility ? VISIBLE : GONE);
    }

    public void setContactBarListener(ContactBarListener contactBarListener) {
        this.contactBarListener = contactBarListener;
    }

    public void setReadOnlyMode(ChatConversation conversation) {
        // A conversation with an id is treated as read-only.
        setReadOnlyMode(conversation.getId() != null);
    }

    public void setReadOnlyMode(boolean readOnly) {
        if (input != null) {
            input.setVisibility(readOnly ? GONE : VISIBLE);
        }

        if (chipContainer != null) {
            int childCount = chipContainer.getChildCount();

            // Only ContactChip children are locked or unlocked; other views in the container are
            // left as they are.
            for (int z = 0; z < childCount; z++) {
                View child = chipContainer.getChildAt(z);

                if (child instanceof ContactChip) {
                    ((ContactChip) child).setIsReadOnly(readOnly);
                }
            }

            updateChipContainerVisibility();
        }

        View line = findViewById(ViewIds.inputDivider);

        if (line != null) {
            line.setVisibility(readOnly ? GONE : VISIBLE);
        }

        View findContact = findViewById(ViewIds.findContact);

        if (findContact != null) {
            findContact.setVisibility(readOnly ? GONE : VISIBLE);
        }
    }

    /**
     * {@link BackKeyEditText.BackKeyListener} implementation.
     */
    @Override
    public void onBackKey() {
        // BackKeyEditText calls this on the key-up of BACK, which it consumes itself. The listener
        // is told first, and focus then leaves the input.
        if (contactBarListener != null) {
            contactBarListener.onContactBarBackPressed();
        }

        // Move focus away from the input
        moveFocusToContent();
    }

    /**
     * {@link ContactChip.ChipListener} implementation.
     */
    @Override
    public void onChipRemoved(ContactChip chip) {
        ChatParticipant contact = (ChatParticipant) chip.getTag();

        // Chips without a participant tag are left in place.
        if (contact != null) {
            removeChip(chip, contact);
        }
    }

    private void removeChip(ContactChip chip, ChatParticipant contact) {
        if (chipContainer != null) {
            chipContainer.removeView(chip);

            updateChipContainerVisibility();
        }

        if (contactBarListener != null) {
            // Only the UUID is passed, so the listener identifies the removed participant by it.
            contactBarListener.onParticipantRemoved(contact.getUuid());
        }
    }
}
