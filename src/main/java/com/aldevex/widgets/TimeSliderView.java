/*
 * Combines a seek bar and a time label, both inflated from a layout, and keeps the label's text in
 * step with the bar's progress. When configured, it also keeps the label's horizontal offset in
 * step. Progress changes, whether from dragging or from setProgress, go through updateLabelText
 * and updateLabelPosition. Layout changes re-run the position step, because it depends on the
 * bar's laid-out width. The registered listener hears the chosen value only when a drag ends.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldevex.LayoutIds2;
import com.aldevex.StyleableAttrs;
import com.aldevex.ViewIds;
import com.aldevex.commute.CommuteTimeFormatter;

public class TimeSliderView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    private TextView timeLabel;
    private SeekBar seekBar;
    private boolean labelMovesWithThumb;

    private TimeSliderChangedListener timeSliderChangedListener;

    public interface TimeSliderChangedListener {
        void onTimeSelected(View view, int time);
    }

    public TimeSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableAttrs.TimeSliderView, 0, 0);

        // Stays 0 when no styled attributes are returned; otherwise an absent max attribute falls
        // back to 48.
        int max = 0;
        if (a != null) {
            max = a.getInteger(StyleableAttrs.TimeSliderView_max, 48);
            labelMovesWithThumb = a.getBoolean(StyleableAttrs.TimeSliderView_labelMovesWithThumb, false);

            a.recycle();
        }

        init(context, max);
    }

    private void init(Context context, int max) {
        // Inflating with this as root attaches the layout's children here, which the lookups below
        // rely on; a view not found stays null, and each later use checks for that.
        inflate(context, LayoutIds2.time_slider_view, this);

        timeLabel = (TextView) findViewById(ViewIds.timeSliderLabel);

        seekBar = (SeekBar) findViewById(ViewIds.timeSliderSeekBar);
        if (seekBar != null) {
            seekBar.setMax(max);
            seekBar.setOnSeekBarChangeListener(this);
        }
    }

    private void updateLabels(int progress) {
        updateLabelText(progress);
        updateLabelPosition(progress);
    }

    private void updateLabelText(int progress) {
        if (timeLabel != null) {
            // The flag passed is the inverse of labelMovesWithThumb, so a fixed label and a moving
            // label are formatted differently.
            timeLabel.setText(CommuteTimeFormatter.formatTimeOfDay(progress, !labelMovesWithThumb));
        }
    }

    private void updateLabelPosition(int progress) {
        if (timeLabel != null && labelMovesWithThumb) {
            // Maps progress to a pixel offset across the padded track, e.g. progress 12 of max 48
            // on a 400 px track gives 12 / 48 * 400 = 100 px; the float cast keeps 12 / 48 from
            // becoming 0.
            int thumbX = (int)(progress / (float)seekBar.getMax() * getSeekBarWidthNoPadding());
            timeLabel.setTranslationX(thumbX);
        }
    }

    /**
     * Returns 0 with no seek bar or before layout, when the width is still 0, so the label sits at
     * offset 0 until the bar is measured.
     */
    private int getSeekBarWidthNoPadding() {
        int thumbX = 0;

        if (seekBar != null) {
            thumbX = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        }

        return thumbX;
    }

    /**
     * Only the position is recomputed here; the text is left as is and the label is just redrawn.
     */
    public void refreshLabels() {
        updateLabelPosition(getProgress());

        if (timeLabel != null) {
            timeLabel.invalidate();
        }
    }

    public int getProgress() {
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The label offset depends on the bar width, so it is recomputed whenever this view's
        // bounds change.
        if (changed) {
            refreshLabels();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for both user drags and programmatic changes, because fromUser is ignored.
        updateLabels(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reports the value once per drag, on release; setProgress never notifies the listener.
        if (timeSliderChangedListener != null) {
            timeSliderChangedListener.onTimeSelected(this, seekBar.getProgress());
        }
    }

    public void setProgress(int progress) {
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }

        // The label is updated directly, so it is also updated when there is no seek bar.
        updateLabelText(progress);
        updateLabelPosition(progress);
    }

    public void setTimeSliderChangedListener(TimeSliderChangedListener timeSliderChangedListener) {
        this.timeSliderChangedListener = timeSliderChangedListener;
    }
}
