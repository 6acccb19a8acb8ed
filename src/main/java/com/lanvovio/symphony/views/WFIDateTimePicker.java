/*
 * Builds one Dialog in the constructor and reuses it. setDate and set24HourFormat only store
 * values, and showDialog copies them into the pickers each time before showing, so they take
 * effect only if called before showDialog. onSetClicked reads the pickers, rebuilds a Calendar in
 * the start Calendar's time zone, derives locale names and 12-hour fields, and dismisses the
 * dialog before calling onSet. onCancel comes only through the dialog's cancel listener, which
 * dismiss does not trigger, so Set never also reports onCancel.
 */
package com.lanvovio.symphony.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lanvovio.symphony.R;
import com.lanvovio.symphony.cache.FontFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Combined date and time picker dialog (layout date_time_picker): a DatePicker, a TimePicker and
 * Set / Cancel buttons. It starts at the Calendar given to setDate (now if none). Set closes the
 * dialog and passes the picked date and time to ICustomDateTimeListener.onSet; Cancel, Back or a
 * touch outside closes it and calls onCancel.
 */
public class WFIDateTimePicker {

    /**
     * Receives the result of the picker. monthNumber is 0-based as in java.util.Calendar (0 =
     * January); hour24 is 0-23, hour12 is 1-12 with AM_PM "AM" or "PM"; sec is always 0.
     */
    public interface ICustomDateTimeListener {
        void onSet(Dialog dialog, Calendar calendarSelected,
                   Date dateSelected, int year, String monthFullName,
                   String monthShortName, int monthNumber, int date,
                   String weekDayFullName, String weekDayShortName,
                   int hour24, int hour12, int min, int sec, String AM_PM);

        void onCancel();
    }

    private final Activity activity;
    private final ICustomDateTimeListener listener;
    private final Dialog dialog;
    private final DatePicker datePicker;
    private final TimePicker timePicker;

    /**
     * calendarDate is null until setDate gets a non-null Calendar; is24HourView starts false, so
     * the time picker shows 12-hour time unless set24HourFormat(true) is called.
     */
    private Calendar calendarDate;
    private boolean is24HourView;

    public WFIDateTimePicker(Activity activity, ICustomDateTimeListener customDateTimeListener) {
        this.activity = activity;
        this.listener = customDateTimeListener;

        // The dialog and both pickers are created once here; each showDialog reuses them and
        // overwrites whatever was picked last time.
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.date_time_picker);

        datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
        timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);

        Typeface typeface = FontFactory.getInstance().getAppFontSemibold();

        Button setButton = (Button) dialog.findViewById(R.id.setButton);
        setButton.setTypeface(typeface);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetClicked();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setTypeface(typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs the cancel listener below, as Back and a touch outside do.
                dialog.cancel();
            }
        });

        // Only this listener reports onCancel; with a null listener the picker still closes but
        // reports nothing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void set24HourFormat(boolean is24HourFormat) {
        this.is24HourView = is24HourFormat;
    }

    /**
     * The date and time the pickers start at. A copy is kept, so later changes to the caller's
     * Calendar don't move the pickers.
     */
    public void setDate(Calendar calendar) {
        this.calendarDate = (calendar != null) ? (Calendar) calendar.clone() : null;
    }

    @SuppressWarnings("deprecation")
    public void showDialog() {
        // Without setDate, the pickers start at the moment showDialog is called, not when the
        // picker was built.
        Calendar start = (calendarDate != null) ? calendarDate : Calendar.getInstance();

        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(is24HourView);
        // setCurrentHour takes the 0-23 hour in both the 12-hour and the 24-hour view.
        timePicker.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(start.get(Calendar.MINUTE));

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        // Unlike WFIAlertDialog, the window wraps the pickers in both directions instead of using
        // a fixed width.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    @SuppressWarnings("deprecation")
    private void onSetClicked() {
        // Commits a value still being typed into a spinner field.
        datePicker.clearFocus();
        timePicker.clearFocus();

        int year = datePicker.getYear();
        int monthNumber = datePicker.getMonth();
        int date = datePicker.getDayOfMonth();
        int hour24 = timePicker.getCurrentHour();
        int min = timePicker.getCurrentMinute();
        int sec = 0;

        Calendar selected = Calendar.getInstance();
        // Using the start Calendar's time zone keeps the picked wall-clock time in the caller's
        // zone; without setDate the default zone applies.
        if (calendarDate != null) {
            selected.setTimeZone(calendarDate.getTimeZone());
        }
        // clear() resets every field, including milliseconds, so nothing of the current time
        // carries into the result.
        selected.clear();
        selected.set(year, monthNumber, date, hour24, min, sec);

        Date dateSelected = selected.getTime();
        Locale locale = Locale.getDefault();
        // Names follow the default locale; in an English locale March gives "March" and "Mar", and
        // a Wednesday gives "Wednesday" and "Wed".
        String monthFullName = new SimpleDateFormat("MMMM", locale).format(dateSelected);
        String monthShortName = new SimpleDateFormat("MMM", locale).format(dateSelected);
        String weekDayFullName = new SimpleDateFormat("EEEE", locale).format(dateSelected);
        String weekDayShortName = new SimpleDateFormat("EEE", locale).format(dateSelected);

        // hour24 0 gives 12 AM, 12 gives 12 PM, 13 gives 1 PM and 23 gives 11 PM.
        int hour12 = hour24 % 12;
        if (hour12 == 0) {
            hour12 = 12;
        }
        String amPm = (hour24 < 12) ? "AM" : "PM";

        // The dialog is dismissed before onSet runs, so the Dialog passed to the listener is
        // already closing.
        dialog.dismiss();

        if (listener != null) {
            listener.onSet(dialog, selected, dateSelected, year, monthFullName, monthShortName,
                    monthNumber, date, weekDayFullName, weekDayShortName, hour24, hour12, min, sec, amPm);
        }
    }
}
