/*
 * Drives game challenges between the app on a simulated device and a Peer socket client on the
 * chat server that Device.startServer provides. meetPeer signs up, opens the first play-to-win
 * lobby and has the peer speak, so that the list holds a row with an avatar. challenge() then taps
 * the avatar, the quick action and a tier in the dialog. The tests check the lines the peer
 * receives, the dialogs the app shows for the peer's replies, and the game room in the server
 * State. Each test calls meetPeer first, since it sets the shared fields.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import chatserver.State;
import com.mivanex.funchat.android.PlayToWinTest.Peer;

@RunWith(DeviceRunner.class)
@Config(shadows = PlayToWinTest.PageHost.class)
public class ChallengeTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Device.
	 */
	private final Device device = new Device();
	/**
	 * state, lobby and peer stay null until meetPeer sets them.
	 */
	private State state;
	private Activity lobby;
	private Peer peer;

	@After
	public void tearDown() throws Exception {
		// Runs after each test, even a failing one, so the device leaves the game.
		PlayToWinTest.leave(device);
	}

	/** Signs up, opens the Eye Lotto lobby and lets another player say something there. */
	private void meetPeer() throws Exception {
		// The returned State lets the tests look up game rooms on the server.
		state = Device.startServer();
		Activity group = device.signUp("ch" + System.nanoTime() % 1000000);
		lobby = PlayToWinTest.openGame(device, group, 0);
		// The peer joins room "601", the room that the opened lobby uses in these tests.
		peer = new Peer(state, "601");
		peer.send("message=message&room=601&text=dare+me&bubble=61");
		// Waits until the peer's line is on screen, so its row and avatar exist before challenge()
		// looks for them.
		PlayToWinTest.until(device, () -> Device.visibleTexts(lobby).contains("dare me"));
	}

	/** Taps the peer's avatar, then the quick action's challenge, then the tier at this index. */
	static void challenge(Device device, Activity lobby, int tier) {
		ListView list = (ListView) lobby.findViewById(R.id.game_chat_list);
		View avatar = null;
		// Walks up from the last visible row and stops at the first one with an avatar view, which
		// is the newest such message.
		for (int i = list.getChildCount() - 1; avatar == null; i--) {
			avatar = list.getChildAt(i).findViewById(R.id.avatar);
		}
		Device.tap(avatar);
		device.settle();
		ViewGroup items = (ViewGroup) PlayToWinTest.popup().getContentView().findViewById(R.id.tracks);
		// The second-to-last entry in the popup's tracks is the challenge action.
		Device.tap(items.getChildAt(items.getChildCount() - 2));
		device.settle();
		// tier is an index into the tier dialog's items. Index 2 goes out as tierid "t3" in the
		// first test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tier);
		device.settle();
	}

	private AlertDialog awaitDialog(String title) {
		// Polls until the latest dialog is showing and has this title, so an older dialog with
		// another title does not count.
		PlayToWinTest.until(device, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void challengeAcceptedBringsBothToTheGame() throws Exception {
		meetPeer();
		challenge(device, lobby, 2);
		// The app's challenge line names game g1, tier t3, an empty game room and this user as the
		// opponent.
		peer.await("<message id=\"102\" gameid=\"g1\" tierid=\"t3\" gameroom=\"\" opponent=\"" + ApplicationClass.mSubscriber.mUserName + "\"/>");
		peer.send("message=challengereply&room=601&accepted=1");
		// replaceAll keeps only the digits of the gameroom attribute. For example, `<message
		// id="105" gameroom="7001"/>` becomes "7001".
		String room = peer.await("<message id=\"105\"").replaceAll(".*gameroom=\"(\\d+)\".*", "$1");
		AlertDialog accepted = awaitDialog("Challenge Accepted");
		assertEquals(peer.user.mName + " accepted your challenge!", shadowOf(accepted).getMessage());
		accepted.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Activity game = device.settle();
		assertEquals(GameWindowP2W.class, game.getClass());
		// The peer joins the new game room with the same login and room lines that it used for the
		// lobby.
		peer.send("message=login&room=" + room + "&sid=" + peer.user.mId + "&name=" + peer.user.mName + "&avatar=&aid=1");
		peer.send("message=room&room=" + room);
		PlayToWinTest.until(device, () -> Device.visibleTexts(game).contains(peer.user.mName));
		// Tier t3 shows a stake of 50 FunGold, while t1 at the end of the file shows 0.
		assertTrue(Device.visibleTexts(game).contains("50 FunGold to play!"));
		// The server counts both players in the game room, and one of them is the device's user.
		assertEquals(2, state.gameRoom(room).mPlayers.size());
		assertTrue(state.gameRoom(room).mPlayers.contains(ApplicationClass.mSubscriber.mUserID));
	}

	@Test
	public void challengeDeclinedOrOffline() throws Exception {
		meetPeer();
		challenge(device, lobby, 1);
		peer.await("id=\"102\"");
		peer.send("message=challengereply&room=601&accepted=0");
		AlertDialog declined = awaitDialog("Challenge Declined");
		assertEquals(peer.user.mName + " declined your challenge.", shadowOf(declined).getMessage());
		declined.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		device.settle();
		// Closing the peer's socket makes the lobby show a leave notice. A challenge after that
		// gets the "User Offline" dialog.
		peer.socket.close();
		PlayToWinTest.until(device, () -> Device.visibleTexts(lobby).contains("\"" + peer.user.mName + "\" left the room."));
		challenge(device, lobby, 0);
		assertEquals(peer.user.mName + " is offline now.", shadowOf(awaitDialog("User Offline")).getMessage());
	}

	@Test
	public void incomingChallengeDeclinedThenAccepted() throws Exception {
		meetPeer();
		String me = ApplicationClass.mSubscriber.mUserID;
		// The peer challenges the device user to game g1 at tier t2, which the dialog words as
		// playing "for Gold!".
		peer.send("message=challenge&room=601&user=" + me + "&gameid=g1&tierid=t2");
		AlertDialog asked = awaitDialog("Game Challenge");
		assertEquals(peer.user.mName + " is challenging you to a game of Eye Lotto for Gold!", shadowOf(asked).getMessage());
		// The positive button declines here: the app answers with message 104, reason 4.
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		peer.await("<message id=\"104\" reason=\"4\"/>");
		peer.send("message=challenge&room=601&user=" + me + "&gameid=g1&tierid=t1");
		asked = awaitDialog("Game Challenge");
		assertTrue(shadowOf(asked).getMessage().toString().endsWith("Eye Lotto for Free."));
		// The neutral button accepts: the app sends 103 for g1/t1 and opens GameWindowP2W.
		asked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		device.settle();
		peer.await("<message id=\"103\" gameid=\"g1\" tierid=\"t1\"");
		PlayToWinTest.until(device, () -> device.current() instanceof GameWindowP2W);
		assertTrue(Device.visibleTexts(device.current()).contains("0 FunGold to play!"));
	}
}
