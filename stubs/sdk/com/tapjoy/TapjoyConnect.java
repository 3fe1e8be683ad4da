// Stand-in for the Tapjoy Connect SDK (an offer wall, i.e. ads). The offer wall is not rebuilt:
// showOffers only logs the call, and the tap points it holds are none.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect sInstance;

	private int mTapPoints;

	private TapjoyConnect() {
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TapjoyConnect();
		}
		return sInstance;
	}

	public void showOffers(Context context, String userID) {
		Log.i(TAG, "showOffers for user " + userID + " (stand-in: no offer wall)");
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints("points", mTapPoints);
	}

	/** Called by the app when it leaves; drops the connection so the next call makes a new one. */
	@Override
	public void finalize() {
		synchronized (TapjoyConnect.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}
}
