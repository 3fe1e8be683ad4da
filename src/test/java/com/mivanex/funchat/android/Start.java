package com.mivanex.funchat.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B -q test -Dtest=Start` starts the server's replacement on this machine, then the
 * launcher activity under Robolectric, runs until the app settles, prints the texts of the screen it
 * reached and writes target/start.png. Not a test: surefire runs it only when named.
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Device device = new Device();
		Activity screen = device.launch();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : Device.visibleTexts(screen)) {
			System.out.println("  " + text);
		}
		String png = System.getProperty("screens", "target") + "/start.png";
		Device.screenshot(screen, png);
		System.out.println("Wrote " + png);
	}
}
