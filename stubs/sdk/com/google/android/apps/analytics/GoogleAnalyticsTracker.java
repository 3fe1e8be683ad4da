// Stand-in for Google Analytics for Mobile (Android SDK v1) GoogleAnalyticsTracker. It logs what it
// is given and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private String mAccountId;

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String accountId, Context context) {
		mAccountId = accountId;
		Log.i(TAG, "start " + accountId);
	}

	public void stop() {
		Log.i(TAG, "stop " + mAccountId);
		mAccountId = null;
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		Log.i(TAG, "setCustomVar " + index + " " + name + "=" + value + " scope " + scope);
		return true;
	}

	public void trackPageView(String pageUrl) {
		Log.i(TAG, "trackPageView " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "trackEvent " + category + "/" + action + "/" + label + " " + value);
	}

	/** Nothing is sent, so nothing is dispatched. */
	public boolean dispatch() {
		return false;
	}
}
