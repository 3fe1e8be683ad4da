/*
 * Plays a game inside a chat room from the device. Row 5 of the public lobby list opens
 * GameWindow, whose WebView loads the manifest path for game g1. PlayToWinTest's Page drives the
 * page side of the window's message bridge, and its Peer joins the room as another user. The test
 * passes info, balance, ready and action messages both ways, preloads and plays a sound, sends
 * room chat, and checks the message the peer gets when the device leaves. The PageHost shadow is
 * set in the config so Page can reach the WebView.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import chatserver.State;
import com.mivanex.funchat.android.PlayToWinTest.Page;
import com.mivanex.funchat.android.PlayToWinTest.Peer;
import com.mivanex.funchat.android.game.GameSoundsSdCard;

@RunWith(DeviceRunner.class)
@Config(shadows = PlayToWinTest.PageHost.class)
public class RoomGameTest {
	/**
	 * JUnit makes a new instance for each test, so each test has its own device, and tearDown
	 * leaves the game on that device.
	 */
	private final Device device = new Device();

	@After
	public void tearDown() throws Exception {
		PlayToWinTest.leave(device);
	}

	@Test
	public void roomGamePassesMessagesBothWays() throws Exception {
		State state = Device.startServer();
		// The name ends in up to six digits from nanoTime, so repeated runs against the same
		// server state do not clash.
		Activity group = device.signUp("rg" + System.nanoTime() % 1000000);
		String me = ApplicationClass.mSubscriber.mUserID;
		ListView lobby = (ListView) ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity().findViewById(R.id.public_inbox_list_view);
		// Clicks the row at position 5 using the list's sixth child view, so at least six rows
		// must already be laid out.
		lobby.performItemClick(lobby.getChildAt(5), 5, 5);
		Activity game = device.settle();
		assertEquals(GameWindow.class, game.getClass());
		WebView web = (WebView) game.findViewById(R.id.web_view);
		String path = ApplicationClass.mGameManifest.get("g1").mPath;
		assertEquals(path, shadowOf(web).getLastLoadedUrl());
		Page page = new Page(device, web);
		Peer peer = new Peer(state, "601");
		// Waits for the peer's entered-the-room line before sending, so room messages have a
		// receiver.
		PlayToWinTest.until(device, () -> Device.visibleTexts(game).contains("\"" + peer.user.mName + "\" entered the room."));

		page.send("message=info");
		page.await("{\"id\":\"_info_\",\"user\":\"" + me + "\"");
		page.send("message=balance");
		// 100 is the balance of a newly signed-up user.
		page.await("{\"id\":\"_balance_\",\"total\":\"100\"}");
		page.send("message=ready");
		peer.await("{\"id\":\"ready\",\"user\":\"" + me + "\"");
		page.send("message=action&move=7");
		peer.await("\"move\":\"7\"");
		peer.send("message=action&move=9");
		page.await("\"user\":\"" + peer.user.mId + "\",\"name\":\"" + peer.user.mName + "\",\"move\":\"9\"");

		// Sound files sit beside index.html. Two are preloaded as a ';'-separated list. After the
		// loaded reply, playsound on ding.mp3 must start the MediaPlayer cached under that file
		// name in GameWindow's static sounds cache.
		String sounds = path.replace("index.html", "");
		page.send("message=preloadsounds&paths=" + sounds + "boom.mp3;" + sounds + "ding.mp3");
		page.await("{\"id\":\"_soundsloaded_\"}");
		page.send("message=playsound&path=" + sounds + "ding.mp3");
		GameSoundsSdCard cache = ReflectionHelpers.getStaticField(GameWindow.class, "mGameSounds");
		MediaPlayer ding = cache.mSavedSoundsList.get("ding.mp3");
		PlayToWinTest.until(device, ding::isPlaying);

		TextView text = (TextView) game.findViewById(R.id.game_window_message_text_portrait);
		// Text of only spaces is sent first. The peer waits for message 106 from this user and
		// must find "good game" in it.
		text.setText("  ");
		device.click(R.id.game_window_send_button_portrait);
		text.setText("good game");
		device.click(R.id.game_window_send_button_portrait);
		String said = peer.await("id=\"106\" user=\"" + me + "\"");
		assertTrue(said, said.contains("text=\"good game\""));
		PlayToWinTest.until(device, () -> Device.visibleTexts(game).contains("good game"));
		// Back leaves the game, and the peer receives message 109 naming the device's user.
		device.back();
		peer.await("<message id=\"109\" name=\"" + ApplicationClass.mSubscriber.mUserName + "\"/>");
	}
}
