package com.lanvovio.symphony;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvovio.symphony.classes.Logging.WFINotificationsEntry;
import com.lanvovio.symphony.classes.Logging.WFINotificationsLog;
import com.lanvovio.symphony.notifications.WFINotificationsManager;
import com.lanvovio.symphony.views.WFIAlertDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists logged fault notifications with the newest first. Pulling down asks the server for new
 * entries, and scrolling near the end appends older ones.
 */
public class NotificationsActivity extends SymphonyActivity {

	private static final String REMOVE_TITLE   = "Remove All";
	ListArrayAdapter adapter;
	ListView listView;
	private List<Item> data;
	TextView backgroundTextView;
	boolean changed;
	PtrClassicFrameLayout mPtrFrame;

	public enum RowType {
	    LIST_ITEM, LOADING_ITEM
	}

	public interface Item {
	    public int getViewType();
	    public View getView(LayoutInflater inflater, View convertView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTabletDevice()) {
			showAsPopup(isSevenInchDevice());
		}

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The log has to be open before refreshData runs at the end of onCreate. It is loaded for
		// the current user and server.
		boolean open = WFINotificationsLog.getInstance().databaseOpen;
		if (!open)
			WFINotificationsLog.getInstance().loadLogForUsername(settings.userName, settings.server);

		setContentView(R.layout.activity_notifications);
		setTitle("Notifications");
		setListView();

		backgroundTextView = (TextView)findViewById(R.id.backgroundTextView);
		backgroundTextView.setTypeface(typeface);

		backgroundTextView.setTextColor(getResources().getColor(R.color.symphony_disabled));
		int smallSize = 20;
		if (isTenInchDevice()) {
			smallSize = 36;
		} else if (isTabletDevice()) {
			smallSize = 26;
		}
		backgroundTextView.setTextSize(smallSize);
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);

