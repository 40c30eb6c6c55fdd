/*
 * Shows a form that collects a phone number and passes it to a callback as a JSON primitive. The
 * number can be prefilled from a "phone" field in the JSON arguments, which onCreate reads. The
 * country spinner holds one US entry and is disabled, so the code label stays "+1". While the user
 * types, a watcher enables submit only for a valid number, and an input filter caps the field at
 * ten digits. Submit turns on a progress view, and hideProgress turns it off and enables the
 * button again.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.ProgressTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone form to collect someone's phone number
 */
public class ConfirmPhoneNumberFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
    public static final String TAG = ConfirmPhoneNumberFragment.class.getSimpleName();
    public interface ResultCallback {
        public void onResult(JsonElement result);
    }

    /**
     * Two codes are equal when their labels match; the country code does not count.
     */
    class PhoneCode {
        private String label;
        private String code;

        /**
         * Label-only codes exist so that a lookup by label can match the real entry through
         * equals.
         */
        public PhoneCode(String label) {
            this(label, "0");
        }

        public PhoneCode(String label, String countryCode) {
            this.label = label;
            this.code = countryCode;
        }

        public String getCode() {
            return code;
        }

        @Override
        public boolean equals(Object object) {
            boolean sameSame = false;

            if (object != null && object instanceof ConfirmPhoneNumberFragment.PhoneCode) {
                sameSame = object.toString().equals(this.toString());
            }

            return sameSame;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public static ConfirmPhoneNumberFragment createInstance() {
        return new ConfirmPhoneNumberFragment();
    }

    public static ConfirmPhoneNumberFragment createInstanceWithArgs(JsonObject arguments) {

        ConfirmPhoneNumberFragment frag = new ConfirmPhoneNumberFragment();

        Bundle args = new Bundle();

        // The key is skipped when it is missing or holds JSON null, and the fragment then starts
        // with no phone.
        if (arguments.has("phone")) {
            JsonElement phoneElement = arguments.get("phone");
            if (!phoneElement.isJsonNull()) {
                String phone = phoneElement.getAsString();

                args.putString("phone", phone);
            }
        }

        frag.setArguments(args);

        return frag;
    }

    private List<PhoneCode> countryCodes;
    /**
     * Built lazily once and cached, since getString needs the fragment to be attached.
     */
    private List<ConfirmPhoneNumberFragment.PhoneCode> getCountryCodes() {
        if (countryCodes == null) {
            countryCodes = new ArrayList<>();
            countryCodes.add(new ConfirmPhoneNumberFragment.PhoneCode(getString(StringIds.PHONE_COUNTRY_US), "1"));
        }

        return countryCodes;
    }

    private int getSelectedCountryIndex() {
        // Finds the US entry by label through PhoneCode.equals; this depends on getCountryCodes
        // having filled the list already.
        return countryCodes.indexOf(new ConfirmPhoneNumberFragment.PhoneCode(getString(StringIds.PHONE_COUNTRY_US)));
    }

    protected EditText phoneInput;
    protected TextView codeLabel;
    protected ProgressTextView progressView;
    protected Button submitButton;
    private ConfirmPhoneNumberFragment.ResultCallback callback;
    private String phone;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds2.CONFIRM_PHONE_FORM, container, false);

        ViewUtils.toggleKeyboard(rootView.getContext(), rootView, true);

        ViewUtils2.setUp(rootView);

        ConfirmPhoneNumberFragment.CountryCodeAdapter adapter = new ConfirmPhoneNumberFragment.CountryCodeAdapter(rootView.getContext(), getCountryCodes());
        Spinner spinner = (Spinner) rootView.findViewById(ViewIds.CONFIRM_PHONE_COUNTRY);
        spinner.setAdapter(adapter);

        // remove background
        spinner.setBackgroundResource(0);

        spinner.setOnItemSelectedListener(this);
        // Selecting the item calls onItemSelected, which writes the same "+1" that is set by hand
        // below.
        spinner.setSelection(getSelectedCountryIndex());

        // no switching for us
        spinner.setEnabled(false);

        codeLabel = (TextView)rootView.findViewById(ViewIds.CONFIRM_PHONE_COUNTRY_CODE);
        codeLabel.setText("+1");

        submitButton = (Button)rootView.findViewById(ViewIds.CONFIRM_PHONE_SUBMIT);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and progress is shown until hideProgress is called.
                submitButton.setEnabled(false);
                progressView.setVisibility(View.VISIBLE);
                progressView.setIsLoading(true);

                submitPhone(phoneInput.getText().toString(), codeLabel.getText().toString());
            }
        });

        phoneInput = (EditText)rootView.findViewById(ViewIds.CONFIRM_PHONE_VALUE);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit checks the full current text, so submit is enabled only while the
                // number is valid.
                submitButton.setEnabled(PhoneUtils.isValidPhoneNumber(s.toString(), false));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // The watchers are added before the prefill, so the initial text is also formatted and
        // checked. The filter is set after setText, so it does not trim the prefilled text.
        phoneInput.setText(PhoneUtils.formatPhoneNumber(phone));
        // Limit the input to ten digits, not counting formatting characters
        phoneInput.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                int allowedDigits = 10;
                String replacement = source.toString();
                // This counts the non-digit characters in the whole inserted text.
                int numFormattedDigits = replacement.length() - replacement.replaceAll("\\D+","").length();

                int destLenNoFormat = dest.toString().replaceAll("\\D+", "").length();
                int numCharsRemoved = dend - dstart;
                // Digits already present, minus the length of the range being replaced. For
                // example, typing "78" at the end of "555-123-456" finds 9 digits, which leaves
                // room for 1.
                int numExistingDigits = destLenNoFormat - numCharsRemoved;

                int numAllowed = allowedDigits - numExistingDigits;
                // Returning "" rejects the insert; returning null accepts the source unchanged.
                if (numAllowed <= 0) {
                    return "";
                }

                if (numAllowed >= (end - start)) {
                    return null;
                }

                // In that example, keep is 1 and the result is "7". If the cut would split a
                // surrogate pair, keep moves back one, and if nothing is left the insert is
                // dropped.
                int keep = start + numAllowed;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    if (--keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, Math.min(keep + numFormattedDigits, end));
            }
        } });

        progressView = (ProgressTextView)rootView.findViewById(ViewIds.CONFIRM_PHONE_PROGRESS);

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

    public void setCallback(ConfirmPhoneNumberFragment.ResultCallback callback) {
        this.callback = callback;
    }

    public void showError(String errorMessage) {
        showAlertDialog(getString(StringIds.LISTING_DETAIL_CONTACT_ERROR), errorMessage, false);
    }

    protected void submitPhone(String number, String code) {

        ViewUtils.toggleKeyboardDelayed(getActivity(), phoneInput, false, 0);

        if (callback != null) {
            callback.onResult(new JsonPrimitive(number));
        }
    }

    /**
     * Undoes what the submit click turned on, so the user can submit again.
     */
    public void hideProgress() {
        progressView.setIsLoading(false);
        progressView.setVisibility(View.GONE);
        submitButton.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the phone passed by createInstanceWithArgs; without it, phone stays null.
        Bundle args = getArguments();
        if (args != null && args.containsKey("phone")) {
            phone = args.getString("phone");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ConfirmPhoneNumberFragment.PhoneCode selected = countryCodes.get(position);

        // The code label is built from the selected entry, for example "+1" for the US entry.
        codeLabel.setText(String.format("+%s", selected.getCode()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the keyboard for the phone field once the view exists.
        ViewUtils.toggleKeyboardDelayed(getActivity(), phoneInput, true, 0);
    }

    /**
     * Uses a custom layout for the closed spinner and single-choice rows for the dropdown.
     */
    class CountryCodeAdapter extends ArrayAdapter<ConfirmPhoneNumberFragment.PhoneCode> {
        public CountryCodeAdapter(Context context, List<ConfirmPhoneNumberFragment.PhoneCode> objects){
            super(context, LayoutIds2.SIMPLE_SPINNER_ITEM_SECONDVIEW, objects);

            setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        }
    }
}
