/*
 * Checks sending store items as gifts through the app against the local chat server. pickFriend
 * walks the recipient picker and pranks opens the store's Pranks list. Each test sends through the
 * gift window, then asserts both on-screen texts and the server's State records of balance, owned
 * items and gifts. The first test then signs the recipient in on a fresh device and reads his
 * private inbox. The second test covers the two refusals: no recipient, and too little FunGold.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import chatserver.State;

@RunWith(DeviceRunner.class)
public class GiftTest {
	/** On the gift window: Recipients → "+" → the friend's row in the address book → Done → Done. */
	static void pickFriend(Device device, String friend) {
		device.click(R.id.gift_window_recipient_button);
		ListView friends = (ListView) device.click(R.id.recipient_list_add_button).findViewById(R.id.address_book_friends_list);
		// Only rows laid out as children of the list are searched, so the friend must be on
		// screen. Every matching row is tapped, not only the first.
		for (int i = 0; i < friends.getChildCount(); i++) {
			if (StoreTest.texts(friends.getChildAt(i)).contains(friend)) {
				Device.tap(friends.getChildAt(i));
			}
		}
		device.click(R.id.address_book_done_button);
		device.click(R.id.done_button);
	}

	/** Shop tab → Pranks. */
	static Activity pranks(Device device) {
		return StoreTest.tapRow(device, StoreTest.tab(device, R.id.main_tab_button_2), R.id.store_window_list_view, "Pranks");
	}

	@Test
	public void giftAndPrankReachTheRecipientsInbox() {
		// bob is created straight on the server rather than through the app, and is then handed to
		// signIn along with ann.
		State.User bob = Device.startServer().signUp(StoreTest.name("bob"), "Bob", 1);
		Device device = new Device();
		// ann starts with 100 FunGold. Doorbell shows 10 and Blossom 50, so after both sends she
		// has 100 − 10 − 50 = 40, as asserted below.
		State.User ann = StoreTest.signIn(device, StoreTest.name("ann"), 100, bob);

		Activity prank = StoreTest.tapRow(device, pranks(device), R.id.product_list_item_view, "Doorbell");
		assertTrue(Device.visibleTexts(prank).containsAll(List.of("Gift!", "Doorbell", "10", "Listen")));
		pickFriend(device, bob.mName);
		assertTrue(Device.visibleTexts(device.click(R.id.gift_window_send_button)).contains("The gift has been sent. Thanks!"));
		device.click(R.id.alert_popup_ok_button);
		device.back();

		// Blossom reaches the gift window through the purchase screen's send-gift button, a second
		// route into the same window.
		StoreTest.tapRow(device, StoreTest.bright(device), R.id.product_list_item_view, "Blossom");
		Activity gift = device.click(R.id.purchase_order_send_gift_button);
		assertTrue(Device.visibleTexts(gift).containsAll(List.of("Gift!", "Blossom", "50")));
		pickFriend(device, bob.mName);
		assertTrue(Device.visibleTexts(device.click(R.id.gift_window_send_button)).contains("The gift has been sent. Thanks!"));
		assertEquals(ProductListWindow.class, device.click(R.id.alert_popup_ok_button).getClass());
		assertEquals(40, ann.mBalance);
		assertTrue(bob.mOwned.contains("65"));

		// Bob opens the app on his own device.
		RuntimeEnvironment.getApplication().getSharedPreferences("shared_preferences_file", 0).edit().clear().commit();
		Device bobs = new Device();
		StoreTest.logIn(bobs, bob.mName);
		Activity chats = StoreTest.tab(bobs, R.id.main_tab_button_3);
		Activity inbox = StoreTest.tapRow(bobs, chats, R.id.public_inbox_list_view, "Private Chats");
		assertTrue(Device.visibleTexts(inbox).containsAll(List.of(ann.mName + " sent you Doorbell", ann.mName + " sent you Blossom")));
	}

	@Test
	public void giftNeedsARecipientAndTheFunGold() {
		State.User bob = Device.startServer().signUp(StoreTest.name("bob"), "Bob", 1);
		Device device = new Device();
		// ann gets only 10 FunGold, and the refusal below shows that this falls short of Giggle's
		// price.
		State.User ann = StoreTest.signIn(device, StoreTest.name("ann"), 10, bob);
		StoreTest.tapRow(device, pranks(device), R.id.product_list_item_view, "Giggle");
		// Sending before any recipient is picked is refused first, and OK leaves the GiftWindow
		// open rather than closing it.
		Activity popup = device.click(R.id.gift_window_send_button);
		assertTrue(Device.visibleTexts(popup).contains("Please choose a recipient to send the gift to."));
		assertEquals(GiftWindow.class, device.click(R.id.alert_popup_ok_button).getClass());
		pickFriend(device, bob.mName);
		popup = device.click(R.id.gift_window_send_button);
		assertTrue(Device.visibleTexts(popup).contains("You do not have enough FunGold to buy this item."));
		// The refused send changes nothing on either side: ann keeps 10 and bob's gift list stays
		// empty.
		assertEquals(10, ann.mBalance);
		assertTrue(bob.mGifts.isEmpty());
	}
}
