/*
 * Signs up, reads the chat tab's lobby list and taps one row of each kind. It checks that Find
 * Users opens the user search, a category opens an inbox listing its rooms and games, a room opens
 * a chat window titled with its name, and a game row opens a game window with its room and game
 * ids in the intent.
 */
package com.mivanex.funchat.android;

import static com.mivanex.funchat.android.ChatRoomTest.name;
import static com.mivanex.funchat.android.ChatRoomTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The chat tab's lobby: Find Users, categories, chat rooms and room games. */
@RunWith(DeviceRunner.class)
public class LobbyTest {
	@Test
	public void lobbyListsAndOpensEachKindOfRow() {
		Device device = new Device();
		Activity group = device.signUp(name("amy"));
		Activity tab = ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
		assertEquals(PublicInboxWindow.class, tab.getClass());
		ListView list = (ListView) tab.findViewById(R.id.public_inbox_list_view);
		List<String> names = new ArrayList<String>();
		// Each row view is built from the adapter directly, so rows that are off screen are read
		// too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.public_inbox_window_item_name)).getText().toString());
		}
		// Only the first six rows are fixed; more may follow them.
		assertEquals(Arrays.asList("Find Users!", "Game Rooms", "Lobby", "Music", "Sports", "Eye Lotto"), names.subList(0, 6));

		tapRow(device, list, 0);
		assertEquals(UserSearchWindow.class, device.current().getClass());
		device.back();

		tapRow(device, list, 1);
		Activity category = device.current();
		assertEquals(InboxWindow.class, category.getClass());
		assertTrue(Device.visibleTexts(category).containsAll(Arrays.asList("Game Rooms", "Eye Lotto", "Snap Race")));
		device.back();

		tapRow(device, list, 3);
		Activity room = device.current();
		assertEquals(ChatWindow.class, room.getClass());
		assertEquals("Music", ((TextView) room.findViewById(R.id.window_header)).getText().toString());
		// Back from the room returns to the tab group itself, not to a separate lobby screen.
		assertEquals(group, device.back());

		tapRow(device, list, 5);
		Activity game = device.current();
		assertEquals(GameWindow.class, game.getClass());
		assertEquals("601", game.getIntent().getStringExtra("roomID"));
		assertEquals("g1", game.getIntent().getStringExtra("gameID"));
	}
}
