/*
 * Holds one schedule entry: a start time, heating and cooling setpoints, and a fan mode with
 * intermittent on and off times. The getters turn the time and fan settings into display text.
 * clone, equals and hashCode all cover the same seven fields, so a cloned event compares equal to
 * its source and hashes the same until either one is changed.
 */
package com.lanvovio.symphony.classes.StatsData;

import java.text.DecimalFormat;

import com.lanvovio.symphony.classes.WFIConstants;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A class that represents a schedule event in WFIStatSchedule
 */
public class WFIStatScheduleEvent implements Cloneable{

    private int minute;
    public int hour;
    public int heatingSetpoint;
    public int coolingSetpoint;
    public int intermittentOfftime;
    public int intermittentOnTime;
    public int fanMode;

    /**
     * Any value of 60 or more is stored as 0 and carries one hour, so hour 6 with 60 gives 7:00;
     * smaller values, including negatives, are stored as given.
     */
    public void setMinute(int min) {
        if (min >= 60) {
            min = 0;
            this.hour++;
        }

        minute = min;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Get a pretty formatted representation of the time for the schedule item.
     *
     * @param is24 Use 24 hour time.
     * @return The formatted string representation.
     */
    public String getPrettyTime(boolean is24) {
        // Maps the hour onto a 12-hour clock where 0 and 12 both show as 12, e.g. 0 gives 12 AM,
        // 12 gives 12 PM and 13 gives 1 PM.
        int shortHour = hour % 12;
        if (shortHour == 0) {
            shortHour = 12;
        }

        String dispHour = "";
        if (is24) {
            // 24-hour mode pads the hour to two digits, so hour 7 with minute 5 gives "07:05".
            dispHour = new DecimalFormat("00").format(hour);
        } else {
            dispHour = "" + shortHour;
        }
        // format minutes
        String dispMinute = new DecimalFormat("00").format(minute);

        String amPm;
        if (hour >= 12) {
            amPm = "PM";
        } else {
            amPm = "AM";
        }
        String result;
        if (is24) {
            result = String.format("%s:%s", dispHour, dispMinute);
        } else {
            result = String.format("%s:%s %s", dispHour, dispMinute, amPm);
        }

        return result;
    }

    public String getFanText() {
        String text = "Fan: ";
        // A fan mode matching none of the three constants leaves the bare "Fan: " prefix.
        switch (this.fanMode) {
            case WFIConstants.FAN_MODE_AUTO:
                text = "Fan: Auto";
                break;
            case WFIConstants.FAN_MODE_CONITNUOUS:
                text = "Fan: Continuous";
                break;
            case WFIConstants.FAN_MODE_INTERMITTENT:
                text = "Fan: On Time: " + this.intermittentOnTime + ", Off Time: " + this.intermittentOfftime;
                break;
        }
        return text;
    }

    public String toString() {
        return " Event :"+this.minute+":"+this.hour+":"+this.coolingSetpoint+":"+this.heatingSetpoint+":"+
                this.intermittentOnTime+":"+this.intermittentOfftime+":"+this.fanMode;
    }

    public WFIStatScheduleEvent clone(){
        // Copies field by field instead of calling super.clone; every field is a primitive, so the
        // copy shares no state, and minute is set directly without setMinute's hour carry.
        WFIStatScheduleEvent item = new WFIStatScheduleEvent();
        item.minute = this.minute;
        item.hour = this.hour;
        item.heatingSetpoint = this.heatingSetpoint;
        item.coolingSetpoint = this.coolingSetpoint;
        item.intermittentOfftime = this.intermittentOfftime;
        item.intermittentOnTime = this.intermittentOnTime;
        item.fanMode = this.fanMode;
        return item;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31). // two prime numbers
                append(minute).
                append(hour).
                append(intermittentOnTime).
                append(intermittentOfftime).
                append(fanMode).
                append(heatingSetpoint).
                append(coolingSetpoint).
                toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and returns false before any field is read.
        if (!(obj instanceof WFIStatScheduleEvent))
            return false;
        if (obj == this)
            return true;

        WFIStatScheduleEvent rhs = (WFIStatScheduleEvent) obj;
        return new EqualsBuilder().
                        append(minute, rhs.minute).
                        append(hour, rhs.hour).
                        append(heatingSetpoint, rhs.heatingSetpoint).
                        append(coolingSetpoint, rhs.coolingSetpoint).
                        append(intermittentOnTime, rhs.intermittentOnTime).
                        append(intermittentOfftime, rhs.intermittentOfftime).
                        append(fanMode, rhs.fanMode).
                        isEquals();
    }


}
