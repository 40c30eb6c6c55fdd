/*
 * Shows a dialog with two spinners for picking a lower and an upper bound from option lists, and
 * hands the choice to a listener as a RangeValue when OK is pressed. The caller passes the min and
 * max OptionLists, the listener and an initial value through setters before the content view is
 * built. createContentView then fills both spinners, or only the min spinner when one list is
 * missing, and in that case hides the max spinner. Position 0 of each spinner is an empty choice,
 * so a spinner position is always a list index plus one. While both spinners are shown, their
 * selection listeners adjust the other spinner so the min stays below the max, and the lists and
 * the value go into the instance-state bundle.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.RangeValue;

public class RangeSelectDialogFragment extends BaseDialogFragment {
    /**
     * Also returned as the screen name by getScreenName.
     */
    public static final String TAG = RangeSelectDialogFragment.class.getSimpleName();

    protected Spinner minSpinner;
    protected OptionList minOptions;
    protected Spinner maxSpinner;
    protected OptionList maxOptions;
    private OnRangeSelectedListener selectionListener;
    /**
     * Starts as the value to preselect; it is replaced by the confirmed range on OK, but only when
     * a listener is set.
     */
    private RangeValue selectedValue;

    protected View rootView;

    /**
     * Runs only when both spinners exist; single-spinner mode never calls it and has already
     * nulled maxSpinner.
     */
    private void setupSpinnerListeners() {
        if (minSpinner != null && maxSpinner != null) {
            minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onMinItemSelected(parent, view, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            maxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onMaxItemSelected(parent, view, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    protected void configureAlertBuilder(AlertDialog.Builder builder) {
        // Cancel has no listener, so nothing is reported and selectedValue keeps its earlier
        // value.
        builder.setNegativeButton(StringIds.cancel, null);
        builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClick(dialog);
            }
        });
    }

    /**
     * Maps each spinner position p to item p - 1 of its list, leaving a bound null at position 0;
     * with no listener nothing is built or stored.
     */
    public void onPositiveClick(DialogInterface dialog) {
        if (selectionListener != null) {
            OptionItem minValue = null;
            OptionItem maxValue = null;
            int selectedIndex;

            if (minSpinner != null) {
                selectedIndex = minSpinner.getSelectedItemPosition();
                if (selectedIndex > 0) {
                    // -1 to offset for the null option at the top of the spinner
                    if (minOptions != null) {
                        minValue = minOptions.getItem(selectedIndex - 1);
                    } else {
                        // In single-spinner mode the min spinner shows maxOptions when minOptions
                        // is missing, so its choice becomes the upper bound.
                        maxValue = maxOptions.getItem(selectedIndex - 1);
                    }
                }
            }

            // maxSpinner is null in single-spinner mode, so this runs only when both spinners are
            // shown.
            if (maxSpinner != null) {
                selectedIndex = maxSpinner.getSelectedItemPosition();
                if (selectedIndex > 0) {
                    // -1 to offset for the null option at the top of the spinner
                    maxValue = maxOptions.getItem(selectedIndex - 1);
                }
            }

            // Either bound may be null: min at position 0 and max at position 3 gives
            // RangeValue(null, item 2 of maxOptions).
            selectedValue = new RangeValue(minValue, maxValue);
            selectionListener.onRangeSelected(this, selectedValue);
        }
    }

    public void setMaxOptions(OptionList maxOptions) {
        this.maxOptions = maxOptions;
    }

    public void setMinOptions(OptionList minOptions) {
        this.minOptions = minOptions;
    }

    public void setSelectionListener(OnRangeSelectedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectedValue(RangeValue selectedValue) {
        this.selectedValue = selectedValue;
    }

    /**
     * Needs both lists to be non-null; a missing value gives index -1, which setupSpinner turns
     * into the empty entry.
     */
    protected void populateSpinners(RangeValue value) {
        Resources r = getResources();
        // setup min values
        String[] labels = minOptions.getLabels(r.getString(StringIds.noMin));
        int selected = value != null ? minOptions.indexOfNumericValue(value.getMin()) : -1;
        setupSpinner(minSpinner, labels, selected);

        // setup max values
        labels = maxOptions.getLabels(r.getString(StringIds.noMax));
        selected = value != null ? maxOptions.indexOfNumericValue(value.getMax()) : -1;
        setupSpinner(maxSpinner, labels, selected);

        // setup the listeners so we prevent user from selecting min value larger than max.
        setupSpinnerListeners();
    }

    /**
     * Takes a list index and selects index + 1 to step past the empty entry; any negative index
     * selects position 0, and a null spinner is ignored.
     */
    protected void setupSpinner(Spinner spinner, String[] labels, int selected) {
        if (spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                                              android.R.layout.simple_spinner_item,
                                                              labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            if (selected >= 0) {
                spinner.setSelection(selected + 1); // +1 for the null option
            } else {
                spinner.setSelection(0);
            }
        }
    }

    /**
     * Use this if only one of minOptions or maxOptions are provided.
     */
    protected void populateSingleSpinner(RangeValue value) {
        Resources r = getResources();
        String[] labels;
        int selected = -1;

        OptionList options;
        // Defaults to the no-min label and switches to no-max when maxOptions is used, so the
        // empty entry names the bound being picked.
        String nullOption = r.getString(StringIds.noMin);
        if (maxOptions != null) {
            nullOption = r.getString(StringIds.noMax);
            options = maxOptions;
            if (value != null) {
                selected = options.indexOfNumericValue(value.getMax());
            }
        } else {
            options = minOptions;
            if (value != null) {
                selected = options.indexOfNumericValue(value.getMin());
            }
        }
        labels = options.getLabels(nullOption);
        // Always fills the min spinner, whichever list is used; onPositiveClick reads it with this
        // in mind.
        setupSpinner(minSpinner, labels, selected);

        if (maxSpinner != null) {
            maxSpinner.setVisibility(View.GONE);
            // With the reference cleared, onPositiveClick skips the max block and no cross-check
            // listeners are attached.
            maxSpinner = null;
        }
    }

    /**
     * Acts only when both spinners are on a real option; for example, moving max to position 3
     * while min is at 5 sets min to position 2, while a min at 3 or lower is left alone.
     */
    protected void onMaxItemSelected(AdapterView<?> parent, View view, int position) {
        int minItem = minSpinner.getSelectedItemPosition();
        if (position > 0 && minItem > 0) {
            if (minItem > position) {
                minSpinner.setSelection(position - 1);
            }
        }
    }

    /**
     * The last-item check comes first: with 6 entries, moving min to position 5 resets max to 0
     * (no max); moving min to 3 while max is at 2 sets max to 4.
     */
    protected void onMinItemSelected(AdapterView<?> parent, View view, int position) {
        int maxItem = maxSpinner.getSelectedItemPosition();
        if (maxItem > 0 && position > 0) {
            if (position >= parent.getCount() - 1) { // last item in the list
                maxSpinner.setSelection(0);
            } else if (position > maxItem) {
                maxSpinner.setSelection(position + 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the view is built so the buttons from configureAlertBuilder are used.
        setAlertDialogMode(true);

        // A recreated fragment starts with empty fields, so the lists and value come back under
        // the keys written in onSaveInstanceState. The listener is not saved, so OK reports
        // nothing until it is set again.
        if (savedInstanceState != null) {
            minOptions = savedInstanceState.getParcelable("min_values");
            maxOptions = savedInstanceState.getParcelable("max_values");
            selectedValue = savedInstanceState.getParcelable("selected_items");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("min_values", minOptions);
        outState.putParcelable("max_values", maxOptions);
        outState.putParcelable("selected_items", selectedValue);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // Both spinners are looked up before populating; single mode is chosen when either list is
        // missing.
        rootView = inflater.inflate(LayoutIds2.rangeSelectDialog, container, false);
        minSpinner = (Spinner) rootView.findViewById(ViewIds.minSpinner);
        maxSpinner = (Spinner) rootView.findViewById(ViewIds.maxSpinner);

        if (minOptions == null || maxOptions == null) {
            populateSingleSpinner(selectedValue);
        } else {
            populateSpinners(selectedValue);
        }
        return rootView;
    }

    // <editor-fold defaultstate="collapsed" desc="BaseFragment Method Overrides">
    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    public void setTitleText(String text) {
    }

    // </editor-fold>

    public interface OnRangeSelectedListener {
        /**
         * Called when the user has made a new selection
         * in the range select dialog.
         *
         * @param fragment The dialog fragment.
         * @param value The new selected value, value.getMin()
         * or value.getMax() may or may not be defined.
         */
        void onRangeSelected(RangeSelectDialogFragment fragment, RangeValue value);
    }
}
