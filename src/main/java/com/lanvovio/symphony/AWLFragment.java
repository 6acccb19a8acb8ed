/*
 * Drives one thermostat page of the paged AWLActivity. It shows the stat's temperatures, humidity,
 * mode, fan, hold, vacation, schedule and fault state, and sends the user's changes through the
 * shared WFIStatsAdapter. Live updates arrive in receivedAWLFieldNotification, which maps each
 * changed field name to a painter, while reloadView repaints everything on each resume. Schedule
 * and vacation screens open only after the AWL answers: a runnable re-sends the request on the
 * main looper, and the reply is matched through the requestType and messageID held on the
 * WFIPollManager singleton, which every page shares. Hold and vacation actions are options-menu
 * items whose titles also serve as their match keys, and polling runs only while this page's stat
 * is the activity's current one.
 */
package com.lanvovio.symphony;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.lanvovio.symphony.classes.CustomTypefaceSpan;
import com.lanvovio.symphony.classes.WFIConstants;
import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.model.WFIFault;
import com.lanvovio.symphony.classes.model.WeatherForecast;
import com.lanvovio.symphony.views.AutoResizeTextView;
import com.lanvovio.symphony.views.RepeatListener;
import com.lanvovio.symphony.views.SquareLayout;
import com.lanvovio.symphony.views.WFIAlertDialog;
import com.lanvovio.symphony.views.WFIFanAlert;

import info.hoang8f.android.segmented.SegmentedGroup;

public class AWLFragment extends Fragment implements FragmentState {

    //region Constants
    private static final int SCHEUDLE_REQUEST = 1;
    /**
     * Request kinds written into WFIPollManager.requestType together with SCHEUDLE_REQUEST. A
     * positive value means a schedule or vacation request is still waiting for the AWL. The
     * request runnables stop as soon as they read a value below zero, such as the -1 set once a
     * screen opens or the -10 and -20 set on timeout.
     */
    private static final int VACATION_REQUEST = 2;

    /**
     * fadeEnabled sets disabled setpoint arrows to half opacity. fadeGone fades a view between
     * INVISIBLE_ALPHA and full opacity over ANIMATION_DURATION milliseconds.
     */
    private final static float DISABLED_ALPHA = 0.5f;
    private final static float INVISIBLE_ALPHA = 0.00f;
    private final static long ANIMATION_DURATION = 500;

    /**
     * These strings are the menu text and also the keys that onOptionsItemSelected and
     * askToConfirmHold compare against, so editing one changes which branch a tap reaches.
     * Schedule and vacation items are matched with contains, because their menu titles carry a
     * status, as in "Schedule: On". CANCEL_TITLE and HOLD_TITLE are only used as condensed titles.
     */
    private static final String ENERGY_TITLE = "Energy Use";
    private static final String SCHEDULE_TITLE = "Schedule";
    private static final String VACATION_TITLE = "Vacation";
    private static final String CANCEL_HOLD_TITLE = "Cancel Hold";
    private static final String CANCEL_VACATION_TITLE = "Cancel Vacation";
    private static final String HOLD_PERM_TITLE = "Hold Permanently";
    private static final String CANCEL_TITLE = "Cancel";
    private static final String HOLD_TITLE = "Hold";
    //endregion

    //region Properties
    //
    WFIStat stat;
    /**
     * Working value of the setpoint dialog. It is kept in Fahrenheit: the dialog shows it
     * converted with fahrenheitToCelsius whenever the Celsius setting is on.
     */
    int tempSetpoint;
    /**
     * The confirmation or timeout dialog currently open, or null. Their dismiss and cancel
     * handlers reset it, and createTimeoutDialog shows nothing while it is set.
     */
    Dialog currentDialog;
    /**
     * Read from the dialog_wdith integer resource in initViews and used as the width of most
     * dialogs built here.
     */
    int dialogWidth;
    WFIStatsAdapter statsAdapter;
    int offColor;

    /**
     * Set by setPermHold and setTempOverride and read by onCreateOptionsMenu to decide which hold
     * items to add.
     */
    boolean cancelHold, permanentHold, cancelVacation;
    /**
     * Names the chooser dialog that is open, for example "mode" or "intermittent", and is reset to
     * "" when it closes. It is read through getDialogTitle.
     */
    String dialogTitle = "";

    /**
     * Set in onAttach and again in onCreate. All dialogs, fonts, label formatting and progress
     * display go through it.
     */
    AWLActivity activity;
    View fragmentView;
    //
    //endregion

    //region Group Id's
    //
    private int group1Id = 1;

    /**
     * Every item this fragment adds uses homeId as both its id and its order, so items are told
     * apart only by title. group1Id lets onCreateOptionsMenu remove them all at once.
     */
    int homeId = Menu.FIRST;
    int profileId = Menu.FIRST + 1;
    int searchId = Menu.FIRST + 2;
    int dealsId = Menu.FIRST + 3;
    int helpId = Menu.FIRST + 4;
    int contactusId = Menu.FIRST + 5;
    /**
     * Index of this page's stat in statsAdapter.stats, taken from the "val" argument and clamped
     * in onCreate. It is passed as the stat index to the schedule and weather screens.
     */
    int pageNumber;
    //
    //endregion

    //region Binds and Color
    //
    @BindView(R.id.awl_stats) ViewGroup background;
    /**
     * These schedule and vacation views may be missing from the inflated layout, so every use
     * checks them for null.
     */
    @Nullable @BindView(R.id.scheduleLayout) RelativeLayout scheduleLayout;
    @Nullable @BindView(R.id.scheduleTV) TextView scheduleTV;
    @Nullable @BindView(R.id.scheduleButton) Button scheduleButton;
    @Nullable @BindView(R.id.vacationButton) Button vacationButton;
    @Nullable @BindView(R.id.scheduleIV) ImageView scheduleIV;
    @Nullable @BindView(R.id.vacationLayout) RelativeLayout vacationLayout;
    @Nullable @BindView(R.id.vacationTV) TextView vacationTV;
    @Nullable @BindView(R.id.vacationIV) ImageView vacationIV;
    //
    @BindView(R.id.middle_ring) SquareLayout middleRing;
    @BindView(R.id.left_ring) SquareLayout leftRing;
    @BindView(R.id.right_ring) SquareLayout rightRing;
    @BindView(R.id.right_ring_button) Button rightRingButton;
    @Nullable @BindView(R.id.fanSpacer) RelativeLayout fanSpacer;
    @BindView(R.id.faultButton) ImageButton faultButton;
    //
    @BindView(R.id.coolTempTV) TextView coolTempTV;
    @BindView(R.id.heatTempTV) TextView heatTempTV;
    @BindView(R.id.rightMain) TextView outdoorTempTV;
    @BindView(R.id.leftMain) TextView humidityTV;
    @BindView(R.id.topLeftTV) TextView topLeftTV;
    @BindView(R.id.topRightTV) TextView topRightTV;
    @BindView(R.id.modeStatusTV) AutoResizeTextView modeStatusTV;
    @BindView(R.id.modeButtonTV) TextView modeButtonTV;
    @BindView(R.id.fanButtonTV) TextView fanButtonTV;
    @BindView(R.id.middleMain) TextView indoorTempTV;
    @BindView(R.id.fanStatusTV) TextView fanStatusTV;
    @BindView(R.id.leftDetail) TextView humidityLabel;
    @BindView(R.id.rightDetail) TextView outdoorLabel;
    /**
     * Assigned each time showIntermittentFanOptions builds its dialog, so that setIntFanTimes can
     * refresh the labels while it is open. They stay null until that dialog is first shown.
     */
    TextView interOnTV, interOffTV;
    SegmentedGroup interOnControls, interOffControls;
    RadioButton interOnUp, interOnDown, interOffUp, interOffDown;
    Button closeDialogButton;
    //
    @BindView(R.id.incompatibilityTextView) TextView incompatibilityMessage;
    @BindView(R.id.incompatibilityView) View incompatibilityContainer;
    //
    @BindView(R.id.openCoolButton) Button coolButton;
    @BindView(R.id.openHeatButton) Button heatButton;
    @BindView(R.id.modeButton) Button modeButton;
    @BindView(R.id.fanButton) Button fanButton;
    //
    @BindView(R.id.modeImageView) ImageView modeIV;
    @BindView(R.id.fanImageView) ImageView fanIV;
    @BindView(R.id.fanButtonLayout) RelativeLayout fanButtonLayout;
    //
    @BindView(R.id.heatButtonUp) ImageButton heatUp;
    @BindView(R.id.heatButtonDown) ImageButton heatDown;
    @BindView(R.id.coolButtonUp) ImageButton coolUp;
    @BindView(R.id.coolButtonDown) ImageButton coolDown;
    //
    @BindColor(R.color.symphony_cool) int coolColor;
    @BindColor(R.color.symphony_heat) int heatColor;
    @BindColor(R.color.symphony_disabled) int disabledColor;
    //
    //endregion

    //region Temp and Vacation Request Runnables
    int requestCount = 0;

