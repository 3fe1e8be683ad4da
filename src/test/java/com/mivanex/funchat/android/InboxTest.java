/*
 * Tests the Chat tab's inbox against the local chat server, which the tests also call directly
 * over HTTP. otherUser signs a second user up through the app, keeps his session id and clears the
 * stored session so the next Device starts fresh. post then acts as that user by sending the same
 * form posts the app would, and message and chat build on it. tab, tapRow, texts, privateInbox and
 * list walk the on-screen views. The tests cover opening a thread, deleting by long press, stale
 * threads, and a restart in a new process.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import chatserver.State;

@RunWith(DeviceRunner.class)
public class InboxTest {
	/** A unique user name. */
	static String name(String prefix) {
		// Keeps the last six digits of nanoTime; for example, 123456789012 ns gives prefix +
		// 789012.
		return prefix + System.nanoTime() % 1000000;
	}

	/** The other user signs up through the app on a device of his own; returns his session id. */
	static String otherUser(String name) {
		new Device().signUp(name);
		// The session id is read before the preferences holding it are cleared below.
		String sid = ApplicationClass.getInstance().getSubscriberID();
		// Clearing the shared preferences drops the stored session, so the next Device starts
		// signed out instead of resuming this user.
		RuntimeEnvironment.getApplication().getSharedPreferences("shared_preferences_file", 0).edit().clear().commit();
		return sid;
	}

	/** What the app sends for a request: a form post of the session id and the fields to the server's file. */
	static String post(String sid, String file, String... fields) throws Exception {
		StringBuilder form = new StringBuilder("sid=" + sid);
		// fields alternate name and value, so its length must be even. Only the values are
		// URL-encoded; for example, ("id", "7") with session s gives "sid=s&id=7".
		for (int i = 0; i < fields.length; i += 2) {
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		// The file name picks which server response handles the post.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18480/funchat/" + file).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the form and waits for the reply; an HTTP error status
		// makes getInputStream throw, which fails the calling test.
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A private message from the user with this session id to the user with this name. */
	static void message(String sid, String to, String text) throws Exception {
		// Sends with an empty chatid and a single recipient of type 1, addressed by both the
		// server's id for the user named to and that name.
		post(sid, "SendMessageResponse.xml", "parent", "-2", "chatid", "", "text", text, "bubble", "61", "numrecipients", "1",
			"rtype0", "1", "raddr0", Device.startServer().userByName(to).mId, "rname0", to);
	}

	static State.Chat chat(String name1, String name2) {
		State state = Device.startServer();
		// Scans under the state's lock and returns the first chat whose members include both
		// users, or null when there is none.
		synchronized (state) {
			for (State.Chat chat : state.mChats.values()) {
				if (chat.mMembers.contains(state.userByName(name1).mId) && chat.mMembers.contains(state.userByName(name2).mId)) {
					return chat;
				}
			}
		}
		return null;
	}

	/** The tab group's current activity. */
	static Activity tab(Device device, int button) {
		Activity group = device.current();
		// The group is captured before the click, because the click changes which tab activity the
		// group shows.
		device.click(button);
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the row that shows this text and runs until the app settles. */
	static Activity tapRow(Device device, ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			// getView builds a fresh row for every adapter position, so off-screen rows can match
			// too; the row is then clicked with position and id both i.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, i);
				return device.settle();
			}
		}
		throw new AssertionError("no row " + text);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Only each TextView's own visibility is checked, so texts inside a hidden group are still
		// collected, depth first in child order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** The private inbox: the Chat tab's "Private Chats" category. */
	static Activity privateInbox(Device device) {
		Activity chats = tab(device, R.id.main_tab_button_3);
		return tapRow(device, (ListView) chats.findViewById(R.id.public_inbox_list_view), "Private Chats");
	}

	static ListView list(Activity inbox) {
		return (ListView) inbox.findViewById(R.id.list_view);
	}

	@Test
	public void privateInboxShowsThreadAndOpensIt() throws Exception {
		String bob = name("bob"), ann = name("ann");
		String bobSid = otherUser(bob);
		Device device = new Device();
		device.signUp(ann);
		message(bobSid, ann, "hi ann, how are you today");
		Activity inbox = privateInbox(device);
		assertEquals(InboxWindow.class, inbox.getClass());
		List<String> texts = Device.visibleTexts(inbox);
		assertTrue(texts.toString(), texts.containsAll(List.of("Private Chats", bob, "hi ann, how are you today", "1")));
		Activity chat = tapRow(device, list(inbox), bob);
		assertEquals(PrivateChatWindow.class, chat.getClass());
		assertTrue(Device.visibleTexts(chat).contains("hi ann, how are you today"));
		// Opening the thread marks it read on the server, so ann's unread count for the chat drops
		// to 0.
		assertEquals(0, (int) chat(ann, bob).mUnread.get(Device.startServer().userByName(ann).mId));
	}

	@Test
	public void categoryOpensItsRooms() {
		Device device = new Device();
		device.signUp(name("cat"));
		Activity chats = tab(device, R.id.main_tab_button_3);
		Activity rooms = tapRow(device, (ListView) chats.findViewById(R.id.public_inbox_list_view), "Game Rooms");
		List<String> texts = Device.visibleTexts(rooms);
		assertTrue(texts.toString(), texts.containsAll(List.of("Game Rooms", "Eye Lotto", "Snap Race")));
		device.back();
		Activity play = tab(device, R.id.main_tab_button_4);
		assertTrue(Device.visibleTexts(play).containsAll(List.of("Eye Lotto", "Snap Race")));
	}

	@Test
	public void deleteThreadByLongPress() throws Exception {
		String bob = name("bob"), ann = name("ann");
		String bobSid = otherUser(bob);
		Device device = new Device();
		device.signUp(ann);
		message(bobSid, ann, "first thread");
		Activity inbox = privateInbox(device);
		ListView list = list(inbox);
		// Child 0 is the first laid-out row, here bob's only thread.
		View row = list.getChildAt(0);
		assertTrue(texts(row).contains(bob));
		row.performLongClick();
		device.settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the long-press menu deletes the thread, and the server then lists ann among
		// the chat's deleted users.
		shadowOf(menu).clickOnItem(0);
		device.settle();
		assertFalse(Device.visibleTexts(inbox).contains(bob));
		assertTrue(chat(ann, bob).mDeleted.contains(Device.startServer().userByName(ann).mId));
	}

	@Test
	public void threadDeletedByTheOtherUserAndAGiftGoneElsewhere() throws Exception {
		String bob = name("bob"), ann = name("ann");
		String bobSid = otherUser(bob);
		Device device = new Device();
		device.signUp(ann);
		String annSid = ApplicationClass.getInstance().getSubscriberID();
		message(bobSid, ann, "bye");
		// bob deletes the thread on his side and then sends ann a gift, so her inbox holds a stale
		// thread row and a gift row.
		post(bobSid, "DeleteInboxItemResponse.xml", "id", chat(ann, bob).mId);
		post(bobSid, "DeliverGiftResponse.xml", "id", "302", "rtype", "1", "raddr", Device.startServer().userByName(ann).mId);
		Activity inbox = privateInbox(device);
		tapRow(device, list(inbox), bob + " has deleted this thread.");
		// Tapping the stale thread opens a dialog whose neutral button removes the thread for ann
		// too.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		device.settle();
		assertFalse(Device.visibleTexts(inbox).contains(bob));
		assertTrue(chat(ann, bob).mDeleted.contains(Device.startServer().userByName(ann).mId));
		String gift = Device.startServer().userByName(ann).mGifts.get(0).mId;
		// ann's gift is deleted on the server first, so the app's own delete below is refused: the
		// toast reads "Unable to delete" and the Doorbell row stays.
		post(annSid, "DeleteInboxItemResponse.xml", "id", gift);
		list(inbox).getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		device.settle();
		assertEquals("Unable to delete", ShadowToast.getTextOfLatestToast());
		assertTrue(Device.visibleTexts(inbox).contains("Doorbell"));
	}

	/** The device brings the inbox back in a new process, before the app has its properties: the app starts over at Launch, once. */
	@Test
	public void inboxBroughtBackInANewProcessStartsOverOnce() throws Exception {
		// With no properties loaded, the app is in the state of a new process that has not read
		// them yet.
		ApplicationClass.mProperties = null;
		Robolectric.buildActivity(InboxWindow.class).create();
		// Idles the main looper 50 times, 20 ms apart (about a second), so background work can
		// post back before the count.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		int launches = 0;
		// Drains every started-activity intent and counts those aimed at Launch; exactly one must
		// be.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			launches += started.getComponent().getClassName().equals(Launch.class.getName()) ? 1 : 0;
		}
		assertEquals(1, launches);
	}
}
