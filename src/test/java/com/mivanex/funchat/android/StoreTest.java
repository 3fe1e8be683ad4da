/*
 * Exercises the shop tab against the server's state: browsing nested store lists, buying the promo
 * banner's product, and being refused for too little FunGold. A user is made either by signing up
 * through the app or by signIn, which creates the user on the server, sets its balance and friends
 * under the state's lock and only then logs in through the UI. Navigation goes through tab, which
 * reads the child activity of the ActivityGroup in front, and tapRow, which finds a list row by
 * its texts and settles the device. Each helper returns the activity that the next assertions
 * inspect.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import chatserver.State;

@RunWith(DeviceRunner.class)
public class StoreTest {
	/**
	 * Appends the last six digits of System.nanoTime; a reading ending in 4512345678 gives prefix
	 * + "345678", and leading zeros are dropped, so ...000042 gives prefix + "42".
	 */
	static String name(String prefix) {
		return prefix + System.nanoTime() % 1000000;
	}

	/** A member that the server already holds, with this balance and these friends, logs in on the Log in screen. */
	static State.User signIn(Device device, String name, int balance, State.User... friends) {
		State state = Device.startServer();
		State.User user = state.signUp(name, name, 2);
		// Fields are edited inside synchronized(state), the same lock the other tests take on the
		// server state before changing users.
		synchronized (state) {
			user.mBalance = balance;
			for (State.User friend : friends) {
				// Friends are stored by id, not by User object.
				user.mFriends.add(friend.mId);
			}
		}
		// Login comes only after the record is complete, so it runs against the finished balance
		// and friends.
		logIn(device, name);
		return user;
	}

	static Activity logIn(Device device, String name) {
		device.launch();
		device.click(R.id.login);
		((EditText) device.current().findViewById(R.id.user_name_text)).setText(name);
		return device.click(R.id.login_button);
	}

	/** Taps a bottom tab button; returns the tab's activity. */
	static Activity tab(Device device, int button) {
		// Read before the click, since the tab switch happens inside this same group activity,
		// whose LocalActivityManager then holds the tab's activity; the cast fails if the current
		// activity is no ActivityGroup.
		Activity group = device.current();
		device.click(button);
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the row of this list that shows this text and runs until the app settles. */
	static Activity tapRow(Device device, Activity screen, int listId, String text) {
		ListView list = (ListView) screen.findViewById(listId);
		// Every adapter position is checked, including rows scrolled out of view, because row
		// builds each view from the adapter rather than from the list's children.
		for (int i = 0; i < list.getCount(); i++) {
			if (texts(row(list, i)).contains(text)) {
				// performItemClick takes the on-screen child, whose index is the position minus
				// the first visible position; e.g. position 7 with position 5 first visible is
				// child 2. For a row off screen getChildAt returns null and null is passed as the
				// view.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				return device.settle();
			}
		}
		// The message names the text that no row showed.
		throw new AssertionError("no row " + text);
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh view, independent of what the list
		// currently shows.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Collects texts depth first, the view's own text before its children's in order; e.g. a row
	 * with a title TextView then a price TextView gives [title, price]. Views that are neither
	 * TextView nor ViewGroup add nothing.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** Whether the product list's row at this position carries the "sold" mark. */
	static boolean sold(Activity productList, int position) {
		View row = row((ListView) productList.findViewById(R.id.product_list_item_view), position);
		// A row counts as sold when its sold image holds a drawable; an empty ImageView means not
		// sold.
		return ((ImageView) row.findViewById(R.id.item_sold_image)).getDrawable() != null;
	}

	/** Shop tab → Bubbles → Bright: the product list of Sunny (25) and Blossom (50). */
	static Activity bright(Device device) {
		Activity bubbles = tapRow(device, tab(device, R.id.main_tab_button_2), R.id.store_window_list_view, "Bubbles");
		return tapRow(device, bubbles, R.id.product_inventory_window_list_view, "Bright");
	}

	@Test
	public void browseListsNestedListsPricesAndOwnedMarks() {
		Device device = new Device();
		device.signUp(name("shop"));
		Activity store = tab(device, R.id.main_tab_button_2);
		assertEquals(StoreWindow.class, store.getClass());
		assertTrue(Device.visibleTexts(device.current()).containsAll(List.of("Get free FunGold! >>", "100", "Bubbles", "Avatars", "Pranks")));
		// the last rows scroll into view above the tabs
		ListView rows = (ListView) store.findViewById(R.id.store_window_list_view);
		// Selecting the last position scrolls it into view; settle lets layout run before the
		// children are read.
		rows.setSelection(rows.getCount() - 1);
		device.settle();
		assertTrue(Device.visibleTexts(device.current()).containsAll(List.of("FunGold", "Free FunGold")));
		// The last laid-out child, which after the scroll is the list's last entry.
		View last = rows.getChildAt(rows.getChildCount() - 1);
		int[] row = new int[2], tabs = new int[2];
		last.getLocationOnScreen(row);
		device.current().findViewById(R.id.main_tab_button_1).getLocationOnScreen(tabs);
		// Compares in screen coordinates: the row's top y plus its height must not pass the tab
		// bar's top y; e.g. a row at y 700 with height 80 passes when the tabs start at 780.
		assertTrue(row[1] + last.getHeight() <= tabs[1]);

		Activity bubbles = tapRow(device, store, R.id.store_window_list_view, "Bubbles");
		assertEquals(ProductInventoryWindow.class, bubbles.getClass());
		assertTrue(Device.visibleTexts(bubbles).containsAll(List.of("Bubbles", "Classic", "Bright")));
		Activity bright = tapRow(device, bubbles, R.id.product_inventory_window_list_view, "Bright");
		assertEquals(ProductListWindow.class, bright.getClass());
		assertTrue(Device.visibleTexts(bright).containsAll(List.of("Bright", "Sunny", "A bright yellow bubble", "25", "Blossom", "50")));
		assertFalse(sold(bright, 0));
		// device.back returns the activity now in front, so leaving the product list lands on the
		// Bubbles inventory.
		assertEquals(bubbles, device.back());
		Activity classic = tapRow(device, bubbles, R.id.product_inventory_window_list_view, "Classic");
		// For a new member the first Classic product already carries the sold mark.
		assertTrue(sold(classic, 0));
		device.back();
		// The second back leaves the nested store windows and returns to the main tab group.
		assertEquals(MainActivityGroup.class, device.back().getClass());

		Activity avatars = tapRow(device, store, R.id.store_window_list_view, "Avatars");
		// Avatars opens a product list directly, without the inventory level that Bubbles has.
		assertEquals(ProductListWindow.class, avatars.getClass());
		assertTrue(Device.visibleTexts(avatars).containsAll(List.of("Smiley", "Cat", "20", "Robot", "40")));
	}

	@Test
	public void promoBannerBuysItsProductOnce() {
		Device device = new Device();
		String name = name("promo");
		device.signUp(name);
		Activity store = tab(device, R.id.main_tab_button_2);
		ImageView banner = (ImageView) store.findViewById(R.id.store_offer_banner_image_view);
		assertNotNull(banner.getDrawable());
		Device.tap(banner);
		// Device.tap does not settle by itself; this call runs the app until the order window is
		// up.
		Activity order = device.settle();
		assertEquals(PurchaseOrderWindow.class, order.getClass());
		assertTrue(Device.visibleTexts(order).contains("Buy for 50 FunGold"));
		device.click(R.id.purchase_coins_button);
		assertEquals("It's yours!", ShadowToast.getTextOfLatestToast());
		// The 100 FunGold shown on the fresh member's store less the 50 price leaves 50, both on
		// screen and on the server.
		assertTrue(Device.visibleTexts(device.current()).contains("50"));
		State.User me = Device.startServer().userByName(name);
		assertEquals(50, me.mBalance);
		assertTrue(me.mOwned.contains("65"));

		// A second tap gives a popup instead of an order, and the unchanged balance shows nothing
		// was charged.
		Device.tap(banner);
		Activity popup = device.settle();
		assertTrue(Device.visibleTexts(popup).contains("You already own this item."));
		assertEquals(50, me.mBalance);
	}

	@Test
	public void promoBannerWithTooLittleFunGold() {
		Device device = new Device();
		// signIn sets the balance to 20 on the server, below the banner product's price of 50.
		signIn(device, name("short"), 20);
		Device.tap(tab(device, R.id.main_tab_button_2).findViewById(R.id.store_offer_banner_image_view));
		device.settle();
		// The refusal only appears after tapping the buy button, as a popup activity.
		Activity popup = device.click(R.id.purchase_coins_button);
		assertTrue(Device.visibleTexts(popup).contains("You do not have enough FunGold to buy this item."));
	}
}
