/*
 * Edits the events of one day of a WFIStat, picked by an Intent index, as a list of 2 or 4 rows
 * depending on scheduleMode. Tapping a row opens ScheduleEventActivity for that event. On each
 * resume the tapped row is rebound, the events are re-sorted by time of day, the new order is
 * written into day.events, and rows slide from their old positions. The first resume stores cloned
 * events in original, and isChanged compares against it to decide whether Save shows and whether
 * leaving asks to save, discard or cancel. Saving copies the day to all days, weekdays, weekends
 * or itself alone and sends the merged request fields through statsAdapter.setSchedule.
 */
package com.lanvovio.symphony;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatScheduleDay;
import com.lanvovio.symphony.classes.StatsData.WFIStatScheduleEvent;
import com.lanvovio.symphony.classes.WFIConstants;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ScheduleDayActivity extends SymphonyActivity {

	ListArrayAdapter adapter;
	/**
	 * Live entry of stat.schedule, not a copy; ListItems wrap the same event objects, so edits and
	 * sorting change stat in memory before anything is saved.
	 */
	WFIStatScheduleDay day;
	WFIStat stat;

	ListView listView;

	/**
	 * RowType has a single constant, so getViewTypeCount returns 1 and every row has view type 0.
	 */
	public enum RowType {
		LIST_ITEM
	}

	public interface Item {
		public int getViewType();
		public View getView(LayoutInflater inflater, View convertView);
	}

	public static final int ALL_DAYS = 0;
	public static final int WEEKDAYS = 1;
	public static final int WEEKENDS = 2;
	public static final int SINGLE_DAY = 3;

	private static final String SAVE_TITLE = "Save";

	String dayString;
	int dayInt;
	int intentDayInt;
	private final String[] options = {"Off", "2 Events", "4 Events"};

	/**
	 * Set when a row is tapped; as an int field it starts at 0, so the first onResume also rebinds
	 * row 0.
	 */
	private int selectedPosition;

	int statIndex;

	/**
	 * Group and item id for the Save menu item; onOptionsItemSelected recognises Save by its
	 * title, not by these ids.
	 */
	private int group1Id = 1;
	int homeId = Menu.FIRST;

	int scheduleMode;

	int index;

	/**
	 * A no-argument Handler binds to the looper of the thread creating the activity, so posted
	 * runnables run on the UI thread.
	 */
	final Handler handler = new Handler();

	public int scheduleType; // ALL_DAYS, WEEKDAYS, WEEKENDS or SINGLE_DAY

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTabletDevice()) {
			showAsPopup(isSevenInchDevice());
		}

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Set Content
		setContentView(R.layout.schedule_day_activity);

		// Get Intent Objects
		Intent intent = activity.getIntent();
		statIndex = intent.getIntExtra("index", 0);
		intentDayInt = intent.getIntExtra("dayInt", 0);
		dayString = intent.getStringExtra("day");
		// Missing extras default to 0, so stat falls back to the first entry of
		// statsAdapter.stats.
		stat = statsAdapter.stats.get(statIndex);
		scheduleMode = intent.getIntExtra("scheduleMode", 0);

		// Set Title
		setTitle(dayString);

		// dayString must be non-null; the three group labels pick group modes and any other string
		// means a single day.
		if (dayString.equals("All Days")) {
			scheduleType = ALL_DAYS;
		} else if (dayString.equals("Weekdays")) {
			scheduleType = WEEKDAYS;
		} else if (dayString.equals("Weekends")) {
			scheduleType = WEEKENDS;
		} else {
			scheduleType = SINGLE_DAY;
		}

		// Index into stat.schedule that is shown and edited: ALL_DAYS and WEEKENDS both use index
		// 0 and WEEKDAYS uses 1, while a single day subtracts 5 from the dayInt extra, so an extra
		// of 8 gives index 3. For group modes, saveSchedule later copies this entry to the other
		// days.
		switch (scheduleType) {
		case ALL_DAYS:
			dayInt = 0;
			break;
		case WEEKDAYS:
			dayInt = 1;
			break;
		case WEEKENDS:
			dayInt = 0;
			break;
		default: // Individual Days
			dayInt = intentDayInt - 5;
			break;
		}
		day = stat.schedule.get(dayInt); // Selected Day

		// setListView already calls setAdapter; this call builds a new data list and adapter from
		// the same day.
		setListView();
		setAdapter();
	}

	@Override
	public void onResume() {
		super.onResume(); 

		// Set schedule type
		if (dayString.equals("All Days")) {
			scheduleType = ALL_DAYS;
		} else if (dayString.equals("Weekdays")) {
			scheduleType = WEEKDAYS;
		} else if (dayString.equals("Weekends")) {
			scheduleType = WEEKENDS;
		} else {
			scheduleType = SINGLE_DAY;
		}

		// dayInt is unchanged, so this is the same entry, whose events the event screen may have
		// edited.
		day = stat.schedule.get(dayInt); // Selected Day

		// Refresh ListView with selected data changes
		if (selectedPosition > -1) { 
			// Rebinds the tapped row so values edited on the event screen appear without a full
			// refresh.
			updateItemAtPosition(selectedPosition);
		}
		// On the first resume original is still null, so updateOrder sorts without posting the
		// animation.
		updateOrder();

		// The snapshot is taken once, after the first sort, with cloned events so later edits to
		// the shared event objects leave it untouched.
		if (original == null) {
			original = new ArrayList<Item>();
			for (Item item : data) {
				WFIStatScheduleEvent event = ((ListItem) item).event.clone();
				ListItem newItem = new ListItem(event);
				original.add(newItem);
			}
		}
	}

	@Override
	public void onBackPressed() {
		askForConfirmation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilding the menu reruns onCreateOptionsMenu, so Save appears or disappears according
		// to isChanged after an event edit; result codes are ignored.
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (isChanged()) {
			menu.add(group1Id, homeId, homeId, SAVE_TITLE)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} 

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Compares events pairwise by position with equals, so the same events in another order also
	 * count as a change. Needs original, built in the first onResume, to be at least as long as
	 * data.
	 */
	public boolean isChanged() {
		int index = 0;
		for (Item item : data) {
			Item originalItem = original.get(index);
			if (!((ListItem) item).event.equals(((ListItem) originalItem).event)) {
				return true;
			} 
			index++;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int x = 0; x < menu.size(); x++) {
			MenuItem menuItem = menu.getItem(x);
			CharSequence menuTitle = menuItem.getTitle();
			// Only logs the titles; the menu is not altered here.
			Log.v("item styled", "" + menuTitle);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		if (SAVE_TITLE.equals(item.getTitle())) {
			saveSchedule();
			// saveSchedule catches its own exceptions, so close runs even if no request was sent.
			close();
		} else {
			switch (item.getItemId()) {
			case android.R.id.home:
				askForConfirmation();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}

		return handled;
	}

	private void close() {
		setResult(index);
		finish();
	}

	private void askForConfirmation() {
		if (isChanged()) {
			String titleString = "Schedule Changed";
			String messageString = "You have unsaved Schedule settings. Save changes now?";
			final Dialog dialog = new Dialog(activity);

			// Dialog Setup
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.alert_triple_action);

			// Title
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(titleString);
			title.setTypeface(typeface);

			// Message
			TextView body = (TextView) dialog.findViewById(R.id.body);
			body.setText(messageString);
			body.setTypeface(typeface);

			// Discard Button: puts the day's events back to the copies taken on the first resume.
			Button destructiveButton = (Button) dialog.findViewById(R.id.destructiveButton);
			destructiveButton.setTypeface(typeface);
			destructiveButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Discard puts the snapshot clones themselves into day.events; as day belongs
					// to stat.schedule, stat is reverted in memory without any request.
					day.events.clear();
					for (Item item : original) {
						day.events.add(((ListItem) item).event);
					}
					close();
					dialog.dismiss();
				}
			});

			// Save Button
			Button saveButton = (Button) dialog.findViewById(R.id.confirmationButton);
			saveButton.setTypeface(typeface);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					saveSchedule();
					dialog.dismiss();
					close();
				}
			});

			// Cancel Button
			Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
			cancelButton.setTypeface(typeface);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// Cancel only closes the dialog, leaving the screen open with its unsaved
					// edits.
					dialog.dismiss();
				}
			});

			// Layout Settings
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

			dialog.setCanceledOnTouchOutside(true);

			params.y = 0;
			dialog.getWindow().setAttributes(params);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

			dialog.show();
		} else {
			// With nothing changed, leaving needs no dialog.
			close();
		}
	}

	/**
	 * data is the adapter's backing list and is reordered in place; original stays null until the
	 * first onResume.
	 */
	private List<Item> data;
	private List<Item> original;

	public void updateOrder() {

		if (original != null) {
			// The 500 ms delay lets this run after sortDates below has reordered data;
			// notifyDataSetChanged lays rows out in the new order, then animateNewState slides
			// them from the tops saveState recorded.
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					adapter.notifyDataSetChanged();
					animateNewState();
				}
			}, 500);
		}

		// Must precede sortDates so the recorded tops describe the pre-sort order.
		saveState();
		sortDates();
	}

	public void sortDates() {
		// data is cleared in place rather than replaced because the adapter holds that same list;
		// tempOriginal keeps the old order meanwhile.
		List<Item> tempOriginal = new ArrayList<Item>();
		tempOriginal.addAll(data);
		data.clear();

		// Two-event mode reads indexes 0 to 3, so data must hold at least four events even though
		// only two rows show.
		if (scheduleMode == WFIConstants.SCHEDULE_MODE_SCHEDULE_2) {
			DateTime eventOneDate = dateFromEvent(((ListItem) tempOriginal.get(0)).event);
			DateTime eventTwoDate = dateFromEvent(((ListItem) tempOriginal.get(1)).event);

			// Equal times do not count as before, so two events at the same time are swapped.
			if (eventOneDate.isBefore(eventTwoDate)) {
				// Correct Order
				data.addAll(tempOriginal);
			} else {
				// Swap
				data.add(tempOriginal.get(1));
				data.add(tempOriginal.get(0));

				// Add Rest of Events
				data.add(tempOriginal.get(2));
				data.add(tempOriginal.get(3));
			}

			// Following events must come after event 2
			WFIStatScheduleEvent eventTwo = ((ListItem) data.get(1)).event;
			WFIStatScheduleEvent eventThree = ((ListItem) data.get(2)).event;
			WFIStatScheduleEvent eventFour = ((ListItem) data.get(3)).event;

			// Set Hour/Minute for Events 3 and 4 to make later events
			// Event 3 after event 2
			if (dateFromEvent(eventThree).isBefore(dateFromEvent(eventTwo)) || dateFromEvent(eventTwo).isEqual(dateFromEvent(eventThree))) {
				eventThree.hour = eventTwo.hour;
				eventThree.setMinute(eventTwo.getMinute() + 15); // Always 15 min at least between 2 and 3
			}

			// Event 4 after event 3
			if (dateFromEvent(eventFour).isBefore(dateFromEvent(eventThree)) || dateFromEvent(eventFour).isEqual(dateFromEvent(eventThree))) {
				eventFour.hour = eventThree.hour;
				eventFour.setMinute(eventThree.getMinute() + 15); // Just 15 min between 3 and 4
				// Make sure hour is max 23
				if (eventFour.hour >= 24) {
					eventFour.hour = eventThree.hour;
					eventFour.setMinute(eventThree.getMinute() - 15);
				}
			}
		} else if (scheduleMode == WFIConstants.SCHEDULE_MODE_SCHEDULE_4) {
			// Four-event mode sorts the times, then maps each sorted time back to its event.
			List<DateTime> dates = new ArrayList<DateTime>();
			for (int x = 0; x < tempOriginal.size(); x++) {
				WFIStatScheduleEvent event = ((ListItem) tempOriginal.get(x)).event;
				dates.add(dateFromEvent(event));
			}
			Collections.sort(dates);
			for (int x = 0; x < dates.size(); x++) {
				DateTime date = dates.get(x);
				for (int y = 0; y < tempOriginal.size(); y++) {
					ListItem item = (ListItem) tempOriginal.get(y);
					WFIStatScheduleEvent event = item.event;
					// Each sorted time takes the first event with that time not added yet, and
					// setting y to the size ends the inner loop. Events that share a time keep
					// their order.
					if (date.compareTo(dateFromEvent(event)) == 0 && !data.contains(item)) {
						data.add(item);
						y = tempOriginal.size();
					}
				}
			}
		}

		// Put data into day
		day.events.clear();
		for (Item item : data) {
			day.events.add(((ListItem) item).event);
		}

	}

	/**
	 * Maps item id to row top in pixels, recorded before a re-sort and read by animateNewState.
	 */
	HashMap<Integer, Integer> mSavedState = new HashMap<Integer, Integer>();

	/**
	 * Rows above the first visible one get a top half a list height above the list and rows below
	 * get half a height past its bottom, so they slide in from off-screen: with top 0 and height
	 * 800, rows above get -400.
	 */
	private void saveState() {
		mSavedState.clear();
		ListView lv = listView;
		int first = lv.getFirstVisiblePosition();
		int last = lv.getLastVisiblePosition();
		for (int i = 0; i < data.size(); i++) {
			if (i >= first && i <= last) {
				View v = lv.getChildAt(i - first);
				int top = v.getTop();
				int dataIdx = i;
				int dataId = (int) adapter.getItemId(dataIdx);
				mSavedState.put(dataId, top);
			} else if (i < first) {
				int top = lv.getTop() - lv.getHeight() / 2;
				int dataId = (int) adapter.getItemId(i);
				mSavedState.put(dataId, top);
			} else if (i > last) {
				int top = lv.getBottom() + lv.getHeight() / 2;
				int dataId = (int) adapter.getItemId(i);
				mSavedState.put(dataId, top);
			}
		}
		// Second pass records visible children by child index, writing the same values the first
		// loop gave visible rows.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			int top = v.getTop();
			int dataIdx = first + i;
			int dataId = (int) adapter.getItemId(dataIdx);
			mSavedState.put(dataId, top);
		}
	}

	Interpolator mInterpolator = new DecelerateInterpolator();

	/**
	 * Each visible row starts offset by its old-minus-new top and moves to its place: old top 300
	 * and new top 100 give hDiff -200, so the row starts 200 px lower and slides up over 333 ms,
	 * decelerating. Rows without a saved top do not move.
	 */
	private void animateNewState() {
		ListView lv = listView;
		int first = lv.getFirstVisiblePosition();
		int last = lv.getLastVisiblePosition();
		for (int i = 0; i < lv.getChildCount(); i++) {
			int dataIdx = first + i;
			int dataId = (int) adapter.getItemId(dataIdx);
			if (mSavedState.containsKey(dataId)) {
				View v = lv.getChildAt(i);
				int top = v.getTop();
				int oldTop = mSavedState.get(dataId);
				int hDiff = top - oldTop;
				TranslateAnimation anim = new TranslateAnimation(0, 0, -hDiff, 0);
				anim.setInterpolator(mInterpolator);
				anim.setDuration(333);
				v.startAnimation(anim);
			}
		}
	}

	/**
	 * Fixing the date to 1 January of year 1 makes comparisons depend only on hour and minute;
	 * Joda withTime throws for an hour outside 0–23 or a minute outside 0–59.
	 */
	public DateTime dateFromEvent(WFIStatScheduleEvent event) {
		DateTime cal;
		cal = new DateTime();
		cal = cal.withDate(1, 1, 1);
		cal = cal.withTime(event.hour, event.getMinute(), 0, 0);
		return cal;
	}

	public void saveSchedule() {
		// Make copy of day - goes into stat.schedule at dayOfWeek
		WFIStatScheduleDay copyDay = new WFIStatScheduleDay();
		copyDay.dayOfWeek = day.dayOfWeek;
		copyDay.events.addAll(day.events);

		JsonObject req = new JsonObject();
		try {

			switch (scheduleType) {
			case ALL_DAYS:
				// Each day gets its own clones; per-day request fields merge into req, and a key
				// repeated by a later day replaces the earlier value.
				for (WFIStatScheduleDay oldDay : stat.schedule) {
					oldDay.events.clear();
					for (WFIStatScheduleEvent item : copyDay.events) {
						oldDay.events.add(item.clone());
					}
					JsonObject dayReq = statsAdapter.getScheduleDayRequestFieldsWithDayOfWeek(oldDay.dayOfWeek, scheduleMode, oldDay.events);
					for (Map.Entry<String,JsonElement> entry : dayReq.entrySet()) {
						String key = entry.getKey();
						req.add(key, dayReq.get(key));
					}
				}
				break;
			case WEEKDAYS:
				for (WFIStatScheduleDay oldDay : stat.schedule) {
					// dayOfWeek 0 and 6 are treated as the weekend, every other value as a
					// weekday.
					if (oldDay.dayOfWeek != 0 && oldDay.dayOfWeek != 6) {
						oldDay.events.clear();
						for (WFIStatScheduleEvent item : copyDay.events) {
							oldDay.events.add(item.clone());
						}
						JsonObject dayReq = statsAdapter.getScheduleDayRequestFieldsWithDayOfWeek(oldDay.dayOfWeek, scheduleMode, oldDay.events);
						for (Map.Entry<String,JsonElement> entry : dayReq.entrySet()) {
							String key = entry.getKey();
							req.add(key, dayReq.get(key));
						}
					}
				}
				break;
			case WEEKENDS:
				for (WFIStatScheduleDay oldDay : stat.schedule) {
					if (oldDay.dayOfWeek == 0 || oldDay.dayOfWeek == 6) {
						oldDay.events.clear();
						for (WFIStatScheduleEvent item : copyDay.events) {
							oldDay.events.add(item.clone());
						}
						JsonObject dayReq = statsAdapter.getScheduleDayRequestFieldsWithDayOfWeek(oldDay.dayOfWeek, scheduleMode, oldDay.events);
						for (Map.Entry<String,JsonElement> entry : dayReq.entrySet()) {
							String key = entry.getKey();
							req.add(key, dayReq.get(key));
						}
					}
				}
				break;
			case SINGLE_DAY:
				// Only the current day is sent; sortDates already placed its events in day.events.
				JsonObject dayReq = statsAdapter.getScheduleDayRequestFieldsWithDayOfWeek(day.dayOfWeek, scheduleMode, day.events);
				for (Map.Entry<String,JsonElement> entry : dayReq.entrySet()) {
					String key = entry.getKey();
					req.add(key, dayReq.get(key));
				}
				break;
			default:
				return;
			}
			// One call sends all merged fields; an exception before it is printed and swallowed,
			// keeping any in-memory changes already made.
			statsAdapter.setSchedule(req, stat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAdapter() {
		// sortList does not reorder: it wraps each event of day in a ListItem in the current
		// order.
		data = sortList(day);
		adapter = new ListArrayAdapter(activity, data);
		listView.setAdapter(adapter);
	}

	private class ListArrayAdapter extends ArrayAdapter<Item> {

		private LayoutInflater mInflater;

		public ListArrayAdapter(Activity context, List<Item> results) {
			super(context, R.layout.schedule_day_row, results);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getViewTypeCount() {
			return RowType.values().length;
		}

		@Override
		public int getCount() {
			// The count is fixed at 2 or 4 whatever the size of data, so two-event mode shows only
			// the first two of its four items, and data must hold at least count items.
			int count=0;
			if (scheduleMode == WFIConstants.SCHEDULE_MODE_SCHEDULE_2) {
				count = 2;
			} else {
				count = 4;
			}
			return count;
		}

		public long getItemId(int position) {
			Item item = data.get(position);
			// ListItem does not override hashCode, so this identity hash stays with the item
			// across re-sorting, which the saved-position animation relies on.
			return item.hashCode();
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getViewType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = data.get(position);
			return item.getView(mInflater, convertView);
		}
	}

	public List<Item> sortList(WFIStatScheduleDay day) {
		List<Item> items = new ArrayList<Item>();
		for (int x = 0; x < day.events.size(); x++) {
			items.add(new ListItem(day.events.get(x)));
		}

		return items;
	}

	private void updateItemAtPosition(int position) {
		int visiblePosition = listView.getFirstVisiblePosition();
		// Child index is relative to the first visible row; passing that view to getView rebinds
		// it in place.
		View view = listView.getChildAt(position - visiblePosition);
		listView.getAdapter().getView(position, view, listView);
	}

	public void setListView() {
		listView = (ListView) findViewById(R.id.listView);

		setAdapter();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The event screen gets the stat index, schedule index and event position;
				// selectedPosition is kept so onResume rebinds that row afterwards.
				Intent intent = new Intent(activity, ScheduleEventActivity.class);
				intent.putExtra("stat", statIndex); // Passes WFIStat Index
				intent.putExtra("day", dayInt); // Passes schedule day index
				intent.putExtra("day-title", dayString);
				intent.putExtra("event", position); // Passes event position
				intent.putExtra("scheduleMode", scheduleMode);
				selectedPosition = position;
				startActivityForResult(intent, 0);
			}
		});
	}

	public class ListItem implements Item {

		WFIStatScheduleEvent event;

		public ListItem(WFIStatScheduleEvent event) {
			this.event = event;
		}

		@Override
		public int getViewType() {
			return RowType.LIST_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View rowView = convertView;
			ViewHolder.ListItemViewHolder viewHolder;

			// General ListView optimization code.
			if (rowView == null) {
				// Inflates only when no recycled view is offered; the holder stored as tag spares
				// findViewById on reuse, while the typeface is loaded from assets on each
				// inflation.
				rowView = inflater.inflate(R.layout.schedule_day_row, null);
				// ListItemViewHolder is a non-static inner class, so it needs an outer ViewHolder
				// instance to be created.
				viewHolder = new ViewHolder().new ListItemViewHolder();
				viewHolder.timeView = (TextView) rowView.findViewById(R.id.timeView);
				viewHolder.fanView = (TextView) rowView.findViewById(R.id.fanView);
				viewHolder.heatTemp = (TextView) rowView.findViewById(R.id.heatView);
				viewHolder.coolTemp = (TextView) rowView.findViewById(R.id.coolView);
				viewHolder.nextButton = (ImageView) rowView.findViewById(R.id.middle_ring);
				viewHolder.nextButton.setColorFilter(getResources().getColor(R.color.symphony_dark_gray));
				Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/proximanova_semibold.ttf");
				viewHolder.timeView.setTypeface(tf);
				viewHolder.fanView.setTypeface(tf);
				viewHolder.heatTemp.setTypeface(tf);
				viewHolder.coolTemp.setTypeface(tf);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder.ListItemViewHolder) convertView.getTag();
			}

			// Runs for new and recycled rows alike, since a recycled row may still show another
			// event's values.
			viewHolder.timeView.setText(event.getPrettyTime(activity.is24HourFormat()));
			viewHolder.fanView.setText(event.getFanText());
			viewHolder.coolTemp.setText(common.setTempLabelValue(event.coolingSetpoint));
			viewHolder.heatTemp.setText(common.setTempLabelValue(event.heatingSetpoint));
			return rowView;
		}
	}

	/**
	 * Non-static nested holder types; only ListItemViewHolder is created in this class.
	 */
	public class ViewHolder {
		public TextView textView;

		public class ListItemViewHolder extends ViewHolder {
			public TextView timeView, fanView, heatTemp, coolTemp;
			public ImageView nextButton;
		}

		public class HeaderItemViewHolder extends ViewHolder {
		}

		public class RadioItemViewHolder extends ViewHolder {
			public SegmentedGroup group;
			public RadioButton off, two, four;
		}
	}
}
