/*
 * Checks the bar that opens when a user's avatar is tapped, in a chat room and in the play lobby.
 * quickAction taps the avatar in a list row, settles, and returns the item container of the latest
 * popup; pick taps an item by index and returns the new top screen. A ChatRoomTest.Peer joins as
 * another user so that user's row appears, and quitAll after each test closes the rooms. The tests
 * check how many items appear and what each opens: four for a room member, two once that user is
 * blocked, and five in the lobby, where one sends a challenge at a chosen tier.
 */
package com.mivanex.funchat.android;

import static com.mivanex.funchat.android.ChatRoomTest.name;
import static com.mivanex.funchat.android.ChatRoomTest.openRoom;
import static com.mivanex.funchat.android.ChatRoomTest.row;
import static com.mivanex.funchat.android.ChatRoomTest.signUpOther;
import static com.mivanex.funchat.android.ChatRoomTest.tapRow;
import static com.mivanex.funchat.android.ChatRoomTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The quick action on another user's avatar in a chat room and in the P2W lobby. */
@RunWith(DeviceRunner.class)
public class QuickActionTest {
	/** Taps the avatar and returns the items of the bar that opens. */
	static ViewGroup quickAction(Device device, View row) {
		Device.tap(row.findViewById(R.id.avatar));
		device.settle();
		// The latest popup must be showing; otherwise the tap did not open the bar.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
	}

	static Activity pick(Device device, ViewGroup items, int index) {
		Device.tap(items.getChildAt(index));
		return device.settle();
	}

	/** Each test's rooms close when it ends, so that no late message reaches the next test. */
	@After
	public void quit() {
		Device.quitAll();
	}

	@Test
	public void roomAvatarOffersMessageGiftPrankAndProfile() throws Exception {
		chatserver.State.User bob = signUpOther(name("bob"));
		Device device = new Device();
		String amy = name("amy");
		Activity room = openRoom(device, amy, 2);
		ListView list = (ListView) room.findViewById(R.id.list_portrait);
		// The peer joins with the given id. try-with-resources closes it even when an assertion
		// fails.
		try (ChatRoomTest.Peer peer = new ChatRoomTest.Peer(bob, "501")) {
			peer.say("hi all");
			((EditText) room.findViewById(R.id.game_window_message_text_portrait)).setText("hi bob");
			device.click(R.id.send_button);
			// Waits until the list has both the peer's row and the device user's own sent line, so
			// both avatars can be tapped.
			until(device, () -> row(list, bob.mName) != null && row(list, amy) != null);

			ViewGroup items = quickAction(device, row(list, bob.mName));
			assertEquals(4, items.getChildCount());
			// Item 0 stays in the room and fills the field with "@name: " addressed to that user.
			assertEquals(room, pick(device, items, 0));
			assertEquals("@" + bob.mName + ": ", ((EditText) room.findViewById(R.id.game_window_message_text_portrait)).getText().toString());

			// Item 1 opens the store in gift mode: the pass_user extra is true and the app's
			// current user becomes the peer.
			Activity store = pick(device, quickAction(device, row(list, bob.mName)), 1);
			assertEquals(StoreWindow.class, store.getClass());
			assertTrue(store.getIntent().getBooleanExtra("pass_user", false));
			assertEquals(bob.mId, ApplicationClass.getInstance().mUser.mID);
			assertEquals(room, device.back());

			// Item 2 opens the prank list and item 3 the profile. Back always returns to the same
			// room activity.
			Activity pranks = pick(device, quickAction(device, row(list, bob.mName)), 2);
			assertEquals(ProductListWindow.class, pranks.getClass());
			assertTrue(Device.visibleTexts(pranks).containsAll(java.util.Arrays.asList("Pranks", "Burp")));
			assertEquals(room, device.back());

			Activity profile = pick(device, quickAction(device, row(list, bob.mName)), 3);
			assertEquals(UserWindow.class, profile.getClass());
			assertTrue(Device.visibleTexts(profile).contains(bob.mName));
			assertEquals(room, device.back());

			// the room is still connected after those screens
			peer.say("still here");
			// Builds the last adapter row's view and reads its text. A new message arriving proves
			// the room stayed connected while the other screens were open.
			until(device, () -> ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.text))
					.getText().toString().equals("still here"));

