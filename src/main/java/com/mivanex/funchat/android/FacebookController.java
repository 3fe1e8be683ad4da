/*
 * Wraps one shared Facebook session so screens can ask for the signed-in account, friends or
 * photos and get the answer through MessageListener callbacks. Each request method stores the
 * caller's activity, its listeners and a request ID, then calls sendRequest. sendRequest either
 * opens the authorize dialog or sends an asynchronous Graph request. The dialog's onComplete saves
 * the returned values and calls sendRequest again once the session is valid. The request callbacks
 * clear mBusy, hide the progress dialog and report to the listeners, and errors are sent with
 * mRequestID + 1 as the message ID.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own dialog listener for authorize and its own request listener for every Graph
 * call, so the per-request fields below decide how each callback is handled.
 */
public class FacebookController implements MessageListener, Facebook.DialogListener, AsyncFacebookRunner.RequestListener
{
	protected static final String TAG = "FacebookController";
	
	/**
	 * Created on first use by getInstance and set to null by cleanup, so the next getInstance
	 * after cleanup builds a new session.
	 */
	private static FacebookController mInstance;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner; 
	/**
	 * Holds which of the three request kinds is pending; sendRequest and onComplete(String,
	 * Object) switch on it, and the error callbacks report it plus one.
	 */
	private int mRequestID;
	private MessageListener mListener;
	private MessageListener mErrorListener;
	private Activity mActivity;
	/**
	 * Set only after an asynchronous Graph request is issued, and cleared by the completion and
	 * request-error callbacks; while it is true the three request methods return at once.
	 */
	private boolean mBusy;
	private int mStart;
	private int mTotal;
	FacebookUser mUser;
	/**
	 * Starts from isSessionValid in the constructor and is set to true in onComplete(Bundle) once
	 * authorization gives a valid session.
	 */
	private boolean mLoggedIn;
	private ProgressDialog mLoadingView;
	
	/**
	 * Creates the controller on the first call; the constructor reads the app id through Utils and
	 * checks whether a saved session exists.
	 */
	public static FacebookController getInstance() 
	{
        if (mInstance == null) 
            mInstance = new FacebookController();
		
		return mInstance;
	}
		
