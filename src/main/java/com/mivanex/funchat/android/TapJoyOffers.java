/*
 * Wraps the Tapjoy connection to show the offer wall for the current subscriber and to request the
 * point balance. Each constructor call stores the newest instance in a static field that
 * getInstance returns. The points callbacks ignore the values they receive.
 */
package com.mivanex.funchat.android;

import android.content.Context;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

public class TapJoyOffers implements TapjoyNotifier{
	private static final String TAG = "TapJoyOffers";
	/**
	 * Null until the first constructor call, then the most recently built instance.
	 */
	private static TapJoyOffers mInstance;
	private Context mContext;

	public TapJoyOffers(Context context) {
		mInstance = this;
		this.mContext = context;
		TapjoyConnect.getTapjoyConnectInstance(mContext);
	}

	public static TapJoyOffers getInstance() {
		return mInstance;
	}

	public void showOffer() {
		// Reads the subscriber's ID, so it expects ApplicationClass.mSubscriber to be set.
		TapjoyConnect.getTapjoyConnectInstance(mContext).showOffers(mContext, ApplicationClass.mSubscriber.mID);
	}

	public void updateTapPoints() {
		TapjoyConnect.getTapjoyConnectInstance(mContext).getTapPoints(this);
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {

	}

	@Override
	public void getUpdatePointsFailed(String error) {
	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	private void updateResultsInUi() {
	}
}
