// Stand-in for the legacy Facebook Android SDK's AsyncFacebookRunner (Graph API requests). It answers
// "me" from the signed-in account of its Facebook stand-in, on a background thread as the SDK did.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

	public static interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook fb) {
		mFacebook = fb;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			public void run() {
				Properties account = mFacebook.getAccount();
				// Unlike the SDK, which requests any graph path and hands the raw answer, errors
				// included, to onComplete, this stub reports these cases through onFacebookError.
				if (!mFacebook.isSessionValid() || account == null) {
					listener.onFacebookError(new FacebookError("Not signed in"), null);
				} else if (!"me".equals(graphPath)) {
					listener.onFacebookError(new FacebookError("Unsupported graph path: " + graphPath), null);
				} else {
					try {
						JSONObject me = new JSONObject();
						me.put("id", account.getProperty("id"));
						me.put("name", account.getProperty("name", ""));
						me.put("gender", account.getProperty("gender", ""));
						listener.onComplete(me.toString(), null);
					} catch (JSONException e) {
						listener.onFacebookError(new FacebookError(e.getMessage()), null);
					}
				}
			}
		}.start();
	}
}
