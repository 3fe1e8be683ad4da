/*
 * Signs a user in by name and loads the session into application-wide state before opening the
 * main tab screen. The login button sends the trimmed name on a background task; an "ok" reply's
 * XML fills properties, awards, users, catalogue, store, subscriber, inventory and the game
 * manifest. A second background task then builds the bubble manifest, and after it succeeds the
 * default bubble is marked owned, the tabs open, push registration runs and this window closes.
 * mLoginBusy, the hidden login button and the progress dialog stay in place until a failure path
 * restores them. Back returns to WelcomeWindow.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.people.UserFactory;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductFactory;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleManifest;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.photo.MyPhotoes;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SigninWindow extends Activity {

	private static final String TAG = "SigninWindow";
	private Button mLoginButton;
	/**
	 * Blocks a second login while one is in flight; only the failure paths clear it, since success
	 * closes the activity.
	 */
	private boolean mLoginBusy = false;
	/**
	 * Written on the UI thread before the task starts and read by SendLoginThread.doInBackground.
	 */
	private String userName;
	private Context mContext;
	private Activity mActivity;
	/**
	 * Shown by startSendLogin and cancelled on every failure path and on success in
	 * doAfterBubbleManifestLoading.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_window);
		mContext = this;
		mActivity = this;
		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				startSendLogin();
			}
		});
		Analytics.trackPage(this, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean showToast = getResources().getString(R.string.toast_window_name).equals("yes");
		if (showToast) {
			Toast.makeText(this, "SigninWindow", Toast.LENGTH_SHORT).show();								
		}

	}

	//--------------------------------------------------------------------------
	protected void hideKeyboard() {
		EditText firstEt = (EditText) findViewById(R.id.user_name_text);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(firstEt.getWindowToken(), 0);		
	}
	protected void startSendLogin() {
		if (!mLoginBusy) {
			EditText firstEt = (EditText) findViewById(R.id.user_name_text);
			// Trimming means a name made only of spaces counts as empty and gets the prompt.
			userName = firstEt.getText().toString().trim();
			if (userName.length() == 0) {
				Utils.alert(this, "Enter your user name.");
			} else {
				// The busy flag and the hidden button are set before the task starts, so a fast
				// second tap cannot send twice.
				mLoginBusy = true;
				mLoginButton.setVisibility(View.INVISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.user_name_text).getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
				mProgressDialog = ProgressDialog.show(mContext, "", "Sending your information. Please wait...", true);
					
				SendLoginThread sendLoginThread = new SendLoginThread();
				// The empty-string argument is unused; doInBackground reads the userName field.
				sendLoginThread.execute(new String[]{""});
			}								
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens WelcomeWindow and finishes this activity; the key event is still passed on to
		// the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(mContext, WelcomeWindow.class);
			startActivity(intent);
			finish();

		} 
		return super.onKeyDown(keyCode, event);
	}
	//--------------------------------------------------------------------------
	private void finishLoading(XMLTag inTag) {
		// A null tag means no parsed reply came back, so the user is sent to AlertPopup with
		// request code 10 and nothing is loaded.
		if (inTag != null) {
            Analytics.trackEvent(SigninWindow.this, "running", 0);

			//parse fundamental properties
			XMLTag propertiesTag = inTag.findFirstTagByName("properties", false);
			// Copies every name/value pair from the properties element into the application's
			// property table.
			java.util.ArrayList<XMLTag> propertyTagVector = propertiesTag.getTagsByName("property", false);
			for (XMLTag pt: propertyTagVector) {
				String name = pt.getAttribute("name");
				String value = pt.getAttribute("value");
				ApplicationClass.getInstance().mProperties.put(name, value);
			}
			//parse catalogue & store first, then inventory
			XMLTag catalogueTag = inTag.findFirstTagByName("catalogue", false);
            ApplicationClass.readAwards(inTag.findFirstTagByName("awards", false));
			UserFactory.getInstance().readTags(inTag);
			Hashtable catalogue = ProductFactory.createCatalogue(catalogueTag);
			XMLTag storeTag = inTag.findFirstTagByName("store", false); 
			ApplicationClass.getInstance().mStore = new Store(storeTag, catalogue);
			//
			XMLTag subscriberTag = inTag.findFirstTagByName("subscriber", false);
			ApplicationClass.mSubscriber = new Subscriber(subscriberTag);
			// The subscriber ID is stored as "pref_sid" only when none is saved yet, so an
			// existing saved ID is kept.
			if (ApplicationClass.getInstance().getSubscriberID() == null) {//save this in shared preferences
				SharedPreferences preferences = getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("pref_sid", ApplicationClass.getInstance().mSubscriber.mID);
				editor.commit();				
			}
			XMLTag invTag = subscriberTag.findFirstTagByName("inventory", false);
			ApplicationClass.getInstance().mSubscriber.readInventory(invTag, catalogue);

			new MyPhotoes();
            
			// extract the game manifest
			XMLTag gamesTag = inTag.findFirstTagByName("games", false);
			ApplicationClass.getInstance().mGameManifest = GameInfo.createManifest(gamesTag);
			
			if (ApplicationClass.getInstance().mGameManifest != null) {
				Enumeration<String> e = ApplicationClass.getInstance().mGameManifest.keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					GameInfo info = ApplicationClass.getInstance().mGameManifest.get(key);
				}
			}
			inTag.findFirstTagByName("usermsg", false);
			XMLTag manifestTag = inTag.findFirstTagByName("bubblemanifest", false);
			SharedPreferences preferences = ApplicationClass.getInstance().getSharedPreferences("bubble_manifest", Context.MODE_PRIVATE);
			inTag.getAttributeInt("version");
			long oldVersion = preferences.getInt("bubble_manifest", -1);
			// the bubble manifest is always downloaded
			needToDownloadBubbleManifest = true;
			GetBubbleManifestThread downloadBubbleManifestThread = new GetBubbleManifestThread();
			// The manifest is built off the UI thread because BubbleManifest's constructor can
			// throw IOException.
			downloadBubbleManifestThread.execute(manifestTag);
			
		} else {
			Intent alertIntent = new Intent(this, AlertPopup.class);
			alertIntent.putExtra("inMessage", "Check your device's connection.");
			startActivityForResult(alertIntent,10);
		}
		
	}
	
	/**
	 * Read by GetBubbleManifestThread when it builds the manifest.
	 */
	private boolean needToDownloadBubbleManifest = false;
    private class GetBubbleManifestThread extends AsyncTask<XMLTag, Integer, String> {
    	private static final String TAG = "GetBubbleManifestThread";
    	private XMLTag inTag;
		@Override
		protected String doInBackground(XMLTag... args) {
			this.inTag = args[0];
			String status = "error";
			try {
				ApplicationClass.getInstance().mBubbleManifest = new BubbleManifest(inTag, needToDownloadBubbleManifest);
				status = "ok";
			} catch (IOException e) {
				e.printStackTrace();
			}
			return status;
		}
		@Override
		protected void onPostExecute(String status) {
			// Success continues to the main screen; any IOException instead puts the login form
			// back and shows a connection alert.
			if (status.equals("ok")) {
				doAfterBubbleManifestLoading();
			}else{
				mProgressDialog.cancel();
				mLoginButton.setVisibility(View.VISIBLE);
				mLoginBusy = false;
				Utils.alert(SigninWindow.this, "Check your device's connection.");
			}
		}
    }
	
	//-------------------------------------------------------------
    private void createTabBar() {
    	//create main tab bar
		Intent intent = new Intent(this, MainActivityGroup.class);
		startActivity(intent);
		this.finish();
    }
	/**
	 * Runs after the bubble manifest loads: it marks the subscriber's default bubble owned, opens
	 * the main tab activity, closes the progress dialog, starts push registration and finishes.
	 */
	public void doAfterBubbleManifestLoading() {
		
		Bubble defaultBubble = ApplicationClass.getInstance().mSubscriber.getDefaultBubble();
		defaultBubble.markAsOwned();
		createTabBar();
		mProgressDialog.cancel();
		registerAppWithC2DM();
		this.finish();		
	}
	public void hideProgressLocal() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private void showProgress(String msg) {
		mProgressDialog = ProgressDialog.show(mContext, "", msg, true, false);
	}
	
	private class SendLoginThread extends AsyncTask<String, Integer, XMLTag> {
		/**
		 * Built with the activity context when the task is created; onPostExecute reads its status
		 * after sendLogin returns.
		 */
		RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);
		
		@Override
		protected XMLTag doInBackground(String... arg0) {
			XMLTag inTag = request.sendLogin(userName);
			return inTag;
		}

		@Override
		protected void onPostExecute(XMLTag inTag) {
			// Three outcomes: "ok" loads the session, "error" shows the msg attribute of the
			// reply's error element, and any other status shows a connection message; both failure
			// paths re-enable login.
			if (request.getStatus().equals("ok")) {
				finishLoading(inTag);
			} else if (request.getStatus().equals("error")){
				String errorMsg = inTag.findFirstTagByName("error", false).getAttribute("msg");
				promptToQuit(errorMsg);
				mLoginButton.setVisibility(View.VISIBLE);
				mLoginBusy = false;
				mProgressDialog.cancel();
			} else {
				String errorMsg = "Check your device's connection.";
				promptToQuit(errorMsg);
				mLoginButton.setVisibility(View.VISIBLE);
				mLoginBusy = false;
				mProgressDialog.cancel();
			}
		}
		//---------------------------------------------------------------------------
		private void promptToQuit(String msg) {
			// Shows the message under the app name with an OK button whose handler does nothing,
			// so OK only closes the dialog.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	 
			alertDialogBuilder.setIcon(R.drawable.icon);
			alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
			alertDialogBuilder.setMessage(msg);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		  
				public void onClick(DialogInterface dialog, int id) {
				}
			});
	 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
	 
			// show it
			alertDialog.show();
			
		}
	}

	

    //-----------------------------------------------------------------------
	private void registerAppWithC2DM() {
		// An empty saved registration ID starts a C2DM REGISTER request with the app's
		// PendingIntent and the sender from resources. A saved ID is sent to the app server unless
		// the preference flag says it was already sent.
		String registrationId = getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE)
                .getString("prefs_c2dm_registration_id", "");
		if (registrationId.equals("")) {
			String emailOfSender = getResources().getString(R.string.c2dm_sender);
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", emailOfSender); 
			startService(registrationIntent);		
		} else {
			if (!ApplicationClass.mPreferences.getBoolean("prefs_c2dm_registration_id_sent_to_app_server")) {
				C2DMReceiver.sendRegistrationToAppServer(registrationId);
			}
		}
	}

}
