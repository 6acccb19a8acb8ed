/*
 * Base activity that the app's screens extend. onCreate loads two fonts, picks up shared
 * singletons and the custom settings, builds the navigation choices and colours the status bar.
 * showDropdown turns the action bar into a list dropdown whose empty last entry stays selected, so
 * the bar shows the current title; picking any other entry starts another screen for result and
 * records which entrance animation to play. onStart then plays slide transitions on phones. It
 * also provides tablet popup sizing, device-class checks, time-format patterns, one shared
 * progress dialog, and helpers that style text in the semibold font and nav colour.
 */
package com.lanvovio.symphony;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvovio.symphony.classes.CustomTypefaceSpan;
import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.WFIUICommon;
import com.lanvovio.symphony.classes.model.WFISetting;

public class SymphonyActivity extends ActionBarActivity {

	/**
	 * Values for transition_option, read by onStart. Only NAVIGATION_ENTRANCE overrides the
	 * animation; FADE_ENTRANCE and NO_ENTRANCE leave the default transition.
	 */
	public static final int NO_ENTRANCE = 0;
	public static final int NAVIGATION_ENTRANCE = 1;
	public static final int FADE_ENTRANCE = 2;

	ActionBar actionBar;
	String title;
	/**
	 * The dropdown listener ignores the first selection callback it receives and clears this flag,
	 * so only later selections start screens.
	 */
	Boolean mNaviFirstHit = true;

	private ListViewAdapter listViewAdapter;

	WFIUICommon common;
	SymphonyActivity activity;

	/**
	 * Created on first use by showProgressDialog and reused after that; dismissProgress hides this
	 * same instance.
	 */
	ProgressDialog progressDialog;

	private static final String DEVICES_TITLE = "Devices";
	private static final String NOTIFICATIONS_TITLE = "Notifications";
	private static final String DEALER_TITLE = "Find a Dealer";
	private static final String SETTINGS_TITLE = "Settings";

	
	WFIStatsAdapter statsAdapter;
	/**
	 * Set only by showAsPopup; while it is set, setTitle flushes pending framework fragment
	 * transactions before updating the bar.
	 */
	boolean popup;

	int transition_option;
	/**
	 * 1 after a fresh create and 2 after a restore. The first onStart moves 1 to 2, so the
	 * slide-in-left plays once and every later start plays the slide-right animation.
	 */
	int onStartCount;
	
	public WFISetting settings;
	
	public Typeface typeface;
	public Typeface regular;

	public SymphonyActivity() {
		this.popup = false;
		this.transition_option = NAVIGATION_ENTRANCE;
		this.onStartCount = 0;
	}

	/**
	 * When v is null, the decor view's window token is used, so the keyboard can be hidden without
	 * a focused view.
	 */
	public void hideKeyboard(View v) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow((v != null ? v : activity.getWindow().getDecorView())
				.getWindowToken(), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// activity must be assigned before the font loads below, which read assets through it.
		this.activity = this;
		this.title = "Symphony";
		
		this.typeface = Typeface.createFromAsset(activity.getAssets(),
				"fonts/proximanova_semibold.ttf");
		this.regular = Typeface.createFromAsset(activity.getAssets(),
				"fonts/proximanova_reg.ttf");

		this.common = WFIUICommon.getInstance();
		this.statsAdapter = WFIStatsAdapter.getInstance();
		this.settings = MyApplication.getInstance().customSetting;

		this.actionBar = getSupportActionBar();

		if (savedInstanceState == null) {
			this.onStartCount = 1;
		} else {
			this.onStartCount = 2;
		}

		// choices must exist before showDropdown builds the adapter, because getCount and
		// getDropDownView read these arrays.
		setChoices();

		this.setStatusBarColor(this.getResources().getColor(
				R.color.symphony_main));
	}

