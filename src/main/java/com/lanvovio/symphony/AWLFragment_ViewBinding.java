/*
 * Binds an AWLFragment's view fields, click handlers and three theme colors from an inflated
 * layout, then clears them again. The constructor looks up each view by id in the source
 * hierarchy, casts it to the field's type and stores it on the target. Views that take a click
 * also have their listener attached and are kept in private fields. unbind() walks the same set in
 * reverse: it nulls the target's fields, detaches each stored listener and drops its own
 * references. It must be called at most once per instance.
 */
package com.lanvovio.symphony;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanvovio.symphony.views.AutoResizeTextView;
import com.lanvovio.symphony.views.SquareLayout;

/**
 * Holds the fragment being bound plus one private reference per clickable view, so that unbind()
 * can remove exactly the listeners this instance installed.
 */
public class AWLFragment_ViewBinding<T extends AWLFragment> implements Unbinder {
  /**
   * Doubles as the bound/unbound flag: non-null from construction until unbind() sets it to null,
   * after which a second unbind() throws.
   */
  protected T target;

  /**
   * Kept only so unbind() can reach this view to clear its listener; the target's own field is
   * nulled separately and cannot be relied on for that.
   */
  private View coolUpView;

  private View faultButtonView;

  private View heatUpView;

  private View heatDownView;

  private View coolDownView;

  private View fanButtonView;

  private View coolButtonView;

  private View heatButtonView;

  private View modeButtonView;

  private View vacationButtonView;

  private View scheduleButtonView;

  private View rightRingButtonView;

