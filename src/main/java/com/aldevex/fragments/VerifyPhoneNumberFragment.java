/*
 * Dialog for entering a four-digit code sent to a phone number passed in through the arguments.
 * Each digit field's watcher moves the keyboard to the next field once it has text, and the last
 * field closes the keyboard. The submit button is enabled only while all four fields are
 * non-empty. Pressing it shows the progress view and hands the joined digits to the registered
 * callback; hideProgress undoes that so another try is possible.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.CustomFontTextView;
import com.aldevex.widgets.ProgressTextView;

public class VerifyPhoneNumberFragment extends BaseDialogFragment {
    public static final String TAG = VerifyPhoneNumberFragment.class.getSimpleName();
    private static final String ARG_PHONE_NUMBER = "phoneNumber";

    /**
     * The number travels in the arguments, and createContentView reads it back, which needs
     * getArguments() to be non-null.
     */
    public static VerifyPhoneNumberFragment newInstance(String phoneNumber) {
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        VerifyPhoneNumberFragment f = new VerifyPhoneNumberFragment();
        f.setArguments(args);
        return f;
    }

    public interface VerifyCallback {
        void onCodeSubmitted(JsonElement code);
    }

    EditText digitField1;
    EditText digitField2;
    EditText digitField3;
    EditText digitField4;
    Button submitButton;

    VerifyCallback callback;

    ProgressTextView progressView;

    String phoneNumber;

    public void setCallback(VerifyCallback callback) {
        this.callback = callback;
    }

    /**
     * Checks only that each field is non-empty, not that it holds exactly one digit.
     */
    boolean allDigitsEntered() {
        return !digitField1.getText().toString().isEmpty()
                && !digitField2.getText().toString().isEmpty()
                && !digitField3.getText().toString().isEmpty()
                && !digitField4.getText().toString().isEmpty();
    }

    public void showErrorMessage(String message) {
        showAlertDialog(getString(StringIds.error_title), message, false);
    }
    /**
     * The button is disabled before anything else, and only hideProgress enables it again. With no
     * callback set, nothing is sent. Fields are joined in order; for example 4, 0, 7, 1 give the
     * JSON string "4071".
     */
    void submitCode() {
        submitButton.setEnabled(false);
        if (callback != null) {
            String code = String.format("%s%s%s%s",
                    digitField1.getText().toString(),
                    digitField2.getText().toString(),
                    digitField3.getText().toString(),
                    digitField4.getText().toString());
            callback.onCodeSubmitted(new JsonPrimitive(code));
        }
    }

    public void hideProgress() {
        progressView.setIsLoading(false);
        progressView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    private TextWatcher createDigitWatcher(final View nextView) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting text moves no focus. Any change re-evaluates the submit button, so
                // clearing a digit disables it again.
                if (!s.toString().isEmpty()) {
                    if (nextView != null) {
                        ViewUtils.toggleKeyboard(getActivity(), nextView, true);
                    } else {
                        ViewUtils.toggleKeyboard(getActivity(), getView(), false);
                    }
                }
                submitButton.setEnabled(allDigitsEntered());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opens the keyboard on the first field once the view exists.
        ViewUtils.toggleKeyboardDelayed(getActivity(), digitField1, true, 0);
    }

    @Nullable
    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        phoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
        View v = inflater.inflate(LayoutIds2.fragment_verify_phone_number, container, false);
        ViewUtils.toggleKeyboard(v.getContext(), v, true);
        ViewUtils2.setUp(v);
        CustomFontTextView label = v.findViewById(ViewIds.verify_phone_label);
        label.setText(String.format(getString(StringIds.verify_phone_message), phoneNumber));
        digitField1 = v.findViewById(ViewIds.code_digit_1);
        digitField2 = v.findViewById(ViewIds.code_digit_2);
        digitField3 = v.findViewById(ViewIds.code_digit_3);
        digitField4 = v.findViewById(ViewIds.code_digit_4);
        // Chains the fields 1→2→3→4. The last watcher gets null, which makes it hide the keyboard
        // instead of moving on.
        digitField1.addTextChangedListener(createDigitWatcher(digitField2));
        digitField2.addTextChangedListener(createDigitWatcher(digitField3));
        digitField3.addTextChangedListener(createDigitWatcher(digitField4));
        digitField4.addTextChangedListener(createDigitWatcher(null));

        submitButton = v.findViewById(ViewIds.verify_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before submitCode disables the button.
                progressView.setVisibility(View.VISIBLE);
                progressView.setIsLoading(true);
                submitCode();
            }
        });

        progressView = v.findViewById(ViewIds.verify_progress);
        return v;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        // A title of 0 makes FragmentTransactions show this dialog without setting a title.
        return 0;
    }
}
