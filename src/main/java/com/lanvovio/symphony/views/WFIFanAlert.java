/*
 * Builds a four-choice dialog with a title and hands it back unshown, so the caller can relabel
 * the buttons and attach listeners before calling alert.show(). fanModeOptions inflates the
 * layout, collects each view into a public field and gives every one the same semibold font. It
 * wires only Cancel, which dismisses. It then fixes the window size. Each call makes a new Dialog,
 * so callers keep the returned object rather than sharing one.
 */
package com.lanvovio.symphony.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanvovio.symphony.R;
import com.lanvovio.symphony.cache.FontFactory;

/**
 * Fan-mode chooser (layout alert_fan_mode): a title and Auto / Continuous / Intermittent / Cancel
 * buttons. fanModeOptions builds it without showing it; the caller sets the button listeners and
 * calls alert.show(). Cancel dismisses the dialog unless the caller replaces its listener.
 * DealerListActivity reuses it as a Call / Drive chooser by relabelling the buttons.
 */
public class WFIFanAlert {

    /**
     * The dialog itself. Every button below lives in it, so showing or dismissing this field shows
     * or hides them all.
     */
    public Dialog alert;
    public TextView titleView;
    public Button autoButton;
    public Button continuousButton;
    public Button intermittentButton;
    public Button cancelButton;

    /**
     * Private, so an instance exists only through fanModeOptions, with every field already filled.
     */
    private WFIFanAlert() {
    }

    public static WFIFanAlert fanModeOptions(Activity activity) {
        final WFIFanAlert fanAlert = new WFIFanAlert();

        final Dialog dialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView, so this call has
        // to come first or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_fan_mode);
        fanAlert.alert = dialog;

        // One typeface object is fetched from the shared cache and reused for the title and all
        // four buttons.
        Typeface typeface = FontFactory.getInstance().getAppFontSemibold();

        fanAlert.titleView = (TextView) dialog.findViewById(R.id.titleView);
        fanAlert.titleView.setTypeface(typeface);

        fanAlert.autoButton = (Button) dialog.findViewById(R.id.autoButton);
        fanAlert.autoButton.setTypeface(typeface);

        fanAlert.continuousButton = (Button) dialog.findViewById(R.id.continuousButton);
        fanAlert.continuousButton.setTypeface(typeface);

        fanAlert.intermittentButton = (Button) dialog.findViewById(R.id.intermittentButton);
        fanAlert.intermittentButton.setTypeface(typeface);

        fanAlert.cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        fanAlert.cancelButton.setTypeface(typeface);
        // This listener is only the default. A caller that sets its own listener on cancelButton
        // replaces it, and then Cancel no longer dismisses unless that listener does.
        fanAlert.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The attributes are read, changed (no vertical offset) and written back with
        // setAttributes, because changing the object alone does not update the window.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.setCanceledOnTouchOutside(true);
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        // Width comes from an integer resource; height wraps the content.
        dialog.getWindow().setLayout(activity.getResources().getInteger(R.integer.dialog_wdith), WindowManager.LayoutParams.WRAP_CONTENT);

        // The dialog is built but not shown. Nothing appears until the caller calls alert.show().
        return fanAlert;
    }
}
