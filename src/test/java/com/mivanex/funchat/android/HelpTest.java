/*
 * Tests the More screen's help, legal and about rows and the chat feedback dialog. page taps a
 * row, checks that a WebHelpWindow opens, reads the URL its WebView last loaded and closes it with
 * Done, so several calls can reuse one More screen. lostLobby points the app's chat socket port at
 * a local server socket, opens the Lobby, then accepts and resets the app's connection. It polls
 * until FeedbackDialog shows. The last test raises that dialog three times to press each of its
 * buttons, then puts the saved port back.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Help and legal pages, the feedback dialog. */
@RunWith(DeviceRunner.class)
public class HelpTest {
	/**
	 * The class is asserted before the URL is read, so a row that opens something else fails here.
	 * Done is clicked before returning, which puts the caller back on the More screen for the next
	 * row.
	 */
	static String page(Device d, Activity more, int row) {
		Device.tap(more.findViewById(row));
		Activity web = d.settle();
		assertEquals(WebHelpWindow.class, web.getClass());
		String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
		d.click(R.id.web_help_window_done_button);
		return url;
	}

	@Test
	public void helpLegalAndAboutPagesLoadTheirUrls() {
		Device d = new Device();
		Activity more = SettingsTest.more(d, SettingsTest.unique("hlp"));
		assertEquals("http://m.apps.chatservice.example/help/faq", page(d, more, R.id.settings_window_faq_layout));
		assertEquals("http://m.apps.chatservice.example/help/community", page(d, more, R.id.settings_window_chat_rules_layout));
		assertEquals("http://m.apps.chatservice.example/help/terms", page(d, more, R.id.settings_window_terms_layout));
		assertEquals("http://m.apps.chatservice.example/help/privacy", page(d, more, R.id.settings_window_privacy_layout));
		// The about URL embeds the app-id from the app's loaded properties, while the version and
		// build are fixed in the expected string.
		assertEquals("http://m.apps.example/help/about?app_id=" + ApplicationClass.mProperties.get("app-id") + "&version=3.2.0&built=32000",
			page(d, more, R.id.settings_window_about_layout));
		// Once all five pages are closed, the tab group is current again.
		assertEquals(MainActivityGroup.class, d.current().getClass());

		Device.tap(more.findViewById(R.id.settings_window_fun_stuff_layout));
		d.settle();
		// The market link is not opened inside the app; it is the first intent in the Device's
		// external list of intents sent out of the app.
		assertEquals("market://search?q=pub:ExamplePublisher", d.external.get(0).getDataString());
	}

	@Test
	public void pageLinksStayInsideAndMailtoOpensMail() {
		Device d = new Device();
		Device.tap(SettingsTest.more(d, SettingsTest.unique("lnk")).findViewById(R.id.settings_window_faq_layout));
		WebView web = (WebView) d.settle().findViewById(R.id.web_view);
		// shouldOverrideUrlLoading returns true for a help link and the same WebView then loads
		// it, so help links stay inside this window.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.apps.chatservice.example/help/terms"));
		assertEquals("http://m.apps.chatservice.example/help/terms", shadowOf(web).getLastLoadedUrl());
		// A mailto link leaves the app wrapped the way a chooser intent is, so the mail intent is
		// unwrapped from EXTRA_INTENT below.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@support.example");
		d.settle();
		Intent mail = d.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("FunChat for Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void noMarketAppGivesItsMessage() {
		Device d = new Device();
		Activity more = SettingsTest.more(d, SettingsTest.unique("mkt"));
		// With checkActivities on, Robolectric refuses to start an intent that no activity
		// resolves, as on a device without a market app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Device.tap(more.findViewById(R.id.settings_window_fun_stuff_layout));
		d.settle();
		assertEquals("Cannot open the Android Market.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Opens the Lobby over a chat server that then resets the connection: the feedback dialog. */
	static AlertDialog lostLobby(Device d) throws Exception {
		// Port 0 lets the system choose a free port, with a backlog of 5, bound to loopback; the
		// chosen port is read back to point the app at it.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// This replaces the app's socket-port property; the caller saves the old value and
			// restores it.
			ApplicationClass.mProperties.put("socket-port", String.valueOf(server.getLocalPort()));
			Activity chats = InboxTest.tab(d, R.id.main_tab_button_3);
			assertEquals(ChatWindow.class, InboxTest.tapRow(d, (ListView) chats.findViewById(R.id.public_inbox_list_view), "Lobby").getClass());
			// accept blocks until the Lobby connects, so the tap above must have opened a socket
			// to this port.
			Socket socket = server.accept();
			// Linger on with a zero timeout makes close send a reset instead of an orderly close:
			// that is the lost connection the dialog reacts to.
			socket.setSoLinger(true, 0);
			socket.close();
		}
		// Polls up to 50 times, 100 ms apart (about five seconds), settling each time and stopping
		// as soon as FeedbackDialog is current.
		for (int i = 0; i < 50 && !(d.settle() instanceof FeedbackDialog); i++) {
			Thread.sleep(100);	// the chat's reader sees the reset on its next read
		}
		assertEquals(FeedbackDialog.class, d.current().getClass());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void lostChatConnectionOffersHelpAndErrorReport() throws Exception {
		Device d = new Device();
		d.signUp(SettingsTest.unique("fbk"));
		// The port is saved here, before lostLobby replaces it, and put back at the end of the
		// test.
		Object port = ApplicationClass.mProperties.get("socket-port");
		AlertDialog dialog = lostLobby(d);
		assertEquals("Check your device's connection.", shadowOf(dialog).getMessage().toString());
		// The neutral button opens a help message; that message's own neutral button returns to
		// the tab group.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		d.settle();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(help).getMessage().toString().startsWith("On some devices (i.e., Thunderbolt)"));
		help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		d.settle();
		assertEquals(MainActivityGroup.class, d.current().getClass());

		// The negative button sends an error report by mail, again wrapped as a chooser, with the
		// error code in the body.
		lostLobby(d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		d.settle();
		assertEquals(MainActivityGroup.class, d.current().getClass());
		Intent mail = d.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("bug-reports@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback on FunChat", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Error code: CW-645"));

		// The positive button only closes the dialog: external still holds one intent, the report
		// mail from before.
		lostLobby(d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.settle();
		assertEquals(MainActivityGroup.class, d.current().getClass());
		assertEquals(1, d.external.size());
		ApplicationClass.mProperties.put("socket-port", port);
	}
}
