package com.aldevex.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.aldevex.util.MortgageCalculator;
import timber.log.Timber;

/**
 * Rich Text Entry used specifically for currency or percentage entry.  In addition to the standard
 * EditText functionality, this class supports maximum/min values, currency/percentage formatting,
 * and state saving
 * <p>
 * This class considers EditText too be comprised of the three EntryType elements: percentage,
 * currency, and term.  Currency and percentage can be switched, converting the value based on the
 * property price.
 */
public class MortgageCalculatorEditText extends AppCompatEditText
{
    /**
     * Decimal places used by formatDecimal for percentage text. The percentage watcher keeps at
     * most three digits after the point before formatting.
     */
    public enum DecimalPlaces {ONE, TWO, THREE}

    public enum EntryType {Currency, Percentage, Term}

    public interface ChangeListener
    {
        void onDone();

        /**
         * forceUpdate is false from the text watchers and true only from notifyListener.
         * selectionStart is where the cursor should go in formattedValue.
         */
        void onValueChanged(EntryType entryType, double value, String formattedValue, int selectionStart, boolean forceUpdate);

        void onFocusChanged(boolean hasFocus);

        void onInputDismissed();
    }

    /***************
     * Variables
     */

    String lastFormattedValue;
    /**
     * lastValue and lastFormattedValue hold the last accepted entry. Input outside the min/max
     * range leaves both unchanged, so the field falls back to them.
     */
    double lastValue;
    ChangeListener listener;
    EntryType entryType;
    double propertyPrice;
    /**
     * When both currency bounds are zero, the currency watcher does nothing. The same holds for
     * the two percentage bounds and the percentage watcher.
     */
    double minCurrency;
    double maxCurrency;
    double minPercentage;
    double maxPercentage;
    // Number of decimal places used for percentage
    private DecimalPlaces decimalPlaces = DecimalPlaces.TWO;

