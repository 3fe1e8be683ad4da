/*
 * Drives the sign-up screen through a shared Device: one test signs up fully and checks the
 * server's record and the saved session id, one walks the form field by field through each
 * validation message to the under-13 refusal, and one reuses a registered name to get the server's
 * rejection. The helpers register, type and pickBirthday all act on the device's current activity,
 * so they only work while the sign-up screen is in front.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivanex.funchat.android.utils.AlertPopup;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Sign up and its checks. */
@RunWith(DeviceRunner.class)
public class SignupTest {
	/** Taps Register; returns the alert's message (closing it with OK), or null when none showed. */
	static String register(Device device) {
		// device.click returns the activity in front after the tap. A validation failure opens
		// AlertPopup as its own activity, while the server's refusal in
		// nameTakenShowsTheServersMessage comes as an AlertDialog on the sign-up screen, so that
		// case returns null.
		Activity screen = device.click(R.id.register_button);
		if (!(screen instanceof AlertPopup)) {
			return null;
		}
		String message = ((TextView) screen.findViewById(R.id.alert_popup_message_text)).getText().toString();
		// Tapping OK closes the popup, so the next type call finds the sign-up fields in front
		// again.
		device.click(R.id.alert_popup_ok_button);
		return message;
	}

	/**
	 * Works on whatever activity is current, so the id must belong to the screen in front.
	 */
	static void type(Device device, int id, String text) {
		((EditText) device.current().findViewById(id)).setText(text);
	}

	static void pickBirthday(Device device, int year) {
		device.click(R.id.birthday_text_button);
		// The latest dialog is the picker opened by the button tap; month 0 and day 1 give January
		// 1 of the given year.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, 0, 1);
		// updateDate only moves the picker; the positive button is what passes the date on to the
		// dialog's listener.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void signUpCreatesTheUser() {
		// Started first so that the returned state can be queried for the new user afterwards.
		chatserver.State server = Device.startServer();
		String name = LaunchTest.unique("alice");
		Device device = new Device();
		Activity screen = device.signUp(name);
		assertEquals(MainActivityGroup.class, screen.getClass());
		assertTrue(Device.visibleTexts(screen).contains("Lobby"));
		chatserver.State.User user = server.userByName(name);
		assertEquals(name + "@mail.net", user.mEmail);
		assertEquals(2, user.mGender);
		// The session id the app saved under pref_sid must map back to the same server user.
		assertEquals(user, server.userBySid(LaunchTest.prefs().getString("pref_sid", null)));
	}

	@Test
	public void signUpChecksEachField() {
		Device device = new Device();
		device.launch();
		device.click(R.id.sign_up);
		Activity terms = device.click(R.id.signup_terms_button);
		assertEquals("http://m.apps.chatservice.example/help/terms", shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
		device.click(R.id.web_help_window_done_button);
		// Nothing is filled in yet, so the first check to fail is the user name.
		assertEquals("Type your user name.", register(device));
		// "  ab  " is six characters but the message shows two are counted, so the surrounding
		// spaces are trimmed before the three-character minimum applies.
		type(device, R.id.last_name_text, "  ab  ");
		assertEquals("Type at least 3 characters for your user name.", register(device));
		type(device, R.id.last_name_text, LaunchTest.unique("bob"));
		assertEquals("Provide a valid email address.", register(device));
		// The bad addresses have no dot after the @, no @, a space, or nothing before the @.
		// Passing bad as the assertion message names the one that failed.
		for (String bad : new String[] {"bob@mail", "bob.mail.net", "bob @mail.net", "@mail.net"}) {
			type(device, R.id.et_email, bad);
			assertEquals(bad, "The email address is not properly formatted.", register(device));
		}
		type(device, R.id.et_email, "bob@mail.net");
		assertEquals("Please specify your gender.", register(device));
		device.click(R.id.signup_gender_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Enter your birthday.", register(device));
		// January 1 of the current year makes the age 0, under the 13-year limit.
		pickBirthday(device, Calendar.getInstance().get(Calendar.YEAR));
		// Kept before register because, once the alert closes, this screen finishes and
		// device.current() is null.
		Activity signup = device.current();
		assertEquals("Federal Law Prohibits the use of this application by children under 13 years of age. This application will now close.",
			register(device));
		assertTrue(signup.isFinishing());
		assertNull(device.current());
	}

	@Test
	public void nameTakenShowsTheServersMessage() {
		String name = LaunchTest.unique("carol");
		new Device().signUp(name);
		// Clearing the preferences drops the session the first sign-up stored, so the second
		// device starts without it.
		LaunchTest.prefs().edit().clear().commit();
		Device device = new Device();
		device.launch();
		device.click(R.id.sign_up);
		type(device, R.id.last_name_text, name);
		type(device, R.id.et_email, "carol@mail.net");
		device.click(R.id.signup_gender_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// 1995 keeps the age far above 13, so only the taken name can fail.
		pickBirthday(device, 1995);
		// Null means no AlertPopup activity came up; the refusal is an AlertDialog on the
		// still-open SignupWindow, checked next.
		assertNull(register(device));
		assertEquals(SignupWindow.class, device.current().getClass());
		// trim drops any whitespace around the dialog's message before comparing.
		assertEquals("The user name " + name + " is taken. Please choose another.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
		assertTrue(device.current().findViewById(R.id.register_button).isShown());
	}
}
