/*
 * Shows a modal, titleless confirmation dialog built from the alert_confirmation layout. Its save
 * and cancel buttons are relabeled Update and Ignore. Update starts the client's download with the
 * given callback and then closes the dialog; Ignore only closes it. The dialog is returned already
 * showing.
 */
package com.lanvovio.symphony.classes.updater;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.lanvovio.symphony.R;
import com.lanvovio.symphony.SymphonyActivity;

import java.io.File;

public class WFIAppUpdaterDialog {

	public static Dialog showUpdateAlert(final SymphonyActivity activity, final WFIAppUpdaterClient appUpdater, final AjaxCallback<File> callback){

		final Dialog dialog = new Dialog(activity);
		// Not cancelable, so the back key cannot close it; the user must press one of the two
		// buttons.
		dialog.setCancelable(false);
		// Android requires window features to be requested before the content view is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_confirmation);

		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText("Update Available");
		title.setTypeface(activity.typeface);

		TextView body = (TextView) dialog.findViewById(R.id.body);
		body.setText("A new version of Symphony is available. Would you like to update?");
		body.setTypeface(activity.typeface);
	    
		Button updateButton = (Button) dialog.findViewById(R.id.saveButton);
		updateButton.setText("Update");
		updateButton.setTypeface(activity.typeface);
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                // The download starts before the dismiss, and its result arrives later through the
                // callback, after the dialog is gone.
                appUpdater.downloadAppUpdate(callback);
				dialog.dismiss();
			}
		});
		
		Button ignoreButton = (Button) dialog.findViewById(R.id.cancelButton);
		ignoreButton.setText("Ignore");
		ignoreButton.setTypeface(activity.typeface);
		ignoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		return dialog;
	}

}
