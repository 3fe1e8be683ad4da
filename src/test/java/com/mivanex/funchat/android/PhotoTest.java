/*
 * Signs up, uploads two photos through the app's upload code, and opens them from the home goodies
 * list. It checks the photo grid, saving to external storage with the card unmounted and then
 * mounted, and setting the wallpaper. The Wallpaper shadow replaces WallpaperManager.setBitmap so
 * that the test can read back the bitmap the app passed. A second test opens the photo window with
 * no intent and expects it to close.
 */
package com.mivanex.funchat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.mivanex.funchat.android.windows.photo.PhotoAttachment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A photo of the user's viewed, saved to storage and set as wallpaper. */
@RunWith(DeviceRunner.class)
@Config(shadows = PhotoTest.Wallpaper.class)
public class PhotoTest {
	/**
	 * The device's wallpaper service: keeps the bitmap that is set. (Robolectric's own shadow of
	 * WallpaperManager names a class that sdk 35 lacks.)
	 */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		/**
		 * Static so that the test can read it without a handle on the manager; it holds the last
		 * bitmap set in the process.
		 */
		static Bitmap sBitmap;

		@Implementation
		protected int setBitmap(Bitmap inBitmap, Rect inCrop, boolean inBackup, int inWhich) {
			sBitmap = inBitmap;
			// Returns a non-zero wallpaper id, as the platform method does when it sets one.
			return 1;
		}
	}

	@Test
	public void photoSavedToStorageAndSetAsWallpaper() throws Exception {
		Device d = new Device();
		String me = "photo" + System.nanoTime() % 1000000;
		Activity group = d.signUp(me);
		// The user has uploaded a tall photo, pending approval, then a photo (uploaded through the app's own code).
		File jpeg = new File(group.getCacheDir(), "pic.jpg");
		// At 60 by 800 pixels, the photo is far taller than wide, which tests that the grid cells
		// still share one height.
		ImageIO.write(new BufferedImage(60, 800, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		new PhotoAttachment(jpeg.getPath()).uploadPhoto();
		// The push reports the first photo as pending, so its cell should carry the pending badge.
		PushTest.push(d, "TYPE", "8", "ALERT", "Your photo is pending.", "STATE", "1", "PID", Device.startServer().userByName(me).mPhotos.get(0).mId);
		d.back();
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().setColor(Color.ORANGE);
		image.getGraphics().fillRect(0, 0, 40, 30);
		ImageIO.write(image, "jpg", jpeg);
		new PhotoAttachment(jpeg.getPath()).uploadPhoto();
		// The second photo's server id names the file that the save button writes.
		String id = Device.startServer().userByName(me).mPhotos.get(1).mId;

		Activity goodies = HomeTest.tap(d, HomeTest.home(d), R.id.home_goodies_layout);
		// Row 3 of the goodies list opens the user's photo bin.
		Activity bin = HomeTest.row(d, (AdapterView<?>) goodies.findViewById(R.id.goodies_list_view), 3);
		AdapterView<?> grid = (AdapterView<?>) bin.findViewById(R.id.my_photoes_window_grid);
		assertEquals(2, grid.getCount());
		// each cell a thumbnail of one size, the pending badge on screen
		assertEquals(grid.getChildAt(0).getHeight(), grid.getChildAt(1).getHeight());
		View badge = grid.getChildAt(1).findViewById(R.id.my_photoes_item_pending_image);
		int[] at = new int[2], end = new int[2];
		badge.getLocationOnScreen(at);
		grid.getLocationOnScreen(end);
		// The badge's top plus its height must not pass the grid's bottom edge, both measured on
		// screen, so the badge is not cut off below the grid.
		assertTrue(badge.isShown() && at[1] + badge.getHeight() <= end[1] + grid.getHeight());
		Activity photo = HomeTest.tap(d, bin, R.id.my_photoes_item_frame);
		assertEquals(PhotoWindow.class, photo.getClass());

		File saved = new File(Environment.getExternalStorageDirectory(), "FunChat/" + id + ".jpg");
		// With the card unmounted, the save must fail with a toast and write no file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		d.click(R.id.save_photo_button);
		assertEquals("Cannot access the SD card", ShadowToast.getTextOfLatestToast());
		assertFalse(saved.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		d.click(R.id.save_photo_button);
		assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast());
		assertTrue(saved.length() > 0);

		d.click(R.id.set_wallpaper_button);
		assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
		// Width 40 matches the second photo (40 by 30), so the wallpaper was set from the photo on
		// screen.
		assertEquals(40, Wallpaper.sBitmap.getWidth());
	}

	@Test
	public void photoWithoutAddressIsNotShown() {
		// Created with no intent data, so the window has no photo address to load.
		PhotoWindow window = Robolectric.buildActivity(PhotoWindow.class).create().get();
		assertEquals("Cannot display photo", ShadowToast.getTextOfLatestToast());
		assertTrue(window.isFinishing());
	}
}
