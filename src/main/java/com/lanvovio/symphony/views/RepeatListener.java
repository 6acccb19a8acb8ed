/*
 * Drives repeated clicks from one held touch using a main-thread Handler. On down it cancels any
 * pending repeat, records and presses the view, schedules the runnable and clicks once. The
 * runnable reschedules itself before each further click, and stop removes the pending run and
 * un-presses the view on up or cancel. downView is the shared state: null means no touch is
 * active, which also makes a stray run do nothing.
 */
package com.lanvovio.symphony.views;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for the set-point arrow buttons. A tap clicks once; holding the button down
 * clicks again after INITIAL_INTERVAL ms and then every NORMAL_INTERVAL ms until the finger lifts
 * (or the touch is cancelled, or the button gets disabled).
 */
public class RepeatListener implements View.OnTouchListener {

    private static final int INITIAL_INTERVAL = 400;
    private static final int NORMAL_INTERVAL = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The direction flag the callers pass: true for every down (decrease) button, false for every
     * up (increase) button. Nothing in the app reads it back; repeating works the same either way.
     */
    private final boolean decrease;

    private final View.OnClickListener clickListener;

    private View downView;

    private final Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            if (downView == null) {
                return;
            }
            // A button disabled while held gets no more touch events here, so the repeat stops
            // itself.
            if (!downView.isEnabled()) {
                stop();
                return;
            }
            // Scheduling before the click keeps the rhythm even if the click disables the button;
            // the next run then sees that and stops.
            handler.postDelayed(this, NORMAL_INTERVAL);
            clickListener.onClick(downView);
        }
    };

    public RepeatListener(boolean decrease, View.OnClickListener clickListener) {
        this.decrease = decrease;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without this, a second down with no up in between would leave two repeat chains
                // running.
                handler.removeCallbacks(handlerRunnable);
                downView = view;
                downView.setPressed(true);
                // Timing example: holding for one second gives clicks at 0, 400, 500, 600, 700,
                // 800, 900 and 1000 ms, eight in all.
                handler.postDelayed(handlerRunnable, INITIAL_INTERVAL);
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stop();
                return true;
        }
        // Move and other events return false, so the view's own touch handling still runs for
        // them.
        return false;
    }

    private void stop() {
        handler.removeCallbacks(handlerRunnable);
        if (downView != null) {
            downView.setPressed(false);
            downView = null;
        }
    }
}
