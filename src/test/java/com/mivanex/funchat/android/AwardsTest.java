/*
 * Runs the app on a simulated device to check the award screens and the notification that a push
 * brings. The first test signs up a new user, opens the home window's award grid, opens one owned
 * award, then opens the full catalogue and checks which entries carry a checkmark. The second test
 * broadcasts pushes built by push() through the signed-up activity. It checks the notification
 * activity that starts, the Award it carries, the subscriber's balance and the mShowingAchievement
 * flag afterwards. Each test makes its own Device and a user name with a nanoTime suffix.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.mivanex.funchat.android.achievements.Award;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The award catalogue, one award, and the achievement notification that a push brings. */
@RunWith(DeviceRunner.class)
@Config(qualifiers = "h640dp")	// room for the home window's award grid
public class AwardsTest {
	@Test
	public void catalogueMarksOwnedAwardsAndOpensOne() {
		Device d = new Device();
		// The suffix is nanoTime modulo one million, so it has at most six digits: 1234567890123 %
		// 1000000 = 890123 gives "award890123".
		d.signUp("award" + System.nanoTime() % 1000000);
		Activity home = HomeTest.home(d);
		HomeTest.tap(d, home, R.id.home_window_achievement_deselected);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));	// a frame lays the grid out
		GridView mine = (GridView) home.findViewById(R.id.home_window_achievement_Grid);
		// A new user's grid has two cells. Index 1 opens the "Welcome" award, and index 0 holds
		// the "more" image that opens the catalogue.
		assertEquals(2, mine.getCount());
		// Tapping the item layout, not the cell, opens the award window, whose visible texts are
		// the award's name and description.
		Device.tap(mine.getChildAt(1).findViewById(R.id.myachievements_window_item_linearlayout));
		assertEquals(Arrays.asList("Welcome", "Joined the chat"), Device.visibleTexts(d.settle()));
		// Going back leaves the home window and this grid showing, so its children can be tapped
		// again.
		d.back();

		Device.tap(mine.getChildAt(0).findViewById(R.id.myachievements_window_more_item_image));
		d.settle();
		// A second idle lets the chooser's grid lay out its cells before getChildAt reads them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Activity chooser = d.current();
		assertEquals(Arrays.asList("Welcome", "Chatterbox", "Winner"), Device.visibleTexts(chooser));
		GridView all = (GridView) chooser.findViewById(R.id.award_chooser_window_grid);
		for (int i = 0; i < 3; i++) {
			// Only the first of the three catalogue entries, "Welcome", may show its checkmark;
			// the other two must not.
			assertEquals(i == 0, all.getChildAt(i).findViewById(R.id.award_chooser_window_item_checkmark_image).getVisibility() == View.VISIBLE);
		}
		// The third entry, "Winner", has no checkmark, yet tapping it still opens AwardWindow with
		// its name and description.
		Device.tap(all.getChildAt(2).findViewById(R.id.award_chooser_window_item_frame));
		Activity award = d.settle();
		assertEquals(AwardWindow.class, award.getClass());
		assertEquals(Arrays.asList("Winner", "Won a game"), Device.visibleTexts(award));
	}

	@Test
	public void achievementPushShowsTheAwardThenCloses() {
		Device d = new Device();
		// Both pushes are broadcast through the activity that signUp returns.
		Activity group = d.signUp("notify" + System.nanoTime() % 1000000);
		// With coins: the balance in the push becomes the user's, and the coin slide closes it.
		group.sendBroadcast(push("aw3", "Winner", "Won a game", "125"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(AchievementNotification.class.getName(), shown.getComponent().getClassName());
		Award award = (Award) shown.getSerializableExtra("com.mivanex.funchat.android.extra_serialized_award");
		// The push carried the balance as the string "125", but the Award holds it as the number
		// 125.
		assertEquals(Arrays.asList("Winner", "Won a game", 125), Arrays.asList(award.getName(), award.getDescription(), award.getBalance()));
		// Settling back on MainActivityGroup shows that the notification has closed itself.
		assertEquals(MainActivityGroup.class, d.settle().getClass());
		assertEquals("125", ApplicationClass.mSubscriber.mBalance.mTotalFormatted);
		assertFalse(ApplicationClass.mShowingAchievement);

		// Without coins the award slide alone runs, and its end closes the notification.
		group.sendBroadcast(push("aw2", "Chatterbox", "Posted 10 messages", ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AchievementNotification.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivityGroup.class, d.settle().getClass());
		// The second push has an empty BAL, so the total formatted balance stays "125" from the
		// first push.
		assertEquals("125", ApplicationClass.mSubscriber.mBalance.mTotalFormatted);
		assertFalse(ApplicationClass.mShowingAchievement);
	}

	/**
	 * Builds a C2DM receive intent for the app's package, with the extras that the tests vary:
	 * award id, title, text and balance. TYPE, ICON and SOUND are fixed strings.
	 */
	private static Intent push(String id, String name, String desc, String balance) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory("com.mivanex.funchat.android");
		push.putExtra("TYPE", "5");
		push.putExtra("AID", id);
		push.putExtra("TITLE", name);
		push.putExtra("TEXT", desc);
		push.putExtra("ICON", "0");
		push.putExtra("SOUND", "coinaward.wav");
		push.putExtra("BAL", balance);
		return push;
	}
}
