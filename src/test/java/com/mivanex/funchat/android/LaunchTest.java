/*
 * Drives the app's start on simulated devices against a local chat server and checks which screen
 * it ends on: the welcome screen when no session is stored, the chat tab when a stored sid signs
 * in, nothing when the force-close flag is set, and the server's login-time message dialog with
 * each of its button actions. Tests that need an account sign up on one Device, then build a fresh
 * Device to act as the restarted app. The shared preferences carry the sid across that restart,
 * while in-memory state is reset by hand.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start (new device, stored sid, ban) and the server's message at login. */
@RunWith(DeviceRunner.class)
public class LaunchTest {
	/**
	 * Appends nanoTime mod 1000000 (0 to 999999) so names rarely repeat between tests; for example
	 * "back" with a nanoTime ending in 0123456 gives "back123456".
	 */
	static String unique(String prefix) {
		return prefix + System.nanoTime() % 1000000;
	}

	/** The app's own preferences file, which survives a restart of the app. */
	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
	}

	/**
	 * Casts to ActivityGroup, so a screen that is not a group throws ClassCastException; the
	 * result is the tab now shown inside the group.
	 */
	static Activity tab(Activity group) {
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void newDeviceReachesWelcome() {
		Device device = new Device();
		Activity screen = device.launch();
		assertEquals(WelcomeWindow.class, screen.getClass());
		assertTrue(Device.visibleTexts(screen).contains("Create an account"));
		assertEquals("http://127.0.0.1:18480/funchat/", ApplicationClass.mProperties.get("server-url"));
	}

	@Test
	public void storedSidSignsInToChatTab() {
		chatserver.State server = Device.startServer();
		String name = unique("back");
		new Device().signUp(name);
		String sid = prefs().getString("pref_sid", null);
		// Clearing the in-memory subscriber makes the restarted launch sign in again from the
		// stored sid alone.
		ApplicationClass.mSubscriber = null;

		Device restarted = new Device();
		Activity screen = restarted.launch();
		assertEquals(MainActivityGroup.class, screen.getClass());
		assertEquals(PublicInboxWindow.class, tab(screen).getClass());
		assertTrue(Device.visibleTexts(screen).contains("Lobby"));
		assertEquals(name, ApplicationClass.mSubscriber.mUserName);
		assertEquals(server.userByName(name), server.userBySid(sid));
		// One window on the stack means the launch screen did not stay beneath the tab group.
		assertEquals(1, restarted.stack.size());
	}

	@Test
	public void banStopsTheStart() {
		chatserver.State server = Device.startServer();
		String name = unique("banned");
		new Device().signUp(name);
		server.userByName(name).mUserMessage = new Object[] {"text", "hello", "btn1", "OK", "act1", 0};
		// The flag is set before the restart so that the launch stops before any login.
		prefs().edit().putBoolean(ApplicationClass.FORCE_CLOSE, true).commit();

		Device restarted = new Device();
		assertNull(restarted.launch());
		assertTrue(restarted.external.isEmpty());
		// no login reached the server: the message it holds for the next login is still there
		assertNotNull(server.userByName(name).mUserMessage);
	}

	@Test
	public void serverMessageAtLoginActsOnItsButtons() {
		chatserver.State server = Device.startServer();
		String name = unique("notice");
		new Device().signUp(name);
		// act is the second button's action, and the message is set again on each pass because a
		// login that shows it clears it, as the final assertion checks. Traced: act 0 clicks the
		// negative button and reaches the tab group; act 1 clicks the positive button, whose
		// action is 1, and ends with no screen and a browser intent for the url; act 2 clicks the
		// negative button and ends with no screen and no intent.
		for (int act = 0; act <= 2; act++) {
			server.userByName(name).mUserMessage = new Object[] {"text", "Version 2 is out.", "btn1", "Update", "btn2", "Later",
				"act1", 1, "act2", act, "url", "http://127.0.0.1:18480/update"};
			Device restarted = new Device();
			Activity screen = restarted.launch();
			assertEquals(Launch.class, screen.getClass());
			assertTrue(Device.visibleTexts(screen).contains("Loading..."));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Version 2 is out.", Shadows.shadowOf(dialog).getMessage().toString());
			// The positive button carries act1, which is 1, and the negative one carries act2, so
			// act 1 is tested through the positive button and acts 0 and 2 through the negative.
			dialog.getButton(act == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			screen = restarted.settle();
			if (act == 0) {
				assertEquals(MainActivityGroup.class, screen.getClass());
				assertEquals(1, restarted.stack.size());
			} else {
				assertNull(screen);
			}
			// The first outside intent, if any, is the browser the app opened.
			Intent browser = restarted.external.isEmpty() ? null : restarted.external.get(0);
			assertEquals(act == 1 ? "http://127.0.0.1:18480/update" : null, browser == null ? null : browser.getDataString());
		}
		assertNull(server.userByName(name).mUserMessage);
	}
}
