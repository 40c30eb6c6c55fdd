/*
 * Holds the views of one commute row and routes each click and slider change to one
 * CommuteActionListener, tagging it with the holder's current adapter position. The constructor
 * looks up each view by id, and listenClicks attaches this holder as click listener only to views
 * the layout actually has, so layouts that omit parts still work. onClick dispatches on the
 * clicked view's id to the add, tri-state, remove, time toggle, plus/minus stepper, commute mode
 * and header callbacks. Slider value changes arrive through onTimeSelected and reach the same
 * onSliderToggled callback the time toggle uses.
 */
package com.aldevex.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.ViewIds;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.views.TriStateToggleButton;
import com.aldevex.widgets.TimeSliderView;

public class CommuteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TimeSliderView.TimeSliderChangedListener {

    /**
     * Callbacks get the position from getAdapterPosition, which is RecyclerView.NO_POSITION when
     * the holder is not bound to a current adapter position.
     */
    public interface CommuteActionListener {
        void onAddClick(View v, int position);
        void onRemoveClick(View v, int position);
        void onHeaderClick(View v, int position);
        void onTriStateClick(View v, int position);
        void onTimeSliderStep(CommuteViewHolder holder, int position, boolean isPlus);
        void onSliderToggled(CommuteViewHolder holder, int position, int val);
        void onCommuteTypeSelected(CommuteViewHolder holder, int position, CommuteType type);
    }

    /**
     * May be null; every callback is then skipped.
     */
    private CommuteActionListener listener;

    /**
     * Public so the adapter can bind them directly; any of these is null when the inflated layout
     * lacks the id, because findViewById returns null then.
     */
    public View headerView;
    public TextView titleText;
    public TextView subtitleText;
    public TextView detailText;
    public ImageView iconImage;

    public View removeButton;
    public View addButton;
    public TriStateToggleButton triStateToggle;

    public View dividerView;
    public TextView summaryText;
    public View minusButton;
    public View plusButton;

    public View commuteLabel;
    public View durationContainer;
    public TimeSliderView timeSlider;
    public View sliderMinusButton;
    public ToggleButton timeSliderToggle;

    public View bottomBar;
    public View bottomDivider;
    public RadioButton driveRadio;
    public RadioButton transitRadio;
    public RadioButton bikeRadio;
    public RadioButton walkRadio;

    public CommuteViewHolder(View itemView, CommuteActionListener actionListener) {
        super(itemView);
        listener = actionListener;

        headerView = itemView.findViewById(ViewIds.commute_header);
        titleText = itemView.findViewById(ViewIds.commute_title);
        subtitleText = itemView.findViewById(ViewIds.commute_subtitle);
        detailText = itemView.findViewById(ViewIds.commute_detail);
        iconImage = itemView.findViewById(ViewIds.commute_icon);

        // listenClicks ignores null views, so each optional part can be wired without its own
        // check.
        listenClicks(headerView);

        removeButton = itemView.findViewById(ViewIds.commute_remove);
        addButton = itemView.findViewById(ViewIds.commute_add);
        triStateToggle = itemView.findViewById(ViewIds.commute_tri_state_toggle);

        listenClicks(removeButton);
        listenClicks(addButton);
        listenClicks(triStateToggle);

        dividerView = itemView.findViewById(ViewIds.commute_divider);
        itemView.findViewById(ViewIds.commute_info);
        summaryText = itemView.findViewById(ViewIds.commute_summary);

        minusButton = itemView.findViewById(ViewIds.commute_minus);
        plusButton = itemView.findViewById(ViewIds.commute_plus);

        listenClicks(minusButton);
        listenClicks(plusButton);

        commuteLabel = itemView.findViewById(ViewIds.commute_label);
        durationContainer = itemView.findViewById(ViewIds.commute_duration_container);
        timeSlider = itemView.findViewById(ViewIds.commute_time_slider);
        sliderMinusButton = itemView.findViewById(ViewIds.commute_slider_minus);
        timeSliderToggle = itemView.findViewById(ViewIds.commute_time_toggle);

        listenClicks(timeSliderToggle);

        // The slider is only wired when present; its value changes come back through
        // onTimeSelected.
        if (timeSlider != null) timeSlider.setTimeSliderChangedListener(this);

        bottomBar = itemView.findViewById(ViewIds.commute_bottom_bar);
        bottomDivider = itemView.findViewById(ViewIds.commute_bottom_divider);
        driveRadio = itemView.findViewById(ViewIds.commute_drive);
        transitRadio = itemView.findViewById(ViewIds.commute_transit);
        bikeRadio = itemView.findViewById(ViewIds.commute_bike);
        walkRadio = itemView.findViewById(ViewIds.commute_walk);

        listenClicks(driveRadio);
        listenClicks(transitRadio);
        listenClicks(bikeRadio);
        listenClicks(walkRadio);
    }

    @Override
    public void onTimeSelected(View v, int val) {
        // Slider values reach onSliderToggled with the position read at the moment of selection.
        if (listener != null) listener.onSliderToggled(this, getAdapterPosition(), val);
    }

    /**
     * Returns DRIVE for any id other than transit, bike or walk, including commute_drive itself;
     * onClick only calls this after isCommuteModeId has passed.
     */
    protected CommuteType commuteTypeForId(int id) {
        if (id == ViewIds.commute_transit) {
            return CommuteType.TRANSIT;
        }
        if (id == ViewIds.commute_bike) {
            return CommuteType.BIKE;
        }
        if (id == ViewIds.commute_walk) {
            return CommuteType.WALK;
        }

        return CommuteType.DRIVE;
    }

    protected boolean isSliderId(int id) {
        // Only the plus and minus stepper buttons count; both go to onTimeSliderStep.
        return (id == ViewIds.commute_plus || id == ViewIds.commute_minus);
    }

    /**
     * True for exactly the four commute mode radio ids.
     */
    protected boolean isCommuteModeId(int id) {
        if (id == ViewIds.commute_drive) {
            return true;
        }
        if (id == ViewIds.commute_transit) {
            return true;
        }
        if (id == ViewIds.commute_bike) {
            return true;
        }

        return (id == ViewIds.commute_walk);
    }

    protected void listenClicks(View v) {
        // Null views are skipped, so a layout without a given view gets no listener for it.
        if (v != null) v.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();
            // The position is read at click time, so it reflects any moves since the row was
            // bound.
            int position = getAdapterPosition();

            if (id == ViewIds.commute_add) {
                listener.onAddClick(v, position);
            } else if (id == ViewIds.commute_tri_state_toggle) {
                listener.onTriStateClick(v, position);
            } else if (id == ViewIds.commute_remove) {
                listener.onRemoveClick(v, position);
            } else if (id == ViewIds.commute_time_toggle) {
                // The cast holds because the only listened view with this id is timeSliderToggle,
                // which was looked up as a ToggleButton.
                ToggleButton toggleButton = (ToggleButton) v;
                // special codes passed in place of a slider value for the toggle state
                listener.onSliderToggled(this, position, toggleButton.isChecked() ? -9998 : -9999);
            } else if (isSliderId(id)) {
                // Both steppers share one callback; isPlus is false for commute_minus.
                boolean isPlus = id == ViewIds.commute_plus;
                listener.onTimeSliderStep(this, position, isPlus);
            } else if (isCommuteModeId(id)) {
                listener.onCommuteTypeSelected(this, position, commuteTypeForId(id));
            } else if (id == ViewIds.commute_header) {
                listener.onHeaderClick(v, position);
            }
        }
    }
}
