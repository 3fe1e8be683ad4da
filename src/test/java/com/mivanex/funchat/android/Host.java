package com.mivanex.funchat.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Where Robolectric departs from a device that runs this app, the device's rules (named in
 * src/test/resources/robolectric.properties).
 */
public class Host {
	/**
	 * An implicit service intent (such as C2DM's REGISTER) is refused only for apps that target
	 * Android 5 or later; Robolectric refuses it for every app.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}

	/**
	 * This device has no SDK sandbox, so no activity that an ActivityGroup starts is a sandbox
	 * activity (Robolectric's package manager can't answer the question).
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
