package com.mivanex.funchat.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the screen going off and on, so that a paused window can tell sleep from leaving.
 */
public class ScreenReceiver extends BroadcastReceiver {
	public static boolean isScreenOn = true;

	@Override
	public void onReceive(Context inContext, Intent inIntent) {
		if (Intent.ACTION_SCREEN_OFF.equals(inIntent.getAction())) {
			isScreenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(inIntent.getAction())) {
			isScreenOn = true;
		}
	}
}
