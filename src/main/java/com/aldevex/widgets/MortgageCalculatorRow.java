/*
 * Builds a mortgage input row with a label, a slider and two MortgageCalculatorEditText fields,
 * and keeps one value in two forms: an amount and a percentage of the property price held by the
 * primary edit text. setAmount, setPercentage, setPropertyPrice and applyLockedAmount update both
 * numbers together. refreshDisplay then writes them into the fields according to the primary
 * field's entry type, and the secondary field shows the other form when useExtraEditText is on.
 * Slider and field changes go to listeners supplied by the caller, which the row only forwards.
 * The numbers, flags and texts are saved in a Bundle wrapped around the superclass state and read
 * back on restore.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.aldevex.ColorRes;
import com.aldevex.LayoutIds2;
import com.aldevex.StyleableAttrs;
import com.aldevex.ViewIds;
import com.aldevex.util.MortgageCalculator;

import java.lang.reflect.Method;

public class MortgageCalculatorRow extends RelativeLayout {

    public interface SliderListener {
        void onSliderProgress(int progress, boolean fromUser);
    }

    SeekBar slider;
    MortgageCalculatorEditText editText;
    MortgageCalculatorEditText secondaryEditText;
    View secondaryView;

    /**
     * currentAmount and currentPercentage describe the same value; the setters below recompute one
     * from the other using the property price.
     */
    double currentAmount = 0.0;
    double currentPercentage = 0.0;
    /**
     * A value above zero makes applyLockedAmount override the current numbers and makes
     * refreshDisplay notify the primary listener in currency mode; zero disables both.
     */
    double lockedAmount = 0.0;

    String labelText = "";
    String periodText = "";

    /**
     * Controls both the visibility of the secondary field and its divider, and whether
     * refreshDisplay writes into that field.
     */
    boolean useExtraEditText;

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The superclass state is nested under "instanceState" and handed to super in place of
            // the Bundle, because View's own restore expects the state object it produced.
            Parcelable superState = bundle.getParcelable("instanceState");

            useExtraEditText = bundle.getBoolean("useExtraEditText");
            currentAmount = bundle.getDouble("currentAmount");
            currentPercentage = bundle.getDouble("currentPercentage");
            lockedAmount = bundle.getDouble("lockedAmount");
            labelText = bundle.getString("labelText");
            periodText = bundle.getString("periodText");

            // The visibility change is posted, so it runs later on the UI thread and reads the
            // flag restored just above.
            post(new Runnable() {
                @Override
                public void run() {

                    secondaryEditText.setVisibility(useExtraEditText ? VISIBLE : GONE);
                    secondaryView.setVisibility(useExtraEditText ? VISIBLE : GONE);
                }
            });

            state = superState;
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Bundle bundle = new Bundle();
        // Each key here must match the key read in onRestoreInstanceState, or that value comes
        // back as the Bundle's default.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("useExtraEditText", useExtraEditText);
        bundle.putDouble("currentAmount", currentAmount);
        bundle.putDouble("currentPercentage", currentPercentage);
        bundle.putDouble("lockedAmount", lockedAmount);
        bundle.putString("labelText", labelText);
        bundle.putString("periodText", periodText);
        bundle.putInt("sliderMax", slider.getMax());

        return bundle;
    }

    public MortgageCalculatorRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs, 0);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyle) {

        // Attaches the row layout to this view; every findViewById below relies on ids from that
        // layout.
        inflate(context, LayoutIds2.mortgageCalculatorRow, this);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.mortgageCalculatorRow, defStyle, 0);

            // TypedArray.getString returns null when the attribute is not set, so labelText can be
            // null here.
            labelText = a.getString(StyleableAttrs.mortgageCalculatorRowLabelText);

            TextView labelTextView = (TextView) findViewById(ViewIds.mortgageRowLabel);
            labelTextView.setText(labelText);

            // The TypedArray is recycled only after its values have been read.
            a.recycle();
        }

        slider = (SeekBar) findViewById(ViewIds.mortgageRowSlider);
        setSliderColor(slider);

        editText = (MortgageCalculatorEditText) findViewById(ViewIds.mortgageRowEditText);
        secondaryEditText = (MortgageCalculatorEditText) findViewById(ViewIds.mortgageRowSecondaryEditText);
        // The secondary field and its view stay hidden until setUseExtraEditText(true) is called.
        secondaryEditText.setVisibility(GONE);

        secondaryView = findViewById(ViewIds.mortgageRowSecondaryView);
        secondaryView.setVisibility(GONE);
    }

    private void setSliderColor(SeekBar seekBar) {

        PorterDuffColorFilter defaultFilter;
        // SRC_ATOP paints the color only over the drawable's non-transparent pixels, so the
        // progress shape is kept.
        defaultFilter = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), ColorRes.sliderProgress), PorterDuff.Mode.SRC_ATOP);

        Drawable layerDrawable = seekBar.getProgressDrawable();
        if (layerDrawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) layerDrawable;

            // Only the layer at index 2 is tinted, so a layer list needs at least three layers;
            // the other layers keep their colors.
            if (ld.getNumberOfLayers() > 2) {
                Drawable progressDrawable = ld.getDrawable(2);
                progressDrawable.setColorFilter(defaultFilter);
            }

        } else if (layerDrawable instanceof StateListDrawable) {

            // Below Lollipop a StateListDrawable progress drawable is left untinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The current state's drawable is only reachable through hidden StateListDrawable methods
                try {
                    StateListDrawable sl = (StateListDrawable) layerDrawable;
                    int[] mState = sl.getState();

                    // Methods are looked up by name; a missing method, a failed call or a state
                    // drawable that is not a LayerDrawable all end in the catch below.
                    Method getStateDrawableIndexMethod = StateListDrawable.class.getMethod("getStateDrawableIndex", int[].class);
                    // Only the drawable matching the current state is tinted; drawables for other
                    // states keep their colors.
                    int index = (Integer) getStateDrawableIndexMethod.invoke(sl, mState);

                    Method getStateDrawableMethod = StateListDrawable.class.getMethod("getStateDrawable", int.class);

                    LayerDrawable ld = (LayerDrawable) getStateDrawableMethod.invoke(sl, index);

                    if (ld.getNumberOfLayers() > 2) {
                        Drawable progressDrawable = ld.getDrawable(2);
                        progressDrawable.setColorFilter(defaultFilter);
                    }
                } catch (Exception ex) {
                    // leave the slider with its default color
                }
            }
        }
    }

    public void resetEditText() {
        editText.refreshText();
    }

    public void setAmount(double amount, boolean refreshValues) {

        currentAmount = amount;
        // Example: an amount of 60000 with a price of 300000 gives 60000 / 300000 × 100 = 20.0.
        // Passing false lets a caller change several values and refresh once.
        currentPercentage = amount / editText.getPropertyPrice() * 100.0;

        if (refreshValues) {
            refreshDisplay();
        }
    }

    public void setCurrencyPrimary() {
        // The two fields always receive opposite entry types here, so one shows currency and the
        // other percentage.
        editText.setEntryType(MortgageCalculatorEditText.EntryType.Currency);
        secondaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Percentage);
    }

    public void setPercentagePrimary() {
        editText.setEntryType(MortgageCalculatorEditText.EntryType.Percentage);
        secondaryEditText.setEntryType(MortgageCalculatorEditText.EntryType.Currency);
    }

    public void setPercentage(double percentage, boolean refreshValues) {

        currentPercentage = percentage;
        // Example: 20 percent of a 300000 price gives 20 × 300000 / 100 = 60000.
        currentAmount = percentage * editText.getPropertyPrice() / 100.0;

        if (refreshValues) {
            refreshDisplay();
        }
    }

    public void configurePrimaryEditText(int id, MortgageCalculatorEditText.EntryType entryType, double minValue, double maxValue, MortgageCalculatorEditText.DecimalPlaces decimalPlaces, MortgageCalculatorEditText.ChangeListener listener) {

        // minValue and maxValue go through the percentage setters whatever entry type is passed;
        // the listener and id are set last.
        editText.setEntryType(entryType);
        editText.setMinPercentage(minValue);
        editText.setMaxPercentage(maxValue);
        editText.setDecimalPlaces(decimalPlaces);
        setEditTextListener(listener);
        setEditTextId(id);
    }

    public double getAmount() {
        return currentAmount;
    }

    public MortgageCalculatorEditText getEditText() {
        return editText;
    }

    public double getPercentage() {
        return currentPercentage;
    }

    public MortgageCalculatorEditText getSecondaryEditText() {
        return secondaryEditText;
    }

    public void configureSecondaryEditText(int id, MortgageCalculatorEditText.EntryType entryType, double minValue, double maxValue, MortgageCalculatorEditText.DecimalPlaces decimalPlaces, MortgageCalculatorEditText.ChangeListener listener) {

        secondaryEditText.setEntryType(entryType);
        secondaryEditText.setMinPercentage(minValue);
        secondaryEditText.setMaxPercentage(maxValue);
        secondaryEditText.setDecimalPlaces(decimalPlaces);
        setSecondaryEditTextListener(listener);
        setSecondaryEditTextId(id);
    }

    public void configureSlider(int max, int progress, SliderListener listener) {

        // The max is set before the progress so the progress is clamped against the new range; the
        // listener is attached afterwards, so the initial progress is not reported to it.
        slider.setMax(max);
        slider.setProgress(progress);
        setSliderListener(listener);
    }

    public void refreshDisplay() {

        // Returns early until the primary field has an entry type, for example before
        // configurePrimaryEditText or setCurrencyPrimary has run.
        if (editText == null || editText.getEntryType() == null) {
            return;
        }

        TextView topLabel = (TextView) findViewById(ViewIds.mortgageRowTopLabel);
        // Both strings are built from the current numbers first; the entry type only decides which
        // field gets which.
        String currencyText = MortgageCalculator.dollarFormat.format(currentAmount);
        String percentageText = editText.formatDecimal(currentPercentage);

        switch (editText.getEntryType()) {

            case Currency:
                // The field is written only when its text differs, so a field that already shows
                // the value is left untouched.
                if (editText.getText() != null && !currencyText.equals(editText.getText().toString())) {
                    editText.setText(currencyText);
                }

                if (secondaryEditText.getText() != null && useExtraEditText) {
                    if (!percentageText.equals(secondaryEditText.getText().toString())) {
                        secondaryEditText.setTextSafely(percentageText, false);
                    }
                }

                // With a locked amount set, the primary field's listener is notified after each
                // currency-mode refresh.
                if (lockedAmount > 0.0) {
                    editText.notifyListener();
                }

                // The top label shows periodText only in currency mode and is cleared in
                // percentage mode.
                topLabel.setText(periodText);
                break;
            case Percentage:
                if (editText.getText() != null && !percentageText.equals(editText.getText().toString())) {
                    editText.setText(percentageText);
                }

                if (secondaryEditText.getText() != null && useExtraEditText) {
                    if (!currencyText.equals(secondaryEditText.getText().toString())) {
                        secondaryEditText.setTextSafely(currencyText, false);
                    }
                }

                topLabel.setText("");
                break;
        }

    }

    public void applyLockedAmount() {

        // Example: a locked amount of 45000 with a price of 300000 sets the amount to 45000 and
        // the percentage to 15.0. A zero price zeroes both instead of dividing by it. A locked
        // amount of zero or below leaves the numbers unchanged. Nothing is redrawn here.
        if (lockedAmount > 0.0) {
            if (editText.getPropertyPrice() > 0.0) {

                currentAmount = lockedAmount;
                currentPercentage = currentAmount / editText.getPropertyPrice() * 100.0;
            } else {
                currentAmount = 0.0;
                currentPercentage = 0.0;
            }
        }
    }

    public void setEditTextId(int id) {
        editText.setId(id);
    }

    public void setEditTextListener(MortgageCalculatorEditText.ChangeListener listener) {
        editText.setChangeListener(listener);
    }

    public void setLockedAmount(double amount) {
        // Only stores the value; it takes effect in applyLockedAmount and the next refreshDisplay.
        lockedAmount = amount;
    }

    public void setPeriodText(String periodText) {
        // Read by the next currency-mode pass of refreshDisplay.
        this.periodText = periodText;
    }

    public void setPropertyPrice(double price) {

        // Returns without any change when the primary field is absent.
        if (editText == null) {
            return;
        }

        editText.setPropertyPrice(price);
        secondaryEditText.setPropertyPrice(price);

        // The percentage is kept and the amount follows the price: 20 percent with a new price of
        // 400000 gives 80000.
        currentAmount = currentPercentage * price / 100.0;
    }

    public void setSecondaryEditTextId(int id) {
        secondaryEditText.setId(id);
    }

    public void setSecondaryEditTextListener(MortgageCalculatorEditText.ChangeListener listener) {
        secondaryEditText.setChangeListener(listener);
    }

    public void setSliderListener(final SliderListener listener) {

        // Replaces any earlier slider listener. The listener is called without a null check, so it
        // must be non-null, and only progress changes are forwarded.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                listener.onSliderProgress(i, b);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setSliderProgress(int progress) {
        // When the value changes, the slider listener receives it with fromUser set to false.
        slider.setProgress(progress);
    }

    public void setUseExtraEditText(boolean useExtraEditText) {

        this.useExtraEditText = useExtraEditText;
        // The secondary field and its view are always shown or hidden together.
        secondaryEditText.setVisibility(useExtraEditText ? VISIBLE : GONE);
        secondaryView.setVisibility(useExtraEditText ? VISIBLE : GONE);
    }

}
