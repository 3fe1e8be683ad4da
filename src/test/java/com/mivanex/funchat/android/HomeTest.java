/*
 * Tests the Home tab against the local chat server. The static helpers reach the tab group's
 * current activity, tap views and list rows, read texts and sample a bitmap's middle pixel. Tests
 * write user fields straight into the server's State under its lock before the app reads them.
 * They cover the home stats, choosing a default bubble, buying and setting an avatar, and the
 * windows the goodies list opens. signUpAfter signs other users up first, on devices that quit and
 * clear the stored subscriber id.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Home, changing the avatar (one more from the store), goodies. */
@RunWith(DeviceRunner.class)
public class HomeTest {
	/** The activity that the tab group shows. */
	static Activity tab(Activity group) {
		// A tab's views live in its own embedded activity, so callers search that activity and not
		// the group.
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the view with this id on the given activity (a tab's views are not found through the group). */
	static Activity tap(Device d, Activity a, int id) {
		Device.tap(a.findViewById(id));
		return d.settle();
	}

	/** Taps row pos of a list or grid. */
	static Activity row(Device d, AdapterView<?> list, int pos) {
		// getChildAt takes an on-screen index, so the adapter position is offset by the first
		// visible one. For example, position 5 with position 3 at the top is child 2, so the row
		// must be laid out.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		return d.settle();
	}

	static Activity home(Device d) {
		d.click(R.id.main_tab_button_1);
		// After the first tab button is clicked the tab group is current, and its embedded
		// activity is returned.
		return tab(d.current());
	}

	/** The colour in the middle of a bitmap drawable, as the screen shows it. */
	static int middle(Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// Integer halving picks the centre pixel; for example, a 9×9 bitmap gives (4, 4).
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Signs the other users up first, each on its own device start that then forgets its session
	 * (as a new install would), then the acting user; returns the acting user's screen.
	 */
	static Activity signUpAfter(Device d, String name, String... others) {
		for (String other : others) {
			Device first = new Device();
			first.signUp(other);
			// Quitting and clearing the subscriber id keeps the next Device from resuming as this
			// user.
			first.quit();
			ApplicationClass.getInstance().clearSubscriberID();
		}
		return d.signUp(name);
	}

	@Test
	public void homeShowsTheUsersStatsFromTheServer() {
		Device d = new Device();
		// nanoTime mod 1,000,000 appends up to six digits, so names differ between tests that
		// share one server.
		String me = "home" + System.nanoTime() % 1000000;
		d.signUp(me);
		chatserver.State s = Device.startServer();
		// Both writes are made while holding the state's lock, as the other helpers here do when
		// they touch the state.
		synchronized (s) {
			s.userByName(me).mPosts = 7;
			s.userByName(me).mWins = 2;
		}
		Activity home = home(d);
		assertEquals(HomeWindow.class, home.getClass());
		assertEquals(me, text(home, R.id.home_scoreboard_user_name_text));
		assertEquals("100", text(home, R.id.home_coin_balance_text));
		assertEquals("0", text(home, R.id.home_friends_text));
		assertEquals("2", text(home, R.id.home_goodies_text));
		assertEquals("7", text(home, R.id.home_window_activity_post_num_text));
		assertEquals("2", text(home, R.id.home_window_activity_gamewon_num_text));
		String bubble = text(home, R.id.home_window_bubble);
		// The bubble text starts with the gender and holds a "Member Since" line on a new line.
		assertTrue(bubble, bubble.startsWith("Female ") && bubble.contains("\nMember Since "));
		assertEquals(MyBubblesWindow.class, tap(d, home, R.id.home_window_bubble).getClass());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bubblePickedInTheBubbleBoxBecomesTheDefault() {
		Device d = new Device();
		String me = "pick" + System.nanoTime() % 1000000;
		d.signUp(me);
		synchronized (Device.startServer()) {
			Device.startServer().userByName(me).mOwned.add("63");
		}
		// The app is relaunched after the server-side change, so it sees the added bubble.
		d.launch();
		Activity home = home(d);
		// Picking row 1 of the bubble grid returns to the same home tab activity, which is checked
		// next.
		row(d, (AdapterView<?>) tap(d, home, R.id.home_window_bubble).findViewById(R.id.mybubble_window_Grid), 1);
		assertEquals(home, tab(d.current()));
		assertEquals("63", LaunchTest.prefs().getString("prefs_default_bubble", ""));
		// Two drawables loaded from one resource are distinct objects, so their centre pixels are
		// compared instead.
		assertEquals(middle(home.getResources().getDrawable(R.drawable.bubble_63)), middle(home.findViewById(R.id.home_window_bubble).getBackground()));
	}

	@Test
	public void changeAvatarToOneBoughtInTheStore() {
		Device d = new Device();
		String me = "avatar" + System.nanoTime() % 1000000;
		d.signUp(me);
		chatserver.State s = Device.startServer();
		Activity avatars = tap(d, home(d), R.id.home_window_avatar);
		// A new user's avatar grid holds a single avatar.
		assertEquals(1, ((AdapterView<?>) avatars.findViewById(R.id.myavatars_window_Grid)).getCount());
		// "+" opens the store's avatar list in the tab group, seen on going back.
		d.click(R.id.myavatars_window_plus_button);
		// The "+" button places the store's avatar list in the tab group behind the current
		// screen, so it is found after going back, not as the current activity.
		Activity list = tab(d.back());
		assertEquals(ProductListWindow.class, list.getClass());
		row(d, (AdapterView<?>) list.findViewById(R.id.product_list_item_view), 1);
		d.click(R.id.purchase_coins_button);
		assertTrue(s.userByName(me).mOwned.contains("202"));
		// A new user starts with 100, as the home test shows, so this avatar cost 100 − 80 = 20.
		assertEquals(80, s.userByName(me).mBalance);

		avatars = tap(d, home(d), R.id.home_window_avatar);
		AdapterView<?> grid = (AdapterView<?>) avatars.findViewById(R.id.myavatars_window_Grid);
		// subList(1, 3) skips the first visible text, leaving the two avatar names in grid order.
		// The bought Cat comes before the default Smiley, so grid row 0 below is the bought one.
		assertEquals(Arrays.asList("Cat", "Smiley"), Device.visibleTexts(avatars).subList(1, 3));
		// a refusal from the server sets nothing
		s.userByName(me).mOwned.remove("202");
		row(d, grid, 0);
		assertEquals("Unable to set avatar", ShadowToast.getTextOfLatestToast());
		assertNotEquals("202", ApplicationClass.mSubscriber.mAvatarID);
		// Once ownership is restored, the same row succeeds, and both the server and the app
		// record avatar 202.
		s.userByName(me).mOwned.add("202");
		row(d, grid, 0);
		assertEquals("Avatar set", ShadowToast.getTextOfLatestToast());
		assertEquals("202", s.userByName(me).mAvatarId);
		assertEquals("202", ApplicationClass.mSubscriber.mAvatarID);
	}

	@Test
	public void goodiesListsOpenTheWindowOfTheirKind() {
		Device d = new Device();
		d.signUp("goods" + System.nanoTime() % 1000000);
		Activity goodies = tap(d, home(d), R.id.home_goodies_layout);
		List<String> texts = Device.visibleTexts(goodies);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("My Bubbles", "My Avatars", "My Pranks", "My Photos")));
		AdapterView<?> list = (AdapterView<?>) goodies.findViewById(R.id.goodies_list_view);
		// Rows are visited as 1 avatars, 0 bubbles, 3 photos and 2 pranks; each window is checked
		// and then left with back.
		assertEquals(ChangeAvatarWindow.class, row(d, list, 1).getClass());
		assertTrue(Device.visibleTexts(d.current()).contains("Smiley"));
		d.back();
		assertEquals(MyBubblesWindow.class, row(d, list, 0).getClass());
		assertTrue(Device.visibleTexts(d.current()).contains("Classic"));
		d.back();
		assertEquals(PhotoBinWindow.class, row(d, list, 3).getClass());
		// A new user has no photos, so the photo grid is empty.
		assertEquals(0, ((AdapterView<?>) d.current().findViewById(R.id.my_photoes_window_grid)).getCount());
		d.back();
		// My Pranks has no window of its own.
		assertEquals(GoodiesWindow.class, row(d, list, 2).getClass());
	}
}
