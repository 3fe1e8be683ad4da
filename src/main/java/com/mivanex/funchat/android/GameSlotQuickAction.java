package com.mivanex.funchat.android;

import android.view.View;

/**
 * The quick-action bar for a game slot's avatar (whisper, friend, mute). The slots sit at the top
 * of the game screen, so the bar usually opens under the avatar.
 */
public class GameSlotQuickAction extends QuickAction {

	public GameSlotQuickAction(View anchor) {
		super(anchor);
	}
}
