/*
 * Exercises play-to-win games end to end against the local chat server: the game lobby's chat,
 * tier choice, stake payment and payout, the in-game web page bridge, the slot quick actions
 * (message, whisper, friend, mute), and balance checks before play and challenge. Other players
 * are Peer objects, raw socket clients that sign up on the server state and send lines in the
 * app's protocol. The game page is a Page that drives the WebView's JavaScript bridge and reads
 * the scripts captured by the PageHost shadow. Because sockets and server threads run in the
 * background, tests wait with until and the await methods rather than a single settle. After each
 * test, the device's windows leave their rooms and all peer sockets close.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import chatserver.State;

@RunWith(DeviceRunner.class)
@Config(shadows = PlayToWinTest.PageHost.class)
public class PlayToWinTest {
	/**
	 * One device per test instance; tearDown uses it to leave the rooms its windows joined.
	 */
	private final Device device = new Device();

	@After
	public void tearDown() throws Exception {
		leave(device);
	}

	@Test
	public void playToWinGameFromPlayInbox() throws Exception {
		State state = Device.startServer();
		Activity group = device.signUp("pw" + System.nanoTime() % 1000000);
		State.User me = state.userByName(ApplicationClass.mSubscriber.mUserName);
		Activity lobby = openGame(device, group, 0);
		// The peer joins room 601, the room the first game's lobby uses, so its chat line reaches
		// this lobby.
		Peer peer = new Peer(state, "601");
		peer.send("message=message&room=601&text=hello+lobby&bubble=61");
		until(device, () -> Device.visibleTexts(lobby).contains("hello lobby"));
		// a long press on the line offers to report its sender
		ListView chat = (ListView) lobby.findViewById(R.id.game_chat_list);
		View hello = null;
		// Keeps the last row whose text is the peer's line; rows without a text view are skipped.
		for (int i = 0; i < chat.getChildCount(); i++) {
			TextView text = (TextView) chat.getChildAt(i).findViewById(R.id.text);
			hello = text != null && text.getText().toString().equals("hello lobby") ? chat.getChildAt(i) : hello;
		}
		hello.performLongClick();
		assertEquals(peer.user.mName, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((TextView) lobby.findViewById(R.id.game_window_message_text_portrait)).setText("hi peer");
		device.click(R.id.send_button);
		// The peer's raw line is expected to quote the text as text="hi peer".
		peer.await("text=\"hi peer\"");

		device.click(R.id.play_button);
		ShadowAlertDialog tiers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 picks the 10 FunGold tier.
		assertArrayEquals(new CharSequence[] {"Free", "10 FunGold", "50 FunGold"}, tiers.getItems());
		tiers.clickOnItem(1);
		Activity game = device.settle();
		assertTrue(Device.visibleTexts(game).contains("10 FunGold to play!"));
		Page page = new Page(device, (WebView) game.findViewById(R.id.web_view));
		// The rival joins the game room the app entered, read from the app's current game info.
		Peer rival = new Peer(state, ApplicationClass.mGameInfo.mRoomID);
		rival.send("message=ready");
		// the game's polling keeps the main looper busy, so no click settles before the countdown ends
		game.findViewById(R.id.game_window_play_button).performClick();
		until(device, () -> Device.visibleTexts(game).contains("Game is starting!"));
		until(device, () -> Device.visibleTexts(game).contains("Game in progress..."));
		// Both players pay the 10 FunGold stake when the game starts, leaving each at 90, both on
		// screen and on the server.
		assertEquals("90", ((TextView) game.findViewById(R.id.game_window_coin_balance_text)).getText().toString());
		assertEquals(90, me.mBalance);
		assertEquals(90, rival.user.mBalance);
		// The page must receive the start notice before it sends actions.
		page.await("\"id\":\"_start_\"");

		// An action from the page reaches the rival as JSON, and the rival's action reaches the
		// page as a script.
		page.send("message=action&pick=3");
		rival.await("\"pick\":\"3\"");
		rival.send("message=action&pick=5");
		page.await("\"pick\":\"5\"");
		page.send("message=gameover&score=7&winner=" + me.mId);
		until(device, () -> Device.visibleTexts(game).contains("Play again"));
		assertTrue(Device.visibleTexts(game).contains("Score: 7"));
		// The winner ends at 110, which is 90 plus the 20 staked in all, while the rival stays at
		// 90.
		assertEquals(110, me.mBalance);
		assertEquals(90, rival.user.mBalance);
		assertEquals(1, me.mWins);
	}

	@Test
	public void gameSlotActions() throws Exception {
		State state = Device.startServer();
		Activity group = device.signUp("gs" + System.nanoTime() % 1000000);
		State.User me = state.userByName(ApplicationClass.mSubscriber.mUserName);
		// Row 1 opens the second game, whose help page lives under games/g2.
		openGame(device, group, 1);
		device.click(R.id.play_button);
		// Item 0 is the free tier, so no balance is needed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity game = device.settle();
		device.click(R.id.game_window_help_button);
		assertEquals(WebHelpWindow.class, device.current().getClass());
		assertTrue(shadowOf((WebView) device.current().findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("games/g2/help/index.html"));
		assertSame(game, device.back());
		Peer peer = new Peer(state, ApplicationClass.mGameInfo.mRoomID);
		ViewGroup slots = (ViewGroup) game.findViewById(R.id.game_window_game_slot_controller);
		// Waits until a second slot shows next to the first one; slot 1 is the peer's, as the
		// whisper title below shows.
		until(device, () -> slots.getChildCount() == 2);

		Device.tap(slots.getChildAt(0));
		device.settle();
		say("Send a message to everyone:", "hello all");
		// A message to everyone reaches the peer without the whisper flag, while a whisper through
		// slot 1 carries whisper="true".
		assertFalse(peer.await("hello all").contains("whisper"));
		slotAction(slots.getChildAt(1), 0);
		say("Send a message to " + peer.user.mName, "psst");
		assertTrue(peer.await("psst").contains("whisper=\"true\""));

		// The friend action toggles: the first tap adds the peer to this user's friends, and the
		// second removes them.
		slotAction(slots.getChildAt(1), 1);
		assertEquals("Friend added", ShadowToast.getTextOfLatestToast());
		assertTrue(me.mFriends.contains(peer.user.mId));
		slotAction(slots.getChildAt(1), 1);
		assertEquals("Friend removed", ShadowToast.getTextOfLatestToast());
		assertFalse(me.mFriends.contains(peer.user.mId));

		slotAction(slots.getChildAt(1), 2);
		assertTrue(slots.getChildAt(1).findViewById(R.id.game_slot_mute).isShown());
		peer.send("message=message&text=muted+words&bubble=61");
		// The muted line is awaited at the peer before the mute is lifted, so it was sent while
		// the mute was on.
		peer.await("muted words");
		slotAction(slots.getChildAt(1), 2);
		peer.send("message=message&text=loud+words&bubble=61");
		Set<String> shown = new HashSet<>();
		// Collects every popup text seen while waiting; the muted line must not be among them once
		// the loud one shows.
		until(device, () -> {
			shown.add(popupText());
			return shown.contains("loud words");
		});
		assertFalse(shown.contains("muted words"));
	}

	@Test
	public void balanceIsCheckedBeforePlayAndChallenge() throws Exception {
		State state = Device.startServer();
		Activity group = device.signUp("bc" + System.nanoTime() % 1000000);
		State.User me = state.userByName(ApplicationClass.mSubscriber.mUserName);
		openGame(device, group, 0);
		// The balance is lowered to 5 while holding the lock on the state, which server threads
		// also use.
		synchronized (state) {
			me.mBalance = 5;
		}
		device.click(R.id.play_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		device.settle();
		// This first refusal comes after settling and leaves the lobby on screen.
		assertEquals("You do not have enough FunGold to play at this level.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(ChatWindowP2W.class, device.current().getClass());

		device.back();
		// After Back, a relaunch starts over from the stored sid, and the next refusal names the
		// shortfall: 10 - 5 = 5 more needed.
		group = device.launch();
		Activity lobby = openGame(device, group, 0);
		device.click(R.id.play_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("You do not have enough FunGold to play (5 more needed).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Peer peer = new Peer(state, "601");
		peer.send("message=message&room=601&text=dare+me&bubble=61");
		until(device, () -> Device.visibleTexts(lobby).contains("dare me"));
		// A challenge at tier 2 (50 FunGold) with a balance of 5 leaves 45 more needed, yet the
		// free tier still starts the game.
		ChallengeTest.challenge(device, lobby, 2);
		assertEquals("You do not have enough FunGold to play (45 more needed).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		device.click(R.id.play_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(GameWindowP2W.class, device.settle().getClass());
		assertFalse(peer.lines.toString().contains("id=\"102\""));
	}

	/** Taps the slot and then its quick action's item at this index (whisper, friend, mute). */
	private void slotAction(View slot, int item) {
		// Each tap is settled so that the quick-action popup exists before its tracks are read;
		// tracks holds the actions in the order whisper, friend, mute.
		Device.tap(slot);
		device.settle();
		ViewGroup tracks = (ViewGroup) popup().getContentView().findViewById(R.id.tracks);
		Device.tap(tracks.getChildAt(item));
		device.settle();
	}

	/** Checks the title of the message dialog shown and sends this text. */
	private void say(String title, String text) {
		// Works on the latest dialog, whose view is the EditText the message is typed into.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
	}

	static PopupWindow popup() {
		// The latest popup window shown in the application, which may be an older one that is no
		// longer showing.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The text of the message shown over a game slot, if one is showing. */
	static String popupText() {
		// Null when no popup exists, when it has closed, or when it lacks the quick-action text
		// view.
		TextView text = popup() == null || !popup().isShowing() ? null : (TextView) popup().getContentView().findViewById(R.id.game_message_quick_action_text);
		return text == null ? null : text.getText().toString();
	}

	/** The windows of the test's device leave their rooms (closing the sockets), and so do the other devices. */
	static void leave(Device device) throws Exception {
		// Calls viewWillDisappear(false) on each chat, play-to-win game or game window left on the
		// stack, which leaves its room, and then closes all peer sockets.
		for (ActivityController<? extends Activity> window : device.stack) {
			if (window.get() instanceof ChatWindowP2W) {
				((ChatWindowP2W) window.get()).viewWillDisappear(false);
			} else if (window.get() instanceof GameWindowP2W) {
				((GameWindowP2W) window.get()).viewWillDisappear(false);
			} else if (window.get() instanceof GameWindow) {
				((GameWindow) window.get()).viewWillDisappear(false);
			}
		}
		Peer.closeAll();
	}

	/** Opens the play inbox's game at this row: its lobby (ChatWindowP2W). */
	static Activity openGame(Device device, Activity group, int row) {
		device.click(R.id.main_tab_button_4);
		ListView list = (ListView) ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity().findViewById(R.id.list_view);
		// Clicks the row's child view, passing the row as both position and id; the row must be on
		// screen for getChildAt to find it.
		list.performItemClick(list.getChildAt(row), row, row);
		return device.settle();
	}

	/** Runs the app until the condition holds (at most 15 s). */
	static void until(Device device, BooleanSupplier condition) {
		// Uses a 15 s wall-clock deadline; after each failed check it settles the device briefly
		// and tries again.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			device.settle(100);
		}
	}

	/** The device's WebView, which keeps every script the app runs in the page. */
	@Implements(WebView.class)
	public static class PageHost extends ShadowWebView {
		final List<String> scripts = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			// Keeps only javascript: URLs, with \" turned into ", so that awaits can match plain
			// JSON such as "pick":"3".
			if (url.startsWith("javascript:")) {
				scripts.add(url.replace("\\\"", "\""));
			}
		}
	}

	/** The game page: finishes loading, sends lines through the window's bridge, reads what the app passes it. */
	static class Page {
		final Device device;
		final PageHost host;

		Page(Device device, WebView web) {
			this.device = device;
			host = Shadow.extract(web);
			// Fires onPageFinished by hand so that the app acts as if the game page had loaded.
			host.getWebViewClient().onPageFinished(web, host.getLastLoadedUrl());
		}

		void send(String line) {
			// Calls the object the app registered as "android", as page script would, then settles
			// so the app handles the line.
			ReflectionHelpers.callInstanceMethod(host.getJavascriptInterface("android"), "sendMessageToAndroid", ClassParameter.from(String.class, line));
			device.settle();
		}

		String await(String part) {
			until(device, () -> host.scripts.stream().anyMatch(s -> s.contains(part)));
			// Returns the first matching script, even if a later one matches too.
			return host.scripts.stream().filter(s -> s.contains(part)).findFirst().get();
		}
	}

	/** Another device: a plain socket client sending the lines the app's presence engines send. */
	static class Peer {
		final State.User user;
		final OutputStream out;
		final List<String> lines = new CopyOnWriteArrayList<>();
		final Socket socket;
		/**
		 * Shared by all tests so that closeAll can close every peer opened; it is cleared after
		 * closing.
		 */
		static final List<Peer> peers = new CopyOnWriteArrayList<>();

		Peer(State state, String room) throws Exception {
			// Signs the peer's user up directly on the server state, with the real name "Peer";
			// its id is later sent as its sid.
			user = state.signUp("peer" + System.nanoTime() % 1000000, "Peer", 1);
			socket = new Socket("127.0.0.1", 18481);
			peers.add(this);
			out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// A daemon reader stores each line the server sends; it stops when the stream ends or
			// a read fails, as when the socket closes.
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;) {
						lines.add(line);
					}
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			// Logs in with the room, then joins it, the same lines the app's presence engines
			// send.
			send("message=login&room=" + room + "&sid=" + user.mId + "&name=" + user.mName + "&avatar=&aid=1");
			send("message=room&room=" + room);
		}

		void send(String line) throws Exception {
			// Each line ends in CR LF.
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		static void closeAll() throws Exception {
			for (Peer peer : peers) {
				peer.socket.close();
			}
			peers.clear();
		}

		String await(String part) throws InterruptedException {
			// Polls all lines received so far every 20 ms for up to 10 s; on timeout, the error
			// lists them.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				for (String line : lines) {
					if (line.contains(part)) {
						return line;
					}
				}
			}
			throw new AssertionError("peer got no " + part + " in " + lines);
		}
	}
}
