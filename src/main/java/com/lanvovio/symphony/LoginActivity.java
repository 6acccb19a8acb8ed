/*
 * Collects the e-mail and password, saves them to the shared settings and asks MyApplication to
 * log in, or logs in in demo mode, while a progress dialog is shown. The outcome arrives only as
 * local broadcasts on the "AWLClient" action, which the receiver hears between onResume and
 * onPause. Each outcome that shows a message also dismisses the dialog. A success either returns a
 * result to the caller or starts AWLActivity when this screen is the task root.
 */
package com.lanvovio.symphony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvovio.symphony.classes.IO.WFIDemoSimulator;
import com.lanvovio.symphony.classes.updater.WFIAppUpdater;

import de.tavendo.autobahn.WebSocket;

/**
 * Sign-in screen, started for result by AWLActivity when there are no credentials. It stores the
 * credentials, logs in through MyApplication and returns "AWLLoginSuccess". After a sign-out its
 * caller has finished, so it starts AWLActivity itself.
 */
public class LoginActivity extends SymphonyActivity {

    EditText emailEditText;
    EditText passwordEditText;
    TextView messageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // portrait_only is a resource flag, so only devices whose resources set it lock this
        // screen to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.login_activity);
        setTitle("Sign In");

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        Button signInButton = (Button) findViewById(R.id.signInButton);
        Button demoButton = (Button) findViewById(R.id.demoButton);

        emailEditText.setTypeface(regular);
        passwordEditText.setTypeface(regular);
        messageTextView.setTypeface(regular);
        signInButton.setTypeface(typeface);
        demoButton.setTypeface(typeface);

        // A stored e-mail is filled in again; the password field is never filled.
        if (settings.userName != null) {
            emailEditText.setText(settings.userName);
        }

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before startLogin because MyApplication.login reads it to choose
                // the demo path. The stored credentials are left as they were.
                WFIDemoSimulator.manager().demoMode = true;
                startLogin();
            }
        });

        // The sign-in screen is what a new install or a sign-out shows first, and it stays open
        // while the check runs: a newer build is offered here, and Settings lists it afterwards.
        WFIAppUpdater.checkForUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a result broadcast that arrives while this screen is
        // paused is not heard here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("AWLClient"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // AWLActivity would open this screen again at once without credentials, so back leaves
        // the app.
        ActivityCompat.finishAffinity(this);
    }

    private void signIn() {
        // The e-mail is trimmed, but the password is used exactly as typed, spaces included.
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();

        // Both fields must be non-empty; otherwise no login starts and no dialog is shown.
        if (email.length() == 0 || password.length() == 0) {
            showMessage("Please enter your e-mail address and password.");
            return;
        }

        // Clears a demo flag left by an earlier demo tap, so login uses the typed credentials.
        WFIDemoSimulator.manager().demoMode = false;
        settings.userName = email;
        settings.password = password;
        // Done before startLogin, since MyApplication.login decides from customSetting whether it
        // can use a stored session.
        settings.resetSession();
        settings.save();
        startLogin();
    }

    private void startLogin() {
        // Clears the last error before the new attempt.
        showMessage("");
        showProgressDialog();
        MyApplication.getInstance().login();
    }

    private void showMessage(String message) {
        messageTextView.setText(message);
    }

    private void loginSucceeded() {
        dismissProgress();
        // When AWLActivity started this screen for a result, it sits below it in the task. As task
        // root, after a sign-out, nobody would get the result, so AWLActivity is started instead.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, AWLActivity.class);
            startActivity(intent);
        }
        else {
            Intent data = new Intent();
            data.putExtra("action", "AWLLoginSuccess");
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "AWLClient" extra names the event; reason is optional and null for most events.
            String message = intent.getStringExtra("AWLClient");
            String reason = intent.getStringExtra("reason");

            // Events not matched below are ignored and leave the dialog up.
            if (message.equals("AWLLoginSuccess")) {
                loginSucceeded();
            }
            else if (message.equals("AWLLoginFailed")) {
                // Posted once without a reason and once with it; the reason is what is shown.
                if (reason != null) {
                    dismissProgress();
                    showMessage(reason);
                }
            }
            else if (message.equals("AWLDealerLoginSuccess")) {
                dismissProgress();
                showMessage("Dealer accounts cannot sign in to this app.");
            }
            else if (message.equals("AWLServerNotAvailable")) {
                dismissProgress();
                showMessage("Server is currently unavailable. Please try again later.");
            }
            else if (message.equals("NotificationCheckNetworkSettings")) {
                dismissProgress();
                showMessage("Network not available. Please check your network connection and try again later.");
            }
            else if (message.equals("AWLServerDisconnected") && reason != null) {
                // The thermostat socket failed after the web sign-in: the cases and texts of
                // AWLActivity.receivedSocketClosed.
                String lower = reason.toLowerCase();
                // Matched on the lower-cased reason. A reason with none of these words shows
                // nothing and leaves the dialog up. The "code" extra indexes the
                // close-notification enum and is 0 when absent.
                String text = lower.contains("refused") ? "Connection Refused. Please try again later."
                        : lower.contains("unreachable") ? "Network not available. Please check your network connection and try again later."
                        : lower.contains("internal") ? "Server not available. Please try again later. (Code: "
                                + WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.values()[intent.getIntExtra("code", 0)] + ")"
                        : null;
                if (text != null) {
                    dismissProgress();
                    showMessage(text);
                }
            }
        }
    };
}
