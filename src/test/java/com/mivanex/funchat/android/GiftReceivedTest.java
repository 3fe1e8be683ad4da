/*
 * Checks what a gift's recipient sees in the app. inboxWithGifts signs bob up on a device of his
 * own and keeps his session id, then signs ann up on the test device. As bob, it posts two gift
 * deliveries straight to the local server and opens ann's private inbox. Each test taps one of
 * those rows, checks the window's texts and its back-gift button, and for the gift also opens the
 * sender's profile.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class GiftReceivedTest {
	/** Bob sends ann a prank (Burp) and a gift (Sunny); ann's device shows her private inbox. */
	static Activity inboxWithGifts(Device device, String ann, String bob) throws Exception {
		// otherUser runs before ann signs up because it clears the stored session; signing ann up
		// afterwards leaves her session on this device.
		String bobSid = InboxTest.otherUser(bob);
		device.signUp(ann);
		// The delivery form addresses ann by her server-side id (raddr) as well as her name, so
		// the id is read from the running server state.
		String annId = Device.startServer().userByName(ann).mId;
		InboxTest.post(bobSid, "DeliverGiftResponse.xml", "id", "301", "rtype", "1", "raddr", annId, "rname", ann);
		InboxTest.post(bobSid, "DeliverGiftResponse.xml", "id", "63", "rtype", "1", "raddr", annId, "rname", ann);
		return InboxTest.privateInbox(device);
	}

	@Test
	public void prankPlaysAndIsPrankedBack() throws Exception {
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob");
		Device device = new Device();
		Activity inbox = inboxWithGifts(device, ann, bob);
		Activity prank = InboxTest.tapRow(device, InboxTest.list(inbox), "Burp");
		assertEquals(GiftInboxItemWindow.class, prank.getClass());
		List<String> texts = Device.visibleTexts(prank);
		assertTrue(texts.toString(), texts.containsAll(List.of(bob, bob + " sent you Burp!", "Prank Them Back!", "Pause")));
		Activity pranks = device.click(R.id.prank_button);
		assertTrue(Device.visibleTexts(pranks).containsAll(List.of("Burp", "Doorbell", "Giggle")));
		// Opening the prank list from this window leaves the sender in ApplicationClass's mUser.
		assertEquals(bob, ApplicationClass.getInstance().mUser.mName);
	}

	@Test
	public void giftIsGivenBackAndOpensTheSendersProfile() throws Exception {
		String ann = InboxTest.name("ann"), bob = InboxTest.name("bob");
		Device device = new Device();
		Activity inbox = inboxWithGifts(device, ann, bob);
		Activity gift = InboxTest.tapRow(device, InboxTest.list(inbox), "Sunny");
		List<String> texts = Device.visibleTexts(gift);
		assertTrue(texts.toString(), texts.containsAll(List.of(bob + " sent you Sunny!", "Gift Them Back!")));
		// The same prank_button id is "Gift Them Back!" here, and it opens the store instead of
		// the prank list.
		assertEquals(StoreWindow.class, device.click(R.id.prank_button).getClass());
		// back returns to the gift window so that its avatar can be tapped.
		device.back();
		Activity profile = device.click(R.id.avatar);
		assertEquals(UserWindow.class, profile.getClass());
		assertTrue(Device.visibleTexts(profile).contains(bob));
	}
}
