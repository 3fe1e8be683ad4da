/*
 * Covers user search, another member's profile and its actions, and the block and unblock
 * confirmations. Each test signs up fresh users through HomeTest.signUpAfter with a suffix built
 * from System.nanoTime, so searches match only that test's names. search opens the search window
 * from the Chat tab's first row and submits text; a profile is opened by tapping the first result.
 * Server-side User objects are edited inside synchronized blocks on the state before the app shows
 * them, and read back afterwards to check what the app's actions changed.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.mivanex.funchat.android.utils.AlertPopup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Searching users, another user's profile and its actions, blocking and unblocking. */
@RunWith(DeviceRunner.class)
public class UserProfileTest {
	/** From the Chat tab's "Find Users!" row, searches for the text; returns the search window. */
	static Activity search(Device d, String text) {
		// HomeTest.row taps position 0 of the inbox list, after which the search window is
		// current.
		HomeTest.row(d, (AdapterView<?>) HomeTest.tab(d.current()).findViewById(R.id.public_inbox_list_view), 0);
		Activity search = d.current();
		((EditText) search.findViewById(R.id.user_search_text)).setText(text);
		// The window is returned so a test can type new text and search again without reopening
		// it.
		d.click(R.id.user_search_window_search_image);
		return search;
	}

	@Test
	public void searchNeedsThreeLettersAndSaysWhenNoneFound() {
		String p = "seek" + System.nanoTime() % 1000000;
		Device d = new Device();
		HomeTest.signUpAfter(d, "my" + p, p + "a", p + "b");
		// " se " has two letters once trimmed, below the three-letter minimum, so an AlertPopup
		// comes up instead of results.
		Activity search = search(d, " se ");
		assertEquals(AlertPopup.class, d.current().getClass());
		assertTrue(Device.visibleTexts(d.current()).contains("Please provide at least 3 letters."));
		// back closes the popup, leaving the search window and its text field for the next tries.
		d.back();

		((EditText) search.findViewById(R.id.user_search_text)).setText("zq" + p);
		d.click(R.id.user_search_window_search_image);
		assertEquals(View.VISIBLE, search.findViewById(R.id.user_search_empty).getVisibility());

		((EditText) search.findViewById(R.id.user_search_text)).setText(p);
		d.click(R.id.user_search_window_search_image);
		assertEquals(View.GONE, search.findViewById(R.id.user_search_empty).getVisibility());
		// Searching p also returns "my" + p, where p is not a prefix, so a name matches when it
		// contains the text anywhere; the order is as asserted.
		assertEquals(Arrays.asList(p, p + "a", p + "b", "my" + p), Device.visibleTexts(search));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profileShowsTheBubbleItsUserWears() {
		String p = "sunny" + System.nanoTime() % 1000000;
		Device d = new Device();
		HomeTest.signUpAfter(d, "my" + p, p);
		synchronized (Device.startServer()) {
			// The worn bubble is set on the server before the profile opens, so the profile's
			// bubble view carries drawable bubble_63.
			Device.startServer().userByName(p).mBubble = "63";
		}
		Activity profile = HomeTest.row(d, (AdapterView<?>) search(d, p).findViewById(R.id.user_search_list_view), 0);
		assertEquals(HomeTest.middle(profile.getResources().getDrawable(R.drawable.bubble_63)), HomeTest.middle(profile.findViewById(R.id.user_window_bubble).getBackground()));
		// Tapping the other user's bubble leads to its purchase offer, priced at 25.
		assertTrue(Device.visibleTexts(d.click(R.id.user_window_bubble)).contains("Buy for 25 FunGold"));
	}

	@Test
	public void profileShowsTheUserAndLeadsToItsActions() {
		String p = "view" + System.nanoTime() % 1000000;
		Device d = new Device();
		HomeTest.signUpAfter(d, "my" + p, p);
		synchronized (Device.startServer()) {
			// Post count and favourite game are set on the server first, then read back from the
			// profile's texts.
			Device.startServer().userByName(p).mPosts = 4;
			Device.startServer().userByName(p).mFavGame = "Snap Race";
		}
		Activity search = search(d, p);
		Activity profile = HomeTest.row(d, (AdapterView<?>) search.findViewById(R.id.user_search_list_view), 0);
		assertEquals(p, HomeTest.text(profile, R.id.user_window_user_name_text));
		// The bubble view's text carries a second line beginning "Member Since ".
		assertTrue(HomeTest.text(profile, R.id.user_window_bubble).contains("\nMember Since "));
		assertEquals("4", HomeTest.text(profile, R.id.home_window_activity_post_num_text));
		assertEquals("Snap Race", HomeTest.text(profile, R.id.home_window_activity_favoritegames_num_text));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.user_window_buttons_layout).getVisibility());

