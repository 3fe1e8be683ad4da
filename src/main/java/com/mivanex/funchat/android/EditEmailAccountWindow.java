/*
 * Shows one unverified email address passed in by the caller and lets the user delete that account
 * or ask for its verification message again. Each button starts an AsyncTask. The task shows a
 * modal progress dialog, sends its request for ApplicationClass.oneEmailAccount off the UI thread,
 * then reads the request's status back on the UI thread. On success the activity returns a short
 * result string under the same extra key it read the address from, then finishes. On an error
 * status, or any other status, it shows an error alert and stays open.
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

import com.mivanex.funchat.android.accounts.impl.EmailAccount;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class EditEmailAccountWindow extends Activity {
    private EmailAccount account;
    private TextView emailAdd;
    private Button Delete;
    private Button cancel;
    private String email;
    private String mID;
    private Context mContext;
    private TextView resendButton;
    private ProgressDialog mProgressDialog;
    private final static String TAG = "EditEmailAccountWindow";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set context for Alert
        mContext = this;
        // Set content view
        setContentView(R.layout.edit_unverified_email_account_winow);
        Analytics.trackPage(this, null);

        // The address to show arrives under the "update_settings_" extra, and the same key carries
        // the result string back to the caller.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            email = bundle.getString("update_settings_");
        } else {
            finish();
        }

        emailAdd = (TextView) findViewById(R.id.edit_unverifiedemailaccount_window_email_address_text);
        emailAdd.setText(email);

        Delete = (Button) findViewById(R.id.edit_unverifiedemailaccount_window_delete_button);
        // Delete and resend act on ApplicationClass.oneEmailAccount, not on the address read from
        // the intent extra.
        Delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeleteAccountThread setSettingsThread = new DeleteAccountThread();
                setSettingsThread.execute("");
            }
        });

        cancel = (Button) findViewById(R.id.edit_unverifiedemailaccount_window_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        resendButton = (TextView) findViewById(R.id.edit_unverifiedemailaccount_window_resend_text);
        resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReSendThread setSettingsThread = new ReSendThread();
                setSettingsThread.execute("");
            }
        });
    }

    /*
    * showAlert
    */
    private void resendRequestResultMessage(String msg) {
        // Shows msg in a plain alert with no title and one OK button whose handler does nothing,
        // so tapping OK only closes the alert.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setIcon(R.drawable.icon);

        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void promptToQuit(String msg) {
        // Shows msg under an "Error" title. OK only closes the alert, so the activity stays open
        // and the user can try again.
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

    /**
     * Runs one delete request, and the String argument given to execute is ignored.
     */
    private class DeleteAccountThread extends AsyncTask<String, Integer, XMLTag> {
        private final static String TAG = "DeleteAccountThread";

        RequestFactoryAndroid request;

        public DeleteAccountThread() {
            // The request object is built on the UI thread and kept in a field, so onPostExecute
            // can read the status it recorded during doInBackground.
            request = new RequestFactoryAndroid(mContext);
        }

        protected void onPreExecute() {
            showProgress("In progress...");
        }

        protected XMLTag doInBackground(String... args) {

            XMLTag inTag = request.sendDeleteAccountRequest(ApplicationClass.oneEmailAccount);

            return inTag;
        }

        protected void onPostExecute(XMLTag inTag) {
            // Status "ok" returns "delete ok" with RESULT_OK. Status "error" shows the msg
            // attribute of the first error tag in the reply. Any other status is reported as a
            // connection problem.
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
            // Runs after each of the three branches, so the dialog opened in onPreExecute is
            // always cancelled.
            mProgressDialog.cancel();
        }
    }

    /**
     * Same shape as DeleteAccountThread, but it sends the verification request instead of the
     * delete request.
     */
    private class ReSendThread extends AsyncTask<String, Integer, XMLTag> {
        private final static String TAG = "ReSendThread";

        RequestFactoryAndroid request;

        public ReSendThread() {
            request = new RequestFactoryAndroid(mContext);
        }

        protected void onPreExecute() {
            showProgress("In progress...");
        }

        protected XMLTag doInBackground(String... args) {

            XMLTag inTag = request.sendAccountVerificationRequest(ApplicationClass.oneEmailAccount);

            return inTag;
        }

        protected void onPostExecute(XMLTag inTag) {
            // On "ok", the reply's message is taken from the msg attribute of its first error tag
            // and handed to AlertPopup. This activity then returns "Resend ok" and finishes.
            if (request.getStatus().equals("ok")) {
                XMLTag tag = inTag;

                String message = inTag.findFirstTagByName("error", false).getAttribute("msg");

                Intent alertIntent = new Intent(mContext, AlertPopup.class);
                alertIntent.putExtra("inMessage", message);
                // finish() follows straight away, so this window closes while AlertPopup shows the
                // message.
                startActivityForResult(alertIntent, 10);

                Intent intent = new Intent();
                mID = "Resend ok";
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

    /**
     * The last two arguments make the dialog indeterminate and not cancelable. The user can't
     * dismiss it or tap another button until onPostExecute cancels it.
     */
    private void showProgress(String message) {
        mProgressDialog = ProgressDialog.show(this, "", message, true, false);
    }
}
