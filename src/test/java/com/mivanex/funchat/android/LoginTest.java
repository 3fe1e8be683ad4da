/*
 * Covers signing in from the welcome screen when no sid is stored: by typed user name, with blank
 * and unknown names refused, and through the Facebook connect button, which signs up an unknown
 * account with prefilled profile fields and logs in a known one. After any sign-up, each test
 * clears the app preferences so that the next launch shows the welcome screen. It then reads the
 * new sid back from preferences and checks that it maps to the right server user. The account the
 * connect button reads comes from a system property that points at a properties file.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in by user name and connect with Facebook, on a device that holds no sid. */
@RunWith(DeviceRunner.class)
public class LoginTest {
	@After
	public void forgetAccount() {
		// Clears the property so that later tests connect with no account.
		System.clearProperty("facebook.account");
	}

	/** A user signed up earlier, then the app's data cleared: the welcome screen again. */
	static Device welcomeAfterSignUp(String name) {
		// A null name skips the sign-up, for tests that need no existing user.
		if (name != null) {
			new Device().signUp(name);
		}
		// Clearing removes the stored sid, so the fresh Device's launch cannot sign in on its own.
		LaunchTest.prefs().edit().clear().commit();
		Device device = new Device();
		assertEquals(WelcomeWindow.class, device.launch().getClass());
		return device;
	}

	static Activity logIn(Device device, String name) {
		SignupTest.type(device, R.id.user_name_text, name);
		return device.click(R.id.login_button);
	}

	@Test
	public void logInByName() {
		chatserver.State server = Device.startServer();
		String name = LaunchTest.unique("dave");
		Device device = welcomeAfterSignUp(name);
		device.click(R.id.login);
		// The padding spaces check that the name is trimmed before the lookup.
		Activity screen = logIn(device, " " + name + " ");
		assertEquals(MainActivityGroup.class, screen.getClass());
		assertEquals(name, ApplicationClass.mSubscriber.mUserName);
		assertEquals(server.userByName(name), server.userBySid(LaunchTest.prefs().getString("pref_sid", null)));
	}

	@Test
	public void logInRefusesAnEmptyOrUnknownName() {
		Device device = welcomeAfterSignUp(null);
		device.click(R.id.login);
		// A blank name is caught before the server is asked and is shown in the app's own alert
		// popup screen, whose OK button must be clicked before typing again.
		Activity alert = logIn(device, "   ");
		assertEquals("Enter your user name.", ((TextView) alert.findViewById(R.id.alert_popup_message_text)).getText().toString());
		device.click(R.id.alert_popup_ok_button);
		String name = LaunchTest.unique("nobody");
		Activity screen = logIn(device, name);
		assertEquals(SigninWindow.class, screen.getClass());
		// An unknown name is answered by the server and shown as a dialog over the sign-in screen,
		// which stays ready for another try.
		assertEquals("Unknown user name " + name + ".", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(screen.findViewById(R.id.login_button).isShown());
		// Back, as the key: down and up
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(WelcomeWindow.class, device.settle().getClass());
	}

	@Test
	public void facebookSignsUpThenLogsIn() throws Exception {
		chatserver.State server = Device.startServer();
		String id = LaunchTest.unique("9000");
		File account = File.createTempFile("facebook", ".properties");
		account.deleteOnExit();
		// Written as key=value lines; gender=male is expected back as "Male" on the gender button
		// and as gender 1 on the server.
		Files.writeString(account.toPath(), "id=" + id + "\nname=Sam Oak\ngender=male\n");
		System.setProperty("facebook.account", account.getPath());

		// unknown to the server: the sign-up, prefilled
		Device device = welcomeAfterSignUp(null);
		Activity signup = device.click(R.id.fb_connect);
		assertEquals(SignupWindow.class, signup.getClass());
		assertEquals("Hi Sam Oak \nPlease create your Funchat profile.", ((TextView) signup.findViewById(R.id.phone_text)).getText().toString());
		assertEquals("Male", ((Button) signup.findViewById(R.id.signup_gender_button)).getText().toString());
		String name = "fb" + id;
		SignupTest.type(device, R.id.last_name_text, name);
		SignupTest.type(device, R.id.et_email, name + "@mail.net");
		SignupTest.pickBirthday(device, 1990);
		// register returns null here, which this test takes as a sign-up that went through.
		assertEquals(null, SignupTest.register(device));
		chatserver.State.User user = server.userByName(name);
		assertEquals(id, user.mFacebookId);
		assertEquals("Sam Oak", user.mReal);
		assertEquals(1, user.mGender);

		// known: logs in
		device = welcomeAfterSignUp(null);
		Activity screen = device.click(R.id.fb_connect);
		assertEquals(MainActivityGroup.class, screen.getClass());
		assertEquals(name, ApplicationClass.mSubscriber.mUserName);
		assertEquals(user, server.userBySid(LaunchTest.prefs().getString("pref_sid", null)));
	}
}
