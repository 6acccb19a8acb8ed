/*
 * Hosts a swipeable pager with one fragment page per stat in statsAdapter.stats and remembers the
 * selected stat in settings as an AWLID and zone pair. The activity listens for local broadcasts
 * with the "AWLClient" action and routes each message (login success or failure, stats changed,
 * field change, socket closed, session expired) to a handler that runs on the UI thread.
 * checkLogin and login retry the client login with a growing delay, and a connection error dialog
 * stops the retries until the user presses Connect. The page rebuild order matters: refreshData
 * must fill the adapter before loadSavedStatPosition maps the saved stat to a page, and only after
 * that are updateCurrentFragment and the title updated. The receiver is registered in onStart,
 * onResume and onActivityResult and removed in onPause.
 */
package com.lanvovio.symphony;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.IO.WFIPollManager;
import com.lanvovio.symphony.classes.Logging.WFILog;
import com.lanvovio.symphony.classes.Logging.WFINotificationsLog;
import com.lanvovio.symphony.classes.StatsData.WFIStat;
import com.lanvovio.symphony.notifications.GcmManager;
import com.lanvovio.symphony.views.OnboardingDialog;
import com.lanvovio.symphony.views.WFIViewPager;

import de.tavendo.autobahn.WebSocket;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AWLActivity extends SymphonyActivity {

    private static final String TAG = "AWLActivity";

    WFIViewPager 	mPager;
    AWLPagerAdapter pagerAdapter;

    String 	action;
    /**
     * The two start values differ (-1 and -2), so the first setCurrentPage call or page comparison
     * sees a change. A negative currentPage also tells onStart and onResume that no saved position
     * has been loaded yet.
     */
    private int	currentPage 	= -1;
    private int previousPage 	= -2;
    /**
     * Fragment on the selected page, fetched from the adapter by index. It stays null while the
     * pager has not yet created that page's fragment, so every use checks for null.
     */
    AWLFragment	currentFragment;
    public	int		fragments	= 0;
    Dialog 			errorDialog;
    Dialog onboardingDialog;
    /**
     * Keeps several triggers (broadcasts, retries, socket closes) from stacking more than one
     * LoginActivity. It is cleared again in onResume when the activity returns to the front.
     */
    private boolean loginShowing = false;
    /**
     * Delay in milliseconds before the next login attempt, passed to postDelayed in checkLogin. It
     * grows after each attempt and returns to 0 after a login success or a Connect press.
     */
    long backoff = 0;
    /**
     * Number of login attempts scheduled since the last reset. checkLogin only retries while it is
     * below 3, and setting it to 10 blocks further retries.
     */
    int loginCount = 0;
    /**
     * Dialog name saved by onSaveInstanceState and restored in onRestoreInstanceState.
     * showDialogFromRestore matches it against fixed names.
     */
    String dialogTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);

        transition_option = NO_ENTRANCE;

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    	action = "";

    	String extraAction = getIntent().getStringExtra("action");

    	if (extraAction != null)
    		action = extraAction;

        setContentView(R.layout.awl_activity);
        setTitle("Symphony");
        
        mPager = (WFIViewPager) findViewById(R.id.customPager);

        //update title and dropdown when user swipes to another stat
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        	@Override
        	public void onPageScrollStateChanged(int state) {

        	}

        	@Override
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        	}

        	@Override
        	public void onPageSelected(int position) {

                // The order matters here: the fragment must change before saveCurrentStat reads
                // currentFragment.stat and before the title is read for the new position.
                setCurrentPage(position);
                saveCurrentStat();
                setStatTitleForCurrentPage();
        	}
        });

        // onStartCount is an inherited field. It is 1 on a fresh launch and 2 when the activity is
        // rebuilt from saved state.
        onStartCount = 1;

        if (savedInstanceState == null) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        else {
            onStartCount = 2;
        }

        // runOnUiThread runs the rebuild at once because onCreate is already on the UI thread, so
        // the adapter exists before loadSavedStatPosition and showDropdown run.
        dataSetChanged();
        loadSavedStatPosition();
        showDropdown();
    }

    @Override
    public void onStart() {
        super.onStart();
        // addObserver unregisters first, so this call and the one in onResume leave only one
        // registration.
        addObserver();
        if (currentPage < 0)
            loadSavedStatPosition();
    }

    @Override
    public void onResume() {
    	super.onResume();
        addObserver();
        loginShowing = false;

    	enableSwiping(true);
    	checkLogin();
        getOverflowMenu();

        if (currentPage < 0)
            loadSavedStatPosition();

        // The adapter was created by refreshData during onCreate, so it is not null here. When the
        // page is unchanged, the pager is not moved again and setCurrentPage is skipped.
        if (pagerAdapter.getCount() > 0) {
            if (currentPage != previousPage) {
                setCurrentPage(currentPage);
                mPager.setCurrentItem(currentPage);
            }
            checkForOnboarding();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the selected stat and the open dialog name so that onRestoreInstanceState can
        // restore the same page and dialog. An empty string means no fragment is selected.
        savedInstanceState.putInt("zone", settings.savedZone);
        savedInstanceState.putString("awlid", settings.savedAWLID);
        savedInstanceState.putString("dialog", currentFragment != null ? currentFragment.getDialogTitle() : "");

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // These run after super so the settings hold the saved stat before refreshData and
        // loadSavedStatPosition map it back to a page index.
        settings.savedAWLID = savedInstanceState.getString("awlid");
        settings.savedZone = savedInstanceState.getInt("zone");

        refreshData();
        loadSavedStatPosition();
        updateCurrentFragment();
        setStatTitleForCurrentPage();
        dialogTitle = savedInstanceState.getString("dialog", "");
    }

    @Override
    public void onPause() {

        // Polling and the receiver stop before super.onPause, so no broadcast handler runs while
        // the activity is in the background.
        WFIPollManager.getInstance().stopTempPolling();
        removeObserver();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Login, settings, notifications and the Wi-Fi picker all return here. The results are
    	// told apart only by the "action" extra, not by the request code.
    	if (data != null && data.hasExtra("action")) {
    		if (data.getStringExtra("action").equals("sign-out")) {

                refreshData();
                startLoginActivity();
    			// After a sign-out this screen is closed behind the login screen, and return skips
    			// re-registering the receiver on an activity that is finishing.
    			finish();
                return;
    		}
    		else if (data.getStringExtra("action").equals("new-login")) {

                refreshData();
    		}
            else if (data.getStringExtra("action").equals("AWLLoginSuccess")) {
                receivedLoginSucces();
            }
    	}

        // The receiver is re-registered because onPause removed it while the other activity was on
        // top.
        addObserver();
        loadSavedStatPosition();
    	if (previousPage != currentPage) {
            mPager.setCurrentItem(currentPage);
            updateCurrentFragment();
            setStatTitleForCurrentPage();
    	}
    }

    public void startLoginActivity() {

        // If a login screen is already up, further calls do nothing until onResume clears the
        // flag.
        if (!loginShowing) {
            loginShowing = true;
            Intent intent = new Intent(activity, LoginActivity.class);
            startActivityForResult(intent, 0);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            transition_option = NO_ENTRANCE;
        }
    }

    public void startSettingsActivity() {
        Intent intent = new Intent(activity, SettingsActivity.class);
        startActivityForResult(intent, 0);
        transition_option = NAVIGATION_ENTRANCE;
    }

    @Override
    public ProgressDialog showProgressDialog() {

        super.showProgressDialog();
    	// Paging is disabled while the progress dialog shows and enabled again in dismissProgress,
    	// so the user cannot switch stats during a request.
    	enableSwiping(false);
    	return progressDialog;
    }

    @Override
    public void dismissProgress() {
        super.dismissProgress();
        enableSwiping(true);
    }

    private void showDialogFromRestore() {

        if (currentFragment != null) {

            // These names are the values that AWLFragment.getDialogTitle returns and
            // onSaveInstanceState stores. "progress" is matched on purpose so that it reopens
            // nothing.
            if (dialogTitle.equals("schedule") || dialogTitle.equals("vacation")) {
                currentFragment.createTimeoutDialog(activity, dialogTitle, currentFragment.stat.name);
            }
            else if (dialogTitle.equals("progress")) {
                //no op
            }
            else if (dialogTitle.equals("mode")) {
                currentFragment.showModeOptions();
            }
            else if (dialogTitle.equals("fan")) {
                currentFragment.showFanOptions();
            }
            else if (dialogTitle.equals("intermittent")) {
                currentFragment.showIntermittentFanOptions();
            }
        }
    }

    //check for stat
    private void setCurrentPage(int currentPage) {
        //check if new stat
        if (currentPage != this.currentPage) {

            // A new index records the old one for updateCurrentFragment and rebinds the fragment.
            // The same index with no fragment retries the lookup, and the same index with a
            // fragment only restarts polling for its stat.
            this.previousPage = this.currentPage;

            this.currentPage = currentPage;

            setCurrentFragment();
        }
        //if same stat, just check for page
        else if (currentFragment == null) {
            setCurrentFragment();
        }
        else {
            WFIPollManager.getInstance().startTempPollingForStat(currentFragment.stat);
        }
    }

    public void setCurrentFragment() {

        // getFragment returns null for pages the pager has not created yet. In that case polling
        // is not started and currentFragment stays null until a later call.
        currentFragment = (AWLFragment) pagerAdapter.getFragment(currentPage);

        if (currentFragment != null) {
            updateCurrentFragment();
            //start polling at the beginning
            WFIPollManager.getInstance().startTempPollingForStat(currentFragment.stat);
        }
    }

    public void refreshData() {
        // The adapter is created lazily so that the first call also attaches it to the pager.
        // Later calls reuse the same instance and only swap its list contents.
        if (pagerAdapter == null) {
            pagerAdapter = new AWLPagerAdapter(getSupportFragmentManager(), new ArrayList<>());
            mPager.setAdapter(pagerAdapter);
        }
        pagerAdapter.listData.clear();
        pagerAdapter.listData.addAll(statsAdapter.stats);
        pagerAdapter.notifyDataSetChanged();

        //give each fragment a stat
        for (int x = 0; x < pagerAdapter.getCount(); x++) {
            AWLFragment frag = (AWLFragment) pagerAdapter.getFragment(x);
            if (frag != null) {
                frag.setStat(pagerAdapter.listData.get(x));

            }
        }
    }

    public void enableSwiping(boolean enabled) {
        mPager.setPagingEnabled(enabled);
    }

    private void addObserver() {
        // Removing the receiver first keeps at most one registration after repeated calls from
        // onStart, onResume and onActivityResult.
        removeObserver();

        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("AWLClient"));
    }

    private void removeObserver() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // The "AWLClient" string extra names the event, and each branch reads only the extras that
        // event carries.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("AWLClient");

            if (message.equals("AWLLoginSuccess"))
                receivedLoginSucces();
            else if (message.equals("AWLStatsChanged")) {
                receivedStatsChanged();
            }
            else if (message.equals("AWLMessageReceived")) {
                receivedAWLMessage(intent.getIntExtra("tid", -1));
            }
            else if (message.equals("AWLServerDisconnected")) {
                int code = intent.getIntExtra("code", 0);
                // The int extra is an ordinal into the close notification enum. A missing "code"
                // extra defaults to 0 and so maps to the first constant.
                WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification wCode = WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.values()[code];
                receivedSocketClosed(wCode, intent.getStringExtra("reason"));
            }
            else if (message.equals("AWLLoginFailed")) {
                receivedLoginFailed(intent.getStringExtra("reason"));
            }
            else if (message.equals("AWLFieldChange")) {
                receivedAWLFieldNotification(intent.getStringExtra("awlid"), intent.getIntExtra("zone", 0), intent.getStringExtra("field_name"));
            }
            else if (message.equals("AWLErrorMessageReceived")) {
                receivedError(intent.getStringExtra("reason"));
            }
            else if (message.equals("AWLSessionExpired")) {
                // Resetting the count allows up to three fresh login attempts after an expired
                // session.
                loginCount = 0;
                checkLogin();
            }
            else if (message.equals("NotificationCheckNetworkSettings")) {
                showCheckNetwork();
            }
        }
    };

    //AWLClient observer methods
    public void receivedLoginSucces() {
        // Broadcasts can arrive off the UI thread, so the dialog, pager and title work is posted
        // to the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A successful login clears the retry state, so a later disconnect starts again
                // from zero delay and three attempts.
                backoff = 0;
                loginCount = 0;

                if (progressDialog != null && progressDialog.isShowing()) {
                    dismissProgress();
                }

                // In demo mode the notification log is loaded with an empty server string, and GCM
                // registration is skipped.
                if (WFIDemoSimulator.manager().demoMode) {
                    WFINotificationsLog.getInstance().loadLogForUsername(settings.userName, "");
                }
                else {
                    WFINotificationsLog.getInstance().loadLogForUsername(settings.userName, settings.server);
                    GcmManager.register(activity);
                }
                //check if error dialog showing
                closeErrorDialog();

                checkForOnboarding();
                dataSetChanged();

                if (currentFragment != null) {
                    WFIPollManager.getInstance().startTempPollingForStat(currentFragment.stat);
                }

                // The "action" extra from the launching intent is handled once, after the first
                // successful login, and then cleared so later logins do not reopen notifications.
                if (action.equals("launch-notifications")) {

                    Intent intent = new Intent(activity, NotificationsActivity.class);
                    transition_option = NAVIGATION_ENTRANCE;
                    startActivityForResult(intent, 0);
                    action = "";
                }
            }
        });
    }

    public void receivedStatsChanged() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dataSetChanged();

                checkLogin();
            }
        });
    }

    public void receivedAWLMessage(final int tid) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Called for its side effect: when no fragment is selected it reloads the saved
                // position, which sets currentFragment before the message is forwarded.
                getCurrentFragment();//refresh current fragment if needed

                if (currentFragment != null) {
                    currentFragment.receivedAWLMessage(tid);
                }
            }
        });
    }

    public void receivedSocketClosed(final WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, final String reason) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A null reason is treated as a reconnect case, and a NORMAL close with a reason
                // causes no reaction. Other reasons are matched case-insensitively by substring.
                if (reason == null){
                    checkLogin();
                }
                else if (code.equals(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL)) {
                    // Normal close, nothing to do
                }
                else {
                    if (reason.toLowerCase().contains("refused")) {
                        // Setting the count to 10 (at least 3) makes any later checkLogin show the
                        // server unavailable dialog instead of retrying. This lasts until Connect
                        // calls resetBackoff or a login succeeds.
                        loginCount = 10;
                        showErrorDialog("Connection Refused", "Please tray again later.", activity);
                    }
                    else if (reason.toLowerCase().contains("unreachable")) {
                        loginCount = 10;
                        showCheckNetwork();
                    }
                    else if (reason.toLowerCase().contains("internal")) {
                        loginCount = 10;
                        showErrorDialog("Server not available", "Please try again later. \n (Code: " + String.valueOf(code) + ")", activity);
                    }
                    else {
                        checkLogin();
                    }
                }
            }
        });
    }

    public void receivedAWLFieldNotification(final String awl, final int zone, final String fieldName) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                dismissProgress();
                getCurrentFragment();//refresh current fragment if needed

                // The notification is routed by AWLID and zone to that stat's page, not to the
                // current page. It is forwarded only if the fragment at that index is bound to the
                // same stat, so a fragment not yet rebound after a list change is skipped.
                WFIStat stat = statsAdapter.statForAWLID(awl, zone);
                int position = statsAdapter.indexForStat(stat);
                AWLFragment frag = (AWLFragment) pagerAdapter.getFragment(position);

                if (frag != null && stat != null && stat.equals(frag.stat)) {
                    frag.receivedAWLFieldNotification(awl, zone, fieldName);
                }
            }
        });
    }

    public void receivedError(String reason) {
        // Errors are only logged remotely, and no dialog is shown for them.
        WFILog.addRemoteLogWithMessage("Received Error: " + reason, "Error");
    }

    /********************
     * LOGIN 
     *********************/

    //AWLClient observer methods
    public void receivedLoginFailed(final String error) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // "nvalid" matches both "Invalid" and "invalid". Other failure reasons do not open
                // the login screen.
                if (error == null || error.contains("nvalid")) {
                    startLoginActivity();
                }
            }
        });
    }

    public void showCheckNetwork() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                setTitle("Network Unavailable");
                if (currentFragment != null) {
                    currentFragment.disableAll();
                }
                // Opens only if no error dialog is already showing, and adds the Wi-Fi settings
                // button.
                showConnectionDialog("Network not available", "Please check your network connection and try again later", activity);
            }
        });
    }

    public void showError() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissProgress();
                setTitle("Server Error");
                if (currentFragment != null) {
                    currentFragment.disableAll();
                }
                // Shows the same dialog text as showCheckNetwork and differs only in the window
                // title.
                showConnectionDialog("Network not available", "Please check your network connection and try again later", activity);
            }
        });

    }

    /**
     * Unlike its neighbours, this one runs on the caller's thread. Its only caller in this class
     * is already inside a UI-thread runnable in checkLogin.
     */
    public void showServerUnavailable() {
        dismissProgress();
        setTitle("Server Unavailable");
        if (currentFragment != null) {
            currentFragment.disableAll();
        }
        showConnectionDialog("Server not available", "Server is currently unavailable. Please try again later", activity);
    }

    private void resetBackoff() {
        loginCount = 0;
        backoff 	= 0;
    }

    public void checkLogin() {

        //if there is network connection
        if (MyApplication.isOnline()) {
            // A pending newLogin forces a login even when the client reports that it is logged in.
            // login then closes and resets the client first.
            if ((!statsAdapter.awlClient.isLoggedIn())
                || settings.newLogin) {
                //if not logged in
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Attempts are counted from 0, so three are scheduled: loginCount 0, 1 and
                        // 2. The fourth call shows the server unavailable dialog.
                        if (loginCount < 3) {
                            //check credentials
                            if (!settings.hasValidCredentials() && !WFIDemoSimulator.manager().demoMode) {
                                startLoginActivity();
                            }
                            else {
                                showProgressDialog();

                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        login();
                                    }
                                }, backoff);

                                // The new delay is the old value plus twice the old value plus 250
                                // ms. Traced from 0: the first attempt waits 0 ms and the next
                                // delays are 250, 1000 and then 3250 ms.
                                backoff += backoff * 2 + 250;
                                loginCount += 1;
                            }
                        }
                        else {
                            showServerUnavailable();
                        }
                    }
                });

            }
        }
        else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.e(TAG, "App Offline");
                    showCheckNetwork();
                }
            });
        }
    }

    public void login() {

        // A new login tears down the current client session and stats first, so the login below
        // starts from a clean state.
        if (settings.newLogin) {
            settings.newLogin = false;
            statsAdapter.awlClient.close();
            statsAdapter.reset();
        }

        // If the application is already connecting, this call does nothing, which keeps
        // overlapping retries from starting a second login.
        if (!MyApplication.getInstance().isConnecting()) {
            if ((!statsAdapter.awlClient.isLoggedIn())
                    || statsAdapter.awlClient.isConnecting()) {

                showProgressDialog();

                MyApplication.getInstance().login();

                //check how login is going
                Handler h = new Handler();


                // Produce code to be executed once 4 seconds has expired
                h.postDelayed(new Runnable() {

                    // This check runs 4000 ms after the login request, on the looper of the thread
                    // that called login.
                    @Override
                    public void run() {

                        //if not logged in
                        if ((!statsAdapter.awlClient.isLoggedIn())
                                || statsAdapter.awlClient.isConnecting()) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    //check login count
                                    if (loginCount == 3) {
                                        // The timeout dialog appears only when this was the third
                                        // scheduled attempt (loginCount reached 3). Earlier
                                        // attempts fail without a dialog.
                                        showErrorDialog("Server timeout", "Please try again later.", activity);
                                        loginCount = 3;
                                    }
                                }
                            });
                        }
                    }
                }, 4000);//time to wait for login
            }
        }
    }

    public AWLFragment getCurrentFragment() {

        // The saved position is reloaded only when nothing is selected. It can still leave null if
        // the pager has no pages or the fragment does not exist yet.
        if (currentFragment == null)
            loadSavedStatPosition();

        return currentFragment;
    }

    private void getOverflowMenu() {

        //force overflow on phones with physical button
        try {
            // Reflection clears ViewConfiguration's private permanent-menu-key flag so the action
            // bar shows the overflow button. If the field is missing or not accessible, the
            // exception is only logged.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
            Log.v("OVM", e.toString());
        }

        Handler handler = new Handler();
        // The options menu is rebuilt after 500 ms so it picks up the changed menu-key flag.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                //rebuild the options menu after a short delay
                activity.supportInvalidateOptionsMenu();
            }
        }, 500);
    }

    private void updateCurrentFragment() {
        if (pagerAdapter != null) {
            if (pagerAdapter.getCount() > 0) {

                // The pager keeps neighbouring fragments alive, so visibility and resume or pause
                // calls are made by hand. The newly selected fragment becomes visible, and the one
                // at previousPage is paused.
                if (currentFragment != null) {
                    if (currentFragment.isAdded()) {

                        currentFragment.setUserVisibleHint(true);
                        currentFragment.onResume();
                    }
                }
                Fragment old_fragment = pagerAdapter.getFragment(previousPage);

                if (old_fragment != null) {
                    old_fragment.setUserVisibleHint(false);
                    old_fragment.onPause();
                }
            }
        }
    }

    private void dataSetChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // This order is needed: the list is filled first, then the saved stat is mapped to
                // an index, the fragments are resumed or paused, and only then are the pager
                // position, title and persisted stat updated from that index.
                refreshData();
                pagerAdapter.notifyDataSetChanged();

                loadSavedStatPosition();
                updateCurrentFragment();
                mPager.setCurrentItem(currentPage);
                setStatTitleForCurrentPage();
                saveCurrentStat();
            }
        });
    }

    /**
     * Only dismisses the dialog. The field keeps the old reference, and the show methods accept it
     * again because it is no longer showing.
     */
    private void closeErrorDialog() {
        //check if error dialog showing
        if (errorDialog != null)
            errorDialog.dismiss();
    }

    /********************
     * NETWORK CONNECTION
     *********************/
    private Dialog showConnectionDialog(String titleString, String messageString, Context context) {
        // Returns null when an error dialog is already visible. In that case the existing dialog
        // is left as it is and gets no extra button.
        Dialog dialog= null;
        //if dialog no init or already showing
        if ((errorDialog == null) || (errorDialog != null && !errorDialog.isShowing())) {
            dialog = showErrorDialog(titleString, messageString, context);

            //create wifi settings button for dialog (not all devices support specific settings intents)
            if (dialog != null) {
                Button extraButton = (Button) dialog.findViewById(R.id.extraButton);
                extraButton.setText("Wifi Settings");
                extraButton.setVisibility(View.VISIBLE);
                extraButton.setTypeface(typeface);

                extraButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Launches the system Wi-Fi picker by its action string with request code
                        // 1. The result comes back to onActivityResult without an "action" extra.
                        Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                        intent.putExtra("only_access_points", true);
                        intent.putExtra("extra_prefs_show_button_bar", true);
                        intent.putExtra("wifi_enable_next_on_connect", true);
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }

        return dialog;
    }

    private Dialog showErrorDialog(String titleString, String messageString, Context context) {
        //if dialog no init or already showing
        if (((errorDialog == null) || ((errorDialog != null) && !errorDialog.isShowing())) && !activity.isFinishing()) {
            final Dialog dialog  = new Dialog(context);
            //custom dialog
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_confirmation);
            TextView title = (TextView) dialog.findViewById(R.id.title);
            title.setText(titleString);
            title.setTypeface(typeface);

            TextView body = (TextView) dialog.findViewById(R.id.body);
            body.setText(messageString);
            body.setTypeface(typeface);

            Button connectButton = (Button) dialog.findViewById(R.id.saveButton);
            connectButton.setText("Connect");
            connectButton.setTypeface(typeface);

            connectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Connect clears the retry limit, including the value of 10 set after a
                    // refused or unreachable close, so checkLogin can retry three more times.
                    resetBackoff();
                    errorDialog = null;

                    checkLogin();
                }
            });

            Button settingsButton = (Button) dialog.findViewById(R.id.cancelButton);
            settingsButton.setText("Symphony Settings");
            settingsButton.setTypeface(typeface);
            settingsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    errorDialog = null;

                    startSettingsActivity();
                }
            });

            dialog.show();

            //dismiss progress dialog
            activity.dismissProgress();
            dismissProgress();

            errorDialog = dialog;
        }
        return errorDialog;

    }

    public void setStatTitleForCurrentPage() {
        String title = "Symphony";
        // With no pages, the title stays "Symphony". Being offline with that title is treated as
        // having no stats to show, and the network dialog opens.
        if (pagerAdapter.getCount() > 0) {
            title = pagerAdapter.getPageTitle(currentPage).toString();
        }

        if (title.equals("Symphony") && !MyApplication.isOnline() && activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showCheckNetwork();
                }
            });
        }
        setTitle(title);
    }

    private void saveCurrentStat() {
        if (currentFragment != null) {
            // The stat is persisted as the AWLID and zone pair that getSavedStat later passes to
            // statForAWLID.
            settings.savedAWLID = currentFragment.stat.AWLID;
            settings.savedZone = currentFragment.stat.zone;
            settings.save();
        }
    }
    private WFIStat getSavedStat() {
        return statsAdapter.statForAWLID(settings.savedAWLID, settings.savedZone);
    }

    
    private void loadSavedStatPosition() {
        // Nothing happens while the adapter is empty. If the saved stat no longer exists, the
        // first page is selected instead.
        if (pagerAdapter.getCount() > 0) {
            WFIStat savedStat 	= getSavedStat();
            if (savedStat != null) {
                int position = statsAdapter.indexForStat(savedStat);
                setCurrentPage(position);
            }
            else {
                setCurrentPage(0);
            }
        }
    }

    public void checkForOnboarding() {

        // Onboarding is shown only to a logged-in user who has not seen it yet. It opens after a
        // delay of 1000 ms, and the dialog instance is created once and reused afterwards.
        if (!activity.settings.hasViewedMainOnboarding &&
                statsAdapter.awlClient.isLoggedIn() && !activity.isFinishing()) {
            Handler handler = new Handler();
            // Produce code to be executed once 1 second has expired
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (onboardingDialog == null) {
                        onboardingDialog = OnboardingDialog.showMainOnboardingDialog(activity);

                    }
                    else if (onboardingDialog != null && !onboardingDialog.isShowing()) {
                        onboardingDialog.show();
                    }
                }
            }, 1000);

        }
    }

    /**
     * Shows a simple informational dialog whose single button only dismisses it. Unlike the error
     * dialog, it can be cancelled and is not tracked in a field.
     */
    public void createMessageDialog(String title, String body) {
        final Dialog dialog  = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//hide title
        dialog.setContentView(R.layout.alert_fault);

        TextView titleTV = (TextView) dialog.findViewById(R.id.title);
        titleTV.setText(title);
        titleTV.setTypeface(typeface);

        TextView bodyTV = (TextView) dialog.findViewById(R.id.body);
        bodyTV.setText(body);
        bodyTV.setTypeface(typeface);

        Button cancelButton = (Button) dialog.findViewById(R.id.button);
        cancelButton.setTypeface(typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
