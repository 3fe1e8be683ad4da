package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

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

	/**
	 * A result goes back to the activity that asked for it: for a tab of an ActivityGroup, the tab
	 * (by its embedded id), not the group. Robolectric forgets who asked.
	 */
	@Implements(Instrumentation.class)
	public static class Results extends ShadowInstrumentation {
		@Implementation
		@Override
		protected ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
			String embeddedId = target == null ? null : (String) ReflectionHelpers.getField(target, "mEmbeddedID");
			return super.execStartActivity(who, contextThread, token, embeddedId, intent, requestCode, options);
		}
	}
}
