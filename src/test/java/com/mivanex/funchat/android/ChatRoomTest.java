/*
 * Tests public chat rooms end to end against the chat server listening on local port 18481. A
 * second user is signed up through the app with signUpOther and then joins a room as a raw socket
 * Peer. The Peer writes URL-encoded lines and reads the server's XML-like lines. openRoom signs up
 * the device's user, taps a lobby row and waits until the room window has its list. until then
 * settles the device repeatedly until a condition holds. The tests cover message delivery with
 * notices, the expletive filter and smileys, the empty-send alert and the list cap, the composer's
 * bubble, SmashGram and photo, the discard prompt, and abuse reports.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanex.funchat.android.windows.photo.PhotoAttachment;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Public chat rooms, a rich message composed for a room, reporting abuse. */
@RunWith(DeviceRunner.class)
public class ChatRoomTest {
	/** A second user in a room on another device: a plain socket client sending what PresenceEngine sends. */
	static class Peer implements AutoCloseable {
		/**
		 * The server's record of this user; its id and name go into the login line.
		 */
		final chatserver.State.User mUser;
		final String mRoom;
		final Socket mSocket;
		final BufferedReader mIn;
		final OutputStream mOut;

		Peer(chatserver.State.User user, String room) throws Exception {
			mUser = user;
			mRoom = room;
			// The loopback port of the local chat server, which the app's rooms also reach.
			mSocket = new Socket("127.0.0.1", 18481);
			// A 200 ms read timeout makes readLine throw SocketTimeoutException instead of
			// blocking, so await can check its deadline.
			mSocket.setSoTimeout(200);
			// The reader and every send use UTF-8 both ways.
			mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
			mOut = mSocket.getOutputStream();
			// Logs in with the URL-encoded name, then asks to enter the room.
			send("message=login&room=" + room + "&sid=" + user.mId + "&name=" + enc(user.mName) + "&avatar=&aid=684");
			send("message=room&room=" + room);
		}

		static String enc(String text) throws Exception {
			return URLEncoder.encode(text, "UTF-8");
		}

		void send(String line) throws Exception {
			// Each line ends with CRLF. The flush sends it at once, so the server sees it before
			// the test waits.
			mOut.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			mOut.flush();
		}

		void say(String text) throws Exception {
			// The text is URL-encoded, so "fish & chips" goes out as "fish+%26+chips" and cannot
			// break the line's fields apart.
			send("message=message&room=" + mRoom + "&room=" + mRoom + "&text=" + enc(text) + "&bubble=61&image=&imagehd=");
		}

		/** The next line holding all the parts, or null after a few seconds. */
		String await(String... parts) throws Exception {
			// The deadline is eight seconds from the first call, covering all the lines read in
			// between.
			long end = System.currentTimeMillis() + 8000;
			next: while (System.currentTimeMillis() < end) {
				String line;
				try {
					line = mIn.readLine();
				} catch (SocketTimeoutException e) {
					// A timeout only means that no line came within 200 ms, so the loop goes on
					// until the deadline.
					continue;
				}
				// A null line means the server closed the stream.
				if (line == null) {
					return null;
				}
				// The line must contain every part, in any order. The labelled continue skips to
				// the next line as soon as one part is missing.
				for (String part : parts) {
					if (!line.contains(part)) {
						continue next;
					}
				}
				return line;
			}
			return null;
		}

		@Override
		public void close() throws Exception {
			// Closing the socket disconnects the peer, which the room shows as a "left the room."
			// notice.
			mSocket.close();
		}
	}

	/** Signs another user up through the app, then leaves the device as a new one. */
	static chatserver.State.User signUpOther(String name) {
		// The other user signs up on its own Device, which then quits.
		Device other = new Device();
		other.signUp(name);
		other.quit();
		// Clearing the subscriber id makes the next Device start as a new install, rather than as
		// this user.
		ApplicationClass.getInstance().clearSubscriberID();
		// The server record is looked up by name, since the app only had the name to sign up with.
		return Device.startServer().userByName(name);
	}

	static String name(String prefix) {
		// The suffix is nanoTime modulo one million, at most six digits, so names differ between
		// runs.
		return prefix + System.nanoTime() % 1000000;
	}

