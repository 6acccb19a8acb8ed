/*
 * Holds one day's weather summary: icon text and colour, high and low temperatures, sunrise and
 * sunset, and preformatted high/low text in both scales.
 */
package com.lanvovio.symphony.classes.model;

import android.text.SpannableString;

import org.joda.time.DateTime;

public class DayForecast {
    public String iconName;
    public int iconColor;
    public DateTime date;
    public String dayString;
    public String dateString;
    public SpannableString highLow;
    public SpannableString highLowCelcius;
    public DateTime sunriseTime;
    public DateTime sunsetTime;
    public double high;
    public double low;

    public DayForecast(String iconName, DateTime date, String dayString, String dateString, double high, double low, SpannableString highLowText, SpannableString highLowCelciusText, DateTime sunrise, DateTime sunset) {
        // The raw icon name is not kept: iconName stores the text WeatherForecast maps it to, and
        // iconColor is derived from the same raw name.
        this.iconName = WeatherForecast.getTextForIcon(iconName);
        this.iconColor = WeatherForecast.colorForIcon(iconName);
        this.date = date;
        this.dayString = dayString;
        this.dateString = dateString;
        this.high = high;
        this.low = low;
        this.highLow = highLowText;
        this.highLowCelcius = highLowCelciusText;
        this.sunsetTime = sunset;
        this.sunriseTime = sunrise;
    }

    public SpannableString getHighLow(boolean fahrenheit) {
        // Picks one of the preformatted spans rather than converting high and low, so both spans
        // must be supplied at construction.
        return (fahrenheit ? this.highLow : this.highLowCelcius);
    }
}