	public String getAccessToken() {
		return Utils.getString("access_token");
	}
	
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
		
	}
			
	public boolean isBusy()
	{
		return mBusy;
	}
	
	/**
	 * Does nothing while a request is pending, so the listeners and activity of the earlier call
	 * stay in place.
	 */
	public void requestAccount(Activity inActivity, MessageListener inListener, MessageListener inErrorListener) 
	{
		if(mBusy)
			return;
		
		mActivity = inActivity;
		mRequestID = MessageIDs.FB_ACCOUNT_REQUEST_MSG;
		mListener = inListener;
		mErrorListener = inErrorListener;
		
		sendRequest();
	}

	/**
	 * inStart and inTotal are only stored; sendRequest asks for me/friends whatever their values.
	 */
	public void requestFriends(Activity inActivity, MessageListener inListener, MessageListener inErrorListener, int inStart, int inTotal) 
	{
		if(mBusy)
			return;

		mActivity = inActivity;
		mRequestID = MessageIDs.FB_FRIENDS_REQUEST_MSG;
		mListener = inListener;
		mErrorListener = inErrorListener;

		mStart = inStart;
		mTotal = inTotal;

		sendRequest();
	}
	
	public void requestPhotos(Activity inActivity, MessageListener inListener, MessageListener inErrorListener, int inStart, int inTotal) {
		if(mBusy)
			return;

		mActivity = inActivity;
		mRequestID = MessageIDs.FB_PHOTOS_REQUEST_MSG;
		mListener = inListener;
		mErrorListener = inErrorListener;

		mStart = inStart;
		mTotal = inTotal;

		sendRequest();
	}
	
	/**
	 * The async runner is built only when the stored session is already valid; otherwise it stays
	 * null until authorization succeeds in onComplete(Bundle).
	 */
	private FacebookController() {
		mFacebook = new Facebook(Utils.getString("facebook-app"));
		mBusy = false;
		mLoggedIn = mFacebook.isSessionValid();
		if(mLoggedIn) {
			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		} else {
			mAsyncRunner = null;
		}
	}
	
	public void listenToMessage(int inMessage, Object inSource, Object inObject) {
		// 1001: application is exiting
		if(inMessage == 1001) {
			dismissLoading();
		}
	}
	
	public boolean isLoggedIn()
	{
		return mLoggedIn;
	}
	
	/**
	 * Posts the work to the activity's UI thread, so the dialog is created there no matter which
	 * thread calls; any dialog still showing is dismissed first, so only one is referenced.
	 */
	private void showLoading() {
		if(mActivity != null){
			mActivity.isFinishing();
			mActivity.runOnUiThread(new Thread() {
				public void run() {
			    	if(mLoadingView != null && mLoadingView.isShowing())
			    		mLoadingView.dismiss();
			    
					mLoadingView = null;
					mLoadingView = ProgressDialog.show(mActivity, "", "Communicating with Facebook...", true, false);
				}
			});
		}
	}
	
	/**
	 * The null check makes repeated calls do nothing after the first.
	 */
	private void dismissLoading() {
		if(mLoadingView != null)
			mLoadingView.dismiss();
		mLoadingView = null;
	}
		
	/**
	 * There are three outcomes: without a login it opens the authorize dialog and leaves mBusy
	 * false; with a login but no runner it shows an alert; otherwise it shows progress and sends
	 * the Graph request that matches mRequestID. An unknown mRequestID shows the progress dialog
	 * but sends no request.
	 */
	private void sendRequest()
	{
		if(!mLoggedIn)
			mFacebook.authorize(mActivity, this);
		else if (mAsyncRunner == null) {
			Utils.alert(mActivity, "Facebook Connection is not available now. Please try it again later.");
		} else {
			showLoading();
			switch(mRequestID) {
				case MessageIDs.FB_ACCOUNT_REQUEST_MSG: {
					mAsyncRunner.request("me", this);
					mBusy = true;
					break;
				}
				case MessageIDs.FB_FRIENDS_REQUEST_MSG: {
					mAsyncRunner.request("me/friends", this);
					mBusy = true;
					break;
				}
				case MessageIDs.FB_PHOTOS_REQUEST_MSG: {
					mAsyncRunner.request("me/photos", this);
					mBusy = true;
					break;
				}
			}
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(Bundle values) {
		if(!mLoggedIn) {
			Set<String>  returnedKeys = values.keySet();

			if(returnedKeys != null) {
				Iterator<String> keyList = returnedKeys.iterator();

				while(keyList.hasNext()) {
					String key = keyList.next();
					String value = values.getString(key);

					ApplicationClass.getInstance().mProperties.put(key, value);
				}
			}
			
			// Only a valid session creates the runner and retries; because mLoggedIn is now true,
			// the retry takes the request branch of sendRequest.
			if(mFacebook.isSessionValid()) {
				mLoggedIn = true;

				mAsyncRunner = new AsyncFacebookRunner(mFacebook);

				sendRequest();
			} else {
				Utils.alert(mActivity, "Facebook Connection is not available now. Please try it again later.");
			}
		}
	}

	@Override
	public void onError(DialogError e) {
		String err = e.getMessage();
		if(err == null)
		  err = "Error. Please try it again later.";
		
		if(mErrorListener != null)
			mErrorListener.listenToMessage(mRequestID + 1, this, err);
		else
			Utils.alert(mActivity, err);
	}

	@Override
	public void onFacebookError(FacebookError e) {
		String err = e.getMessage();
		if(err == null)
		  err = "Error. Please try it again later.";
		
		if(mErrorListener != null)
			mErrorListener.listenToMessage(mRequestID + 1, this, err);
		else
			Utils.alert(mActivity, err);
	}

	@Override
	public void onComplete(String response, Object state) {
		dismissLoading();
		
		if(mListener != null) {
			switch(mRequestID) {
				case MessageIDs.FB_ACCOUNT_REQUEST_MSG: {
					try {
						mUser = new FacebookUser();
						JSONObject jsonResponse = Util.parseJson(response);
						mUser.mID = jsonResponse.getString("id");
						mUser.mGender = jsonResponse.getString("gender");
						mUser.mName = jsonResponse.getString("name");
						
						mActivity.isFinishing();
						mListener.listenToMessage(MessageIDs.FB_ACCOUNT_REQUEST_MSG, this, mUser);

						mBusy = false;
						
						// This break leaves the switch from inside the try block, so the error
						// alert below is skipped on success.
						break;
					}
					catch (JSONException e) {
						e.printStackTrace();
					} catch (FacebookError e) {
						e.printStackTrace();
					}
					
					mBusy = false;
					Utils.alert(mActivity, "Error. Please try it again later.");
					break;
				}
				case MessageIDs.FB_FRIENDS_REQUEST_MSG: {
					mBusy = false;
					break;
				}
				case MessageIDs.FB_PHOTOS_REQUEST_MSG: {
					mBusy = false;
					break;	
				}
			}		
		}
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		mBusy = false;
		dismissLoading();
		String err = e.getMessage();
		if(err == null)
		  err = "Error. Please try it again later.";
		
		if(mErrorListener != null)
			mErrorListener.listenToMessage(mRequestID + 1, this, err);
		else
			Utils.alert(mActivity, err);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		mBusy = false;
		dismissLoading();
		String err = e.getMessage();
		if(err == null)
		  err = "Error. Please try it again later.";
		
		if(mErrorListener != null)
			mErrorListener.listenToMessage(mRequestID + 1, this, err);
		else
			Utils.alert(mActivity, err);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		mBusy = false;
		dismissLoading();
		String err = e.getMessage();
		if(err == null)
		  err = "Error. Please try it again later.";
		
		if(mErrorListener != null)
			mErrorListener.listenToMessage(mRequestID + 1, this, err);
		else
			Utils.alert(mActivity, err);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		mBusy = false;
		dismissLoading();
		String err = e.getMessage();
		if(err == null)
		  err = "Error. Please try it again later.";
		
		if(mErrorListener != null)
			mErrorListener.listenToMessage(mRequestID + 1, this, err);
		else
			Utils.alert(mActivity, err);
	}

	/**
	 * Drops the listener, runner, session and shared instance, so the next getInstance starts
	 * over.
	 */
	public void cleanup() {
		mListener = null;
		
		mAsyncRunner = null;
		mFacebook = null;
		mInstance = null;
	}
	
	/**
	 * Holds the three values read from the me response.
	 */
	class FacebookUser {
		public String mID;
		public String mGender;
		public String mName;
	}
}