	static void tapRow(Device device, ListView list, int position) {
		// getView builds a new row for the position, so a row need not be on screen. The position
		// also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		device.settle();
	}

	/** Signs up, taps the lobby row with this position and waits for the room's socket. */
	static Activity openRoom(Device device, String user, int position) {
		Activity group = device.signUp(user);
		Activity tab = ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
		// The lobby row position picks the room. In these tests, positions 2, 3 and 4 pair with
		// peer rooms 501, 502 and 503.
		tapRow(device, (ListView) tab.findViewById(R.id.public_inbox_list_view), position);
		Activity room = device.current();
		// the window wires its list once the socket is up
		until(device, () -> ReflectionHelpers.getField(room, "mList") != null);
		return room;
	}

	static void until(Device device, BooleanSupplier condition) {
		// Allows ten seconds. Settling once before the first check runs pending work, and the
		// final assert fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		device.settle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			device.settle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The row of the list whose name (or, for a notice, whose text) is this. */
	static View row(ListView list, String text) {
		// Only rows currently on screen are searched. Message rows have a name view, and notices
		// only have their text view.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = (TextView) list.getChildAt(i).findViewById(R.id.name);
			label = label != null ? label : (TextView) list.getChildAt(i).findViewById(R.id.text);
			if (label != null && label.getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * This is the field that both the send button and the composer read.
	 */
	static void type(Activity room, String text) {
		((EditText) room.findViewById(R.id.game_window_message_text_portrait)).setText(text);
	}

	/** Each test's rooms close when it ends, so that no late message reaches the next test. */
	@After
	public void quit() {
		Device.quitAll();
	}

	@Test
	public void messagesGoBothWaysWithNoticesFilterAndSmileys() throws Exception {
		chatserver.State.User bob = signUpOther(name("bob"));
		Device device = new Device();
		String amy = name("amy");
		Activity room = openRoom(device, amy, 2);
		assertEquals("Lobby", ((TextView) room.findViewById(R.id.window_header)).getText().toString());
		ListView list = (ListView) room.findViewById(R.id.list_portrait);
		try (Peer peer = new Peer(bob, "501")) {
			// The peer's arrival shows as a notice with the name in quotes.
			until(device, () -> row(list, "\"" + bob.mName + "\" entered the room.") != null);
			peer.say("hello :-) amy");
			until(device, () -> row(list, bob.mName) != null);
			Spanned text = (Spanned) ((TextView) row(list, bob.mName).findViewById(R.id.text)).getText();
			assertEquals("hello :-) amy", text.toString());
			// The ":-)" stays in the text as characters but gets one ImageSpan.
			assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
			// a plain ampersand stays, and so does a semicolon after a character reference
			peer.say("fish & chips &#9786; tea; cake");
			// The plain ampersand and the semicolon after the reference stay, and the reference
			// &#9786; is shown as U+263A.
			until(device, () -> Device.visibleTexts(room).contains("fish & chips \u263a tea; cake"));

			type(room, "what the hell :-D");
			device.click(R.id.send_button);
			// The filter turns "hell" into "****", and the outgoing line carries the sender's name
			// and bubble 61.
			assertNotNull(peer.await("name=\"" + amy + "\"", "text=\"what the **** :-D\" bubble=\"61\""));
			until(device, () -> row(list, amy) != null);
			assertEquals("what the **** :-D", ((TextView) row(list, amy).findViewById(R.id.text)).getText().toString());
		}
		// Leaving the try block closes the peer, so a leave notice must follow.
		until(device, () -> row(list, "\"" + bob.mName + "\" left the room.") != null);
	}

	@Test
	public void sendRefusesEmptyTextFollowsFilterPropertyAndCapsTheList() throws Exception {
		chatserver.State.User bob = signUpOther(name("bob"));
		Device device = new Device();
		String amy = name("amy");
		Activity room = openRoom(device, amy, 3);
		ListView list = (ListView) room.findViewById(R.id.list_portrait);
		try (Peer peer = new Peer(bob, "502")) {
			// Text of only spaces counts as empty and brings up the alert instead of sending.
			type(room, "   ");
			device.click(R.id.send_button);
			assertEquals("Type some text to send a message.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();

			// unfiltered where the property says so; Enter sends as the button does
			ApplicationClass.mProperties.put("expletive-filter-public", "0");
			EditText input = (EditText) room.findViewById(R.id.game_window_message_text_portrait);
			input.setText("damn fine");
			// Enter on the field sends the message as the send button does.
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			device.settle();
			String line = peer.await("name=\"" + amy + "\"");
			assertTrue(line, line.contains("text=\"damn fine\""));

			// The cap comes from the max-public-messages property. Sending max + 5 lines makes the
			// list overflow.
			int max = com.mivanex.funchat.android.utils.Utils.getInteger("max-public-messages");
			for (int i = 0; i < max + 5; i++) {
				peer.say("line " + i);
			}
			// Waits for the last line, numbered max + 4, to reach the end of the adapter.
			until(device, () -> lastText(list).equals("line " + (max + 4)));
			// The adapter keeps max + 1 rows even after more messages arrived. For example, a cap
			// of 50 leaves 51 rows.
			assertEquals(max + 1, list.getAdapter().getCount());
		} finally {
			// The property is restored in finally, so later tests run with the filter on.
			ApplicationClass.mProperties.put("expletive-filter-public", "1");
		}
	}

	static String lastText(ListView list) {
		// The last adapter row is read, whether it is scrolled into view or not.
		View last = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return ((TextView) last.findViewById(R.id.text)).getText().toString();
	}

	/** The "more" button's composer: text, a bubble from My Bubbles, a SmashGram, then a photo from the bin. */
	@Test
	public void composedRoomMessageCarriesBubbleSmashGramAndPhoto() throws Exception {
		chatserver.State.User bob = signUpOther(name("bob"));
		Device device = new Device();
		String amy = name("amy");
		Activity room = openRoom(device, amy, 4);
		try (Peer peer = new Peer(bob, "503")) {
			type(room, "look :-P");
			device.click(R.id.chat_more_button);
			Activity compose = device.current();
			assertEquals(ComposeWindow.class, compose.getClass());
			assertEquals("look :-P", ((TextView) compose.findViewById(R.id.compose_message_text)).getText().toString());
			// A room message has no recipients, so the composer hides that button.
			assertEquals(View.GONE, compose.findViewById(R.id.compose_recipients_button).getVisibility());

			device.click(R.id.compose_bubbles_button);
			GridView bubbles = (GridView) device.current().findViewById(R.id.mybubble_window_Grid);
			bubbles.performItemClick(bubbles.getChildAt(0), 0, 0);
			// Picking the first bubble returns to the same composer activity.
			assertEquals(compose, device.settle());

			device.click(R.id.compose_funmail_button);
			Gallery cards = (Gallery) device.current().findViewById(R.id.select_funmail_gallery);
			cards.performItemClick(cards.getChildAt(0), 0, 0);
			assertEquals(compose, device.settle());
			device.click(R.id.compose_send_button);
			assertEquals(room, device.current());
			String line = peer.await("name=\"" + amy + "\"");
			// The sent line keeps the typed text and bubble 61 and adds image and imagehd URLs
			// containing "smash-".
			assertTrue(line, line.matches(".*text=\"look :-P\" bubble=\"61\" image=\"http\\S*smash-\\S*\" imagehd=\"http\\S*smash-.*"));

			// a photo of the user's bin, uploaded through the app's own attachment code
			File file = new File(room.getCacheDir(), "bin.jpg");
			// Writes a plain 60×40 JPEG to the app's cache directory.
			ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
			int[] status = new int[1];
			// The upload runs on its own thread, and join waits for it. The one-element array
			// carries the status out of the lambda.
			Thread upload = new Thread(() -> status[0] = new PhotoAttachment(file.getPath()).uploadPhoto());
			upload.start();
			upload.join();
			assertEquals(PhotoAttachment.PHOTO_UPLOAD_OK, status[0]);

			device.click(R.id.chat_more_button);
			// Sending with no text and no attachment brings up "Enter your message.".
			device.click(R.id.compose_send_button);
			assertEquals("Enter your message.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			device.click(R.id.compose_add_photo_button);
			// The second item of the add-photo dialog opens the photo bin.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Activity bin = device.settle();
			assertEquals(PhotoBinWindow.class, bin.getClass());
			GridView photos = (GridView) bin.findViewById(R.id.my_photoes_window_grid);
			Device.tap(photos.getChildAt(photos.getChildCount() - 1));
			device.settle();
			device.click(R.id.compose_send_button);
			line = peer.await("name=\"" + amy + "\"");
			// A photo-only message goes out with empty text and image URLs under "/media/".
			assertTrue(line, line.matches(".*text=\"\" bubble=\"61\" image=\"http\\S*/media/\\S*\" imagehd=\"http\\S*/media/.*"));
		}
	}

	@Test
	public void composerAsksBeforeDiscarding() {
		Device device = new Device();
		Activity room = openRoom(device, name("amy"), 2);
		type(room, "draft");
		device.click(R.id.chat_more_button);
		device.back();
		AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Discard this message?", shadowOf(discard).getMessage());
		// The negative button keeps the composer open, and the positive one below discards the
		// draft and returns to the room.
		discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(ComposeWindow.class, device.settle().getClass());
		device.back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(room, device.settle());
	}

	@Test
	public void reportAbuseOnAnotherUsersMessageOnly() throws Exception {
		chatserver.State.User bob = signUpOther(name("bob"));
		Device device = new Device();
		String amy = name("amy");
		Activity room = openRoom(device, amy, 2);
		chatserver.State state = Device.startServer();
		ListView list = (ListView) room.findViewById(R.id.list_portrait);
		try (Peer peer = new Peer(bob, "501")) {
			peer.say("buy cheap gold at spam dot example");
			type(room, "mine");
			device.click(R.id.send_button);
			until(device, () -> row(list, bob.mName) != null && row(list, amy) != null);

			ShadowAlertDialog.reset();
			// A long press on the user's own message is not handled and opens no dialog.
			assertFalse(row(list, amy).performLongClick());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			// The count before reporting shows that cancelling the prompt adds no report.
			int reports = state.mReports.size();
			row(list, bob.mName).performLongClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(bob.mName, shadowOf(menu).getTitle().toString());
			assertEquals("Report abuse", menu.getListView().getAdapter().getItem(0).toString());
			shadowOf(menu).clickOnItem(0);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Report Abuse", shadowOf(prompt).getTitle().toString());
			prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertEquals(reports, state.mReports.size());

			row(list, bob.mName).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			device.settle();
			assertEquals("Abuse reported", ShadowToast.getTextOfLatestToast());
			// In a report, index 1 is the reported user's id, index 2 the room and index 4 the
			// message text.
			String[] report = state.mReports.get(state.mReports.size() - 1);
			assertEquals(bob.mId, report[1]);
			assertEquals("501", report[2]);
			assertEquals("buy cheap gold at spam dot example", report[4]);
		}
	}

	/** A full list drops its oldest row while the report prompt is open: the pressed message is the one reported. */
	@Test
	public void reportKeepsThePressedMessageWhenTheFullListMoves() throws Exception {
		chatserver.State.User bob = signUpOther(name("bob"));
		Device device = new Device();
		Activity room = openRoom(device, name("amy"), 2);
		chatserver.State state = Device.startServer();
		ListView list = (ListView) room.findViewById(R.id.list_portrait);
		try (Peer peer = new Peer(bob, "501")) {
			int max = com.mivanex.funchat.android.utils.Utils.getInteger("max-public-messages");
			// max + 1 lines fill the list, so the next message drops the oldest row.
			for (int i = 0; i <= max; i++) {
				peer.say("line " + i);
			}
			until(device, () -> lastText(list).equals("line " + max));
			// row returns the first visible row with the peer's name, and its text is recorded
			// before the list moves.
			View pressed = row(list, bob.mName);
			String text = ((TextView) pressed.findViewById(R.id.text)).getText().toString();
			pressed.performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			// A new message shifts every row while the report prompt is still open.
			peer.say("one more");
			until(device, () -> lastText(list).equals("one more"));
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			device.settle();
			// The report still names the text of the row that was pressed, not whatever now sits
			// in that position.
			assertEquals(text, state.mReports.get(state.mReports.size() - 1)[4]);
		}
	}
}
