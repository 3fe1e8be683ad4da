/*
 * Drives the settings screen reached from the More tab, comparing the screens with the server's
 * user record and the app's shared preferences. Helpers sign up and open settings, find the first
 * view whose text contains a string, tap the nearest clickable ancestor of that view, and read
 * then close whichever alert the app shows. The tests cover choosing a gender (including a server
 * refusal while no session exists), the two sound switches, the real name, adding, resending,
 * toggling and deleting email accounts, and the messages shown for rejected input.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import chatserver.State;

/** The settings screen from the More tab, against the server's replacement. */
@RunWith(DeviceRunner.class)
public class SettingsTest {
	/** Signs a new user up and opens the More tab: returns its SettingsWindow. */
	static Activity more(Device d, String name) {
		// signUp returns the tab group. The fifth tab button shows the More screen inside it.
		ActivityGroup group = (ActivityGroup) d.signUp(name);
		Device.tap(group.findViewById(R.id.main_tab_button_5));
		d.settle();
		return group.getLocalActivityManager().getCurrentActivity();
	}

	static Activity settings(Device d, String name) {
		// Tapping the settings row on the More screen opens the detail window, which settle
		// returns.
		Device.tap(more(d, name).findViewById(R.id.settings_window_settings_layout));
		return d.settle();
	}

	static View find(View v, String text) {
		// Searches depth-first, checking a view before its children in order, and matches on a
		// substring. The first match wins, so of two rows that contain the same text, the earlier
		// one in the tree is returned.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the row of the top screen that shows this text. */
	static Activity tapText(Device d, String text) {
		View v = find(d.current().getWindow().getDecorView(), text);
		// The matching text view is often not clickable itself, so the search climbs to the first
		// ancestor with a click listener. If no view shows the text, v is null here and the call
		// throws.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		Device.tap(v);
		return d.settle();
	}

	static String unique(String prefix) {
		// The suffix is nanoTime modulo one million: up to six digits.
		return prefix + System.nanoTime() % 1000000;
	}

	static boolean shows(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text) != null;
	}

