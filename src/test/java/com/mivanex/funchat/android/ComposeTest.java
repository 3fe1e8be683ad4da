/*
 * Robolectric tests that drive the message composer through a Device and check the results both on
 * screen and in the server's State. Each test signs up a fresh user through composer, which
 * creates the named friends on the server and reopens the app so that it sees them. Checks read
 * the shared State through lastMessage and user, and edits to it are made while holding its
 * monitor. Providers answers the app's gallery queries with the one picture that the photo tests
 * attach.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import chatserver.State;

/**
 * DeviceRunner keeps the chatserver package out of the sandbox, so State is one object for the
 * run; native graphics lets the app's drawing produce real pixels, which smashGramChosenAndSent
 * inspects.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeTest {
	/** The device's media provider: one picture in the gallery (its path; its bytes are registered per Uri). */
	public static class Providers extends Host.ReadOnlyProvider {
		/**
		 * Set by photoUploadedThenAttachedFromThePhotoBin before the app queries the provider;
		 * query dereferences it, so a query while it is null throws NullPointerException.
		 */
		static File sPicture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Uri, projection, selection and order are all ignored: every query gets one row whose
			// DATA column holds the picture's file path.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {sPicture.getPath()});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as a JPEG, whatever it names.
			return "image/jpeg";
		}
	}

	static String lastMessage(State.Chat chat, String field) {
		// Takes the newest message; an empty chat makes get(-1) throw IndexOutOfBoundsException.
		State.Message m = chat.mMessages.get(chat.mMessages.size() - 1);
		// "image" picks mImage, "bubble" picks mBubble, and any other field name falls back to
		// mText.
		return field.equals("image") ? m.mImage : field.equals("bubble") ? m.mBubble : m.mText;
	}

	static String alertText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the message of the dialog that the last click raised, then dismisses that dialog.
		String text = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		return text;
	}

	/** Ann, whose friends are the other users, in the composer of a new private message. */
	static Activity composer(Device device, String ann, String... friends) throws Exception {
		// The media authority is registered before sign-up, so the app's gallery queries reach
		// Providers.
		Robolectric.setupContentProvider(Providers.class, "media");
		for (String friend : friends) {
			// Friends must exist on the server before their ids are looked up below.
			InboxTest.otherUser(friend);
		}
		device.signUp(ann);
		String sid = ApplicationClass.getInstance().getSubscriberID();
		for (String friend : friends) {
			// Ann befriends each of them on the server by id under her session; the running app
			// does not see this until reopen signs in again.
			InboxTest.post(sid, "AddFriendResponse.xml", "id", Device.startServer().userByName(friend).mId);
		}
		return reopen(device);
	}

	/** Signs in again (the server's changes reach the app) and opens the composer. */
	static Activity reopen(Device device) {
		device.launch();
		InboxTest.privateInbox(device);
		return device.click(R.id.compose_button);
	}

	/** The first friend of the address book becomes the recipient, and the message is sent. */
	static void sendToFirstFriend(Device device) {
		Activity book = device.click(R.id.compose_recipients_button);
		Device.tap(((ListView) book.findViewById(R.id.address_book_friends_list)).getChildAt(0));
		device.click(R.id.address_book_done_button);
		device.click(R.id.compose_send_button);
	}

	static State.User user(String name) {
		return Device.startServer().userByName(name);
	}

	/**
	 * Settling first lets the adapter lay out its children, since getChildAt only returns laid-out
	 * views; settling after lets the activity change that the click causes complete. The position
	 * doubles as the row id.
	 */
	static void tapItem(Device device, android.widget.AdapterView<?> view, int position) {
		device.settle();
		view.performItemClick(view.getChildAt(position), position, position);
		device.settle();
	}

	/**
	 * Sets the text directly, without key events or focus.
	 */
	static void type(Activity compose, String text) {
		((EditText) compose.findViewById(R.id.compose_message_text)).setText(text);
	}

	@Test
	public void newMessageToAFriendWithItsChecks() throws Exception {
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob"), cy = InboxTest.name("cy");
		Device device = new Device();
		Activity compose = composer(device, ann, bob, cy);
		device.click(R.id.compose_send_button);
		// The text is checked before the recipients, so an empty message is refused first.
		assertEquals("Enter your message.", alertText());
		type(compose, "lunch at noon?");
		device.click(R.id.compose_send_button);
		assertEquals("Select at least one recipient.", alertText());
		Activity book = device.click(R.id.compose_recipients_button);
		ListView friends = (ListView) book.findViewById(R.id.address_book_friends_list);
		Device.tap(friends.getChildAt(0));
		Device.tap(friends.getChildAt(1));
		device.click(R.id.address_book_done_button);
		assertTrue(Device.visibleTexts(compose).contains("Recipients (2)"));
		Activity recipients = device.click(R.id.compose_recipients_button);
		// The recipients screen's done button refuses two recipients for a private message.
		assertTrue(Device.visibleTexts(device.click(R.id.done_button)).contains("The maximum number of recipients is one."));
		// Back closes the warning and leaves the recipients list in place.
		device.back();
		// Tapping the second row deselects cy and leaves bob, as the count of one and the two chat
		// checks below confirm.
		Device.tap(((ListView) recipients.findViewById(android.R.id.list)).getChildAt(1));
		device.click(R.id.done_button);
		assertTrue(Device.visibleTexts(compose).contains("Recipients (1)"));
		// A successful send returns the user to the inbox.
		assertEquals(InboxWindow.class, device.click(R.id.compose_send_button).getClass());
		assertEquals("lunch at noon?", lastMessage(InboxTest.chat(ann, bob), "text"));
		assertEquals(null, InboxTest.chat(ann, cy));
	}

	@Test
	public void smashGramChosenAndSent() throws Exception {
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob");
		Device device = new Device();
		Activity compose = composer(device, ann, bob);
		device.click(R.id.compose_funmail_button);
		// A SmashGram needs text, so the empty composer only raises an alert.
		assertEquals("Type some text to create a SmashGram!", alertText());
		type(compose, "party tonight");
		Activity smash = device.click(R.id.compose_funmail_button);
		// "1/3" is the gallery's position out of its three styles.
		assertTrue(Device.visibleTexts(smash).contains("1/3"));
		// Picking position 1, the second style, returns straight to the composer.
		tapItem(device, (android.widget.Gallery) smash.findViewById(R.id.select_funmail_gallery), 1);
		assertEquals(compose, device.current());
		sendToFirstFriend(device);
		State.Chat chat = InboxTest.chat(ann, bob);
		assertEquals("party tonight", lastMessage(chat, "text"));
		assertTrue(lastMessage(chat, "image").contains("/img/smash-"));
		// The server counts one SmashGram sent by ann.
		assertEquals(1, user(ann).mSmashes);
		// the picture carries the text, drawn in black in the second style
		BufferedImage sent = ImageIO.read(new URL(lastMessage(chat, "image")));
		int black = 0;
		for (int y = 0; y < sent.getHeight(); y++) {
			for (int x = 0; x < sent.getWidth(); x++) {
				// The mask drops alpha, so only pure black counts: 0xFF000000 & 0xffffff is 0 and
				// counts, while 0xFF010000 does not.
				black += (sent.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
			}
		}
		assertTrue(black > 0);
	}

	@Test
	public void contactsEmailAddressGoesOutAsARecipient() throws Exception {
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob");
		// Bob's server account gains the e-mail address that the device contact below also
		// carries, which is how a contact's address reaches bob's chat.
		InboxTest.post(InboxTest.otherUser(bob), "AddLinkedAccount.xml", "address", bob + "@home.net");
		Host.Contacts.add("Bob Stone", "555-0142", bob + "@home.net");
		Device device = new Device();
		type(composer(device, ann), "from my contacts");
		ListActivity book = (ListActivity) device.click(R.id.compose_recipients_button);
		device.click(R.id.address_book_tab_contacts_nonselected);
		// The contact is picked by the e-mail text of its row.
		InboxTest.tapRow(device, book.getListView(), bob + "@home.net");
		device.click(R.id.address_book_done_button);
		device.click(R.id.compose_send_button);
		assertEquals("from my contacts", lastMessage(InboxTest.chat(ann, bob), "text"));

		device.click(R.id.compose_button);
		device.click(R.id.compose_recipients_button);
		// The address just used appears under the recent tab.
		Activity recent = device.click(R.id.address_book_tab_recent_nonselected);
		assertTrue(Device.visibleTexts(recent).contains(bob + "@home.net"));
		// the menu's clear empties the list on screen
		shadowOf(recent).clickMenuItem(1);
		List<String> cleared = Device.visibleTexts(device.settle());
		// An emptied recent list shows this hint instead of rows.
		assertTrue(cleared.contains("Your friends appear here\nafter you select them\nfrom your Friends list"));
		assertFalse(cleared.contains(bob + "@home.net"));
	}

	@Test
	public void photoUploadedThenAttachedFromThePhotoBin() throws Exception {
		// A 600 by 500 JPEG, all black from the fresh image, stored in a temporary file that
		// Providers reports as the picture's path.
		Providers.sPicture = File.createTempFile("picture", ".jpg");
		ImageIO.write(new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB), "jpg", Providers.sPicture);
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob");
		Device device = new Device();
		Activity compose = composer(device, ann, bob);
		device.click(R.id.compose_add_photo_button);
		// Item 0 is the upload of a new photo, which first shows the cost notice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog submit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Submitting a photo costs 10 FunGold. Approval usually takes a couple of minutes.", shadowOf(submit).getMessage());
		// In this dialog the negative button goes on to pick a picture.
		submit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		device.settle();
		// The pick intent belongs to another app, so Device records it in external instead of
		// opening a screen.
		Intent pick = device.external.get(device.external.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A Uri under the media authority, so the app's DATA query goes to Providers, while its
		// bytes come from the supplier registered next.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// The supplier opens a new stream on each read, so the picture can be read more than once.
		shadowOf(compose.getContentResolver()).registerInputStreamSupplier(picture, () -> {
			try {
				return new FileInputStream(Providers.sPicture);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		// Hands the chosen picture back to the composer as the gallery would.
		shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		device.settle();
		assertEquals(compose.getString(R.string.photo_upload_submitted_message), alertText());
		assertEquals(1, user(ann).mPhotos.size());
		// The 10 FunGold charge leaves 90 on the server and in the app's cached subscriber alike.
		assertEquals(90, user(ann).mBalance);
		assertEquals(90, ApplicationClass.mSubscriber.mBalance.mTotal);
		device.click(R.id.compose_add_photo_button);
		// Item 1 opens the photo bin instead of uploading.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity bin = device.settle();
		GridView grid = (GridView) bin.findViewById(R.id.my_photoes_window_grid);
		// A second settle lets the grid load and lay out its cells before getChildAt(0).
		device.settle();
		Device.tap(grid.getChildAt(0).findViewById(R.id.my_photoes_item_frame));
		device.settle();
		assertEquals(compose, device.current());
		type(compose, "me at the beach");
		sendToFirstFriend(device);
		// The message carries the address of the photo that was uploaded first.
		assertEquals(user(ann).mPhotos.get(0).mImage, lastMessage(InboxTest.chat(ann, bob), "image"));
	}

	@Test
	public void defaultBubbleSetThenAnotherPickedForAMessage() throws Exception {
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob");
		Device device = new Device();
		composer(device, ann, bob);
		State state = Device.startServer();
		synchronized (state) {
			// Ann is given two bubbles on the server; the relaunch below makes the app fetch them.
			user(ann).mOwned.addAll(List.of("63", "65"));
		}
		device.launch();
		Device.tap(InboxTest.tab(device, R.id.main_tab_button_1).findViewById(R.id.home_goodies_layout));
		Activity bubbles = InboxTest.tapRow(device, (ListView) device.settle().findViewById(R.id.goodies_list_view), "My Bubbles");
		tapItem(device, (GridView) bubbles.findViewById(R.id.mybubble_window_Grid), 2);
		assertTrue(Device.visibleTexts(device.current()).contains("A soft pink bubble"));
		device.click(R.id.set_default_bubble_setdefault_button);
		assertEquals("Bubble set as default", ShadowToast.getTextOfLatestToast());
		// Two backs leave the bubble detail and the goodies list.
		device.back();
		device.back();
		InboxTest.privateInbox(device);
		type(device.click(R.id.compose_button), "pink hello");
		sendToFirstFriend(device);
		// With no bubble chosen in the composer, the message takes the default, "65".
		assertEquals("65", lastMessage(InboxTest.chat(ann, bob), "bubble"));
		Activity compose = device.click(R.id.compose_button);
		bubbles = device.click(R.id.compose_bubbles_button);
		// The composer's bubble grid shows three entries once the two bubbles are owned.
		assertEquals(3, ((GridView) bubbles.findViewById(R.id.mybubble_window_Grid)).getCount());
		// Position 1 here is "63", and picking it overrides the default for this one message.
		tapItem(device, (GridView) bubbles.findViewById(R.id.mybubble_window_Grid), 1);
		assertEquals(compose, device.current());
		type(compose, "sunny greetings");
		sendToFirstFriend(device);
		assertEquals("63", lastMessage(InboxTest.chat(ann, bob), "bubble"));
	}

	/** A photo added as the app adds one: the JPEG to the upload server, then its address to the user's photos. */
	static void addPhoto(String sid, byte[] jpeg) throws Exception {
		// Posts the raw JPEG bytes to the local upload server, with the session's subscriber ID as
		// a header.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18480/funchat/upload").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("subID", sid);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(jpeg);
		}
		// The upload answer is read as UTF-8 text.
		String media = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		InboxTest.post(sid, "AddPhotoResponse.xml", "url", media.replaceFirst("(?s).*url=\"([^\"]*)\".*", "$1"), "cost", "10");
	}

	@Test
	public void photoLimitsAndAPendingPhoto() throws Exception {
		String ann = InboxTest.name("ann");
		Device device = new Device();
		composer(device, ann);
		String sid = ApplicationClass.getInstance().getSubscriberID();
		State state = Device.startServer();
		synchronized (state) {
			// A balance of 5 is below the 10 FunGold upload cost, so the upload is refused with
			// "Not Enough FunGold".
			user(ann).mBalance = 5;
		}
		reopen(device);
		device.click(R.id.compose_add_photo_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Not Enough FunGold", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		synchronized (state) {
			// 2000 covers the 101 uploads below at 10 each, 1010 in total.
			user(ann).mBalance = 2000;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// From 0 to 100 inclusive makes 101 photos, enough to hit the maximum the later alert
		// reports.
		for (int i = 0; i <= 100; i++) {
			addPhoto(sid, jpeg.toByteArray());
		}
		synchronized (state) {
			for (State.Product photo : user(ann).mPhotos) {
				// Every photo is put in state 1, and tapping the first one in the bin then raises
				// the "Photo Pending" dialog.
				photo.mState = 1;
			}
		}
		// Reopening lets the app load the new photos and balance from the server.
		reopen(device);
		device.click(R.id.compose_add_photo_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Maximum photos reached. To upload more photos, please delete some old ones first.", alertText());
		device.click(R.id.compose_add_photo_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		GridView grid = (GridView) device.settle().findViewById(R.id.my_photoes_window_grid);
		device.settle();
		Device.tap(grid.getChildAt(0).findViewById(R.id.my_photoes_item_frame));
		device.settle();
		assertEquals("Photo Pending", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
