// Stand-in for the legacy Facebook Android SDK's Facebook class (sign-in). No dialog and no network:
// it signs in the account named by its own settings file (see facebook-account.properties).
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class Facebook {

	public static interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/** The settings file: the system property facebook.account, else this path under the working dir. */
	public static final String ACCOUNT_FILE = "stubs/sdk/facebook-account.properties";

	private final String mAppId;
	private String mAccessToken;
	private Properties mAccount;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	/** Signs in at once; the listener gets the access token, or an error when no account is named. */
	public void authorize(Activity activity, DialogListener listener) {
		Properties account = readAccount();
		if (account == null || account.getProperty("id", "").length() == 0) {
			listener.onError(new DialogError("No Facebook account is set up for app " + mAppId));
			return;
		}
		mAccount = account;
		mAccessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/** authorize already delivered its result, so no activity result is pending. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	Properties getAccount() {
		return mAccount;
	}

	private static Properties readAccount() {
		File file = new File(System.getProperty("facebook.account", ACCOUNT_FILE));
		if (!file.isFile()) {
			return null;
		}
		Properties account = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			account.load(in);
		} catch (IOException e) {
			return null;
		}
		return account;
	}
}
