/*
 * Wraps a framework TimePickerDialog in a support DialogFragment. setCalender and
 * setOnTimeSetListener must be called before the dialog is created. onCreateDialog reads the hour
 * and minute once and passes the device's 12/24-hour setting, and the inner listener forwards the
 * picked time.
 */
package com.lanvovio.symphony.views;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Shows a TimePickerDialog starting at the time of the Calendar given to setCalender (now if none)
 * and forwards the chosen time to the OnTimeSetListener.
 */
public class TimePickerFragment extends DialogFragment {

    /**
     * Receives the time picked in the dialog.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    /**
     * Both fields are set only through the setters and are not saved in the instance state.
     */
    private Calendar calendar;
    private OnTimeSetListener onTimeSetListener;

    public TimePickerFragment() {
    }

    public void setCalender(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.onTimeSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the hour and minute are read; the date part is ignored and the given Calendar is
        // not changed.
        Calendar c = (calendar != null) ? calendar : Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // A fragment re-created by the system has no listener; the pick is then dropped.
                if (onTimeSetListener != null) {
                    onTimeSetListener.onTimeSet(view, hourOfDay, minute);
                }
            }
        }, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }
}
