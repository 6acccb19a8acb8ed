/*
 * Shows a grid of per-component power readings for the stat picked by the "awlid" extra, plus a
 * tile that fetches graph data and then opens the graph screen. onCreate resolves the stat and
 * builds the item list. onResume registers a local broadcast receiver and starts energy polling
 * for that stat, and onPause undoes both. When a broadcast reports a changed field of this stat
 * that matches an item's key, the grid redraws, and each EnergyItem re-reads its wattage from the
 * shared stat while binding. Header and EnergyItem use RowType ordinals as view types, so the
 * adapter can recycle two row layouts.
 */
package com.lanvovio.symphony;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvovio.symphony.classes.IO.WFIEnergyGraphClient;
import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.views.WFIAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CurrentEnergyActivity extends SymphonyActivity {

    /**
     * These titles are both display text and lookup keys: EnergyItem.getView picks the stat field
     * by comparing its title to them, and the click handler finds the graph tile by its title
     * text.
     */
    public static final String CURRENT_ENERGY_USE = "Current Energy Use";
    public static final String COMPRESSOR = "Compressor";
    public static final String FAN = "Fan Motor";
    public static final String LOAD = "Load Pump";
    public static final String AUX = "Auxiliary Electric Heat";
    public static final String LOOP = "Loop Pump";
    public static final String TOTAL = "Total Energy";
    public static final String GRAPH = "View Graph";
    /**
     * Shared by every row and by the graph request. Rows read its power fields each time they
     * bind, so a redraw shows whatever values it holds at that moment.
     */
    public WFIStat stat;

    GridView gridView;
    /**
     * Holds the same list the adapter was given. The click listener and the field-change handler
     * index into it, so positions here match grid positions, header included.
     */
    List<Item> items;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked only when the portrait_only boolean resource is true.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_current_energy);

        gridView = (GridView)findViewById(R.id.gridView);
        Intent prevIntent = getIntent();
        String awlid = prevIntent.getStringExtra("awlid");
        int zone = prevIntent.getIntExtra("zone", 0);
        // This must run before setupAdatper and setTitle, because both read stat.
        stat = statsAdapter.statForAWLID(awlid);
        setupAdatper();

        setTitle(stat.name);
        showBackButton();
        actionBar.setIcon(null);
        setStatusBarColor(getResources().getColor(R.color.symphony_main));

    }

    @Override
    public void onPause() {
        // Together with onResume, this keeps the receiver and energy polling active only while the
        // screen is in the foreground.
        removeObserver();
        WFIPollManager.getInstance().stopEnergyPolling();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // addObserver unregisters first, so repeated resumes never leave two registrations of the
        // receiver.
        addObserver();
        WFIPollManager.getInstance().startEnergyPollingForStat(stat);
    }

    /**
     * Both the back key and the action bar home item route here, and both just finish the
     * activity.
     */
    private void close() {
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;
        int id = item.getItemId();
        switch(id) {

            case android.R.id.home:
                close();
                ret = true;
                break;



            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }

        return ret;
    }

    /**
     * Adds a header row only on phones, so on a phone every energy tile's position is one higher
     * than on a tablet. Clicks stay correct either way because they index the same list.
     */
    private void setupAdatper() {

        List<Item> list = new ArrayList<Item>();

        if(!isTabletDevice()) {
            list.add(new Header(CURRENT_ENERGY_USE));
        }

        list.add(new EnergyItem(COMPRESSOR, R.drawable.compressor, "compressorpower"));
        // Hydro stats label the second tile "Load Pump" instead of "Fan Motor". Either label uses
        // the "fanpower" key and reads fanPower when bound.
        list.add(new EnergyItem(stat.isHydroStat() ? LOAD : FAN, R.drawable.fan, "fanpower"));
        list.add(new EnergyItem(AUX, R.drawable.aux_heat, "auxpower"));
        list.add(new EnergyItem(LOOP, R.drawable.loop_pump, "looppumppower"));
        list.add(new EnergyItem(TOTAL, R.drawable.energy, "totalunitpower"));
        // The graph tile has an empty key and no matching power field, so its wattage stays -1 and
        // it shows no reading. It is the only tile that reacts to a click.
        list.add(new EnergyItem(GRAPH, R.drawable.bars, ""));

        gridView.setAdapter(new EnergyAdapter(this, list));

        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // items is assigned at the end of setupAdatper, before any click can be delivered,
                // so it is set by the time this runs.
                Item i = items.get(position);
                if (i instanceof EnergyItem) {
                    EnergyItem e = (EnergyItem) i;
                    // The graph tile is recognised by its title containing "graph",
                    // case-insensitively, which matches GRAPH.
                    if (e.title.toLowerCase().contains("graph")) {
                        showProgressDialog();
                        // Graph data is fetched before navigating. The progress dialog covers the
                        // request and is dismissed first in the callback, on success or failure.
                        WFIEnergyGraphClient.getEnergyGraphForAWL(stat.AWLID, 3, statsAdapter, new WFIEnergyGraphClient.WFIEnergyGraphClientCallback() {
                            @Override
                            public void callback(boolean success, String msg, JSONObject data) {
                                dismissProgress();
                                if (success) {
                                    // Only a successful fetch opens the graph screen, passing this
                                    // stat's AWLID and zone.
                                    Intent intent = new Intent(CurrentEnergyActivity.this, EnergyGraphActivity.class);
                                    intent.putExtra("awlid", stat.AWLID);
                                    intent.putExtra("zone", stat.zone);
                                    startActivity(intent);
                                }
                                else {
                                    // On failure the callback's message is shown in an alert, and
                                    // the user stays on this screen.
                                    WFIAlertDialog.showAlert(CurrentEnergyActivity.this, "Energy Graph Error", msg);
                                }
                            }
                        });
                    }
                }
            }
        });

        items = list;
    }

    private void addObserver() {

        removeObserver();

        // Only local broadcasts whose action is "AWLClient" reach this receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                new IntentFilter("AWLClient"));
    }

    private void removeObserver() {

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "AWLClient" extra names the event. Only "AWLFieldChange" is acted on, and any
            // other value is ignored.
            String msg = intent.getStringExtra("AWLClient");
            if(msg.equals("AWLFieldChange")) {
                receivedAWLFieldNotification(intent.getStringExtra("awlid"),
                        intent.getIntExtra("zone", 0),
                        intent.getStringExtra("field_name"));
            }
        }
    };

    /**
     * Redraws only for this stat and only for a field that some tile displays. Example: awl equal
     * to stat.AWLID with fieldName "auxpower" matches the aux tile's key and causes a redraw. A
     * field that matches no key changes nothing.
     */
    public void receivedAWLFieldNotification(String awl, int zone, String fieldName) {

        if (awl.equals(stat.AWLID)) {

            for(Item i: items) {
                if(i instanceof EnergyItem) {
                    EnergyItem e = (EnergyItem) i;
                    if(fieldName.equals(e.key)) {
                        // invalidateViews rebinds all visible rows, so one match is enough. The
                        // break skips the rest of the scan.
                        gridView.invalidateViews();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Each row supplies its own view type for recycling and binds its own view, which lets the
     * adapter stay generic.
     */
    public interface Item
    {
        public int getViewType();
        public View getView(LayoutInflater inflater, View convertView, int position);
    }

    /**
     * The ordinals 0 and 1 serve as view type ids, and the adapter reports values().length as the
     * view type count.
     */
    public enum RowType {
        HEADER_ITEM, ENERGY_ITEM
    }

    public class EnergyItem implements Item {
        String title;
        int image;
        String key;

        /**
         * -1 means no reading. The bind step shows "-- W" until a non-negative value is assigned.
         */
        int wattage = -1;

        public EnergyItem(String t, int i, String k) {
            title = t;
            image = i;
            key = k;
        }

        @Override
        public int getViewType() {
            return RowType.ENERGY_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, int position) {
            View rowView = convertView;
            ViewHolder.EnergyItemViewHolder viewHolder;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.energy_item, null);
                // configure view holder
                viewHolder = new ViewHolder().new EnergyItemViewHolder();

                // The typeface is loaded from assets only when a new row is inflated. Recycled
                // rows keep the styling already applied to their views.
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/proximanova_semibold.ttf");

                viewHolder.iconView = (ImageView) rowView.findViewById(R.id.iconView);
                viewHolder.energyView = (TextView) rowView.findViewById(R.id.energyView);
                viewHolder.titleView = (TextView) rowView.findViewById(R.id.titleView);

                viewHolder.energyView.setTypeface(tf);
                viewHolder.titleView.setTypeface(tf);

                viewHolder.energyView.setTextSize(17f);
                viewHolder.titleView.setTextSize(19f);

                viewHolder.energyView.setTextColor(getResources().getColor(R.color.symphony_gray));
                viewHolder.titleView.setTextColor(getResources().getColor(R.color.symphony_main_dark));


                rowView.setTag(viewHolder);
            }
            else {
                // Because the adapter reports separate view types, a recycled view reaching this
                // branch was inflated by an EnergyItem, and its tag is an EnergyItemViewHolder.
                viewHolder = (ViewHolder.EnergyItemViewHolder)convertView.getTag();
            }

            // The stat field is chosen by title. Example: "Loop Pump" reads stat.loopPower. "View
            // Graph" matches no branch, so its wattage stays -1.
            if(title.equals(COMPRESSOR)) {
                wattage = stat.compressorPower;
            }
            else if(title.equals(FAN) || title.equals(LOAD)) {
                wattage = stat.fanPower;
            }
            else if(title.equals(AUX)) {
                wattage = stat.auxPower;
            }
            else if(title.equals(LOOP)) {
                wattage = stat.loopPower;
            }
            else if(title.equals(TOTAL)) {
                wattage = stat.totalUnitPower;
            }

            // Display rules: the graph tile shows nothing, an offline stat shows "N/A" whatever
            // the wattage, a value of 0 or more shows as e.g. 1250 → "1250 W", and a negative
            // value keeps "-- W".
            String energyString = "-- W";

            if(title.toLowerCase().contains("graph")) {
                energyString = "";
            }
            else {
                if(stat.isOffline()) {
                    energyString = "N/A";
                }
                else if(wattage > -1) {
                    energyString = String.format("%d W", wattage);
                }
            }

            viewHolder.titleView.setText(title);
            viewHolder.energyView.setText(energyString);
            viewHolder.iconView.setImageDrawable(getResources().getDrawable(image));

            return rowView;
        }
    }

    public class Header implements Item {
        private final String title;

        public Header(String name) {
            this.title = name;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView, int position) {
            View rowView = convertView;
            ViewHolder.HeaderItemViewHolder viewHolder;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.energy_header, null);
                // configure view holder
                viewHolder = new ViewHolder().new HeaderItemViewHolder();
                viewHolder.titleView = (TextView) rowView.findViewById(R.id.titleView);

                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/proximanova_semibold.ttf");
                viewHolder.titleView.setTypeface(tf);

                viewHolder.titleView.setTextSize(21f);

                rowView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder.HeaderItemViewHolder)convertView.getTag();
            }
            // The title is set on every bind, because a recycled header view may have shown
            // another title.
            viewHolder.titleView.setText(title);
            return rowView;
        }
    }

    /**
     * Delegates view type and row binding to each Item, so this adapter only maps positions to
     * items.
     */
    public class EnergyAdapter extends ArrayAdapter<Item> {

        private LayoutInflater mInflater;
        private CurrentEnergyActivity mContext;
        public List<Item> itemList;

        public EnergyAdapter(Activity context, List<Item> items) {
            // The layout id passed to the superclass is not used for rows, because getView is
            // overridden to let each Item inflate its own layout.
            super(context, R.layout.debug_log_item_row, items);
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            // This cast requires the adapter to be created from a CurrentEnergyActivity.
            mContext = (CurrentEnergyActivity) context;
            itemList = items;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so items have no distinct ids.
            return 0;
        }

        /**
         * Returns the position of the first EnergyItem whose title matches exactly, or -1. Headers
         * are skipped but still count as positions: on a phone, "Compressor" gives 1 because the
         * header sits at 0.
         */
        public int getIndexOfTitle(String title) {

            for(int x=0; x<itemList.size(); x++) {
                Item i = itemList.get(x);
                if(i instanceof EnergyItem) {
                    EnergyItem e = (EnergyItem) i;
                    if(e.title.equals(title)) {
                        return x;
                    }
                }
            }
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            // This count must cover every value that getViewType returns, here the ordinals 0 and
            // 1.
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(mInflater, convertView, position);
        }
    }

    /**
     * The nested holders extend ViewHolder to inherit titleView. Because they are inner classes,
     * building one needs an enclosing ViewHolder, hence new ViewHolder().new ….
     */
    public class ViewHolder {
        public TextView titleView;
        public class HeaderItemViewHolder extends ViewHolder {

        }
        public class EnergyItemViewHolder extends ViewHolder {
            public ImageView iconView;
            public TextView energyView;
        }
    }
}
