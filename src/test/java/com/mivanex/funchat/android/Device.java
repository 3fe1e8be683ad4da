package com.mivanex.funchat.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: starts the server's replacement, starts the activity that the
 * manifest's launcher intent names, and then does what Android would do with the intents the app
 * starts (opens the app's own activities, hands results back to the caller, closes finished ones).
 * Intents for other apps (browser, mail, market) are kept in {@link #external}.
 */
public class Device {
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final List<Intent> intents = new ArrayList<>();
	public final List<Intent> external = new ArrayList<>();
	private static final List<Device> sDevices = new ArrayList<>();

	public Device() {
		sDevices.add(this);
	}

	/** The user leaves the app: each open screen closes (a chat room stops its socket). */
	public void quit() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isDestroyed()) {
				stack.get(i).pause().stop().destroy();
			}
		}
	}

	/** The user leaves the app on every device. */
	public static void quitAll() {
		for (Device device : sDevices) {
			device.quit();
		}
		sDevices.clear();
	}

	public static chatserver.State startServer() {
		try {
			return chatserver.ChatServer.start();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the launcher activity as a device would and runs until the app settles. */
	public Activity launch() {
		startServer();
		if (Boolean.getBoolean("log")) {
			ShadowLog.stream = System.out;
		}
		// A device's ActivityThread has a system context, which ActivityGroup's LocalActivityManager
		// needs to launch its tabs; Robolectric's leaves it unset.
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
		// The platform gives apps that target Android 3.1 or earlier the pool executor for their
		// AsyncTasks (ActivityThread.handleBindApplication); Robolectric leaves it out.
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ReflectionHelpers.ClassParameter.from(Executor.class, AsyncTask.THREAD_POOL_EXECUTOR));
		// The device plays every sound that the app ships.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The device's address book.
		Robolectric.setupContentProvider(Host.Contacts.class, ContactsContract.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(intent, -1);
		return settle();
	}

	/**
	 * A new user signs up as a person would: the welcome screen's "Create an account", a name, an
	 * e-mail address, a gender and a birthday, then Register. Returns the screen reached
	 * (MainActivityGroup on success).
	 */
	public Activity signUp(String name) {
		launch();
		click(R.id.sign_up);
		Activity signup = current();
		((EditText) signup.findViewById(R.id.last_name_text)).setText(name);
		((EditText) signup.findViewById(R.id.et_email)).setText(name + "@mail.net");
		click(R.id.signup_gender_button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		click(R.id.birthday_text_button);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return click(R.id.register_button);
	}

	/** Taps the view with this id on the top activity and runs until the app settles. */
	public Activity click(int id) {
		View view = current().findViewById(id);
		if (view == null && current() instanceof ActivityGroup) {
			// a tab's views sit in the tab's own window, which the group's lookup doesn't enter
			view = ((ActivityGroup) current()).getLocalActivityManager().getCurrentActivity().findViewById(id);
		}
		if (view == null) {
			throw new AssertionError("no view " + current().getResources().getResourceEntryName(id) + " on " + current().getClass().getSimpleName());
		}
		tap(view);
		return settle();
	}

	/** A finger's tap on the view: a touch down and up at its centre. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper and the app's background work until nothing changes for a while. */
	public Activity settle() {
		return settle(20000);
	}

	public Activity settle(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			boolean busy = step();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		return current();
	}

	private boolean step() {
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			busy = true;
			open(started.intent, started.requestCode);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			// A tab that finishes hands its finish to its group, as Activity.finish does on a
			// device; Robolectric only marks the tab finished.
			if (a instanceof ActivityGroup && !a.isFinishing()) {
				Activity tab = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
				if (tab != null && tab.isFinishing()) {
					a.finishFromChild(tab);
				}
			}
			if (a.isFinishing() || a.isDestroyed()) {
				busy = true;
				close(i);
			}
		}
		return busy;
	}

	private void open(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		Application app = RuntimeEnvironment.getApplication();
		if (component == null) {
			component = intent.resolveActivity(app.getPackageManager());
		}
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			external.add(intent);
			return;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			stack.add(controller);
			requestCodes.add(requestCode);
			intents.add(intent);
			controller.setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void close(int index) {
		ActivityController<? extends Activity> controller = stack.remove(index);
		int requestCode = requestCodes.remove(index);
		Intent intent = intents.remove(index);
		Activity finished = controller.get();
		boolean wasTop = index == stack.size();
		if (!finished.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// the result goes to the screen below, which asked for it, whether or not the finished one was on top
		if (requestCode >= 0 && index > 0) {
			shadowOf(stack.get(index - 1).get()).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	/** Presses back on the top activity. */
	public Activity back() {
		current().onBackPressed();
		return settle();
	}

	/** The texts that the user sees on the top activity's window. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Writes a PNG of the activity's window (rendered by Robolectric's native graphics). */
	public static void screenshot(Activity activity, String path) throws java.io.IOException {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
