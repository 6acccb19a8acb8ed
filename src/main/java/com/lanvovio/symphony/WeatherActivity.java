/*
 * Shows a weather forecast screen on top of SymphonyActivity. On tablets it sizes itself as a
 * popup, using autofit on seven-inch screens, and it may lock to portrait. It adds a
 * WeatherFragment built from the "stat-index" extra, default 0, only when none is attached, so a
 * recreated activity keeps its restored fragment. Back and the home button both finish it.
 */
package com.lanvovio.symphony;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

public class WeatherActivity extends SymphonyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		if (this.isTabletDevice()) {
			showAsPopup(isSevenInchDevice());
		}
		
		if (getResources().getBoolean(R.bool.portrait_only)) {

			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.debug_log_activity);
		
		// On tablets showAsPopup has set popup, so this also flushes pending framework fragment
		// transactions.
		this.setTitle("Weather Forecast");

		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentById(android.R.id.content);

		if (frag == null) {
			WeatherFragment fragment = WeatherFragment.init(getIntent().getIntExtra(
					"stat-index", 0));
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		this.setStatusBarColor(this.getResources().getColor(
				R.color.symphony_dark_gray));
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
