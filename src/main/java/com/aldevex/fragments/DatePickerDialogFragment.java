/*
 * Shows a DatePicker inside an alert dialog and reports the chosen day to a registered listener
 * when OK is pressed, while Cancel just closes it. The selected date and an optional minimum date
 * are kept as Calendar fields. Both are saved to the instance bundle as milliseconds, with -1
 * marking an absent value, and rebuilt in onCreate before createContentView inflates the picker
 * and applies them.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;

import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends BaseDialogFragment {

    public static final String TAG = DatePickerDialogFragment.class.getSimpleName();

    protected DatePicker datePicker;
    private DateSelectListener listener;
    private Calendar minDate;
    private Calendar selectedDate;

    @Override
    protected void configureAlertBuilder(android.app.AlertDialog.Builder adb) {
        adb.setNegativeButton(StringIds.cancel, null);
        adb.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applySelectedDate(dialog);
            }
        });
    }

    /**
     * Starts from the current time and overwrites only year, month and day, so the hour and minute
     * fields keep the click-time values. Does nothing when no listener is set, and the listener is
     * not saved in the bundle.
     */
    protected void applySelectedDate(DialogInterface dialog) {
        if (listener != null) {
            Calendar selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.YEAR, datePicker.getYear());
            selectedDate.set(Calendar.MONTH, datePicker.getMonth());
            selectedDate.set(Calendar.DATE, datePicker.getDayOfMonth());
            listener.onDateSelected(this, selectedDate);
        }
    }

    public void setDateSelectListener(DateSelectListener l) {
        listener = l;
    }

    /**
     * The millis are read in the device's default time zone to get the day shown in the picker.
     */
    public void setSelectedDateMillis(long dateMillis) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(dateMillis);
        setSelectedDate(selectedDate);
    }

    public void setSelectedDate(Calendar date) {
        // Stores the caller's Calendar object itself, so later changes to it by the caller also
        // change the selection.
        this.selectedDate = date;
    }

    public void selectDate(Date date) {
        setSelectedDateMillis(date.getTime());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAlertDialogMode(true);

        // A stored -1 means no value was saved. A missing minimum stays null, while a missing
        // selection falls back to the current time.
        if (savedInstanceState != null) {
            long minDateMillis = savedInstanceState.getLong("min_date");
            if (minDateMillis != -1) {
                minDate = Calendar.getInstance();
                minDate.setTimeInMillis(minDateMillis);
            }

            long selectedDateMillis = savedInstanceState.getLong("selected_date");
            selectedDate = Calendar.getInstance();
            if (selectedDateMillis != -1) {
                selectedDate.setTimeInMillis(selectedDateMillis);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("min_date", minDate != null ? minDate.getTimeInMillis() : -1);
        outState.putLong("selected_date", selectedDate != null ? selectedDate.getTimeInMillis() : -1);
    }

    @Override
    public View createContentView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        datePicker = (DatePicker) inflator.inflate(LayoutIds2.datePickerDialog, container, false);

        // With no date set, the picker opens on today.
        if (selectedDate == null) {
            selectedDate = Calendar.getInstance();
        }

        if (minDate != null) {
            datePicker.setMinDate(minDate.getTimeInMillis());
            CalendarView calendarView = datePicker.getCalendarView();
            if (calendarView != null) {
                // Moves the calendar view 24 months past minDate and then back, so it ends on
                // minDate; for a March minimum it goes to March two years later and back to March.
                // The second add restores minDate itself, which is later saved by
                // onSaveInstanceState.
                minDate.add(Calendar.MONTH, 24);
                calendarView.setDate(minDate.getTimeInMillis(), false, true);
                minDate.add(Calendar.MONTH, -24);
                calendarView.setDate(minDate.getTimeInMillis(), false, true);
            }
        }
        // Calendar.MONTH is zero-based, the same as the month argument updateDate expects.
        datePicker.updateDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE));

        return datePicker;
    }

    public void onDateChosen(String date) {
        //Unused by base class
    }

    public interface DateSelectListener {
        void onDateSelected(DatePickerDialogFragment dialog, Calendar date);
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        // Returns 0 as the title resource id.
        return 0;
    }
}
