/*
 * Lets the user edit one scheduled thermostat event (start time, heat and cool setpoints, fan mode
 * and intermittent fan timings) and writes the edits back into the shared schedule when the screen
 * closes. The stat, day and event indices arrive as intent extras, and each onResume re-reads the
 * event object from statsAdapter into working fields. Buttons, repeat-touch arrows and dialogs
 * change only those working fields and their labels, and set the changed flag. On back or home,
 * saveEvent copies the working fields into the event object and the activity finishes with result
 * 1 if anything changed, else 0. Time edits are checked against the schedule mode's latest allowed
 * time and against the day's other event times before they are accepted.
 */
package com.lanvovio.symphony;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatScheduleEvent;
import com.lanvovio.symphony.classes.WFIConstants;
import com.lanvovio.symphony.views.RepeatListener;
import com.lanvovio.symphony.views.TimePickerFragment;
import com.lanvovio.symphony.views.WFIAlertDialog;
import com.lanvovio.symphony.views.WFIFanAlert;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScheduleEventActivity extends SymphonyActivity {

    /**
     * The stat being edited, re-read from statsAdapter on every resume; isDuplicate and the
     * setpoint dialog also read it.
     */
    WFIStat stat;
    /**
     * The event object inside stat.schedule; saveEvent writes straight into it, so the edit
     * reaches the shared list without any copy being passed back.
     */
    WFIStatScheduleEvent event;
    ImageButton coolUp;
    ImageButton coolDown;
    ImageButton heatUp;
    ImageButton heatDown;
    ImageButton timeButton;
    TextView coolTempTV;
    TextView heatTempTV;
    TextView timeTV;
    TextView fanTV;
    ImageView fanIV;
    Button fanButton;
    Button coolButton;
    Button heatButton;
    RelativeLayout inter_container;

    String dayTitle, stringTime;
    int index, statInt, dayInt, eventInt;
    SimpleDateFormat sdf;
    /**
     * Working copy of the event's start time; only its hour and minute fields are read or written.
     */
    Calendar timeCalender;

    /**
     * Working values that reloadView loads from the event and saveEvent writes back; the buttons
     * and dialogs change these, not the event.
     */
    int coolSetpoint, heatSetpoint, fanMode, scheduleMode;
    /**
     * Scratch value for the setpoint dialog; it reaches heatSetpoint or coolSetpoint only when
     * Save is pressed.
     */
    int tempSetpoint;


    //Intermittent Fan
    int intermittentOffTime, intermittentOnTime;
    SegmentedGroup interOffControls, interOnControls;
    RadioButton interOffDown,interOffUp,interOnDown,interOnUp;
    TextView interOffTV, interOnTV;

    /**
     * Set by any user edit; it decides the result code (1 or 0) handed back on close.
     */
    boolean changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On tablets the screen is shown as a popup rather than full screen, with the size choice
        // depending on the seven-inch check.
        if (isTabletDevice())
            showAsPopup(isSevenInchDevice());

        if(getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        setContentView(R.layout.schedule_event_activity);
        // All indices default to 0 when the extra is missing, so a bare intent edits the first
        // event of the first day of the first stat.
        statInt = getIntent().getIntExtra("stat",0);
        dayInt = getIntent().getIntExtra("day",0);
        eventInt = getIntent().getIntExtra("event", 0);

        dayTitle = getIntent().getStringExtra("day-title");
        scheduleMode = getIntent().getIntExtra("scheduleMode",0);
        // For example, a day title "Monday" and eventInt 1 give the title "Monday - Event 2",
        // because the index is zero-based.
        String title = String.format("%s - Event %1d",dayTitle, eventInt + 1);

        setTitle(title);
        initViews();
    }

    @Override
    public void onBackPressed() {
        // Saving here, before finish, is what pushes the working values into the shared event; the
        // back button never discards edits.
        saveEvent();
        setResult(changed ? 1 : 0);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up the current objects from the adapter, and reloadView
        // then replaces the working values with the event's stored ones.
        stat = statsAdapter.stats.get(statInt);
        event = stat.schedule.get(dayInt).events.get(eventInt);
        // A fresh Calendar is used so that only hour and minute carry event data; the date part is
        // today and is never read.
        this.timeCalender = Calendar.getInstance();
        timeCalender.set(Calendar.MINUTE, event.getMinute());
        timeCalender.set(Calendar.HOUR_OF_DAY, event.hour);
        reloadView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up/home arrow behaves exactly like back: save, set the result, finish.
                saveEvent();
                setResult(changed ? 1 : 0);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void setTimeText() {
        Date date = timeCalender.getTime();
        // The pattern comes from the base activity, so the shown time follows whatever clock style
        // that method picks.
        SimpleDateFormat df = new SimpleDateFormat(getTimeFormatWithMinutes(true));
        timeTV.setText(df.format(date));
    }

    public void saveEvent(){
        // the object is already changed by reference.
        event.intermittentOfftime = this.intermittentOffTime;
        event.intermittentOnTime = this.intermittentOnTime;

        // Every working field is written back, including defaults that reloadView filled in for
        // unset values, so a saved event no longer holds the unset marker for those fields.
        event.setMinute(timeCalender.get(Calendar.MINUTE));
        event.hour = timeCalender.get(Calendar.HOUR_OF_DAY);
        event.fanMode = this.fanMode;
        event.coolingSetpoint = coolSetpoint;
        event.heatingSetpoint = heatSetpoint;
    }

    public void initViews() {
        //temp colors
        int heatColor = getResources().getColor(R.color.symphony_heat);
        int coolColor = getResources().getColor(R.color.symphony_cool);
        int tintColor = getResources().getColor(R.color.symphony_main);

        heatUp = (ImageButton) findViewById(R.id.heatButtonUp);
        heatDown = (ImageButton) findViewById(R.id.heatButtonDown);
        coolDown = (ImageButton) findViewById(R.id.coolButtonDown);
        coolUp = (ImageButton) findViewById(R.id.coolButtonUp);
        fanIV = (ImageView) findViewById(R.id.fanImageView);
        coolTempTV = (TextView) findViewById(R.id.coolTempTV);
        heatTempTV = (TextView) findViewById(R.id.heatTempTV);

        // The time picker reuses the layout's mode button and label ids.
        timeButton = (ImageButton) findViewById(R.id.modeButton);
        timeTV = (TextView) findViewById(R.id.modeButtonTV);
        fanTV = (TextView) findViewById(R.id.fanButtonTV);
        fanButton = (Button) findViewById(R.id.fanButton);

        coolButton = (Button) findViewById(R.id.openCoolButton);
        heatButton = (Button) findViewById(R.id.openHeatButton);


        heatDown.setColorFilter(heatColor);
        heatUp.setColorFilter(heatColor);
        coolUp.setColorFilter(coolColor);
        coolDown.setColorFilter(coolColor);
        timeButton.setColorFilter(tintColor);
        coolTempTV.setTextColor(coolColor);
        heatTempTV.setTextColor(heatColor);
        timeTV.setTypeface(typeface);
        coolTempTV.setTypeface(typeface);
        heatTempTV.setTypeface(typeface);
        fanTV.setTypeface(typeface);
        // Called after the color setup so that their tempheat and tempcool colors are the ones
        // left on the labels.
        enableHeatbuttons();
        enableCoolbuttons();
        setupListeners();
    }

    public void reloadView() {
        this.intermittentOnTime = event.intermittentOnTime;
        this.intermittentOffTime = event.intermittentOfftime;
        heatSetpoint = event.heatingSetpoint;
        coolSetpoint = event.coolingSetpoint;
        fanMode = event.fanMode;

        // Unset intermittent times fall back to 5 off and 0 on, so the steppers always start from
        // a number.
        if (intermittentOffTime == WFIStat.STAT_UNSET_INT) {
            intermittentOffTime = 5;
        }

        if (intermittentOnTime == WFIStat.STAT_UNSET_INT) {
            intermittentOnTime = 0;
        }

        // An unset setpoint falls back to the stat's current override setpoint instead of showing
        // the unset marker.
        if (heatSetpoint == WFIStat.STAT_UNSET_INT) {
            heatSetpoint = stat.overrideHeatSetpoint;
        }

        if (coolSetpoint == WFIStat.STAT_UNSET_INT) {
            coolSetpoint = stat.overrideCoolSetpoint;
        }

        setInitCoolTemp();
        setInitHeatTemp();

        setFan();
        setTimeText();
    }

    public void setFan() {
        String fanModeStr = "Auto";
        // Any value that is not one of the three known modes, including the unset marker, is shown
        // as Auto.
        switch (fanMode) {
            case WFIConstants.FAN_MODE_AUTO:
                fanModeStr = "Auto";
                break;
            case WFIConstants.FAN_MODE_CONITNUOUS:
                fanModeStr = "Continuous";
                break;
            case WFIConstants.FAN_MODE_INTERMITTENT:
                fanModeStr = "Intermittent";
                break;
            default:
                fanModeStr = "Auto";
                break;
        }
        fanTV.setText(fanModeStr);
    }

    public void setInitCoolTemp() {
        // Shows the stored field; setCoolSetpoint below shows its argument instead and does not
        // store it, so callers assign the field first.
        coolTempTV.setText(common.setTempLabelValue(coolSetpoint));
    }

    public void setInitHeatTemp() {
        heatTempTV.setText(common.setTempLabelValue(heatSetpoint));
    }

    public void setCoolSetpoint(int coolSetpoint) {
        coolTempTV.setText(common.setTempLabelValue(coolSetpoint));
    }

    public void setHeatSetpoint(int heatSetpoint) {
        heatTempTV.setText(common.setTempLabelValue(heatSetpoint));
    }



    public void fanIntOffTime(boolean up) {//5 - 40 inclusive
        if (fanMode == WFIConstants.FAN_MODE_INTERMITTENT) {
            // The bound is checked before the 5-unit step, so a value already at the maximum stays
            // put; presses are ignored unless the fan is intermittent.
            if (up && intermittentOffTime < WFIConstants.INT_MAX_OFF_TIME) {
                intermittentOffTime += 5;
            } else if (!up && intermittentOffTime > WFIConstants.INT_MIN_OFF_TIME) {
                intermittentOffTime -= 5;
            }
            // Refreshes labels that exist only once showIntermittentFanOptions has built its
            // dialog, which is the only place these steppers are wired.
            setIntFanTimes();
        }
    }

    public void fanIntOnTime(boolean up) {//0 - 20 inclusive
        if (fanMode == WFIConstants.FAN_MODE_INTERMITTENT) {
            if (up && intermittentOnTime < WFIConstants.INT_MAX_ON_TIME) {
                intermittentOnTime += 5;
            } else if (!up && intermittentOnTime > WFIConstants.INT_MIN_ON_TIME) {
                intermittentOnTime -= 5;
            }
            setIntFanTimes();
        }
    }

    public void setupListeners() {


        fanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFanOptions();
            }
        });


        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(ScheduleEventActivity.this.timeCalender);
            }
        });

        // The arrow buttons use RepeatListener, which calls the click handler as the button is
        // held rather than only once per tap.
        coolUp.setOnTouchListener(new RepeatListener(false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonCoolUpClicked();
            }
        }));

        coolDown.setOnTouchListener(new RepeatListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonCoolDownClicked();
            }
        }));

        heatUp.setOnTouchListener(new RepeatListener(false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonHeatUpClicked();
            }
        }));

        heatDown.setOnTouchListener(new RepeatListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonHeatDownClicked();
            }
        }));

        // The large heat and cool buttons open a dialog for choosing a value, unlike the arrows
        // that step it at once.
        heatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChangeSetpoint(true);
            }
        });

        coolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChangeSetpoint(false);
            }
        });
    }

    private void showFanOptions() {
        // Each of the three choices sets the mode and closes the alert; Intermittent also opens
        // the timing dialog straight after.
        final WFIFanAlert fanModeAlert = WFIFanAlert.fanModeOptions(this.activity);

        fanModeAlert.autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanModeChanged(WFIConstants.FAN_MODE_AUTO);
                fanModeAlert.alert.dismiss();
            }
        });

        fanModeAlert.intermittentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanModeChanged(WFIConstants.FAN_MODE_INTERMITTENT);
                fanModeAlert.alert.dismiss();
                showIntermittentFanOptions();
            }
        });

        fanModeAlert.continuousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanModeChanged(WFIConstants.FAN_MODE_CONITNUOUS);
                fanModeAlert.alert.dismiss();
            }
        });

        fanModeAlert.alert.show();
    }

    private void showIntermittentFanOptions() {
        // Builds a fresh dialog each time, rebinding the interOn/interOff fields to its views so
        // setIntFanTimes updates the dialog on screen.
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle("Fan Settings");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.intermittent_controls);

        TextView title = (TextView) dialog.findViewById(R.id.titleTV);
        title.setText("Fan Settings");
        title.setTypeface(this.typeface);
        title.setTextSize(19);
        title.setTextColor(getResources().getColor(R.color.symphony_dark_gray));

        Button closeDialogButton = (Button) dialog.findViewById(R.id.closeButton);
        closeDialogButton.setTypeface(typeface);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        interOnTV = (TextView) dialog.findViewById(R.id.interOnTV);
        interOffTV = (TextView) dialog.findViewById(R.id.interOffTV);
        interOnTV.setTypeface(typeface);
        interOffTV.setTypeface(typeface);


        // The SegmentedGroup radio buttons act as up/down push buttons rather than as a lasting
        // choice.
        interOffControls = (SegmentedGroup) dialog.findViewById(R.id.interOffControls);
        interOnControls = (SegmentedGroup) dialog.findViewById(R.id.interOnControls);

        interOffControls.setTintColor(getResources().getColor(R.color.symphony_main_dark));
        interOnControls.setTintColor(getResources().getColor(R.color.symphony_main_dark));
        interOffDown = (RadioButton) dialog.findViewById(R.id.interOffDown);
        interOffUp = (RadioButton) dialog.findViewById(R.id.interOffUp);
        interOnDown = (RadioButton) dialog.findViewById(R.id.interOnDown);
        interOnUp = (RadioButton) dialog.findViewById(R.id.interOnUp);

        interOffUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the check keeps no segment highlighted after the press, so the pair
                // always looks like two plain buttons.
                interOffControls.clearCheck();
                fanIntOffTime(true);
            }
        });

        interOffDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interOffControls.clearCheck();
                fanIntOffTime(false);
            }
        });

        interOnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interOnControls.clearCheck();
                fanIntOnTime(false);
            }
        });

        interOnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interOnControls.clearCheck();
                fanIntOnTime(true);
            }
        });


        // Fills the labels with the current working times before the dialog is shown.
        setIntFanTimes();

        Integer dialogWidth = getResources().getInteger(R.integer.dialog_wdith);
        // On Android 6.0 (API 23) and later the dialog is made 100 pixels wider than the dialog
        // width resource.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            dialogWidth += 100;
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    public void setIntFanTimes() {
        this.interOffTV.setText("Off Time " + this.intermittentOffTime);

        this.interOnTV.setText("On Time " + this.intermittentOnTime);
    }


    public void showTimePicker(final Calendar c) {
        TimePickerFragment newFragment = new TimePickerFragment();
        // The picker opens at the given calendar's time; newDateTime decides whether the picked
        // time is accepted.
        newFragment.setCalender(c);
        newFragment.setOnTimeSetListener(new TimePickerFragment.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                newDateTime(hourOfDay, minute);
            }
        });

        newFragment.show(this.getSupportFragmentManager(), "timePicker");
        // Marked as changed as soon as the picker opens, even if the chosen time is later rejected
        // or the picker is dismissed.
        changed = true;
    }


    public void buttonCoolUpClicked() {
        // In Fahrenheit the cool setpoint steps by one degree; in Celsius the step is delegated to
        // WFIStat's addDegreetCToF.
        if (coolSetpoint != WFIStat.STAT_UNSET_INT) {
            if (coolSetpoint < WFIConstants.COOL_MAX) {

                if (MyApplication.getInstance().customSetting.fahrenheit) {
                    coolSetpoint = (coolSetpoint + 1);
                } else {
                    coolSetpoint = WFIStat.getInstance().addDegreetCToF(coolSetpoint);
                }
                setCoolSetpoint(coolSetpoint);

                // The cool setpoint must stay at least HEAT_COOL_MIN_DIFF above heat; raising cool
                // cannot break that, so this only fires when the gap was already too small.
                if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                    buttonHeatUpClicked();
                }
                this.changed = true;
            }
        }
    }

    public void buttonCoolDownClicked() {
        if (coolSetpoint != WFIStat.STAT_UNSET_INT) {
            if (coolSetpoint > WFIConstants.COOL_MIN) {

                if (MyApplication.getInstance().customSetting.fahrenheit) {
                    coolSetpoint = (coolSetpoint - 1);
                } else {
                    coolSetpoint = WFIStat.getInstance().subtractDegreeCToF(coolSetpoint);
                }
                setCoolSetpoint(coolSetpoint);

                if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                    // Example in Fahrenheit: with cool exactly HEAT_COOL_MIN_DIFF above heat, one
                    // step down leaves a gap one short, so heat is stepped down one degree and the
                    // gap is restored.
                    buttonHeatDownClicked();
                }
                this.changed = true;
            }
        }
    }

    public void buttonHeatUpClicked() {
        if (heatSetpoint != WFIStat.STAT_UNSET_INT) {
            if (heatSetpoint < WFIConstants.HEAT_MAX) {

                if (MyApplication.getInstance().customSetting.fahrenheit) {
                    heatSetpoint = (heatSetpoint + 1);
                } else {
                    heatSetpoint = WFIStat.getInstance().addDegreetCToF(heatSetpoint);
                }
                setHeatSetpoint(heatSetpoint);

                // Raising heat can close the gap, in which case cool is stepped up too, and that
                // step checks the gap again in turn.
                if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                    buttonCoolUpClicked();
                }
                this.changed = true;
            }
        }
    }

    public void buttonHeatDownClicked() {
        if (heatSetpoint != WFIStat.STAT_UNSET_INT) {
            // Stepping heat down only widens the gap, so the call into buttonCoolDownClicked below
            // runs only if the gap was already below the minimum.
            if (heatSetpoint > WFIConstants.HEAT_MIN) {

                if (MyApplication.getInstance().customSetting.fahrenheit) {
                    heatSetpoint = (heatSetpoint - 1);
                } else {
                    heatSetpoint = WFIStat.getInstance().subtractDegreeCToF(heatSetpoint);
                }
                setHeatSetpoint(heatSetpoint);

                if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                    buttonCoolDownClicked();
                }
                this.changed = true;
            }
        }
    }

    public void openChangeSetpoint(final boolean heat) {
        // The dialog edits a copy, so Cancel or a tap outside leaves both setpoints as they were.
        tempSetpoint = heat ? heatSetpoint : coolSetpoint;
        int color = getResources().getColor(heat ? R.color.symphony_heat : R.color.symphony_cool);

        final Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_setpoints);

        TextView title = (TextView) dialog.findViewById(R.id.titleTV);
        title.setText(heat ? "Heat" : "Cool");
        title.setTypeface(this.activity.typeface);
        title.setTextSize(19);
        title.setTextColor(color);

        final TextView setpointTextView = (TextView) dialog.findViewById(R.id.setpointTextView);
        setpointTextView.setText(common.setTempLabelValue(tempSetpoint));
        setpointTextView.setTypeface(this.activity.typeface);
        setpointTextView.setTextSize(36);
        setpointTextView.setTextColor(color);

        ImageButton setpointUpButton = (ImageButton) dialog.findViewById(R.id.setpointUpImageButton);
        setpointUpButton.setColorFilter(color);
        setpointUpButton.setOnTouchListener(new RepeatListener(false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int max = heat ? WFIConstants.HEAT_MAX : WFIConstants.COOL_MAX;
                // The same limits as the arrow buttons apply: no step from the unset marker and
                // none past HEAT_MAX or COOL_MAX.
                if (tempSetpoint != WFIStat.STAT_UNSET_INT && tempSetpoint < max) {
                    boolean useFahrenheit = MyApplication.getInstance().customSetting.fahrenheit;
                    // Celsius steps here go through the edited stat's own conversion helpers,
                    // while the arrow handlers call WFIStat.getInstance().
                    tempSetpoint = useFahrenheit ? tempSetpoint + 1 : stat.addDegreetCToF(tempSetpoint);
                    setpointTextView.setText(common.setTempLabelValue(tempSetpoint));
                }
            }
        }));

        ImageButton setpointDownButton = (ImageButton) dialog.findViewById(R.id.setpointDownImageButton);
        setpointDownButton.setColorFilter(color);
        setpointDownButton.setOnTouchListener(new RepeatListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = heat ? WFIConstants.HEAT_MIN : WFIConstants.COOL_MIN;
                if (tempSetpoint != WFIStat.STAT_UNSET_INT && tempSetpoint > min) {
                    boolean useFahrenheit = MyApplication.getInstance().customSetting.fahrenheit;
                    tempSetpoint = useFahrenheit ? tempSetpoint - 1 : stat.subtractDegreeCToF(tempSetpoint);
                    setpointTextView.setText(common.setTempLabelValue(tempSetpoint));
                }
            }
        }));

        Button saveButton = (Button) dialog.findViewById(R.id.confirmationButton);
        saveButton.setTypeface(this.activity.typeface);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Save the gap is enforced in one jump rather than by steps: saving heat at H
                // with cool too close sets cool to H + HEAT_COOL_MIN_DIFF, and saving cool lowers
                // heat the same way.
                if (heat) {
                    heatSetpoint = tempSetpoint;
                    setHeatSetpoint(tempSetpoint);
                    if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                        coolSetpoint = tempSetpoint + WFIConstants.HEAT_COOL_MIN_DIFF;
                        setCoolSetpoint(coolSetpoint);
                    }
                } else {
                    coolSetpoint = tempSetpoint;
                    setCoolSetpoint(tempSetpoint);
                    if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                        heatSetpoint = tempSetpoint - WFIConstants.HEAT_COOL_MIN_DIFF;
                        setHeatSetpoint(heatSetpoint);
                    }
                }
                changed = true;
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setTypeface(this.activity.typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        // A zero vertical offset keeps the dialog at the position its window gravity gives it.
        params.y = 0;
        dialog.getWindow().setAttributes(params);

        dialog.getWindow().setLayout(getResources().getInteger(R.integer.dialog_wdith), ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    /**
     * The mode is applied only when the working fan mode is not the unset marker; reloadView does
     * not default an unset fan mode, so fan choices are then ignored.
     */
    public void fanModeChanged(int mode) { //0 Auto, 1 Continuous, 2 Intermittent
        if (fanMode != WFIStat.STAT_UNSET_INT) {

            fanMode = mode;

            setFan();
            changed = true;
        }
    }

    public void newDateTime(int hour, int minute) {
        // Builds a candidate time separate from timeCalender, so a rejected choice never touches
        // the working time.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.HOUR_OF_DAY, hour);

        // Each rejection shows a dialog that can only be closed with Ok, and Ok reopens the picker
        // at the rejected time so the user can adjust it.
        if (isInvalidTimeForCurrentScheduleMode(c)) {

            String msg = "The latest possible time for 2 event mode can be 11:15 PM. Please choose a new time.";
            final Dialog dialog = WFIAlertDialog.showAlert(ScheduleEventActivity.this, "Invalid Time", msg);

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Button okButton = (Button) dialog.findViewById(R.id.button);
            okButton.setTypeface(this.activity.typeface);
            okButton.setText("Ok");

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker(c);
                    dialog.dismiss();
                }
            });
        } else if (isDuplicate(c)) {
            String msg = "Your scheduled events already contain this time. Please choose a new time.";
            final Dialog dialog = WFIAlertDialog.showAlert(ScheduleEventActivity.this, "Event already set", msg);

            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            Button okButton = (Button) dialog.findViewById(R.id.button);
            okButton.setTypeface(this.activity.typeface);
            okButton.setText("Ok");

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker(c);
                    dialog.dismiss();
                }
            });
        } else {
            // Only an accepted time is copied into timeCalender and shown.
            this.timeCalender.set(Calendar.MINUTE, minute);
            this.timeCalender.set(Calendar.HOUR_OF_DAY, hour);
            setTimeText();
        }
    }

    public boolean isInvalidTimeForCurrentScheduleMode(Calendar c) {

        // Only times in hour 23 can be rejected; for example 23:30 is past the limit of 15 in
        // two-event mode but within 45 in other modes.
        int max = scheduleMode == WFIConstants.SCHEDULE_MODE_SCHEDULE_2 ? 15 : 45;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        return (hour == 23 && minute > max);
    }

    public boolean isDuplicate(Calendar c) {
        boolean isDupe = false;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        ArrayList<WFIStatScheduleEvent> events = stat.schedule.get(dayInt).events;
        // In two-event mode only the first two events of the day are compared; otherwise every
        // event in the day's list is.
        int max = scheduleMode == WFIConstants.SCHEDULE_MODE_SCHEDULE_2 ? 2 : events.size();
        for (int x = 0; x < max; x++) {
            // The event being edited is skipped so that keeping its own current time does not
            // count as a clash.
            if (x != eventInt) {//when editing we want to skip that event
                WFIStatScheduleEvent checkEvent = events.get(x);
                // A match needs both hour and minute to be equal; the first match ends the search.
                if (hour == checkEvent.hour && minute == checkEvent.getMinute()) {
                    return true;
                }
            }
        }
        event = stat.schedule.get(dayInt).events.get(eventInt);
        return isDupe;
    }

    public void rotateFan() {
        //make the Fan image view turn
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(2000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.INFINITE);
        rotate.setFillAfter(false);
        rotate.setInterpolator(new LinearInterpolator());
        fanIV.startAnimation(rotate);
    }

    public void stopFan() {
        // Clearing the animation stops the spin; the image keeps its normal orientation because
        // fill-after is off.
        fanIV.clearAnimation();
    }


    public void enableHeatbuttons() {
        // Both arrows are enabled and the label takes the tempheat color, replacing the color that
        // initViews set before calling this.
        heatUp.setEnabled(true);
        heatDown.setEnabled(true);
        heatTempTV.setTextColor(getResources().getColor(R.color.tempheat));
    }

    public void enableCoolbuttons() {
        // Same as enableHeatbuttons for the cool side, using the tempcool color.
        coolUp.setEnabled(true);
        coolDown.setEnabled(true);
        coolTempTV.setTextColor(getResources().getColor(R.color.tempcool));
    }
}
