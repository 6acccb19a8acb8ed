/*
 * Looks up the required ListView in the source view, stores it in the activity's listView field
 * and installs an item-click listener that calls the activity. unbind clears the field, the
 * listener and this object's own references, so the activity is no longer held.
 */
package com.lanvovio.symphony;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds DealerListActivity's listView and routes its item clicks to onItemClick(position).
 * ButterKnife.bind(activity) finds this class by name. unbind() undoes it and may run only once.
 */
public class DealerListActivity_ViewBinding<T extends DealerListActivity> implements Unbinder {
  /**
   * Set to null by unbind, and null is the mark of a binding that was already undone.
   */
  protected T target;

  /**
   * Kept so unbind can remove the item-click listener.
   */
  private View listViewView;

  @UiThread
  public DealerListActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Throws, with a message naming this field and method, when R.id.listView is missing from the
    // source or is not a ListView.
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView' and method 'onItemClick'", ListView.class);
    listViewView = target.listView;
    // Only the position is forwarded, as the annotated method takes a single int.
    ((AdapterView<?>) listViewView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemClick(p2);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A repeat unbind() throws, because the fields are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Cleared before the listener is removed; listViewView still holds the view for that step.
    target.listView = null;

    ((AdapterView<?>) listViewView).setOnItemClickListener(null);
    listViewView = null;

    this.target = null;
  }
}
