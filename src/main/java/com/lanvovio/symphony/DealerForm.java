/*
 * Collects either a city and state, a zip code, or the device's last known location, builds a
 * query to the dealer endpoint on settings.adminAPI, and opens a dealer list from the JSON reply.
 * A GoogleApiClient connects in onResume and disconnects in onPause. onConnected caches the last
 * location, and the current-location button either uses a fresh reading or starts a connection.
 * Every search ends in getDealersByParams, which runs an AQuery request under a progress dialog
 * and either starts DealerListActivity or shows a "No Dealers Found" alert. The text-change
 * handlers keep city, state and zip in step with the fields and clear any validation errors that
 * getDealers set.
 */
package com.lanvovio.symphony;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.lanvovio.symphony.classes.FetchAddressIntentService;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.model.WFIDealer;
import com.lanvovio.symphony.views.WFIAlertDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealerForm extends SymphonyActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * The view fields are null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.cityEditText)
    EditText cityEditText;
    @BindView(R.id.stateEditText)
    EditText stateEditText;
    @BindView(R.id.zipEditText)
    EditText zipEditText;
    /**
     * Created in onCreate and used by getDealersByParams for every dealer request.
     */
    AQuery aq;

    @BindView(R.id.currentLocationButton)
    Button currentLocationButton;
    @BindView(R.id.zipHeader)
    TextView zipHeader;
    @BindView(R.id.cityStateHeader)
    TextView cityStateHeader;

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Represents a geographical location.
     */
    Location mLastLocation;

    /**
     * Tracks whether the user has requested a location lookup. Becomes true when the user
     * requests the current location and false when an address result is delivered.
     */
    boolean mRequestedLocation;

    /**
     * Receiver registered with this activity to get the response from FetchAddressIntentService.
     */
    private AddressResultReceiver mResultReceiver;

    public static final String TAG = DealerForm.class.getSimpleName();

    protected static final String ADDRESS_REQUESTED_KEY = "address-request-pending";

    protected static final String LOCATION_ADDRESS_KEY = "location-address";


    /**
     * Request code for auto Google Play Services error resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Serves both as the search menu item's condensed title and as the text onOptionsItemSelected
     * compares against to recognise that item.
     */
    String find = "Search";
    /**
     * Starting with empty strings lets the length checks in getDealers run before the user has
     * typed anything.
     */
    String city = "";
    String state = "";
    String zip = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_dealer_form);
        // The bind call must come before the typeface and colour calls below, because it fills in
        // the views they use.
        ButterKnife.bind(this);
        if(isTabletDevice()) {
            // On tablets the form is shown as a popup.
            showAsPopup(true);
        }

        setTitle("Find a Dealer");

        showBackButton();

        aq = new AQuery(activity);

        // The client must exist before onResume calls connect on it.
        buildGoogleApiClient();

        // Apply Fonts
        cityEditText.setTypeface(typeface);
        stateEditText.setTypeface(typeface);
        zipEditText.setTypeface(typeface);
        currentLocationButton.setTypeface(typeface);
        zipHeader.setTypeface(typeface);
        cityStateHeader.setTypeface(typeface);


        // Set Text colors
        zipHeader.setTextColor(getResources().getColor(R.color.symphony_dark_gray));
        cityStateHeader.setTextColor(getResources().getColor(R.color.symphony_dark_gray));



    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
     */
    private void buildGoogleApiClient() {
        // This activity receives both the connected callbacks and the failure callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The Handler is created here on the thread running onCreate, so AddressResultReceiver
        // results are delivered on that thread.
        mResultReceiver = new AddressResultReceiver(new Handler());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connects on every resume. onPause disconnects, so location access is only held while the
        // form is visible.
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects only when connected, since a connection attempt may still be pending or may
        // have failed.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add menu items to the action bar if it is present.
        int id = 1;

        // The item is added in code with group, id and order all set to 1. Selection is recognised
        // by its title, not by this id.
        MenuItem findItem = menu.add(id, id, id, activity.wrapInSpan(find)).setTitleCondensed(find);
        findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;
        int id = item.getItemId();
        // An item without a title gets an empty string, so the comparison with find below cannot
        // fail on null.
        String title = "";
        if(item.getTitle() != null) {
            title = item.getTitle().toString();
        }

        // The settings item and the home item both close the form without searching.
        if (id == R.id.action_settings) {
            finish();
            ret = true;
        }
        else if(android.R.id.home == id) {
            finish();
            ret = true;
        }

        else if (title.equals(find)) {
            getDealers();
            ret = true;
        }

        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.
        Log.i(TAG, "Location services connected.");
        // Only caches the location, which may be null. getLocation reads a fresh value anyway when
        // the button is pressed.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        Log.i(TAG, "Location services suspended. Please reconnect.");
    }

    /**
     * Runs when an attempt to (re)connect to the API fails. This can happen if Google Play services
     * is disabled, out of date, or not installed on the device.
     *
     * @param connectionResult Can be inspected to determine the cause of the failure
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.

        if (connectionResult.hasResolution()) {
            // Launches the resolution flow that Google Play services provides. Its result comes
            // back under request code CONNECTION_FAILURE_RESOLUTION_REQUEST.
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    /**
     * Any edit clears the errors on all three fields, since one field's error can be resolved by
     * filling another. For example, "Must set state & city or zip" on the zip field goes away once
     * city is typed.
     */
    @OnTextChanged(R.id.cityEditText)
    void onCityTextChanged(CharSequence text) {
        city = text.toString();
        cityEditText.setError(null);
        zipEditText.setError(null);
        stateEditText.setError(null);
    }

    @OnTextChanged(R.id.stateEditText)
    void onStateTextChanged(CharSequence text) {
        state = text.toString();
        cityEditText.setError(null);
        zipEditText.setError(null);
        stateEditText.setError(null);
    }

    @OnTextChanged(R.id.zipEditText)
    void onZipTextChanged(CharSequence text) {
        zip = text.toString();
        cityEditText.setError(null);
        zipEditText.setError(null);
        stateEditText.setError(null);

    }

    /**
     * Tapping the background layout dismisses the soft keyboard.
     */
    @OnClick(R.id.parent_layout)
    void parentClick() {
        hideKeyboard(null);
    }

    /**
     * When connected, this reads a fresh last location and searches by coordinates with an empty
     * label. When not connected, it only starts a connection, so the user must press again after
     * onConnected. Because the flag is set just before, the mRequestedLocation check below always
     * passes on this path.
     */
    @OnClick(R.id.currentLocationButton)
    public void getLocation() {
        // Only look up the location if GoogleApiClient is connected.
        mRequestedLocation = true;
        if(mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {

                // Determine whether a Geocoder is available.
                if (!Geocoder.isPresent()) {
                    Toast.makeText(this, "Geocoder unavailable", Toast.LENGTH_LONG).show();
                }
                else {
                    if(mRequestedLocation) {

                        String url = String.format("https://%s/awl/json/dealer/getnearbydealers.php", settings.adminAPI);

                        Uri.Builder builder = Uri.parse(url).buildUpon();

                        // The coordinates are turned into decimal strings by concatenation. For
                        // example, 40.5 and -74.25 produce latitude=40.5&longitude=-74.25.
                        builder.appendQueryParameter("latitude", ""+mLastLocation.getLatitude());
                        builder.appendQueryParameter("longitude", ""+mLastLocation.getLongitude());


                        String uri = builder.build().toString();

                        // An empty label is passed, so the dealer list gets no place name for a
                        // coordinate search.
                        getDealersByParams(uri, "");
                    }

                    Log.v("geocode", "" + mLastLocation.getLatitude() + ":" + mLastLocation.getLongitude());
                }
            }
            else {
                // The client is connected but has no location yet, so the user is asked to retry
                // rather than a search being sent.
                WFIAlertDialog.showAlert(activity, "Cannot find current location", "Please wait a few seconds then try again.");
                Log.v(TAG, "Location null");
            }

        }
        else {
            mGoogleApiClient.connect();

        }
    }



    /**
     * Dealers go to the list screen as a parcelable ArrayList, with the label shown for the
     * searched place.
     */
    public void startDealerListActivity(ArrayList<WFIDealer> dealers, String location) {

        Intent intent = new Intent(activity, DealerListActivity.class);
        intent.putParcelableArrayListExtra("dealers", dealers);
        intent.putExtra("location", location);
        startActivity(intent);

    }


    /**
     * Accepts a zip code alone, a city and state, or both. Examples: city "springfield" with state
     * "il" sends city and state and labels the search "Springfield, Il". Zip "62701" alone sends
     * zip with label "62701". City with no state marks the state field and stops. All fields empty
     * marks the zip field and sends nothing.
     */
    public void getDealers() {

        hideKeyboard(null);

        String url = String.format("https://%s/awl/json/dealer/getnearbydealers.php", settings.adminAPI);

        Uri.Builder builder = Uri.parse(url).buildUpon();

        // The zip is added whenever it is non-empty, including alongside a city and state.
        if(zip.length() > 0) {
            builder.appendQueryParameter("zip", zip);
        }

        boolean topFilled = false;
        if(city.length() > 0 && state.length() > 0) {
            topFilled = true;
        }

        if(topFilled) {
            builder.appendQueryParameter("city", city);
            builder.appendQueryParameter("state", state);
        }

        else {

            // A half-filled city/state pair stops the search before the zip is considered, even
            // when a zip was entered.
            if(city.length() > 0) {
                stateEditText.setError("State cannot be empty");
                return;
            }
            if(state.length() > 0) {
                cityEditText.setError("City cannot be empty");
                return;
            }

        }

        if(zip.length() < 1 && !topFilled) {
            zipEditText.setError("Must set state & city or zip");
        }
        else {

            String location = zip;
            if(topFilled) {
                // Each part gets its first letter upper-cased and the rest lower-cased: "NEW YORK"
                // and "ny" become "New york, Ny". substring(0, 1) is reached only when both
                // strings are non-empty.
                location = "" +
                        city.substring(0, 1).toUpperCase() + city.substring(1).toLowerCase() +
                        ", " + state.substring(0, 1).toUpperCase() + state.substring(1).toLowerCase();
            }

            String uri = builder.build().toString();
            getDealersByParams(uri, location);
        }
    }


    public void getDealersByParams(String uri, final String location) {

        // The progress dialog is shown before the asynchronous request and dismissed first in its
        // callback.
        showProgressDialog();

        aq.ajax(uri, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                dismissProgress();
                // A reply counts only if it has a "dealers" key. A null reply or a missing key is
                // logged and reported as no dealers.
                if (json != null && json.has("dealers")) {
                    ArrayList<WFIDealer> dealers = processDealers(json);

                    // A reply whose array is empty, or whose first entry fails to parse, also ends
                    // in the not-found alert.
                    if(dealers.size() > 0) {
                        startDealerListActivity(dealers, location);
                    }
                    else {
                        showDealersNotFound();
                    }

                } else {
                    Log.v("Dealers error", String.valueOf(json));
                    WFILog.addLogWithMessage(String.valueOf(json), "Error");
                    showDealersNotFound();
                }
            }
        });






    }
    private void showDealersNotFound() {
        WFIAlertDialog.showAlert(activity, "No Dealers Found", "");
    }

    public ArrayList<WFIDealer> processDealers(JSONObject jsonObject) {
        // Any exception stops parsing, and the dealers already added are still returned. If the
        // third entry throws, two dealers come back.
        ArrayList<WFIDealer> dealers = new ArrayList<>(1);

        try {
            JSONArray locations = jsonObject.getJSONArray("dealers");

            for(int x=0; x<locations.length(); x++) {
                JSONObject locationJson = locations.getJSONObject(x);
                WFIDealer dealer = new WFIDealer(locationJson);

                dealers.add(dealer);
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        return dealers;

    }




    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startIntentService() {

        // This dialog stays up until AddressResultReceiver.onReceiveResult dismisses it, whether
        // or not an address was found.
        showProgressDialog();

        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", mLastLocation);

        // Start the service. If the service isn't already running, it is instantiated and started
        // (creating a process for it if needed); if it is running then it remains running. The
        // service kills itself automatically once all intents are processed.
        startService(intent);
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {
        /**
         * The Handler passed in decides which thread runs onReceiveResult.
         */
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         *  Receives data sent from FetchAddressIntentService and looks up dealers near the location.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // The address string or an error message sent from the intent service.
            String result = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");

            // Result code 0 means an address was found.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                // The result text is split on the system line separator, and the second and third
                // lines become the label: lines A, B and C give "B, C". The first line is not
                // used.
                String[] split = TextUtils.split(result, System.getProperty("line.separator"));

                // construct URI
                String url = String.format("https://%s/awl/json/dealer/getnearbydealers.php", settings.adminAPI);

                Uri.Builder builder = Uri.parse(url).buildUpon();

                // The query itself is built from mLastLocation. The address text supplies only the
                // label for the dealer list.
                builder.appendQueryParameter("latitude", ""+mLastLocation.getLatitude());
                builder.appendQueryParameter("longitude", ""+mLastLocation.getLongitude());

                String uri = builder.build().toString();

                getDealersByParams(uri, split[1] + ", " + split[2]);

            }

            // The dialog is dismissed and the request flag reset for every result, successful or
            // not.
            dismissProgress();
            // Reset the request flag.
            mRequestedLocation = false;
        }
    }

}
