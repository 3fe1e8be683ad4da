package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(DeviceRunner.class)
public class LaunchTest {
	@Test
	public void newDeviceReachesWelcome() {
		Device device = new Device();
		Activity screen = device.launch();
		assertEquals(WelcomeWindow.class, screen.getClass());
		assertTrue(Device.visibleTexts(screen).contains("Create an account"));
		assertEquals("http://127.0.0.1:18480/funchat/", ApplicationClass.mProperties.get("server-url"));
	}

	@Test
	public void signUpReachesTabs() {
		Device device = new Device();
		Activity screen = device.signUp("alice" + System.nanoTime() % 100000);
		assertEquals(MainActivityGroup.class, screen.getClass());
	}
}
