/*
 * Holds one hour's forecast. setIconName swaps in sunrise, sunset or night icons by comparing this
 * hour against the sunrise and sunset times of the matching DayForecast.
 */
package com.lanvovio.symphony.classes.model;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class HourlyForecast {
    public String iconName;
    public int iconColor;
    public double temperature;
    public DateTime date;
    public String hour24;
    public String hour12;

    public HourlyForecast(String icon, double temp, DateTime date, String hour12, String hour24) {
        this.iconName = WeatherForecast.getTextForIcon(icon);
        this.iconColor = WeatherForecast.colorForIcon(icon);
        this.temperature = temp;
        this.date = date;
        this.hour12 = hour12;
        this.hour24 = hour24;
    }

    public void setIconName(String iconName, DayForecast today, DayForecast tomorrow){
        String tempIcon = iconName;

        // Choose day or night icon, based on sunrise or sunset time
        DayForecast activeDay;
        // daysBetween gives 0 only when this hour falls on today's calendar day; any other
        // difference, such as an hour after midnight, uses tomorrow's times.
        int dayDifference = Days.daysBetween(this.date.withTimeAtStartOfDay(), today.date.withTimeAtStartOfDay()).getDays();
        if (dayDifference == 0)
            activeDay = today;
        else
            activeDay = tomorrow;

        if (tempIcon.contains("clear")) {
            // Only hour-of-day is compared, so with sunrise at 6:42 a clear 6:00 forecast gets the
            // sunrise icon.
            if (this.date.getHourOfDay() == activeDay.sunriseTime.getHourOfDay()) {
                tempIcon = "icon-sunrise";
            } else if (this.date.getHourOfDay() == activeDay.sunsetTime.getHourOfDay()) {
                tempIcon = "icon-sun2";
            }
        }

        boolean isDark = isDark(activeDay.sunriseTime, activeDay.sunsetTime);
        if (isDark) {
            // Night variants are matched against the original iconName, not tempIcon, with exact
            // string equality. A clear icon has no night variant and keeps any sunrise or sunset
            // choice made above.
            if (iconName.equals("rain")) {
                tempIcon = "icon-rainy4";
            } else if (iconName.equals("hail")) {
                tempIcon = "icon-weather5";
            } else if (iconName.equals("thunderstorm")) {
                tempIcon = "icon-lightning4";
            } else if (iconName.equals("wind")) {
                tempIcon = "icon-windy4";
            } else if (iconName.equals("cloudy")) {
                tempIcon = "icon-cloud5";
            } else if (iconName.equals("snow") || iconName.equals("sleet")) {
                tempIcon = "icon-snowy5";
            }
        }

        this.iconName = WeatherForecast.getTextForIcon(tempIcon);
    }

    private boolean isDark(DateTime sunRise, DateTime sunSet) {
        // Dark means strictly before sunrise or after sunset on the active day; the exact sunrise
        // and sunset instants count as light.
        return (this.date.isBefore(sunRise) || this.date.isAfter(sunSet));
    }
}
