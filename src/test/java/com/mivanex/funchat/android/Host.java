package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.app.Instrumentation.ActivityResult;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

	/**
	 * A result for a tab goes to its group's dispatchActivityResult with the tab's id, as
	 * ActivityThread calls it; Robolectric calls Activity's own, which drops it.
	 */
	@Implements(ActivityGroup.class)
	public static class TabResults extends ShadowActivity {
		@RealObject
		private ActivityGroup group;

		@Override
		public void internalCallDispatchActivityResult(String who, int requestCode, int resultCode, Intent data) {
			ReflectionHelpers.callInstanceMethod(Activity.class, group, "dispatchActivityResult", ClassParameter.from(String.class, who),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		}
	}

	/** A device's provider that the app only reads from. */
	public abstract static class ReadOnlyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The device's contacts provider: the people put in it, each with a name, phone numbers and
	 * e-mail addresses, answering the contacts, phones and e-mails queries by contact id.
	 */
	public static class Contacts extends ReadOnlyProvider {
		private static final List<String[]> sPeople = new ArrayList<>();

		/** A person: the name, then phone numbers and e-mail addresses (those with an @). */
		public static void add(String name, String... numbersAndAddresses) {
			String[] person = new String[numbersAndAddresses.length + 1];
			person[0] = name;
			System.arraycopy(numbersAndAddresses, 0, person, 1, numbersAndAddresses.length);
			sPeople.add(person);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().startsWith("/data/")) {
				// a person's phone numbers or e-mail addresses, by contact id
				boolean emails = uri.getPath().startsWith("/data/emails");
				MatrixCursor cursor = new MatrixCursor(emails ? new String[] {Email.DATA, Email.DATA2} : new String[] {Phone.NUMBER});
				String[] person = sPeople.get(Integer.parseInt(args[0]) - 1);
				for (int i = 1; i < person.length; i++) {
					if (person[i].contains("@") == emails) {
						cursor.addRow(emails ? new Object[] {person[i], Email.TYPE_HOME} : new Object[] {person[i]});
					}
				}
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.IN_VISIBLE_GROUP, ContactsContract.Contacts.HAS_PHONE_NUMBER});
			List<String[]> byName = new ArrayList<>(sPeople);
			byName.sort(Comparator.comparing(person -> person[0]));
			for (String[] person : byName) {
				boolean hasPhone = Arrays.stream(person).skip(1).anyMatch(value -> !value.contains("@"));
				cursor.addRow(new Object[] {sPeople.indexOf(person) + 1, person[0], 1, hasPhone ? 1 : 0});
			}
			return cursor;
		}
	}
}
