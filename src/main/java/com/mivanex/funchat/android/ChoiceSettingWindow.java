/*
 * Shows a list of choices passed in the intent extras; tapping one stores its text in shared
 * preferences under the gender key and sends it to the server, in a background task, as the new
 * value of the given setting id. On success the activity returns RESULT_OK with the setting id and
 * closes. On failure it shows an error alert whose OK button closes the window. onResume closes
 * the window when no subscriber is loaded, and opens Launch unless the force_close flag is set.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;

public class ChoiceSettingWindow extends Activity {
	
	/**
	 * Setting id from the "update_settings_" extra; it is sent to the server with the chosen value
	 * and returned in the result intent.
	 */
	private String mID;
	private String mValue;
	/**
	 * Choice labels from the "update_settings_value" extra, shown one per row.
	 */
	private ArrayList<String> mItems;
	
	/**
	 * Kept so the alert's button listener can finish this activity.
	 */
	private ChoiceSettingWindow theChoiceSettingWindow;
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private ListView choiceListView;
	private String[] lv_arr = {"Android","iPhone","BlackBerry","AndroidPeople"};

	private static final String TAG = "ChoiceSettingWindow";
	
	@Override
	public void onCreate( Bundle savedInstanceBundle ) {
		
		super.onCreate( savedInstanceBundle );
		
		mContext = this;
		theChoiceSettingWindow = this;

		setContentView(R.layout.choice_setting_window);
		Analytics.trackPage(this, null);

		//Retrieve the extra data from the passed intent
		Intent intent = getIntent(); 
		Bundle bundle = intent.getExtras();
		
		if(bundle!=null){
			mID = bundle.getString("update_settings_");
			mItems =  (ArrayList<String>) bundle.get("update_settings_value");
		}else{
			finish();
		}
		
		choiceListView = (ListView)findViewById(R.id.choic_setting_window_list_view);
		choiceListView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, mItems));
		choiceListView.setTextFilterEnabled(true);
		choiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  

				// save gender selection
				SharedPreferences settings = ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", 0);
				SharedPreferences.Editor editor = settings.edit();
				// Rows come from simple_list_item_1, so the clicked view is a TextView holding the
				// chosen item. Its text is stored under the gender key whatever the setting id is.
				editor.putString("shared_preferences_gender", ((TextView)view).getText().toString()); 
				editor.commit();
				
				String changedValue = ((TextView)view).getText().toString();
				SetSettingsThread setSettingsThread = new SetSettingsThread();
				setSettingsThread.execute(new String[] {mID, changedValue});				
					
			} 
		}); 
	
	}

	@Override
	protected void onResume (){
		super.onResume();
		// The force_close flag decides whether Launch is reopened after this window closes.
		if (ApplicationClass.mSubscriber == null) {
			boolean isBanned = getSharedPreferences("shared_preferences_file", 0).getBoolean("force_close", false);
			finish();
			if (!isBanned) startActivity(new Intent(this, Launch.class));
		}
	}
	
	/**
	 * Pressing OK finishes the window, so any failed request ends this screen without a result.
	 */
	private void promptToQuit(String msg) {
		
		AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(mContext);
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				theChoiceSettingWindow.finish();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void showProgress(String message) {
		// The dialog is indeterminate and cannot be cancelled by the user, so the window stays
		// blocked until onPostExecute cancels it.
		mProgressDialog = ProgressDialog.show(ChoiceSettingWindow.this, "", message, true, false);
	}
	
	private class SetSettingsThread extends AsyncTask<String, Integer, XMLTag> {

		private static final String TAG = "SetSettingsThread";
		String id, text;
		/**
		 * The request is created when the task is constructed on the main thread; onPostExecute
		 * reads its status after doInBackground has used it.
		 */
		RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);

		protected void onPreExecute() {
			showProgress("In progress...");
		}

		protected XMLTag doInBackground(String... data) {
			id = data[0];
			text = data[1];
			
			XMLTag inTag = request.sendSetSettingRequest(id, text);
			return inTag;
		}

		protected void onPostExecute(XMLTag inTag) {
			// A status of "ok" returns the result, and "error" shows the msg attribute of the
			// reply's first error tag. Any other status is reported as a connection problem.
			if (request.getStatus().equals("ok")) {

				// Prepare result intent with the setting id
				Intent data = new Intent();
				data.putExtra("update_settings_", mID);
		 		setResult(RESULT_OK, data);						
				finish();
			} else if (request.getStatus().equals("error")) {
				String errorMsg = inTag.findFirstTagByName("error", false)
						.getAttribute("msg");
				promptToQuit(errorMsg);
			} else {
				String errorMsg = "Check your device connection.";
				promptToQuit(errorMsg);
			}
			// The progress dialog is cancelled on every outcome. After an error the window closes
			// when the alert's OK is pressed.
			mProgressDialog.cancel();
		}
	}
}
