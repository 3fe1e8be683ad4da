/*
 * Tests how the app handles push intents delivered as broadcasts to its receiver, using the
 * in-process server and Robolectric shadows. broadcast builds an intent for the app's package and
 * category, adds key/value extras, sends it and idles the main looper so the receiver runs; push
 * wraps it with the RECEIVE action. While the app is in front, messages appear as a dialog in the
 * tab group, which dialog reads and answers. After background pauses and stops the top screen, the
 * same pushes post a status-bar notification under the receiver's fixed id, which note reads. The
 * tests cover registration, messages and balance, gifts, pranks and awards, photo state, and a
 * ban.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.store.products.impl.Photo;
import com.mivanex.funchat.android.utils.ForceExitAlertPopUp;
import com.mivanex.funchat.android.utils.PhotoStateAlertPopUp;

/** Push messages as the platform delivers them (C2DM's broadcasts to the manifest's receiver). */
@RunWith(DeviceRunner.class)
public class PushTest {
	static void broadcast(Device d, String action, String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
		// Extras come as key, value pairs. An odd count would index past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling the main looper runs the receiver and anything it posts before the test checks
		// the result. Settling then lets the device show any new screen. A null device skips that
		// step, so a test can inspect a started activity before it is shown.
		shadowOf(Looper.getMainLooper()).idle();
		if (d != null) {
			d.settle();
		}
	}