    public MortgageCalculatorEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFocusListener();
    }

    /***************
     * Text Entry elements
     */

    private TextWatcher currencyWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {/* N/A */}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (minCurrency == 0 && maxCurrency == 0)
            {
                // Max and minimum restrictions have not been set, so don't format yet
                return;
            }

            // Text equal to the last formatted value is either the watcher's own output or an
            // unchanged entry, so it is skipped.
            if (!s.toString().equals(lastFormattedValue))
            {
                int previousSelectionEnd = getSelectionEnd();

                // Determine if the cursor was at the end of the string, so it can be re-set after the currency symbol is added
                boolean isCursorAtEnd = previousSelectionEnd == s.length();

                // The text is already in a currency format without a leading zero
                if ((s.toString().matches("^\\p{Sc}[0-9]{1,3}(,[0-9]{3})*") || s.toString().matches("^\\p{Sc}[0-9]+")) && !s.toString().matches("^\\p{Sc}0.+"))
                {
                    // leave s unchanged
                    String currency = s.toString();

                    // Set the last running value, but only if it falls in between the allowed min and max values
                    double calculatedValue = parseCurrency(currency);
                    // Out-of-range values are dropped. lastFormattedValue keeps the previous
                    // entry, and setTextSafely below writes it back, which undoes the keystroke.
                    // parseCurrency returns -1 on failure, which fails this test whenever
                    // minCurrency is not negative.
                    if (calculatedValue >= minCurrency && calculatedValue <= maxCurrency)
                    {
                        // Reformat to the standard currency format
                        lastFormattedValue = MortgageCalculator.dollarFormat.format(calculatedValue);
                        // Set the last value
                        lastValue = calculatedValue;
                    }
                }
                else
                {
                    // take s and format it as currency
                    s = s.toString().replaceFirst("^0+(?!$)", "").replaceAll("[^\\d]", "");

                    // Example: "$1,2a34" is reduced to "1234" and then "$1234", which parses to
                    // 1234.
                    if (s.length() > 0)
                    {
                        s = "$" + s;

                        // Set the last running value, but only if it falls in between the allowed min and max values
                        double calculatedValue = parseCurrency(s.toString());
                        if (calculatedValue >= minCurrency && calculatedValue <= maxCurrency)
                        {
                            // Reformat to the standard currency format
                            lastFormattedValue = MortgageCalculator.dollarFormat.format(calculatedValue);
                            // Set the last value
                            lastValue = calculatedValue;
                        }
                    }
                    else
                    {
                        // An entry with no digits always becomes $0 with a value of 0, without the
                        // range check.
                        lastFormattedValue = "$" + "0";
                        lastValue = 0d;
                    }
                }

                // The false flag detaches the currency watcher around setText, so this rewrite
                // does not call onTextChanged again.
                setTextSafely(lastFormattedValue, false);

                if (null != listener)
                {
                    // The cursor is placed relative to the reformatted text, because adding '$'
                    // and grouping commas shifts positions.
                    int selectEnd = previousSelectionEnd;
                    // If we have a last value and the last value is not zero
                    if (!isCursorAtEnd && lastValue != 0d)
                    {
                        // the last value was not zero
                        if (lastValue != 0d)
                        {
                            int length = getText().length();
                            // The old cursor index can exceed the new text after characters are
                            // removed. Clamping it keeps charAt in bounds.
                            if (length <= selectEnd) selectEnd = length - 1;
                            char value = getText().charAt(selectEnd);
                            Timber.d("Selection: " + value + " at " + selectEnd);
                            // Skip past the special characters in the EditText until a digit is found
                            while (!Character.isDigit(value))
                            {
                                // The loop stops at the end of the text, so selectEnd can equal
                                // length, which is still a valid cursor position.
                                if (++selectEnd >= length)
                                {
                                    break;
                                }
                                value = lastFormattedValue.charAt(selectEnd);
                                Timber.d("Selection: " + value + " at " + selectEnd);
                            }
                        }
                    }
                    else
                    {
                        // Move to the end of the string
                        selectEnd = getText().length();
                    }
                    // Notify the change listener that a new value has been entered
                    listener.onValueChanged(entryType, lastValue, lastFormattedValue, selectEnd, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {/* N/A */}
    };

    /**
     * Text watcher for percentage formatting
     */
    private TextWatcher percentageWatcher = new TextWatcher()
    {
        // Unlike the currency watcher, this one never rewrites the field; the formatted string and
        // cursor only go to the listener. Nothing happens while both percentage bounds are zero.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Don't do anything until we've been given max and minimum percentage values
            if (minPercentage == 0 && maxPercentage == 0) return;
            // Compare our last formatted value
            if (!s.toString().equals(lastFormattedValue))
            {
                // Text already shaped like "7.125%" is parsed as is. A leading zero before a
                // digit, as in "07%", sends the text through the cleanup path instead.
                int previousSelectionEnd = getSelectionEnd();
                // Check whether the text already matches the standard ^[0-9]+(\.[0-9]{0,3})?%$ format
                if (s.toString().matches("^[0-9]+(\\.[0-9]{0,3})?%$") && !s.toString().matches("^0[0-9].*"))
                {
                    // Leave the string unchanged
                    String percentage = s.toString();
                    // Set the last running value, but only if it falls in between the allowed min and max values
                    double calculatedValue = parsePercentage(percentage);
                    // If in range
                    if (calculatedValue >= minPercentage && calculatedValue <= maxPercentage)
                    {
                        // Reformat to the standard percentage format
                        lastFormattedValue = formatDecimal(calculatedValue);
                        // Set the last value
                        lastValue = calculatedValue;
                    }
                }
                else
                {
                    // strip leading zeros and everything except digits and decimal points
                    s = s.toString().replaceFirst("^0+(?!$)", "").replaceAll("[^\\d\\.]", "");
                    // don't allow multiple decimals
                    if (s.toString().indexOf(".") != s.toString().lastIndexOf(".")) s = lastFormattedValue.replaceAll("[^\\d\\.]", "");
                    // There's something in the field
                    if (s.length() > 0)
                    {
                        // Input with two decimal points has already been replaced by the digits of
                        // the previous formatted value. Example: ".12345" becomes "0.12345", is
                        // cut to "0.123" because characters are removed while more than three
                        // follow the point, and then becomes "0.123%".
                        StringBuilder sb = new StringBuilder(s.toString());
                        // Ensure there is a leading 0 if entering a percentage with an initial decimal
                        if (sb.length() > 0 && sb.charAt(0) == '.') sb.insert(0, "0");
                        // Remove any extra decimal places
                        int iDecimalIndex = sb.indexOf(".");
                        while (iDecimalIndex >=0 && sb.length() - iDecimalIndex > 4) sb.deleteCharAt(sb.length() - 1);
                        // Attach the percent character
                        s = sb.append("%").toString();
                        // Set the last running value, but only if it falls in between the allowed min and max values
                        double calculatedValue = parsePercentage(s.toString());
                        // If in range
                        if (calculatedValue >= minPercentage && calculatedValue <= maxPercentage)
                        {
                            // Reformat to the standard percentage format
                            lastFormattedValue = formatDecimal(calculatedValue);
                            // Set the last value
                            lastValue = calculatedValue;
                        }
                    }
                    else
                    {
                        // No digits always gives "0.0%" and 0, skipping both the range check and
                        // the decimalPlaces setting.
                        lastFormattedValue = "0.0%";
                        lastValue = 0d;
                    }
                }
                // if there's a listener to notify
                if (null != listener)
                {
                    // getSelectionEnd can be -1 or exceed the formatted length, so the offset is
                    // clamped to the range 0 to length.
                    int offset = previousSelectionEnd;
                    // See if we need to handle selection offsets
                    if (offset > lastFormattedValue.length())
                    {
                        offset = lastFormattedValue.length();
                    }
                    // Ensure the offset is not negative
                    if (offset < 0)
                    {
                        offset = 0;
                    }
                    listener.onValueChanged(entryType, lastValue, lastFormattedValue, offset, false);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {/* N/A */}

        @Override
        public void afterTextChanged(Editable s) {/* N/A */}
    };

    /**
     * Formats the input into Formatted currency string
     *
     * @param input amount
     * @return formatted currency string
     */
    private String formatCurrency(double input)
    {
        // Negative input gives null. This happens in setEntryType when a parsePercentage failure
        // (-1) is multiplied by a positive property price.
        if (input >= 0) return MortgageCalculator.dollarFormat.format(input);

        return null;
    }

    /**
     * Set up a listener to track on/off focus events
     */
    private void initFocusListener()
    {
        setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (null != listener)
                {
                    listener.onFocusChanged(hasFocus);
                }
            }
        });
    }

    /**
     * Formats the given input into a percentage string
     *
     * @param input amount
     * @return formatted percentage string
     */
    public String formatDecimal(double input)
    {
        // Null for negative input or a null decimalPlaces. NaN also fails the test.
        if (input >= 0 && decimalPlaces != null)
        {
            switch (decimalPlaces)
            {
                case ONE:
                    return MortgageCalculator.oneDecimalPercentFormat.format(input);

                case TWO:
                    return MortgageCalculator.twoDecimalPercentFormat.format(input);

                case THREE:
                    return MortgageCalculator.threeDecimalPercentFormat.format(input);
            }
        }

        return null;
    }

    /**
     * Parses the given input string into an integer, removing currency and comma characters. -1 is returned if the format is incorrect.
     *
     * @param input amount
     * @return amount
     */
    protected int parseCurrency(String input)
    {
        // Remove all the dollar and comma characters
        String stringVal = input.replaceAll("[$,]", "");
        // Only '$' and ',' are stripped, so text with a decimal point, any other symbol, or a
        // value beyond Integer.MAX_VALUE returns -1. Empty text counts as 0. Example: "$1,250"
        // gives 1250.
        int value = -1;
        // Try to parse the string to an integer
        try
        {
            if (stringVal.length() == 0) stringVal = "0";
            value = Integer.parseInt(stringVal);
        }
        catch (Exception e)
        {
            // There was a format problem or other parsing error
        }
        return value;
    }

    /**
     * Parses the given input string (double) removing percentage characters. -1 is returned on error.
     *
     * @param input double
     * @return parsed double
     */
    protected double parsePercentage(String input)
    {
        // "%" or empty text gives 0. Unparsable text such as "abc%" gives -1.
        double value = -1;

        // Remove the percent character
        String stringVal = input.replaceAll("[%]", "");
        try
        {
            if (stringVal.length() == 0) stringVal = "0";
            value = Double.parseDouble(stringVal);
        }
        catch (Exception e)
        {
            // Formatted incorrectly
        }
        return value;
    }

    /**
     * Repaints the text view
     */
    public void refreshText()
    {
        // setText runs with the active watcher attached, but the watcher ignores text equal to
        // lastFormattedValue.
        setText(lastFormattedValue);
    }

    /**
     * Sets the text within the EditText, detaching the active text watcher unless a refresh is requested
     *
     * @param text    string
     * @param refresh refresh
     */
    public void setTextSafely(CharSequence text, boolean refresh)
    {
        // This is a reference check, so it only skips when the very Editable now in the field is
        // passed back.
        if(text == getText())
            return;

        // With refresh true, the watchers stay attached, so the new text is processed as input.
        // With refresh false and an entry type of Term or null, nothing is set.
        if (refresh)
        {
            // Simply update the text
            setText(text);
        }
        else
        {

            if (getEntryType() == EntryType.Currency)
            {
                // Remove the currency listener, update the text, and reattach the currency listener
                removeTextChangedListener(currencyWatcher);
                setText(text);
                addTextChangedListener(currencyWatcher);
            }
            else if (getEntryType() == EntryType.Percentage)
            {
                // Remove the percentage listener, update the text, and reattach the percentage listener
                removeTextChangedListener(percentageWatcher);
                setText(text);
                addTextChangedListener(percentageWatcher);
            }
        }
    }

    public EntryType getEntryType()
    {
        return entryType;
    }

    public double getPropertyPrice()
    {
        return propertyPrice;
    }

    /**
     * Request for the TextView to notify its listener
     */
    public void notifyListener()
    {
        if (null != listener)
        {
            // Always passes a cursor of 0 and forceUpdate true.
            listener.onValueChanged(entryType, lastValue, lastFormattedValue, 0, true);
        }
    }

    /**
     * Notifies the ChangeListener that a DONE button was pressed by the user.
     *
     * @param actionCode code
     */
    @Override
    public void onEditorAction(int actionCode)
    {
        super.onEditorAction(actionCode);
        // Only IME_ACTION_DONE reaches the listener. Other actions get only the default handling.
        switch (actionCode)
        {
            case EditorInfo.IME_ACTION_DONE:
            {
                if (null != listener)
                {
                    listener.onDone();
                }
                break;
            }
        }
    }

    /**
     * Alerts the ChangeListener that the user has dismissed the input method by pressing the BACK key.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Hide the keyboard
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // The key action is not checked, so both the down and up events of one Back press run
            // this block.
            InputMethodManager input = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(this.getWindowToken(), 0);
            if (null != listener)
            {
                listener.onInputDismissed();
                // onInputDismissed always comes before onDone.
                listener.onDone();
            }
            // Back is consumed here whether or not the keyboard was showing.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Restore instance state
     */
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        Parcelable superState = state;

        if (state instanceof Bundle)
        {
            Bundle bi = (Bundle)state;
            // The keys read here must match those written in onSaveInstanceState. The superclass
            // state is nested under "instanceState".
            superState = bi.getParcelable("instanceState");

            entryType = (EntryType)bi.getSerializable("entryType");
            lastValue = bi.getDouble("lastValue");
            lastFormattedValue = bi.getString("lastFormattedValue");

            maxCurrency = bi.getDouble("maxCurrency");
            minCurrency = bi.getDouble("minCurrency");

            maxPercentage = bi.getDouble("maxPercentage");
            minPercentage = bi.getDouble("minPercentage");

            propertyPrice = bi.getDouble("propertyPrice");
            // decimalPlaces is saved only when non-null, so a missing key keeps the current
            // setting.
            if (bi.containsKey("decimalPlaces")) decimalPlaces = DecimalPlaces.valueOf(bi.getString("decimalPlaces"));
        }

        // The superclass state is restored after the fields. refreshText then writes
        // lastFormattedValue over the field text.
        super.onRestoreInstanceState(superState);

        // re-draw the text
        refreshText();

        // re-set the entry type
        if (entryType != null)
        {
            // The type equals the restored field, so setEntryType does no conversion. It only
            // reattaches the matching watcher and reads the text back into lastFormattedValue.
            setEntryType(entryType);
        }
    }

    /**
     * Save instance state
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        bundle.putSerializable("entryType", entryType);
        bundle.putDouble("lastValue", lastValue);
        bundle.putString("lastFormattedValue", lastFormattedValue);

        bundle.putDouble("maxCurrency", maxCurrency);
        bundle.putDouble("minCurrency", minCurrency);

        bundle.putDouble("maxPercentage", maxPercentage);
        bundle.putDouble("minPercentage", minPercentage);

        bundle.putDouble("propertyPrice", propertyPrice);
        if (decimalPlaces != null) bundle.putString("decimalPlaces", decimalPlaces.name());

        return bundle;
    }

    /**
     * Sets the change listener
     *
     * @param listener listener
     */
    public void setChangeListener(ChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Changes the number of decimal places to use in persentage entry. Default is two
     *
     * @param decimalPlaces enum that determines how many decimals to use.
     */
    public void setDecimalPlaces(DecimalPlaces decimalPlaces)
    {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * Changes the text entication and formatting scheme for a new entry type
     *
     * @param entryType entry type
     */
    public void setEntryType(EntryType entryType)
    {
        // Both watchers are removed first because addTextChangedListener does not check for
        // duplicates, and at most one may be attached.
        removeTextChangedListener(currencyWatcher);
        removeTextChangedListener(percentageWatcher);

        // Grab whatever's in the text field to start with
        lastFormattedValue = getText().toString();

        // Conversion runs only when switching between two different types; the first call only
        // attaches a watcher. The converted text is only stored here, and the field keeps its text
        // until refreshText or setTextSafely is called.
        if (this.entryType != null && !entryType.equals(this.entryType))
        {
            // Only make porcentage changes if we're changing types
            switch (entryType)
            {
                // Changed to currency
                case Currency:
                {
                    // Switching to currency from percentage so use value based on the home price
                    lastValue = propertyPrice * parsePercentage(lastFormattedValue);
                    // Example: price 300000 and "20%" give 300000 * 20 / 100 = 60000.
                    lastValue = lastValue / 100;
                    lastFormattedValue = formatCurrency(lastValue);
                    break;
                }

                // Changed to percentage
                case Percentage:
                {
                    lastValue = parseCurrency(lastFormattedValue);
                    // Example: "$60,000" with price 300000 gives 60000 / 300000 * 100 = 20. A
                    // price of 0 gives an infinite or NaN result.
                    lastValue = lastValue / propertyPrice;
                    lastValue = lastValue * 100;
                    lastFormattedValue = formatDecimal(lastValue);
                    break;
                }
            }
        }

        this.entryType = entryType;

        // Term attaches no watcher, so its text is never formatted.
        switch (entryType)
        {
            case Currency:
            {
                // Currency format
                addTextChangedListener(currencyWatcher);
                break;
            }

            case Percentage:
            {
                // Percentage format
                addTextChangedListener(percentageWatcher);
                break;
            }
        }

    }

    /**
     * Directly sets the maximum amount
     *
     * @param minValue value
     */
    public void setMaxAmount(double minValue)
    {
        // Overwritten whenever setPropertyPrice runs, so call this afterwards to keep a fixed
        // amount.
        this.maxCurrency = minValue;
    }

    /**
     * Directly sets the maximum percentage
     *
     * @param maxPercentage value
     */
    public void setMaxPercentage(double maxPercentage)
    {
        // Does not update the currency bounds, so set the percentages before calling
        // setPropertyPrice.
        this.maxPercentage = maxPercentage;
    }

    /**
     * Directly sets the minimum amount
     *
     * @param minValue value
     */
    public void setMinAmount(double minValue)
    {
        this.minCurrency = minValue;
    }

    /**
     * Directly sets the minimum percentage
     *
     * @param minPercentage minimum percentage
     */
    public void setMinPercentage(double minPercentage)
    {
        this.minPercentage = minPercentage;
    }

    /**
     * Property price
     *
     * @param propertyPrice price
     */
    public void setPropertyPrice(double propertyPrice)
    {
        // Example: minPercentage 3.5 and maxPercentage 100 with price 250000 give currency bounds
        // of 8750 to 250000.
        this.propertyPrice = propertyPrice;
        // Re-calculate the maximum  and minimun values
        maxCurrency = (maxPercentage * propertyPrice) / 100;
        minCurrency = (minPercentage * propertyPrice) / 100;
    }
}
