/*
 * Drives a Robolectric app the way a device would, for tests. It resolves the launcher activity
 * and keeps its own stack of ActivityControllers, with the calling activity and intent of each
 * entry held in parallel lists at the same index. settle runs the main looper in 50 ms steps;
 * after each step followActivities starts newly requested activities of this app, records intents
 * for other apps in leftApp, and pops finished activities, handing their results back to the
 * caller. Lifecycle helpers, text readers for screens and dialogs, and newProcess, which resets
 * the app's singletons, complete the picture.
 */
package com.lanvovio.symphony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.Logging.WFINotificationsLog;
import com.lanvovio.symphony.classes.StatsData.WFIStatsAdapter;
import com.lanvovio.symphony.classes.model.WFISetting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the part of the device for tests and the start command: launches the activity the
 * manifest names as launcher, starts every activity the app starts, hands results back to the
 * caller when an activity finishes, and runs the main looper and background threads in between.
 */
public class Device {

    /**
     * Index 0 is the bottom activity and the last entry is the top. callers and intents hold one
     * entry per activity at the same index, so every add and remove must touch all three.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity the package manager resolves for MAIN and LAUNCHER in this package.
        // With no launcher, get(0) throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return launch(main);
    }

    public Activity launch(Intent intent) {
        start(intent);
        // A second of app time lets the first screen finish starting, and lets any activity it
        // launches at once take the top.
        settle(1000);
        return top();
    }

    public Activity top() {
        // Null when nothing is open, which is also how close ends its loop.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity activity = top();
        if (!type.isInstance(activity)) {
            // The failure names whatever is on top, so a wrong screen or an empty stack shows up
            // in the message.
            throw new AssertionError("Expected " + type.getSimpleName() + " on top, found " + activity);
        }
        return (T) activity;
    }

    public void click(int id) {
        click(top().findViewById(id));
    }

    public void click(View view) {
        if (view == null) {
            // A missing id on the top activity fails here, instead of as a NullPointerException.
            throw new AssertionError("No such view on " + top());
        }
        view.performClick();
        // Half a second after each tap lets listeners, posted work and started activities run.
        settle(500);
    }

    public void back() {
        top().onBackPressed();
        settle(500);
    }

    /**
     * With a live server the looper's clock keeps pace with the real one, so the app's timeouts
     * measure the same time as the server's replies take. Otherwise it runs about ten times faster.
     */
    public boolean realTime;

    /** A see-through screen (another app's dialog) comes over the top activity and goes: paused and resumed, never stopped. */
    public void coverAndUncover() {
        // Only the top activity is touched. Those below are already stopped.
        stack.get(stack.size() - 1).pause().resume();
        settle(500);
    }

