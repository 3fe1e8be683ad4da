/*
 * Displays the subscriber's default avatar. onResume fills in its name and description and starts
 * GetBitmapThread, whose bitmap is set on mAvatarImage back on the main thread. onCreate wires the
 * change-avatar button, which stores the subscriber's avatar list as the current product list
 * before it starts ChangeAvatarWindow. With no subscriber loaded, the window closes and returns to
 * Launch, unless the force_close flag is set.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanex.funchat.android.store.products.impl.Avatar;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;

/**
 * Shows the subscriber's current avatar with its name and description. The change-avatar button
 * opens ChangeAvatarWindow.
 */
public class MyAvatarWindow extends Activity {
	private static final String TAG = "MyAvatarWindow";
	private ImageView mAvatarImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.avatar_window);
		mAvatarImage = (ImageView) findViewById(R.id.avatar_window_avatar_image);

		findViewById(R.id.avatar_window_change_avatar_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ApplicationClass.setCurrentProductList(ApplicationClass.mSubscriber.mInventory.getProductListByKind("avatar"));
				startActivity(new Intent(MyAvatarWindow.this, ChangeAvatarWindow.class));
			}
		});
		Analytics.trackPage(this, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// No subscriber is loaded. The window closes, Launch is started unless the stored
		// force_close flag is true, and the return skips the avatar lookup below, which would
		// dereference the null subscriber.
		if (ApplicationClass.mSubscriber == null) {
			boolean isBanned = getSharedPreferences("shared_preferences_file", 0).getBoolean("force_close", false);
			finish();
			if (!isBanned) startActivity(new Intent(this, Launch.class));
			return;
		}
		// The current avatar is the one the rest of the app uses, getDefaultAvatar.
		Avatar avatar = ApplicationClass.mSubscriber.getDefaultAvatar();
		// With no default avatar, the name, description and image keep whatever they showed
		// before.
		if (avatar != null) {
			((TextView) findViewById(R.id.avatar_window_my_avatar_name)).setText(avatar.mName);
			((TextView) findViewById(R.id.avatar_window_my_avatar_desc)).setText(avatar.mDescription);
			// The image path is relative, so the "imageserver" property goes in front of it.
			new GetBitmapThread().execute(Utils.getString("imageserver") + avatar.mImageURL);
		}
	}

	private class GetBitmapThread extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			return new BitmapFromUrl(urls[0]).getBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null result is ignored, so the view keeps its previous image.
			if (bitmap != null) {
				mAvatarImage.setImageBitmap(bitmap);
			}
		}
	}
}
