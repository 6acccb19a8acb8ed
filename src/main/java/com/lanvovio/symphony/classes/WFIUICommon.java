/*
 * Turns raw stat values into display strings and images, and shows the unset sentinel -1000 as
 * "--". Temperatures are converted to Celsius through WFIStat whenever the user setting is not
 * Fahrenheit. The setting is read on every call, so a change applies to the next label built. The
 * singleton keeps no state of its own; each method reads MyApplication settings or resources when
 * called.
 */
package com.lanvovio.symphony.classes;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.R;
import com.lanvovio.symphony.classes.StatsData.WFIStat;

public class WFIUICommon {
    private static WFIUICommon ourInstance = new WFIUICommon();

    public static WFIUICommon getInstance() {
        return ourInstance;
    }

    private WFIUICommon() {

    }

    /**
     * With Fahrenheit on, 72 shows as "72"; otherwise the value goes through
     * WFIStat.fahrenheitToCelsius first. The sentinel is checked before conversion so it never
     * gets converted.
     */
    public String setTempLabelValue(int intValue) {
        String tempLabelValue;

        if (intValue == WFIConstants.kStatUnsetInt)
            tempLabelValue = "--";
        else {
            boolean isInFahr = MyApplication.getInstance().customSetting.fahrenheit;

            if (!isInFahr) {
                intValue = WFIStat.getInstance().fahrenheitToCelsius(intValue);
            }

            tempLabelValue = "" + intValue;
        }

        return tempLabelValue;
    }

    public String setOutsideTempLabelValue(int intValue) {
        String outsideTempLabelValue;

        if (intValue == WFIConstants.kStatUnsetInt)
            outsideTempLabelValue = "--";
        else {
            boolean isInFahr = MyApplication.getInstance().customSetting.fahrenheit;

            if (!isInFahr) {
                intValue = WFIStat.getInstance().fahrenheitToCelsius(intValue);
            }
            outsideTempLabelValue = "" + intValue;
        }
        return outsideTempLabelValue;
    }

    /**
     * stat must not be null because currentMode is read directly. Only the value text is returned,
     * either "--" or getCurrentModeOfOperationText.
     */
    public String setCurrentMode(WFIStat stat) {
        String modeLabelValue;
        String modeLabelTitle;

        Resources res = MyApplication.getAppContext().getResources();
        modeLabelTitle =res.getString(R.string.mode);

        if (stat.currentMode == WFIConstants.kStatUnsetInt) {
            modeLabelValue = "--";
        } else {
            modeLabelValue = "" + stat.getCurrentModeOfOperationText();
        }

        return modeLabelValue;
    }

    private static final String IMAGE_HOME_COOL =  "house_cool";
    private static final String IMAGE_HOME_HEAT =  "house_heat";
    private static final String IMAGE_HOME_NONE = "house_none";

    /**
     * Resolves the drawable by name at run time in the app's package. A name with no matching
     * drawable gives id 0 from getIdentifier, and getDrawable then fails.
     */
    public Drawable setCurrentModeImage(int currentMode) {

        String mDrawableName = getImageNameForCurrentMode(currentMode);

        Resources res = MyApplication.getAppContext().getResources();
        int resID = res.getIdentifier(mDrawableName , "drawable", MyApplication.getInstance().getPackageName());

        return res.getDrawable(resID );

    }

    private String getImageNameForCurrentMode(int currentMode) {

        String imageName;

        // Modes 2 and 3 give house_cool, 4 through 8 give house_heat, and anything else, including
        // 0, 1 and -1000, gives house_none.
        if(currentMode >= WFIConstants.STAT_MODE_COOL && currentMode <= WFIConstants.STAT_MODE_HEAT ) {
            imageName = IMAGE_HOME_COOL;
        } else if (currentMode >= WFIConstants.STAT_MODE_EMHT && currentMode <= 8 ) {
            imageName = IMAGE_HOME_HEAT;
        } else {
            imageName = IMAGE_HOME_NONE;
        }

        return imageName;

    }

    public String setCurrentFanLabel(WFIStat stat) {

        String fanLabelValue;

        // A fault takes over the whole label as "Fault: " plus its long title, with no fan prefix.
        // Otherwise it reads "Fan: " plus the fan mode text, or "--" when stat is null.
        if(stat != null && stat.shouldShowFault()) {
            fanLabelValue = "Fault: "+ stat.fault.longTitleForHomeAutomationOption(stat.homeAutomationAlarmOption());
        } else {

            Resources res = MyApplication.getAppContext().getResources();
            String fanLabelTitle =res.getString(R.string.fan);

            fanLabelValue = fanLabelTitle + ": ";

            if (stat == null) {
                fanLabelValue += "--";
            } else {

                fanLabelValue += stat.getFanModeText();
            }

        }

        return fanLabelValue;

    }

    /**
     * 45 gives "45%", and the sentinel gives "--%".
     */
    public String setHumidityLabel(int intValue) {

        String humidityLabelValue = "";

        if (intValue == WFIConstants.kStatUnsetInt) {
            humidityLabelValue = "--%";
        } else {
            humidityLabelValue = intValue + "%";
        }

        return humidityLabelValue;
    }

    /**
     * An id "A1" with 3 zones gives "A1-3"; with 0 zones the id is returned unchanged.
     */
    public String setAWLIDLabel( String awlId,int numberOfZones) {
        String awlIdLabelValue= awlId;

        if(numberOfZones != 0) {
            awlIdLabelValue += "-" + numberOfZones;
        }

        return awlIdLabelValue;

    }
}
