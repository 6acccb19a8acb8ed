/*
 * Lets the user edit and send a vacation hold for one thermostat, chosen by the "Stat" intent
 * index. The hold covers leave and return dates, heat and cool setpoints, and a fan mode with
 * intermittent on and off times. Edits live in this activity's fields. hasChanges compares them
 * with the stat's stored vacation values and the original dates, and checkChanges turns the result
 * into the reset button's label and the Save or Cancel menu item. Nothing reaches the device until
 * a confirmation dialog calls setVacationForAWL or clearVacationHoldForAWL on the adapter's
 * client, after which close returns. onCreate builds the views, listeners, dates and pickers, and
 * the first onResume loads the setpoints and fan values from the stat.
 */
package com.lanvovio.symphony;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.WFIConstants;
import com.lanvovio.symphony.classes.WFIUICommon;
import com.lanvovio.symphony.views.OnboardingDialog;
import com.lanvovio.symphony.views.RepeatListener;
import com.lanvovio.symphony.views.SquareLayout;
import com.lanvovio.symphony.views.WFIDateTimePicker;
import com.lanvovio.symphony.views.WFIFanAlert;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VacationActivity extends SymphonyActivity {

    /**
     * These titles also act as state: the reset button and the menu item choose their action by
     * comparing displayed text with these strings, so changing a string changes behaviour as well
     * as wording.
     */
    private static final String RESET_TITLE = "Reset";
    private static final String CANCEL_TITLE = "Cancel";
    private static final String ON_TITLE = "On";
    private static final String OFF_TITLE = "Off";
    private static final String PENDING_TITLE = "Pending";
    private static final String SAVE_TITLE = "Save";
    WFIDateTimePicker returnDialog;
    WFIDateTimePicker leaveDialog;
    DateTimeFormatter dayFormat;
    DateTimeFormatter monthFormat;
    TextView returnMonth;
    TextView returnDay;
    TextView leaveDay;
    TextView leaveMonth;
    TextView totalDaysMain;
    TextView totalDaysDetail;
    Dialog onboardingDialog;
    TextView fanTV;
    TextView resetTV;
    Button fanButton;
    TextView interOnTV;
    TextView interOffTV;
    SegmentedGroup interOnControls;
    SegmentedGroup interOffControls;
    /**
     * Index into statsAdapter.stats, taken from the "Stat" extra with a default of 0; close also
     * returns it as the result code.
     */
    int statIndex;
    WFIUICommon common;
    WFIStatsAdapter statsAdapter;
    WFIStat stat;
    /**
     * Working leave and return times edited by the pickers; checkDatesFromLeave and
     * checkDatesFromReturn keep leave from falling after return.
     */
    DateTime leaveCalender;
    DateTime returnCalendar;
    /**
     * Baseline dates set by setupCalendar; hasChanges compares calendar days only against these,
     * so changing only the time within the same day is not counted as an edit.
     */
    DateTime origLeave;
    DateTime origReturn;
    /**
     * Scratch value for the setpoint dialog; its arrows change only this until Save copies it into
     * heatSetpoint or coolSetpoint, so Cancel discards it.
     */
    int tempSetpoint;
    /**
     * Setpoints are kept in Fahrenheit: every display path converts with
     * WFIStat.fahrenheitToCelsius when the Fahrenheit setting is off.
     */
    int heatSetpoint;
    int coolSetpoint;
    int fanMode;
    ImageButton resetButton;
    /**
     * Intermittent fan on and off times, changed in steps of 5 by fanIntOnTime and fanIntOffTime.
     */
    int intermittentOnTime;
    int intermittentOffTime;
    SquareLayout rightRing;
    SquareLayout leftRing;
    Button coolButton;
    Button heatButton;
    Button leftRingButton;
    Button rightRingButton;
    TextView coolTempTV;
    TextView heatTempTV;

    ImageButton coolUp;
    ImageButton coolDown;
    ImageButton heatUp;

    ImageView fanIV;
    ImageButton heatDown;
    RadioButton interOnUp;
    RadioButton interOnDown;
    RadioButton interOffUp;
    RadioButton interOffDown;
    /**
     * Save and Cancel both use group1Id and homeId, so onOptionsItemSelected tells them apart by
     * title rather than by id.
     */
    int group1Id = 1;
    int homeId = Menu.FIRST;
    /**
     * Set after the first onResume so that later resumes, such as returning from another screen,
     * do not overwrite edits that have not been sent.
     */
    boolean loaded;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Tablets show the activity as a popup, and whether the device is seven-inch is passed on
        // for sizing.
        if (isTabletDevice())
        {
            showAsPopup(isSevenInchDevice());
        }

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.vacation_activity);
        common = WFIUICommon.getInstance();
        // The stat is looked up by index in the shared adapter list, so the index must be valid
        // for that list.
        statIndex = this.getIntent().getIntExtra("Stat", 0);
        statsAdapter = WFIStatsAdapter.getInstance();
        stat = statsAdapter.stats.get(statIndex);

        setTitle("Vacation for " + stat.name);
        actionBar.setIcon(null);

        // Order matters: listeners need the views from initViews, setupDialogs reads the dates
        // from setupCalendar, and checkChanges needs resetTV and the dates. The setpoint and fan
        // fields are not loaded yet at this point; the first onResume loads them through
        // reloadView, which calls checkChanges again.
        initViews();
        setupListeners();
        setupCalendar();
        setupDialogs();
        checkChanges();
    }

    @Override
    public void onBackPressed() {
        // Back never closes directly: with unsaved edits the user gets a save, discard or stay
        // dialog, and otherwise close runs.
        askForConfirmation();
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save appears whenever there are edits. With no edits, Cancel appears only while a hold
        // is on or pending (status above OFF). Otherwise no item is added.
        if (hasChanges()) {
            menu.add(group1Id, homeId, homeId, activity.wrapInSpan(SAVE_TITLE))
                    .setTitleCondensed(SAVE_TITLE)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (stat.vacationHoldStatus > WFIConstants.VACATION_HOLD_STATUS_OFF) {
            menu.add(group1Id, homeId, homeId, activity.wrapInSpan(CANCEL_TITLE))
                    .setTitleCondensed(CANCEL_TITLE)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are matched by title text because Save and Cancel share one id; either one goes
        // through the yes/no confirmation in askToConfirmHold.
        CharSequence sequence = item.getTitle();
        if (sequence != null) {
            String titleString = sequence.toString();
            if (SAVE_TITLE.equals(titleString) || CANCEL_TITLE.equals(titleString)) {
                askToConfirmHold(titleString);
                return true;
            }
        }
        switch(item.getItemId()) {

            // The action bar up arrow runs the same unsaved-changes check as Back.
            case android.R.id.home:
                askForConfirmation();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void askToConfirmHold(String titleString) {
        // titleString is Save or Cancel and is lowercased into the question, giving for example
        // "Are you sure you want to cancel vacation?".
        String messageString = "Are you sure you want to " + titleString.toLowerCase() + " vacation?";

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_confirmation);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(titleString + " Vacation");
        title.setTypeface(activity.typeface);

        TextView body = (TextView) dialog.findViewById(R.id.body);
        body.setText(messageString);
        body.setTypeface(activity.typeface);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setText("No");
        cancelButton.setTypeface(activity.typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
        saveButton.setText("Yes");
        saveButton.setTypeface(activity.typeface);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The branch is chosen by a case-insensitive substring test on the title. Cancel
                // marks the hold OFF locally and asks the client to clear it. Save marks it
                // PENDING and sends the edited dates, setpoints and fan values. Either way the
                // activity closes right after the stat is updated.
                if (titleString.toLowerCase().contains(CANCEL_TITLE.toLowerCase())) {
                    stat.vacationHoldStatus = WFIConstants.VACATION_HOLD_STATUS_OFF;
                    statsAdapter.awlClient.clearVacationHoldForAWL(stat.AWLID, stat.zone);
                    close();
                } else if (titleString.toLowerCase().contains(SAVE_TITLE.toLowerCase())) {
                    stat.vacationHoldStatus = WFIConstants.VACATION_HOLD_STATUS_PENDING;
                    statsAdapter.awlClient.setVacationForAWL(stat.AWLID, stat.zone, leaveCalender, returnCalendar, coolSetpoint, heatSetpoint, fanMode, intermittentOnTime, intermittentOffTime);
                    close();
                }
                dialog.dismiss();
            }
        });

        // Only the exact Cancel title gets the heat-colored Yes button.
        if (titleString.equals(CANCEL_TITLE)) {
            saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_heat));
        }

        // The dialog has a zero vertical offset, closes on a touch outside, and wraps its content.
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    private void askForConfirmation() {
        // Without edits there is nothing to lose, so the activity just closes.
        if (hasChanges()) {
            String titleString = "Vacation Changed";
            String messageString = "You have unsaved Vacation settings. Save now?";

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_triple_action);

            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText(titleString);
            title.setTypeface(typeface);
            TextView body = (TextView) dialog.findViewById(R.id.body);
            body.setText(messageString);
            body.setTypeface(typeface);

            // Discard closes without sending, which leaves the stat's stored vacation values
            // unchanged.
            Button destructiveButton = (Button) dialog.findViewById(R.id.destructiveButton);
            destructiveButton.setTypeface(typeface);
            destructiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    close();
                    dialog.dismiss();
                }
            });

            // Stay only dismisses the dialog, keeping the edits and the activity open.
            Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
            cancelButton.setTypeface(typeface);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button saveButton = (Button) dialog.findViewById(R.id.confirmationButton);
            saveButton.setTypeface(typeface);

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // As the Save path in askToConfirmHold, the vacation is sent and marked pending.
                    stat.vacationHoldStatus = WFIConstants.VACATION_HOLD_STATUS_PENDING;
                    statsAdapter.awlClient.setVacationForAWL(stat.AWLID, stat.zone, leaveCalender, returnCalendar, coolSetpoint, heatSetpoint, fanMode, intermittentOnTime, intermittentOffTime);
                    dialog.dismiss();
                    close();
                }
            });

            final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.setCanceledOnTouchOutside(true);
            params.y = 0;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            dialog.show();
        } else {
            close();
        }
    }

    public void close() {
        // The stat index is returned as the result code, whether or not anything was sent.
        setResult(statIndex);
        finish();
    }

    public void initViews (){
        // Looks up every view used later; the other methods assume these fields are set, so this
        // must run before setupListeners and checkChanges.
        heatUp = (ImageButton) findViewById(R.id.heatButtonUp);
        heatDown = (ImageButton) findViewById(R.id.heatButtonDown);
        coolDown = (ImageButton) findViewById(R.id.coolButtonDown);
        coolUp = (ImageButton) findViewById(R.id.coolButtonUp);
        fanIV = (ImageView) findViewById(R.id.fanImageView);
        coolTempTV = (TextView) findViewById(R.id.coolTempTV);
        heatTempTV = (TextView) findViewById(R.id.heatTempTV);
        leaveMonth = (TextView)findViewById(R.id.leftMain);
        leaveDay = (TextView)findViewById(R.id.leftDetail);
        returnMonth = (TextView)findViewById(R.id.rightMain);
        returnDay = (TextView)findViewById(R.id.rightDetail);
        fanTV = (TextView)findViewById(R.id.fanButtonTV);
        resetTV = (TextView)findViewById(R.id.modeButtonTV);
        fanButton = (Button) findViewById(R.id.fanButton);
        resetButton = (ImageButton) findViewById(R.id.modeButton);
        totalDaysDetail = (TextView) findViewById(R.id.middleDetail);
        totalDaysMain = (TextView) findViewById(R.id.middleMain);

        rightRing = (SquareLayout) findViewById(R.id.right_ring);
        leftRing = (SquareLayout) findViewById(R.id.left_ring);
        coolButton = (Button) findViewById(R.id.openCoolButton);
        heatButton = (Button) findViewById(R.id.openHeatButton);
        rightRingButton = (Button) findViewById(R.id.right_ring_button);
        leftRingButton = (Button) findViewById(R.id.left_ring_button);

        int heatColor = getResources().getColor(R.color.symphony_heat);
        int coolColor = getResources().getColor(R.color.symphony_cool);

        // Arrow icons are tinted in the heat or cool color of their setpoint.
        coolDown.setColorFilter(coolColor);
        coolUp.setColorFilter(coolColor);
        heatDown.setColorFilter(heatColor);
        heatUp.setColorFilter(heatColor);

        coolTempTV.setTypeface(typeface);
        heatTempTV.setTypeface(typeface);
        totalDaysDetail.setTypeface(typeface);
        totalDaysMain.setTypeface(typeface);
        returnDay.setTypeface(typeface);
        returnMonth.setTypeface(typeface);
        leaveMonth.setTypeface(typeface);
        leaveDay.setTypeface(typeface);
        resetTV.setTypeface(typeface);
        fanTV.setTypeface(typeface);
        // Both arrow pairs are enabled here, and nothing in this activity disables them.
        enableHeatbuttons();
        enableCoolbuttons();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume builds the dates, setpoints and fan values from stat; a later resume
        // keeps the edits that have not been sent.
        if (!loaded) {
            reloadView();
            loaded = true;
        }
        // Runs on every resume, so the onboarding keeps being offered until the settings flag
        // records that it was viewed.
        checkForOnboarding();
    }

    public void checkForOnboarding() {
        if (!activity.settings.hasViewedVacationOnboarding) {
            // The dialog is shown one second later. A dialog created on an earlier resume is
            // reused and shown again only if it is not already showing.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (onboardingDialog == null) {
                        onboardingDialog = OnboardingDialog.showVacationOnboardingDialog(activity);
                    } else if (onboardingDialog != null && !onboardingDialog.isShowing()) {
                        onboardingDialog.show();
                    }
                }
            }, 1000);
        }
    }

    public void setupCalendar() {
        // "MMM" gives the short month name and "d" the day of month without padding, printed into
        // the leave and return rings.
        monthFormat = DateTimeFormat.forPattern("MMM");
        dayFormat = DateTimeFormat.forPattern("d");


        // An active or pending hold starts from the stat's stored dates; otherwise leave is now
        // and return is one day later. Working and baseline values start out equal, so a fresh
        // screen shows no date changes.
        if (stat.vacationHoldStatus > WFIConstants.VACATION_HOLD_STATUS_OFF) {
            leaveCalender = stat.vacationStartDateTime;
            origLeave = stat.vacationStartDateTime;
            returnCalendar = stat.vacationEndDateTime;
            origReturn = stat.vacationEndDateTime;
        } else {
            leaveCalender = new DateTime();
            origLeave = new DateTime();
            returnCalendar = leaveCalender.plusDays(1);
            origReturn = origLeave.plusDays(1);
        }
    }

    public void reloadView() {
        // Running setupCalendar again here means Reset discards date edits as well as setpoint and
        // fan edits.
        setupCalendar();
        intermittentOnTime = stat.vacationIntermittentOnTime;
        intermittentOffTime = stat.vacationIntermittentOffTime;
        heatSetpoint = stat.vacationHeatSetpoint;
        coolSetpoint = stat.vacationCoolSetpoint;
        fanMode = stat.vacationFanMode;

        // Unset stored values get defaults: off time 5, on time 0, and the stat's override
        // setpoints for heat and cool. hasChanges compares with the raw stored values, so a field
        // that got a default here counts as a change.
        if (intermittentOffTime == WFIStat.STAT_UNSET_INT) {
            intermittentOffTime = 5;
        }

        if (intermittentOnTime == WFIStat.STAT_UNSET_INT) {
            intermittentOnTime = 0;
        }

        if (heatSetpoint == WFIStat.STAT_UNSET_INT) {
            heatSetpoint = stat.overrideHeatSetpoint;
        }

        if (coolSetpoint == WFIStat.STAT_UNSET_INT) {
            coolSetpoint = stat.overrideCoolSetpoint;
        }

        setInitCoolTemp();
        setInitHeatTemp();
        setFan();
        setDatesOnView();
        checkChanges();
    }

    public void checkChanges() {
        // With edits the button becomes Reset. Without edits it shows the hold status and is
        // enabled only when the hold is on or pending, which lets a tap lead to cancellation.
        if (hasChanges()) {
            resetTV.setText(RESET_TITLE);
            resetButton.setEnabled(true);
            resetButton.setImageDrawable(getResources().getDrawable(R.drawable.reset_icon));
            resetButton.setColorFilter(getResources().getColor(R.color.symphony_gray));

        } else {
            resetButton.setImageDrawable(getResources().getDrawable(R.drawable.off));
            resetButton.setColorFilter(getResources().getColor(R.color.symphony_yellow));
            if (stat.vacationHoldStatus > WFIConstants.VACATION_HOLD_STATUS_OFF) {
                String s;
                if (stat.vacationHoldStatus == WFIConstants.VACATION_HOLD_STATUS_PENDING) {
                    s = PENDING_TITLE;
                } else {
                    s = ON_TITLE;
                }

                resetTV.setText(s);
                resetButton.setEnabled(true);
            } else {
                resetTV.setText(OFF_TITLE);
                resetButton.setEnabled(false);
            }
        }

        // Invalidating the menu reruns onCreateOptionsMenu, so the Save/Cancel item follows the
        // same state as the button.
        resetButton.setAlpha(1);
        supportInvalidateOptionsMenu();
    }

    private boolean hasChanges() {
        // Each edited value is compared with the stat's stored vacation value, and dates are
        // compared by calendar day with the baselines. Example: moving leave later within the same
        // day gives daysBetween 0 and no change, while moving it to the next day gives -1 and a
        // change.
        boolean changed = false;
        if (heatSetpoint != stat.vacationHeatSetpoint) {
            changed = true;
        }

        if (coolSetpoint != stat.vacationCoolSetpoint) {
            changed = true;
        }

        if (fanMode != stat.vacationFanMode) {
            changed = true;
        }

        if (intermittentOffTime != stat.vacationIntermittentOffTime) {
            changed = true;
        }

        if (intermittentOnTime != stat.vacationIntermittentOnTime) {
            changed = true;
        }

        if (Days.daysBetween(leaveCalender.toLocalDate(), origLeave.toLocalDate()).getDays() != 0) {
            changed = true;
        }

        if (Days.daysBetween(origReturn.toLocalDate(),returnCalendar.toLocalDate()).getDays() != 0) {
            changed = true;
        }
        return changed;
    }

    public void showLeave (View v){
        // Both pickers are rebuilt before each show, so they open on the current working dates
        // rather than those from the last build.
        setupDialogs();
        leaveDialog.showDialog();
        supportInvalidateOptionsMenu();
    }

    public void showReturn (View v){
        setupDialogs();
        returnDialog.showDialog();
        supportInvalidateOptionsMenu();
    }

    public void setupListeners() {
        leftRingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLeave(null);
            }
        });

        rightRingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReturn(null);
            }
        });

        fanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFanOptions();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action follows the visible label set by checkChanges: Reset reloads from the
                // stat and discards edits, On or Pending asks to cancel the hold, and Off does
                // nothing.
                String title = resetTV.getText().toString();
                if (title.equals(RESET_TITLE)) {
                    reloadView();
                    supportInvalidateOptionsMenu();
                } else if (title.equals(PENDING_TITLE) || title.equals(ON_TITLE)) {
                    askToConfirmHold(CANCEL_TITLE);
                }
            }
        });

        // The arrows use RepeatListener, built with false for the up arrows and true for the down
        // arrows.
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

    public void buttonCoolUpClicked() {
    	// An unset setpoint cannot be stepped. Below COOL_MAX, Fahrenheit mode adds one degree,
    	// while Celsius mode passes the stored Fahrenheit value to addDegreetCToF for the step.
    	if (coolSetpoint != WFIStat.STAT_UNSET_INT)
    	{
            if (coolSetpoint < WFIConstants.COOL_MAX) {
                if (MyApplication.getInstance().customSetting.fahrenheit) {
                    coolSetpoint++;
                } else {
                    coolSetpoint = WFIStat.getInstance().addDegreetCToF(coolSetpoint);
                }
                setCoolSetpoint(coolSetpoint);

                // Raising cool only widens the gap, so heat is stepped here only when cool minus
                // heat was already below HEAT_COOL_MIN_DIFF. That heat step can in turn step cool,
                // with each side limited by its own maximum.
                if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                    buttonHeatUpClicked();
                }
                checkChanges();
            }
    	}
    }

    public void buttonCoolDownClicked() {
        if (coolSetpoint != WFIStat.STAT_UNSET_INT)
    	{
            if (coolSetpoint > WFIConstants.COOL_MIN) {
                if (MyApplication.getInstance().customSetting.fahrenheit) {
                    coolSetpoint--;
                } else {
                    coolSetpoint = WFIStat.getInstance().subtractDegreeCToF(coolSetpoint);
                }
                setCoolSetpoint(coolSetpoint);

                // Lowering cool can shrink the gap, so heat then follows it down unless heat is at
                // HEAT_MIN. Example with a minimum gap of 2 in Fahrenheit: cool 74 and heat 72
                // become cool 73, a gap of 1, so heat drops to 71.
                if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                    buttonHeatDownClicked();
                }
                checkChanges();
            }
    	}
    }

    public void buttonHeatUpClicked() {
        if (heatSetpoint != WFIStat.STAT_UNSET_INT)
    	{
            if (heatSetpoint < WFIConstants.HEAT_MAX) {
                if (MyApplication.getInstance().customSetting.fahrenheit) {
                    heatSetpoint++;
                } else {
                    heatSetpoint = WFIStat.getInstance().addDegreetCToF(heatSetpoint);
                }
                setHeatSetpoint(heatSetpoint);

                // Raising heat can close the gap, so cool is pushed up as well unless it is
                // already at COOL_MAX.
                if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                    buttonCoolUpClicked();
                }
                checkChanges();
            }
    	}
    }

    public void buttonHeatDownClicked() {
        if (heatSetpoint != WFIStat.STAT_UNSET_INT)
    	{
            if (heatSetpoint > WFIConstants.HEAT_MIN) {
                if (MyApplication.getInstance().customSetting.fahrenheit) {
                    heatSetpoint--;
                } else {
                    heatSetpoint = WFIStat.getInstance().subtractDegreeCToF(heatSetpoint);

                }
                setHeatSetpoint(heatSetpoint);

                // Lowering heat only widens the gap, so cool is stepped here only when the gap was
                // already too narrow.
                if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                    buttonCoolDownClicked();
                }
                checkChanges();
            }
    	}
    }

    public void openChangeSetpoint(final boolean heat) {
        // The dialog edits a copy of the chosen setpoint, and its title and colors follow the
        // chosen side.
        tempSetpoint = (heat) ? heatSetpoint : coolSetpoint;
        int color = getResources().getColor((heat) ? R.color.symphony_heat : R.color.symphony_cool);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_setpoints);

        TextView title = (TextView) dialog.findViewById(R.id.titleTV);
        title.setText((heat) ? "Heat" : "Cool");
        title.setTypeface(activity.typeface);
        title.setTextSize(19.0f);
        title.setTextColor(color);

        final TextView setpointTextView = (TextView) dialog.findViewById(R.id.setpointTextView);
        // The value is shown in the user's unit while tempSetpoint itself stays in Fahrenheit.
        setpointTextView.setText(""+ ((MyApplication.getInstance().customSetting.fahrenheit) ? tempSetpoint : WFIStat.fahrenheitToCelsius(tempSetpoint)));
        setpointTextView.setTypeface(activity.typeface);
        setpointTextView.setTextSize(36.0f);
        setpointTextView.setTextColor(color);

        ImageButton setpointUpButton = (ImageButton) dialog.findViewById(R.id.setpointUpImageButton);
        setpointUpButton.setColorFilter(color);
        setpointUpButton.setOnTouchListener(new RepeatListener(false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempSetpoint != WFIStat.STAT_UNSET_INT)
                {
                    // The limit depends on the side, HEAT_MAX or COOL_MAX here and HEAT_MIN or
                    // COOL_MIN for the down arrow. The heat/cool gap is not checked until Save.
                    int max = (heat) ? WFIConstants.HEAT_MAX : WFIConstants.COOL_MAX;
                    if (tempSetpoint < max) {
                        boolean fahrenheit = MyApplication.getInstance().customSetting.fahrenheit;
                        tempSetpoint = (fahrenheit) ? (tempSetpoint +1) : stat.addDegreetCToF(tempSetpoint);
                        setpointTextView.setText(""+((fahrenheit) ? tempSetpoint : WFIStat.fahrenheitToCelsius(tempSetpoint)));
                    }
                }
            }
        }));

        ImageButton setpointDownButton = (ImageButton) dialog.findViewById(R.id.setpointDownImageButton);
        setpointDownButton.setColorFilter(color);
        setpointDownButton.setOnTouchListener(new RepeatListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempSetpoint != WFIStat.STAT_UNSET_INT)
                {

                    int min = (heat) ? WFIConstants.HEAT_MIN : WFIConstants.COOL_MIN;
                    if (tempSetpoint > min) {
                        boolean fahrenheit = MyApplication.getInstance().customSetting.fahrenheit;
                        tempSetpoint = (fahrenheit) ? (tempSetpoint -1) : stat.subtractDegreeCToF(tempSetpoint);
                        setpointTextView.setText( ""+ ((fahrenheit) ? tempSetpoint : WFIStat.fahrenheitToCelsius(tempSetpoint)));
                    }
                }
            }
        }));

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setTypeface(activity.typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button saveButton = (Button) dialog.findViewById(R.id.confirmationButton);
        saveButton.setTypeface(activity.typeface);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The new value is applied only if it differs from the current vacation setpoint.
                // If the gap to the other setpoint falls below 2, that setpoint is set exactly 2
                // away with no range check. Example: heat saved at 75 with cool at 76 moves cool to
                // 77.
                if (heat) {
                    if (tempSetpoint != heatSetpoint) {
                        heatSetpoint = tempSetpoint;
                        setHeatSetpoint(tempSetpoint);

                        if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                            coolSetpoint = tempSetpoint + WFIConstants.HEAT_COOL_MIN_DIFF;
                            setCoolSetpoint(coolSetpoint);
                        }
                    }
                } else {
                    if (tempSetpoint != coolSetpoint) {
                        coolSetpoint = tempSetpoint;
                        setCoolSetpoint(tempSetpoint);

                        if (coolSetpoint - heatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                            heatSetpoint = tempSetpoint - WFIConstants.HEAT_COOL_MIN_DIFF;
                            setHeatSetpoint(heatSetpoint);
                        }
                    }
                }
                checkChanges();
                dialog.dismiss();
            }
        });

        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        // The width comes from the dialog_wdith integer resource, not from the content.
        dialog.getWindow().setLayout(getResources().getInteger(R.integer.dialog_wdith), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void fanModeChanged(int mode)
    {
    	// A mode change is ignored while the fan mode is unset, so an unset stored mode cannot be
    	// edited from this screen.
    	if (fanMode != WFIStat.STAT_UNSET_INT)
    	{
            fanMode = mode;
            setFan();
            checkChanges();
    	}
    }

    public void setFan() {
        String text;

        // Any value other than the three known modes is labeled Auto.
        switch (fanMode) {
            case WFIConstants.FAN_MODE_AUTO:
                text = "Auto";
                break;

            case WFIConstants.FAN_MODE_CONITNUOUS:
                text = "Continuous";
                break;

            case WFIConstants.FAN_MODE_INTERMITTENT:
                text = "Intermittent";
                break;

            default:
                text = "Auto";
        }

        fanTV.setText(text);
    }

    private void showFanOptions() {

        final WFIFanAlert fanModeAlert = WFIFanAlert.fanModeOptions(activity);

        fanModeAlert.autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanModeChanged(WFIConstants.FAN_MODE_AUTO);
                fanModeAlert.alert.dismiss();
            }
        });

        // The mode is set to intermittent before the follow-up dialog opens, because the on and
        // off step methods act only in intermittent mode.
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
        final Dialog dialog = new Dialog(activity);

        dialog.setTitle("Fan Settings");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.intermittent_controls);

        TextView title = (TextView) dialog.findViewById(R.id.titleTV);
        title.setText("Fan Settings");
        title.setTypeface(typeface);
        title.setTextSize(19.0f);
        title.setTextColor(getResources().getColor(R.color.symphony_dark_gray));
        Button closeDialogButton = (Button) dialog.findViewById(R.id.closeButton);
        closeDialogButton.setTypeface(typeface);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // These fields are bound to the new dialog's views each time it opens. setIntFanTimes
        // writes to them, so the step methods depend on this dialog having been shown.
        interOnTV = (TextView) dialog.findViewById(R.id.interOnTV);
        interOffTV = (TextView) dialog.findViewById(R.id.interOffTV);
        interOnTV.setTypeface(typeface);
        interOffTV.setTypeface(typeface);
        interOffControls = (SegmentedGroup) dialog.findViewById(R.id.interOffControls);
        interOnControls  = (SegmentedGroup) dialog.findViewById(R.id.interOnControls);
        interOffControls.setTintColor(getResources().getColor(R.color.symphony_main_dark));
        interOnControls.setTintColor(getResources().getColor(R.color.symphony_main_dark));
        interOffDown = (RadioButton) dialog.findViewById(R.id.interOffDown);
        interOffUp = (RadioButton) dialog.findViewById(R.id.interOffUp);
        interOnDown = (RadioButton) dialog.findViewById(R.id.interOnDown);
        interOnUp = (RadioButton) dialog.findViewById(R.id.interOnUp);

        // The radio buttons act as push buttons: clearing the group's check after each tap leaves
        // none selected, so the same arrow can be tapped again.
        interOffUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                interOffControls.clearCheck();
                fanIntOffTime(true);
            }
        });

        interOffDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                interOffControls.clearCheck();
                fanIntOffTime(false);
            }
        });

        interOnDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                interOnControls.clearCheck();
                fanIntOnTime(false);
            }
        });

        interOnUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                interOnControls.clearCheck();
                fanIntOnTime(true);
            }
        });

        setIntFanTimes();
        Integer dialogWidth = getResources().getInteger(R.integer.dialog_wdith);
        // On API levels above LOLLIPOP_MR1 the dialog is made 100 wider than the resource width.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialogWidth = dialogWidth + 100;
        }

        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void setIntFanTimes() {
        // The labels show the raw numbers, for example "Off Time 5".
        interOffTV.setText("Off Time " + intermittentOffTime);
        interOnTV.setText("On Time " + intermittentOnTime);
    }
    public void enableHeatbuttons() {
        heatUp.setEnabled(true);
        heatDown.setEnabled(true);
        heatTempTV.setTextColor(getResources().getColor(R.color.tempheat));
    }

    public void enableCoolbuttons() {
        coolUp.setEnabled(true);
        coolDown.setEnabled(true);
        coolTempTV.setTextColor(getResources().getColor(R.color.tempcool));
    }

    public void setInitCoolTemp(){
        // The initial labels go through the shared formatter, while later steps write a plain
        // number through setCoolSetpoint and setHeatSetpoint.
        coolTempTV.setText(common.setTempLabelValue(coolSetpoint));
    }
    public void setInitHeatTemp(){
        heatTempTV.setText(common.setTempLabelValue(heatSetpoint));
    }
    public void setCoolSetpoint(int temp) {
        // Only the label changes here; callers update the field themselves. In Celsius mode the
        // converted value is shown.
        temp = (MyApplication.getInstance().customSetting.fahrenheit) ? temp : WFIStat.fahrenheitToCelsius(temp);
        coolTempTV.setText(""+temp);
    }
    public void setHeatSetpoint(int temp) {
        temp = (MyApplication.getInstance().customSetting.fahrenheit) ? temp : WFIStat.fahrenheitToCelsius(temp);
        heatTempTV.setText(""+temp);
    }
    public void fanIntOffTime(boolean increase){
    	// Acts only in intermittent mode. The bound is checked before the step of 5, so an
    	// increase from 5 gives 10, and decreases stop once the value is no longer above
    	// INT_MIN_OFF_TIME. The labels and change state are refreshed even when no step was taken.
    	if (fanMode == WFIConstants.FAN_MODE_INTERMITTENT)
    	{
            if (increase && intermittentOffTime < WFIConstants.INT_MAX_OFF_TIME) {
                intermittentOffTime += 5;
            } else if (!increase && intermittentOffTime > WFIConstants.INT_MIN_OFF_TIME) {
                intermittentOffTime -= 5;
            }
                
            setIntFanTimes();
            checkChanges();
    	}
    	
    }
    public void fanIntOnTime (boolean increase){
        if (fanMode == WFIConstants.FAN_MODE_INTERMITTENT)
    	{
            // Same stepping rules as fanIntOffTime, but limited by INT_MIN_ON_TIME and
            // INT_MAX_ON_TIME.
            if (increase && intermittentOnTime < WFIConstants.INT_MAX_ON_TIME) {
            	intermittentOnTime += 5;
            } else if (!increase && intermittentOnTime > WFIConstants.INT_MIN_ON_TIME) {
            	intermittentOnTime -= 5;
            }
        
            setIntFanTimes();
            checkChanges();
    	}
    }

    public void setDatesOnView() {
        calculateDays();
        setDatesOnLeave();
        setDatesOnReturn();
    }

    public void calculateDays() {
        // Counts whole calendar days between the local dates and ignores the times. Example: leave
        // on the 3rd and return on the 5th gives 2 with "Days"; a difference of exactly 1 gives
        // "Day"; the same day gives 0 with "Days".
        long diffDays = Days.daysBetween(leaveCalender.toLocalDate(),returnCalendar.toLocalDate()).getDays();

        totalDaysMain.setText(""+diffDays);
        totalDaysDetail.setText((diffDays == 1) ?"Day" : "Days");
    }

    public void setDatesOnLeave() {
        leaveMonth.setText(monthFormat.print(leaveCalender));
        leaveDay.setText(dayFormat.print(leaveCalender));
    }

    public void setDatesOnReturn() {
            returnMonth.setText(monthFormat.print(returnCalendar));
            returnDay.setText(dayFormat.print(returnCalendar));
    }

    public void setupDialogs() {

        // Each picker's onSet starts from a new DateTime for now in the default zone and then
        // replaces its date and time with the picked ones. onCancel leaves the working dates
        // untouched.
        leaveDialog = new WFIDateTimePicker(this, new WFIDateTimePicker.ICustomDateTimeListener() {

            @Override
			public void onCancel() {

            }

            @Override
		    public void onSet(Dialog dialog, Calendar calendarSelected,
                      Date dateSelected, int year, String monthFullName,
                      String monthShortName, int monthNumber, int date,
                      String weekDayFullName, String weekDayShortName,
                      int hour24, int hour12, int min, int sec, String AM_PM) {

                leaveCalender = new DateTime();
                // The +1 turns the zero-based month from the picker into Joda's 1 to 12, so 0
                // becomes January.
                leaveCalender = leaveCalender.withDate(year, monthNumber + 1, date);
                // Seconds come from the picker and milliseconds are zeroed.
                leaveCalender = leaveCalender.withTime(hour24, min, sec, 0);

                // The other date is corrected before checkChanges, so the change check and the
                // rings both see a consistent pair.
                checkDatesFromLeave();
                checkChanges();
            }
        });
        
        leaveDialog.set24HourFormat(activity.is24HourFormat());
        // The picker opens on the current working leave date.
        leaveDialog.setDate(leaveCalender.toCalendar(Locale.getDefault()));



        returnDialog = new WFIDateTimePicker(this, new WFIDateTimePicker.ICustomDateTimeListener() {

            @Override
            public void onCancel() {

            }

            @Override
		    public void onSet(Dialog dialog, Calendar calendarSelected,
                      Date dateSelected, int year, String monthFullName,
                      String monthShortName, int monthNumber, int date,
                      String weekDayFullName, String weekDayShortName,
                      int hour24, int hour12, int min, int sec, String AM_PM) {

                returnCalendar = new DateTime();
                // Same month conversion as for leave.
                returnCalendar = returnCalendar.withDate(year, monthNumber + 1, date);
                returnCalendar = returnCalendar.withTime(hour24, min, sec, 0);

                checkDatesFromReturn();
                checkChanges();
            }
        });
        
        returnDialog.set24HourFormat(activity.is24HourFormat());
        // The picker opens on the current working return date.
        returnDialog.setDate(returnCalendar.toCalendar(Locale.getDefault()));
    }

    public void checkDatesFromLeave() {
        // A leave after return pushes return to one day after leave, and equal times are left
        // alone. Example: with return on the 5th and leave picked for the 7th, return becomes the
        // 8th at leave's time of day.
        if (leaveCalender.isAfter(returnCalendar)) {
            returnCalendar = leaveCalender.plusDays(1);
        }
        // The rings and the day count are redrawn in every case, not only after a correction.
        setDatesOnView();
    }

    public void checkDatesFromReturn() {
        // A return before leave pulls leave to one day before return. Example: with leave on the
        // 5th and return picked for the 3rd, leave becomes the 2nd.
        if (leaveCalender.isAfter(returnCalendar)) {
            leaveCalender = returnCalendar.minusDays(1);
        }
        setDatesOnView();

    }
}
