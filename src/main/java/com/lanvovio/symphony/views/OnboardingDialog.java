/*
 * Holds the text of two hint dialogs and shows each through WFIAlertDialog.showAlert. Each method
 * first asks for the dialog, then sets its flag on the activity's settings and saves them. The
 * flag is therefore set whether or not showAlert actually displayed the dialog. The returned
 * Dialog is the one showAlert built, with its dismissing button.
 */
package com.lanvovio.symphony.views;

import android.app.Dialog;

import com.lanvovio.symphony.SymphonyActivity;

/**
 * First-run hints (a one-button alert) for the main screen and the vacation screen. Each
 * builds and shows its dialog, returns it, and marks the hint as viewed in the settings, so the
 * callers' onboarding checks stop showing it. Settings' resetOnboarding ("Reset hints") clears the
 * marks again.
 */
public class OnboardingDialog {

    /**
     * Each body is one string of bullet points separated by blank lines; the bullet is a Unicode
     * bullet followed by a space.
     */
    private static final String BULLET = "\u2022 ";

    private static final String MAIN_TITLE = "Welcome to Symphony";
    private static final String MAIN_BODY =
            BULLET + "Swipe left or right to move between your thermostats.\n\n"
            + BULLET + "Tap the heat or cool setpoint to change it, or use its arrows to step it up or down.\n\n"
            + BULLET + "Tap Mode or Fan to change how your system runs.\n\n"
            + BULLET + "Tap the outdoor temperature for the weather forecast.\n\n"
            + BULLET + "Use the menu for energy use, schedule, vacation and holds, and the title bar to reach your devices, notifications, dealers and settings.";

    private static final String VACATION_TITLE = "Vacation";
    private static final String VACATION_BODY =
            BULLET + "Tap the left circle to choose when you leave, and the right circle to choose when you return.\n\n"
            + BULLET + "Set the heat and cool setpoints and the fan mode to use while you are away.\n\n"
            + BULLET + "Tap Save to send the vacation to your thermostat.";

    private OnboardingDialog() {
    }

    public static Dialog showMainOnboardingDialog(SymphonyActivity activity) {
        Dialog dialog = WFIAlertDialog.showAlert(activity, MAIN_TITLE, MAIN_BODY);

        // The flag is saved right after it is set, so the mark is stored together with the
        // showing.
        activity.settings.hasViewedMainOnboarding = true;
        activity.settings.save();

        return dialog;
    }

    public static Dialog showVacationOnboardingDialog(SymphonyActivity activity) {
        Dialog dialog = WFIAlertDialog.showAlert(activity, VACATION_TITLE, VACATION_BODY);

        activity.settings.hasViewedVacationOnboarding = true;
        activity.settings.save();

        return dialog;
    }
}
