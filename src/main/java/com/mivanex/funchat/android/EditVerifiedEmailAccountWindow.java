/*
 * Shows a verified email address with a notification toggle, a delete button and a cancel button.
 * The toggle writes the new notify flag to the account at once, then sends the account to the
 * server in an AsyncTask. If the reply status is anything but "ok", the task flips the toggle back
 * and copies its state into the account again. Delete returns "delete ok" as the activity result
 * and finishes on success. Each task opens the modal progress dialog in onPreExecute and cancels
 * it at the end of onPostExecute.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mivanex.funchat.android.accounts.impl.EmailAccount;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class EditVerifiedEmailAccountWindow extends Activity {
    private EmailAccount account;
    private TextView emailAdd;
    private ToggleButton notification;
    private Button Delete;
    private Button cancel;
    private String email;
    private String mID;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private final static String TAG = "EditVerifiedEmailAccountWindow";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set context for Alert
        mContext = this;
        // Set content view
        setContentView(R.layout.edit_verified_email_account_window);
        Analytics.trackPage(this, null);
        // account holds the object that was in ApplicationClass.oneEmailAccount when the activity
        // was created. The tasks read that static field again when they run, so a setNotify here
        // reaches the request only while the field still points to the same object. The value may
        // be null, and every use below checks for it.
        account = ApplicationClass.oneEmailAccount;


        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            email = bundle.getString("update_settings_");

        } else {
            finish();
        }

        emailAdd = (TextView) findViewById(R.id.edit_verifiedemailaccount_window_email_address_text);
        emailAdd.setText(email);

        notification = (ToggleButton) findViewById(R.id.edit_verified_email_account_window_toggle_button);

        // With no account, the toggle keeps its default state from the layout.
        if (account != null)
            notification.setChecked(account.getNotify());

        notification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The notify flag is set in memory before the request is sent. A failed request
                // rolls it back.
                if (notification.isChecked()) {
                    if (account != null)
                        account.setNotify(true);
                } else {
                    if (account != null)
                        account.setNotify(false);
                }
                // Every task in this class ignores the String argument given to execute.
                SetAccountInfoThread setAccountInfoThread = new SetAccountInfoThread();
                setAccountInfoThread.execute("");
            }
        });

        Delete = (Button) findViewById(R.id.edit_verifiedemailaccount_window_delete_button);
        Delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeleteAccountThread setSettingsThread = new DeleteAccountThread();
                setSettingsThread.execute("");
            }
        });

        cancel = (Button) findViewById(R.id.edit_verifiedemailaccount_window_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


    }

    private void showProgress(String message) {
        // Indeterminate and not cancelable, so the user can't tap the toggle or delete again until
        // onPostExecute cancels the dialog.
        mProgressDialog = ProgressDialog.show(this, "", message, true, false);
    }

    private void hideProgressLocal() {
        // The null check covers a call made before any task has shown a dialog.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    private void promptToQuit(String msg) {
        // Shows msg under an "Error" title. OK only closes the alert, and the activity stays open.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle("Error");

        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private class DeleteAccountThread extends AsyncTask<String, Integer, XMLTag> {
        private final static String TAG = "DeleteAccountThread";

        RequestFactoryAndroid request;

        public DeleteAccountThread() {
            request = new RequestFactoryAndroid(mContext);
        }

        protected void onPreExecute() {
            showProgress("In progress...");
        }

        protected XMLTag doInBackground(String... args) {

            // Sends the account held in ApplicationClass.oneEmailAccount, not the address shown on
            // screen.
            XMLTag inTag = request.sendDeleteAccountRequest(ApplicationClass.oneEmailAccount);

            return inTag;
        }

        protected void onPostExecute(XMLTag inTag) {
            // "ok" finishes with RESULT_OK and "delete ok". "error" shows the msg attribute of the
            // reply's first error tag. Any other status is reported as a connection problem.
            if (request.getStatus().equals("ok")) {
                Intent intent = new Intent();
                mID = "delete ok";
                intent.putExtra("update_settings_", mID);
                setResult(RESULT_OK, intent);
                finish();
            } else if (request.getStatus().equals("error")) {
                String errorMsg = inTag.findFirstTagByName("error", false).getAttribute("msg");
                promptToQuit(errorMsg);
            } else {
                String errorMsg = "Check your device connection.";
                promptToQuit(errorMsg);
            }
            mProgressDialog.cancel();
        }
    }

    private class SetAccountInfoThread extends AsyncTask<String, Integer, XMLTag> {
        private final static String TAG = "SetAccountInfoThread";

        RequestFactoryAndroid request;

        public SetAccountInfoThread() {
            request = new RequestFactoryAndroid(mContext);
        }

        protected void onPreExecute() {
            showProgress("In progress...");
        }

        protected XMLTag doInBackground(String... args) {

            XMLTag inTag = request.sendSetAccountInfoRequest(ApplicationClass.oneEmailAccount);

            return inTag;
        }

        protected void onPostExecute(XMLTag inTag) {
            // "ok" and "error" are matched exactly, but the network case matches by substring. Any
            // status containing "network" gets the connection message, and everything else gets
            // the generic one.
            if (request.getStatus().equals("ok")) {
                // Nothing to report on success
            } else if (request.getStatus().equals("error")) {
                String errorMsg = inTag.findFirstTagByName("error", false).getAttribute("msg");
                promptToQuit(errorMsg);
            } else if (request.getStatus().contains("network")) {
                String errorMsg = "Check your device connection.\n";
                promptToQuit(errorMsg);
            } else {
                String errorMsg = "Unknown error occurs.";
                promptToQuit(errorMsg);
            }

            // Example: the user switches notifications on, so the toggle and notify are both true.
            // If the reply is "error", the alert shows, the toggle is flipped back to false, and
            // notify is set to false to match. The flag is read back from the toggle rather than
            // restored from a saved value.
            if (!request.getStatus().equals("ok")) {
                notification.setChecked(!notification.isChecked());
                if (account != null)
                    account.setNotify(notification.isChecked());
            }

            // Runs after the rollback on every path.
            mProgressDialog.cancel();
        }
    }
}
