/*
 * Shows the rows of WFILog as a filterable list: a Filter header, a row of severity buttons, an
 * Entries header, then one row per log entry. setAdapter builds the rows into original and a
 * working copy, data, which backs ListArrayAdapter. The severity buttons and the search view both
 * send a text constraint to LogFilter, which builds a new list from original and then replaces the
 * contents of data. The field selected remembers the chosen severity, so an emptied or closed
 * search and a recycled button row return to it.
 */
package com.lanvovio.symphony;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.Logging.WFILogEntry;
import com.lanvovio.symphony.views.WFIAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DebugLogListFragment extends ListFragment {

	/**
	 * Set in onActivityCreated, so the host activity must be a SymphonyActivity or the cast there
	 * throws.
	 */
	private SymphonyActivity context;
	/**
	 * Rows currently shown; the adapter and onListItemClick index into it, and publishResults
	 * refills it in place.
	 */
	private List<Item> data;
	/**
	 * Full row list from setAdapter; every filter pass starts from it, so clearing a filter can
	 * bring rows back.
	 */
	private List<Item> original;
	ListArrayAdapter adapter;

	MenuItem searchMenuItem;
	SearchView searchView;
	
	private final String ALL = "All";
	private final String WARNINGS = "Warning";
	private final String ERRORS = "Error";
	/**
	 * Order matters: selected indexes this array, and the radio buttons use indices 0, 1 and 2 for
	 * All, Warning and Error.
	 */
	private final String[] options = new String [] {ALL, WARNINGS, ERRORS};
	
	private CharSequence initialQuery = null;
	
	/**
	 * Index into options of the current severity filter, shared by the button listeners, the
	 * search listeners and RadioItem.getView.
	 */
	int selected;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stored before setAdapter because the row views use it for fonts and colors.
		context = (SymphonyActivity) getActivity();	

		setAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.debug_log, menu);
		MenuItem search = menu.findItem(R.id.search);
		// Tints the search icon by multiplying it with the grey color, using the context set in
		// onActivityCreated.
		search.getIcon().setColorFilter(context.getResources().getColor(R.color.icon_grey), PorterDuff.Mode.MULTIPLY);

		searchMenuItem = search;
		searchView = (SearchView) search.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Filtering already ran in onQueryTextChange, so submitting only asks the list to
				// redraw.
				adapter.notifyDataSetChanged();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Empty text goes back to the chosen severity filter; All restores every row.
				if (TextUtils.isEmpty(s)) {
					adapter.getFilter().filter(options[selected]);
				} else {
					adapter.getFilter().filter(s.toString());
				}
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		// Closing the search restores the rows of the chosen severity filter.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				adapter.getFilter().filter(options[selected]);
				return true;
			}           
		});  
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	private void selectMenu(Menu m){

	}

	public void setAdapter(){

		// Starts on All; the radio row reads this value when it is drawn.
		selected = 0;

		data = sortList(WFILog.getInstance().fetchRows());
		original = new ArrayList<Item>();
		// A separate copy, so clearing and refilling data never empties the source that filters
		// read.
		original.addAll(data);

		adapter = new ListArrayAdapter(getActivity(), data);
		setListAdapter(adapter);
	}

	public List<Item> sortList(List<WFILogEntry> orig){
		List<Item> items = new ArrayList<Item>();

		// The first three rows are always the two headers and the button row; the severity filter
		// keeps them, but the message filter drops them.
		items.add(new Header("Filter"));
		items.add(new RadioItem(options));
		items.add(new Header("Entries"));

		DateTimeFormatter format = DateTimeFormat.forPattern("hh:mm:ss.SSS a");
		for (WFILogEntry entry : orig){
			items.add(new ListItem(format.print(entry.logDate), entry.severity, entry.message));
		}

		return items;
	}

	/**
	 * position indexes the filtered data list, so it matches the row on screen; header and button
	 * rows do nothing when tapped.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {

		Item item = data.get(position);
		if (item instanceof ListItem) {
			ListItem listItem = (ListItem) item;
			
			String title = listItem.date + " - " + listItem.severity;
			String body = listItem.message;
			
			WFIAlertDialog.showAlert(context, title, body, Gravity.TOP | Gravity.LEFT);
		}
	}

	/**
	 * The ordinals 0 to 2 serve as the adapter's view types, so getViewTypeCount and
	 * getItemViewType must stay in step with this enum.
	 */
	public enum RowType {
		LIST_ITEM, HEADER_ITEM, RADIO_ITEM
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
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.debug_log_header_row, null);
			} else {
				view = convertView;
			}
			TextView text = (TextView) view.findViewById(R.id.separator);
			text.setText(name);
			return view;
		}
	}

	public interface Item {
		public int getViewType();
		public View getView(LayoutInflater inflater, View convertView);
	}

	public class ListItem implements Item {
		private final String date;
		private final String severity;
		private final String message;

		public ListItem(String date, String severity, String message) {
			this.date = format(date);
			this.severity = severity;
			this.message = message;
		}
		
		/**
		 * Parses the text with the pattern given and prints it as hour, minute, second with AM or
		 * PM; any text that fails to parse is kept unchanged.
		 */
		public String format(String orig) {
			String formatted;
			try {
				DateTimeFormatter in = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZ");
				DateTime unformatted = in.parseDateTime(orig);
				
				DateTimeFormatter out = DateTimeFormat.forPattern("hh:mm:ss a");
				formatted = out.print(unformatted);
			} catch (Exception e) {
				formatted = orig;
			}
			
			return formatted;
		}

		@Override
		public int getViewType() {
			return RowType.LIST_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			final ViewHolder.ListItemViewHolder viewHolder;
			if (convertView == null) {
				view = inflater.inflate(R.layout.debug_log_item_row, null);

				viewHolder = new ViewHolder().new ListItemViewHolder();

				viewHolder.dateView = (TextView) view.findViewById(R.id.dateView);
				viewHolder.messageView = (TextView) view.findViewById(R.id.messageView);
				viewHolder.severityView = (TextView) view.findViewById(R.id.severityView);

				// Loads the font only when a new row view is inflated; recycled views keep the
				// typeface set here.
				Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/proximanova_semibold.ttf");

				viewHolder.dateView.setTypeface(tf);
				viewHolder.messageView.setTypeface(tf);
				viewHolder.severityView.setTypeface(tf);
				
				viewHolder.dateView.setTextColor(context.getResources().getColor(R.color.symphony_gray));

				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder.ListItemViewHolder) convertView.getTag();
			}

			viewHolder.messageView.setText(message);
			viewHolder.severityView.setText(severity);
			viewHolder.dateView.setText(date);
			
			// Each branch sets a color, because a recycled view still carries the color of the row
			// it showed before.
			if (severity.equals("Error")) {
				viewHolder.severityView.setTextColor(context.getResources().getColor(R.color.symphony_red));
			} else if (severity.equals("Warning")) {
				viewHolder.severityView.setTextColor(context.getResources().getColor(R.color.symphony_yellow));
			} else {
				viewHolder.severityView.setTextColor(context.getResources().getColor(R.color.symphony_main_dark));
			}

			return view;		
		}
	}
	
	public class RadioItem implements Item {
		private final String[] options;

		public RadioItem(String[] options) {
			this.options = options;
		}

		@Override
		public int getViewType() {
			return RowType.RADIO_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			ViewHolder.RadioItemViewHolder viewHolder;
			if (convertView == null) {
				view = inflater.inflate(R.layout.debug_log_radio_row, null);

				viewHolder = new ViewHolder().new RadioItemViewHolder();

				viewHolder.all = (Button) view.findViewById(R.id.buttonAll);
				viewHolder.warnings = (Button) view.findViewById(R.id.buttonWarnings);
				viewHolder.errors = (Button) view.findViewById(R.id.buttonErrors);

				final Button buttonAll = viewHolder.all;
				final Button buttonErrors = viewHolder.errors;
				final Button buttonWarnings = viewHolder.warnings;

				// Each listener updates selected first, so a later empty or closed search
				// reapplies the same severity.
				viewHolder.all.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						selected = 0;
						adapter.getFilter().filter(options[0]);

						setSelected(buttonAll, true);
						setSelected(buttonErrors, false);
						setSelected(buttonWarnings, false);
					}
				});

				viewHolder.warnings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						selected = 1;
						adapter.getFilter().filter(options[1]);

						setSelected(buttonErrors, false);
						setSelected(buttonAll, false);
						setSelected(buttonWarnings, true);
					}
				});

				viewHolder.errors.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						selected = 2;
						adapter.getFilter().filter(options[2]);

						setSelected(buttonWarnings, false);
						setSelected(buttonAll, false);
						setSelected(buttonErrors, true);
					}
				});

				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder.RadioItemViewHolder) convertView.getTag();
			}

			// Runs for new and recycled views alike, so the buttons always show the current
			// selected value.
			setSelected(viewHolder.all, selected == 0);
			setSelected(viewHolder.warnings, selected == 1);
			setSelected(viewHolder.errors, selected == 2);

			return view;
		}
	}
	
	/**
	 * Marks a button as chosen with white text on the main color, or as not chosen with grey text
	 * on the disabled color.
	 */
	public void setSelected(Button button, boolean val) {

		int selectedText = getResources().getColor(R.color.white);
		int selectedBkd	= getResources().getColor(R.color.symphony_main);
		int disabledBkd = getResources().getColor(R.color.symphony_disabled);
		int disabledColor = getResources().getColor(R.color.symphony_gray);

		button.setTextColor(val ? selectedText : disabledColor);
		button.setBackgroundColor(val ? selectedBkd : disabledBkd);
	}

	/**
	 * The holders are inner classes of an inner class, so each one is created through a fresh
	 * ViewHolder instance, as in new ViewHolder().new ListItemViewHolder().
	 */
	public class ViewHolder {
		public TextView textView;

		public class RadioItemViewHolder extends ViewHolder {
			public Button all;
			public Button errors;
			public Button warnings;
		}

		public class ListItemViewHolder extends ViewHolder {
			public TextView dateView;
			public TextView messageView;
			public TextView severityView;
		}

		public class HeaderItemViewHolder extends ViewHolder { }
	}

	private class ListArrayAdapter extends ArrayAdapter<Item> implements Filterable {

		private LayoutInflater mInflater;
		LogFilter logFilter;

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
			// Lets the list recycle only views of the same row type, so each getView cast of
			// getTag finds the holder type it stored.
			return getItem(position).getViewType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads data directly; this matches the adapter only while data is the same list the
			// adapter was built on.
			return data.get(position).getView(mInflater, convertView);
		}

		@Override
		public Filter getFilter() {
			if (logFilter == null)
				logFilter = new LogFilter();

			return logFilter;
		}

		private class LogFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults;
				
				// A constraint exactly equal to All, Warning or Error is taken as a severity
				// choice; any other text, including search text, is matched against messages.
				if (constraint.toString().equals(WARNINGS) 
						|| constraint.toString().equals(ALL)
						|| constraint.toString().equals(ERRORS)) {
					filterResults = severity(constraint);
				} else {
					filterResults = message(constraint);
				}
					
				return filterResults;
			}

			/**
			 * Runs on the UI thread after performFiltering; data is only changed here, so the list
			 * never sees a half-built list.
			 */
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// An empty result, which only the message filter can give, clears the list and
				// marks the old rows invalid.
				if (results.count == 0){
					data.clear();
					ListArrayAdapter.this.notifyDataSetChanged();
					ListArrayAdapter.this.notifyDataSetInvalidated();
				} else {
					data.clear();
					data.addAll((List<Item>) results.values);
					ListArrayAdapter.this.notifyDataSetChanged();
				}
			}

			/**
			 * Keeps every non-entry row, then filters entries by severity. Warning keeps warnings
			 * and errors, and Error keeps only errors. For example, with one row each of another
			 * severity, Warning and Error, Warning yields 3 + 2 = 5 rows and Error yields 3 + 1 =
			 * 4. Entries of any other severity show only under All.
			 */
			private FilterResults severity(CharSequence constraint){
				FilterResults filterResults = new FilterResults();

				// All, null or empty text returns original itself, restoring every row.
				if (constraint != null && constraint.length() != 0 && !constraint.toString().equals("All")){

					List<Item> nItemList = new ArrayList<Item>();

					for(Item i : original){
						if (i.getViewType() != RowType.LIST_ITEM.ordinal()){
							nItemList.add(i);
							continue;
						}
						
						if (constraint.toString().equals("Warning")) {
							if (((ListItem) i).severity.equals(ERRORS) || ((ListItem) i).severity.equals(WARNINGS)) {
								nItemList.add(i);
							}
						} else if (constraint.toString().equals("Error")) {
							if (((ListItem) i).severity.equals(ERRORS)) {
								nItemList.add(i);
							}
						}
					}
					filterResults.values = nItemList;
					filterResults.count = nItemList.size();
				}
				else {
					filterResults.values = original;
					filterResults.count = original.size();
				}
				return filterResults;	
			}

			/**
			 * Keeps only entry rows whose message contains the text, ignoring case, so typing time
			 * matches a message with Timeout in it. The headers and the button row are left out
			 * while searching.
			 */
			private FilterResults message(CharSequence constraint){
				FilterResults filterResults = new FilterResults();

				if (constraint != null && constraint.length() != 0){

					List<Item> nItemList = new ArrayList<Item>();

					for(Item i : original){
						if (i instanceof ListItem){
							if (((ListItem) i).message.toLowerCase().contains(constraint.toString().toLowerCase())){
								nItemList.add(i);
							}
						}
					}
					filterResults.values = nItemList;
					filterResults.count = nItemList.size();
				}
				else {
					filterResults.values = original;
					filterResults.count = original.size();
				}
				return filterResults;	
			}
		}
	}
}
