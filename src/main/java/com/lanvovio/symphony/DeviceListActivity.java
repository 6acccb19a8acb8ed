/*
 * Shows DeviceListFragment as a full-screen list. On tablets it appears as a popup, and the layout
 * can be locked to portrait. The Stat extra from the starting intent is returned as the result
 * code when the screen is left by the home button or back, and custom slide animations mark
 * entering and leaving.
 */
package com.lanvovio.symphony;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

public class DeviceListActivity extends SymphonyActivity {

	int statIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTabletDevice())
			showAsPopup(false);
		
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.list_activity);

		setTitle("Devices");

		Intent i = getIntent();
		// Defaults to 0 when the caller sends no Stat extra; close hands it back as the result
		// code.
		statIndex = i.getIntExtra("Stat", 0) ;

		FragmentManager fm = getSupportFragmentManager();
		// After the activity is recreated the fragment manager already holds the fragment, so
		// adding it again would stack a second copy.
		if (fm.findFragmentById(android.R.id.content) == null) {
			DeviceListFragment list = new DeviceListFragment();
			fm.beginTransaction().add(android.R.id.content, list).commit();
		}

		showBackButton();
		
		actionBar.setIcon(null);
		setStatusBarColor(getResources().getColor(R.color.symphony_dark_gray));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			close();
			setResult(statIndex);
			selected = true;
			break;

		default:
			selected = super.onOptionsItemSelected(item);
			break;
		}

		return selected;
	}

	@Override
	public void onBackPressed() {
		// Sets the result before the default back handling finishes the activity, so the caller
		// still gets statIndex.
		close();
		super.onBackPressed();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// The list slides in from the bottom; onPause uses the top pair for leaving.
		overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_slide_out_bottom);
	}
	
	@Override
	public void onPause(){
		overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_top);
		super.onPause();
	}

	private void close(){
		setResult(statIndex);
		finish();
	}
}
