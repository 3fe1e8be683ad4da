/*
 * Runs a private conversation on a simulated device against the in-process chat server.
 * openConversation signs the device's user up, has a second user send them a message, and opens
 * that user's row from the private inbox. The tests then fill the message field and press send.
 * One test checks that sent text is stored last in the server's chat record, appears on screen,
 * and that replies posted by the other user also arrive. The other checks that whitespace is never
 * sent and that losing the server session leads to a connection error and back to the inbox.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import chatserver.State;

@RunWith(DeviceRunner.class)
public class PrivateChatTest {
	/** Ann's device in her conversation with bob, which bob started; returns bob's session id. */
	static String openConversation(Device device, String ann, String bob) throws Exception {
		// The other user is created and messages first, so their row already exists when the inbox
		// opens. Their session id is returned so the test can post replies as that user.
		String bobSid = InboxTest.otherUser(bob);
		device.signUp(ann);
		InboxTest.message(bobSid, ann, "hi ann");
		// Tapping the other user's row opens the conversation window, which is then the device's
		// current screen.
		InboxTest.tapRow(device, InboxTest.list(InboxTest.privateInbox(device)), bob);
		return bobSid;
	}

	/** Runs the app until the screen shows this text (the window polls every 5 s). */
	static boolean waitFor(Device device, String text) {
		// Settling after each check keeps the app running between polls. The 15-second limit
		// covers about three of the window's 5-second polls. On timeout this returns false, so the
		// caller's assertTrue fails instead of waiting forever.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; device.settle()) {
			if (Device.visibleTexts(device.current()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the portrait message field directly, without key events. Pressing the send button then
	 * reads this text.
	 */
	static void type(Device device, String text) {
		((EditText) device.current().findViewById(R.id.game_window_message_text_portrait)).setText(text);
	}

	@Test
	public void sendAndSeeTheRepliesArrive() throws Exception {
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob");
		Device device = new Device();
		String bobSid = openConversation(device, ann, bob);
		type(device, "hello bob");
		device.click(R.id.send_button);
		// Checking the server's last stored message before the screen shows that the send reached
		// the server, not only the local list.
		State.Chat chat = InboxTest.chat(ann, bob);
		assertEquals("hello bob", chat.mMessages.get(chat.mMessages.size() - 1).mText);
		assertTrue(waitFor(device, "hello bob"));
		// Two replies are posted as the other user to the same chat id. The test waits for the
		// second one, then checks that the first is also visible, so both must have arrived.
		InboxTest.post(bobSid, "SendMessageResponse.xml", "parent", "-1", "chatid", chat.mId, "text", "hi again", "bubble", "61",
			"numrecipients", "0");
		InboxTest.post(bobSid, "SendMessageResponse.xml", "parent", "-1", "chatid", chat.mId, "text", "still there?", "bubble", "61",
			"numrecipients", "0");
		assertTrue(waitFor(device, "still there?"));
		assertTrue(Device.visibleTexts(device.current()).contains("hi again"));
	}

	@Test
	public void blankTextIsNotSentAndALostSessionClosesTheWindow() throws Exception {
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob");
		Device device = new Device();
		openConversation(device, ann, bob);
		type(device, "   ");
		device.click(R.id.send_button);
		// Only the other user's opening message is stored, so the three spaces produced no
		// message. The window also stays open.
		assertEquals(1, InboxTest.chat(ann, bob).mMessages.size());
		assertEquals(PrivateChatWindow.class, device.current().getClass());
		// userByName is read from the same state the device talks to. Removing the user's session
		// entry under the state's lock means the window's next poll shows the connection message.
		State state = Device.startServer();
		synchronized (state) {
			state.mSids.values().remove(state.userByName(ann));
		}
		assertTrue(waitFor(device, "Check your device's connection."));
		// Back closes the conversation and returns to the inbox screen.
		device.back();
		assertEquals(InboxWindow.class, device.current().getClass());
	}
}
