/*
 * Shows the welcome screen with three entry points: sign-up, sign-in and connecting through
 * Facebook. Each button acts only when the finger is lifted. The Facebook path runs through
 * FacebookController.requestAccount and FBLoginMessageListener. When the listener gets the account
 * message, it starts SendRegistrationWithFacebookThread on the main thread. That task logs in with
 * the Facebook ID and then either finishes loading, opens sign-up with the Facebook details, or
 * shows an alert. onActivityResult and onDestroy pass results and cleanup on to the same
 * controller.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class WelcomeWindow extends Activity {
	private static final String TAG = "WelcomeWindow";
	private static final String SHARED_PREFERENCES_FILE = "shared_preferences_file";
	private static final String PREF_SUBSCRIBER_ID = "pref_sid";
	/**
	 * Server error code meaning the Facebook ID has no account yet; onPostExecute then opens
	 * sign-up instead of showing the server's message.
	 */
	private final int UNKNOWN_USER_ERROR_CODE = 100;
	/**
	 * Holds the activity itself, so the inner listener and task classes can use it as their
	 * Context.
	 */
	private WelcomeWindow mContext;
	private FrameLayout signUpButton, logInButton, connectFBButton;
	private TextView welcome_title_text_1, welcome_title_text_2, create_button_text, connect_facebook_text;
	private FacebookController mFacebookController;
	/**
	 * Holds the latest login task; each completed Facebook authorization replaces it with a new
	 * one.
	 */
	SendRegistrationWithFacebookThread mSendFBConnectRequestThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		this.setContentView(R.layout.welcome_window);
		mFacebookController = FacebookController.getInstance();
		setupButtons();

		Analytics.trackPage(this, null);
	}

	/**
	 * Looks up views in whatever layout is current, so it must run after setContentView; onCreate
	 * and onConfigurationChanged both call it in that order.
	 */
	private void setupButtons() {
		signUpButton = (FrameLayout) findViewById(R.id.sign_up);
		logInButton = (FrameLayout) findViewById(R.id.login);
		connectFBButton = (FrameLayout) findViewById(R.id.fb_connect);
		welcome_title_text_1 = (TextView) findViewById(R.id.welcome_window_title_text_1);
		welcome_title_text_2 = (TextView) findViewById(R.id.welcome_window_title_text_2);
		create_button_text = (TextView)findViewById(R.id.welcome_window_button_text);
		connect_facebook_text = (TextView)findViewById(R.id.connect_facebook_text);
		// Each title and button text loads the same bundled font from assets separately.
		welcome_title_text_1.setTypeface(Typeface.createFromAsset(
				getAssets(),
		"tahomabd.ttf"));
		welcome_title_text_2.setTypeface(Typeface.createFromAsset(
				getAssets(),
		"tahomabd.ttf"));
		create_button_text.setTypeface(Typeface.createFromAsset(
				getAssets(),
		"tahomabd.ttf"));
		connect_facebook_text.setTypeface(Typeface.createFromAsset(
				getAssets(),
		"tahomabd.ttf"));

		// Returning true consumes the whole gesture; the activity finishes after starting sign-up,
		// so Back from there does not return here.
		signUpButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if(motionEvent.getAction() ==  MotionEvent.ACTION_UP){
					Intent intent = new Intent(mContext, SignupWindow.class);
					startActivity(intent);
					finish();
				}
				return true;
			}
				
		});

		logInButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if (motionEvent.getAction() ==  MotionEvent.ACTION_UP){
					Intent intent = new Intent(mContext, SigninWindow.class);
					startActivity(intent);
					finish();
				}

				return true;
			}
			
		});

		connectFBButton.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_UP){
					// FBLoginMessageListener receives the result of this request; the third
					// argument is passed as null.
					mFacebookController.requestAccount(mContext, new FBLoginMessageListener(), null);
				}
				return true;
			}
		});
		ImageView betaView = (ImageView) findViewById(R.id.beta_image_view);
		// The name is lowercased first, so "FunChat Beta" becomes "funchat beta", which matches
		// and shows the badge.
		if (Utils.getAppName(this).toLowerCase().contains("beta")) {
			betaView.setVisibility(View.VISIBLE);
		} else {
			betaView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Clears the application-wide foreground flag; onResume sets it again through
		// setInForeground.
		ApplicationClass.getInstance().mInForeground = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflating the layout again replaces every view, so setupButtons must run again to rebind
		// the fields, fonts and listeners.
		setContentView(R.layout.welcome_window);
		setupButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		ApplicationClass.getInstance().setInForeground(true);
		// When the string resource is "yes", a toast shows this screen's TAG.
		if (getResources().getString(R.string.toast_window_name).equals("yes")) {
			Toast.makeText(this, TAG, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
	    // Back does not simply close the screen; it goes to Utils.promptToQuit instead.
	    Utils.promptToQuit(mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mFacebookController != null)
			mFacebookController.cleanup();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passes activity results, such as the return from Facebook authorization, on to the
		// controller.
		if(mFacebookController != null)
			mFacebookController.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Ignores every message except FB_ACCOUNT_REQUEST_MSG, whose payload is a FacebookUser.
	 */
	private class FBLoginMessageListener implements MessageListener {

		@Override
		public void listenToMessage(int inMessage, Object inSource, Object inObject) {
			// 2091: Facebook authorization completed
			if(inMessage == MessageIDs.FB_ACCOUNT_REQUEST_MSG)
			{
				final FacebookController.FacebookUser user = (FacebookController.FacebookUser)inObject;
				try
				{
					// AsyncTask must be created and executed on the main thread, and this listener
					// may be called from elsewhere.
					runOnUiThread(new Thread()
					{
						public void run()
						{
							mSendFBConnectRequestThread = new SendRegistrationWithFacebookThread();
							// The arguments go in the order id, name, gender, matching the indexes
							// that doInBackground reads.
							mSendFBConnectRequestThread.execute(user.mID, user.mName, user.mGender);		
						}
					});
				}
				catch (Throwable e)
				{

				}
			}
		}
	}

	// Logs in with the Facebook ID; unknown users are sent to sign-up with their Facebook details
	class SendRegistrationWithFacebookThread extends AsyncTask<String, Integer, XMLTag> {

		private static final String TAG = "SendFBUserRegistrationThread";
		// Parameters
		String mFacebookID; 
		String mName;
		String mGender;
		RequestFactoryAndroid request;
		ProgressDialog pd;

		public SendRegistrationWithFacebookThread(){
			// The same request object is used for the login and later for its status in
			// onPostExecute.
			request = new RequestFactoryAndroid(mContext);
		}

		protected void onPreExecute() {
			// The dialog spins and cannot be cancelled; onPostExecute dismisses it before anything
			// else.
			pd = ProgressDialog.show(mContext, "Loading...", "Please wait.", true, false);
		}

		protected XMLTag doInBackground(String ... inArgs) {
			// The arguments are kept in fields so that onPostExecute can pass them on to sign-up.
			mFacebookID = inArgs[0];
			mName = inArgs[1];
			mGender = inArgs[2];
			XMLTag inTag = null;
			// Only the Facebook ID is sent; the name and gender are used only if the user turns
			// out to be unknown.
			inTag = request.sendLoginAsFacebookUser(inArgs[0]);

			return inTag;
		}

		// The system calls this to perform work in the UI thread and delivers the result from doInBackground()
		protected void onPostExecute(XMLTag inTag) {
			pd.dismiss();
			// The request status picks the branch: "ok" finishes loading with the reply, "error"
			// reads the error tag, and any other status shows a connection alert.
			if(request.getStatus().equals("ok")){
				ApplicationClass.finishLoading(inTag, mContext);
			}else if(request.getStatus().equals("error")){
				XMLTag error = inTag.findFirstTagByName("error", false);
				if(error.getAttributeInt("code") == UNKNOWN_USER_ERROR_CODE){
					Intent intent = new Intent(mContext, SignupWindow.class);
					Bundle params = new Bundle();
					// The Facebook details travel to SignupWindow as extras keyed facebook.id,
					// facebook.name and facebook.gender.
					params.putString("facebook.id", mFacebookID);
					params.putString("facebook.name", mName);
					params.putString("facebook.gender", mGender);
					intent.putExtras(params);
					startActivity(intent);
					finish();
				}else{
					// Shows the server's msg attribute with a newline appended.
					String errorMsg = error.getAttribute("msg") + "\n";
					Utils.alert(mContext, errorMsg);
				}
			}else{
				String errorMsg = "Check your device's connection.";
				Utils.alert(mContext, errorMsg);
			}
		}
	}

}
