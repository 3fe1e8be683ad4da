/*
 * Lets the subscriber type an email address, checks its format locally, then adds it on the server
 * as a linked email account in a background task. The OK click validates with
 * EmailAddress.isValidEmail before it starts SetSettingsThread, and Cancel finishes with no
 * result. On server success the activity returns RESULT_OK with the setting id from the
 * "update_settings_" extra. Failures show an alert that leaves the window open for another try.
 * The soft keyboard is opened in onResume and hidden in onPause.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.mivanex.funchat.android.accounts.LinkedAccount;
import com.mivanex.funchat.android.accounts.impl.EmailAccount;
import com.mivanex.funchat.android.addresses.impl.EmailAddress;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class CreateEmailAccountWindow extends Activity {
	
	/**
	 * Setting id from the extras; it is only echoed back in the result intent and is not sent with
	 * the request.
	 */
	private String mID;
	private String mName;
	private String mValue;
	private Subscriber mSubscriber;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private Button OK, cancel;
	private TextView emailInput;
	
	private static final String TAG = "CreateEmailAccountWindow";
	
	@Override
	public void onCreate( Bundle savedInstanceBundle ) {
		
		super.onCreate( savedInstanceBundle );
		
		mContext = this;

		setContentView(R.layout.create_email_account_window);
		mSubscriber = ApplicationClass.getInstance().mSubscriber;
		Analytics.trackPage(this, null);

		//Retrieve the extra data from the passed intent
		Intent intent = getIntent(); 
		Bundle bundle = intent.getExtras();
		
		if(bundle!=null){
			mID = bundle.getString("update_settings_");
		}
		
		emailInput = (TextView)findViewById(R.id.create_email_account_window_email_text);
		
		OK = (Button)findViewById(R.id.create_email_account_window_OK_button);
		OK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String changedValue = emailInput.getText().toString();

				// The triple negation acts as a single not, so an invalid address shows an alert
				// and no request is sent.
				if (!!!EmailAddress.isValidEmail(changedValue)) {
					Utils.alert(mContext,  "That doesn't look like a valid email address. Please try again.");
				} else {
					SetSettingsThread setSettingsThread = new SetSettingsThread();
					setSettingsThread.execute(new String[] {mID, changedValue});
				}
			}
		});
		
		//Close activity and do nothing.
		cancel = (Button)findViewById(R.id.create_email_account_window_cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume (){
		super.onResume();
		
		// open soft keyboard to accept user input
		showKeyboard();		
	}
	
	@Override
	protected void onPause (){
		super.onPause();
				
		// close soft keyboard
		hideKeyboard();
	}
	
	private void showKeyboard(){
		try {
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard state. Hiding it in onPause means the next
			// onResume toggles it open rather than closed.
			inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		} catch (Exception e) {
			e.printStackTrace();
		}    																	
	}

	private void hideKeyboard() {
		try {
			// hide keyboard (use the InputMethodManager)
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// hideSoftInputFromWindow needs a window token from a view in this window, so the
			// email field supplies it.
			if (imm != null && emailInput != null) {
				imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * OK only dismisses the alert, so the user stays in the window and can correct the address and
	 * retry.
	 */
	private void promptToQuit(String msg) {
		
		AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(mContext);
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void showProgress(String message) {
		// The dialog is indeterminate and not cancelable, so input is blocked until onPostExecute
		// cancels it.
		mProgressDialog = ProgressDialog.show(CreateEmailAccountWindow.this, "", message, true, false);
	}
	
	private class SetSettingsThread extends AsyncTask<String, Integer, XMLTag> {

		private static final String TAG = "SetSettingsThread";
		String id, text;
		RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);

		protected void onPreExecute() {
			showProgress("In progress...");
		}

		protected XMLTag doInBackground(String... data) {
			id = data[0];
			text = data[1];
			
			// The typed address becomes the account value; the id read above plays no part in this
			// request.
			LinkedAccount acount = new EmailAccount("", text, true, false);
			XMLTag inTag = request.sendAddAccountRequest(acount);
			
			return inTag;
		}

		protected void onPostExecute(XMLTag inTag) {
			// Status checks run in order: "ok" returns the result, "error" shows the server's msg,
			// and any status containing "network" gives the connection message. Everything else is
			// reported as an invalid address.
			if (request.getStatus().equals("ok")) {

				// Prepare result intent with the setting id
				Intent data = new Intent();
				data.putExtra("update_settings_", mID);
		 		setResult(RESULT_OK, data);						
				finish();
			} else if (request.getStatus().equals("error")) {
				String errorMsg = inTag.findFirstTagByName("error", false).getAttribute("msg");
				promptToQuit(errorMsg);
			} else if (request.getStatus().contains("network")) {
				String errorMsg = "Check your device connection.\n";
				promptToQuit(errorMsg);
			} else {
				String errorMsg = "That doesn't look like a valid email address. Please try again.\n";
				promptToQuit(errorMsg);
			}
			
			// Runs after every branch, including after finish() on success, so the dialog is
			// always closed.
			mProgressDialog.cancel();
		}
	}
}
