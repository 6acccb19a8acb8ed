/*
 * Wires a DealerForm to its layout. The constructor looks up each required view under the given
 * source, stores the typed views in the form's fields, and attaches listeners that pass events to
 * the form's handlers. The three text fields pass each text change to onCityTextChanged,
 * onStateTextChanged and onZipTextChanged; the location button calls getLocation and the parent
 * layout calls parentClick. The views and watchers are kept in private fields so that unbind can
 * detach exactly those listeners and clear the form's fields. Each binding can be unbound only
 * once.
 */
package com.lanvovio.symphony;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DealerForm_ViewBinding<T extends DealerForm> implements Unbinder {
  protected T target;

  /**
   * Each view is kept with its watcher so that unbind can pass the same watcher instance to
   * removeTextChangedListener. A new watcher instance would not match, and the old one would stay
   * attached.
   */
  private View cityEditTextView;
  private TextWatcher cityEditTextWatcher;
  private View stateEditTextView;
  private TextWatcher stateEditTextWatcher;
  private View zipEditTextView;
  private TextWatcher zipEditTextWatcher;
  private View currentLocationButtonView;
  private View parentLayoutView;

  @UiThread
  public DealerForm_ViewBinding(final T target, View source) {
    this.target = target;

    target.cityStateHeader = Utils.findRequiredViewAsType(source, R.id.cityStateHeader, "field 'cityStateHeader'", TextView.class);
    target.zipHeader = Utils.findRequiredViewAsType(source, R.id.zipHeader, "field 'zipHeader'", TextView.class);
    View view;
    // findRequiredView fails with the quoted description if the id is not in the layout, so the
    // form cannot be bound to a layout that lacks any of these views. The cast is done as a
    // separate step so the untyped view can still be used for the listener.
    view = Utils.findRequiredView(source, R.id.cityEditText, "field 'cityEditText' and method 'onCityTextChanged'");
    target.cityEditText = Utils.castView(view, R.id.cityEditText, "field 'cityEditText'", EditText.class);
    cityEditTextView = view;
    // Only onTextChanged passes anything on, and it sends the whole current text. The before and
    // after callbacks are left empty on purpose.
    cityEditTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onCityTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(cityEditTextWatcher);
    view = Utils.findRequiredView(source, R.id.stateEditText, "field 'stateEditText' and method 'onStateTextChanged'");
    target.stateEditText = Utils.castView(view, R.id.stateEditText, "field 'stateEditText'", EditText.class);
    stateEditTextView = view;
    stateEditTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onStateTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(stateEditTextWatcher);
    view = Utils.findRequiredView(source, R.id.zipEditText, "field 'zipEditText' and method 'onZipTextChanged'");
    target.zipEditText = Utils.castView(view, R.id.zipEditText, "field 'zipEditText'", EditText.class);
    zipEditTextView = view;
    zipEditTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onZipTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(zipEditTextWatcher);
    view = Utils.findRequiredView(source, R.id.currentLocationButton, "field 'currentLocationButton' and method 'getLocation'");
    target.currentLocationButton = Utils.castView(view, R.id.currentLocationButton, "field 'currentLocationButton'", Button.class);
    currentLocationButtonView = view;
    // DebouncingOnClickListener drops a click that arrives right after another, so a quick double
    // tap calls getLocation only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getLocation();
      }
    });
    // The parent layout has no field on the form, only a click handler. It is stored here only so
    // that unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.parent_layout, "method 'parentClick'");
    parentLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.parentClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call to unbind throws, because the first call clears target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cityStateHeader = null;
    target.zipHeader = null;
    target.cityEditText = null;
    target.stateEditText = null;
    target.zipEditText = null;
    target.currentLocationButton = null;

    ((TextView) cityEditTextView).removeTextChangedListener(cityEditTextWatcher);
    cityEditTextWatcher = null;
    cityEditTextView = null;
    ((TextView) stateEditTextView).removeTextChangedListener(stateEditTextWatcher);
    stateEditTextWatcher = null;
    stateEditTextView = null;
    ((TextView) zipEditTextView).removeTextChangedListener(zipEditTextWatcher);
    zipEditTextWatcher = null;
    zipEditTextView = null;
    // Clearing the click listeners releases the anonymous listeners that hold a reference to the
    // form.
    currentLocationButtonView.setOnClickListener(null);
    currentLocationButtonView = null;
    parentLayoutView.setOnClickListener(null);
    parentLayoutView = null;

    // Setting target to null marks this binding as released, which the check at the top of unbind
    // relies on.
    this.target = null;
  }
}
