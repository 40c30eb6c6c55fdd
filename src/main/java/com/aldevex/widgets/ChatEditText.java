/*
 * A message entry row combining an ActionEditText, a send button and an expand toggle. Both the
 * IME send action and the send button go through submit, which hands the text to the
 * ChatEditTextListener. The expand toggle flips the expanded flag, recolors the send button, swaps
 * the toggle's icon and notifies the listener when collapsing. setKeyboardType maps onboarding
 * keyboard types to input types, with an optional password variation.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.chat.on_boarding.models.OnBoardingUserInput;

/**
 * A custom widget for entering chat messages, with a send button and an expand toggle.
 */
public class ChatEditText extends LinearLayout {
    ActionEditText input;
    ChatEditTextListener listener;

    /**
     * While expanded, submit sends even empty text. The flag changes only through setExpanded.
     */
    boolean expanded = false;

    public interface ChatEditTextListener {
        void sendInput(CharSequence text, boolean collapse);
        void onCollapse();
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, LayoutIds2.chatEditText, this);

        input = (ActionEditText) findViewById(ViewIds.messageInput);

        if (input != null) {
            // Send is set as the IME action, and ActionEditText keeps it visible by clearing the
            // no-enter-action flag.
            input.setImeOptions(EditorInfo.IME_ACTION_SEND);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A null event means the IME send action fired; for key events only the key-up
                    // submits.
                    if (event != null && event.getAction() != KeyEvent.ACTION_UP) {
                        return false;
                    }

                    submit(v);

                    return true;
                }
            });
        }

        View sendButton = findViewById(ViewIds.sendButton);

        if (sendButton != null) {
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit(input);
                }
            });
        }

        View expandButton = findViewById(ViewIds.expandButton);

        if (expandButton != null) {
            expandButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener hears onCollapse before the state flips, and only when going
                    // from expanded to collapsed.
                    if (expanded && listener != null) {
                        listener.onCollapse();
                    }

                    setExpanded(!expanded);
                }
            });
        }
    }

    public void hideExpandButton() {
        View expandButton = findViewById(ViewIds.expandButton);

        expandButton.setVisibility(GONE);
    }

    void submit(TextView v) {
        if (v != null) {
            CharSequence message = v.getText();

            // Empty text is dropped only in the collapsed state. The listener always receives
            // collapse true, and the input is not cleared here.
            if (TextUtils.isEmpty(message) && !expanded) {
                return;
            }

            if (listener != null) {
                listener.sendInput(message, true);
            }
        }
    }

    public void setKeyboardType(OnBoardingUserInput.KeyboardType keyboardType, boolean obscure) {
        // obscure adds a password variation for NAME, NUMBER and STANDARD; EMAIL and PHONE ignore
        // it. Each call replaces the whole input type, so earlier flags do not carry over.
        switch (keyboardType) {
            case EMAIL:
                input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                        InputType.TYPE_CLASS_TEXT);
                break;
            case NAME:
                if (obscure) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
                break;
            case NUMBER:
                if (obscure) {
                    input.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                } else {
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                break;
            case PHONE:
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case STANDARD:
                if (obscure) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;
            default:
                break;
        }
    }

    public boolean isValidationEnabled() {
        return true;
    }

    public void setValidation(String validation) {

    }

    public void setExpanded(boolean expanded) {
        // Both views are looked up on each call and used without null checks, so the layout must
        // contain them.
        TextView sendButton = (TextView) findViewById(ViewIds.sendButton);
        ImageView expandButton = (ImageView) findViewById(ViewIds.expandButton);

        this.expanded = expanded;

        // The send button's text color and the toggle icon both follow the new state.
        if (expanded) {
            sendButton.setTextColor(ContextCompat.getColor(getContext(), ColorRes.chatAccent));

            Drawable expandedDrawable = AppCompatResources.getDrawable(getContext(),
                    DrawableIds2.expandedIcon);

            // Below API 21 the expanded icon is tinted with a color filter; on newer versions it
            // is drawn as loaded.
            if (expandedDrawable != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                expandedDrawable.setColorFilter(ContextCompat.getColor(getContext(),
                                ColorRes.chatAccent),
                        PorterDuff.Mode.SRC_IN);
            }

            expandButton.setImageDrawable(expandedDrawable);
        } else {
            sendButton.setTextColor(ContextCompat.getColor(getContext(),
                    ColorRes.chatInactive));
            expandButton.setImageDrawable(AppCompatResources.getDrawable(getContext(),
                    DrawableIds2.collapsedIcon));
        }
    }

    public CharSequence getMessage() {
        // Returns null when the layout has no message input, otherwise the input's current
        // Editable.
        if (input == null) {
            return null;
        }

        return input.getText();
    }

    public void setChatEditTextListener(ChatEditTextListener listener) {
        this.listener = listener;
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    /**
     * Focus listeners go to the inner input instead of this layout, and are dropped when the input
     * is missing.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        if (input != null) {
            input.setOnFocusChangeListener(l);
        }
    }

    public void setText(CharSequence text) {
        input.setText(text);
    }
}
