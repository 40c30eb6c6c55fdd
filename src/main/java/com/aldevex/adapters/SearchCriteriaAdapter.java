package com.aldevex.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.aldevex.R;
import com.aldevex.ViewIds;
import com.aldevex.models.SearchCriteriaRow;

import java.util.ArrayList;

/**
 * The rows of one section of the search filter (SearchCriteriaFragment): a label with the current value (option,
 * range and date pickers, the reset row), a switch (checkbox fields), a slider over the field's options, or a
 * switch between the two options of a toggle-switch field. Sliders and toggle switches report to the RowListener;
 * the other rows are handled by the list's item clicks.
 */
public class SearchCriteriaAdapter extends BaseApiAdapter {

    public interface RowListener {
        void onOptionSelected(SearchCriteriaRow row, int which);

        void onRangeValueSelected(SearchCriteriaRow row, int which);
    }

    private final ArrayList<SearchCriteriaRow> rows;
    private final RowListener listener;

    public SearchCriteriaAdapter(Context context, ArrayList<SearchCriteriaRow> rows, RowListener listener) {
        super(context);
        this.rows = rows;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public SearchCriteriaRow getItem(int position) {
        return rows.get(position);
    }

    /**
     * A fresh row is inflated every call and convertView is not reused, so no listener or
     * visibility from another row carries over.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SearchCriteriaRow row = rows.get(position);
        View view = inflater.inflate(R.layout.search_criteria_row, parent, false);
        TextView label = view.findViewById(R.id.search_row_label);
        final TextView value = view.findViewById(ViewIds.search_row_value);
        SwitchCompat toggle = view.findViewById(ViewIds.search_row_switch);
        SeekBar slider = view.findViewById(R.id.search_row_slider);
        label.setText(row.getLabel());
        value.setText(row.getKey());

        switch (row.getRowType()) {
            case ToggleRow:
                toggle.setVisibility(View.VISIBLE);
                toggle.setChecked(row.isEnabled());
                // The switch only shows the state; taps reach the list's item click instead.
                toggle.setClickable(false);
                break;

            case ToggleSwitch:
                // label and key are the labels of the field's two options, count the selected one
                toggle.setVisibility(View.VISIBLE);
                // Checked means the option at index 1 is selected; unchecked reports index 0.
                toggle.setChecked(row.getCount() == 1);
                // Set after setChecked, so showing the initial state reports no selection.
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        listener.onOptionSelected(row, isChecked ? 1 : 0);
                    }
                });
                break;

            case SliderRow:
                final String[] options = row.getOptions();
                if (options != null) {
                    slider.setVisibility(View.VISIBLE);
                    // Progress is an index into options: three options give max 2, positions 0 to
                    // 2.
                    slider.setMax(options.length - 1);
                    slider.setProgress(row.getLimit());
                    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // While dragging only the shown text changes; the row and the listener
                            // learn the value once, when the touch ends.
                            value.setText(options[progress]);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Kept on the row so a rebuilt view starts at the same position.
                            row.setLimit(seekBar.getProgress());
                            listener.onRangeValueSelected(row, seekBar.getProgress());
                        }
                    });
                }
                break;

            default:
                break;
        }
        return view;
    }
}
