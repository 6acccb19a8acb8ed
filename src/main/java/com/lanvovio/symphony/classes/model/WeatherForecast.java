/*
 * Holds one location's parsed weather forecast and turns its data into display values.
 * setWeeklyForecast fills the daily list from the "daily.data" array. setHourlyForecasts then
 * fills the hourly list from "hourly.data" and reads the first two days, so it must run after the
 * weekly parse. getCurrentTemp and getHourlyForecastsWithOffset read the hourly list. The static
 * helpers map a condition name to a glyph character and a color, through convertText. Each parser
 * catches every exception and only logs it, so a failed parse leaves that list as it was.
 */
package com.lanvovio.symphony.classes.model;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.lanvovio.symphony.MyApplication;
import com.lanvovio.symphony.R;
import com.lanvovio.symphony.cache.FontFactory;
import com.lanvovio.symphony.classes.CustomTypefaceSpan;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.WFIConstants;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherForecast {

	public DateTime downloaded;
	public List<String> locations;
	/**
	 * Kept in the order of the JSON array; getCurrentTemp relies on ascending time order.
	 */
	public List<HourlyForecast> hourlyForecasts;
	public List<DayForecast> weeklyForecast;
	public int iconColor;
	/**
	 * Fallback value in getCurrentTemp when no hourly entry is at or before now.
	 */
	public double currentTemp;
	public double high;
	public double low;
	public String icon;
	
	/**
	 * Needs at least 24 hourly entries. An offset that would run past the end is pulled back so
	 * the window ends on the last entry: with 48 entries and offset 30, offset becomes 24 and
	 * entries 24 to 47 are returned.
	 */
	public List<HourlyForecast> getHourlyForecastsWithOffset(int offset){
        
		if (offset + 24 > hourlyForecasts.size()){
			offset = hourlyForecasts.size() - 24;
		}
		
		List<HourlyForecast> data = new ArrayList<HourlyForecast>(24);
        for (int i=offset; i<offset + 24; i++){
            data.add(hourlyForecasts.get(i));
        }

		return data;
	}
	
	/**
	 * Returns the temperature of the last hourly entry whose time is not after now, truncated
	 * toward zero. Falls back to currentTemp when now precedes every entry or no hourly forecast is
	 * loaded. Returns -1000 when no weekly forecast is loaded.
	 */
	public int getCurrentTemp(){
		if (weeklyForecast != null){
			if (hourlyForecasts == null){
				return (int) currentTemp;
			}
			// The hourly list must be non-empty here, since its first entry supplies the zone for
			// now.
			HourlyForecast hf = hourlyForecasts.get(0);
			DateTime now = new DateTime().withZone(hf.date.getZone());
			
			HourlyForecast ret = null;
			// Stops at the first entry later than now, so ret is the latest entry not after now.
			// With entries at 13:00, 14:00 and 15:00 and now 14:20, the 14:00 temperature is
			// returned.
			for(HourlyForecast f : hourlyForecasts){
				if (now.isBefore(f.date)){
					break;
				} else {
					ret = f;
				}
			}
			
			if (ret == null){
				return (int) currentTemp;
			} else {
				return (int) ret.temperature;
			}
			
		} else {
			return WFIConstants.kStatUnsetInt;
		}

	}
	
	public void setHourlyForecasts(JSONObject json){
		try {
			// Each element needs "time" in seconds, "icon" and "temperature"; the top-level object
			// also needs "offset".
			JSONArray data = json.getJSONObject("hourly").getJSONArray("data");
			
			List<HourlyForecast> array = new ArrayList<HourlyForecast>();
			
			DateTimeFormatter df24 = DateTimeFormat.forPattern("HH");
			DateTimeFormatter df12 = DateTimeFormat.forPattern("ha");
			
			// Needs at least two daily entries. Otherwise get throws, the catch below logs it, and
			// hourlyForecasts keeps its previous value.
			DayForecast first = this.weeklyForecast.get(0);
			DayForecast second = this.weeklyForecast.get(1);
			
			for (int i=0; i<data.length(); i++){
				JSONObject dataBlock = data.getJSONObject(i);
				
				// The cast applies before the multiplication, so fractional seconds are dropped
				// and then scaled to milliseconds as a long.
				DateTime date = new DateTime((long) dataBlock.getDouble("time") * 1000);
				// Shows each hour in the fixed UTC offset (in hours, e.g. 5.5) sent as "offset", not
				// the device zone.
				date = date.withZone(DateTimeZone.forOffsetMillis((int) (json.getDouble("offset") * 3600000)));

				String icon = dataBlock.getString("icon");
				// "ha" prints the 12-hour label with its am/pm marker, such as "3PM", and "HH"
				// prints the 24-hour "15" for the same hour.
				HourlyForecast hour = new HourlyForecast(icon, dataBlock.getDouble("temperature"), date, df12.print(date), df24.print(date));
				hour.setIconName(icon, first, second);
				
				array.add(hour); 
            }
			
			this.hourlyForecasts = array;
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void setWeeklyForecast(JSONObject json, Context ctx){
		try {
			
			DateTimeFormatter dayFormatter = DateTimeFormat.forPattern("EEEE");
			DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("EEEE, MMMM d");
			// The whole list is built first and assigned only at the end, so a missing key in any
			// element leaves the old weekly list in place.
			JSONArray data = json.getJSONObject("daily").getJSONArray("data");
			
			List<DayForecast> array = new ArrayList<DayForecast>();

			for (int i=0; i<data.length(); i++){
				JSONObject dataBlock = data.getJSONObject(i);
				
				// No zone is given here, so Joda uses the device default zone, and the day names
				// below follow the device rather than the hourly "offset".
				DateTime date = new DateTime((long) dataBlock.getDouble("time") * 1000);
				DateTime sunrise = new DateTime((long) dataBlock.getDouble("sunriseTime") * 1000);
				DateTime sunset = new DateTime((long) dataBlock.getDouble("sunsetTime") * 1000);
				
				double high = dataBlock.getDouble("temperatureMax");
				double low = dataBlock.getDouble("temperatureMin");
				
				// Two high/low strings are prebuilt: one from the raw values and one from values
				// passed through WFIStat.fahrenheitToCelsius after truncation to int.
				DayForecast day = new DayForecast(
						dataBlock.getString("icon"), 
						date, 
						dayFormatter.print(date), 
						dateFormatter.print(date), 
						high, 
						low, 
						createHighLow(low, high, ctx), 
						createHighLow(WFIStat.fahrenheitToCelsius((int)low), WFIStat.fahrenheitToCelsius((int)high), ctx),
						sunrise,
						sunset
						);
				
				array.add(day); 
            }
			
			
			this.weeklyForecast = array;
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Truncates toward zero before adding the degree sign: 72.9 gives "72°" and -0.5 gives "0°".
	 */
	public static String getFormattedTemp(double temp){
		return ((int)temp) + "\u00B0";
	}
	
	/**
	 * Colors and fonts are split by character position: the low part and the " / " separator get
	 * the gray regular style, and the high part gets the dark semibold style.
	 */
	public SpannableString createHighLow(double low, double high, Context ctx){
		String temp = ((int)low) + "\u00B0 / " + ((int)high) + "\u00B0"; //24° / 36°
		
		int lowDigits = String.valueOf((int)low).length();
		int highDigits = String.valueOf((int)high).length();
		
		int firstBreak = 0;
		// The low digits are followed by the degree sign and " / ", which is 4 characters. For 24
		// and 36, secondBreak is 6 and thirdBreak is 9, the full length. A negative low such as -5
		// counts its sign, since String.valueOf includes it.
		int secondBreak = lowDigits + 4;
		int thirdBreak = lowDigits + 4 + highDigits + 1;
		
		SpannableString highLow = new SpannableString(temp);
		highLow.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.symphony_gray)), firstBreak, secondBreak, 0);
		highLow.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.symphony_main_dark)), secondBreak, thirdBreak, 0);
		
		highLow.setSpan(new CustomTypefaceSpan(FontFactory.getInstance().getAppFont()), firstBreak, secondBreak, 0);
		highLow.setSpan(new CustomTypefaceSpan(FontFactory.getInstance().getAppFontSemibold()), secondBreak, thirdBreak, 0);
		
		return highLow;
	}
	

	
	
	/**
	 * The default color is read through the application context. Only a name that converts to
	 * icon-sun, such as "clear-day", gets the fixed hex color instead.
	 */
	public static int colorForIcon(String icon){
		int iconColor = MyApplication.getAppContext().getResources().getColor(R.color.symphony_blue);
		
		icon = convertText(icon);
		
		if(icon.equals("icon-sun")){
			iconColor = Color.parseColor("#ffcf00");
		}
		
		return iconColor;
	}
	
	public static String getTextForIcon(String icon){
		
		// Converting first lets both condition names such as "rain" and direct "icon-" names reach
		// the table below.
		icon = convertText(icon);
		
		if (icon.equals("icon-sunrise")){
			return "\ue600";
		} else if (icon.equals("icon-sun")){
			return "\ue601";
		} else if (icon.equals("icon-moon")){
			return "\ue602";
		} else if (icon.equals("icon-sun2")){
			return "\ue603";
		} else if (icon.equals("icon-windy")){
			return "\ue604";
		} else if (icon.equals("icon-wind")){
			return "\ue605";
		} else if (icon.equals("icon-snowflake")){
			return "\ue606";
		} else if (icon.equals("icon-cloudy")){
			return "\ue607";
		} else if (icon.equals("icon-cloud")){
			return "\ue608";
		} else if (icon.equals("icon-weather")){
			return "\ue609";
		} else if (icon.equals("icon-weather2")){
			return "\ue60a";
		} else if (icon.equals("icon-weather3")){
			return "\ue60b";
		} else if (icon.equals("icon-lines")){
			return "\ue60c";
		} else if (icon.equals("icon-cloud2")){
			return "\ue60d";
		} else if (icon.equals("icon-lightning")){
			return "\ue60e";
		} else if (icon.equals("icon-lightning2")){
			return "\ue60f";
		} else if (icon.equals("icon-rainy")){
			return "\ue610";
		} else if (icon.equals("icon-rainy2")){
			return "\ue611";
		} else if (icon.equals("icon-windy2")){
			return "\ue612";
		} else if (icon.equals("icon-windy3")){
			return "\ue613";
		} else if (icon.equals("icon-snowy")){
			return "\ue614";
		} else if (icon.equals("icon-snowy2")){
			return "\ue615";
		} else if (icon.equals("icon-snowy3")){
			return "\ue616";
		} else if (icon.equals("icon-weather4")){
			return "\ue617";
		} else if (icon.equals("icon-cloudy2")){
			return "\ue618";
		} else if (icon.equals("icon-cloud3")){
			return "\ue619";
		} else if (icon.equals("icon-lightning3")){
			return "\ue61a";
		} else if (icon.equals("icon-sun3")){
			return "\ue61b";
		} else if (icon.equals("icon-moon2")){
			return "\ue61c";
		} else if (icon.equals("icon-cloudy3")){
			return "\ue61d";
		} else if (icon.equals("icon-cloud4")){
			return "\ue61e";
		} else if (icon.equals("icon-cloud5")){
			return "\ue61f";
		} else if (icon.equals("icon-lightning4")){
			return "\ue620";
		} else if (icon.equals("icon-rainy3")){
			return "\ue621";
		} else if (icon.equals("icon-rainy4")){
			return "\ue622";
		} else if (icon.equals("icon-windy4")){
			return "\ue623";
		} else if (icon.equals("icon-windy5")){
			return "\ue624";
		} else if (icon.equals("icon-snowy4")){
			return "\ue625";
		} else if (icon.equals("icon-snowy5")){
			return "\ue626";
		} else if (icon.equals("icon-weather5")){
			return "\ue627";
		} else if (icon.equals("icon-cloudy4")){
			return "\ue628";
		} else if (icon.equals("icon-lightning5")){
			return "\ue629";
		} else if (icon.equals("icon-thermometer")){
			return "\ue62a";
		} else if (icon.equals("icon-compass")){
			return "\ue62b";
		} else if (icon.equals("icon-none")){
			return "\ue62c";
		} else if (icon.equals("icon-Celsius")){
			return "\ue62d";
		} else if (icon.equals("icon-Fahrenheit")){
			return "\ue62e";
		} else {
			// Any name not in the table gets the same character as icon-sunrise.
			return "\ue600";
		}
		
	}

	
	/**
	 * Maps condition names to icon names; snow and sleet share icon-snowy3. Any string containing
	 * "icon-" passes through unchanged, even one the glyph table lacks. Any other unknown name
	 * becomes icon-cloud2.
	 */
	private static String convertText(String name){
		String returnVal;
		
		if (name.equals("clear-day")){
			returnVal = "icon-sun";
		} else if (name.equals("clear-night")){
			returnVal = "icon-moon2";
		} else if (name.equals("rain")){
			returnVal = "icon-rainy2";
		} else if (name.equals("snow")){
			returnVal = "icon-snowy3";
		} else if (name.equals("sleet")){
			returnVal = "icon-snowy3";
		} else if (name.equals("wind")){
			returnVal = "icon-windy2";
		} else if (name.equals("cloudy")){
			returnVal = "icon-cloud2";
		} else if (name.equals("fog")){
			returnVal = "icon-weather3";
		} else if (name.equals("partly-cloudy-day")){
			returnVal = "icon-cloudy";
		} else if (name.equals("partly-cloudy-night")){
			returnVal = "icon-cloud4";
		} else if (name.equals("hail")){
			returnVal = "icon-weather4";
		} else if (name.equals("thunderstorm")){
			returnVal = "icon-lightning3";
		} else if (name.equals("tornado")){
			returnVal = "icon-wind";
		} else if (name.contains("icon-")){
			returnVal = name;
		} else {
			returnVal = "icon-cloud2";
		}
		
		return returnVal;
	}

}
