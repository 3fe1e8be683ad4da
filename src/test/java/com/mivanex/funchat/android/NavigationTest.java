/*
 * Walks the main tab bar and the quit prompt. TABS and WINDOWS are parallel arrays: the button at
 * index i must show the window at the same index and set the app's last tab to i + 1. quit presses
 * Back, declines, and checks that the screen stays; it then presses Back again and accepts, which
 * must finish the screen. It is applied to the welcome screen before sign-up, to each tab after
 * it, and to the screen that a relaunch with the stored sid reaches.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The five tabs and quitting from each screen that asks. */
@RunWith(DeviceRunner.class)
public class NavigationTest {
	static final int[] TABS = {R.id.main_tab_button_1, R.id.main_tab_button_2, R.id.main_tab_button_3, R.id.main_tab_button_4, R.id.main_tab_button_5};
	static final Class<?>[] WINDOWS = {HomeWindow.class, StoreWindow.class, PublicInboxWindow.class, InboxWindow.class, SettingsWindow.class};

	/** Back on the screen: the quit question must show; No keeps the app, Yes closes it. */
	static void quit(Device device, Activity screen) {
		screen.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to quit?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.settle();
		// After No, the dialog is closed and the screen is not finishing.
		assertFalse(ask.isShowing());
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tabsSwitch() {
		String name = LaunchTest.unique("erin");
		Device device = new Device();
		Activity group = device.signUp(name);
		assertEquals(PublicInboxWindow.class, LaunchTest.tab(group).getClass());
		// Runs from the last tab down, so the loop ends on the first (home) tab, where the user's
		// name is expected.
		for (int i = TABS.length - 1; i >= 0; i--) {
			assertSame(group, device.click(TABS[i]));
			assertEquals(WINDOWS[i], LaunchTest.tab(group).getClass());
			assertEquals(i + 1, ApplicationClass.getInstance().mLastTab);
		}
		assertTrue(Device.visibleTexts(group).contains(name));
		device.click(TABS[1]);
		assertTrue(Device.visibleTexts(group).contains("Avatars"));
		device.click(TABS[3]);
		assertTrue(Device.visibleTexts(group).contains("Eye Lotto"));
		device.click(TABS[4]);
		assertTrue(Device.visibleTexts(group).contains("Settings"));
	}

	@Test
	public void quitAsksOnEachScreen() {
		Device device = new Device();
		quit(device, device.launch());
		assertNull(device.current());
		new Device().signUp(LaunchTest.unique("fred"));
		for (int i = 0; i < TABS.length; i++) {
			// A new Device each time relaunches with the stored sid, so each pass starts from the
			// tab group.
			device = new Device();
			Activity group = device.launch();
			device.click(TABS[i]);
			quit(device, LaunchTest.tab(group));
			assertNull(device.current());
		}
		device = new Device();
		quit(device, device.launch());
		assertNull(device.current());
	}
}