  /**
   * Must run on the UI thread, since it touches views and installs listeners. Nine click views are
   * required, so binding fails with an exception naming the quoted field and method if any of them
   * is absent from source.
   */
  @UiThread
  public AWLFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The quoted description is used only in the failure message. It names both the field and the
    // handler so a missing id can be traced to its binding.
    view = Utils.findRequiredView(source, R.id.coolButtonUp, "field 'coolUp' and method 'coolUp'");
    target.coolUp = Utils.castView(view, R.id.coolButtonUp, "field 'coolUp'", ImageButton.class);
    coolUpView = view;
    // The debouncing listener drops a click that arrives before the previous click's re-enable has
    // run on the main thread. A fast double tap therefore calls coolUp() once, not twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.coolUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.faultButton, "field 'faultButton' and method 'faultButtonClick'");
    target.faultButton = Utils.castView(view, R.id.faultButton, "field 'faultButton'", ImageButton.class);
    faultButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.faultButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.heatButtonUp, "field 'heatUp' and method 'heatUp'");
    target.heatUp = Utils.castView(view, R.id.heatButtonUp, "field 'heatUp'", ImageButton.class);
    heatUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.heatUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.heatButtonDown, "field 'heatDown' and method 'heatDown'");
    target.heatDown = Utils.castView(view, R.id.heatButtonDown, "field 'heatDown'", ImageButton.class);
    heatDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.heatDown();
      }
    });
    view = Utils.findRequiredView(source, R.id.coolButtonDown, "field 'coolDown' and method 'coolDown'");
    target.coolDown = Utils.castView(view, R.id.coolButtonDown, "field 'coolDown'", ImageButton.class);
    coolDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.coolDown();
      }
    });
    view = Utils.findRequiredView(source, R.id.fanButton, "field 'fanButton' and method 'fanButtonClick'");
    target.fanButton = Utils.castView(view, R.id.fanButton, "field 'fanButton'", Button.class);
    fanButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fanButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.openCoolButton, "field 'coolButton' and method 'cool'");
    target.coolButton = Utils.castView(view, R.id.openCoolButton, "field 'coolButton'", Button.class);
    coolButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cool();
      }
    });
    view = Utils.findRequiredView(source, R.id.openHeatButton, "field 'heatButton' and method 'heat'");
    target.heatButton = Utils.castView(view, R.id.openHeatButton, "field 'heatButton'", Button.class);
    heatButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.heat();
      }
    });
    view = Utils.findRequiredView(source, R.id.modeButton, "field 'modeButton' and method 'modeButtonClick'");
    target.modeButton = Utils.castView(view, R.id.modeButton, "field 'modeButton'", Button.class);
    modeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.modeButtonClick();
      }
    });
    // Vacation and schedule buttons are looked up with plain findViewById, so layouts without them
    // bind without error. In that case the target field and vacationButtonView both stay null.
    view = source.findViewById(R.id.vacationButton);
    target.vacationButton = Utils.castView(view, R.id.vacationButton, "field 'vacationButton'", Button.class);
    // Attaching the listener only when the view exists is what makes the null check in unbind()
    // necessary. Removing that check would throw for layouts lacking the button.
    if (view != null) {
      vacationButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.openVacation();
        }
      });
    }
    view = source.findViewById(R.id.scheduleButton);
    target.scheduleButton = Utils.castView(view, R.id.scheduleButton, "field 'scheduleButton'", Button.class);
    if (view != null) {
      scheduleButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.openSchedule();
        }
      });
    }
    // These views get no handler, so no private reference is kept. Required lookups throw when the
    // id is missing; the optional ones (vacationIV, scheduleIV, fanSpacer, scheduleLayout,
    // vacationLayout, scheduleTV, vacationTV) leave the field null instead.
    target.modeIV = Utils.findRequiredViewAsType(source, R.id.modeImageView, "field 'modeIV'", ImageView.class);
    target.vacationIV = Utils.findOptionalViewAsType(source, R.id.vacationIV, "field 'vacationIV'", ImageView.class);
    target.fanIV = Utils.findRequiredViewAsType(source, R.id.fanImageView, "field 'fanIV'", ImageView.class);
    target.scheduleIV = Utils.findOptionalViewAsType(source, R.id.scheduleIV, "field 'scheduleIV'", ImageView.class);
    target.heatTempTV = Utils.findRequiredViewAsType(source, R.id.heatTempTV, "field 'heatTempTV'", TextView.class);
    target.coolTempTV = Utils.findRequiredViewAsType(source, R.id.coolTempTV, "field 'coolTempTV'", TextView.class);
    // The ids do not match the field names here: middleMain feeds indoorTempTV, rightMain feeds
    // outdoorTempTV and leftMain feeds humidityTV. Layout edits must keep these ids in place.
    target.indoorTempTV = Utils.findRequiredViewAsType(source, R.id.middleMain, "field 'indoorTempTV'", TextView.class);
    target.outdoorTempTV = Utils.findRequiredViewAsType(source, R.id.rightMain, "field 'outdoorTempTV'", TextView.class);
    target.humidityTV = Utils.findRequiredViewAsType(source, R.id.leftMain, "field 'humidityTV'", TextView.class);
    target.topLeftTV = Utils.findRequiredViewAsType(source, R.id.topLeftTV, "field 'topLeftTV'", TextView.class);
    target.topRightTV = Utils.findRequiredViewAsType(source, R.id.topRightTV, "field 'topRightTV'", TextView.class);
    target.fanStatusTV = Utils.findRequiredViewAsType(source, R.id.fanStatusTV, "field 'fanStatusTV'", TextView.class);
    target.modeButtonTV = Utils.findRequiredViewAsType(source, R.id.modeButtonTV, "field 'modeButtonTV'", TextView.class);
    target.fanButtonTV = Utils.findRequiredViewAsType(source, R.id.fanButtonTV, "field 'fanButtonTV'", TextView.class);
    target.fanButtonLayout = Utils.findRequiredViewAsType(source, R.id.fanButtonLayout, "field 'fanButtonLayout'", RelativeLayout.class);
    target.fanSpacer = Utils.findOptionalViewAsType(source, R.id.fanSpacer, "field 'fanSpacer'", RelativeLayout.class);
    target.scheduleLayout = Utils.findOptionalViewAsType(source, R.id.scheduleLayout, "field 'scheduleLayout'", RelativeLayout.class);
    target.vacationLayout = Utils.findOptionalViewAsType(source, R.id.vacationLayout, "field 'vacationLayout'", RelativeLayout.class);
    target.humidityLabel = Utils.findRequiredViewAsType(source, R.id.leftDetail, "field 'humidityLabel'", TextView.class);
    target.scheduleTV = Utils.findOptionalViewAsType(source, R.id.scheduleTV, "field 'scheduleTV'", TextView.class);
    target.vacationTV = Utils.findOptionalViewAsType(source, R.id.vacationTV, "field 'vacationTV'", TextView.class);
    target.outdoorLabel = Utils.findRequiredViewAsType(source, R.id.rightDetail, "field 'outdoorLabel'", TextView.class);
    target.incompatibilityMessage = Utils.findRequiredViewAsType(source, R.id.incompatibilityTextView, "field 'incompatibilityMessage'", TextView.class);
    target.modeStatusTV = Utils.findRequiredViewAsType(source, R.id.modeStatusTV, "field 'modeStatusTV'", AutoResizeTextView.class);
    // This is bound as a plain View with no cast, so any view type under incompatibilityView is
    // accepted.
    target.incompatibilityContainer = Utils.findRequiredView(source, R.id.incompatibilityView, "field 'incompatibilityContainer'");
    target.leftRing = Utils.findRequiredViewAsType(source, R.id.left_ring, "field 'leftRing'", SquareLayout.class);
    target.rightRing = Utils.findRequiredViewAsType(source, R.id.right_ring, "field 'rightRing'", SquareLayout.class);
    target.middleRing = Utils.findRequiredViewAsType(source, R.id.middle_ring, "field 'middleRing'", SquareLayout.class);
    target.background = Utils.findRequiredViewAsType(source, R.id.awl_stats, "field 'background'", ViewGroup.class);
    // Bound after the plain views but handled like the earlier buttons: it is required, and its
    // reference is kept for listener removal.
    view = Utils.findRequiredView(source, R.id.right_ring_button, "field 'rightRingButton' and method 'openForecast'");
    target.rightRingButton = Utils.castView(view, R.id.right_ring_button, "field 'rightRingButton'", Button.class);
    rightRingButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openForecast();
      }
    });

    // Colors are resolved through the context's theme, so themed color resources take the active
    // theme's values at bind time. They are not refreshed if the theme changes later.
    Context context = source.getContext();
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();

    target.heatColor = Utils.getColor(res, theme, R.color.symphony_heat);
    target.coolColor = Utils.getColor(res, theme, R.color.symphony_cool);
    target.disabledColor = Utils.getColor(res, theme, R.color.symphony_disabled);
  }

  /**
   * Subclasses that override this must call super, or the fragment keeps references to destroyed
   * views and listeners stay attached.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a double unbind. Without it, the required-view references below would already
    // be null and would throw a less clear NullPointerException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Every field set in the constructor is nulled, including optional ones that may already be
    // null, so the fragment holds no view after unbinding.
    target.coolUp = null;
    target.faultButton = null;
    target.heatUp = null;
    target.heatDown = null;
    target.coolDown = null;
    target.fanButton = null;
    target.coolButton = null;
    target.heatButton = null;
    target.modeButton = null;
    target.vacationButton = null;
    target.scheduleButton = null;
    target.modeIV = null;
    target.vacationIV = null;
    target.fanIV = null;
    target.scheduleIV = null;
    target.heatTempTV = null;
    target.coolTempTV = null;
    target.indoorTempTV = null;
    target.outdoorTempTV = null;
    target.humidityTV = null;
    target.topLeftTV = null;
    target.topRightTV = null;
    target.fanStatusTV = null;
    target.modeButtonTV = null;
    target.fanButtonTV = null;
    target.fanButtonLayout = null;
    target.fanSpacer = null;
    target.scheduleLayout = null;
    target.vacationLayout = null;
    target.humidityLabel = null;
    target.scheduleTV = null;
    target.vacationTV = null;
    target.outdoorLabel = null;
    target.incompatibilityMessage = null;
    target.modeStatusTV = null;
    target.incompatibilityContainer = null;
    target.leftRing = null;
    target.rightRing = null;
    target.middleRing = null;
    target.background = null;
    target.rightRingButton = null;

    // The listeners are inner classes that capture target. Clearing them stops the views from
    // keeping the fragment reachable and stops clicks from reaching a fragment whose fields are
    // now null.
    coolUpView.setOnClickListener(null);
    coolUpView = null;
    faultButtonView.setOnClickListener(null);
    faultButtonView = null;
    heatUpView.setOnClickListener(null);
    heatUpView = null;
    heatDownView.setOnClickListener(null);
    heatDownView = null;
    coolDownView.setOnClickListener(null);
    coolDownView = null;
    fanButtonView.setOnClickListener(null);
    fanButtonView = null;
    coolButtonView.setOnClickListener(null);
    coolButtonView = null;
    heatButtonView.setOnClickListener(null);
    heatButtonView = null;
    modeButtonView.setOnClickListener(null);
    modeButtonView = null;
    // Only these two may be null, because only they were looked up without the required check.
    // Every other stored view is dereferenced without a check.
    if (vacationButtonView != null) {
      vacationButtonView.setOnClickListener(null);
      vacationButtonView = null;
    }
    if (scheduleButtonView != null) {
      scheduleButtonView.setOnClickListener(null);
      scheduleButtonView = null;
    }
    rightRingButtonView.setOnClickListener(null);
    rightRingButtonView = null;

    // Cleared last, so the IllegalStateException guard sees the instance as unbound only after all
    // cleanup above has finished.
    this.target = null;
  }
}
