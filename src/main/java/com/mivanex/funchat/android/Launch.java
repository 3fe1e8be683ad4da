package com.mivanex.funchat.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Preferences;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageBroadcaster;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

/**
 * The start screen. It sets up the process-wide state, then signs in again with the stored
 * subscriber id, or opens the welcome screen when there is none. A banned user goes no further.
 */
public class Launch extends Activity {
	private static final String TAG = "Launch";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch);

		ApplicationClass app = ApplicationClass.getInstance();
		ApplicationClass.mProperties = Utils.loadProperties("properties");
		ApplicationClass.mPreferences = new Preferences(ApplicationClass.SHARED_PREFERENCES_FILE);
		app.mBroadcaster = new MessageBroadcaster(5);
		app.mDeviceModel = Utils.getDeviceModel(this);
		app.mDeviceWidth = Utils.getDeviceWidth(this);
		app.mDeviceHeight = Utils.getDeviceHeight(this);
		app.mBuildNumber = Utils.getBuildNumber(this);
		app.mCurrencyLabel = getResources().getString(R.string.currency_label);
		Analytics.startWithAccountID(this);

		if (ApplicationClass.mPreferences.getBoolean(ApplicationClass.FORCE_CLOSE)) {
			finish();
		} else if (app.getSubscriberID() != null) {
			new SendLoginThread().execute(new String[] { "" });
		} else {
			startActivity(new Intent(this, WelcomeWindow.class));
			finish();
		}
	}

	/**
	 * Request code 10 is the alert that finishLoading shows when loading fails; its OK closes this
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10) {
			finish();
		}
	}

	/**
	 * Signs in with the stored subscriber id off the main thread. finishLoading opens the main
	 * screen and later finishes this one.
	 */
	private class SendLoginThread extends AsyncTask<String, Integer, XMLTag> {
		@Override
		protected XMLTag doInBackground(String... args) {
			return new RequestFactoryAndroid(Launch.this).sendLogin();
		}

		@Override
		protected void onPostExecute(XMLTag inTag) {
			ApplicationClass.finishLoading(inTag, Launch.this);
		}
	}
}
