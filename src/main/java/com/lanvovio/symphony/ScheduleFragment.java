/*
 * Shows and drives the schedule screen for one stat: a list whose first row picks the schedule
 * mode, whose second row shows today's date, and whose other rows name day groups and weekdays.
 * Tapping a day row while a scheduled mode is chosen starts a worker thread that keeps asking the
 * AWL client, or the demo simulator, for that day's schedule, and stores each request ID in the
 * shared WFIPollManager. A local broadcast receiver, registered in onResume and removed in
 * onPause, compares reply IDs with that stored ID. A match stops the worker and opens
 * ScheduleDayActivity, and four unanswered sends show a timeout dialog instead. The host activity
 * must be a ScheduleActivity, which holds the mode and stat index that rows and requests read.
 */
package com.lanvovio.symphony;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatScheduleDay;
import com.lanvovio.symphony.classes.StatsData.WFIStatScheduleEvent;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.WFIConstants;
import com.lanvovio.symphony.classes.WFIUICommon;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ScheduleFragment extends ListFragment {

	/**
	 * Row kinds. Each Item returns one ordinal as its view type, and the adapter reports the
	 * number of values as its view type count, so every ordinal stays below that count.
	 */
	public enum RowType
    {
        LIST_ITEM, HEADER_ITEM, RADIO_ITEM
    }

    /**
     * Static, so it is shared by all instances. It is read only when a ListItem is built from a
     * schedule day, so a change affects only rows built later by setAdapter. While false, day rows
     * carry no events and their event area is hidden.
     */
    static Boolean showDetails = false;

    /**
     * Rows in display order as built by sortList. The adapter wraps this same list, and getView
     * reads from it by position.
     */
    private List<Item> data;

    /**
     * The host activity, cast once in onActivityCreated. It supplies the stat index, the selected
     * schedule mode, the progress dialog and the AWL client.
     */
    ScheduleActivity context;

    /**
     * The open timeout dialog, or null. createTimeoutDialog shows a new one only while this is
     * null.
     */
    Dialog currentDialog;

    ListArrayAdapter adapter;

    /**
     * Worker that resends schedule requests. Each new request stops the previous worker before
     * replacing it.
     */
    Thread requestThread;

    WFIStat stat;

    /**
     * Loop flag for the worker. It is set true just before start and cleared by stopRequestThread.
     */
    boolean runThread;

    /**
     * List position of the last day row tapped, read on the UI thread when a matching reply
     * arrives and also sent as the dayInt extra. Because it is a position, tapping Weekdays
     * (position 3) sends dayInt 3, not the day number 1.
     */
    int selectedRow = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        context = (ScheduleActivity)getActivity();
        // Picks this screen's stat from the shared stats list by the index the activity carries.
        // setAdapter reads that stat's schedule, so this must run first.
        stat = WFIStatsAdapter.getInstance().stats.get(context.index);

        setAdapter();
    }

    public void setAdapter()
    {
        // Rebuilds the rows from the stat's current schedule and installs a new adapter in place
        // of the old one.
        data = sortList(stat.schedule);

        adapter = new ListArrayAdapter(getActivity(), data);

        setListAdapter(adapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Replies are handled only while the fragment is resumed. onPause removes the receiver, so
        // replies that arrive while paused are dropped.
        addObserver();

        // Turning automatic notify off and then notifying once redraws every row, so the mode
        // colors and radio buttons show a mode that was changed while away.
        adapter.setNotifyOnChange(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause()
    {
        removeObserver();

        super.onPause();
    }

    private void addObserver()
    {
        // Unregistering first keeps the receiver from being registered twice if onResume runs
        // again without a matching pause.
        removeObserver();

        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("AWLClient"));
    }

    private void removeObserver()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only broadcasts whose AWLClient extra is AWLMessageReceived are handled. The tid
            // extra defaults to -1 when it is absent.
            if (intent.getStringExtra("AWLClient").equals("AWLMessageReceived"))
            {
                receivedAWLMessage(intent.getIntExtra("tid", -1));
            }
        }
    };

    /**
     * Runs on the UI thread because it touches the adapter, dialogs and activities. A reply counts
     * only when its tid equals the ID stored by the latest send and the last tapped row is a day
     * row. Other replies are ignored, and the worker keeps resending.
     */
    public void receivedAWLMessage(final int tid)
    {
        context.runOnUiThread(new Runnable()
        {
        	
            @Override
            public void run()
            {
				Item item = adapter.getItem(selectedRow);

                if (tid == getMessageID() &&
                    item instanceof ListItem)
                {
                    // Stopping the worker first prevents further sends, or a timeout dialog, after
                    // the screen has moved on.
                    stopRequestThread();

                    context.dismissProgress();

                    // Resetting the stored ID to -1 means a second reply with the same tid no
                    // longer matches, so the day screen opens once.
                    setMessageID(-1);

                    ListItem listItem = (ListItem)item;

                    // Hands the day screen the tapped row's name, its list position, the stat
                    // index and the chosen mode.
                    Intent intent = new Intent(getActivity(), ScheduleDayActivity.class);
                    intent.putExtra("day", listItem.name);
                    intent.putExtra("dayInt", selectedRow);
                    intent.putExtra("index", context.index);
                    intent.putExtra("scheduleMode", context.selectedScheduleMode);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends a schedule request for day (0 Sunday through 6 Saturday, as produced by
     * getDayIntForName) and keeps resending it on a worker thread. Any previous worker is stopped
     * first, and the progress dialog stays up until a reply matches or the timeout fires.
     */
    private void requestSchedule(final int day)
    {
        WFILog.addLogWithMessage("Requested schedule mode for " + stat.AWLID + ":" + stat.zone, "Informational");

        stopRequestThread();
        context.showProgressDialog();

        requestThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int count = 0;
                    int messageID = -1;

                    // Re-send the request every 1.75 s until answered; time out after four attempts
                    while (runThread)
                    {
                        // Four sends happen at about 0, 1.75, 3.5 and 5.25 s. On the fifth pass,
                        // about 7 s in, count is 4 and the timeout path runs; it clears runThread,
                        // so the loop ends.
                        if (count > 3)
                        {
                            showScheduleTimeout();
                        }
                        else
                        {
                            count++;

                            // In demo mode the simulator generates a random schedule and returns
                            // its ID in place of a network request.
                            if (WFIDemoSimulator.manager().demoMode)
                            {
                                messageID = WFIDemoSimulator.manager().generateRandomScheduleForStat(stat);
                            }
                            else
                            {
                                messageID = context.statsAdapter.awlClient.requestScheduleForDay(stat.AWLID, stat.zone, day);
                            }

                            // Each send overwrites the shared ID, so only a reply to the most
                            // recent send passes the check in receivedAWLMessage.
                            setMessageID(messageID);

                            Thread.sleep(1750);
                        }
                    }
                }
                catch (Throwable t)
                {
                    // stopRequestThread interrupts the worker. An interrupt during sleep lands
                    // here and ends the thread.
                    t.printStackTrace();
                }
            }
        });

        runThread = true;

        requestThread.start();
    }

    /**
     * Called from the worker thread. UI work is posted to the UI thread, while the worker flag is
     * cleared directly so the loop exits on its next check.
     */
    public void showScheduleTimeout()
    {
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                context.dismissProgress();

                createTimeoutDialog(context, "schedule", stat.name);

                // Replaces the stored ID with -10, so receivedAWLMessage then matches only a reply
                // whose tid is -10. The poll manager's requestType is set to the same value.
                setMessageID(-10);
                WFIPollManager.getInstance().requestType = -10;
            }
        });

        stopRequestThread();
    }

    public void createTimeoutDialog(final Activity context, String type, String place)
    {
        // At most one timeout dialog is kept; its button or a cancel (a touch outside) clears
        // currentDialog. Showing a dialog on a finishing activity can fail, so that case is skipped.
        if (currentDialog == null && !context.isFinishing())
        {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_fault);

            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");

            TextView tvTitle = (TextView)dialog.findViewById(R.id.title);
            tvTitle.setText("AWL Timeout");
            tvTitle.setTypeface(tf);

            TextView tvBody = (TextView)dialog.findViewById(R.id.body);
            tvBody.setText("Could not get latest " + type + " from " + place + ".");
            tvBody.setTypeface(tf);

            Button btn = (Button)dialog.findViewById(R.id.button);
            btn.setTypeface(tf);

            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();

                    currentDialog = null;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface d)
                {
                    currentDialog = null;
                }
            });

            // Leaves the dialog with no vertical offset from its gravity position and sizes its
            // width from the dialog_wdith integer resource, with the height wrapping the content.
            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            dialog.setCanceledOnTouchOutside(true);
            wmlp.y = 0;
            dialog.getWindow().setAttributes(wmlp);
            dialog.getWindow().setLayout(context.getResources().getInteger(R.integer.dialog_wdith), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();

            currentDialog = dialog;
        }
    }

    /**
     * Clears the loop flag and interrupts any worker so that a sleeping worker wakes at once. If
     * no worker has been created yet, only the flag changes.
     */
    private void stopRequestThread()
    {
        runThread = false;

        if (requestThread != null)
        {
            requestThread.interrupt();
        }
    }

    /**
     * The current request ID lives in the WFIPollManager singleton rather than in this fragment,
     * so any code using that field shares it.
     */
    private int getMessageID()
    {
        return WFIPollManager.getInstance().messageID;
    }

    private void setMessageID(int num)
    {
        WFIPollManager.getInstance().messageID = num;
    }

    public void updateList()
    {
        for (Item item : data)
        {
            switch (item.getViewType())
            {
                case 0:
                {
                    ListItem listItem = (ListItem)item;
                    break;
                }
            }
        }
    }

    /**
     * Builds rows in a fixed layout: position 0 is the mode selector, 1 is the date header, 2 to 4
     * are All Days, Weekdays and Weekends, then one row per schedule day in the given order.
     * onListItemClick relies on every row from position 2 onward being a ListItem. An empty
     * schedule still yields five rows.
     */
    public List<Item> sortList(List<WFIStatScheduleDay> orig)
    {
        List<Item> items = new ArrayList<Item>();

        items.add(new RadioItem(new String[] {""}));
        items.add(new HeaderItem());
        items.add(new ListItem("All Days"));
        items.add(new ListItem("Weekdays"));
        items.add(new ListItem("Weekends"));

        for (WFIStatScheduleDay day : orig)
        {
            items.add(new ListItem(day));
        }

        return items;
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id)
    {
        final ScheduleActivity activity = (ScheduleActivity)getActivity();

        // Positions 0 and 1 are the radio and header rows, so only day rows qualify, and only
        // while a mode above manual is selected. In manual mode, day rows are drawn in the
        // disabled color and taps do nothing.
        if (position > 1 &&
            context.selectedScheduleMode > WFIConstants.SCHEDULE_MODE_MANUAL &&
            activity != null)
        {
            selectedRow = position;

            final ListItem item = (ListItem)adapter.getItem(position);

            // Example: Weekends maps to 0 and Weekdays to 1, so those group rows request the same
            // day as Sunday and Monday.
            int day = getDayIntForName(item.name);

            requestSchedule(day);
        }
    }

    /**
     * Only updates the mode stored on the activity; callers redraw the list themselves.
     */
    public void changeScheduleMode(int mode)
    {
        context.selectedScheduleMode = mode;
    }

    /**
     * Maps 0 through 6 to Sunday through Saturday. Any other value yields an empty string.
     */
    public static String getDayOfWeek(int day)
    {
        String dayText = "";

        switch (day)
        {
            case 0:
            {
                dayText = "Sunday";
                break;
            }
            case 1:
            {
                dayText = "Monday";
                break;
            }
            case 2:
            {
                dayText = "Tuesday";
                break;
            }
            case 3:
            {
                dayText = "Wednesday";
                break;
            }
            case 4:
            {
                dayText = "Thursday";
                break;
            }
            case 5:
            {
                dayText = "Friday";
                break;
            }
            case 6:
            {
                dayText = "Saturday";
                break;
            }
        }

        return dayText;
    }

    /**
     * Inverse of getDayOfWeek for day names, plus the group rows: All Days and Weekends give 0 and
     * Weekdays gives 1. An unknown name also gives 0, and a null name throws on the first equals.
     */
    public static int getDayIntForName(String dayName)
    {
        int dayInt = 0;

        if (dayName.equals("Sunday") ||
            dayName.equals("All Days") ||
            dayName.equals("Weekends"))
        {
            dayInt = 0;
        }
        else if (dayName.equals("Monday") ||
                 dayName.equals("Weekdays"))
        {
            dayInt = 1;
        }
        else if (dayName.equals("Tuesday"))
        {
            dayInt = 2;
        }
        else if (dayName.equals("Wednesday"))
        {
            dayInt = 3;
        }
        else if (dayName.equals("Thursday"))
        {
            dayInt = 4;
        }
        else if (dayName.equals("Friday"))
        {
            dayInt = 5;
        }
        else if (dayName.equals("Saturday"))
        {
            dayInt = 6;
        }

        return dayInt;
    }

    /**
     * Serves the mixed rows. The layout passed to super is not inflated by this class, because
     * getView delegates to each Item.
     */
    private class ListArrayAdapter extends ArrayAdapter<Item> implements Filterable
    {
        private LayoutInflater mInflater;

        public ListArrayAdapter(Activity context, List<Item> results)
        {
            super(context, R.layout.debug_log_item_row, results);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount()
        {
            // Three kinds of row, so the list keeps a separate pool of recycled views per kind,
            // and a recycled view handed to an Item came from the same kind.
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position)
        {
            return getItem(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each Item inflates or reuses its own layout, and convertView comes from the pool for
            // the same view type.
            return data.get(position).getView(mInflater, convertView);
        }
    }

    /**
     * Row contract: getViewType must return the RowType ordinal that matches the layout getView
     * inflates, because recycled views are cast by that type.
     */
    public interface Item
    {
        public int getViewType();
        public View getView(LayoutInflater inflater, View convertView);
    }

    /**
     * A tappable row for a named day or day group. It holds events only when built from a schedule
     * day while showDetails was true.
     */
    public class ListItem implements Item
    {
        WFIUICommon common = WFIUICommon.getInstance();

        private final String name;
        private final WFIStatScheduleDay day;
        private final List<WFIStatScheduleEvent> events;

        public ListItem(WFIStatScheduleDay day)
        {
            // Both day and events stay null unless showDetails is set, and a null day hides the
            // event area in getView.
            this.day = (showDetails) ? day : null;
            this.name = getDayOfWeek(day.dayOfWeek);
            this.events = (showDetails) ? day.events : null;
        }

        public ListItem(String dayWordName)
        {
            this.name = dayWordName;
            this.day = null;
            this.events = null;
        }

        @Override
        public int getViewType()
        {
            return RowType.LIST_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            View rowView = convertView;

            ViewHolder.ListItemViewHolder viewHolder;

            if (rowView == null)
            {
                rowView = inflater.inflate(R.layout.schedule_button_row, null);

                // The holder classes are inner, non-static classes, so an outer ViewHolder
                // instance is needed to create one.
                viewHolder = new ViewHolder().new ListItemViewHolder();
                viewHolder.nameTV = (TextView)rowView.findViewById(R.id.titleTV);

                viewHolder.oneCoolTV = (TextView)rowView.findViewById(R.id.oneCoolTV);
                viewHolder.twoCoolTV = (TextView)rowView.findViewById(R.id.twoCoolTV);
                viewHolder.threeCoolTV = (TextView)rowView.findViewById(R.id.threeCoolTV);
                viewHolder.oneHeatTV = (TextView)rowView.findViewById(R.id.oneHeatTV);
                viewHolder.twoHeatTV = (TextView)rowView.findViewById(R.id.twoHeatTV);
                viewHolder.threeHeatTV = (TextView)rowView.findViewById(R.id.threeHeatTV);
                viewHolder.oneTimeTV = (TextView)rowView.findViewById(R.id.oneTimeTV);
                viewHolder.twoTimeTV = (TextView)rowView.findViewById(R.id.twoTimeTV);
                viewHolder.threeTimeTV = (TextView)rowView.findViewById(R.id.threeTimeTV);

                viewHolder.fourHeatTV = (TextView)rowView.findViewById(R.id.fourHeatTV);
                viewHolder.fourCoolTV = (TextView)rowView.findViewById(R.id.fourCoolTV);
                viewHolder.fourTimeTV = (TextView)rowView.findViewById(R.id.fourTimeTV);

                viewHolder.nextImageview = (ImageView)rowView.findViewById(R.id.middle_ring);

                viewHolder.event_container = (LinearLayout)rowView.findViewById(R.id.event_container);
                viewHolder.four_event_container = (LinearLayout)rowView.findViewById(R.id.four_event_container);

                viewHolder.nameTV.setTypeface(ScheduleActivity.tf);

                rowView.setTag(viewHolder);

                // The semibold asset font replaces the ScheduleActivity typeface set just above,
                // so nameTV ends up in the asset font.
                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");

                viewHolder.nameTV.setTypeface(tf);
            }
            else
            {
                viewHolder = (ViewHolder.ListItemViewHolder)convertView.getTag();
            }

            // When a day is present, its events list must hold at least four entries, since slots
            // one to four read indexes 0 to 3.
            if (day == null)
            {
                viewHolder.event_container.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.event_container.setVisibility(View.VISIBLE);

                viewHolder.oneHeatTV.setText(common.setTempLabelValue(events.get(0).heatingSetpoint));
                viewHolder.oneCoolTV.setText(common.setTempLabelValue(events.get(0).coolingSetpoint));
                // getPrettyTime receives the activity's 24-hour setting, so times follow that
                // setting.
                viewHolder.oneTimeTV.setText(events.get(0).getPrettyTime(context.is24HourFormat()));

                viewHolder.twoHeatTV.setText(common.setTempLabelValue(events.get(1).heatingSetpoint));
                viewHolder.twoCoolTV.setText(common.setTempLabelValue(events.get(1).coolingSetpoint));
                viewHolder.twoTimeTV.setText(events.get(1).getPrettyTime(context.is24HourFormat()));

                viewHolder.threeHeatTV.setText(common.setTempLabelValue(events.get(2).heatingSetpoint));
                viewHolder.threeCoolTV.setText(common.setTempLabelValue(events.get(2).coolingSetpoint));
                viewHolder.threeTimeTV.setText(events.get(2).getPrettyTime(context.is24HourFormat()));

                viewHolder.fourHeatTV.setText(common.setTempLabelValue(events.get(3).heatingSetpoint));
                viewHolder.fourCoolTV.setText(common.setTempLabelValue(events.get(3).coolingSetpoint));
                viewHolder.fourTimeTV.setText(events.get(3).getPrettyTime(context.is24HourFormat()));
            }

            // Same rule as onListItemClick: modes above manual draw the row as active, and
            // otherwise it is drawn in the disabled color, matching the fact that taps are then
            // ignored.
            int colorRes = (context.selectedScheduleMode > WFIConstants.SCHEDULE_MODE_MANUAL) ? R.color.symphony_dark_gray : R.color.symphony_disabled;

            viewHolder.nextImageview.setColorFilter(getResources().getColor(colorRes));
            viewHolder.nameTV.setTextColor(getResources().getColor(colorRes));
            viewHolder.nameTV.setText(name);

            return rowView;
        }
    }

    /**
     * Date row. Its four strings are formatted once when the item is built, so it shows the date
     * of the last sortList call rather than updating live.
     */
    public class HeaderItem implements Item
    {
        /**
         * Patterns: y gives the year, MMM the short month name, EEEE the full weekday name and d
         * the day of month, using the default locale and time zone.
         */
        String year = DateTimeFormat.forPattern("y").print(new DateTime());
        String month = DateTimeFormat.forPattern("MMM").print(new DateTime());
        String dayName = DateTimeFormat.forPattern("EEEE").print(new DateTime());
        String dayNum = DateTimeFormat.forPattern("d").print(new DateTime());

        public HeaderItem() {}

        @Override
        public int getViewType()
        {
            return RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            View rowView = convertView;

            ViewHolder.HeaderItemViewHolder viewHolder;

            if (rowView == null)
            {
                rowView = inflater.inflate(R.layout.schedule_header_row, null);

                viewHolder = new ViewHolder().new HeaderItemViewHolder();
                viewHolder.leftTV = (TextView)rowView.findViewById(R.id.leftMain);
                viewHolder.middleDetailTV = (TextView)rowView.findViewById(R.id.middleDetailTV);
                viewHolder.middleMainTV = (TextView)rowView.findViewById(R.id.middleMain);
                viewHolder.rightTV = (TextView)rowView.findViewById(R.id.rightMain);

                rowView.setTag(viewHolder);

                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");

                viewHolder.leftTV.setTypeface(tf);
                viewHolder.middleDetailTV.setTypeface(tf);
                viewHolder.middleMainTV.setTypeface(tf);
                viewHolder.rightTV.setTypeface(tf);
            }
            else
            {
                viewHolder = (ViewHolder.HeaderItemViewHolder)convertView.getTag();
            }

            viewHolder.leftTV.setText(month);
            viewHolder.middleDetailTV.setText(dayName);
            viewHolder.middleMainTV.setText(dayNum);
            viewHolder.rightTV.setText(year);

            return rowView;
        }
    }

    /**
     * Mode selector row with Off, Two and Four event buttons that write the chosen mode to the
     * activity.
     */
    public class RadioItem implements Item
    {
        private final String[] options;

        public RadioItem(String[] options)
        {
            this.options = options;
        }

        @Override
        public int getViewType()
        {
            return RowType.RADIO_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView)
        {
            View rowView = convertView;

            ViewHolder.RadioItemViewHolder viewHolder;

            if (rowView == null)
            {
                rowView = inflater.inflate(R.layout.schedule_radio_row, null);

                viewHolder = new ViewHolder().new RadioItemViewHolder();
                viewHolder.off = (Button)rowView.findViewById(R.id.buttonOff);
                viewHolder.twoEvents = (Button)rowView.findViewById(R.id.buttonTwo);
                viewHolder.fourEvents = (Button)rowView.findViewById(R.id.buttonFour);

                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");

                viewHolder.off.setTypeface(tf);
                viewHolder.twoEvents.setTypeface(tf);
                viewHolder.fourEvents.setTypeface(tf);

                // Final copies let each click listener recolor all three buttons of this row view.
                final Button buttonOff = viewHolder.off;
                final Button buttonFour = viewHolder.fourEvents;
                final Button buttonTwo = viewHolder.twoEvents;

                viewHolder.off.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each handler stores its mode, highlights its own button and dims the
                        // other two. It then invalidates the list views so day rows redraw in the
                        // enabled or disabled color.
                        changeScheduleMode(WFIConstants.SCHEDULE_MODE_MANUAL);

                        setSelected(buttonOff, true);
                        setSelected(buttonFour, false);
                        setSelected(buttonTwo, false);

                        getListView().invalidateViews();
                    }
                });

                viewHolder.twoEvents.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        changeScheduleMode(WFIConstants.SCHEDULE_MODE_SCHEDULE_2);

                        setSelected(buttonFour, false);
                        setSelected(buttonOff, false);
                        setSelected(buttonTwo, true);

                        getListView().invalidateViews();
                    }
                });

                viewHolder.fourEvents.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        changeScheduleMode(WFIConstants.SCHEDULE_MODE_SCHEDULE_4);

                        setSelected(buttonTwo, false);
                        setSelected(buttonOff, false);
                        setSelected(buttonFour, true);

                        getListView().invalidateViews();
                    }
                });

                rowView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder.RadioItemViewHolder)convertView.getTag();
            }

            // Selection is rebuilt from the stored mode on every bind, so a recycled row view, or
            // a mode set elsewhere, shows correctly.
            setSelected(viewHolder.off, context.selectedScheduleMode == WFIConstants.SCHEDULE_MODE_MANUAL);
            setSelected(viewHolder.twoEvents, context.selectedScheduleMode == WFIConstants.SCHEDULE_MODE_SCHEDULE_2);
            setSelected(viewHolder.fourEvents, context.selectedScheduleMode == WFIConstants.SCHEDULE_MODE_SCHEDULE_4);

            return rowView;
        }

        /**
         * A selected button gets white text on the main color, and an unselected one gets gray
         * text on the disabled color. Colors are looked up on each call.
         */
        public void setSelected(Button button, boolean val)
        {
            int whiteColor = getResources().getColor(R.color.white);
            int mainColor = getResources().getColor(R.color.symphony_main);
            int disbaledColor = getResources().getColor(R.color.symphony_disabled);
            int grayColor = getResources().getColor(R.color.symphony_gray);

            button.setTextColor((val) ? whiteColor : grayColor);
            button.setBackgroundColor((val) ? mainColor : disbaledColor);
        }
    }

    /**
     * Holders are kept in each row view's tag, so a recycled row is rebound without repeating the
     * findViewById lookups.
     */
    public class ViewHolder
    {
        public class ListItemViewHolder extends ViewHolder
        {
            public TextView nameTV;

            public TextView oneCoolTV;
            public TextView twoCoolTV;
            public TextView threeCoolTV;
            public TextView oneHeatTV;
            public TextView twoHeatTV;
            public TextView threeHeatTV;
            public TextView oneTimeTV;
            public TextView twoTimeTV;
            public TextView threeTimeTV;

            public TextView fourHeatTV;
            public TextView fourCoolTV;
            public TextView fourTimeTV;

            public LinearLayout event_container;
            public LinearLayout four_event_container;

            public ImageView nextImageview;
        }

        public class HeaderItemViewHolder extends ViewHolder
        {
            public TextView leftTV;
            public TextView middleDetailTV;
            public TextView middleMainTV;
            public TextView rightTV;
        }

        public class RadioItemViewHolder extends ViewHolder
        {
            public Button off;
            public Button twoEvents;
            public Button fourEvents;
        }
    }
}