	/** The text of the alert that the app shows (AlertPopup, or a dialog), which the user then closes. */
	static String alertText(Device d) {
		// AlertPopup is its own activity and is closed with its OK button. Otherwise the latest
		// dialog is dismissed and its message is read afterwards.
		if (d.current() instanceof com.mivanex.funchat.android.utils.AlertPopup) {
			String text = ((TextView) d.current().findViewById(R.id.alert_popup_message_text)).getText().toString();
			d.click(R.id.alert_popup_ok_button);
			return text;
		}
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.dismiss();
		return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void genderThroughItsChoiceScreenAndSoundSwitches() {
		Device d = new Device();
		String name = unique("gen");
		Activity s = settings(d, name);
		// A new user shows "Female >". Picking choice 0 below makes it "Male >" and sets the
		// server's gender to 1.
		assertTrue(Device.visibleTexts(s).contains("Female >"));
		// a refusal stays on the choice screen until the user closes it
		State server = Device.startServer();
		// The session map is copied and then cleared, so the server refuses the change. The choice
		// screen stays up with "Please log in again." until that dialog is confirmed, and the
		// sessions are put back afterwards.
		Map<String, State.User> sessions = new HashMap<>(server.mSids);
		server.mSids.clear();
		ListView choices = (ListView) tapText(d, "Gender").findViewById(R.id.choic_setting_window_list_view);
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		assertEquals(ChoiceSettingWindow.class, d.settle().getClass());
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please log in again.", shadowOf(refusal).getMessage().toString());
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(SettingDetailWindow.class, d.settle().getClass());
		server.mSids.putAll(sessions);

		choices = (ListView) tapText(d, "Gender").findViewById(R.id.choic_setting_window_list_view);
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		s = d.settle();
		assertEquals(SettingDetailWindow.class, s.getClass());
		assertTrue(Device.visibleTexts(s).contains("Male >"));
		assertEquals(1, Device.startServer().userByName(name).mGender);

		Context app = ApplicationClass.getInstance();
		// Each switch is the second child of the row that holds its label.
		ToggleButton appSound = (ToggleButton) ((ViewGroup) find(s.getWindow().getDecorView(), "Application Sounds").getParent()).getChildAt(1);
		Device.tap(appSound);
		d.settle();
		// The first tap turns app sound off. Game sound is then tapped and app sound tapped back
		// on, leaving app sound on and game sound off.
		assertFalse(app.getSharedPreferences("shared_preferences_file", 0).getBoolean("shared_preferences_app_sound", true));
		ToggleButton gameSound = (ToggleButton) ((ViewGroup) find(s.getWindow().getDecorView(), "Game Sounds").getParent()).getChildAt(1);
		Device.tap(gameSound);
		Device.tap(appSound);
		d.settle();
		assertTrue(app.getSharedPreferences("shared_preferences_file", 0).getBoolean("shared_preferences_app_sound", false));
		assertFalse(app.getSharedPreferences("shared_preferences_file", 0).getBoolean("shared_preferences_game_sound", true));
	}

	@Test
	public void realNameAndLinkedEmailAccounts() {
		Device d = new Device();
		String name = unique("acc");
		Activity s = settings(d, name);
		State.User me = Device.startServer().userByName(name);

		Activity edit = tapText(d, "Real Name");
		((EditText) edit.findViewById(R.id.string_setting_window_name_text)).setText("Ann Lee");
		// OK returns to the detail window. The server record, the app's subscriber and the row
		// text all carry the new name.
		s = d.click(R.id.string_setting_window_OK_button);
		assertEquals("Ann Lee", me.mReal);
		assertEquals("Ann Lee", ApplicationClass.mSubscriber.mRealName);
		assertTrue(Device.visibleTexts(s).contains("Ann Lee >"));

		// The two addresses are added one after the other. Each must appear in the list, and the
		// server then holds two accounts.
		for (String address : new String[] {name + "@one.org", name + "@two.org"}) {
			Activity add = tapText(d, "Add Address");
			((EditText) add.findViewById(R.id.create_email_account_window_email_text)).setText(address);
			s = d.click(R.id.create_email_account_window_OK_button);
			assertTrue(shows(s, address));
		}
		assertEquals(2, me.mAccounts.size());

		Activity account = tapText(d, name + "@two.org");
		assertEquals(EditEmailAccountWindow.class, account.getClass());
		// The unverified account window's resend shows an alert naming the address. Delete then
		// removes only that account, leaving the first.
		d.click(R.id.edit_unverifiedemailaccount_window_resend_text);
		assertEquals("A verification e-mail has been sent to " + name + "@two.org.", alertText(d));

		tapText(d, name + "@two.org");
		s = d.click(R.id.edit_unverifiedemailaccount_window_delete_button);
		assertEquals(SettingDetailWindow.class, s.getClass());
		assertFalse(shows(s, name + "@two.org"));
		assertTrue(shows(s, name + "@one.org"));
		assertEquals(1, me.mAccounts.size());
	}

	@Test
	public void verifiedAccountTogglesNotifyAndDeletes() {
		Device d = new Device();
		String name = unique("ver");
		settings(d, name);
		tapText(d, "Add Address");
		((EditText) d.current().findViewById(R.id.create_email_account_window_email_text)).setText(name + "@v.org");
		d.click(R.id.create_email_account_window_OK_button);
		State.User me = Device.startServer().userByName(name);
		// Reopening settings from the tab group reloads the list. It now shows the account as
		// verified and opens EditVerifiedEmailAccountWindow for it.
		me.mAccounts.get(0).mVerified = true;	// the user followed the link of the verification e-mail
		d.back();
		Device.tap(((ActivityGroup) d.current()).getLocalActivityManager().getCurrentActivity().findViewById(R.id.settings_window_settings_layout));
		Activity s = d.settle();
		assertFalse(Device.visibleTexts(s).contains("Unverified >"));
		Activity account = tapText(d, name + "@v.org");
		assertEquals(EditVerifiedEmailAccountWindow.class, account.getClass());
		// The toggle turns notification off on the server, and delete leaves no accounts.
		d.click(R.id.edit_verified_email_account_window_toggle_button);
		assertFalse(me.mAccounts.get(0).mNotify);
		d.click(R.id.edit_verifiedemailaccount_window_delete_button);
		assertTrue(me.mAccounts.isEmpty());
		assertFalse(shows(d.current(), name + "@v.org"));
	}

	@Test
	public void mistakesAreRefusedWithTheirMessages() {
		Device d = new Device();
		String name = unique("err");
		settings(d, name);
		State.User me = Device.startServer().userByName(name);

		tapText(d, "Real Name");
		((EditText) d.current().findViewById(R.id.string_setting_window_name_text)).setText("");
		d.click(R.id.string_setting_window_OK_button);
		assertEquals("Real name can not be empty.", alertText(d));
		((EditText) d.current().findViewById(R.id.string_setting_window_name_text)).setText("A name that is much too long for the server to take");
		d.click(R.id.string_setting_window_OK_button);
		assertEquals("This setting cannot be changed.", alertText(d));
		assertEquals(StringSettingWindow.class, d.current().getClass());
		d.click(R.id.string_setting_window_cancel_button);

		tapText(d, "Add Address");
		((EditText) d.current().findViewById(R.id.create_email_account_window_email_text)).setText("not an address");
		d.click(R.id.create_email_account_window_OK_button);
		assertEquals("That doesn't look like a valid email address. Please try again.", alertText(d));
		((EditText) d.current().findViewById(R.id.create_email_account_window_email_text)).setText(name + "@mail.net");
		d.click(R.id.create_email_account_window_OK_button);
		tapText(d, "Add Address");
		((EditText) d.current().findViewById(R.id.create_email_account_window_email_text)).setText(name + "@mail.net");
		d.click(R.id.create_email_account_window_OK_button);
		assertEquals("This address is already linked to an account.", alertText(d));
		assertEquals(1, me.mAccounts.size());
	}
}