    /**
     * Bound to the main looper, so both request runnables and their re-posts run on the UI thread
     * and may touch views.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-sends the schedule request every 1750 ms until an answer or a timeout ends it. With
     * requestCount starting at 0, requests go out on runs 0, 1, 2 and 3; the fifth run sees a
     * count of 4, which is above 3, and shows the timeout about 7 s after the first send. If stat
     * is null nothing is sent and the runnable only re-posts itself.
     */
    Runnable mScheduleRequestRunnable = new Runnable() {

        @Override
        public void run() {

            if (stat != null) {

                // The timeout applies only while a request is still pending, that is while
                // requestType is positive.
                if (requestCount > 3 && getRequestType() > 0) {
                    showScheduleTimeout();
                    stopRequesting();
                    return;
                }

                // A negative type means the reply already opened the schedule screen or a timeout
                // ended the attempt, so polling stops without sending anything.
                if (getRequestType() < 0) {
                    stopRequesting();
                    return;
                }

                requestCount++;

                int tid;
                // In demo mode the simulator produces the schedule and hands back the transaction
                // id in place of the AWL client.
                if (WFIDemoSimulator.manager().demoMode) {
                    tid = WFIDemoSimulator.manager().generateRandomScheduleForStat(stat);
                }
                else {
                    tid = statsAdapter.awlClient.requestScheduleMode(stat.AWLID, stat.zone);
                }
                // Stores the transaction id so that receivedAWLMessage can recognise the reply to
                // this request.
                setMessageID(tid);
            }
            mMainHandler.postDelayed(mScheduleRequestRunnable, 1750);
        }
    };
    /**
     * Same retry loop as mScheduleRequestRunnable, with the same 1750 ms interval and four sends
     * before the timeout, but it fetches vacation data and ends with the vacation timeout.
     */
    Runnable mVacationRequestRunnable = new Runnable() {

        @Override
        public void run() {

            if (stat != null) {

                if (requestCount > 3 && getRequestType() > 0) {
                    showVacationTimeout();
                    stopRequesting();
                    return;
                }

                if (getRequestType() < 0) {
                    stopRequesting();
                    return;
                }

                requestCount++;

                int tid;

                // Vacation data is requested per AWL rather than per zone. An unzoned stat (zone
                // 0) asks with 0, and any zoned stat asks with 1, so zone 3 also sends 1.
                int zone = stat.zone < 1 ? 0 : 1;
                if (WFIDemoSimulator.manager().demoMode) {
                    tid = WFIDemoSimulator.manager().generateRandomVacationForStat(stat);
                }
                else {
                    tid = statsAdapter.awlClient.requestVacationData(stat.AWLID, zone);
                }
                setMessageID(tid);
            }
            mMainHandler.postDelayed(mVacationRequestRunnable, 1750);
        }
    };
    //
    //endregion

    //region Open Weather Button
    @OnClick(R.id.right_ring_button)
    void openForecast() {
        // Opens the weather screen only when both the weekly and the hourly forecast are present.
        // Otherwise it asks the adapter to fetch outdoor air data and logs the location
        // description, so a later tap can succeed.
        WeatherForecast weather = stat.location.weather;
        if (weather != null && weather.weeklyForecast != null && weather.hourlyForecasts != null) {
            Intent weatherIntent = new Intent(activity, WeatherActivity.class);
            weatherIntent.putExtra("stat-index", pageNumber);
            startActivity(weatherIntent);
            activity.transition_option = SymphonyActivity.NAVIGATION_ENTRANCE;
        }
        else {
            activity.statsAdapter.requestOutdoorAirFromInternet();
            Log.e("Location is null", stat.location.description);
        }

    }

    //region Temperature Controls
    @OnClick(R.id.heatButtonUp)
    void heatUp() {
        // The arrow buttons step a setpoint straight away, one degree at a time, through the
        // buttonHeat and buttonCool methods.
        buttonHeatUpClicked();
    }

    @OnClick(R.id.heatButtonDown)
    void heatDown() {
        buttonHeatDownClicked();
    }

    @OnClick(R.id.coolButtonUp)
    void coolUp() {
        buttonCoolUpClicked();
    }

    @OnClick(R.id.coolButtonDown)
    void coolDown() {
        buttonCoolDownClicked();
    }

    @OnClick(R.id.openCoolButton)
    void cool() {
        // Tapping the cool or heat reading opens the setpoint dialog for that side;
        // openChangeSetpoint takes true for heat.
        openChangeSetpoint(false);
    }

    @OnClick(R.id.openHeatButton)
    void heat() {
        openChangeSetpoint(true);
    }
    //endregion

    //region Button Clicks
    //
    @OnClick(R.id.fanButton)
    void fanButtonClick() {
        showFanOptions();
    }

    @OnClick(R.id.modeButton)
    void modeButtonClick() {
        showModeOptions();
    }

    @OnClick(R.id.faultButton)
    void faultButtonClick() {
        // An active fault code takes precedence over the air-filter reminder. When neither is
        // present, the tap does nothing.
        if (stat.fault.faultCode != 0) {
            showFault();
        }
        else if (stat.airFilterAlert) {
            showAirFilterAlert();
        }
    }
    //
    //endregion

    //region Schedule and Vacation Clicks
    @Optional
    @OnClick(R.id.scheduleButton)
    void openSchedule() {
        // The button is disabled until stopRequesting re-enables it, so repeated taps cannot start
        // overlapping request loops.
        if (scheduleButton != null) {
            scheduleButton.setEnabled(false);
        }
        activity.showProgressDialog();
        // Marks a schedule request as pending before the first send, because both the runnable and
        // the reply handlers check this shared value.
        WFIPollManager.getInstance().requestType = SCHEUDLE_REQUEST;
        requestSchedule();
    }

    @Optional
    @OnClick((R.id.vacationButton))
    void openVacation() {
        // Mirrors openSchedule, but it disables vacationIV, the vacation icon, while the vacation
        // data is requested.
        activity.showProgressDialog();

        if (vacationIV != null) {
            vacationIV.setEnabled(false);
        }

        WFIPollManager.getInstance().requestType = VACATION_REQUEST;
        requestVacationData();
    }
    //
    //endregion

    //region onCreate

