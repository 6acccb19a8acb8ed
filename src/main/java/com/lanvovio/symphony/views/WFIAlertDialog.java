/*
 * Each public method builds a title-less Dialog through build, which fills in the title and body.
 * It then gives the buttons a dismiss listener and calls show, which sizes the window and shows it
 * unless the activity is finishing. The dialog is returned even when not shown, so callers can
 * replace listeners or adjust views afterwards. The same semibold font from FontFactory is set on
 * every title, body and button.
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
 * Builds and shows the app's alert dialogs and returns them, so callers can change the buttons.
 */
public class WFIAlertDialog {

    private WFIAlertDialog() {
    }

    /**
     * One-button alert (layout alert_fault): title, body, and a Button R.id.button that dismisses
     * the dialog unless the caller replaces its listener.
     */
    public static Dialog showAlert(Activity activity, String title, String body) {
        // The layout must contain R.id.title, R.id.body and R.id.button; a missing one yields a
        // null view and a NullPointerException here or in build.
        final Dialog dialog = build(activity, R.layout.alert_fault, title, body);
        Typeface typeface = FontFactory.getInstance().getAppFontSemibold();

        Button button = (Button) dialog.findViewById(R.id.button);
        button.setTypeface(typeface);
        // A caller's later setOnClickListener replaces this one, so a replacement must dismiss the
        // dialog itself if the dialog should close.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        show(activity, dialog);
        return dialog;
    }

    /**
     * As showAlert, with the body text aligned by gravity (e.g. Gravity.TOP | Gravity.LEFT for a
     * long log message).
     */
    public static Dialog showAlert(Activity activity, String title, String body, int gravity) {
        // The gravity is applied after the dialog is already showing; the body re-lays out to the
        // new alignment.
        Dialog dialog = showAlert(activity, title, body);

        TextView bodyTV = (TextView) dialog.findViewById(R.id.body);
        bodyTV.setGravity(gravity);

        return dialog;
    }

    /**
     * Two-button confirmation (layout alert_triple_action without its destructive button): Button
     * R.id.cancelButton labelled cancelText and Button R.id.confirmationButton labelled
     * confirmText. Both dismiss the dialog unless the caller replaces their listeners.
     */
    public static Dialog showEHeatAlert(Activity activity, String title, String body, String cancelText, String confirmText) {
        final Dialog dialog = build(activity, R.layout.alert_triple_action, title, body);
        Typeface typeface = FontFactory.getInstance().getAppFontSemibold();

        // Only two choices here, so the discard button of the shared layout is hidden.
        dialog.findViewById(R.id.destructiveButton).setVisibility(View.GONE);

        // One listener instance serves both buttons; replacing one button's listener leaves the
        // other still dismissing.
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setText(cancelText);
        cancelButton.setTypeface(typeface);
        cancelButton.setOnClickListener(dismissListener);

        Button confirmButton = (Button) dialog.findViewById(R.id.confirmationButton);
        confirmButton.setText(confirmText);
        confirmButton.setTypeface(typeface);
        confirmButton.setOnClickListener(dismissListener);

        show(activity, dialog);
        return dialog;
    }

    /**
     * A title-less dialog with the given layout, its R.id.title and R.id.body filled in.
     */
    private static Dialog build(Activity activity, int layout, String title, String body) {
        Dialog dialog = new Dialog(activity);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        Typeface typeface = FontFactory.getInstance().getAppFontSemibold();

        TextView titleTV = (TextView) dialog.findViewById(R.id.title);
        titleTV.setText(title);
        titleTV.setTypeface(typeface);

        TextView bodyTV = (TextView) dialog.findViewById(R.id.body);
        bodyTV.setText(body);
        bodyTV.setTypeface(typeface);
        return dialog;
    }

    /**
     * Sizes the window like the app's other alerts and shows it. A finishing activity can't show a
     * dialog, so then it is only built.
     */
    private static void show(Activity activity, Dialog dialog) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // A touch outside the window also closes the dialog, so a caller can't count on a button
        // having been pressed.
        dialog.setCanceledOnTouchOutside(true);
        // y = 0 removes any vertical offset, leaving the window at its default gravity position.
        params.y = 0;
        dialog.getWindow().setAttributes(params);
        // Width comes from an integer resource; height wraps the content.
        dialog.getWindow().setLayout(activity.getResources().getInteger(R.integer.dialog_wdith), WindowManager.LayoutParams.WRAP_CONTENT);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
