/*
 * Wires EnergyGraphActivity's fields to the views in a layout. The constructor looks up each view
 * in source by id, stores it in the activity's matching field, and gives the four buttons click
 * listeners that call closeActivity, chooseYear, chooseWeek or chooseDay. The button views are
 * also kept in this object's own fields so unbind can detach their listeners. unbind clears the
 * activity's fields and these references, and a second call throws.
 */
package com.lanvovio.symphony;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.BarChart;

public class EnergyGraphActivity_ViewBinding<T extends EnergyGraphActivity> implements Unbinder {
  /**
   * The activity whose fields are filled; it is null after unbind, which is how a repeated unbind
   * is detected.
   */
  protected T target;

  /**
   * The four view fields hold the bound buttons so unbind can remove their listeners after the
   * activity's fields are cleared.
   */
  private View view2131689600;

  private View view2131689607;

  private View view2131689606;

  private View view2131689605;

  @UiThread
  public EnergyGraphActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails at once if the id is absent from source or the view has the wrong
    // type, so the layout must contain every bound id.
    target.mChart = Utils.findRequiredViewAsType(source, R.id.barchart, "field 'mChart'", BarChart.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.titleTextView, "field 'titleTextView'", TextView.class);
    target.notesTextView = Utils.findRequiredViewAsType(source, R.id.notesTextView, "field 'notesTextView'", TextView.class);
    // Buttons are first found as plain views so the same view can be cast into the activity's
    // field and also kept here for listener removal.
    view = Utils.findRequiredView(source, R.id.done_button, "field 'doneButton' and method 'closeActivity'");
    target.doneButton = Utils.castView(view, R.id.done_button, "field 'doneButton'", Button.class);
    view2131689600 = view;
    // DebouncingOnClickListener filters rapid repeat clicks before forwarding to the activity's
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.year_button, "field 'yearButton' and method 'chooseYear'");
    target.yearButton = Utils.castView(view, R.id.year_button, "field 'yearButton'", Button.class);
    view2131689607 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseYear();
      }
    });
    view = Utils.findRequiredView(source, R.id.week_button, "field 'weekButton' and method 'chooseWeek'");
    target.weekButton = Utils.castView(view, R.id.week_button, "field 'weekButton'", Button.class);
    view2131689606 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseWeek();
      }
    });
    view = Utils.findRequiredView(source, R.id.day_button, "field 'dayButton' and method 'chooseDay'");
    target.dayButton = Utils.castView(view, R.id.day_button, "field 'dayButton'", Button.class);
    view2131689605 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseDay();
      }
    });
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    target.coolingPartTextView = Utils.findRequiredViewAsType(source, R.id.coolingPartTextView, "field 'coolingPartTextView'", TextView.class);
    target.coolingFullTextView = Utils.findRequiredViewAsType(source, R.id.coolingFullTextView, "field 'coolingFullTextView'", TextView.class);
    target.fanTextView = Utils.findRequiredViewAsType(source, R.id.fanTextView, "field 'fanTextView'", TextView.class);
    target.heatingPartTextView = Utils.findRequiredViewAsType(source, R.id.heatingPartTextView, "field 'heatingPartTextView'", TextView.class);
    target.heatingFullTextView = Utils.findRequiredViewAsType(source, R.id.heatingFullTextView, "field 'heatingFullTextView'", TextView.class);
    target.auxHeatTextView = Utils.findRequiredViewAsType(source, R.id.auxHeatTextView, "field 'auxHeatTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws here instead of running on cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mChart = null;
    target.titleTextView = null;
    target.notesTextView = null;
    target.doneButton = null;
    target.yearButton = null;
    target.weekButton = null;
    target.dayButton = null;
    target.container = null;
    target.coolingPartTextView = null;
    target.coolingFullTextView = null;
    target.fanTextView = null;
    target.heatingPartTextView = null;
    target.heatingFullTextView = null;
    target.auxHeatTextView = null;

    // The listeners are removed so the button views no longer reference the activity through the
    // handlers.
    view2131689600.setOnClickListener(null);
    view2131689600 = null;
    view2131689607.setOnClickListener(null);
    view2131689607 = null;
    view2131689606.setOnClickListener(null);
    view2131689606 = null;
    view2131689605.setOnClickListener(null);
    view2131689605 = null;

    this.target = null;
  }
}