    static AWLFragment init(int val, WFIStat stat) {
        // The stat is handed over directly and only the page index goes into the arguments. When
        // the fragment is recreated without init, onCreate looks the stat up again from that
        // index.
        AWLFragment frag = new AWLFragment();
        frag.stat = stat;
        Bundle args = new Bundle();
        args.putInt("val", val);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The fragment only works inside AWLActivity; any other host activity fails this cast.
        this.activity = (AWLActivity) activity;
        Log.v("Frag", "Added");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clamps the index to the current list of stats. With 3 stats, 5 becomes 2; with an empty
        // list, it becomes -1 and then 0, and stat stays null unless init supplied one.
        pageNumber = getArguments().getInt("val");

        statsAdapter = WFIStatsAdapter.getInstance();
        if (pageNumber >= statsAdapter.stats.size()) pageNumber = statsAdapter.stats.size() - 1;
        if (pageNumber < 0) pageNumber = 0;
        if (stat == null && statsAdapter.stats.size() > 0) stat = statsAdapter.stats.get(pageNumber);

        activity = ((AWLActivity) getActivity());

        // setHasOptionsMenu makes onCreateOptionsMenu run for this page, which adds its energy,
        // schedule, vacation and hold items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must come before initViews, because initViews uses the bound views and colours
        // at once.
        fragmentView = inflater.inflate(R.layout.awl_fragment, container, false);
        ButterKnife.bind(this, fragmentView);
        initViews();
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume repaints the whole page from stat, sets the activity title for the current
        // page, restarts temperature polling if this page is current, and rebuilds the menu.
        if (isAdded()) {
            reloadView();
            activity.setStatTitleForCurrentPage();
            resumePolling();
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the mode icon, which may be a TransitionDrawable that setImageDrawableWithFade
        // built over the previous icon.
        modeIV.setImageDrawable(null);
        Log.v("Destroying AWL Fragment", "Destoroying AWL Fragment");
    }

    public void resumePolling() {
        // Several pages can be alive at once, so only the page whose stat matches the activity's
        // current fragment, by both zone and AWLID, restarts polling. All polling stops first so
        // that a single stat is polled.
        if (activity != null
            && activity.currentFragment != null
            && activity.currentFragment.stat != null
            && activity.currentFragment.stat.zone == stat.zone
            && stat.AWLID.equals(activity.currentFragment.stat.AWLID)
           ) {

            WFIPollManager.getInstance().stopAllPolling();
            WFIPollManager.getInstance().startTempPollingForStat(stat);
        }
    }

    public void stopPolling() {
        // Same current-page check as resumePolling, plus a null check on stat, so pausing a page
        // that is off screen does not stop the visible page's polling.
        if (stat != null
                && activity != null
                && activity.currentFragment != null
                && activity.currentFragment.stat != null
                && activity.currentFragment.stat.zone == stat.zone
                && stat.AWLID.equals(activity.currentFragment.stat.AWLID)
           ) {
            WFIPollManager.getInstance().stopAllPolling();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removing the group first keeps repeated menu rebuilds, which are triggered from setHold
        // and field notifications, from stacking duplicate items.
        menu.removeGroup(group1Id);

        MenuItem item;

        // Energy, schedule and vacation entries appear only when the fault code is above -1.
        if (stat != null && stat.fault.faultCode > -1) {
            menu.add(group1Id, homeId, homeId, activity.wrapInSpan(ENERGY_TITLE)).setTitleCondensed(ENERGY_TITLE);

            // Phones without a hydro stat get schedule and vacation items. On a phone, setVacation
            // and setSchedule only build status titles such as "Vacation: Off" here and change no
            // views.
            if (!activity.isTabletDevice() && !stat.isHydroStat()) {
                String vacationTitle = setVacation();
                String scheduleTitle = setSchedule();
                menu.add(group1Id, homeId, homeId, activity.wrapInSpan(scheduleTitle)).setTitleCondensed(scheduleTitle); //SCHEDULE
                menu.add(group1Id, homeId, homeId, activity.wrapInSpan(vacationTitle)).setTitleCondensed(vacationTitle); //VACATION
            }
        }

        // The hold items are added whenever their flag is set, whatever the fault state, and are
        // pinned to the action bar.
        if (cancelHold) {
            item = menu.add(group1Id, homeId, homeId, activity.wrapInSpan(CANCEL_HOLD_TITLE)).setTitleCondensed(CANCEL_TITLE);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // A vacation status above VACATION_HOLD_STATUS_OFF adds the cancel item, which
        // askToConfirmHold handles like Cancel Hold.
        if (stat != null && stat.vacationHoldStatus > WFIConstants.VACATION_HOLD_STATUS_OFF) {
            item = menu.add(group1Id, homeId, homeId, activity.wrapInSpan(CANCEL_VACATION_TITLE)).setTitleCondensed(CANCEL_VACATION_TITLE);
        }
        if (permanentHold) {
            item = menu.add(group1Id, homeId, homeId, activity.wrapInSpan(HOLD_PERM_TITLE)).setTitleCondensed(HOLD_TITLE);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All items share the id homeId, so the title string is the only way to tell which item
        // was picked.
        String title = item.getTitle().toString();

        boolean handled;
        if (title.equals(ENERGY_TITLE)) {
            Intent energyIntent = new Intent(activity, CurrentEnergyActivity.class);
            energyIntent.putExtra("awlid", stat.AWLID);
            energyIntent.putExtra("zone", stat.zone);
            startActivity(energyIntent);
            activity.transition_option = SymphonyActivity.NAVIGATION_ENTRANCE;
            handled = true;
        }
        else if (title.equals(CANCEL_VACATION_TITLE)) {
            askToConfirmHold(title);
            handled = true;
        }
        else if (title.equals(CANCEL_HOLD_TITLE)) {
            askToConfirmHold(title);
            handled = true;
        }
        else if (title.equals(HOLD_PERM_TITLE)) {
            askToConfirmHold(title);
            handled = true;
        }
        else if (title.contains(SCHEDULE_TITLE)) {
            openSchedule();
            activity.transition_option = SymphonyActivity.NAVIGATION_ENTRANCE;
            handled = true;
        }
        else if (title.contains(VACATION_TITLE)) {
            openVacation();
            activity.transition_option = SymphonyActivity.NAVIGATION_ENTRANCE;
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void receivedAWLFieldNotification(String awl, int zone, String fieldName) {

        // Pages that are not visible ignore updates; onResume repaints them in full through
        // reloadView.
        if (!isVisible()) return;

        // Each field name, or pair of names for the AWL and thermostat readings, maps to the
        // painter for the matching part of the screen. Names that change menu items also rebuild
        // the options menu.
        if (fieldName.equals("roomtemp") || fieldName.equals("tstatroomtemp")) {
            setIndoorTemp();
            Log.v("Updating room temp", "" + stat.roomTemp);
        }
        else if (fieldName.equals("humidity")) {
            setHumidity();
        }
        else if (fieldName.equals("modeofoperation")  || fieldName.equals("actualcompressorspeed")) {
            setCurrentMode();
        }
        else if (fieldName.equals("fancurrent")  || fieldName.equals("currentecmspeed")) {
            setFan();
        }
        else if (fieldName.equals("coolingsp_read") || fieldName.equals("tstatcoolingsetpoint")) {
            setCoolTemp();
        }
        else if (fieldName.equals("heatingsp_read") || fieldName.equals("tstatheatingsetpoint")) {
            setHeatTemp();
        }
        else if (fieldName.equals("activemode")) {
            setMode();
            reloadMenuOptions();
        }
        else if (fieldName.equals("heatingsp_read")) {
            setHeatTemp();
        }
        else if (fieldName.equals("fanmode_read")) {
            setFan();
        }
        else if (fieldName.equals("intertimeoff_read")) {
            setFan();
        }
        else if (fieldName.equals("intertimeon_read")) {
            setFan();
        }
        else if (fieldName.equals("lockoutstatuscode")) {
            setFault();
            reloadMenuOptions();
        }
        else if (fieldName.equals("lockedout")) {
            setFault();
            reloadMenuOptions();
        }
        else if (fieldName.equals("outdoorair") || fieldName.equals("tstatoutdoorairtemp")) {
            setOutdoorTemp();
        }
        else if (fieldName.equals("iz2_outdoor_airtemp")) {
            setOutdoorTemp();
        }
        else if (fieldName.equals("vacationhold")) {
            // A vacation change affects the hold flags, the vacation status and the menu, so all
            // three are refreshed.
            setHold();
            setVacation();
            reloadMenuOptions();
        }
        else if (fieldName.equals("tstatmode")) {
            setSchedule();
            activity.supportInvalidateOptionsMenu();

            // A schedule request can complete either from this tstatmode notification or from the
            // matching message in receivedAWLMessage. Whichever comes first opens the screen and
            // sets requestType to -1, so the later one finds no pending request. The pending
            // request is shared by all pages, so only the page on screen (the one that asked)
            // completes it; a neighbouring page's own tstatmode change must not.
            if (getRequestType() == SCHEUDLE_REQUEST && getUserVisibleHint()) {
                openScheduleReceived();
            }
        }
        else if (fieldName.equals("vacationmode_settings")) {
            if (getRequestType() == VACATION_REQUEST && getUserVisibleHint()) {
                openVacationReceived();
            }
        }
        else if (fieldName.equals("temporaryoverride")) {
            setHold();
        }
        else if (fieldName.equals("schedule_change")) {
        }
        else if (fieldName.equals("air_filter")) {
            // An air-filter notification shows the reminder dialog at once, then refreshes the
            // fault button so it shows the warning icon.
            Log.v("Enabling fault", "yup");
            showAirFilterAlert();
            setFault();
        }
    }

    @Override
    public void receivedAWLMessage(final int tid) {

        // Only a reply whose transaction id equals the one saved by the request runnable completes
        // a request. Any other id is logged and ignored.
        int messageID = getMessageID();

        Log.v("Received Message", "TID: " + tid + " | Saved: " + messageID);

        if (tid == messageID) {
            // The progress dialog is closed and the schedule or vacation screen is opened through
            // runOnUiThread, since this work touches views.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.dismissProgress();

                    int requestType = getRequestType();

                    Log.v("Checking type", "Type " + requestType);

                    if (requestType == SCHEUDLE_REQUEST) {
                        openScheduleReceived();
                    }
                    else if (requestType == VACATION_REQUEST) {
                        openVacationReceived();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {

        Log.v("Pausing", "Pausing");

        // Leaving the page closes any progress dialog and stops polling if this page was the one
        // being polled.
        activity.dismissProgress();
        stopPolling();
        super.onPause();
    }

    public void askToConfirmHold(final String titleString) {
        // Don't change titleString. It is used in a conditional elsewhere. Change content string instead.

        final String messageString = "Are you sure you want to " + titleString.toLowerCase() + "?";

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_confirmation);

        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        titleView.setText(titleString);
        titleView.setTypeface(activity.typeface);

        TextView body = (TextView) dialog.findViewById(R.id.body);
        body.setText(messageString);
        body.setTypeface(activity.typeface);

        // if button is clicked, close the custom dialog
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setText("No");
        cancelButton.setTypeface(activity.typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
        saveButton.setText("Yes");
        saveButton.setTypeface(activity.typeface);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel Hold and Cancel Vacation both clear the override. Only the permanent-hold
                // title sets a permanent hold.
                if (titleString.equals(CANCEL_HOLD_TITLE) || titleString.equals(CANCEL_VACATION_TITLE)) {
                    statsAdapter.clearOverride(stat);
                }
                else if (titleString.contains(HOLD_PERM_TITLE)) {
                    statsAdapter.setPermHold(stat);
                }

                // setHold recomputes the hold flags from stat and rebuilds the menu, so the item
                // just acted on can disappear.
                setHold();

                dialog.dismiss();
            }
        });

        // Cancelling uses the heat-coloured button background, to mark it apart from the default.
        if (titleString.equals(CANCEL_HOLD_TITLE) || titleString.equals(CANCEL_VACATION_TITLE)) {
            saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_heat));
        }

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        // A vertical offset of 0 leaves the dialog at its default window position.
        params.y = 0;
        dialog.getWindow().setAttributes(params);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Clearing currentDialog when this confirmation closes lets createTimeoutDialog
                // show its dialog again.
                currentDialog = null;
            }
        });
        dialog.show();

        this.currentDialog = dialog;
    }

    private void reloadMenuOptions() {
        // Rebuilds the menu only while attached, since activity may no longer host this fragment
        // otherwise.
        if  (isAdded()) activity.invalidateOptionsMenu();
    }

    public void openScheduleReceived() {
        // stopRequesting leaves requestType at 0 and this then sets it to -1. A later tstatmode
        // notification or matching message therefore finds no pending schedule request, and a
        // runnable still queued stops at once.
        stopRequesting();
        setRequestType(-1);
        // Replaces the saved transaction id with a fixed value, so the finished request's id no
        // longer matches in receivedAWLMessage.
        setMessageID(-3);
        Intent scheduleIntent = new Intent(activity, ScheduleActivity.class);

        scheduleIntent.putExtra("Stat", pageNumber);

        // The schedule screen gets the page index and is started for a result with request code 1.
        activity.startActivityForResult(scheduleIntent, 1);
    }

    public void openVacationReceived() {
        // Same completion steps as openScheduleReceived, with its own saved-id value, then the
        // vacation screen opens.
        stopRequesting();
        setRequestType(-1);
        setMessageID(-2);
        Intent vacationIntent = new Intent(activity, VacationActivity.class);

        // Zoned stats pass the index of the AWL's first zone
        int index = this.pageNumber;
        if (stat.zone > 0) {
            // For a zoned stat, the index of the same AWL's zone 1 stat is passed instead of this
            // page's, so all zones open the same vacation data.
            index = statsAdapter.indexForStatWithAWL(stat.AWLID, 1);
        }

        vacationIntent.putExtra("Stat", index);
        activity.startActivityForResult(vacationIntent, 1);
    }

    public void showScheduleTimeout() {
        // The block runs on the main thread, which the request runnables already use, so
        // runOnUiThread runs it at once. It sets requestType to -10, and the stopRequesting call
        // below then resets it to 0.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                dialogTitle = "schedule";
                createTimeoutDialog(activity, dialogTitle, stat.name);
                // The schedule button is enabled again so the user can retry after the timeout
                // dialog.
                if (scheduleButton != null) scheduleButton.setEnabled(true);
                setMessageID(-10);
                WFIPollManager.getInstance().requestType = -10;
            }
        });
        stopRequesting();
    }

    public void showVacationTimeout() {
        // Vacation counterpart of showScheduleTimeout: it re-enables the vacation icon and uses
        // -20 for requestType and messageID.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                dialogTitle = "vacation";
                createTimeoutDialog(activity, dialogTitle, stat.name);
                if (vacationIV != null) vacationIV.setEnabled(true);
                WFIPollManager.getInstance().requestType = -20;
                setMessageID(-20);
            }
        });
        stopRequesting();
    }

    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    // ----------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------
    // ALERTS
    // ----------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------

    //region Alerts


    public void createTimeoutDialog(Context context, String type, String place) {

        // Only one timeout dialog is shown at a time; it is skipped while currentDialog is set.
        // Its OK button or a cancel (a touch outside) clears currentDialog.
        if (currentDialog == null) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_fault);

            // The font is loaded from assets each time a timeout dialog is built, not taken from
            // activity.typeface.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");

            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText("AWL Timeout");
            title.setTypeface(tf);

            TextView body = (TextView) dialog.findViewById(R.id.body);
            body.setText("Could not get latest " + type + " from " + place + ".");
            body.setTypeface(tf);

            Button cancelButton = (Button) dialog.findViewById(R.id.button);
            cancelButton.setTypeface(tf);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialogTitle = "";

                    currentDialog = null;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    dialogTitle = "";
                    currentDialog = null;
                }
            });

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.setCanceledOnTouchOutside(true);
            params.y = 0;
            dialog.getWindow().setAttributes(params);

            // This local width is read from the same resource as the field in initViews, so the
            // dialog does not depend on initViews having run.
            int dialogWidth = context.getResources().getInteger(R.integer.dialog_wdith);
            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();

            this.currentDialog = dialog;
        }
    }
    //endregion

    //region Timeouts
    private void requestVacationData() {
        // Calling run directly sends the first request at once on the calling thread. Later sends
        // come from the handler post at the end of each run.
        mVacationRequestRunnable.run();
    }

    private void requestSchedule() {
        mScheduleRequestRunnable.run();
    }

    public void stopRequesting() {
        // Ends any schedule or vacation attempt. It re-enables both controls, closes progress,
        // removes both pending runnables, resets the counter and clears requestType to 0.
        if (vacationIV != null) vacationIV.setEnabled(true);
        if (scheduleButton != null) scheduleButton.setEnabled(true);
        activity.dismissProgress();
        mMainHandler.removeCallbacks(mScheduleRequestRunnable);
        mMainHandler.removeCallbacks(mVacationRequestRunnable);
        requestCount = 0;
        setRequestType(0);
    }
    //endregion

    //region Set Stat
    public void setStat(WFIStat s) {
        stat = s;
    }

    private int getRequestType() {
        // requestType and messageID live on the WFIPollManager singleton, so every page reads and
        // writes the same pending request.
        return WFIPollManager.getInstance().requestType;
    }
    private void setRequestType(int val) {
        WFIPollManager.getInstance().requestType = val;
    }

    private int getMessageID() {
        return WFIPollManager.getInstance().messageID;
    }
    private void setMessageID(int num) {
        WFIPollManager.getInstance().messageID = num;
    }
    //endregion
    // ----------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------
    // VIEWS
    // ----------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------

    //region Views
    public void initViews() {

        outdoorLabel.setText("Outdoor");

        // Caches the dialog width that the setpoint, mode, fault and air-filter dialogs use.
        dialogWidth = activity.getResources().getInteger(R.integer.dialog_wdith);

        // Set Typeface for TextViews
        setFonts();

        // Initial Disabled
        enableFault(false);
        // onCreateView runs before the fragment is resumed, so disableAll's guard makes this call
        // do nothing here. The real disabling happens when reloadView paints the unset values.
        disableAll();
    }

    private void setFonts() {
        heatTempTV.setTypeface(activity.typeface);
        coolTempTV.setTypeface(activity.typeface);
        outdoorTempTV.setTypeface(activity.typeface);
        humidityTV.setTypeface(activity.typeface);

        topLeftTV.setTypeface(activity.typeface);
        topRightTV.setTypeface(activity.typeface);

        modeStatusTV.setTypeface(activity.typeface);

        modeButtonTV.setTypeface(activity.typeface);
        fanButtonTV.setTypeface(activity.typeface);
        indoorTempTV.setTypeface(activity.typeface);
        fanStatusTV.setTypeface(activity.typeface);
        humidityLabel.setTypeface(activity.typeface);
        outdoorLabel.setTypeface(activity.typeface);

        if (scheduleTV != null) {
            scheduleTV.setTypeface(activity.typeface);
            // vacationTV is assumed present whenever scheduleTV is.
            vacationTV.setTypeface(activity.typeface);
        }
    }
    //endregion

    // ----------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------
    // Painters
    // ----------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------
    //region Painters

    public void reloadView() {
        // Repaints everything from stat. The header shows the AWLID only when the showAWLID
        // setting is on, and shows a zone label only for zoned stats, for example "Zone 2" when
        // zone is 2.
        if (stat != null) {

            boolean showID = MyApplication.getInstance().customSetting.showAWLID;

            String text = showID ? stat.AWLID : "";
            String name = stat.zone > 0 ? "Zone " + stat.zone : "";
            setTextViewText(topLeftTV, text);
            setTextViewText(topRightTV, name);

            setOutdoorTemp();

            // The incompatibility banner is hidden first and shown again only if a check fails.
            // Firmware is checked before the thermostat, so only one message appears.
            incompatibilityContainer.setVisibility(View.INVISIBLE);

            if (!stat.isFirmwareCompatible()) {
                showIncompatibleFirmware();
            }
            else if (!stat.isTstatCompatible()) {
                showIncompatibleThermostat();
            }

            // Painting order matters at the end: setFault runs last, so when the AWL is not
            // connected its disableAll and "N/A" labels overwrite the values painted above.
            setIndoorTemp();
            setHumidity();
            setMode();
            setFan();
            setCoolTemp();
            setHeatTemp();
            setCurrentMode();
            setHold();
            setVacation();
            setSchedule();
            setFault();
        }
    }

    public void disableTextViews() {
        // Placeholders shown while data is missing or the stat is unreachable: "--%" for humidity
        // and "Fan: --" for the fan status.
        String dashes = "--";
        this.humidityTV.setText(dashes + "%");
        this.indoorTempTV.setText(dashes);
        this.outdoorTempTV.setText(dashes);
        this.modeStatusTV.setText(dashes);
        this.fanStatusTV.setText("Fan: " + dashes);
        this.modeButtonTV.setText(dashes);
        this.fanButtonTV.setText(dashes);
        this.heatTempTV.setText(dashes);
        this.coolTempTV.setText(dashes);
    }

    // Changes the color of the TextView text
    public void setTextColorOnTextView(TextView view, int color) {
        // The colour is applied only when it differs from the current one, so repeated repaints do
        // not reset the text colour.
        int currentColor = view.getCurrentTextColor();
        if (currentColor != color) {
            view.setTextColor(color);
        }
    }

    // Changes color of the imageButton
    public void setColorFilterOnImageButton(ImageButton view, int color) {
        view.setColorFilter(color);
    }

    //region Enable/Disable Sections
    private void enableCool(Boolean enable) {
        // Disabled means grey labels and arrows, a disabled cool button and arrows at half
        // opacity. Hydro stats also hide the arrows and make the reading unclickable, whatever
        // enable is.
        setColorFilterOnImageButton(coolDown, enable ? coolColor : disabledColor);
        setColorFilterOnImageButton(coolUp, enable ? coolColor : disabledColor);
        setTextColorOnTextView(coolTempTV, enable ? coolColor : disabledColor);

        coolButton.setEnabled(enable);

        fadeEnabled(coolDown, enable);
        fadeEnabled(coolUp, enable);

        coolUp.setVisibility(stat.isHydroStat() ? View.GONE : View.VISIBLE);
        coolDown.setVisibility(stat.isHydroStat() ? View.GONE : View.VISIBLE);
        coolButton.setClickable(!stat.isHydroStat());
    }

    private void enableHeat(Boolean enable) {

        // Heat counterpart of enableCool, with the same hydro-stat hiding.
        setTextColorOnTextView(heatTempTV, enable ? heatColor : disabledColor);
        setColorFilterOnImageButton(heatDown, enable ? heatColor : disabledColor);
        setColorFilterOnImageButton(heatUp, enable ? heatColor : disabledColor);

        heatButton.setEnabled(enable);

        fadeEnabled(heatUp, enable);
        fadeEnabled(heatDown, enable);

        heatUp.setVisibility(stat.isHydroStat() ? View.GONE : View.VISIBLE);
        heatDown.setVisibility(stat.isHydroStat() ? View.GONE : View.VISIBLE);
        heatButton.setClickable(!stat.isHydroStat());
    }

    private void enableFan(Boolean enable) {
        // Work is done only when the enabled state actually changes. The fan icon is greyed by a
        // colour filter when disabled, and the filter is removed when enabled.
        if (fanButton.isEnabled() != enable) {
            fanButton.setEnabled(enable);
            if (enable) {
                fanIV.clearColorFilter();
            }
            else {
                fanIV.setColorFilter(disabledColor);
            }
        }
    }

    private void enableMode(Boolean enable) {
        if (modeButton.isEnabled() != enable) {
            modeButton.setEnabled(enable);

            if (enable) {
                modeIV.clearColorFilter();
            }
            else {
                modeIV.setColorFilter(disabledColor);
            }
        }

        // Hydro stats never allow the mode chooser, even when the mode itself is known.
        modeButton.setClickable(!stat.isHydroStat());
    }

    public void enableSchedule(boolean enable) {

        if (scheduleIV != null) {
            int color;
            if (enable) {
                // The schedule icon is tinted with the main colour when enabled and grey
                // otherwise. The schedule panel is hidden entirely for hydro stats.
                color = getResources().getColor(R.color.symphony_main);
            }
            else {
                color = disabledColor;
            }
            scheduleIV.clearColorFilter();
            scheduleIV.setColorFilter(color);
        }

        if (scheduleButton != null) scheduleButton.setEnabled(enable);

        if (scheduleLayout != null) scheduleLayout.setVisibility(stat.isHydroStat() ? View.GONE : View.VISIBLE);
    }

    public void enableVacation(boolean enable) {

        if (vacationIV != null) {
            int color;
            if (enable) {
                // The vacation icon uses the yellow colour when enabled; otherwise this mirrors
                // enableSchedule.
                color = getResources().getColor(R.color.symphony_yellow);
            }
            else {
                color = disabledColor;
            }
            vacationIV.clearColorFilter();
            vacationIV.setColorFilter(color);
        }

        if (vacationButton != null) vacationButton.setEnabled(enable);

        if (vacationLayout != null) vacationLayout.setVisibility(stat.isHydroStat() ? View.GONE : View.VISIBLE);
    }

    public void enableFault(Boolean enable) {
        int faultType;
        if (enable) {
            // Fault kinds for setFaultWithKind: 0 hides the button, 1 shows the warning icon, and
            // 2, used when the stat is locked out, shows the error icon.
            faultType = stat.lockedOut > 0 ? 2 : 1;
        }
        else {
            faultType = 0;
        }

        // A lost AWL connection always shows the error icon and is treated as an enabled fault,
        // whatever the caller asked for.
        if (stat != null && stat.fault.faultCode == WFIFault.FAULT_CODE_AWL_NOT_CONNECTED) {
           faultType = 2;
           enable = true;
        }

        setFaultWithKind(faultType);

        //Set fan status to show error message
        setFanStatusText();
        // With no connection, all controls are disabled and the readings show "N/A". The fan
        // status line then shows the fault's long title, prefixed with "Error: ".
        if (enable && stat.fault.faultCode == WFIFault.FAULT_CODE_AWL_NOT_CONNECTED) {
            disableAll();
            setTextViewText(humidityTV, "N/A");
            setTextViewText(indoorTempTV, "N/A");
            setTextViewText(modeStatusTV, "--");
            setTextViewText(fanStatusTV, "Error: " + stat.fault.longTitleForHomeAutomationOption(stat.homeAutomationAlarmOption()));
            setOutdoorTemp();
        }
    }

    private void showIncompatibleMessage(String firstLine, String secondLine) {

        // Phones get four leading newlines to push the text down; tablets get none. On a tablet,
        // "A." and "B" give "A.\nB", so the first span covers 0 to 2 and the second 3 to 4.
        String feed = String.format("%s%s\n%s", activity.isTabletDevice() ? "" : "\n\n\n\n", firstLine, secondLine);

        // Spans are placed by indexOf. With an empty secondLine, as showIncompatibleThermostat
        // passes, indexOf returns 0 and the second line's spans cover nothing.
        int indexOfFirst = feed.indexOf(firstLine);
        int indexOfSecond = feed.indexOf(secondLine);

        int endOfFirst = indexOfFirst + firstLine.length();
        int endOfSecond = indexOfSecond + secondLine.length();

        SpannableString ssBuilder = new SpannableString(feed);

        ssBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.symphony_red)), indexOfFirst, endOfFirst, 0);
        ssBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.symphony_dark_gray)), indexOfSecond, endOfSecond, 0);
        ssBuilder.setSpan (new CustomTypefaceSpan(activity.typeface), indexOfFirst, endOfFirst, 0);
        ssBuilder.setSpan (new CustomTypefaceSpan(activity.typeface), indexOfSecond, endOfSecond, 0);

        incompatibilityContainer.setVisibility(View.VISIBLE);
        incompatibilityMessage.setText(ssBuilder);
    }

    private void showIncompatibleFirmware() {
        String firstLineMessage = "Thermostat firmware is not up to date.";
        String secondLineMessage = "Please contact your dealer.";

        showIncompatibleMessage(firstLineMessage, secondLineMessage);
    }

    private void showIncompatibleThermostat() {
        String firstLineMessage = "Thermostat is not Symphony compatible.";
        String secondLineMessage = "";

        showIncompatibleMessage(firstLineMessage, secondLineMessage);
    }

    public void disableAll() {

        // The guard lets this run only while the page is attached, resumed and visible. At other
        // times nothing changes.
        if (!this.isDetached() && this.isAdded() && this.isResumed() && this.isVisible()) {

            // Resetting currentMode to 0 makes setCurrentModeBackground below pick the off rings
            // and gradient.
            if (stat != null) stat.currentMode = 0;

            disableTextViews();
            enableCool(false);
            enableHeat(false);
            enableHold(false);
            enableMode(false);
            enableFan(false);
            enableSchedule(false);
            enableVacation(false);
            stopFan();
            setCurrentModeBackground();
        }
    }

    // Changes the color of default images on the interface (Works best with monochrome images)
    private void colorImageView(ImageView iv, int color) {
        // SRC_ATOP tints only the image's opaque pixels, so monochrome icons take the colour and
        // keep their shape.
        iv.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    // Dims UI element and disables it, or vice versa
    private void fadeEnabled(final View view, final Boolean enabled) {
        float startVal;
        float endVal;

        boolean enableAnimation = false;

        // Enabling moves alpha from DISABLED_ALPHA to 1, and disabling moves it from 1 to
        // DISABLED_ALPHA.
        if (enabled) {
            startVal = DISABLED_ALPHA;
            endVal = 1.0f;
        }
        else {
            startVal = 1.0f;
            endVal = DISABLED_ALPHA;
        }

        // If it is dismissing, set view to dimmed by default for animation
        // If it is appearing, set view to transparent by default for animation
        if (enableAnimation) {
            view.setEnabled(enabled);
            // Change UI element to transparent for oldest device
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setVisibility(View.VISIBLE);

                // Set the animation and duration
                AlphaAnimation alpha = new AlphaAnimation(startVal, endVal);
                alpha.setDuration(ANIMATION_DURATION);
                alpha.setFillAfter(true);
                view.startAnimation(alpha);
            }
            else {
                view.setAlpha(startVal);
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(endVal).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
            }
        }
        else {
            // The view gets its final opacity and enabled state straight away, with no animation.
            view.setAlpha(endVal);
            view.setEnabled(enabled);
        }
    }

    /**
     * Fades a view in or out. It acts only when a change is needed: showing a view that is GONE or
     * INVISIBLE, or hiding one that is VISIBLE.
     */
    private void fadeGone(final View view, final Boolean enabled) {
        float startVal;
        float endVal;

        // Ensure it is actually supposed to execute
        if ((view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) && enabled || ((!enabled) && view.getVisibility() == View.VISIBLE)) {
            // If it is dismissing, set view to opaque by default for animation
            // If it is appearing, set view to transparent by default for animation
            if (enabled) {
                startVal = INVISIBLE_ALPHA;
                endVal = 1.0f;
            }
            else {
                startVal = 1.0f;
                endVal = INVISIBLE_ALPHA;
            }

            // Change UI element to transparent for oldest device
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // On older platforms a view-animation alpha is used. A view being hidden is set to
                // GONE right after the animation starts, not when it ends.
                if (enabled) view.setVisibility(View.VISIBLE);

                // Set the animation and duration
                AlphaAnimation alpha = new AlphaAnimation(startVal, endVal);
                alpha.setDuration(ANIMATION_DURATION);
                alpha.setFillAfter(true);
                view.startAnimation(alpha);

                if (!enabled) view.setVisibility(View.GONE);
            }
            else {
                // On newer platforms the property animation runs first, and the listener sets GONE
                // only at the end, so the fade-out stays visible.
                view.setAlpha(startVal);
                if (enabled) view.setVisibility(View.VISIBLE);
                view.animate().alpha(endVal).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!enabled) view.setVisibility(View.GONE);
                    }
                });
            }
        }
    }
    //endregion
    //endregion

    //region Animations
    public void rotateFan() {
        // Spins the fan icon about its centre, one full turn every 2000 ms, at constant speed and
        // without end, until stopFan clears it.
        RotateAnimation an = new RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        an.setDuration(2000);
        an.setRepeatCount(RotateAnimation.INFINITE);
        an.setRepeatMode(RotateAnimation.INFINITE);
        an.setFillAfter(false);
        an.setInterpolator(new LinearInterpolator());
        fanIV.startAnimation(an);
    }

    public void stopFan() {
        fanIV.clearAnimation();
    }
    //endregion

    //region Set Views
    public void enableHold(Boolean enable) {
    }

    public void setTextViewText(TextView tv, String newText) {
        // setText is skipped when the shown text already equals newText, so repeated field updates
        // do not reset the view.
        if (!tv.getText().equals(newText)) { tv.setText(newText); }
    }

    public void setIndoorTemp() {
        Log.v("Room temp for stat " + stat.name, "" + stat.roomTemp);
        // Room temperature is formatted by activity.common and painted the same way as the
        // setpoints.
        setTextViewText(indoorTempTV, activity.common.setTempLabelValue(stat.roomTemp));
    }

    public void setOutdoorTemp() {
        setTextViewText(outdoorTempTV, activity.common.setOutsideTempLabelValue(stat.getOutsideTemp()));
    }

    public void setHumidity() {
        // An unset humidity shows "--%". Stats without a humidity sensor, and stats whose AWL is
        // not connected, show "N/A" instead, and that check comes last and wins. The reading and
        // its label are hidden for hydro stats.
        int h = stat.humidity;
        String label = activity.common.setHumidityLabel(h);
        if (h == WFIStat.STAT_UNSET_INT) label = "--%";

        if (!stat.statHasHumiditySensor() || stat.fault.faultCode == WFIFault.FAULT_CODE_AWL_NOT_CONNECTED) {
            label = "N/A";
        }

        setTextViewText(humidityTV, label);

        boolean isHydroStat =  stat.isHydroStat();
        humidityLabel.setVisibility(isHydroStat ? View.GONE : View.VISIBLE);
        humidityTV.setVisibility(isHydroStat ? View.GONE : View.VISIBLE);
    }

    public void setCoolTemp() {
        // The no-argument forms paint the stored override setpoints; the int forms paint a value
        // that has not been stored yet.
        setCoolTemp(stat.overrideCoolSetpoint);
    }
    public void setHeatTemp() {
        setHeatTemp(stat.overrideHeatSetpoint);
    }
    public void setCoolTemp(int temp) {
        setTextViewText(coolTempTV, activity.common.setTempLabelValue(temp));
    }
    public void setHeatTemp(int temp) {
        setTextViewText(heatTempTV, activity.common.setTempLabelValue(temp));
    }

    public void openChangeSetpoint(final boolean heat) {

        // The dialog edits a copy in tempSetpoint, and nothing is stored or sent until Save.
        final int setpoint = heat ? stat.overrideHeatSetpoint : stat.overrideCoolSetpoint;
        tempSetpoint = setpoint;

        int color;

        if (heat) {
            color = getResources().getColor(R.color.symphony_heat);
        }
        else {
            color = getResources().getColor(R.color.symphony_cool);
        }

        dialogTitle = "fan";

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_setpoints);

        TextView title = (TextView) dialog.findViewById(R.id.titleTV);
        title.setText(heat ? "Heat" : "Cool");
        title.setTypeface(activity.typeface);
        title.setTextSize(19.0f);
        title.setTextColor(color);

        final TextView setpointTextView = (TextView) dialog.findViewById(R.id.setpointTextView);
        boolean fahrenheit = MyApplication.getInstance().customSetting.fahrenheit;
        // The value shown is the stored Fahrenheit value, or its Celsius conversion when the
        // Celsius setting is on.
        setpointTextView.setText("" + (fahrenheit ? tempSetpoint : WFIStat.fahrenheitToCelsius(tempSetpoint)));
        setpointTextView.setTypeface(activity.typeface);
        setpointTextView.setTextSize(36.0f);
        setpointTextView.setTextColor(color);

        ImageButton setpointUpButton = (ImageButton) dialog.findViewById(R.id.setpointUpImageButton);
        setpointUpButton.setColorFilter(color);
        setpointUpButton.setOnTouchListener(new RepeatListener(false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press, or repeat from holding the button, adds a step only while the value
                // is set and below the mode's maximum. In Celsius mode addDegreetCToF computes the
                // next Fahrenheit value for one Celsius step.
                if (tempSetpoint != WFIStat.STAT_UNSET_INT && tempSetpoint < (heat ? WFIConstants.HEAT_MAX : WFIConstants.COOL_MAX)) {
                    boolean fahrenheit = MyApplication.getInstance().customSetting.fahrenheit;
                    tempSetpoint = fahrenheit ? (tempSetpoint + 1) : stat.addDegreetCToF(tempSetpoint);
                    setpointTextView.setText("" + (fahrenheit ? tempSetpoint : WFIStat.fahrenheitToCelsius(tempSetpoint)));
                }
            }
        }));

        ImageButton setpointDownButton = (ImageButton) dialog.findViewById(R.id.setpointDownImageButton);
        setpointDownButton.setColorFilter(color);
        setpointDownButton.setOnTouchListener(new RepeatListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the up button: a step down only while the value is set and above the
                // mode's minimum.
                if (tempSetpoint != WFIStat.STAT_UNSET_INT && tempSetpoint > (heat ? WFIConstants.HEAT_MIN : WFIConstants.COOL_MIN)) {
                    boolean fahrenheit = MyApplication.getInstance().customSetting.fahrenheit;
                    tempSetpoint = fahrenheit ? (tempSetpoint - 1) : stat.subtractDegreeCToF(tempSetpoint);
                    setpointTextView.setText("" + (fahrenheit ? tempSetpoint : WFIStat.fahrenheitToCelsius(tempSetpoint)));
                }
            }
        }));

        Button saveButton = (Button) dialog.findViewById(R.id.confirmationButton);
        saveButton.setTypeface(activity.typeface);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a changed value is stored, painted and sent. In auto mode, heat and cool
                // must stay at least HEAT_COOL_MIN_DIFF apart. With heat saved at 74 and cool at
                // 75, any larger minimum gap raises the stored cool setpoint to 74 plus the gap.
                // Only the heat change is sent from here.
                if (heat) {
                    if (tempSetpoint != stat.overrideHeatSetpoint) {
                        stat.overrideHeatSetpoint = tempSetpoint;
                        setHeatTemp(tempSetpoint);
                        statsAdapter.changeHeatSetpoint(tempSetpoint, stat);
                        if (stat.overrideCoolSetpoint - stat.overrideHeatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF && stat.statMode == WFIConstants.STAT_MODE_AUTO) {
                            int newCoolTemp = tempSetpoint + WFIConstants.HEAT_COOL_MIN_DIFF;
                            stat.overrideCoolSetpoint = newCoolTemp;
                            setCoolTemp(newCoolTemp);
                        }
                    }
                }
                else {
                    if (tempSetpoint != stat.overrideCoolSetpoint) {
                        stat.overrideCoolSetpoint = tempSetpoint;
                        setCoolTemp(tempSetpoint);
                        statsAdapter.changeCoolSetpoint(tempSetpoint, stat);
                        if (stat.overrideCoolSetpoint - stat.overrideHeatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF && stat.statMode == WFIConstants.STAT_MODE_AUTO) {
                            // Cool counterpart: a new cool value that comes too close lowers the
                            // stored heat setpoint to the cool value minus the gap.
                            int newHeatTemp = tempSetpoint - WFIConstants.HEAT_COOL_MIN_DIFF;
                            stat.overrideHeatSetpoint = newHeatTemp;
                            setHeatTemp(newHeatTemp);
                        }
                    }
                }
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setTypeface(activity.typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        // Uses the width cached in initViews, with the height fitted to the content.
        dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void buttonCoolUpClicked() {
        // One arrow step, in Fahrenheit or one Celsius step converted. The change is sent at once.
        // If the stored cool and heat setpoints are still closer than HEAT_COOL_MIN_DIFF, the heat
        // setpoint is stepped up too. Unlike the setpoint dialog, this check ignores the stat
        // mode.
        if (stat.overrideCoolSetpoint != WFIStat.STAT_UNSET_INT && stat.overrideCoolSetpoint < WFIConstants.COOL_MAX) {
            int newTemp;
            if (MyApplication.getInstance().customSetting.fahrenheit) {
                newTemp = stat.overrideCoolSetpoint + 1;
            }
            else {
                newTemp = stat.addDegreetCToF(stat.overrideCoolSetpoint);
            }
            statsAdapter.changeCoolSetpoint(newTemp, stat);
            if (stat.overrideCoolSetpoint - stat.overrideHeatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                buttonHeatUpClicked();
            }
            setCoolTemp(newTemp);
        }
    }
    public void buttonCoolDownClicked() {
        // Steps cool down. When the gap becomes too small, the heat setpoint is pushed down with
        // buttonHeatDownClicked.
        if (stat.overrideCoolSetpoint != WFIStat.STAT_UNSET_INT && stat.overrideCoolSetpoint > WFIConstants.COOL_MIN) {
            int newTemp;
            if (MyApplication.getInstance().customSetting.fahrenheit) {
                newTemp = stat.overrideCoolSetpoint - 1;
            }
            else {
                newTemp = stat.subtractDegreeCToF(stat.overrideCoolSetpoint);
            }
            Log.v("new temp", "" + newTemp);
            statsAdapter.changeCoolSetpoint(newTemp, stat);
            setCoolTemp(newTemp);
            if (stat.overrideCoolSetpoint - stat.overrideHeatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                buttonHeatDownClicked();
            }
        }
    }

    public void buttonHeatUpClicked() {
        // Steps heat up. When the gap is too small, cool is pushed up through buttonCoolUpClicked,
        // which can step heat again in turn.
        if (stat.overrideHeatSetpoint != WFIStat.STAT_UNSET_INT && stat.overrideHeatSetpoint < WFIConstants.HEAT_MAX) {
            int newTemp;
            if (MyApplication.getInstance().customSetting.fahrenheit) {
                newTemp = stat.overrideHeatSetpoint + 1;
            }
            else {
                newTemp = stat.addDegreetCToF(stat.overrideHeatSetpoint);
            }
            statsAdapter.changeHeatSetpoint(newTemp, stat);
            setHeatTemp(newTemp);
            if (stat.overrideCoolSetpoint - stat.overrideHeatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                buttonCoolUpClicked();
            }
        }
    }

    public void buttonHeatDownClicked() {
        // Steps heat down. When the gap is too small, buttonCoolDownClicked is also called.
        if (stat.overrideHeatSetpoint != WFIStat.STAT_UNSET_INT && stat.overrideHeatSetpoint > WFIConstants.HEAT_MIN) {
            int newTemp;
            if (MyApplication.getInstance().customSetting.fahrenheit) {
                newTemp = stat.overrideHeatSetpoint - 1;
            }
            else {
                newTemp = stat.subtractDegreeCToF(stat.overrideHeatSetpoint);
            }
            statsAdapter.changeHeatSetpoint(newTemp, stat);
            setHeatTemp(newTemp);
            if (stat.overrideCoolSetpoint - stat.overrideHeatSetpoint < WFIConstants.HEAT_COOL_MIN_DIFF) {
                buttonCoolDownClicked();
            }
        }
    }

    public void showModeOptions() {

        // Mode indices passed to modeChanged: 0 off (this button has the id intermittentButton in
        // the layout), 1 auto, 2 cool and 3 heat. EHeat, index 4, is reached only through the
        // confirmation in showEheatWarning.
        dialogTitle = "mode";

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_mode_controls);

        TextView title = (TextView) dialog.findViewById(R.id.titleTV);
        title.setText("Choose a mode");
        title.setTypeface(activity.typeface);
        title.setTextSize(19.0f);
        int color = getResources().getColor(R.color.symphony_dark_gray);
        title.setTextColor(color);

        // if button is clicked, close the custom dialog
        Button offButton = (Button) dialog.findViewById(R.id.intermittentButton);
        offButton.setTypeface(activity.typeface);
        offButton.setAllCaps(false);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeChanged(0);
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        Button autoButton = (Button) dialog.findViewById(R.id.autoButton);
        autoButton.setTypeface(activity.typeface);
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeChanged(1);
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        Button coolButton = (Button) dialog.findViewById(R.id.coolButton);
        coolButton.setTypeface(activity.typeface);
        coolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeChanged(2);
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        Button heatButton = (Button) dialog.findViewById(R.id.heatButton);
        heatButton.setTypeface(activity.typeface);
        heatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeChanged(3);
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        Button eheatButton = (Button) dialog.findViewById(R.id.eheatButton);
        eheatButton.setTypeface(activity.typeface);
        eheatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EHeat is not applied directly: this chooser closes, and the warning dialog asks
                // first.
                showEheatWarning();
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        // Zones above 1 cannot choose EHeat.
        if (stat.zone > 1) {
            eheatButton.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setTypeface(activity.typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void showEheatWarning() {

        // Confirms a switch to EHeat. Yes sends mode 4, and Cancel reopens the mode chooser rather
        // than just closing.
        final Dialog dialog =  WFIAlertDialog.showEHeatAlert(activity, "Warning", "Are you sure you want to change mode to EHeat?", "Cancel", "Yes");

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showModeOptions();
            }
        });

        Button confirmButton = (Button) dialog.findViewById(R.id.confirmationButton);
        confirmButton.setText("Yes");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modeChanged(4);
                dialog.dismiss();
            }
        });
    }

    public void showFanOptions() {

        // Fan mode indices passed to fanModeChanged: 0 auto, 1 continuous and 2 intermittent.
        // Picking intermittent also opens the on/off timing dialog.
        final WFIFanAlert fanModeAlert = WFIFanAlert.fanModeOptions(activity);

        fanModeAlert.autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanModeChanged(0);
                dialogTitle = "";
                fanModeAlert.alert.dismiss();
            }
        });

        fanModeAlert.intermittentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanModeChanged(2);
                fanModeAlert.alert.dismiss();
                dialogTitle = "";
                showIntermittentFanOptions();
            }
        });

        fanModeAlert.continuousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanModeChanged(1);
                dialogTitle = "";
                fanModeAlert.alert.dismiss();
            }
        });

        fanModeAlert.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fanModeAlert.alert.dismiss();
                dialogTitle = "";
            }
        });

        fanModeAlert.alert.show();
    }

    public String getDialogTitle() {
        // Lets callers see which chooser is open; the value is "" when none is.
        return this.dialogTitle;
    }

    public void showFault() {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_fault);

        // The title shows the code after an E; code 5 gives "Fault: E5". The body adds the long
        // fault title for the stat's home-automation alarm option and whether the stat is locked
        // out.
        String titleString = "Fault: E" + stat.fault.faultCode;
        String bodyString = stat.fault.longTitleForHomeAutomationOption(stat.homeAutomationAlarmOption()) + "\n"
                            + "Lockout: " + (stat.isLockedOut() ? "Yes" : "No");

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(titleString);
        title.setTypeface(activity.typeface);

        TextView body = (TextView) dialog.findViewById(R.id.body);
        body.setText(bodyString);
        body.setTypeface(activity.typeface);

        Button cancelButton = (Button) dialog.findViewById(R.id.button);
        cancelButton.setTypeface(activity.typeface);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void showAirFilterAlert() {

        // The Ok button only closes. Reset clears the alert through the adapter and repaints the
        // fault button.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_confirmation);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("Replace Air Filter");
        title.setTypeface(activity.typeface);

        TextView body = (TextView) dialog.findViewById(R.id.body);
        body.setText("It's time for your air filter to be replaced.");
        body.setTypeface(activity.typeface);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setTypeface(activity.typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancelButton.setText("Ok");

        Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
        saveButton.setTypeface(activity.typeface);
        saveButton.setText("Reset");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statsAdapter.clearAirFilter(stat);
                setFault();
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    public void showIntermittentFanOptions() {

        // Edits the intermittent fan on and off times. Each arrow changes stat directly, and
        // nothing is sent until Close calls saveIntFanTimes.
        dialogTitle = "intermittent";

        final Dialog dialog = new Dialog(activity);
        dialog.setTitle("Fan Settings");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.intermittent_controls);

        //Title TextView
        TextView title = (TextView) dialog.findViewById(R.id.titleTV);
        title.setText("Fan Settings");
        title.setTypeface(activity.typeface);
        title.setTextSize(19.0f);
        int color = getResources().getColor(R.color.symphony_dark_gray);
        title.setTextColor(color);

        //Close Dialog Button
        Button closeDialogButton = (Button) dialog.findViewById(R.id.closeButton);
        closeDialogButton.setTypeface(activity.typeface);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveIntFanTimes();
                dialog.dismiss();
                dialogTitle = "";
            }
        });

        //On/Off TextViews
        interOnTV = (TextView) dialog.findViewById(R.id.interOnTV);
        // These widgets are stored in fields so that setIntFanTimes can repaint their labels after
        // each step.
        interOffTV = (TextView) dialog.findViewById(R.id.interOffTV);

        interOnTV.setTypeface(activity.typeface);
        interOffTV.setTypeface(activity.typeface);

        //Radio Group Containers
        interOffControls = (SegmentedGroup) dialog.findViewById(R.id.interOffControls);
        interOnControls = (SegmentedGroup) dialog.findViewById(R.id.interOnControls);

        interOffControls.setTintColor(getResources().getColor(R.color.symphony_main_dark));
        interOnControls.setTintColor(getResources().getColor(R.color.symphony_main_dark));

        //Radio Buttons
        interOffDown = (RadioButton) dialog.findViewById(R.id.interOffDown);
        interOffUp = (RadioButton) dialog.findViewById(R.id.interOffUp);
        interOnDown = (RadioButton) dialog.findViewById(R.id.interOnDown);
        interOnUp = (RadioButton) dialog.findViewById(R.id.interOnUp);

        //Set listeners to unselect the other button from the same group and call the methods
        interOffUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearCheck is called on each press, so the segmented buttons behave as momentary
                // up and down buttons rather than staying selected.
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
        // Fills the labels with the stat's current times before the dialog is shown.
        setIntFanTimes();

        Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Platforms above API 22 get a dialog 100 pixels wider than the dialog_wdith resource.
        Integer dialogWidth = getResources().getInteger(R.integer.dialog_wdith);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) // API level 22 is Andorid 5.1 Lolipop
        {
            dialogWidth += 100;
        }

        dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    //endregion

    // ----------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------
    // Set settings
    // ----------------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------------
    //region Send Changes To Stat
    public void modeChanged(int idx) {
        // A mode change is sent only when the current mode is known. When statMode is unset, the
        // mode button is disabled instead.
        if (stat.statMode == WFIStat.STAT_UNSET_INT){
            enableMode(false);
        }
        else {
            stat.statMode = idx;
            statsAdapter.changeMode(idx, stat);
            setMode();
        }
    }

    public void fanModeChanged(int idx){
        // Nothing is sent while the fan mode is unset. Otherwise stat is updated, the change is
        // sent and the fan area repainted.
        if (stat.fanMode == WFIStat.STAT_UNSET_INT) {
        }
        else {
            stat.fanMode = idx;
            statsAdapter.changeFanMode(idx, stat);
            setFan();
        }
    }

    public void fanIntOffTime(boolean increase){
        // Only in intermittent mode, the off time moves by 5 per press, and only while it is below
        // the maximum or above the minimum. The new value stays local until saveIntFanTimes.
        if (stat.fanMode == WFIConstants.FAN_MODE_INTERMITTENT){
            if (increase){
                if (stat.overrideIntermittentOffTime < WFIConstants.INT_MAX_OFF_TIME){
                    stat.overrideIntermittentOffTime += 5;
                }
            }else {
                if (stat.overrideIntermittentOffTime > WFIConstants.INT_MIN_OFF_TIME){
                    stat.overrideIntermittentOffTime -= 5;
                }
            }
            setIntFanTimes();
        }
    }

    public void fanIntOnTime(boolean increase){
        // Same 5-step rule as fanIntOffTime, applied to the on time and its own limits.
        if (stat.fanMode == WFIConstants.FAN_MODE_INTERMITTENT){
            if (increase){
                if (stat.overrideIntermittentOnTime < WFIConstants.INT_MAX_ON_TIME){
                    stat.overrideIntermittentOnTime += 5;
                }
            }else {
                if (stat.overrideIntermittentOnTime > WFIConstants.INT_MIN_ON_TIME){
                    stat.overrideIntermittentOnTime -= 5;
                }
            }
            setIntFanTimes();
        }
    }

    public void saveIntFanTimes(){
        // Sends both intermittent times together, including whichever one was not changed.
        statsAdapter.changeIntFantimes(stat.overrideIntermittentOnTime, stat.overrideIntermittentOffTime, stat);
    }

    public void setIntFanTimes(){
        interOffTV.setText("Off Time " + stat.overrideIntermittentOffTime);
        interOnTV.setText("On Time " + stat.overrideIntermittentOnTime);
    }

    public void clearHold() {
        // Convenience wrappers around the adapter calls that askToConfirmHold also makes.
        statsAdapter.clearOverride(stat);
    }

    public void permHold(){
        statsAdapter.setPermHold(stat);
    }
    //endregion

    //region SetViews
    public void setFan(){
        // Repaints the fan status line and then the fan button, icon and spin.
        setFanStatusText();
        setFanMode();
    }

    public void setFault() {
        // The fault button is shown only for a valid fault that should be shown. setAccessoryAlert
        // then shows the warning icon when there is only an air-filter alert.
        boolean show = stat.hasValidFault() && stat.shouldShowFault();
        enableFault(show);
        setAccessoryAlert();
    }

    public void setAccessoryAlert() {
        // The air-filter reminder uses the warning icon only when no valid fault is present, so a
        // real fault's icon is not replaced.
        if (!stat.hasValidFault() && stat.airFilterAlert) {
            faultButton.setEnabled(true);
            faultButton.setImageDrawable(getResources().getDrawable(R.drawable.warning));
        }
    }

    public void setFaultWithKind(int val){
        // Kinds: 0 hides the icon and disables the button, 1 shows the warning icon, 2 shows the
        // error icon. Other values leave the button as it was.
        if (val == 0) {
            faultButton.setEnabled(false);
            faultButton.setImageDrawable(null);
        }
        else if (val == 1) {
            Log.v("enabled", "fault");
            faultButton.setEnabled(true);
            faultButton.setImageDrawable(getResources().getDrawable(R.drawable.warning));
        }
        else if (val == 2) {
            faultButton.setEnabled(true);
            faultButton.setImageDrawable(getResources().getDrawable(R.drawable.error));
        }
    }

    public void setFanStatusText() {
        // The label comes from activity.common. It is hidden only when it contains "fan:" in any
        // case and the stat is a hydro stat; for example "Fan: Auto" on a hydro stat is made
        // INVISIBLE, while it stays visible on any other stat.
        String fanLabel = activity.common.setCurrentFanLabel(stat);

        setTextViewText(fanStatusTV, fanLabel);

        boolean showTextView = true;

        String text = fanStatusTV.getText().toString().toLowerCase();
        boolean contains = text.contains("fan:");

        showTextView = !contains || stat == null || !stat.isHydroStat();

        fanStatusTV.setVisibility(showTextView ? View.VISIBLE : View.INVISIBLE);
    }

    public void setHold(){
        // Recomputes both hold flags from stat, then rebuilds the menu so the hold items match
        // them.
        setPermHold();
        setTempOverride();
        activity.supportInvalidateOptionsMenu();
    }

    public void setPermHold(){

        // "Hold Permanently" is offered only for a temporary override that is not already
        // permanent, on a stat that supports permanent holds.
        boolean canPermanentHold = stat.statCanPermanentHold();

        if (stat.tempOverrideEnabled && !stat.permenantHold && canPermanentHold){
            permanentHold = true;
        }
        else {
            permanentHold = false;
        }
    }

    public void setTempOverride(){

        // Vacation on (status 2) takes precedence over holds and clears the hold flag. Both flags
        // are cleared together when nothing is active; a hold branch leaves cancelVacation as it
        // was.
        if (stat.vacationHoldStatus == WFIConstants.VACATION_HOLD_STATUS_ON) {
            cancelVacation = true;
            cancelHold = false;
        }
        else if (stat.permenantHold) {
            cancelHold = true;
        }
        else if (stat.tempOverrideEnabled) {
            cancelHold = true;
        }
        else {
            cancelVacation = false;
            cancelHold = false;
        }
    }

    public void setFanMode(){

        // Fan modes outside the three known ones show "--" and disable the fan button. The icon
        // spins only while stat reports the fan running, and hydro stats hide the fan control and
        // its spacer.
        String label = "--";
        boolean enable = false;

        switch (stat.fanMode) {
            case WFIConstants.FAN_MODE_AUTO:
                label = "Auto";
                enable = true;
                break;

            case WFIConstants.FAN_MODE_CONITNUOUS:
                label = "Continuous";
                enable = true;
                break;

            case WFIConstants.FAN_MODE_INTERMITTENT:
                label = "Intermittent";
                enable = true;
                break;
        }

        enableFan(enable);
        setTextViewText(fanButtonTV, label);

        if (stat.fanIsOn()) {
            rotateFan();
        }
        else {
            stopFan();
        }

        if (fanButtonLayout != null) {
            fanButtonLayout.setVisibility(stat.isHydroStat() ? View.GONE : View.VISIBLE);
        }

        if (fanSpacer != null) {
            fanSpacer.setVisibility(stat.isHydroStat() ? View.GONE : View.VISIBLE);
        }
    }

    public void setCurrentMode(){
        setCurrentModeText();
        setCurrentModeBackground();
    }

    public void setCurrentModeText() {
        // The status text is built by activity.common from the whole stat.
        setTextViewText(modeStatusTV, activity.common.setCurrentMode(stat));
    }

    public void setCurrentModeBackground(){

        Drawable bigRingDraw, smallRingDraw, backgroundDraw;
        // Status colour and ring drawables follow currentMode: 2 to 3 selects the cool set, 4 to 8
        // the heat set, and any other value, including a null stat, the off set. For example, 5
        // gives the heat rings and red bar.
        int color = getResources().getColor(R.color.status_bar);

        int currentMode = stat != null ? stat.currentMode : 0;
        if (currentMode >= 2 && currentMode <= 3){
            bigRingDraw = getResources().getDrawable(R.drawable.ring_cool);
            smallRingDraw = getResources().getDrawable(R.drawable.ring_cool);
            backgroundDraw = getResources().getDrawable(R.drawable.gradient_cool);
            color = getResources().getColor(R.color.symphony_light_blue);
        }
        else if (currentMode >= 4 && currentMode <= 8){
            bigRingDraw = getResources().getDrawable(R.drawable.ring_heat);
            smallRingDraw = getResources().getDrawable(R.drawable.ring_heat);
            backgroundDraw = getResources().getDrawable(R.drawable.gradient_heat);
            color = getResources().getColor(R.color.symphony_red);
        }
        else {
            bigRingDraw = getResources().getDrawable(R.drawable.ring_off);
            smallRingDraw = getResources().getDrawable(R.drawable.ring_off);
            backgroundDraw = getResources().getDrawable(R.drawable.gradient_off);
            color = getResources().getColor(R.color.symphony_gray);
        }

        Drawable currentDraw = background.getBackground();
        // Backgrounds are replaced only when the drawable differs from the one already set. Older
        // platforms need the setBackgroundDrawable form.
        if (backgroundDraw != currentDraw) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                background.setBackgroundDrawable(backgroundDraw);
                leftRing.setBackgroundDrawable(smallRingDraw);
                middleRing.setBackgroundDrawable(bigRingDraw);
                rightRing.setBackgroundDrawable(smallRingDraw);
            }
            else {
                background.setBackground(backgroundDraw);
                leftRing.setBackground(smallRingDraw);
                middleRing.setBackground(bigRingDraw);
                rightRing.setBackground(smallRingDraw);
            }
        }

        // The activity's status bar colour is updated on every call, even when the backgrounds
        // were not replaced.
        activity.setStatusBarColor(color);
    }

    public void setMode() {

        // Maps statMode to the mode button title, its icon, and which setpoint sides are enabled.
        // Auto enables both sides, cool and heat one side each, and off neither.
        boolean enabeleMode = false;
        boolean enableCool = false;
        boolean enableHeat = false;
        String buttonTitle;

        Drawable modeDrawable = null;

        switch (stat.statMode) {
            case WFIConstants.STAT_MODE_OFF:
                buttonTitle = "Off";
                enabeleMode = true;
                enableCool = false;
                enableHeat = false;

                modeDrawable = activity.getResources().getDrawable(R.drawable.off);
                break;
            case WFIConstants.STAT_MODE_AUTO:
                buttonTitle = "Auto";
                enableCool = true;
                enableHeat = true;
                enabeleMode = true;

                modeDrawable = activity.getResources().getDrawable(R.drawable.auto);
                break;
            case WFIConstants.STAT_MODE_COOL:
                buttonTitle = "Cool";
                enableCool = true;
                enableHeat = false;
                enabeleMode = true;

                modeDrawable = activity.getResources().getDrawable(R.drawable.cool);
                break;
            case WFIConstants.STAT_MODE_HEAT:
                buttonTitle = "Heat";
                enableHeat = true;
                enableCool = false;
                enabeleMode = true;

                modeDrawable = activity.getResources().getDrawable(R.drawable.heat);
                break;
            // EHeat shares the heat icon and enables only the heat side.
            case WFIConstants.STAT_MODE_EMHT:
                buttonTitle = "EHeat";
                enableHeat = true;
                enableCool = false;
                enabeleMode = true;

                modeDrawable = activity.getResources().getDrawable(R.drawable.heat);
                break;
            // An unknown or unset mode shows "--", disables the mode button and both setpoint
            // sides, and uses the off icon.
            default:
                enabeleMode = false;
                buttonTitle = "--";
                enableCool = false;
                enableHeat = false;

                modeDrawable = activity.getResources().getDrawable(R.drawable.off);
                break;
        }
        enableCool(enableCool);
        enableHeat(enableHeat);
        enableMode(enabeleMode);
        setTextViewText(modeButtonTV, buttonTitle);
        setTextViewText(modeStatusTV, activity.common.setCurrentMode(stat));
        // The mode icon cross-fades to the new drawable, not swapping at once.
        this.setImageDrawableWithFade(modeIV, modeDrawable);
    }

    public String setVacation() {

        boolean enable;

        // Builds the "Vacation: ..." status, for example "Vacation: Pending", which becomes a menu
        // title on phones. Only a tablet updates the vacation panel and enables it for the three
        // known statuses.
        String text = "Vacation: ";
        switch (stat.vacationHoldStatus) {
            case WFIStat.STAT_UNSET_INT:
                enable = false;
                text += "--";
                break;

            case WFIConstants.VACATION_HOLD_STATUS_OFF:
                enable = true;
                text += "Off";
                break;

            case WFIConstants.VACATION_HOLD_STATUS_PENDING:
                enable = true;
                text += "Pending";
                break;

            case WFIConstants.VACATION_HOLD_STATUS_ON:
                text += "On";
                enable = true;
                break;

            default:
                enable = false;
                text += "--";
                break;
        }

        if (activity.isTabletDevice()) {
            enableVacation(enable);
            if (this.vacationTV != null) vacationTV.setText(text);
        }

        return text;
    }

    public String setSchedule() {
        // Builds the "Schedule: ..." status used for the menu title and the tablet panel. Manual
        // shows "Off", and both SCHEDULE_2 and SCHEDULE_4 show "On". Unset or unknown modes show
        // "--" and disable the tablet schedule controls.
        String text = "Schedule: ";
        boolean enable;

        switch (stat.scheduleMode) {
            case WFIStat.STAT_UNSET_INT:
                enable = false;
                text += "--";
                break;

            case WFIConstants.SCHEDULE_MODE_MANUAL:
                enable = true;
                text += "Off";
                break;

            case WFIConstants.SCHEDULE_MODE_SCHEDULE_2:
                enable = true;
                text += "On";
                break;

            case WFIConstants.SCHEDULE_MODE_SCHEDULE_4:
                enable = true;
                text += "On";
                break;

            default:
                enable = false;
                text += "--";
                break;
        }

        if (activity.isTabletDevice()) {
            enableSchedule(enable);
            if (this.scheduleTV != null) scheduleTV.setText(text);
        }

        return text;
    }

    //endregion

    //region Fade
    public void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
        // Wraps the bitmap with the view's resources and hands it to the cross-fade.
        Resources resources = imageView.getResources();
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        this.setImageDrawableWithFade(imageView, bitmapDrawable);
    }

    public void setImageDrawableWithFade(ImageView imageView, Drawable drawable) {
        Drawable currentImage = imageView.getDrawable();
        if (currentImage != null) {
            // Cross-fades over 250 ms from the current image. Of an earlier TransitionDrawable only
            // its top layer becomes layer 0, so the layers never nest. onDestroy clears modeIV.
            Drawable[] layers = new Drawable[2];
            layers[0] = (currentImage instanceof TransitionDrawable) ? ((TransitionDrawable) currentImage).getDrawable(1) : currentImage;
            layers[1] = drawable;
            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(250);
        }
        else {
            // The first image set on a view has nothing to fade from, so it is set directly.
            imageView.setImageDrawable(drawable);
        }
    }

    //endregion
}
