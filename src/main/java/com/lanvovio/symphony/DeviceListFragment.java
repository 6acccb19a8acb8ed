/*
 * Shows the account's thermostat stats as a list grouped under location headers, and lets the user
 * pick one. buildList turns the shared stats adapter's stats into a flat list of Header and
 * ListItem rows. setAdapter stores that list in data and binds it to a ListArrayAdapter, which
 * draws each row by calling the row's own getView. While resumed, the fragment listens for local
 * "AWLClient" broadcasts and runs list polling from the saved stat. A stats-changed message
 * rebuilds the whole list, and a field-change message redraws a single row. A tap saves the chosen
 * stat's AWL ID and zone to the activity's settings and closes the activity.
 */
package com.lanvovio.symphony;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.WFIUICommon;
import com.lanvovio.symphony.classes.model.WFIFault;
import com.lanvovio.symphony.views.AutoResizeTextView;
import com.lanvovio.symphony.views.SquareLayout;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends ListFragment {

    /**
     * Not read anywhere in this class.
     */
    private final static int POLL_TEMP_SECONDS = 2;
    /**
     * Set in onActivityCreated by casting getActivity(), so the host must be a SymphonyActivity.
     * Every use of settings, runOnUiThread and finish goes through this field.
     */
    private SymphonyActivity activity;
    /**
     * The rows exactly as shown, headers included, so positions here are ListView positions. The
     * adapter's getView reads this field directly, so it must stay the same list the adapter was
     * built with.
     */
    private List<Item> data;
    ListArrayAdapter adapter;
    WFIStatsAdapter statsAdapter;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onActivityCreated reads
     * statsAdapter from it.
     */
    MyApplication mApplication;
    Drawable warningDrawable;
    Drawable errorDrawable;
    int selected;
    /**
     * Loaded once in onActivityCreated and applied to header and stat row text whenever a new row
     * view is inflated.
     */
    Typeface tf;

    /**
     * Loads the typeface before setAdapter, since row views use tf when they are inflated. It then
     * scrolls to the stat saved in settings.
     */
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        activity = (SymphonyActivity)getActivity();
        statsAdapter = mApplication.statsAdapter;

        this.getView().setBackgroundColor(getResources().getColor(R.color.clear));
        tf = Typeface.createFromAsset(activity.getAssets(), "fonts/proximanova_semibold.ttf");
        setAdapter();
        scrollToSavedStat();

        errorDrawable = getResources().getDrawable(R.drawable.error);
        warningDrawable = getResources().getDrawable(R.drawable.warning);

    }

    //scrolls to the saved stat(by saveAWL and Zone)
    public void scrollToSavedStat() {
        int index = 0;
        // Finds the saved stat by AWL ID and zone. The loop then compares it against each stat row
        // in data.
        WFIStat curStat = WFIStatsAdapter.getInstance().statForAWLID(activity.settings.savedAWLID, activity.settings.savedZone);

        // index counts every row, headers included, so it is a ListView position. For data [Header
        // A, Stat1, Stat2, Header B, Stat3] with Stat3 saved, the loop stops at 4 and selects
        // position 4. If no row matches, the selection is left unchanged.
        for (Item curDataItem : this.data) {
            if (curDataItem.getViewType() == RowType.LIST_ITEM.ordinal()) {
                if (((ListItem) curDataItem).stat.equals(curStat)) {
                    if (index == 1) index = 0; //first stat row: select position 0 so its header stays visible
                    getListView().setSelection(index);
                    break;
                }
            }
            index++;
        }
    }

    @Override
    public void onPause() {
        // Polling and the receiver are both dropped while paused and restored by onResume.
        stopPolling();
        removeObserver();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        addObserver();
        startPolling();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Taken from the application singleton here so that onActivityCreated can read the stats
        // adapter from it.
        mApplication = MyApplication.getInstance();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header rows are ignored, so only stat rows can be chosen.
        if(getListView().getAdapter().getItemViewType(position) == RowType.LIST_ITEM.ordinal()) {
            Log.v("clicked on:", "" + position);
            WFIStat selectedStat = this.getStatForPos(position);
            if (selectedStat != null) {
                saveStat(selectedStat);
                // The result code is the row position in data, which counts header rows. It is not
                // an index into the stats list.
                activity.setResult(position);
                activity.finish();
            } else Log.v("stat null", "" + position);
        }
    }

    /**
     * Saves the zone and AWL ID together. These are the key that scrollToSavedStat and
     * startPolling use to find the stat again.
     */
    public void saveStat(WFIStat selectedStat) {
        activity.settings.savedZone = selectedStat.zone;
        activity.settings.savedAWLID = selectedStat.AWLID;
        activity.settings.save();
    }

    /**
     * The broadcast may arrive off the UI thread, so the list is rebuilt inside runOnUiThread. A
     * new adapter and a new data list replace the old ones, and then the view scrolls back to the
     * saved stat.
     */
    public void receivedStatsChanged() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAdapter();
                scrollToSavedStat();
                adapter.setNotifyOnChange(false);
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * The field name is passed in but not used. Any change redraws the whole row for that AWL ID
     * and zone, on the UI thread.
     */
    public void receivedAWLFieldNotification(final String awlID, final int zone, final String field) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStat(awlID, zone);
            }
        });
    }

    /*
        Register the receiver for local "AWLClient" broadcasts
    */
    private void addObserver() {
        // Unregister first so the receiver is never held twice if onResume runs again without an
        // onPause in between. Unregistering a receiver that is not registered does nothing.
        removeObserver();

        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("AWLClient"));

    }

    private void removeObserver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    // Notifications from AWLClient
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "AWLStatsChanged" rebuilds the whole list. Any other message besides
            // "AWLFieldChange" is ignored.
            final String message = intent.getStringExtra("AWLClient");
            if (message.equals("AWLStatsChanged")) {
                receivedStatsChanged();
            } else if (message.equals("AWLFieldChange")) {
                // A field change refreshes only that AWL and zone's row. zone falls back to 0 when the
                // extra is missing.
                receivedAWLFieldNotification(intent.getStringExtra("awlid"), intent.getIntExtra("zone", 0), intent.getStringExtra("field_name"));
            }
        }
    };
    //build list
    //a header row for each location followed by its stat rows
    public List<Item> buildList() {

        // The list is never empty when offline, logged out or without locations: it then holds a
        // single header with a status message. If there are locations but no stats, the list is
        // empty.
        List<Item> items = new ArrayList<Item>();

        if(MyApplication.isOnline()){
            if(statsAdapter.awlClient.isLoggedIn()){
                if(statsAdapter.account.locations.size() > 0){
                    Header currentHeader = null;

                    for(WFIStat stat : statsAdapter.stats){
                        // A new header starts whenever the location description differs from the
                        // previous stat's location. For stats at Home, Home, Office the list
                        // becomes [Header Home, item, item, Header Office, item]. A location that
                        // shows up again after a different one gets a second header.
                        if(currentHeader == null || (currentHeader != null && !currentHeader.name.equals(stat.location.description))){
                            currentHeader = new Header(stat.location.description);
                            items.add(currentHeader);
                        }

                        ListItem item = new ListItem(stat);
                        items.add(item);
                    }

                } else {
                    Item header = new Header("No Locations");
                    items.add(header);
                }

            } else {
                Item header = new Header("Not Logged in");
                items.add(header);
            }
        } else {
            Item header = new Header("Check network settings");
            items.add(header);
        }

        return items;
    }


    /**
     * Rebinds only the first visible stat row into its existing child view, then stops. Header
     * rows before it are skipped.
     */
    public void updateVisible() {
        ListView listView = getListView();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();
        for(int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
            if(listView.getAdapter().getItemViewType(i) == RowType.LIST_ITEM.ordinal()) {
                // ListView children are numbered from the first visible row. Position i therefore
                // maps to child i minus firstVisiblePosition.
                View v = listView.getChildAt(i - firstVisiblePosition);
                listView.getAdapter().getView(i, v, listView);
                break;
            }
        }
    }

    //refresh only the row of the given stat
    public void updateStat(String awlid, int zone) {
        // index is the position in data, headers included. foundIndex stays -1 when no row has
        // this AWL ID and zone.
        int index = 0;
        int foundIndex = -1;
        for(Item item : this.data) {
            if(item instanceof ListItem) {
                ListItem listItem = (ListItem)item;
                if(listItem.stat.AWLID.equals(awlid) && zone == listItem.stat.zone) {
                    // Replaces the row's stat with the adapter's current object for that key when
                    // the two are not equal. This way the redraw below shows the fresh values.
                    WFIStat stat = statsAdapter.statForAWLID(awlid, zone);
                    if(!listItem.stat.equals(stat)) {
                        listItem.stat = stat;
                    }
                    foundIndex = index;
                    break;
                }
            }
            index++;
        }

        // buildList always puts a header before any stat row, so a stat row can never be at
        // position 0. This check therefore passes exactly when a row was found.
        if(foundIndex > 0) {
            ListView listView = getListView();
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            // Off-screen rows are left alone, because ListView rebinds them from data when they
            // scroll into view. For example, with rows 3 to 8 visible and the match at 5, child 2
            // is redrawn in place.
            if(foundIndex >= firstVisiblePosition && foundIndex <= lastVisiblePosition) {
                if(listView.getAdapter().getItemViewType(foundIndex) == RowType.LIST_ITEM.ordinal()) {
                    View v = listView.getChildAt(foundIndex - firstVisiblePosition);
                    if(v != null) {
                        listView.getAdapter().getView(foundIndex, v, listView);

                        // Reads back the indoor temperature text of the redrawn row, only to log
                        // it.
                        TextView tvName = (TextView)v.findViewById(R.id.middleMain);
                        String name = tvName.getText().toString();
                        Log.v("fun", name);
                    }

                }
            }
        }
    }


    // List Adapter Nested Class
    // ===============================================================

    private class ListArrayAdapter extends ArrayAdapter<Item> {

        private LayoutInflater mInflater;

        public ListArrayAdapter(Activity context, List<Item> results) {
            super(context, R.layout.list_row, results);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, one per RowType value. This lets ListView recycle header views and
            // stat row views apart from each other.
            return RowType.values().length;
        }

        //tells if list item or header
        @Override
        public int getItemViewType(int position) {
            // Returns the RowType ordinal. ListView only passes a convertView of the same type, so
            // each Item's getView can safely cast the view's tag to its own holder class.
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reads the fragment's data rather than getItem. This is correct only because
            // setAdapter builds the adapter from that same list.
            Item curItem = data.get(position);
            return curItem.getView(mInflater, convertView);

        }

    }

    /**
     * The ordinals (LIST_ITEM 0, HEADER_ITEM 1) are used as adapter view types. They must stay
     * within 0 to getViewTypeCount()-1, so reordering or adding values changes those numbers.
     */
    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    public class ViewHolder {
    }

    public interface Item {
        public int getViewType();
        public View getView(LayoutInflater inflater, View convertView);
    }

    public class Header implements Item {
        private final String name;

        public Header(String name) {
            this.name = name;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            // A new view gets its holder stored as the tag. A recycled view reuses that holder, so
            // findViewById and setTypeface run once per inflated view.
            HeaderItemViewHolder holder;
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_row_header, null);
                holder = new HeaderItemViewHolder();
                holder.textView = (TextView) view.findViewById(R.id.textViewlocationName);
                holder.textView.setTypeface(tf);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderItemViewHolder) view.getTag();
            }

            holder.textView.setText(name);

            return view;
        }
    }

    public class ListItem implements Item {
        /**
         * Public and mutable, so updateStat can swap in the adapter's current stat object.
         */
        public WFIStat stat;

        public ListItem(WFIStat stat) {
            this.stat = stat;
        }

        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {

            ListItemViewHolder holder;
            View view;
            // Views are looked up and given the typeface only when a row is inflated. A recycled
            // row reuses the ListItemViewHolder stored in its tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_row, null);
                holder = new ListItemViewHolder();

                holder.name = (TextView) view.findViewById(R.id.topLeftTV);
                holder.mode = (AutoResizeTextView) view.findViewById(R.id.modeStatusTV);
                holder.fan = (TextView) view.findViewById(R.id.fanStatusTV);
                holder.indoorTemp = (TextView) view.findViewById(R.id.middleMain);
                holder.outdoorTemp = (TextView) view.findViewById(R.id.rightMain);
                holder.humidity = (TextView) view.findViewById(R.id.leftMain);
                holder.humidityLabel = (TextView) view.findViewById(R.id.leftDetail);
                holder.zone = (TextView) view.findViewById(R.id.topRightTV);
                holder.background = (LinearLayout) view.findViewById(R.id.background);
                holder.faultBadge = (ImageView) view.findViewById(R.id.faultButton);
                holder.leftRing = (SquareLayout) view.findViewById(R.id.left_ring);
                holder.rightRing = (SquareLayout) view.findViewById(R.id.right_ring);
                holder.middleRing = (SquareLayout) view.findViewById(R.id.middle_ring);

                TextView rightDetail = (TextView) view.findViewById(R.id.rightDetail);
                rightDetail.setTypeface(tf);
                TextView leftDetail = (TextView) view.findViewById(R.id.leftDetail);
                leftDetail.setTypeface(tf);

                holder.name.setTypeface(tf);
                holder.mode.setTypeface(tf);
                holder.fan.setTypeface(tf);
                holder.indoorTemp.setTypeface(tf);
                holder.outdoorTemp.setTypeface(tf);
                holder.humidity.setTypeface(tf);
                holder.zone.setTypeface(tf);

                view.setTag(holder);
            } else {
                view = convertView;

                holder = (ListItemViewHolder) convertView.getTag();
            }

            // Recycled rows carry the last row's state, so every property changed by any branch
            // below is set again here: fan visibility, fan colour, fault badge and texts.
            holder.name.setText(stat.name);
            holder.outdoorTemp.setText(WFIUICommon.getInstance().setOutsideTempLabelValue(stat.outsideTemp));

            // Hydro stats hide humidity and its label. The fan line is made visible again first,
            // because the no-fault branch may have hidden it on a recycled row.
            boolean isHidden = stat.isHydroStat();
            if(isHidden) {
                holder.humidity.setVisibility(View.GONE);
                holder.humidityLabel.setVisibility(View.GONE);
            } else {
                holder.humidity.setVisibility(View.VISIBLE);
                holder.humidityLabel.setVisibility(View.VISIBLE);
            }
            holder.fan.setVisibility(View.VISIBLE);

            // Live values are shown only when both firmware and thermostat are compatible. The
            // checks below then override them in order: overall incompatibility, then an
            // AWL-not-connected fault, then any other positive fault code.
            if(stat.isFirmwareCompatible() && stat.isTstatCompatible()) {
                holder.mode.setText(WFIUICommon.getInstance().setCurrentMode(stat));
                holder.fan.setText(WFIUICommon.getInstance().setCurrentFanLabel(stat));
                holder.indoorTemp.setText(WFIUICommon.getInstance().setTempLabelValue(stat.roomTemp));
                holder.humidity.setText(WFIUICommon.getInstance().setHumidityLabel(stat.humidity));

                if(!stat.isCompatible()) {
                    String description = "Thermostat Incompatible";

                    holder.fan.setText(description);
                    holder.faultBadge.setImageDrawable(getResources().getDrawable(R.drawable.error));
                    holder.humidity.setText("N/A");
                    holder.indoorTemp.setText("N/A");
                    holder.mode.setText("--");
                    holder.fan.setTextColor(getResources().getColor(R.color.symphony_red));

                } else if(stat.fault.faultCode == WFIFault.FAULT_CODE_AWL_NOT_CONNECTED) {
                    String description = "Fault: AWL Not Connected";

                    holder.fan.setText(description);
                    holder.faultBadge.setImageDrawable(getResources().getDrawable(R.drawable.error));
                    holder.humidity.setText("N/A");
                    holder.indoorTemp.setText("N/A");
                    holder.mode.setText("--");
                    holder.fan.setTextColor(getResources().getColor(R.color.symphony_dark_gray));

                } else if(stat.fault.faultCode > 0) {
                    int faultLevel;
                    if(stat.lockedOut > 0) {
                        faultLevel = 2;
                    } else {
                        faultLevel = 1;
                    }

                    Drawable fButton;
                    if(faultLevel == 1) {
                        fButton = warningDrawable;
                    } else {
                        fButton = errorDrawable;
                    }

                    String description = "Fault: " + stat.fault.shortTitle;

                    holder.fan.setText(description);
                    holder.faultBadge.setImageDrawable(fButton);
                    holder.fan.setTextColor(getResources().getColor(R.color.symphony_dark_gray));

                } else {
                    // No fault, so the badge is cleared. For a hydro stat the fan line is hidden
                    // as well.
                    holder.faultBadge.setImageDrawable(null);
                    holder.fan.setTextColor(getResources().getColor(R.color.symphony_dark_gray));
                    if(isHidden) {
                        holder.fan.setVisibility(View.GONE);
                    } else {
                        holder.fan.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                String description;
                // The message names the failed check. The thermostat check wins when both fail.
                if(!stat.isTstatCompatible()) {
                    description = "Thermostat is not Symphony compatible.";
                } else {
                    description = "Thermostat firmware is not Symphony Compatible.";
                }

                holder.faultBadge.setImageDrawable(null);
                holder.humidity.setText("N/A");
                holder.fan.setText(description);
                holder.fan.setTextColor(getResources().getColor(R.color.symphony_red));
                holder.mode.setText("--");
                holder.indoorTemp.setText("N/A");
            }

            // Zone 0 or below shows no zone text. Zone 3 shows "Zone 3".
            if(stat.zone > 0) {
                String zoneText = "Zone " + stat.zone;
                holder.zone.setText(zoneText);
            } else {
                holder.zone.setText("");
            }


            Drawable leftRing;
            Drawable middleRing;
            Drawable gradient;
            int mode = stat.currentMode;
            // Mode 2 or 3 gives the cool look, 4 to 8 the heat look, and any other value the off
            // look. For example, mode 5 uses the heat ring and gradient.
            if ((mode >= 2) && (mode <= 3))//cool
            {
                leftRing = getResources().getDrawable(R.drawable.ring_cool);
                middleRing = getResources().getDrawable(R.drawable.ring_cool);
                gradient = getResources().getDrawable(R.drawable.gradient_cool);
            }
            else if ((mode >= 4) && (mode <= 8))//heat
            {
                holder.background.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_heat));
                leftRing = getResources().getDrawable(R.drawable.ring_heat);
                gradient = getResources().getDrawable(R.drawable.gradient_heat);
                middleRing = getResources().getDrawable(R.drawable.ring_heat);

            }
            else//off
            {
                holder.background.setBackgroundDrawable( getResources().getDrawable(R.drawable.gradient_off));
                leftRing = getResources().getDrawable(R.drawable.ring_off);
                gradient = getResources().getDrawable(R.drawable.gradient_off);
                middleRing = getResources().getDrawable(R.drawable.ring_off);

            }
            // View.setBackground exists only from API 16 (Jelly Bean). Older devices use
            // setBackgroundDrawable. Both branches set the same four backgrounds, and the right
            // ring reuses the left ring's drawable.
            int current_api = Build.VERSION.SDK_INT;
            if(current_api < Build.VERSION_CODES.JELLY_BEAN)
            {
                holder.background.setBackgroundDrawable(gradient);
                holder.leftRing.setBackgroundDrawable(leftRing);
                holder.middleRing.setBackgroundDrawable(middleRing);
                holder.rightRing.setBackgroundDrawable(leftRing);
            }else{
                holder.background.setBackground(gradient);
                holder.leftRing.setBackground(leftRing);
                holder.middleRing.setBackground(middleRing);
                holder.rightRing.setBackground(leftRing);
            }

            return view;
        }


    }

    /**
     * Stores the header's text view in the tag of its view, for reuse when the view is recycled.
     */
    public class HeaderItemViewHolder extends ViewHolder {
        public TextView textView;
    }

    /**
     * Stores every view a stat row sets, so a recycled row can be refilled without calling
     * findViewById.
     */
    public class ListItemViewHolder extends ViewHolder {
        public TextView name;
        public AutoResizeTextView mode;
        public TextView fan;
        public TextView indoorTemp;
        public TextView outdoorTemp;
        public TextView humidity;
        public TextView humidityLabel;
        public TextView zone;
        public LinearLayout background;
        public ImageView faultBadge;
        public SquareLayout leftRing;
        public SquareLayout rightRing;
        public SquareLayout middleRing;

    }

    /**
     * Builds a new data list and a new adapter on each call, instead of changing the old ones. Any
     * index taken from the previous data no longer applies afterwards.
     */
    public void setAdapter()
    {
        selected = 0;
        data = buildList();

        adapter = new ListArrayAdapter(getActivity(), data);
        setListAdapter(adapter);
    }

    public void startPolling() {
        // This index is into the stats adapter's list, not a ListView position. If the saved AWL
        // ID and zone match no stat, polling is not started.
        int index = WFIStatsAdapter.getInstance().indexForStatWithAWL(activity.settings.savedAWLID, activity.settings.savedZone);
        if (index > -1) {
            //start polling at saved stats index
            WFIPollManager.getInstance().startListPolling(index);
        }

    }

    public void stopPolling() {
        WFIPollManager.getInstance().stopListPolling();
    }

    public String getAWLZoneKeyForStat(WFIStat stat) {
        // Joins AWL ID and zone with a hyphen, so AWL "X" zone 2 gives "X-2".
        return stat.AWLID + "-" + stat.zone;
    }

    //Gets the index of a stat from the stat list from passed in its index from data
    public int getIndexFromStats(int i) {
        int statIndex = -1;

        if (data.get(i).getViewType() == RowType.LIST_ITEM.ordinal()) {
            WFIStat selectedStat = ((ListItem)data.get(i)).stat;
            for (int j = 0; j < (statsAdapter.stats.size()); j++) {
                if (selectedStat.equals(statsAdapter.stats.get(j))) {
                    statIndex = j;
                    break;
                }
            }
        }
        return statIndex;
    }

    /**
     * Casts without checking the row type, so position i must be a stat row. onListItemClick
     * checks this before it calls here.
     */
    public WFIStat getStatForPos(int i) {
        return ((ListItem)data.get(i)).stat;
    }

}
