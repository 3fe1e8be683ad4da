/*
 * Tests buying store items on a simulated device signed in to the in-process server. StoreTest
 * helpers sign up, open the store category, tap product rows and read a row's sold marker. Each
 * test then compares the screen with the server's user record of balance and owned product ids.
 * The cases are: a purchase with FunGold followed by the gift prompt for an item already owned; a
 * price over the balance, refused on the device; and a coin pack that needs an app-store payment,
 * refused by the server.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import chatserver.State;

@RunWith(DeviceRunner.class)
public class PurchaseTest {
	@Test
	public void buyWithFunGoldThenOwnedItemOffersAGift() {
		Device device = new Device();
		String name = StoreTest.name("buyer");
		device.signUp(name);
		Activity bright = StoreTest.bright(device);
		// Tapping the "Sunny" row opens its order window, which must offer buying, sending as a
		// gift and cancelling.
		Activity order = StoreTest.tapRow(device, bright, R.id.product_list_item_view, "Sunny");
		assertEquals(PurchaseOrderWindow.class, order.getClass());
		assertTrue(Device.visibleTexts(order).containsAll(List.of("Buy for 25 FunGold", "Send as gift", "Cancel")));
		// Buying returns to the same list activity, not a new one. 100 at sign-up minus the 25
		// price leaves 75, which must show on screen and match the server's balance.
		assertEquals(bright, device.click(R.id.purchase_coins_button));
		assertEquals("It's yours!", ShadowToast.getTextOfLatestToast());
		assertTrue(Device.visibleTexts(bright).contains("75"));
		// The row at index 0 is the bought item and is now marked sold.
		assertTrue(StoreTest.sold(bright, 0));
		State.User me = Device.startServer().userByName(name);
		assertEquals(75, me.mBalance);
		assertTrue(me.mOwned.contains("63"));

		// Tapping an item that is already owned shows a dialog instead of the order window.
		// Confirming it opens the gift window with the item's name and its price of 25.
		StoreTest.tapRow(device, bright, R.id.product_list_item_view, "Sunny");
		AlertDialog owned = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You already own this item. Do you want to purchase another and send it as a gift?", shadowOf(owned).getMessage().toString());
		owned.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle returns the new top activity after the dialog's button has acted.
		Activity gift = device.settle();
		assertEquals(GiftWindow.class, gift.getClass());
		assertTrue(Device.visibleTexts(gift).containsAll(List.of("Gift!", "Sunny", "25")));
	}

	@Test
	public void overTheBalanceRefusedWithoutARequest() {
		Device device = new Device();
		// The user starts with only 30, which is less than the price of Blossom. The device
		// refuses with a popup and makes no request, so the server's balance and owned ids stay
		// the same.
		State.User me = StoreTest.signIn(device, StoreTest.name("poor"), 30);
		Activity bright = StoreTest.bright(device);
		StoreTest.tapRow(device, bright, R.id.product_list_item_view, "Blossom");
		Activity popup = device.click(R.id.purchase_coins_button);
		assertTrue(Device.visibleTexts(popup).contains("You do not have enough FunGold to buy this item."));
		// Closing the popup returns to the list, and the row at index 1 is still not marked sold.
		assertEquals(bright, device.click(R.id.alert_popup_ok_button));
		assertFalse(StoreTest.sold(bright, 1));
		assertEquals(30, me.mBalance);
		assertFalse(me.mOwned.contains("65"));
	}

	@Test
	public void coinsWithAnSkuAreRefusedAsUnpaid() {
		Device device = new Device();
		String name = StoreTest.name("coins");
		device.signUp(name);
		// The "FunGold" row in the second tab's store list opens the coin packs.
		Activity coins = StoreTest.tapRow(device, StoreTest.tab(device, R.id.main_tab_button_2), R.id.store_window_list_view, "FunGold");
		Activity order = StoreTest.tapRow(device, coins, R.id.product_list_item_view, "100 FunGold");
		// The order screen offers the pack as free. The server still refuses it because it needs a
		// store payment that was never made, so the balance stays 100 and id 401 is not owned.
		assertTrue(Device.visibleTexts(order).containsAll(List.of("It's free! Do you want it?", "Yes!")));
		device.click(R.id.purchase_coins_button);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This item must be bought from the app store, and that payment was not made.", shadowOf(refused).getMessage().toString());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the refusal returns to the coin list, which still shows 100.
		assertEquals(coins, device.settle());
		assertTrue(Device.visibleTexts(coins).contains("100"));
		State.User me = Device.startServer().userByName(name);
		assertEquals(100, me.mBalance);
		assertFalse(me.mOwned.contains("401"));
	}
}