	public void setChoices() {
		// The trailing empty entry is the hidden item kept selected so the title shows
    	if (WFIDemoSimulator.manager().demoMode){
    		this.choices = new String[] {DEVICES_TITLE, DEALER_TITLE, SETTINGS_TITLE, ""};
    		this.choices_img = new int[] {R.drawable.home, R.drawable.geounit, R.drawable.settings, 0};
    	} else {
    		this.choices = new String[] {DEVICES_TITLE, NOTIFICATIONS_TITLE, SETTINGS_TITLE,  ""};
    		this.choices_img = new int[] {R.drawable.home, R.drawable.bell, R.drawable.settings, 0};
    	}
	}
	
	/**
	 * Does nothing until showDropdown has created the adapter. It rebuilds the choices in case
	 * demo mode changed, then reselects the hidden last entry so the bar shows the title again
	 * after a launched screen returns.
	 */
	public void onResume() {
		super.onResume();
		if (this.listViewAdapter != null) {
			setChoices();
			this.actionBar.setSelectedNavigationItem(this.choices.length - 1);
			this.listViewAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Tablets get no transition override here.
		if (!isTabletDevice()) {

			if (this.onStartCount == 1) {
				this.onStartCount++;
				switch (this.transition_option) {
				case FADE_ENTRANCE: {
					break;

				}

				case NAVIGATION_ENTRANCE: {
					overridePendingTransition(R.anim.anim_slide_in_left,
							R.anim.anim_slide_out_left);
					break;

				}

				case NO_ENTRANCE: {
					break;
				}

				}

			} else if (this.onStartCount > 1) {
				switch (this.transition_option) {

				case FADE_ENTRANCE: {
					break;

				}

				case NAVIGATION_ENTRANCE: {
					overridePendingTransition(R.anim.anim_slide_in_right,
							R.anim.anim_slide_out_right);
					break;

				}

				case NO_ENTRANCE: {
					break;

				}

				}
			}

		}

	}

	private void styleTitleTextView(TextView mTitleTextView) {
		int titleColor;
		titleColor = activity.getResources().getColor(R.color.symphony_nav);
		mTitleTextView.setTextColor(titleColor);
		mTitleTextView.setTextSize(20);
		mTitleTextView.setTypeface(typeface);
	}

	/**
	 * The stored title is also what the adapter's collapsed view displays. The spans keep the size
	 * unchanged, apply the nav colour and set the semibold font. If the dropdown exists,
	 * reselecting the hidden entry and notifying the adapter redraws the collapsed row with the
	 * new title.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (this.popup) {
			getFragmentManager().executePendingTransactions();
		}

		SpannableString s = new SpannableString(title);
		s.setSpan(
				new RelativeSizeSpan(1f), 0,
				s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(
				new ForegroundColorSpan(activity.getResources().getColor(
						R.color.symphony_nav)), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		s.setSpan(new CustomTypefaceSpan(this.typeface), 0, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		this.actionBar.setTitle(s);

		if (this.listViewAdapter != null) {
			this.actionBar.setSelectedNavigationItem(this.choices.length - 1);
			this.listViewAdapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * Before Lollipop the status bar keeps its theme colour.
	 */
	public void setStatusBarColor(int color) {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        getWindow().setStatusBarColor(color);
	    }

	}
	
	public void showBackButton() {
		if (actionBar != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.actionBar.setHomeButtonEnabled(true);
			this.actionBar.setDisplayHomeAsUpEnabled(true);
			this.actionBar.setDisplayShowHomeEnabled(true);
		}
	}

	String[] choices;
	int[] choices_img;

	/**
	 * View holder stored as each row's tag. basePadding is the image's bottom padding as inflated,
	 * kept so recycled dropdown rows can get the layout padding back.
	 */
	static class ListContent {
		TextView name;
		ImageView img_p;
		LinearLayout base;
		int basePadding;
	}

	/**
	 * Serves both the collapsed bar view (getView) and the open list (getDropDownView) from the
	 * choices arrays. The count includes the hidden last entry.
	 */
	public class ListViewAdapter extends BaseAdapter implements SpinnerAdapter {

		private LayoutInflater mInflater;

		public ListViewAdapter(Context con) {
			this.mInflater = LayoutInflater.from(con);
		}

