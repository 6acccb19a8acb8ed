/*
 * Holds the live state of one thermostat (readings, modes, setpoints, holds, alerts, contractor
 * details and a weekly schedule) as public fields that other classes fill in and read. A single
 * shared instance is built when the class loads. It goes through the private constructor, which
 * only parses the raw mode resource into the static modeOfOperations array. Every other instance
 * comes from the public constructor, whose init() builds a blank seven-day schedule and marks
 * readings with the -1000 unset sentinel. The text helpers turn numeric codes into display strings
 * using that array and WFIConstants, the capability checks branch on stayType and abcType, and
 * clone() copies the fields into a fresh instance.
 */
package com.lanvovio.symphony.classes.StatsData;

import android.util.Log;

import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.R;
import com.lanvovio.symphony.classes.WFIConstants;
import com.lanvovio.symphony.classes.model.WFIFault;
import com.lanvovio.symphony.classes.model.WFILocation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;

public class WFIStat implements  Cloneable{

    /**
     * TRI_STATE_UNSET and STAT_UNSET_INT must stay -1000, because other classes compare these
     * fields against WFIConstants.kStatUnsetInt, which is also -1000, instead of these constants.
     */
    public static final int TRI_STATE_UNSET = -1000;
    public static final int TRI_STATE_OFF = 0;
    public static final int TRI_STATE_ON = 1;
    public static final int STAT_UNSET_INT = -1000;
    public static final String HOUSE_NONE = "house_none";
    public static final String HOUSE_COOL = "house_cool";
    public static final String HOUSE_HEAT = "house_heat";

    //Single Instance, our model for the app; only loads the mode names
    private static WFIStat ourInstance = new WFIStat(0);

    /**
     * The returned instance skipped init(), so its schedule, fault and location are null and its
     * int fields hold 0 rather than STAT_UNSET_INT.
     */
    public static WFIStat getInstance() {
        return ourInstance;
    }

    // Id of the stat
    public String AWLID;
    // Location of the stat, used for the outside weather
    public WFILocation location;

    //Stat Name
    public String name;
    //Stat Zone
    public int zone;

    //Stat Type, ABC
    public int abcType;
    //Stat Type
    public int stayType;
    //Stat Blower Type
    public int blowerType;
    //Locked out level
    public int lockedOut;

    // Zone Count for this stat
    public int zoneCount;

    // Room temperature
    public int roomTemp;
    /**
     * init() sets this to STAT_UNSET_INT, and getOutsideTemp() may overwrite it with the
     * location's weather temperature.
     */
    public int outsideTemp;
    public int sensorType;

    /**
     * While false, getOutsideTemp() takes the weather temperature whenever the location has
     * weather, ignoring any stored reading.
     */
    public boolean hasOutsideAirSensor = false;

    //Current Mode/Fan
    public int currentMode;
    public int currentFan;
    /**
     * True only when the fan reading has been set and the ECM speed is positive, so currentFan 1
     * with fanECMSpeed 0 gives false.
     */
    public boolean fanIsOn() {
        return currentFan != STAT_UNSET_INT && fanECMSpeed > 0;
	    }
    //Power usage
    public int totalUnitPower;
    public int loopPower;
    public int fanPower;
    public int compressorPower;
    public int auxPower;

    public int humidity;


    public int compressorSpeed;
    public int fanECMSpeed;
    /**
     * init() gives each instance its own WFIFault; its faultCode and visibility drive isOffline,
     * hasValidFault, shouldShowFault and homeAutomationAlarmOption.
     */
    public WFIFault fault;

    /**
     * Mode names indexed by currentMode; filled by loadOps() while the class loads, and left null
     * if that load fails.
     */
    public static String[] modeOfOperations;
    public int scheduleMode;
    public int statMode;
    public int fanMode;

