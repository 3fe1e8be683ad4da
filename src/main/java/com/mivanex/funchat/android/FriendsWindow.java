/*
 * Lists the subscriber's friends with names and pictures that load as needed, and opens a friend's
 * profile on tap. onCreate and onResume return to Launch when ApplicationClass has no subscriber.
 * Otherwise each onResume rebuilds the list in FriendsWindowThread, which fills the shared name,
 * image URL, bitmap and busy lists on mContext before showAdapter attaches FriendsWindowAdapter.
 * Tapping a row runs GetUserThread, which fetches that user from the server, stores it in
 * ApplicationClass.mUser and starts UserWindow.
 */
package com.mivanex.funchat.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.people.UserFactory;
import com.mivanex.funchat.android.people.UserList;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.WindowsAdapter;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.BaseWindow;

import java.util.ArrayList;

public class FriendsWindow extends BaseWindow
{
	private static final String TAG = "FriendsWindow";
	
	private ProgressDialog mProgressDialog;
	private Subscriber mSubscriber;
	/**
	 * Taken from the subscriber's friend list in onCreate; it stays null when there is no
	 * subscriber.
	 */
	private UserList users;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_window);

    	mContext = this;
    	
		mSubscriber = ApplicationClass.mSubscriber;

		// Without a subscriber this window has nothing to show, so it finishes and starts over at
		// Launch.
		if(ApplicationClass.mSubscriber == null) {
			finish();
			startActivity(new Intent(this, Launch.class));
		} else {		
			users = mSubscriber.mFriends;
		}
		
		Analytics.trackPage(this, null);
	}

	protected void onResume() {
		super.onResume();
		
		// Repeats the subscriber check from onCreate on every resume.
		if(ApplicationClass.mSubscriber == null) {
			SharedPreferences prefs = getSharedPreferences("shared_preferences_file", MODE_PRIVATE);
			boolean isAppClosed = prefs.getBoolean("force_close", false);

			finish();
			startActivity(new Intent(this, Launch.class));
		} else {
			// A string resource controls this debug toast that shows the window name.
			if(getResources().getString(R.string.toast_window_name).equals("yes"))
	   			Toast.makeText(this, "FriendsWindow", 1).show();
		
			// The list is rebuilt on every resume, so changes to the friend list appear when the
			// user comes back.
			doReloadAction();
		}
	}
	
	protected void doReloadAction() {
		FriendsWindowThread friendsWindowThread = new FriendsWindowThread();
		friendsWindowThread.execute("");
	}
	
	protected void showProgress(String message) {
		// The dialog is not cancelable, so only hideProgress removes it.
		mProgressDialog = ProgressDialog.show(this, "", 
                message, true, false);		
	}
	
	protected void hideProgress() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	private class FriendsWindowThread extends AsyncTask<String, Integer, String> {
		private static final String TAG = "FriendsWindowThread";
		
		@Override
		protected String doInBackground(String... args)
		{
			String url = args[0];
			return buildAdapter(url);
		}

		/**
		 * Runs on the background thread. It replaces the four parallel lists, then adds one entry
		 * per friend with a null bitmap and a false busy flag, so index i of every list describes
		 * friend i. Both branches return "ok".
		 */
		private String buildAdapter(String url) {
			String res = Utils.getString("imageserver");

			mContext.setBitmapAdapterList(new ArrayList<Bitmap>());
			mContext.setThreadBusyList(new ArrayList<Boolean>());
			mContext.setImages(new ArrayList<String>());
			mContext.setNames(new ArrayList<String>());
			
			if (users != null) {
				// A null adapter stands for the case with no friend list, and showAdapter checks
				// for it.
				mAdapter = new FriendsWindowAdapter(mContext, "FriendsWindowAdapter");
			} else {
				mAdapter = null;
			}

			if (users != null) {
				for( int i = 0; i < users.size(); i ++ ) {
					mContext.getNames().add(users.getUser(i).mName);
					mContext.getImages().add(users.getUser(i).mImageURL);
					mContext.getBitmapAdapterList().add(null);
					mContext.getThreadBusyList().add(false);
				}
				res = "ok";
			} else {
				res = "ok";
			}
			
			return res;
		}

		protected void onPostExecute(String status) {
			if (status.equals("ok")) {
				showAdapter();
			}
		}

		/**
		 * Two checks set visibility: a null adapter, or a missing or empty friend list, hides the
		 * list and shows the empty_friend text. The second check is the one that matters when
		 * users exists but has no entries.
		 */
		private void showAdapter() {
			hideProgress();
					
			TextView empty_friend = (TextView)findViewById(R.id.empty_friend);

			mList = (ListView) findViewById(R.id.friend_list_view);
			
			mList.setAdapter(mAdapter);
			// A zero cache color hint keeps the list background transparent while it scrolls.
			mList.setCacheColorHint(0);
			mList.setDivider(null);
			mList.setOnItemClickListener(mItemClickListener);

			if(mAdapter == null) {
				mList.setVisibility(View.GONE);
				empty_friend.setVisibility(View.VISIBLE);
			} else {
				empty_friend.setVisibility(View.GONE);
			}
			
			if( users == null || users.size() <= 0 ) {
				mList.setVisibility(View.GONE);
				empty_friend.setVisibility(View.VISIBLE);
			} else {
				empty_friend.setVisibility(View.GONE);
			}			
		}
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {			
		public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
			// position indexes users directly, which matches the order in which buildAdapter added
			// the rows.
			User user = users.getUser(position);
			
			GetUserThread getUserThread = new GetUserThread();
			getUserThread.execute(user.mID);
		}
	};
	
	private class FriendsWindowAdapter extends WindowsAdapter {
		
		public FriendsWindowAdapter(BaseWindow context, String tag) {
			super(context, tag);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call; convertView is not reused.
			View view = mInflater.inflate(R.layout.friend_window_list, null);
			ViewHolder holder = new ViewHolder();

			holder.image = (ImageView)view.findViewById(R.id.friends_window_item_image);
			holder.name = (TextView)view.findViewById(R.id.friends_window_friend_name);

			holder.name.setText(mNames.get(position));

			// A position past the end of the bitmap list is clamped to its last index.
			if(position >= mBitmapAdapterList.size())
				position = mBitmapAdapterList.size() - 1;

			// When a row has no bitmap and no fetch is running, the row is marked busy and
			// GetBitmapThread starts, so later getView calls for the same row don't start a second
			// fetch; the row is returned without an image this time.
			if(mBitmapAdapterList.get(position) == null && mThreadBusyList.get(position) == false) {
				updateThreadList(position, true);
				GetBitmapThread getBitmapThread = new GetBitmapThread();
				getBitmapThread.execute(position);

			} else if(mBitmapAdapterList.get(position) != null) {
				holder.image.setImageBitmap(mBitmapAdapterList.get(position));
			}

			return view;
		}
	}
	
	private class GetUserThread extends AsyncTask<String, Integer, XMLTag> {
		private RequestFactoryAndroid mRequest;
		
		@Override
		protected void onPreExecute()
		{
			showProgress("Please wait...");
		}

		@Override
		protected XMLTag doInBackground(String... args)
		{
			XMLTag inTag = null;
			String userID = args[0];

			try {
				// Sends the user lookup with "-1" as the constructor argument; any exception
				// leaves inTag null.
				mRequest = new RequestFactoryAndroid("-1"); 
				inTag = mRequest.sendGetUserRequest(userID);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return inTag;
		}

		/**
		 * There are three outcomes: no response shows the connection alert; a status other than
		 * "ok" shows the server's error msg attribute, or a default login message when there is
		 * none; success builds a User from the first user tag, stores it in ApplicationClass.mUser
		 * and opens UserWindow.
		 */
		protected void onPostExecute(XMLTag inTag)
		{		
			hideProgress();

			if (inTag == null) {
				Intent alertIntent = new Intent(mContext, AlertPopup.class);
				alertIntent.putExtra("inMessage", "Check your device's connection.");
				startActivity(alertIntent);
				
				return;
			}

			if (!mRequest.getStatus().equals("ok")) {
				XMLTag errorTag = inTag.findFirstTagByName("error", false);
				String errorMsg = "Cannot login to FunChat server.";

				if(errorTag != null) {
					errorMsg = errorTag.getAttribute("msg");
				}

				Intent alertIntent = new Intent(mContext, AlertPopup.class);
				alertIntent.putExtra("inMessage", errorMsg);
				startActivity(alertIntent);
				
				return;
			}

			User user = UserFactory.getInstance().createUserWithTag(inTag.findFirstTagByName("user", false));

			ApplicationClass.getInstance().mUser = user;
						
			Intent intent = new Intent(mContext, UserWindow.class);
			
			startActivity(intent);
		}

	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
}