		assertTrue(Device.visibleTexts(d.click(R.id.user_window_bubble)).contains("You already own this item."));
		d.back();
		// The gift button opens the store with the profile's user held as ApplicationClass's
		// mUser, checked by name next.
		assertEquals(StoreWindow.class, d.click(R.id.profile_gift_button).getClass());
		assertEquals(p, ApplicationClass.getInstance().mUser.mName);
		d.back();
		Activity pranks = d.click(R.id.profile_prank_button);
		assertEquals(ProductListWindow.class, pranks.getClass());
		assertTrue(Device.visibleTexts(pranks).contains("Burp"));
		d.back();
		// The chat button opens the compose window with this user as its single recipient.
		Activity compose = d.click(R.id.profile_chat_button);
		assertEquals(ComposeWindow.class, compose.getClass());
		assertTrue(Device.visibleTexts(compose).contains("Recipients (1)"));
		assertEquals(p, ApplicationClass.getInstance().mRecipientList.getRecipient(0).mName);
	}

	@Test
	public void blockAndUnblockAfterConfirming() {
		String p = "pest" + System.nanoTime() % 1000000;
		Device d = new Device();
		HomeTest.signUpAfter(d, "my" + p, p);
		// The server's own User objects; the later checks read their fields directly as the app's
		// actions change them.
		chatserver.State.User me = Device.startServer().userByName("my" + p), other = Device.startServer().userByName(p);
		Activity search = search(d, p);
		Activity profile = HomeTest.row(d, (AdapterView<?>) search.findViewById(R.id.user_search_list_view), 0);

		// Answering with the negative button leaves the blocked set empty; only the positive
		// answer blocks.
		answer(d, R.id.profile_block_button, "Block User", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(me.mBlocked.isEmpty());
		answer(d, R.id.profile_block_button, "Block User", DialogInterface.BUTTON_POSITIVE);
		// toArray lets the set's contents be compared as a list: exactly the other user's id.
		assertEquals(Arrays.asList(other.mId), Arrays.asList(me.mBlocked.toArray()));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.user_window_Blocked_image).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_unblock_button).getVisibility());
		// The profile's actions do nothing while the user is blocked.
		d.click(R.id.profile_friend_button);
		d.click(R.id.profile_gift_button);
		assertTrue(me.mFriends.isEmpty());
		assertEquals(UserWindow.class, d.current().getClass());

		answer(d, R.id.profile_unblock_button, "Unblock User", DialogInterface.BUTTON_POSITIVE);
		assertTrue(me.mBlocked.isEmpty());
		// After unblocking the mark becomes INVISIBLE, not GONE, and the block button is shown
		// again.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.user_window_Blocked_image).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_block_button).getVisibility());
	}

	/** Taps the button, checks the confirmation's title and answers it. */
	private static void answer(Device d, int button, String title, int answer) {
		d.click(button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		// The message ends with a question built from the title's first word in lower case; e.g.
		// "Block User" gives "Are you sure you want to block them?".
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Are you sure you want to " + title.split(" ")[0].toLowerCase() + " them?"));
		dialog.getButton(answer).performClick();
		// settle runs the app so the action and the screen update finish before the caller's
		// checks.
		d.settle();
	}
}