    /**
     * Reads the raw mode resource line by line, joins the lines without separators and parses the
     * result as a JSON array of strings. The new array is assigned only after every element is
     * read, so any error leaves modeOfOperations unchanged and is only logged. MyApplication's
     * context must exist when the class first loads, because the static instance runs this.
     */
    private static void loadOps(){
        try {
            InputStream is = MyApplication.getAppContext().getResources().openRawResource(R.raw.mode);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line);
            }
            r.close();
            JSONArray json = new JSONArray(total.toString());
            String[] tempModes = new String[json.length()];
            for(int x = 0; x < json.length(); x++){
                tempModes[x] = json.getString(x);
            }
            modeOfOperations = tempModes;
        } catch (Exception e){
            Log.e("WFIStat", e.toString());
        }
    }

    public int humidificationSetpoint;
    public int dehumidificationSetpoint;
    public boolean dehumidificationModeManual;
    public boolean humidificationModeManual;

    //Temperature Overrides
    public boolean tempOverrideEnabled;
    public int overrideHeatSetpoint;
    public int overrideCoolSetpoint;
    public int overrideIntermittentOnTime;
    public int overrideIntermittentOffTime;
    public int peakHeatSetpoint;
    public int peakCoolSetpoint;
    public boolean superBoost;

    //Hold
    public boolean permenantHold;

    public int vacationHoldStatus;
    public DateTime vacationStartDateTime;
    public DateTime vacationEndDateTime;
    public int vacationHeatSetpoint;
    public int vacationCoolSetpoint;
    public int vacationFanMode;
    public int vacationIntermittentOnTime;
    public int vacationIntermittentOffTime;

    //Contractor info
    public String contractorName;
    public String contractorPhone;
    public String contractorAddress1;
    public String contractorAddress2;
    public String contractorEmail;
    public String contractorWebsite;

    public int homeAutomationAlarm1;
    public int homeAutomationAlarm2;
    public boolean airCleanerAlert;
    public boolean airFilterAlert;
    public boolean humidifierAlert;


    /**
     * After init() this holds seven days with dayOfWeek 0 to 6 in list order, each with four
     * events; clone() shares this list instead of copying it.
     */
    public List<WFIStatScheduleDay> schedule;


	public boolean editingSchedule = false;

    public WFIStatEnergyGraphData dayData;
    public WFIStatEnergyGraphData weekData;
    public WFIStatEnergyGraphData yearData;

    /**
     * init() sets each of these update times to the moment of construction, and clone() passes
     * them by reference; Joda DateTime is immutable, so sharing does not let one stat change the
     * other's time.
     */
    public DateTime updateCoolAfter;
    public DateTime updateHeatAfter;
    public DateTime updateModeAfter;

    public DateTime updateScheduleModeAfter;
    public DateTime updateFanModeAfter;
    public DateTime updateIntFanTimesAfter;
    public DateTime updatePermHoldAfter;
    public DateTime updateClearOverrideAfter;
    public DateTime updateVacationHoldAfter;
    public DateTime updateAirFilterAfter;

    public DateTime updateScheduleAfter;

    /**
     * Dereferences location, which init() leaves null, so location must be set before this is
     * called.
     */
    @Override
    public String toString(){
        return "AWLID: " + AWLID + " Name: " +
                name +" Location: " + location.toString() + " Temp: " +
                roomTemp + " Humidity: " + humidity + " BlowerType: " +
                blowerType;
    }
    /**
     * The no-argument form runs init(), while the private int form skips it and only loads the
     * mode names.
     */
    public WFIStat(){
        init();
    }

    /**
     * The int argument is ignored; the separate signature only keeps this path apart from the
     * public constructor.
     */
    private WFIStat(int x){
        loadOps();
    }

    /**
     * Builds the blank state: seven days of four zeroed events, a new fault, and STAT_UNSET_INT on
     * readings, modes, setpoints and power values, which getCurrentModeOfOperationText shows as
     * "--". abcType, blowerType, lockedOut, zoneCount, the speeds and the humidity setpoints are
     * not touched and keep 0.
     */
    private void init() {
        List<WFIStatScheduleDay> scheduleDays = new ArrayList<>();

        for(int i = 0; i < 7; i++) {
            WFIStatScheduleDay daySchedule = new WFIStatScheduleDay();
            daySchedule.events = new ArrayList<>();
            daySchedule.dayOfWeek = i;
            for(int c = 0; c < 4; c++) {
                WFIStatScheduleEvent event = new WFIStatScheduleEvent();
                event.coolingSetpoint = 0;
                event.heatingSetpoint = 0;
                event.hour = 0;
                event.setMinute(0);

                daySchedule.events.add(c, event);
            }
            scheduleDays.add(i, daySchedule);
        }

        schedule = scheduleDays;
        fault = new WFIFault();
        AWLID = "";
        zone = 0;
        name = "Loading...";

        stayType = STAT_UNSET_INT;

        outsideTemp = STAT_UNSET_INT;
        currentMode = STAT_UNSET_INT;
        currentFan = STAT_UNSET_INT;
        roomTemp = STAT_UNSET_INT;
        humidity = STAT_UNSET_INT;
        sensorType = STAT_UNSET_INT;

        scheduleMode = STAT_UNSET_INT;
        statMode = STAT_UNSET_INT;
        fanMode = STAT_UNSET_INT;

        overrideCoolSetpoint = STAT_UNSET_INT;
        overrideHeatSetpoint = STAT_UNSET_INT;
        vacationHoldStatus = STAT_UNSET_INT;
        vacationStartDateTime = null;
        vacationEndDateTime = null;
        vacationCoolSetpoint = STAT_UNSET_INT;
        vacationHeatSetpoint = STAT_UNSET_INT;
        vacationFanMode = STAT_UNSET_INT;
        vacationIntermittentOffTime = STAT_UNSET_INT;
        vacationIntermittentOnTime = STAT_UNSET_INT;

        totalUnitPower = STAT_UNSET_INT;

        homeAutomationAlarm1 = STAT_UNSET_INT;
        homeAutomationAlarm2 = STAT_UNSET_INT;

        auxPower = STAT_UNSET_INT;
        fanPower = STAT_UNSET_INT;
        loopPower = STAT_UNSET_INT;
        compressorPower = STAT_UNSET_INT;

        updateCoolAfter = new DateTime();
        updateHeatAfter = new DateTime();
        updateModeAfter = new DateTime();
        updatePermHoldAfter = new DateTime();
        updateFanModeAfter = new DateTime();
        updateScheduleModeAfter = new DateTime();
        updateScheduleAfter = new DateTime();
        updateIntFanTimesAfter = new DateTime();
        updateClearOverrideAfter = new DateTime();
        updateVacationHoldAfter = new DateTime();
        updateAirFilterAfter = new DateTime();
    }

    /**
     * Picks the text by abcType. Single and dual speed index modeOfOperations directly by
     * currentMode. Variable speed shows modes 2 and 3 as "C-" plus compressorSpeed and modes 5 and
     * 6 as "H-", so mode 5 at speed 7 gives "H-7". Water-to-water and opti-heat return "--" when
     * currentMode is past the array's end, and any other abcType gives "--". Only that water
     * branch checks the index against the array length.
     */
    public  String getCurrentModeOfOperationText() {
        String toReturn;
        if (currentMode == STAT_UNSET_INT) {
            toReturn = "--";
        } else if (abcType == WFIConstants.ABC_TYPE_SINGLE_SPEED || abcType == WFIConstants.ABC_TYPE_DUAL_SPEED) {
            toReturn = modeOfOperations[currentMode];
        } else if (abcType == WFIConstants.ABC_TYPE_VARIABLE_SPEED) {
            if (currentMode == 2 || currentMode == 3) {
                toReturn = String.format("C-%d",compressorSpeed);
            } else if (currentMode == 5 || currentMode == 6) {
                toReturn = String.format("H-%d",compressorSpeed);
            } else {
                toReturn = modeOfOperations[currentMode];
            }
        }  else if (abcType == WFIConstants.ABC_TYPE_WATER_TO_WATER || abcType == WFIConstants.ABC_TYPE_OPTI_HEAT) {
            if (modeOfOperations.length > currentMode) {
                toReturn = modeOfOperations[currentMode];
            } else {
                toReturn = "--";
            }
        } else {
            toReturn = "--";
        }
        return toReturn;
    }

    /**
     * PSC blowers report only On or Off, from whether fanECMSpeed is positive. ECM blowers show
     * the speed, so 3 gives "SPD-3" and 0 gives "Off". init() leaves blowerType at 0, so the "--"
     * branch for the unset value applies only once blowerType is assigned STAT_UNSET_INT.
     */
    public String getFanModeText() {
        String toReturn;
        if (blowerType == STAT_UNSET_INT) {
            toReturn = "--";
        } else if(blowerType == WFIConstants.BLOWER_TYPE_PSC){
            if(fanECMSpeed > 0) {
                toReturn = "On";
            } else {
                toReturn = "Off";
            }
        } else if(blowerType == WFIConstants.BLOWER_TYPE_ECM){
            if(fanECMSpeed == 0) {
                toReturn = "Off";
            } else {
                toReturn = "SPD-" + fanECMSpeed;
            }
	    } else {
            toReturn = "--";
        }
        return toReturn;
    }



    /**
     * isFirmwareCompatible() always returns true, so the result equals isTstatCompatible().
     */
    public boolean isCompatible() {
        boolean compat = true;
        if (!isFirmwareCompatible()) {
            compat = false;
        }

        if (!isTstatCompatible()) {
            compat = false;
        }

        return compat;
    }

    /**
     * Requires fault to be non-null; the instance from getInstance() has no fault.
     */
    public boolean isOffline() {
        return this.fault.faultCode == WFIFault.FAULT_CODE_AWL_NOT_CONNECTED;
	}

    public boolean isFirmwareCompatible() {
        return true;
    }

    /**
     * Also checks abcType, so an opti-heat or water-to-water unit counts as hydro whatever
     * stayType holds.
     */
    public boolean isHydroStat() {
        return  stayType == WFIConstants.STAT_TYPE_HYDRO || abcType == WFIConstants.ABC_TYPE_OPTI_HEAT || abcType == WFIConstants.ABC_TYPE_WATER_TO_WATER;
    }

    /**
     * Compares only against STAT_TYPE_UNKNOWN, so any other stayType passes.
     */
    public boolean isTstatCompatible() {
        return this.stayType != WFIConstants.STAT_TYPE_UNKNOWN;
    }

    public boolean statCanChangeHumidityMode() {
        return this.stayType == WFIConstants.STAT_TYPE_TPCC32U01;
	}

    /**
     * Two models may change humidity setpoints, but only TPCC32U01 may also change the humidity
     * mode, as statCanChangeHumidityMode shows.
     */
    public boolean statCanChangeHumidity() {
        return this.stayType == WFIConstants.STAT_TYPE_TPCM32U04 || this.stayType == WFIConstants.STAT_TYPE_TPCC32U01;
    }

    public boolean statCanPermanentHold() { return this.stayType == WFIConstants.STAT_TYPE_TPCM32U03 || this.stayType == WFIConstants.STAT_TYPE_TPCM32U04; }

    public boolean statHasHumiditySensor() {
        return this.stayType == WFIConstants.STAT_TYPE_IZ2 || this.stayType == WFIConstants.STAT_TYPE_TPCC32U01 || stayType == WFIConstants.STAT_TYPE_TPCM32U04;
    }

    /**
     * Rounds to the nearest degree: 72°F gives 40 × 5/9 = 22.2, which rounds to 22°C.
     */
    public static int fahrenheitToCelsius(int degrees) {
        double tophrenheit = (degrees - 32);
        double mult = (5.0/9.0);
        double celsius = tophrenheit * mult;
        double result = Math.round(celsius);
        return (int) result;
    }

    /**
     * 22°C gives 39.6 + 32 = 71.6, which rounds to 72°F. Whole-degree round trips can therefore
     * shift by one: 71°F becomes 22°C, which comes back as 72°F.
     */
    public static int celsiusToFahrenheit(int degrees) {
        double mult = (9.0/5.0);
        double tophrenheit = degrees * mult;
        double result = tophrenheit + 32;
        result = Math.round(result);
        return (int) result;
    }

    /**
     * Steps a Fahrenheit value by one Celsius degree through the rounding converters. For 72 the
     * path is 22, then 23, then 73.4, giving 73. For 73 the path is 23, then 24, then 75.2, giving
     * 75. The Fahrenheit step is therefore 1 or 2.
     */
    public int addDegreetCToF(int fahrenheit) {
        int c = fahrenheitToCelsius(fahrenheit);
        c += 1;
        return celsiusToFahrenheit(c);
    }

    /**
     * For 72 the path is 22, then 21, then 69.8, giving 70.
     */
    public int subtractDegreeCToF(int fahrenheit) {
        int c = fahrenheitToCelsius(fahrenheit);
        c -= 1;
        return celsiusToFahrenheit(c);
    }

    /**
     * Both 0 and the -1000 unset value mean no fault; any other code, negative ones included,
     * counts as valid.
     */
    public boolean hasValidFault() {
        if (this.fault.faultCode == 0 ||
                this.fault.faultCode == -1000) {
            return false;
        }
        return true;
    }

    /**
     * A negative visibility always hides the fault. Otherwise the fault shows once lockedOut
     * reaches the visibility level, so visibility 2 shows at lockedOut 2 or 3 but not at 1.
     */
    public boolean shouldShowFault() {
        boolean show = false;
        if (fault.visibility > -1) {
            if (lockedOut >= fault.visibility) {
                show = true;
            }
        }
        return show;
    }

    public boolean isLockedOut() {
        return this.lockedOut > 0;
    }


    /**
     * Fault code 23 selects homeAutomationAlarm1 and 24 selects homeAutomationAlarm2; any other
     * code returns STAT_UNSET_INT.
     */
    public int homeAutomationAlarmOption() {
        int option = STAT_UNSET_INT;
        if (this.fault.faultCode == 23) {
            option = this.homeAutomationAlarm1;
        } else if (this.fault.faultCode== 24) {
            option = this.homeAutomationAlarm2;
        }
        return option;
    }

    /**
     * Without an outdoor sensor, or before any reading, this overwrites outsideTemp with the
     * weather temperature and keeps it. If weather is later null, the last stored value is
     * returned, which may be STAT_UNSET_INT. location must be non-null here.
     */
    public int getOutsideTemp() {
        if (!hasOutsideAirSensor || outsideTemp == STAT_UNSET_INT) {
            if (location.weather != null) {
                outsideTemp = location.weather.getCurrentTemp();
            }
        }
        return outsideTemp;
    }

    /**
     * Starts from new WFIStat(), so init() builds a fresh schedule and fault that are then
     * replaced by this stat's references. Schedule, fault, location and all the DateTime fields
     * are shared rather than copied, so edits to a shared schedule entry or fault show in both
     * stats. dayData, weekData and yearData are not copied and stay null in the clone.
     */
    @Override
    public WFIStat clone() {
        WFIStat stat = new WFIStat();
        stat.AWLID = this.AWLID;
        stat.zone = this.zone;
        stat.location = this.location;
        stat.name = this.name;
        stat.zoneCount = this.zoneCount;
        stat.stayType = this.stayType;
        stat.abcType = this.abcType;
        stat.blowerType = this.blowerType;
        stat.roomTemp = this.roomTemp;
        stat.outsideTemp = this.outsideTemp;
        stat.sensorType = this.sensorType;
        stat.hasOutsideAirSensor = this.hasOutsideAirSensor;
        stat.editingSchedule = this.editingSchedule;
        stat.currentFan = this.currentFan;
        stat.currentMode = this.currentMode;
        stat.lockedOut = this.lockedOut;
        stat.totalUnitPower = this.totalUnitPower;
        stat.loopPower = this.loopPower;
        stat.fanPower = this.fanPower;
        stat.compressorPower = this.compressorPower;
        stat.auxPower = this.auxPower;
        stat.humidity = this.humidity;
        stat.humidificationModeManual = this.humidificationModeManual;
        stat.dehumidificationModeManual = this.dehumidificationModeManual;
        stat.dehumidificationSetpoint = this.dehumidificationSetpoint;
        stat.humidificationSetpoint = this.humidificationSetpoint;
        stat.scheduleMode = this.scheduleMode;
        stat.statMode = this.statMode;
        stat.fanMode = this.fanMode;
        stat.compressorSpeed = this.compressorSpeed;
        stat.fanECMSpeed = this.fanECMSpeed;
        stat.updateHeatAfter = this.updateHeatAfter;
        stat.updateCoolAfter = this.updateCoolAfter;
        stat.updateModeAfter = this.updateModeAfter;
        stat.updateFanModeAfter = this.updateFanModeAfter;
        stat.updateScheduleModeAfter = this.updateScheduleModeAfter;
        stat.updateScheduleAfter = this.updateScheduleAfter;
        stat.updateIntFanTimesAfter = this.updateIntFanTimesAfter;
        stat.updateClearOverrideAfter = this.updateClearOverrideAfter;
        stat.updatePermHoldAfter = this.updatePermHoldAfter;
        stat.updateVacationHoldAfter = this.updateVacationHoldAfter;
        stat.updateAirFilterAfter = this.updateAirFilterAfter;
        stat.tempOverrideEnabled = this.tempOverrideEnabled;
        stat.overrideHeatSetpoint = this.overrideHeatSetpoint;
        stat.overrideCoolSetpoint = this.overrideCoolSetpoint;
        stat.overrideIntermittentOnTime = this.overrideIntermittentOnTime;
        stat.overrideIntermittentOffTime = this.overrideIntermittentOffTime;
        stat.peakHeatSetpoint = this.peakHeatSetpoint;
        stat.peakCoolSetpoint = this.peakCoolSetpoint;
        stat.superBoost = this.superBoost;
        stat.permenantHold = this.permenantHold;
        stat.vacationHoldStatus = this.vacationHoldStatus;
        stat.vacationStartDateTime = this.vacationStartDateTime;
        stat.vacationEndDateTime = this.vacationEndDateTime;
        stat.vacationHeatSetpoint = this.vacationHeatSetpoint;
        stat.vacationCoolSetpoint = this.vacationCoolSetpoint;
        stat.vacationFanMode = this.vacationFanMode;
        stat.vacationIntermittentOnTime = this.vacationIntermittentOnTime;
        stat.vacationIntermittentOffTime = this.vacationIntermittentOffTime;
        stat.contractorName = this.contractorName;
        stat.contractorPhone = this.contractorPhone;
        stat.contractorAddress1 = this.contractorAddress1;
        stat.contractorAddress2 = this.contractorAddress2;
        stat.contractorEmail = this.contractorEmail;
        stat.contractorWebsite = this.contractorWebsite;
        stat.homeAutomationAlarm1 = this.homeAutomationAlarm1;
        stat.homeAutomationAlarm2 = this.homeAutomationAlarm2;
        stat.airFilterAlert = this.airFilterAlert;
        stat.airCleanerAlert = this.airCleanerAlert;
        stat.humidifierAlert = this.humidifierAlert;
        stat.schedule = this.schedule;
        stat.fault = this.fault;
        return stat;
    }

}
