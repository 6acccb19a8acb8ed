/*
 * Binds the four TextViews of a dealer row (name, location, phone and miles) from the row view
 * into a DealerListActivity.ViewHolder, and fails if any of those ids is missing from the row.
 * unbind clears those fields and then the target.
 */
package com.lanvovio.symphony;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DealerListActivity$ViewHolder_ViewBinding<T extends DealerListActivity.ViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public DealerListActivity$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.nameView, "field 'name'", TextView.class);
    target.locationView = Utils.findRequiredViewAsType(source, R.id.locationView, "field 'locationView'", TextView.class);
    target.phoneView = Utils.findRequiredViewAsType(source, R.id.phoneView, "field 'phoneView'", TextView.class);
    target.milesView = Utils.findRequiredViewAsType(source, R.id.milesView, "field 'milesView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Because target is set to null at the end of unbind, a second call throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.name = null;
    target.locationView = null;
    target.phoneView = null;
    target.milesView = null;

    this.target = null;
  }
}