	static void push(Device d, String... extras) {
		broadcast(d, "com.google.android.c2dm.intent.RECEIVE", extras);
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The user leaves the app with Home: its top screen is paused and stopped. */
	static void background(Device d) {
		// Only the top activity of the device's stack is paused and stopped. Cancelling all
		// notifications means a later note() reads only what the next push posts.
		d.stack.get(d.stack.size() - 1).pause().stop();
		notifications().cancelAll();
	}

	/** The status-bar text of the app's notification, or null. */
	static String note() {
		Notification note = shadowOf(notifications()).getNotification(C2DMReceiver.NOTIFICATION_ID);
		// The ticker is the short status-bar text. The result is null when no notification exists
		// under the receiver's id.
		return note == null ? null : note.tickerText.toString();
	}

	/** The message dialog of the tab group: its title and text; the user answers with this button. */
	static String dialog(Device d, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be left over from an earlier push, so it counts only while still
		// showing. Title and message are joined with ": ", for example "bob: hi there". A null
		// result means this push opened no dialog.
		String shown = dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : null;
		if (shown != null) {
			dialog.getButton(button).performClick();
			d.settle();
		}
		return shown;
	}

	static Activity tab(Activity group) {
		// The activity shown inside the tab group. It changes when a dialog button switches tabs.
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void registrationSendsTokenToServer() {
		Device d = new Device();
		String name = SettingsTest.unique("reg");
		d.signUp(name);
		// Sign-up starts the registration service with a sender extra. The test then delivers both
		// possible replies.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertTrue(register.hasExtra("sender"));
		// An error reply stores no token. A registration_id reply is sent to the server, which
		// stores it as the user's push token, and the app records in its preferences that it was
		// sent.
		broadcast(d, "com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertNull(Device.startServer().userByName(name).mPushToken);
		broadcast(d, "com.google.android.c2dm.intent.REGISTRATION", "registration_id", "token-" + name);
		assertEquals("token-" + name, Device.startServer().userByName(name).mPushToken);
		assertTrue(ApplicationClass.mPreferences.getBoolean("prefs_c2dm_registration_id_sent_to_app_server"));
	}

	@Test
	public void messageAndBalance() {
		Device d = new Device();
		Activity group = d.signUp(SettingsTest.unique("msg"));
		// With the fifth tab open, a message for inbox 5 shows a dialog titled by the sender. Its
		// positive button switches to the public inbox tab.
		d.click(R.id.main_tab_button_5);
		push(d, "TYPE", "0", "TEXT", "hi there", "SENDER", "bob", "INBOXID", "5", "CHATID", "77");
		assertEquals("bob: hi there", dialog(d, DialogInterface.BUTTON_POSITIVE));
		assertEquals(PublicInboxWindow.class, tab(group).getClass());
		// A message for inbox -2 shows no dialog in front here, and no notification in the
		// background later.
		push(d, "TYPE", "0", "TEXT", "whisper", "SENDER", "bob", "INBOXID", "-2");
		assertNull(dialog(d, DialogInterface.BUTTON_NEGATIVE));

		// Type 1 carries a new balance, which is applied right away. Its dialog's positive button
		// switches to the store tab.
		push(d, "TYPE", "1", "BALANCE", "250");
		assertEquals(250, ApplicationClass.mSubscriber.mBalance.mTotal);
		assertEquals("New FunGold: You've got FunGold!", dialog(d, DialogInterface.BUTTON_POSITIVE));
		assertEquals(StoreWindow.class, tab(group).getClass());

		background(d);
		// In the background the notification reads: sender says "text". It carries UNREAD as its
		// number, here 2, and has the default sound bit set.
		push(d, "TYPE", "0", "TEXT", "hi again", "SENDER", "bob", "INBOXID", "5", "UNREAD", "2");
		assertEquals("bob says \"hi again\"", note());
		Notification note = shadowOf(notifications()).getNotification(C2DMReceiver.NOTIFICATION_ID);
		assertEquals(2, note.number);
		assertTrue((note.defaults & Notification.DEFAULT_SOUND) != 0);
		notifications().cancelAll();
		push(d, "TYPE", "0", "TEXT", "whisper", "SENDER", "bob", "INBOXID", "-2");
		assertNull(note());
		push(d, "TYPE", "1", "BALANCE", "300");
		assertEquals("You've got FunGold!", note());
		assertEquals(300, ApplicationClass.mSubscriber.mBalance.mTotal);
		// An unknown TYPE posts nothing, so the previous notification text remains.
		push(d, "TYPE", "x", "TEXT", "bad type");
		assertEquals("You've got FunGold!", note());
		// The app's own INTENT_MESSAGE action is handled like a push, moving the balance from 300
		// to 320.
		broadcast(d, C2DMReceiver.INTENT_MESSAGE, "TYPE", "1", "BALANCE", "320");
		assertEquals(320, ApplicationClass.mSubscriber.mBalance.mTotal);
	}

	@Test
	public void giftPrankAndAchievement() {
		Device d = new Device();
		d.signUp(SettingsTest.unique("gft"));
		assertNull(ApplicationClass.mSubscriber.mInventory.findProductByID("202"));
		// Type 3 is a gift. The PRODUCT id, which was missing before, is added to the inventory.
		push(d, "TYPE", "3", "TEXT", "A cat for you", "SENDER", "amy", "INBOXID", "9", "PRODUCT", "202");
		assertEquals("amy: A cat for you", dialog(d, DialogInterface.BUTTON_NEGATIVE));
		assertTrue(ApplicationClass.mSubscriber.mInventory.findProductByID("202") != null);
		// Type 7 is a prank carrying a sound id. In front it shows a sender dialog the same way a
		// gift does.
		push(d, "TYPE", "7", "TEXT", "Burp!", "SENDER", "amy", "INBOXID", "9", "PID", "301", "SOUNDID", "embedded01");
		assertEquals("amy: Burp!", dialog(d, DialogInterface.BUTTON_NEGATIVE));
		// This award push is sent with a null device, so the AchievementNotification intent can be
		// peeked before settling. Its single extra holds an Award named by TITLE. BAL sets the
		// balance and PID becomes owned.
		push(null, "TYPE", "5", "TITLE", "Chatterbox", "TEXT", "Posted 10 messages", "ICON", "1", "SOUND", "award.wav", "AID", "aw2", "PID", "203", "BAL", "175");
		Intent award = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(AchievementNotification.class.getName(), award.getComponent().getClassName());
		assertEquals("Chatterbox", ((Award) award.getSerializableExtra(award.getExtras().keySet().iterator().next())).getName());
		// After settling, the tab group is the current screen again.
		d.settle();
		assertEquals(MainActivityGroup.class, d.current().getClass());
		assertEquals(175, ApplicationClass.mSubscriber.mBalance.mTotal);
		assertTrue(ApplicationClass.mSubscriber.mInventory.findProductByID("203").isOwned());

		background(d);
		push(d, "TYPE", "3", "TEXT", "Another gift", "SENDER", "amy", "INBOXID", "9", "PRODUCT", "203");
		assertEquals("amy says \"Another gift\"", note());
		push(d, "TYPE", "7", "TEXT", "Doorbell!", "SENDER", "amy", "INBOXID", "9", "PID", "302", "SOUNDID", "embedded09");
		assertEquals("amy says \"Doorbell!\"", note());
		// Unlike the background message, the prank's notification has no default sound bit.
		assertEquals(0, shadowOf(notifications()).getNotification(C2DMReceiver.NOTIFICATION_ID).defaults & Notification.DEFAULT_SOUND);
		// With an empty PID the award still sets the balance to 190. Its notification names the
		// app as sender because no SENDER is given.
		push(d, "TYPE", "5", "TITLE", "Winner", "TEXT", "Won a game", "ICON", "2", "AID", "aw3", "PID", "", "BAL", "190");
		assertEquals("FunChat says \"Won a game\"", note());
		assertEquals(190, ApplicationClass.mSubscriber.mBalance.mTotal);
	}

	@Test
	public void photoStateAndBan() throws Exception {
		Device d = new Device();
		d.signUp(SettingsTest.unique("pho"));
		// The photo is uploaded and added on the server. A new Device then launches, so the fresh
		// login loads the photo into the inventory before the pushes refer to it.
		String photo = addPhoto(ApplicationClass.getInstance().getSubscriberID());
		d = new Device();
		d.launch();	// the app starts again and logs in with the photo in its inventory
		// Type 8 sets the photo's state from STATE. In front it opens PhotoStateAlertPopUp; in the
		// background it posts a notification with the ALERT text.
		push(d, "TYPE", "8", "ALERT", "Your photo was approved!", "STATE", "0", "PID", photo);
		assertEquals(PhotoStateAlertPopUp.class, d.current().getClass());
		assertEquals(0, ((Photo) ApplicationClass.mSubscriber.mInventory.findProductByID(photo)).mState);
		d.back();

		background(d);
		push(d, "TYPE", "8", "ALERT", "Your photo was rejected.", "STATE", "2", "PID", photo);
		assertEquals("FunChat says \"Your photo was rejected.\"", note());
		assertEquals(2, ((Photo) ApplicationClass.mSubscriber.mInventory.findProductByID(photo)).mState);
		// Type 9 opens ForceExitAlertPopUp with the ALERT text even though the app was sent to the
		// background.
		push(d, "TYPE", "9", "ALERT", "You have been banned.", "BTN1", "OK", "BTN2", "", "ACT1", "2", "ACT2", "0");
		assertEquals(ForceExitAlertPopUp.class, d.current().getClass());
		assertEquals("You have been banned.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A photo uploaded and added as the app does: its product id. */
	static String addPhoto(String sid) throws Exception {
		// Posts a short byte body to the local server's upload path, with the session id in the
		// subID header. The regex takes the first url="..." value from the reply. If nothing
		// matches, replaceAll returns the whole reply unchanged.
		HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:18480/funchat/upload").openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("subID", sid);
		try (OutputStream out = upload.getOutputStream()) {
			out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
		}
		String media = new String(upload.getInputStream().readAllBytes(), "UTF-8").replaceAll("(?s).*url=\"([^\"]*)\".*", "$1");
		// AddPhotoResponse with a cost of 10 returns XML. The id attribute of its photo element is
		// the product id returned.
		String reply = InboxTest.post(sid, "AddPhotoResponse.xml", "url", media, "cost", "10");
		return reply.replaceAll("(?s).*<photo[^>]* id=\"([^\"]*)\".*", "$1");
	}
}
