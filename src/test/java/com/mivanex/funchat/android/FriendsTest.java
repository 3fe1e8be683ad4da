/*
 * Tests that drive the friend screens through a Device against the run's single shared server. One
 * builds two friendships through the user search, then checks the home count, the friends list and
 * a friend's profile. The other toggles one friendship from a profile, checking each time the
 * toast, the checkmark, the server's user records and the app's cached subscriber, and also a
 * refused request.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Friends and a friend's profile; adding and removing a friend. */
@RunWith(DeviceRunner.class)
public class FriendsTest {
	@Test
	public void friendsListOpensAFriendsProfile() {
		// A suffix from 0 to 999999 keeps the names distinct on the server, whose state lasts the
		// whole run.
		String p = "pal" + System.nanoTime() % 1000000;
		Device d = new Device();
		HomeTest.signUpAfter(d, "my" + p, p + "ann", p + "ben");
		Activity friends = HomeTest.tap(d, HomeTest.home(d), R.id.home_friends_layout);
		// A new user's friends screen shows only the empty-list text.
		assertEquals(Arrays.asList("No friends yet"), Device.visibleTexts(friends));
		d.back();
		d.click(R.id.main_tab_button_3);
		Activity search = UserProfileTest.search(d, p);
		// Each pass opens search result i, befriends that user and goes back to the results.
		for (int i = 0; i < 2; i++) {
			HomeTest.row(d, (AdapterView<?>) search.findViewById(R.id.user_search_list_view), i);
			d.click(R.id.profile_friend_button);
			d.back();
		}
		d.back();
		Activity home = HomeTest.home(d);
		assertEquals("2", HomeTest.text(home, R.id.home_friends_text));
		friends = HomeTest.tap(d, home, R.id.home_friends_layout);
		assertEquals(Arrays.asList(p + "ann", p + "ben"), Device.visibleTexts(friends));
		// Row 1 is ben, following the order that the list shows.
		Activity profile = HomeTest.row(d, (AdapterView<?>) friends.findViewById(R.id.friend_list_view), 1);
		assertEquals(UserWindow.class, profile.getClass());
		assertEquals(p + "ben", HomeTest.text(profile, R.id.user_window_user_name_text));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_friend_checkmark_image).getVisibility());
	}

	@Test
	public void friendMeAddsThenRemoves() {
		String p = "bud" + System.nanoTime() % 1000000;
		Device d = new Device();
		HomeTest.signUpAfter(d, "my" + p, p);
		chatserver.State s = Device.startServer();
		chatserver.State.User me = s.userByName("my" + p), other = s.userByName(p);
		Activity search = UserProfileTest.search(d, p);
		Activity profile = HomeTest.row(d, (AdapterView<?>) search.findViewById(R.id.user_search_list_view), 0);
		View check = profile.findViewById(R.id.profile_friend_checkmark_image);
		assertEquals(View.GONE, check.getVisibility());

		// a refusal from the server adds no friend
		Map<String, chatserver.State.User> sessions = new HashMap<>(s.mSids);
		s.mSids.clear();
		d.click(R.id.profile_friend_button);
		assertEquals("Unable to add friend", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, check.getVisibility());
		s.mSids.putAll(sessions);

		d.click(R.id.profile_friend_button);
		assertEquals("Friend added.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, check.getVisibility());
		assertTrue(me.mFriends.contains(other.mId));
		// Adding a friend raises the other user's follower count, and removing the friend lowers
		// it again.
		assertEquals(1, other.mFollowers);
		assertEquals(1, ApplicationClass.mSubscriber.mFriends.size());

		d.click(R.id.profile_friend_button);
		assertEquals("Friend removed.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, check.getVisibility());
		assertTrue(me.mFriends.isEmpty());
		assertEquals(0, other.mFollowers);
		assertEquals(0, ApplicationClass.mSubscriber.mFriends.size());
	}
}