			// one's own avatar goes straight to one's profile
			Device.tap(row(list, amy).findViewById(R.id.avatar));
			Activity own = device.settle();
			assertEquals(UserWindow.class, own.getClass());
			assertTrue(Device.visibleTexts(own).contains(amy));
		}
	}

	@Test
	public void blockedUserGetsNoGiftOrPrank() throws Exception {
		chatserver.State.User bob = signUpOther(name("bob"));
		Device device = new Device();
		Activity room = openRoom(device, name("amy"), 3);
		ListView list = (ListView) room.findViewById(R.id.list_portrait);
		try (ChatRoomTest.Peer peer = new ChatRoomTest.Peer(bob, "502")) {
			peer.say("spam spam");
			until(device, () -> row(list, bob.mName) != null);
			// Item 3 opens the profile. Blocking there and confirming the dialog changes what the
			// bar offers for that user.
			pick(device, quickAction(device, row(list, bob.mName)), 3);
			device.click(R.id.profile_block_button);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			device.settle();
			assertEquals(room, device.back());

			ViewGroup items = quickAction(device, row(list, bob.mName));
			// For a blocked user only two items remain, and the profile moves to index 1.
			assertEquals(2, items.getChildCount());
			assertEquals(UserWindow.class, pick(device, items, 1).getClass());
		}
	}

	@Test
	public void lobbyAvatarChallengesAtTheChosenTier() throws Exception {
		chatserver.State.User bob = signUpOther(name("bob"));
		Device device = new Device();
		String amy = name("amy");
		Activity group = device.signUp(amy);
		// The fourth tab is the play list. Its row 0 opens the lobby, ChatWindowP2W.
		device.click(R.id.main_tab_button_4);
		try (ChatRoomTest.Peer peer = new ChatRoomTest.Peer(bob, "601")) {
			Activity play = ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
			tapRow(device, (ListView) play.findViewById(R.id.list_view), 0);
			Activity lobby = device.current();
			assertEquals(ChatWindowP2W.class, lobby.getClass());
			ListView list = (ListView) lobby.findViewById(R.id.game_chat_list);
			peer.say("anyone?");
			until(device, () -> list.getChildCount() > 0 && row(list, bob.mName) != null);

			ViewGroup items = quickAction(device, row(list, bob.mName));
			// The lobby bar has five items, and index 3 opens a dialog with three tiers.
			assertEquals(5, items.getChildCount());
			pick(device, items, 3);
			AlertDialog tiers = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Challenge " + bob.mName + " to a game!", shadowOf(tiers).getTitle().toString());
			assertArrayEquals(new CharSequence[] {"Free", "10 FunGold", "50 FunGold"}, shadowOf(tiers).getItems());
			// Choosing position 1, "10 FunGold", sends a request the peer receives: id 102, game
			// g1, tier t2, with the device's user as opponent.
			shadowOf(tiers).clickOnItem(1);
			device.settle();
			assertNotNull(peer.await("id=\"102\"", "gameid=\"g1\"", "tierid=\"t2\"", "opponent=\"" + amy + "\""));

			// In the lobby, item 0 opens ComposeWindow instead of filling a field in place, and
			// the lobby stays open underneath.
			Activity compose = pick(device, quickAction(device, row(list, bob.mName)), 0);
			assertEquals(ComposeWindow.class, compose.getClass());
			assertEquals("@" + bob.mName + ":", ((TextView) compose.findViewById(R.id.compose_message_text)).getText().toString().trim());
			assertFalse(compose.isFinishing());
		}
	}
}
