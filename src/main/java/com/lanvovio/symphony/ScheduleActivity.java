package com.lanvovio.symphony;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;

/**
 * Edits the schedule mode of one stat. Back and home ask to save first when the mode has changed.
 */
public class ScheduleActivity extends SymphonyActivity {

	public int index, originalScheduleMode;
	public int selectedScheduleMode = 0;
	static Typeface tf;
	WFIStat stat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTabletDevice()) {
			showAsPopup(isSevenInchDevice());
		}

		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.schedule_activity);

		// The "Stat" extra indexes WFIStatsAdapter's stats list and defaults to 0.
		index = getIntent().getIntExtra("Stat", 0);

		// The fragment is added only on first creation. After recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new ScheduleFragment()).commit();
		}

		stat = WFIStatsAdapter.getInstance().stats.get(index);
		// A negative scheduleMode is treated as mode 0.
		selectedScheduleMode = (stat.scheduleMode > -1) ? stat.scheduleMode : 0;
		originalScheduleMode = selectedScheduleMode;
		setTitle((stat.name != null) ? "Schedule for " + stat.name : "Schedule");
	}

	/**
	 * Both values are kept so a pending change survives recreation. Without them, hasChanged would
	 * see the mode reset from stat.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("original", originalScheduleMode);
		savedInstanceState.putInt("selected", selectedScheduleMode);
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		selectedScheduleMode = savedInstanceState.getInt("selected");
		originalScheduleMode = savedInstanceState.getInt("original");
	}

	@Override
	public void onBackPressed() {
		askForConfirmation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				askForConfirmation();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void close() {
		// The result code carries the stat index, not a success flag.
		setResult(index);
		finish();
	}

	private void askForConfirmation() {

		if (hasChanged()) {
			String titleString = "Schedule Mode Changed";
			String messageString = "You have changed Schedule mode settings. Save now?";

			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.alert_triple_action);
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(titleString);
			title.setTypeface(typeface);
			TextView body = (TextView) dialog.findViewById(R.id.body);
			body.setText(messageString);
			body.setTypeface(typeface);
			Button destructiveButton = (Button) dialog
					.findViewById(R.id.destructiveButton);
			destructiveButton.setTypeface(typeface);
			destructiveButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Closes without saving, so the selected mode is discarded.
							close();
							dialog.dismiss();
						}
					});
			Button cancelButton = (Button) dialog
					.findViewById(R.id.cancelButton);
			cancelButton.setTypeface(typeface);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			Button saveButton = (Button) dialog
					.findViewById(R.id.confirmationButton);
			saveButton.setTypeface(typeface);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Saving happens before close so the new mode is applied before the activity
					// finishes.
					save();
					dialog.dismiss();
					close();
				}
			});

			WindowManager.LayoutParams wmlp = dialog.getWindow()
					.getAttributes();
			dialog.setCanceledOnTouchOutside(true);
			wmlp.y = 0; // y position
			dialog.getWindow().setAttributes(wmlp);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.show();
		} else {
			close();
		}
	}

	private void save() {
		statsAdapter.setScheduleMode(selectedScheduleMode, stat);
	}

	private boolean hasChanged() {
		return originalScheduleMode != selectedScheduleMode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The child's result code becomes the stat index that close returns.
		index = resultCode;
	}
}
