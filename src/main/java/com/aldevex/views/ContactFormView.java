/*
 * Contact form with name, email and message inputs plus submit and cancel buttons, inflated from a
 * layout into this RelativeLayout. Submitting runs validation, and only when it passes and a
 * listener has been set are the three field texts handed to ContactFormListener.onSubmit.
 * Cancelling empties the fields. Title and subtitle text can be set from outside after
 * construction.
 */
package com.aldevex.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.ViewUtils;

public class ContactFormView extends RelativeLayout
{
    private TextInputLayout emailLayout;
    private ContactFormListener listener;
    private TextInputLayout messageLayout;
    private TextInputLayout nameLayout;

    public ContactFormView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        init(context);
    }

    private void clearField(TextInputLayout layout)
    {
        if (layout != null)
        {
            EditText edit = layout.getEditText();
            if (edit != null)
            {
                edit.setText("");
            }
        }
    }

    /**
     * Returns an empty string rather than null when the layout or its edit text is missing, so
     * validation and onSubmit always receive a string.
     */
    private String getFieldText(TextInputLayout layout)
    {
        if (layout != null)
        {
            EditText edit = layout.getEditText();
            if (edit != null)
            {
                return edit.getText().toString();
            }
        }

        return "";
    }

    private void init(Context context)
    {
        inflate(context, LayoutIds2.contact_form_second, this);

        // In the layout editor preview only the inflated layout is shown; field lookups and click
        // wiring are skipped.
        if (isInEditMode()) return;

        nameLayout = findViewById(ViewIds.full_name);
        emailLayout = findViewById(ViewIds.email_address);
        messageLayout = findViewById(ViewIds.message);

        View button = findViewById(ViewIds.submit);
        if (button != null)
        {
            button.setOnClickListener(new OnClickListener()
            {
                public void onClick(View view)
                {
                    // Without a listener a valid submission does nothing, and the fields are not
                    // cleared after a submit.
                    if (validate())
                    {
                        if (listener != null)
                        {
                            listener.onSubmit(getFieldText(nameLayout), getFieldText(emailLayout), getFieldText(messageLayout));
                        }
                    }
                }
            });
        }

        button = findViewById(ViewIds.cancel);
        if (button != null)
        {
            button.setOnClickListener(new OnClickListener()
            {
                public void onClick(View view)
                {
                    clearForm();
                }
            });
        }
    }

    /**
     * Checks the email first and stops at the first failure, so an empty message is reported only
     * once the email passes. A field that passes has its error display turned off, which clears
     * any earlier error. The name field is never checked, and a missing layout counts as valid.
     */
    private boolean validate()
    {
        if (emailLayout != null)
        {
            if (!EmailValidator.isValidEmail(getFieldText(emailLayout)))
            {
                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Email, emailLayout);
                emailLayout.setError("Please enter a valid email address");

                return false;
            }
            else
            {
                emailLayout.setErrorEnabled(false);
            }
        }

        if (messageLayout != null)
        {
            if (TextUtils.isEmpty(getFieldText(messageLayout)))
            {
                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, messageLayout);
                messageLayout.setError("Please ask us a question");

                return false;
            }
            else
            {
                messageLayout.setErrorEnabled(false);
            }
        }

        return true;
    }

    /**
     * Empties the text only; it does not call setError or setErrorEnabled on any field.
     */
    public void clearForm()
    {
        clearField(emailLayout);
        clearField(messageLayout);
        clearField(nameLayout);
    }

    public void setTitleAndSubtitle(String title, String subTitle)
    {
        TextView text = findViewById(ViewIds.title);
        if (text != null)
        {
            text.setText(title);
        }

        text = findViewById(ViewIds.subtitle);
        if (text != null)
        {
            text.setText(subTitle);
        }
    }

    public void setSubtitle(String subtitle)
    {
        TextView text = findViewById(ViewIds.subtitle);
        if (text != null)
        {
            text.setText(subtitle);
        }
    }

    /**
     * Set through setContactFormListener. Only one listener is held, and a later call replaces the
     * earlier one.
     */
    public interface ContactFormListener
    {
        public void onSubmit(String name, String email, String message);
    }

    public void setContactFormListener(ContactFormListener listener)
    {
        this.listener = listener;
    }
}