		// header
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// A pull can only start when the list is scrolled to the top. The header stays open until
		// the receiver calls refreshComplete after a broadcast.
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						listView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				remoteRefresh();
			}
		});

		mPtrFrame.setResistance(1.7f);
		mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		mPtrFrame.setDurationToClose(200);
		mPtrFrame.setDurationToCloseHeader(1000);
		mPtrFrame.setPullToRefresh(false);
		mPtrFrame.setKeepHeaderWhenRefresh(true);
		mPtrFrame.setLoadingMinTime(1250);

		refreshData();

	}

	@Override
	public void onResume() {
		super.onResume();
		addObserver();

		// The auto refresh triggers onRefreshBegin, so every resume asks the server again.
		// addObserver has already run, so the reply broadcast can close the header.
		mPtrFrame.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh(true);
			}
		}, 500);

	}

	public void remoteRefresh() {
		WFINotificationsManager manager = new WFINotificationsManager(activity);
		manager.sendRead();
	}

	@Override
	public void onPause() {
		removeObserver();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from a child activity marks the log as changed.
		if (resultCode == 1) {
			changed = true;
		}
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, activity.wrapInSpan(REMOVE_TITLE)).setTitleCondensed(REMOVE_TITLE)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				close();
				break;
			default:
				// The remove item is matched by its condensed title, not by id, so that title must
				// equal REMOVE_TITLE exactly.
				if (REMOVE_TITLE.equals(item.getTitleCondensed().toString())) {
					askForConfirmation();
				} else {
					result = super.onOptionsItemSelected(item);
				}
				break;
		}
		return result;
	}

	/**
	 * Any broadcast on the AWLClient action ends the refresh header. Only these two messages also
	 * fetch new entries.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("AWLClient");
            if (message.equals("remote-notification-received")) {
				refreshData();
			} else if (message.equals("AWLClient")) {
				refreshData();
			}
			mPtrFrame.refreshComplete();
        }
    };

	private void addObserver() {
		// Unregistering first means a repeated onResume never leaves the receiver registered
		// twice.
		removeObserver();
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mMessageReceiver, new IntentFilter("AWLClient"));
	}

	private void removeObserver() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				mMessageReceiver);
	}

	private void close() {
		setResult(0);
		finish();
	}

	public void setListView() {
		listView = (ListView)findViewById(R.id.dynamicListView);
		setAdapter();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!(data.get(position) instanceof ListItem)) return;
				ListItem item = (ListItem)data.get(position);
				String title = "Fault: E" + item.entry.faultCode;
				String message = String.format("%s\n%s", item.entry.faultTitle, item.entry.dateString);
				WFIAlertDialog.showAlert(activity, title, message);
			}
		});
		Handler handler = new Handler();
		// Until this runs, scrolling never loads older entries.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With a buffer of 3, a load starts once the last visible row is within three rows
				// of the end.
				listView.setOnScrollListener(new InfiniteScrollListener(3) {
					@Override public void loadMore(int page, int totalItemsCount) {
						loadOlder();
					}
				});
			}
		}, 400);

	}

	/**
	 * isLoading starts true, so the first onScroll with rows only records the count and does not
	 * call loadMore.
	 */
	abstract public class InfiniteScrollListener implements AbsListView.OnScrollListener {

		private int bufferItemCount = 10; // number of items before the end of the list to load the next page
		private int currentPage = 0;
		private int itemCount = 0;
		private boolean isLoading = true;

		public InfiniteScrollListener(int bufferItemCount) {
			this.bufferItemCount = bufferItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// don't need to implement
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// A shrinking count, such as after the log is cleared, resets the baseline. At zero,
			// paging waits for the list to grow again.
			if (totalItemCount < itemCount) {
				this.itemCount = totalItemCount;
				if (totalItemCount == 0) {
					this.isLoading = true;
				}
			}

			// Growth past the last seen count means the previous load has finished.
			if (isLoading && (totalItemCount > itemCount)) {
				isLoading = false;
				itemCount = totalItemCount;
				currentPage++;
			}

			// Example: 20 rows, 8 visible, first visible 9 gives 20 - 8 = 12 and 9 + 3 = 12, so a
			// load is requested.
			if (!isLoading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + bufferItemCount)) {
				loadMore(currentPage + 1, totalItemCount);
				isLoading = true;
			}
		}

		// Defines the process for actually loading more data based on page
		public abstract void loadMore(int page, int totalItemsCount);
	}

	/**
	 * Appends the entries older than the last listed one. A loading row goes in first and is
	 * replaced after 1333 ms. While it is last, another call does nothing because the instanceof
	 * check fails.
	 */
	public void loadOlder () {
		if (data.size()>0) {
			Item object = data.get(data.size()-1);
			if (object instanceof ListItem) {
				final ListItem last = (ListItem)object;
				final List<WFINotificationsEntry> entries = WFINotificationsLog.getInstance().fetchBefore(last.entry);
				if (entries != null && entries.size() != 0) {

					final LoadingItem l = new LoadingItem(false);
					data.add(l);
					adapter.notifyDataSetChanged();

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Removes the loading row. If Remove All took it away meanwhile, the
							// fetched entries are gone from the log too and are not added.
							if (!data.remove(l)) return;

							for (WFINotificationsEntry entry : entries) {
								ListItem item = new ListItem(entry);
								data.add(item);
							}
							adapter.notifyDataSetChanged();
						}
					}, 1333);
				}
			}
		}
	}

	public void loadNewer () {
		if (data.size()>0) {
			Item object = data.get(data.size()-1);
			if (object instanceof ListItem) {
				final ListItem last = (ListItem)object;
				final List<WFINotificationsEntry> entries = WFINotificationsLog.getInstance().fetchBefore(last.entry);
				if (entries != null && entries.size() != 0) {

					final LoadingItem l = new LoadingItem(false);
					data.add(l);
					adapter.notifyDataSetChanged();

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!data.remove(l)) return;

							for (WFINotificationsEntry entry : entries) {
								ListItem item = new ListItem(entry);
								data.add(item);
							}
							adapter.notifyDataSetChanged();
						}
					}, 1333);
				}
			}
		}
	}

	/**
	 * One row per log entry, showing date, name, fault title and location.
	 */
	public class ListItem implements Item {

		WFINotificationsEntry entry;

		public ListItem(WFINotificationsEntry entry) {
			this.entry = entry;
		}

		@Override
	    public int getViewType() {
	        return RowType.LIST_ITEM.ordinal();
	    }

		@Override
	    public View getView(LayoutInflater inflater, View convertView) {
	        View view;
	        if (convertView == null) {
	            view = inflater.inflate(R.layout.notifications_log_row, null, false);
	            // Do some initialization
				ViewHolder holder = new ViewHolder();
				ViewHolder.ListItemViewHolder viewHolder = holder.new ListItemViewHolder();
				viewHolder.messageView = (TextView)view.findViewById(R.id.messageView);
				viewHolder.dateView = (TextView)view.findViewById(R.id.dateView);
				viewHolder.titleView = (TextView)view.findViewById(R.id.titleView);
				viewHolder.locationView = (TextView)view.findViewById(R.id.locationView);

				// The font is loaded only when a new row view is inflated. Recycled views keep the
				// one already set.
				Typeface tf = Typeface.createFromAsset(activity.getAssets(),
						"fonts/proximanova_semibold.ttf");
				viewHolder.titleView.setTypeface(tf);
				viewHolder.messageView.setTypeface(tf);
				viewHolder.dateView.setTypeface(tf);
				viewHolder.locationView.setTypeface(tf);

	            view.setTag(viewHolder);
	        } else {
	            view = convertView;
	        }

			// This cast holds because getItemViewType keeps list rows and loading rows from
			// sharing recycled views.
			ViewHolder.ListItemViewHolder holder = (ViewHolder.ListItemViewHolder) view.getTag();
			holder.dateView.setText(entry.dateString);
			holder.titleView.setText(entry.name);
			holder.messageView.setText(entry.faultTitle);
			holder.locationView.setText(entry.location);

	        return view;
	    }
	}

	/**
	 * Placeholder row with an indeterminate spinner, shown while older entries are appended.
	 */
	public class LoadingItem implements Item {

		boolean last;

		public LoadingItem(boolean last) {
			this.last = last;
		}

		@Override
	    public int getViewType() {
	        return RowType.LOADING_ITEM.ordinal();
	    }
		@Override
	    public View getView(LayoutInflater inflater, View convertView) {
	        View view;
	        if (convertView == null) {
	            view = inflater.inflate(R.layout.progress_loading_row, null, false);
	            // Do some initialization
				ViewHolder holder = new ViewHolder();
				ViewHolder.LoadingItemViewHolder viewHolder = holder.new LoadingItemViewHolder();

				viewHolder.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
				viewHolder.progressBar.setIndeterminate(true);
	            view.setTag(viewHolder);
	        } else {
	            view = convertView;
	        }

	        return view;
	    }
	}

	public class ViewHolder {

		public class ListItemViewHolder extends ViewHolder {
			public TextView messageView;
			public TextView dateView;
			public TextView titleView;
			public TextView locationView;
		}

		public class LoadingItemViewHolder extends ViewHolder {
			public ProgressBar progressBar;
		}

	}

	private class ListArrayAdapter extends ArrayAdapter<Item> {

		private LayoutInflater mInflater;

	    public ListArrayAdapter(Activity context, List<Item> results) {
	        super(context, R.layout.notifications_log_row, results);
	        mInflater = LayoutInflater.from(context);
	    }

		/**
		 * Two view types keep convertView of the same kind as the row, which the tag casts in
		 * getView depend on.
		 */
		@Override
	    public int getViewTypeCount() {
	        return RowType.values().length;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        return getItem(position).getViewType();
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads from data, the same list the adapter wraps.
			return data.get(position).getView(mInflater, convertView);
		}

	}

	public void setAdapter() {

		// The adapter wraps this list directly, so every change to data must be followed by
		// notifyDataSetChanged.
		data = new ArrayList<>();

		adapter = new ListArrayAdapter(activity, data);
		listView.setAdapter(adapter);
	}

	/**
	 * Prepends the entries newer than the first row, which is the newest one. With an empty list,
	 * start stays null.
	 */
	public void refreshData() {

		int originalSize = data.size();
		WFINotificationsEntry start = null;

		if (originalSize>0) {
			ListItem item = (ListItem)data.get(0);
			start = item.entry;
		}

		List<WFINotificationsEntry> entries = WFINotificationsLog.getInstance().fetchAfter(start);

		// need to insert these items at the beginning of data in the order that they are fetched
		if (entries != null) {
			// Inserting at a rising index keeps the fetched order. For example, fetched A, B
			// before existing C gives A, B, C.
			int x = 0;
			for (WFINotificationsEntry entry : entries) {
				ListItem item = new ListItem(entry);
				data.add(x, item);
				x++;
			}
			adapter.notifyDataSetChanged();
		}
		// The empty-state text shows only when no rows remain.
		backgroundTextView.setText(data.size() > 0 ? "" : "No Notifications");
	}


/////// Dialogs**********************************************************************

	private void askForConfirmation () {
		String titleString = "Clear Log";
		String messageString = "Are you sure you remove history of all notifications?";
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_confirmation);
		TextView title = (TextView)dialog.findViewById(R.id.title);
		title.setText(titleString);
		title.setTypeface(typeface);
		TextView body = (TextView)dialog.findViewById(R.id.body);
		body.setText(messageString);
		body.setTypeface(typeface);
		Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
		cancelButton.setText("Cancel");
		cancelButton.setTypeface(typeface);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		Button saveButton = (Button)dialog.findViewById(R.id.saveButton);
		saveButton.setText(REMOVE_TITLE);
		saveButton.setTypeface(typeface);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// data is cleared before refreshData so start is null, instead of pointing at an
				// entry that was just removed from the log.
				WFINotificationsLog.getInstance().clearLog();
				data.clear();
				refreshData();
				dialog.dismiss();
			}
		});

		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		dialog.setCanceledOnTouchOutside(true);
		wmlp.y = 0; // y position
		dialog.getWindow().setAttributes(wmlp);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}
}