		@Override
		public int getCount() {
			return choices.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListContent holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.action_title_drop,
						null);
				holder = new ListContent();

				holder.name = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.img_p = (ImageView) convertView
						.findViewById(R.id.imageView1);

				styleTitleTextView(holder.name);
			

				convertView.setTag(holder);
			} else {
				holder = (ListContent) convertView.getTag();
			}

			holder.img_p.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_logo));

			holder.name.setText(title);

			return convertView;
		}

		@SuppressLint("NewApi")
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			ListContent holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.action_dropdown, null);
				holder = new ListContent();

				holder.name = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.img_p = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.base = (LinearLayout) convertView
						.findViewById(R.id.base);
				holder.basePadding = holder.img_p.getPaddingBottom();

				styleTitleTextView(holder.name);

				convertView.setTag(holder);
			} else {
				holder = (ListContent) convertView.getTag();
			}

			// Every entry but the last is drawn; the last, hidden one collapses to GONE so it
			// takes no space in the list.
			if(position < getCount()-1){
				holder.img_p.setImageDrawable(getResources().getDrawable(choices_img[position]));
				holder.name.setText("" + choices[position]);
				// The second entry gets 15% more vertical padding than the layout's. For example, a
				// padding of 20 becomes 23 on top and bottom, and left and right become 0. Other
				// entries, recycled rows included, keep the layout's padding.
				if ( position==1 ){
					int padding = (int)(holder.basePadding * 1.15);
					holder.img_p.setPadding(0, padding, 0, padding);
				} else {
					holder.img_p.setPadding(holder.basePadding, holder.basePadding, holder.basePadding, holder.basePadding);
				}

				// Icons are tinted with the nav colour; the dealer icon is filtered with the clear
				// colour instead.
				holder.img_p.setColorFilter(getResources().getColor(R.color.symphony_nav));
				if ( choices[position].equals(DEALER_TITLE) ){
					holder.img_p.setColorFilter(getResources().getColor(R.color.clear));
				}
				
				holder.name.setVisibility(View.VISIBLE);
				holder.img_p.setVisibility(View.VISIBLE);
				holder.base.setVisibility(View.VISIBLE);
			}else{
				holder.name.setVisibility(View.GONE);
				holder.img_p.setVisibility(View.GONE);
				holder.base.setVisibility(View.GONE);			
			}
			parent.setVerticalScrollBarEnabled(false);

			return convertView;
		}

	}


	/**
	 * Order matters: the adapter and list mode are set up first, the hidden entry is selected
	 * before and after the callbacks are installed, and title and home displays are turned off
	 * because the collapsed row shows the logo and title itself.
	 */
	public void showDropdown() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		this.listViewAdapter = new ListViewAdapter(this);
		actionBar.setSelectedNavigationItem(this.choices.length - 1);
		actionBar.setListNavigationCallbacks(this.listViewAdapter,
				new ActionBar.OnNavigationListener() {

					@Override
					public boolean onNavigationItemSelected(int itemPosition,
							long itemId) {
						if (mNaviFirstHit) {
							mNaviFirstHit = false;
							return true;
						}

						boolean handled = true;
						// Selecting the hidden entry does nothing and reports handled. Each known
						// entry first reselects the hidden one, so the bar keeps the title, then
						// starts its screen with request code 1.
						if (itemPosition != choices.length - 1) {
							String choice = choices[itemPosition];
							if (choice.equals(SETTINGS_TITLE)) {
								actionBar.setSelectedNavigationItem(choices.length - 1);
								Intent intent = new Intent(activity,
										SettingsActivity.class);
								startActivityForResult(intent, 1);
								// Sets the animation that onStart plays when this activity comes
								// back into view.
								activity.transition_option = SymphonyActivity.NAVIGATION_ENTRANCE;
							} else if (choice.equals(DEVICES_TITLE)) {

								actionBar.setSelectedNavigationItem(choices.length - 1);
								Intent intent = new Intent(activity,
										DeviceListActivity.class);
								startActivityForResult(intent, 1);
								// Coming back from the device list plays no slide transition.
								activity.transition_option = SymphonyActivity.NO_ENTRANCE;
							} else if (choice.equals(NOTIFICATIONS_TITLE)) {

								actionBar.setSelectedNavigationItem(choices.length - 1);
								Intent intent = new Intent(activity,
										NotificationsActivity.class);
								activity.startActivityForResult(intent, 1);
							    activity.transition_option = SymphonyActivity.NAVIGATION_ENTRANCE;
							}  else if (choice.equals(DEALER_TITLE)) {
								actionBar.setSelectedNavigationItem(choices.length - 1);
								Intent intent = new Intent(activity,
										DealerForm.class);
								activity.startActivityForResult(intent, 1);
							    activity.transition_option = SymphonyActivity.NAVIGATION_ENTRANCE;
							} else {

								// A name matching none of the known titles only shows a toast and
								// returns false.
								Toast.makeText(activity, choices[itemPosition], Toast.LENGTH_SHORT)
										.show();
								handled = false;
							}
						}

						return handled;

					}
				});

		if (actionBar != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
		}
		actionBar.setSelectedNavigationItem(choices.length - 1);

	}

	/**
	 * Dims the window behind at half strength and shrinks the window. Portrait width uses 0.9 on
	 * seven-inch screens and 0.85 elsewhere; landscape width uses 0.6. Height is 0.75 in portrait,
	 * 0.85 in landscape, or full in landscape when isAutofit. For example, 1080x1920 portrait on a
	 * ten-inch screen gives 918x1440, and 1920x1080 landscape gives 1152x918, or 1152x1080 with
	 * autofit. The compound assignments truncate the results to int.
	 */
	public void showAsPopup(boolean isAutofit) {
		this.popup = true;
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		double xFac = this.isSevenInchDevice() ? .9 : .85;
		boolean isLandscape = width > height;
		width *= isLandscape ? .6 : xFac;
		height *= isAutofit && isLandscape ? 1 : isLandscape ? .85 : .75;
		params.height = height;
		params.width = width;
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		activity.getWindow().setAttributes(params);
	}

	/**
	 * Both size checks compare the per-configuration screen_type string resource.
	 */
	public boolean isTenInchDevice() {
		String screen_type = this.getResources().getString(R.string.screen_type);

		return screen_type.equals("10-inch-tablet");
	}

	public boolean isSevenInchDevice() {
		String screen_type = this.getResources().getString(R.string.screen_type);

		return screen_type.equals("7-inch-tablet");
	}

	/**
	 * A screen_type resource naming either tablet size returns true at once; otherwise only the
	 * extra-large screen test below can make it true.
	 */
	public boolean isTabletDevice() {
		boolean isTablet = false;

		String screen_type = this.getResources().getString(R.string.screen_type);

		if (screen_type != null) {
			if (screen_type.equals("7-inch-tablet")
					|| screen_type.equals("10-inch-tablet")) {
				return true;
			}
		}

		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// Extra-large screens count as tablets only at the listed densities.
		boolean xlarge = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		if (xlarge) {

			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				isTablet = true;
			}
		}

		return isTablet;

	}

	public boolean is24HourFormat() {
		return DateFormat.is24HourFormat(activity);
	}
	/**
	 * Returns a pattern matching the system clock setting. For example, minutes=true on a 12-hour
	 * device gives "h:mm a", and minutes=false on a 24-hour device gives "HH".
	 */
	public String getTimeFormatWithMinutes(boolean minutes) {
		if (minutes) {
			if (is24HourFormat()) {
				return "HH:mm";
			}
			return "h:mm a";
		} else {
			if (is24HourFormat()) {
				return "HH";
			}
			return "h a";
		}

	}

	/**
	 * The public overloads pass -1, so none of them set a progress value.
	 */
	public Dialog showProgressDialog() {
		return showProgressDialog("", false, -1);
	}

	public Dialog showProgressDialog(String message) {
		return showProgressDialog(message, false, -1);
	}

	public Dialog showProgressDialog(boolean showLine) {
		return showProgressDialog("", showLine, -1);
	}

	/**
	 * Returns null while the activity is finishing. A BadTokenException from show() is logged, and
	 * the rest of the styling is skipped. The horizontal layout tints the progress drawable and
	 * the default layout tints the indeterminate one, using setTint from Lollipop and an SRC_ATOP
	 * colour filter before it. An empty message hides the text view.
	 */
	private Dialog showProgressDialog(String message, boolean showLine, int val) {
		if (this.activity.isFinishing())
			return null;

		if (this.progressDialog == null)
			this.progressDialog = new ProgressDialog(this.activity);


		this.progressDialog.setCancelable(false);
		boolean isLineShown = false;
		try {
			this.progressDialog.show();
			isLineShown = showLine;
			if (isLineShown) {
				this.progressDialog
						.setContentView(R.layout.progressdialog_horizontal);
			} else
				this.progressDialog.setContentView(R.layout.progressdialog);
			this.progressDialog.getWindow().setTitle("");
			this.progressDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(R.color.clear)));
			
			int progressColor = 0;
			progressColor = activity.getResources().getColor(R.color.symphony_main_dark);
			ProgressBar v = (ProgressBar)this.progressDialog.findViewById(R.id.progress_bar);
			
			Drawable d;
			if (isLineShown)
				d = v.getProgressDrawable();
			else
				d = v.getIndeterminateDrawable();
			if (val > -1)
				v.setProgress(val);

			// apply style 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				d.setTint(progressColor);
			}
			else {
				d.setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
			}


			TextView bodyFontText = (TextView) this.progressDialog
					.findViewById(R.id.progress_text);
			bodyFontText.setVisibility(View.VISIBLE);
			bodyFontText.setTextColor(progressColor);
			if (message.length() > 0) {
				bodyFontText.setVisibility(View.VISIBLE);

				bodyFontText.setText(message);
			} else {
				bodyFontText.setVisibility(View.GONE);
			}
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}

		return this.progressDialog;
	}

	/**
	 * Leaves the dialog alone while the activity is finishing.
	 */
	public void dismissProgress() {
		if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
			if (this.activity.isFinishing()) {
				return;
			}

			this.progressDialog.dismiss();
		}
	}

	/**
	 * Unlike showProgressDialog, each call builds a new dialog that is not stored, so the caller
	 * has to dismiss it. A BadTokenException from show() is ignored, and the spinner is tinted
	 * with MULTIPLY.
	 */
	public ProgressDialog createProgress() {
		ProgressDialog p = new ProgressDialog(this.activity);
		try {
			p.show();
		} catch (WindowManager.BadTokenException e) {
		}

		p.setCancelable(false);
		p.setContentView(R.layout.progressdialog);

		ProgressBar v = (ProgressBar) p.findViewById(R.id.progress_bar);
		v.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.symphony_main_dark), PorterDuff.Mode.MULTIPLY);
		

		
		return p;
	}

	/**
	 * Applies the semibold font and nav colour over the whole value. It returns an editable
	 * builder, whereas wrapInSpanAgain below returns an immutable SpannableString with the same
	 * spans.
	 */
	public CharSequence wrapInSpan(CharSequence value) {

		int color = this.getResources().getColor(R.color.symphony_nav);
		SpannableStringBuilder sb = new SpannableStringBuilder(value);
		sb.setSpan(new CustomTypefaceSpan(this.typeface), 0, value.length(),
				0);
		sb.setSpan(
				new ForegroundColorSpan(color),
				0,
				value.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}

	public SpannableString wrapInSpanAgain(CharSequence value) {

		int color = this.getResources().getColor(R.color.symphony_nav);
		SpannableString sb = new SpannableString(value);
		sb.setSpan(new CustomTypefaceSpan(this.typeface), 0, value.length(),
				0);
		sb.setSpan(
				new ForegroundColorSpan(color),
				0,
				value.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}
}