    /** The user switches to another app and back: the screen on top pauses, stops and resumes. */
    public void leaveAndReturn() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        settle(500);
    }

    /** The device turns: the top activity is made again from the state it saved. */
    public void rotate() {
        // recreate goes through onSaveInstanceState, destroys the activity and builds a new one.
        // The controller keeps its place in the stack.
        stack.get(stack.size() - 1).recreate();
        settle(500);
    }

    /** Launches the app, taps "Try Demo" and closes the first dialogs; returns the main screen. */
    public AWLActivity signInDemo() {
        launch();
        return tryDemo();
    }

    /** Taps "Try Demo" on the sign-in screen and closes the first dialogs; returns the main screen. */
    public AWLActivity tryDemo() {
        click(R.id.demoButton);
        settle(3000);
        // Dialogs the demo shows at start are closed so the main screen is on top and clear.
        closeDialogs();
        return top(AWLActivity.class);
    }

    /** Opens Settings from the main screen's title-bar dropdown, as a user does; returns its preferences. */
    public PreferenceFragment openSettings(AWLActivity main) {
        main.getSupportActionBar().setSelectedNavigationItem(Arrays.asList(main.choices).indexOf("Settings"));
        settle(500);
        // The preference screen is the fragment in the Settings activity's content area.
        return (PreferenceFragment) top(SettingsActivity.class).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens Settings from the main screen's title-bar dropdown and taps Sign Out. */
    public void signOut(AWLActivity main) {
        Preference signOut = openSettings(main).findPreference("sign_out");
        // The click listener is called directly, without going through the list row.
        signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
        settle(1000);
    }

    /** Dismisses every dialog that shows. */
    public void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // A short settle lets dismiss listeners run.
        settle(100);
    }

    /** Closes the screens left open, as the system does when the process ends. */
    public void close() {
        // Each finish is followed by a settle, in which followActivities pops the finished
        // activity and brings back the one below it, until the stack is empty.
        while (top() != null) {
            top().finish();
            settle(100);
        }
    }

    /**
     * Starts a test as a new process would. The app's singletons outlive a test in Robolectric's
     * class loader: this tears down what sign-out does (SettingsFragment), starts a new in-process
     * broadcast bus (earlier tests' activities stay registered on the old one), points the settings
     * at this test's application and rereads them, and drops the open logs.
     */
    public static void newProcess() throws Exception {
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a new bus, so receivers
        // left by earlier tests' activities no longer get broadcasts.
        bus.set(null, null);
        // Demo mode, polling and the network client are stopped and the stats reset, which is what
        // sign-out does.
        WFIDemoSimulator.manager().demoMode = false;
        WFIPollManager.getInstance().stopAllPolling();
        WFIPollManager.getInstance().requestType = 0;
        WFIStatsAdapter.getInstance().awlClient.close();
        WFIStatsAdapter.getInstance().awlClient.clearQueue();
        WFIStatsAdapter.getInstance().reset();
        Field context = WFISetting.class.getDeclaredField("context");
        context.setAccessible(true);
        // The settings singleton is pointed at this test's application before load, so it rereads
        // the preferences of this run.
        context.set(WFISetting.getInstance(), MyApplication.getAppContext());
        WFISetting.getInstance().load();
        for (Class<?> type : new Class<?>[] {WFILog.class, WFINotificationsLog.class}) {
            Field log = type.getDeclaredField("instance");
            log.setAccessible(true);
            // With the static instances cleared, the next getInstance opens both logs afresh.
            log.set(null, null);
        }
    }

    /** A new process of a new install: nothing stored. */
    public static void newInstall() throws Exception {
        newProcess();
        // Clearing comes after newProcess, so it acts on the settings already pointed at this
        // test's application.
        WFISetting.getInstance().clearPrefs();
    }

    /** Runs the app for about the given time: looper tasks, background threads, started and finished activities. */
    public void settle(long millis) {
        long step = 50;
        // Example: settle(120) runs steps at t = 0, 50 and 100, each moving the looper clock by 50
        // ms, sleeping only after the first two (100 + 50 > 120), then does a final zero-length
        // pass. The looper clock moves 150 ms in all.
        for (long t = 0; t <= millis; t += step) {
            runLooper(step);
            followActivities();
            if (t + step <= millis) {
                try {
                    Thread.sleep(realTime ? step : 5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // The final pass runs tasks due right now and picks up activities started by the last
        // step.
        runLooper(0);
        followActivities();
    }

    /**
     * Runs the main looper's tasks due within the given time, moving its clock along. A task that
     * posts itself again at once (an animation waiting for its clock, such as the pull-to-refresh
     * header's) would keep the clock still for ever, so after many tasks at one instant the clock
     * moves on a millisecond, as time passes on a device while it works.
     */
    private static void runLooper(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // end is fixed from the looper's clock before any task runs, so tasks that post more work
        // stop at this same limit.
        long end = SystemClock.uptimeMillis() + millis;
        long instant = -1;
        int tasks = 0;
        while (true) {
            Duration next = looper.getNextScheduledTaskTime();
            // A zero duration means nothing is scheduled. Tasks due after end wait for a later
            // step.
            if (next.isZero() || next.toMillis() > end) {
                break;
            }
            long now = SystemClock.uptimeMillis();
            // The 101st task run at one instant moves the clock 1 ms, so a task that keeps posting
            // itself for now cannot stall the loop.
            if (now == instant && ++tasks > 100) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                tasks = 0;
            } else if (now != instant) {
                instant = now;
                tasks = 0;
            }
            looper.runOneTask();
        }
        // Whatever time is left up to end passes even if no task was due, so each call moves the
        // clock by exactly millis.
        if (SystemClock.uptimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        }
    }

    /** Waits up to the given time, running the app, until the condition holds. */
    public boolean waitFor(long millis, java.util.function.BooleanSupplier condition) {
        // Checks, then runs 100 ms, so waitFor(5000, ...) checks at most 50 times plus once after
        // the loop. It returns at the first true without running further.
        for (long t = 0; t < millis; t += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            settle(100);
        }
        return condition.getAsBoolean();
    }

    private void followActivities() {
        boolean changed = true;
        // Each pass handles at most one started intent and one finished activity. It repeats until
        // a pass changes nothing, because starting or finishing can lead to more of either.
        while (changed) {
            changed = false;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null
                        || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    // An intent for another app (browser, e-mail, dialer, maps) leaves the app: recorded, not run.
                    leftApp.add(next);
                } else {
                    // Only intents naming a component in this package reach start, so start can
                    // rely on getComponent not being null.
                    start(next);
                }
                changed = true;
            }
            // Scanned from the top down, and stopped after the first finish because removal shifts
            // the indices. The next pass finds any others.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
        }
    }

    /** Implicit intents the app sent out of itself, oldest first. */
    public final List<Intent> leftApp = new ArrayList<>();

    private void start(Intent intent) {
        // The caller is stopped before the new activity is created, which matches the order on a
        // device.
        Activity caller = top();
        if (caller != null) {
            stackPause(caller);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // Roots are marked before setup, so onCreate of the new activity already sees
            // isTaskRoot false unless it is at the bottom.
            markTaskRoot();
            controller.setup();
            // Added only after setup, at the index the controller took in the stack. A null caller
            // means the first activity, which gets no result.
            callers.add(caller);
            intents.add(intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private final List<Activity> callers = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    private void stackPause(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            // A caller that is already finishing is left alone, so finish can still pause it
            // itself.
            if (controller.get() == activity && !activity.isFinishing()) {
                controller.pause().stop();
            }
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity finished = controller.get();
        Activity caller = callers.remove(index);
        Intent intent = intents.remove(index);
        // After the removal, the index equals the size only if the removed entry was the top, for
        // example index 2 of a stack that had 3.
        boolean wasTop = index == stack.size();
        if (wasTop) {
            controller.pause();
        }
        // The result goes back only if the caller is still open and still in the stack. It is
        // delivered after restart and before resume, so onActivityResult runs before onResume, as
        // on a device.
        if (caller != null && !caller.isFinishing() && stack.contains(controllerOf(caller))) {
            ActivityController<? extends Activity> callerController = controllerOf(caller);
            if (wasTop) {
                callerController.restart();
            }
            shadowOf(caller).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            // A caller that finishes while handling the result is not resumed, as on a device.
            if (wasTop && !caller.isFinishing()) {
                callerController.resume();
            }
        } else if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
        // The finished activity is stopped and destroyed only after the one below has resumed, and
        // the roots are marked again because the bottom may have changed.
        controller.stop().destroy();
        markTaskRoot();
    }

    /** Only the bottom activity is its task's root, as on a device (Robolectric takes each for a root). */
    private void markTaskRoot() {
        for (int i = 0; i < stack.size(); i++) {
            shadowOf(stack.get(i).get()).setIsTaskRoot(i == 0);
        }
    }

    /**
     * Null when the activity is no longer in the stack.
     */
    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** The texts a user sees: the top activity's visible views, then every dialog that shows. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        Activity activity = top();
        if (activity != null) {
            // The header line is "[ClassName] title". For a SymphonyActivity its title field is
            // used rather than the window title.
            CharSequence title = activity instanceof SymphonyActivity ? ((SymphonyActivity) activity).title : activity.getTitle();
            text.append("[").append(activity.getClass().getSimpleName()).append("] ").append(title).append('\n');
            collect(activity.getWindow().getDecorView(), text);
        }
        // Dismissed dialogs stay in getShownDialogs, so only those still showing are added, each
        // under a "[dialog]" line.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                text.append("[dialog]\n");
                collect(dialog.getWindow().getDecorView(), text);
            }
        }
        return text.toString();
    }

    /** The texts of the dialog shown last. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) {
            throw new AssertionError("No dialog");
        }
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Hidden views and views scrolled out of the window (such as the pager's neighbouring pages) are not seen.
        if (view.getVisibility() != View.VISIBLE || (view.getWidth() > 0 && !view.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            // Text is trimmed and blank texts are dropped, so every line added holds something
            // visible.
            if (s != null && s.toString().trim().length() > 0) {
                text.append(s.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are read in order, depth first, so the text follows the view tree from top
            // to bottom.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
