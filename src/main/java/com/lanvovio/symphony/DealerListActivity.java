/*
 * Shows a list of dealers passed in by the starting intent and lets the user call or navigate to
 * the dealer they tap. onCreate reads the dealer list, wraps each dealer in a ListItem and gives
 * the items to ListArrayAdapter, which asks each item for its row view. Rows reuse a ViewHolder
 * stored in the view's tag. Tapping a row opens a WFIFanAlert with its buttons relabelled to Call
 * and Drive, which launch the dialer or a maps app. Pressing back or the home button finishes the
 * activity.
 */
package com.lanvovio.symphony;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.lanvovio.symphony.classes.model.WFIDealer;
import com.lanvovio.symphony.views.WFIFanAlert;

import java.util.ArrayList;
import java.util.List;

public class DealerListActivity extends SymphonyActivity {

  @BindView(R.id.listView) ListView listView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Locks the screen to portrait when the resource flag is set. This runs before setContentView.
    if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.schedule_day_activity);

    // On tablets the activity is shown as a popup, with a flag that tells the superclass whether
    // the device is a seven-inch one.
    if (isTabletDevice()) {
      showAsPopup(isSevenInchDevice());
    }

    // Binding has to come after setContentView so that listView and the item-click handler attach
    // to the inflated list.
    ButterKnife.bind(this);

    // The starting intent must carry the dealers under the key "dealers". buildListAdapter loops
    // over this list directly, so a null list would fail there.
    ArrayList<WFIDealer> dealers = getIntent().getParcelableArrayListExtra("dealers");

    buildListAdapter(dealers);

    showBackButton();
    setTitle("Nearby Dealers");
  }

  @Override
  public void onBackPressed() {
    this.close();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        this.close();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  private void close() {
    this.finish();
  }

  public void buildListAdapter(ArrayList<WFIDealer> dealers) {
    List<Item> items = new ArrayList<>();
    for (WFIDealer dealer : dealers) {
      items.add(new ListItem(dealer));
    }
    ListArrayAdapter adapter = new ListArrayAdapter(activity, items);
    listView.setAdapter(adapter);

  }

  /**
   * The click index is used directly as the adapter position, and the item is cast to ListItem
   * because every item this activity builds is a ListItem.
   */
  @OnItemClick(R.id.listView) void onItemClick(final int index) {
    Adapter adapter = listView.getAdapter();
    ListItem item = (ListItem) adapter.getItem(index);
    final WFIDealer dealer = item.dealer;
    // The fan-mode dialog is reused with new labels. intermittentButton becomes Call, and
    // autoButton shows the distance; for example, a dealer with miles 4.2 shows "Drive 4.2 mi".
    // The third button is hidden. The listeners are attached after show, on the same button
    // instances.
    final WFIFanAlert alert = WFIFanAlert.fanModeOptions(activity);
    alert.titleView.setText(dealer.name);
    alert.intermittentButton.setText("Call");
    alert.autoButton.setText("Drive " + dealer.miles + " mi");
    alert.continuousButton.setVisibility(View.GONE);
    alert.alert.show();
    alert.intermittentButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + dealer.phoneNumber));
        startActivity(callIntent);
        alert.alert.dismiss();
      }
    });

    alert.autoButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The query joins address, city, state and zip. With address "A", city "B", state "C" and
        // zip "D" it becomes "A B, C D", and with an empty address it becomes "B, C D". Spaces and
        // commas are passed as allowed characters, so they are left unencoded.
        String mapString = "geo:0,0?q=" + Uri.encode((dealer.address.length() > 0 ? dealer.address + " ": "") + dealer.city + ", " + dealer.state + " " + dealer.zip, " ,");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapString));
        // The intent first targets one specific maps activity. If that activity is not installed,
        // the catch block retries with an implicit intent that any app handling geo URIs can take,
        // and it shows a toast only when no such app exists.
        mapIntent.setClassName("com.google.android.apps.maps",
            "com.google.android.maps.MapsActivity");
        try {
          startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
          // Fall back to any app that can handle the geo URI
          try {
            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapString));
            startActivity(unrestrictedIntent);
          } catch (ActivityNotFoundException innerEx) {
            Toast.makeText(activity, "Please install a maps application", Toast.LENGTH_LONG).show();
          }
        }
        // The dialog is dismissed on every path, whether a launch succeeded or both attempts
        // failed.
        alert.alert.dismiss();
      }
    });
  }

  /**
   * Each row item reports its view-type index and builds or refills its own row view.
   */
  public interface Item {
    public int getViewType();

    public View getView(LayoutInflater inflater, View convertView);
  }

  public enum RowType {
    LIST_ITEM
  }

  /**
   * Passes view-type and row-building requests on to the items themselves. RowType has one
   * constant, so the type count is 1 and every row reports type 0; any recycled view is therefore
   * a dealer row.
   */
  private class ListArrayAdapter extends ArrayAdapter<Item> {

    private final List<Item> items;
    private LayoutInflater mInflater;

    public ListArrayAdapter(Activity context, List<Item> items) {
      super(context, R.layout.schedule_day_row, items);
      this.items = items;
      this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
      return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
      return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return items.get(position).getView(mInflater, convertView);
    }
  }

  public class ListItem implements Item {
    String nameString, locationString, phoneString, milesString;
    WFIDealer dealer;

    public ListItem(WFIDealer dealer) {
      this.dealer = dealer;
      // The display strings are built once per dealer when the list is created, not each time a
      // row is bound. locationString puts the street address on its own line, so address "A" gives
      // "A", then "B, C D" on the next line; with no address it is just "B, C D".
      this.milesString = dealer.miles + " mi";
      this.nameString = dealer.name;
      this.phoneString = PhoneNumberUtils.formatNumber(dealer.phoneNumber);
      this.locationString = ( dealer.address.length() > 0 ? dealer.address + "\n" : "" ) + dealer.city + ", " + dealer.state + " " + dealer.zip;
    }

    @Override
    public int getViewType() {
      return RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View view) {
      ViewHolder viewHolder;

      // A null view means there is nothing to recycle. The code inflates the row, binds a
      // ViewHolder, applies colours, typeface and text sizes, and stores the holder in the tag so
      // that reused rows skip this setup.
      if (view == null) {
        view = inflater.inflate(R.layout.dealer_list_row, null);
        // Do some initialization
        viewHolder = new ViewHolder(view);

        viewHolder.name.setTextColor(getResources().getColor(R.color.symphony_dark_gray));
        viewHolder.milesView.setTextColor(getResources().getColor(R.color.symphony_aqua));
        viewHolder.phoneView.setTextColor(getResources().getColor(R.color.symphony_main_dark));
        viewHolder.locationView.setTextColor(getResources().getColor(R.color.symphony_gray));

        // The typeface is loaded from assets for each newly inflated row, but not for recycled
        // rows.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/proximanova_semibold.ttf");
        viewHolder.name.setTypeface(tf);
        viewHolder.locationView.setTypeface(tf);
        viewHolder.phoneView.setTypeface(tf);
        viewHolder.milesView.setTypeface(tf);

        viewHolder.name.setTextSize(20);
        viewHolder.locationView.setTextSize(18);
        viewHolder.phoneView.setTextSize(18);
        viewHolder.milesView.setTextSize(17);

        view.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) view.getTag();
      }

      // Visibility is set on every bind because a recycled row may still carry the state from an
      // earlier dealer. An empty formatted phone number hides the phone line.
      viewHolder.phoneView.setVisibility(phoneString.length() > 0 ? View.VISIBLE : View.GONE);
      viewHolder.name.setText(dealer.name);
      viewHolder.locationView.setText(locationString);
      viewHolder.phoneView.setText(phoneString);
      viewHolder.milesView.setText(milesString);

      return view;
    }

  }

  /**
   * Holds the row's four TextViews, which ButterKnife fills from the row view.
   */
  static class ViewHolder {
    @BindView(R.id.nameView) TextView name;
    @BindView(R.id.locationView) TextView locationView;
    @BindView(R.id.phoneView) TextView phoneView;
    @BindView(R.id.milesView) TextView milesView;

    public ViewHolder(View view) {
      ButterKnife.bind(this, view);
    }
  }
}
