/*
 * Shows the weather for one entry of the host activity's stats list as a scrolling list: a
 * location header, current conditions, a horizontal strip of hourly forecasts, one row per later
 * day, and an attribution footer. refresh reads the entry's cached forecast, finds where "now"
 * falls in the hourly data, and either builds the rows or asks the stats adapter to fetch fresh
 * weather. A local "weather-received" broadcast calls refresh again once the fetch completes.
 * refresh and gettList share the fields stat, weatherForecast and hourlyOffset, so refresh must
 * set them before setAdapter runs. Each row kind is an Item that inflates and binds its own view
 * through a holder kept in the view's tag.
 */
package com.lanvovio.symphony;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.model.DayForecast;
import com.lanvovio.symphony.classes.model.HourlyForecast;
import com.lanvovio.symphony.classes.model.WeatherForecast;

import it.sephiroth.android.library.widget.HListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class WeatherFragment extends ListFragment {

    private SymphonyActivity activity;
    private List<Item> data;
    int selected;
    /**
     * Position in activity.statsAdapter.stats. It is set only by init, and refresh looks the stat
     * up again by this index on every call.
     */
    int statIndex;

    private WFIStat stat;

    SimpleDateFormat df;

    ListArrayAdapter adapter;
    /**
     * Copied from the stat's location by refresh and kept across calls. If a later refresh finds
     * no weather on the stat, this earlier copy is what gets shown.
     */
    private WeatherForecast weatherForecast;
    ProgressDialog progress;

    String timeFormat;
    /**
     * Index of the first hourly entry that starts after the current time. It equals the entry
     * count when none does, and gettList uses it to choose the current conditions and trim the
     * hourly strip.
     */
    int hourlyOffset = 0;

    /**
     * Any "weather-received" broadcast rebuilds the list through refresh. This is how a fetch
     * started by fetchWeather ends up on screen.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * The stat index is stored directly on the new instance, and refresh reads it once the
     * fragment is attached.
     */
    static WeatherFragment init(int val) {
        WeatherFragment frag = new WeatherFragment();
        frag.statIndex = val;
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a SymphonyActivity, or the cast throws. The field has to be set before
        // addObserver, which needs a context for LocalBroadcastManager.
        this.activity = (SymphonyActivity)activity;

        addObserver();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onPause unregistered the receiver, so it is registered again before refresh may start a
        // fetch.
        addObserver();
        refresh();
    }

    @Override
    public void onPause() {
        // The receiver is registered again through onStart, onAttach or fetchWeather.
        removeObserver();
        super.onPause();
    }

    private void addObserver(){
        // Removing first keeps the receiver registered at most once, even though onAttach, onStart
        // and fetchWeather all call this. A second registration of the same receiver would deliver
        // each broadcast twice.
        removeObserver();
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mMessageReceiver, new IntentFilter("weather-received"));
    }

    private void removeObserver(){
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                mMessageReceiver);
    }

    private void refresh(){
        // Plain list lookup: an index outside the stats list throws instead of yielding null.
        stat = activity.statsAdapter.stats.get(statIndex);

        if(stat != null && stat.location.weather != null){
            weatherForecast = stat.location.weather;
            // Both times start at the current instant. If no hourly entry lies ahead, then stays
            // equal to now, and the offset test below still flags the data as stale.
            DateTime now = new DateTime();
            DateTime then = new DateTime();
            hourlyOffset = weatherForecast.hourlyForecasts.size();
            for (int x = 0; x < weatherForecast.hourlyForecasts.size(); x++) {
                HourlyForecast hf = weatherForecast.hourlyForecasts.get(x);
                // Moves now into the entry's zone so that isBefore compares instants shown in the
                // forecast's own zone.
                now = now.withZone(hf.date.getZone());
                // Takes the first hourly entry that starts strictly after the current time.
                // Entries at 13:00, 14:00 and 15:00 with the time at 14:20 give hourlyOffset 2. If
                // no entry lies ahead, hourlyOffset stays at the entry count.
                if(now.isBefore(hf.date)){
                    hourlyOffset = x;
                    then = hf.date;
                    break;
                }
            }

            // Puts then into the same zone as now so that areDatesSame compares calendar days in
            // one zone. For example, 23:30 and 00:30 on the next day differ.
            then = then.withZone(now.getZone());
            // The cached forecast counts as stale when the next hour is more than 24 entries
            // ahead, when no hour lies ahead, or when it falls on a different day. A stale
            // forecast triggers a network refetch, and the broadcast that follows calls refresh
            // again.
            if(hourlyOffset > 24 || !areDatesSame(now, then) || hourlyOffset >= weatherForecast.hourlyForecasts.size()){
                //old data, refetch
                fetchWeather();
            }
            else{
                setAdapter();
            }

            return;
        }

        // Reached when the stat or its location's weather is null. A non-null stat with no new
        // weather still shows the forecast kept from an earlier refresh, and only fetches when
        // none was ever kept.
        stat = activity.statsAdapter.stats.get(statIndex);

        if(stat == null){
            WFILog.addRemoteLogWithMessage("Weather stat null", "Error");
        }
        else if(weatherForecast == null){
            WFILog.addRemoteLogWithMessage("Weather location null", "Error");
            fetchWeather();
        }
        else
        {
            setAdapter();
        }
    }

    public void fetchWeather(){
        // The receiver is registered before the request, so the result broadcast reaches refresh
        // even if onPause had removed it.
        addObserver();
        activity.statsAdapter.requestOutdoorAirFromInternet();
    }

    public void setAdapter(){
        // Builds a new row list and adapter each time. ListArrayAdapter.getView reads the data
        // field, so data and the adapter's list must be the same list.
        selected = 0;
        data = gettList();
        adapter = new ListArrayAdapter(getActivity(), data);
        setListAdapter(adapter);
    }

    public List<Item> gettList(){
        List<Item> items = new ArrayList<Item>();

        items.add(new Header(stat.location.description, stat.location.getFormattedLocation()));

        // The first weekly entry is treated as today, so weeklyForecast must be non-empty here.
        DayForecast today = weatherForecast.weeklyForecast.get(0);


        // The stat's temperature is taken as Fahrenheit and converted only when the setting asks
        // for Celsius.
        int temp = stat.getOutsideTemp();
        if(!activity.settings.fahrenheit){
           temp = WFIStat.fahrenheitToCelsius(temp);
        }

        // Selects the hour already in progress, one before the next hour, clamped at 0. With
        // entries at 13:00, 14:00 and 15:00 at 14:20, hourlyOffset is 2 and entry 1 (14:00) is
        // used. The hourly list must not be empty.
        int offset = hourlyOffset - 1 < 0 ? 0:hourlyOffset - 1;
        HourlyForecast hf = weatherForecast.hourlyForecasts.get(offset);

        // With hourlyOffset 0 no hourly entry has started yet, so the forecast-wide icon and color
        // are used instead of entry 0.
        String icon = hourlyOffset > 0 ? hf.iconName : weatherForecast.icon;
        int iconColor = hourlyOffset > 0 ? hf.iconColor : weatherForecast.iconColor;
        items.add((new CurrentItem(icon , today.getHighLow(activity.settings.fahrenheit), WeatherForecast.getFormattedTemp(temp), iconColor)));
        items.add(new HourlyItem(weatherForecast.getHourlyForecastsWithOffset(hourlyOffset)));

        // Starts at 1 because entry 0 is already shown in the current-conditions row.
        for (int i=1; i < weatherForecast.weeklyForecast.size(); i++){
            DayForecast day = weatherForecast.weeklyForecast.get(i);

            // Tablets get the full date string for each day, and other devices get the day string.
            String s = activity.isTabletDevice() ? day.dateString : day.dayString;

            items.add((new DayItem(day.iconName ,s ,day.getHighLow(activity.settings.fahrenheit), day.iconColor)));
        }

        items.add(new Footer());

        return items;
    }

    /**
     * Compares the day-of-year and year values, so 31 Dec and 1 Jan differ even when they are an
     * hour apart. Each DateTime is read in its own zone, which is why refresh aligns the zones
     * first.
     */
    private boolean areDatesSame(DateTime dateOne, DateTime dateTwo) {
        return dateOne.dayOfYear().equals( dateTwo.dayOfYear() ) && dateOne.year().equals( dateTwo.year() );
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only the footer reacts to taps. It opens the weather data provider's site in a browser.
        Item item = adapter.getItem(position);

        if(item instanceof Footer){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://darksky.net/"));
            startActivity(browserIntent);
        }
    }


    /**
     * Hosts the outer list. One view type per RowType lets ListView recycle views only between
     * rows of the same kind, which is what makes the getTag casts in each Item.getView hold.
     */
    private class ListArrayAdapter extends ArrayAdapter<Item> {

        private LayoutInflater mInflater;

        public ListArrayAdapter(Activity context, List<Item> results) {
            super(context, R.layout.debug_log_item_row, results);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // Each Item returns its RowType ordinal, which always lies below getViewTypeCount.
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the fragment's data field instead of the adapter's own list. setAdapter
            // assigns both from the same list, so positions match.
            return data.get(position).getView(mInflater, convertView);
        }
    }

    /**
     * Feeds the horizontal strip inside the hourly row, one column per HourlyForecast, using its
     * own list for count and items.
     */
    private class HourlyAdapter extends ArrayAdapter{

        private LayoutInflater inflater;
        private SymphonyActivity context;
        private List<HourlyForecast> data;

        public HourlyAdapter(Activity context, List<HourlyForecast> results) {
            super(context, R.layout.weather_column, results);
            inflater = LayoutInflater.from(context);
            this.context = (SymphonyActivity)context;
            this.data = results;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HourlyForecast item = (HourlyForecast) getItem(position);
            ViewHolder viewHolder = null;

            View rowView = convertView;

            if(rowView == null){
                rowView = inflater.inflate(R.layout.weather_column, null);

                //configure view holder
                viewHolder = new ViewHolder();
                viewHolder.iconView = (TextView)rowView.findViewById(R.id.iconView);
                viewHolder.tempView = (TextView)rowView.findViewById(R.id.tempView);
                viewHolder.timeView = (TextView)rowView.findViewById(R.id.timeView);

                // Both typefaces are loaded from assets only when a new column is inflated, not
                // when a recycled one is rebound.
                Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/proximanova_semibold.ttf");
                Typeface icomoon = Typeface.createFromAsset(activity.getAssets(), "fonts/meteocons-webfont.ttf");

                viewHolder.iconView.setTypeface(icomoon);
                viewHolder.tempView.setTypeface(tf);
                viewHolder.timeView.setTypeface(tf);

                rowView.setEnabled(false);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // The forecast temperature is truncated toward zero as Fahrenheit, then converted if
            // needed. For example, 72.9 becomes 72 before conversion.
            int temp = (int)item.temperature;
            if(!activity.settings.fahrenheit){
                temp = WFIStat.fahrenheitToCelsius(temp);
            }

            String formatted = WeatherForecast.getFormattedTemp(temp);
            viewHolder.iconView.setText(item.iconName);
            viewHolder.iconView.setTextColor(item.iconColor);
            viewHolder.tempView.setText(formatted);
            // The hour label follows the activity's 24-hour setting, choosing between the entry's
            // hour24 and hour12 strings.
            viewHolder.timeView.setText(activity.is24HourFormat() ? item.hour24 : item.hour12);

            return rowView;
        }

        public class ViewHolder{
            public TextView iconView;
            public TextView tempView;
            public TextView timeView;
        }
    }

    /**
     * Holders are inner classes, so each instance is made through an enclosing instance, as in new
     * ViewHolder().new HeaderItemViewHolder().
     */
    public class ViewHolder{
        public TextView textView;

        public class HeaderItemViewHolder extends ViewHolder{
            public TextView locationView;
            public TextView cityView;
        }

        public class CurrentItemViewHolder extends ViewHolder{
            public TextView iconView;
            public TextView todayView;
            public TextView highLowView;
            public TextView currentTempView;
        }

        public class DayItemViewHolder extends ViewHolder{
            public TextView iconView;
            public TextView dayView;
            public TextView highLowView;
        }

        public class HourlyItemViewHolder extends ViewHolder{
            public HListView listView;
        }

        public class FooterItemViewHolder extends ViewHolder{
            public TextView textView;
        }
    }

    /**
     * The ordinals double as ListView view-type ids, so there are five view types. Adding a kind
     * here also raises getViewTypeCount.
     */
    public enum RowType {
        HEADER_ITEM,
        FOOTER_ITEM,
        CURRENT_ITEM,
        DAY_ITEM,
        HOURLY_ITEM,
    }

    /**
     * getViewType must return a RowType ordinal. getView may assume that a non-null convertView
     * was produced by an item of the same type.
     */
    public interface Item{
        public int getViewType();
        public View getView(LayoutInflater inflater, View convertView);
    }

    public class Header implements Item {
        private final String location;
        private final String city;

        public Header(String location, String city){
            this.city = city;
            this.location = location;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            ViewHolder.HeaderItemViewHolder viewHolder;
            View rowView = convertView;

            if(rowView == null){
                rowView = inflater.inflate(R.layout.weather_header_row, null);
                viewHolder = new ViewHolder().new HeaderItemViewHolder();
                viewHolder.locationView = (TextView)rowView.findViewById(R.id.locationView);
                viewHolder.cityView = (TextView)rowView.findViewById(R.id.cityView);

                Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/proximanova_semibold.ttf");
                viewHolder.locationView.setTypeface(tf);
                viewHolder.cityView.setTypeface(tf);

                rowView.setTag(viewHolder);
            } else {
                // Safe to cast because convertView only comes from another header row.
                viewHolder = (ViewHolder.HeaderItemViewHolder) convertView.getTag();
            }

            viewHolder.locationView.setText(location);
            viewHolder.cityView.setText(city);

            return rowView;
        }
    }

    /**
     * The today row, showing the current-hour icon and color, today's high and low, and the
     * current temperature.
     */
    public class CurrentItem implements Item {
        private final String iconName;
        private final SpannableString highLow;
        private final String currentTemp;
        private final int color;

        public CurrentItem(String icon, SpannableString highLow, String currentTemp, int color){
            this.iconName = icon;
            this.highLow = highLow;
            this.currentTemp = currentTemp;
            this.color = color;
        }

        @Override
        public int getViewType() {
            return RowType.CURRENT_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            ViewHolder.CurrentItemViewHolder viewHolder;
            View rowView = convertView;

            if(rowView == null){
                rowView = inflater.inflate(R.layout.weather_current_row, null);
                viewHolder = new ViewHolder().new CurrentItemViewHolder();
                viewHolder.iconView = (TextView)rowView.findViewById(R.id.iconView);
                viewHolder.todayView = (TextView)rowView.findViewById(R.id.todayView);
                viewHolder.highLowView = (TextView)rowView.findViewById(R.id.highLowView);
                viewHolder.currentTempView = (TextView)rowView.findViewById(R.id.currentTempView);

                Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/proximanova_semibold.ttf");
                Typeface icomoon = Typeface.createFromAsset(activity.getAssets(), "fonts/meteocons-webfont.ttf");

                viewHolder.iconView.setTypeface(icomoon);
                viewHolder.todayView.setTypeface(tf);
                viewHolder.highLowView.setTypeface(tf);
                viewHolder.currentTempView.setTypeface(tf);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder.CurrentItemViewHolder) convertView.getTag();
            }

            viewHolder.iconView.setText(iconName);
            viewHolder.highLowView.setText(highLow);
            viewHolder.currentTempView.setText(currentTemp);
            viewHolder.iconView.setTextColor(color);

            return rowView;
        }
    }

    public class DayItem implements Item {
        private final String icon;
        private final String day;
        private final SpannableString highLow;
        private final int color;

        public DayItem(String icon, String day, SpannableString highLow, int color){
            this.day = day;
            this.highLow = highLow;
            this.icon = icon;
            this.color = color;
        }

        @Override
        public int getViewType() {
            return RowType.DAY_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            ViewHolder.DayItemViewHolder viewHolder;
            View rowView = convertView;

            if(rowView == null){
                rowView = inflater.inflate(R.layout.weather_day_row, null);

                //configure view holder
                viewHolder = new ViewHolder().new DayItemViewHolder();
                viewHolder.iconView = (TextView)rowView.findViewById(R.id.iconView);
                viewHolder.dayView = (TextView)rowView.findViewById(R.id.dayView);
                viewHolder.highLowView = (TextView)rowView.findViewById(R.id.highLowView);

                Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/proximanova_semibold.ttf");
                Typeface icomoon = Typeface.createFromAsset(activity.getAssets(), "fonts/meteocons-webfont.ttf");

                // Only the icon and day text get custom fonts, and the high/low text keeps the
                // layout's font.
                viewHolder.iconView.setTypeface(icomoon);
                viewHolder.dayView.setTypeface(tf);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder.DayItemViewHolder) convertView.getTag();
            }

            viewHolder.iconView.setText(icon);
            viewHolder.iconView.setTextColor(color);
            viewHolder.highLowView.setText(highLow);
            viewHolder.dayView.setText(day);

            return rowView;
        }
    }

    /**
     * Holds an HourlyAdapter built when gettList creates the item, over the hourly entries from
     * hourlyOffset on.
     */
    public class HourlyItem implements Item {

        private final HourlyAdapter adapter;

        public HourlyItem(List<HourlyForecast> hourlyForecasts){
            adapter = new HourlyAdapter(activity, hourlyForecasts);
        }

        @Override
        public int getViewType() {
            return RowType.HOURLY_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {

            ViewHolder.HourlyItemViewHolder viewHolder;
            View rowView = convertView;

            if(rowView == null){
                rowView = inflater.inflate(R.layout.weather_hourly_row, null);

                //configure view holder
                viewHolder = new ViewHolder().new HourlyItemViewHolder();
                viewHolder.listView = (HListView)rowView.findViewById(R.id.hourlyListView);
                // The strip receives this item's adapter only when the row is first inflated. A
                // recycled row is returned without rebinding.
                viewHolder.listView.setAdapter(adapter);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder.HourlyItemViewHolder) convertView.getTag();
            }

            return rowView;
        }
    }

    /**
     * The last row of the list, with fixed attribution text. Tapping it is handled in
     * onListItemClick.
     */
    public class Footer implements Item {

        public Footer(){
        }

        @Override
        public int getViewType() {
            return RowType.FOOTER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            ViewHolder.FooterItemViewHolder viewHolder;
            View rowView = convertView;

            if(rowView == null){
                rowView = inflater.inflate(R.layout.weather_footer_row, null);
                viewHolder = new ViewHolder().new FooterItemViewHolder();
                viewHolder.textView = (TextView)rowView.findViewById(R.id.textView);

                Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/proximanova_semibold.ttf");
                viewHolder.textView.setTypeface(tf);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder.FooterItemViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText("Data provided by Darksky.net");

            return rowView;
        }
    }
}
