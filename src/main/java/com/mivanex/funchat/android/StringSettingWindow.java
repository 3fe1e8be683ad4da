/*
 * Edits one string setting passed in by the starting activity and sends the new value to the
 * server. onCreate copies the id, name, value and description extras into the views. OK sends a
 * non-empty value through SetSettingsThread and Cancel just closes. When the server replies "ok",
 * the subscriber's real name is updated and RESULT_OK returns the setting id; "error" shows the
 * server's msg attribute, and any other status shows a connection message. The keyboard is shown
 * on resume and hidden on pause.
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

import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class StringSettingWindow extends Activity {
	private final static String TAG = "StringSettingWindow";
	/**
	 * The activity itself, used by the dialogs and the request factory.
	 */
	private Context mContext;
	private Subscriber mSubscriber;
	private TextView title;
	private TextView description;
	private Button OK;
	private Button cancel;
	private TextView value;
	private ProgressDialog mProgressDialog;
	private String mID;
	private String mKind;
	private String mName;
	private String mValue;
	private String mDesciption;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.string_setting_window);
		mContext = this;
		mSubscriber = ApplicationClass.mSubscriber;
		/* 
		 * Retrieve the setting the previous activity passed in.
		 */
		Intent currentIntent = getIntent();
		Bundle bundle = currentIntent.getExtras();

		// Without extras finish() is called, but onCreate still runs to the end, so the views get
		// null text.
		if (bundle != null) {
			mID = bundle.getString("update_settings_"); 
			mName = bundle.getString("update_settings_name"); 
			mValue = bundle.getString("update_settings_value"); 
			mDesciption = bundle.getString("update_settings_desc"); 
		} else {
			finish();
		}
		title = (TextView) findViewById(R.id.string_setting_window_title_text);
		title.setText(mName);
		description = (TextView) findViewById(R.id.string_setting_window_description_text);
		description.setText(mDesciption);
		value = (TextView) findViewById(R.id.string_setting_window_name_text);
		value.setText(mValue);
		
		OK = (Button) findViewById(R.id.string_setting_window_OK_button);
		OK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String changedValue = value.getText().toString();
				// Only a zero-length value is refused, so text made only of spaces is still sent.
				if (changedValue.length() == 0) {
					Utils.alert(mContext, "Real name can not be empty.");
				} else {
					SetSettingsThread setSettings = new SetSettingsThread();
					// The order matches doInBackground's args[0] (id) and args[1] (text).
					setSettings.execute(mID, changedValue);
				}
			}
			
		});
		
		cancel = (Button) findViewById(R.id.string_setting_window_cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		Analytics.trackPage(this, null);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		showKeyboard();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
	}

	private void showKeyboard() {
		InputMethodManager inputMethodManager = null;
		// Exceptions, such as a missing input service, are printed and ignored.
		try {
			inputMethodManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
			inputMethodManager.toggleSoftInput( 2, 1 );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void hideKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null && value != null) {
				inputMethodManager.hideSoftInputFromWindow(value.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows only an error dialog whose OK button closes it; the activity stays open.
	 */
	private void promptToQuit(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void showProgress(String message) {
		// Indeterminate and not cancelable by the user; SetSettingsThread.onPostExecute cancels
		// it.
		mProgressDialog = ProgressDialog.show(this, "", message, true, false);
	}
	
	private class SetSettingsThread extends AsyncTask<String, Integer, XMLTag> {
		private static final String TAG = "SetSettingsThread";

		/**
		 * Created with the task on the UI thread; after the send, onPostExecute reads its status.
		 */
		RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);
		String id;
		String text;
		@Override
		protected void onPreExecute() {
			showProgress("In progress...");
		}
		@Override
		protected XMLTag doInBackground(String... args) {
			// Kept in fields so onPostExecute can store the submitted text.
			id = args[0];
			text = args[1];
			XMLTag inTag = request.sendSetSettingRequest(id, text);
			return inTag;
		}
			
        protected void onPostExecute(XMLTag inTag) {
        	if (request.getStatus().equals("ok")) {
        		// Whatever the setting id, the new text is written to mRealName; the id goes back
        		// to the caller in the result.
        		mSubscriber.mRealName = text;
        		Intent i = new Intent();
        		i.putExtra("update_settings_", mID);
        		setResult(RESULT_OK, i);
        		finish();
        	} else if (request.getStatus().equals("error")) {
        		// The shown message comes from the msg attribute of the first "error" tag in the
        		// reply.
        		XMLTag errorNode = inTag.findFirstTagByName("error", false);
        		String errorMessage = errorNode.getAttribute("msg");
        		promptToQuit(errorMessage);
        	} else {
        		String errorMessage = "Check your device connection.";
        		promptToQuit(errorMessage);
        	}
        	// Runs after every outcome, including after finish() on success.
        	mProgressDialog.cancel();
        }
	}

}
