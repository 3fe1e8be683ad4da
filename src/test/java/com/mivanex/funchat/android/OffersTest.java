/*
 * Checks that every offers bar or row in the app makes exactly one logged offers call carrying the
 * signed-in user's id. It counts the log lines for a fixed tag before and after each tap.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(DeviceRunner.class)
public class OffersTest {
	/** What the Tapjoy stand-in has logged, one line per call. */
	static List<ShadowLog.LogItem> calls() {
		return ShadowLog.getLogsForTag("TapjoyConnect");
	}

	/** Taps the offers bar (or row) with this id on the screen and returns the one call that it made. */
	static String offers(Device device, Activity screen, int id) {
		// Counting before the tap and reading at that index returns the call this tap made, even
		// when older log lines are present; the assertion message names the screen whose count was
		// off.
		int before = calls().size();
		Device.tap(screen.findViewById(id));
		device.settle();
		assertEquals(screen.getClass().getSimpleName(), before + 1, calls().size());
		return calls().get(before).msg;
	}

	@Test
	public void everyOffersBarReachesTapjoyWithTheUsersId() {
		Device device = new Device();
		device.signUp(StoreTest.name("free"));
		String wall = "showOffers for user " + ApplicationClass.mSubscriber.mID + " (stand-in: no offer wall)";
		assertEquals(wall, offers(device, StoreTest.tab(device, R.id.main_tab_button_1), R.id.home_offer_layout));
		Activity store = StoreTest.tab(device, R.id.main_tab_button_2);
		assertEquals(wall, offers(device, store, R.id.free_coins_layout));
		// The store's Free FunGold row is tapped through the list helper, which settles and
		// returns the screen it opens, so the new log line is read directly instead.
		int before = calls().size();
		StoreTest.tapRow(device, store, R.id.store_window_list_view, "Free FunGold");
		assertEquals(wall, calls().get(before).msg);
		Activity bubbles = StoreTest.tapRow(device, store, R.id.store_window_list_view, "Bubbles");
		assertEquals(wall, offers(device, bubbles, R.id.free_coins_layout));
		Activity classic = StoreTest.tapRow(device, bubbles, R.id.product_inventory_window_list_view, "Classic");
		assertEquals(wall, offers(device, classic, R.id.store_show_offers_text));
		// Two Backs leave the product and inventory screens and return to the store tab before the
		// remaining tabs are checked.
		device.back();
		device.back();
		assertEquals(wall, offers(device, StoreTest.tab(device, R.id.main_tab_button_3), R.id.free_coins_layout));
		assertEquals(wall, offers(device, StoreTest.tab(device, R.id.main_tab_button_4), R.id.free_coins_layout));
		assertEquals(wall, offers(device, StoreTest.tab(device, R.id.main_tab_button_5), R.id.free_coins_layout));
	}
}
