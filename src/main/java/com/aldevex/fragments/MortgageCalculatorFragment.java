/*
 * Shows a scrollable dialog of numeric fields (price, down payment, rate, term, tax, insurance,
 * HOA) with a monthly payment line above them that is recomputed after every edit. The fields
 * start from the values saved by MortgageCalculator, but price, tax and HOA come from the listing
 * when the dialog is opened from one with an annotation. Once setup is done, each edit calls
 * updatePayment(true), which recomputes through MortgageCalculator.getMonthlyPayment and writes
 * the values back to its preferences. The down payment field holds either a dollar amount or a
 * percent, as chosen by downPaymentAsAmount, and the $ and % buttons convert the entered value
 * between the two.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldevex.DimenRes;
import com.aldevex.R;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MortgageCalculator;

import java.util.Locale;

public class MortgageCalculatorFragment extends BaseDialogFragment {

    /**
     * Also returned as the screen name.
     */
    public static final String TAG = MortgageCalculatorFragment.class.getSimpleName();

    /**
     * Switches the down payment entry between an amount and a percentage of the price.
     */
    public interface SelectionCallback {
        void onCurrencySelected();

        void onPercentageSelected();
    }

    private HomeAnnotation annotation;
    private boolean fromListing;
    /**
     * True when the down payment field holds dollars, false when it holds a percent of the price;
     * getDownPaymentPercent, updatePayment and the toggle callback all read the field's text by
     * this flag.
     */
    private boolean downPaymentAsAmount;

    private EditText priceInput;
    private EditText downPaymentInput;
    private EditText interestRateInput;
    private EditText loanTermInput;
    private EditText propertyTaxInput;
    private EditText insuranceInput;
    private EditText hoaInput;
    /**
     * Checked together with hoaInput by updatePayment, which returns early while either is null.
     */
    private TextView monthlyPaymentText;

    /**
     * Passes the listing and its origin through the arguments bundle, and onCreate reads them back
     * under the same keys.
     */
    public static MortgageCalculatorFragment newInstanceWithOptions(HomeAnnotation annotation, boolean fromListing) {
        MortgageCalculatorFragment retVal = new MortgageCalculatorFragment();

        Bundle args = new Bundle(2);
        args.putParcelable("annotation", annotation);
        args.putBoolean("fromListing", fromListing);
        retVal.setArguments(args);

        return retVal;
    }

    @Override
    public int getTitleResId() {
        return R.string.mortgageCalculatorTitle;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            annotation = args.getParcelable("annotation");
            fromListing = args.getBoolean("fromListing");
        }
        // A stored down payment amount of zero or more starts the field in dollar mode; a negative
        // one starts it as a percent.
        downPaymentAsAmount = MortgageCalculator.getDownPaymentAmount(getActivity()) >= 0;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = getResources().getDimensionPixelSize(DimenRes.standardPadding);
        // no payment updates until every input of this view exists
        hoaInput = null;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        monthlyPaymentText = new TextView(context);
        content.addView(monthlyPaymentText);

        // Whenever fromListing is set, updatePayment does not save price, tax or HOA, so these
        // listing figures are never written back to the preferences.
        int price = (fromListing && annotation != null) ? annotation.getPrice() : MortgageCalculator.getPropertyPrice(context);
        double propertyTax = (fromListing && annotation != null)
                ? MortgageCalculator.getDownPaymentPercent(annotation) : MortgageCalculator.getPropertyTax(context);
        double insurance = MortgageCalculator.getHomeOwnersInsurance(context);
        if (insurance == 0) {
            insurance = MortgageCalculator.getDefaultDebtRatio();
        }
        int hoa = (fromListing && annotation != null)
                ? MortgageCalculator.roundedAnnotationValue(annotation) : MortgageCalculator.getHoaDues(context);

        // addInputRow sets each initial text before it attaches the watcher, so filling these rows
        // does not trigger updatePayment.
        priceInput = addInputRow(content, "Home price ($)", String.valueOf(price));

        downPaymentInput = addInputRow(content, "Down payment", "");
        LinearLayout toggle = new LinearLayout(context);
        final Button currencyButton = new Button(context);
        currencyButton.setText("$");
        final Button percentageButton = new Button(context);
        percentageButton.setText("%");
        // The callback converts the field's text first, and only then is the chosen button marked
        // pressed and the other one cleared.
        currencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downPaymentCallback.onCurrencySelected();
                currencyButton.setPressed(true);
                percentageButton.setPressed(false);
            }
        });
        percentageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downPaymentCallback.onPercentageSelected();
                percentageButton.setPressed(true);
                currencyButton.setPressed(false);
            }
        });
        toggle.addView(currencyButton);
        toggle.addView(percentageButton);
        content.addView(toggle);
        // Unlike the rows above, this setText runs after the watcher is attached. It reaches
        // updatePayment(true), which returns at once because hoaInput is still null (only the last
        // row assigns it), so nothing is saved here.
        if (downPaymentAsAmount) {
            downPaymentInput.setText(formatNumber(MortgageCalculator.getDownPaymentAmount(context)));
        } else {
            downPaymentInput.setText(formatNumber(MortgageCalculator.getDownPayment(context)));
        }

        interestRateInput = addInputRow(content, "Interest rate (%)", formatNumber(MortgageCalculator.getInterestRate(context)));
        loanTermInput = addInputRow(content, "Loan term (years)", String.valueOf(MortgageCalculator.getLoanTerm(context)));
        propertyTaxInput = addInputRow(content, "Property tax (%/year)", formatNumber(propertyTax));
        insuranceInput = addInputRow(content, "Home insurance (%/year)", formatNumber(insurance));
        // Assigning hoaInput last is what lets updatePayment run from here on.
        hoaInput = addInputRow(content, "HOA dues ($/month)", String.valueOf(hoa));

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);

        // A single computation with save false shows the starting payment without writing the
        // unchanged values to the preferences.
        updatePayment(false);
        return scrollView;
    }

    /**
     * Adds a label and a decimal number field to the column; every later edit of the returned
     * field calls updatePayment(true), so each keystroke recomputes and saves.
     */
    private EditText addInputRow(LinearLayout content, String label, String value) {
        Context context = content.getContext();

        TextView labelView = new TextView(context);
        labelView.setText(label);
        content.addView(labelView);

        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(value);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePayment(true);
            }
        });
        content.addView(input);

        return input;
    }

    /**
     * Prints at most three decimals, then strips trailing zeros and a bare dot: 20.0 gives
     * "20.000" and then "20", 6.5 gives "6.5", and 6.1234 gives "6.123". Locale.US keeps the dot
     * as the separator, so parse can read the text back.
     */
    private static String formatNumber(double value) {
        return String.format(Locale.US, "%.3f", value).replaceAll("\\.?0+$", "");
    }

    /**
     * Empty or unreadable text counts as 0, so a cleared field leads to no payment instead of an
     * exception.
     */
    private static double parse(EditText input) {
        try {
            return Double.parseDouble(input.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * In dollar mode the amount becomes a percent of the price: 80000 of 400000 gives 20, and a
     * price of zero or less gives 0 instead of dividing by it. In percent mode the text is
     * returned as it is.
     */
    private double getDownPaymentPercent(double price) {
        double downPayment = parse(downPaymentInput);
        if (downPaymentAsAmount) {
            return price > 0 ? downPayment / price * 100 : 0;
        }
        return downPayment;
    }

    /**
     * Recomputes the monthly payment from the entered values; when the user changed a value, the
     * values are stored as the calculator's preferences.
     */
    void updatePayment(boolean save) {
        if (monthlyPaymentText == null || hoaInput == null) {
            return;
        }
        double price = parse(priceInput);
        double downPaymentPercent = getDownPaymentPercent(price);
        double interestRate = parse(interestRateInput);
        // The term and HOA are truncated to whole numbers, so a term of 30.9 counts as 30.
        int years = (int) parse(loanTermInput);
        double propertyTax = parse(propertyTaxInput);
        double insurance = parse(insuranceInput);
        int hoa = (int) parse(hoaInput);

        // Without a positive price and at least one whole year, the payment line is blanked
        // instead of computed.
        if (price > 0 && years > 0) {
            double payment = MortgageCalculator.getInstance().getMonthlyPayment(price, downPaymentPercent, interestRate,
                    years, propertyTax, insurance, hoa, true, true);
            monthlyPaymentText.setText(MortgageCalculator.dollarFormat.format(payment) + " / month");
        } else {
            monthlyPaymentText.setText("");
        }

        if (save) {
            Context context = getActivity();
            // In that case price, tax and HOA came from the listing, so only the user's general
            // settings are kept.
            if (!fromListing) {
                MortgageCalculator.setPropertyPrice(context, (int) price);
                MortgageCalculator.setPropertyTax(context, propertyTax);
                MortgageCalculator.setHoaDues(context, hoa);
            }
            // The down payment is saved in the unit the field uses at that moment, amount or
            // percent.
            if (downPaymentAsAmount) {
                MortgageCalculator.setDownPaymentAmount(context, (float) parse(downPaymentInput));
            } else {
                MortgageCalculator.setDownPayment(context, (float) downPaymentPercent);
            }
            MortgageCalculator.setInterestRate(context, interestRate);
            MortgageCalculator.setLoanTerm(context, years);
            MortgageCalculator.setHomeOwnersInsurance(context, insurance);
        }
    }

    /**
     * Converts the down payment text when the unit changes; clicking the unit already in use does
     * nothing.
     */
    private final SelectionCallback downPaymentCallback = new SelectionCallback() {
        @Override
        public void onCurrencySelected() {
            if (!downPaymentAsAmount) {
                double price = parse(priceInput);
                // For example, a price of 400000 with 20 in the field gives 80000, rounded to
                // whole dollars.
                double amount = price * parse(downPaymentInput) / 100;
                // The flag changes before setText because setText fires the watcher, and
                // updatePayment must read the new text in the new unit.
                downPaymentAsAmount = true;
                downPaymentInput.setText(formatNumber(Math.round(amount)));
            }
        }

        @Override
        public void onPercentageSelected() {
            if (downPaymentAsAmount) {
                // This runs while the flag still says amount, so getDownPaymentPercent converts
                // the dollars: 80000 of 400000 becomes 20.
                double percent = getDownPaymentPercent(parse(priceInput));
                downPaymentAsAmount = false;
                downPaymentInput.setText(formatNumber(percent));
            }
        }
    };
}
