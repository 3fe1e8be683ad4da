/*
 * Lets the user search for other users by name, show the matches in a list and open a chosen
 * user's UserWindow. Typing trims the text into mSearchText; the search button starts a background
 * task once the term has at least 3 letters. That task's onPostExecute rebuilds the user, name and
 * image lists, then attaches a fresh adapter that downloads avatars lazily, one small task per
 * row. readyToSearch blocks a second search until the running one finishes, and tapping a row
 * stores that user in the application singleton before opening UserWindow for a result.
 */
package com.mivanex.funchat.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.UserList;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.BaseWindow;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class UserSearchWindow extends BaseWindow {

	public static final String TAG = "UserSearchWindow";
	
	// ===============================================================
    // Constants
    // ===============================================================
	
	private static final int USER_SEARCH_REQUEST = 600;

	// ===============================================================
    // Variables
    // ===============================================================
	
	private TextView mMessageView;

	private ImageView searchButton;
	
	private TextView mNoUserFound;
	
	/**
	 * mNames and mImages are parallel to mUsers: index i in each belongs to the same user. All
	 * three are replaced on every successful search, and the adapter's row count comes from
	 * mNames.
	 */
	private ArrayList<String> mNames;
	private ArrayList<String> mImages;
	
	/**
	 * Read by the item click listener by list position, so its order must match mNames.
	 */
	private UserList mUsers;
	
	/**
	 * Set when coming back from UserWindow so that onResume does not pop the keyboard up again.
	 */
	private boolean hideKeyBoard = false;
	/**
	 * Cleared when a search starts and restored at the end of onPostExecute in every status
	 * branch. Button presses during a search are ignored.
	 */
	private boolean readyToSearch = true;
	
	/**
	 * Null until the first showProgress call. Only the most recently shown dialog is kept here.
	 */
	private ProgressDialog mProgressDialog;
	
	// ===============================================================
    // Property
    // ===============================================================
	
	protected String mSearchText;
	
	// ===============================================================
    // Life Cycle
    // ===============================================================
	
	@Override 
	public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        
        // Debug toast, shown only when this string resource equals "yes".
        if (getResources().getString(R.string.toast_window_name).equals("yes"))
	    {
	    	Toast.makeText(this, "UserSearchWindow", Toast.LENGTH_LONG).show();
	    }
        
        mContext = this;

        setContentView(R.layout.user_search_list);
        
        mNoUserFound = (TextView)findViewById(R.id.user_search_empty);
        
        // Must follow setContentView, because it looks up views in that layout.
        getListeners();
        
    }
	
	@Override
	protected void onResume() {
	
		super.onResume();
		
		// Without a subscriber in the application class, the window closes.
		if (ApplicationClass.mSubscriber == null) 
		{
			finish();
		}
		
	    // Comparing height with width tells portrait from landscape, and the keyboard is shown
	    // only in portrait.
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    // show the keyboard in portrait unless returning from the user window
	    if (dm.heightPixels > dm.widthPixels && !hideKeyBoard) 
	    showKeyboard();
	        // Runs on every resume, because the if above governs only showKeyboard. Clearing the
	        // flag means the next resume shows the keyboard again unless another result sets it
	        // first.
	        hideKeyBoard = false;
	}
	
	@Override
	protected void onPause() {
	
		super.onPause();
		// Hidden on pause so the keyboard does not stay up over the next window.
		hideKeyboard();
	}
	
	// ===============================================================
    // Instance Methods
    // ===============================================================
	
	private void getListeners()
	{
		mMessageView = (TextView)findViewById(R.id.user_search_text);
		mMessageView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) 
			{
				// mSearchText stays null until the first edit, and each later edit stores the
				// trimmed text.
				mSearchText = mMessageView.getText().toString().trim();
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		
		});
		
		// search user
		searchButton = (ImageView)findViewById(R.id.user_search_window_search_image);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (mSearchText != null)
					mSearchText = mSearchText.trim();
				
				// The length is checked after trimming. For example, "  ab " becomes "ab" (2
				// letters) and shows the alert, while "abc" starts a search.
				if (mSearchText != null && mSearchText.length() >= 3) {

					if(readyToSearch) {
						
						readyToSearch = false;
						
						UserSearchWindowThread userSearchWindowThread = new UserSearchWindowThread();
						// The String argument is not read; the background task takes the term from
						// mSearchText.
						userSearchWindowThread.execute(new String [] {""});
						
						hideKeyboard();
						
					}
					
				} else {

					// show error message
					mNoUserFound.setVisibility(View.GONE);
					
					// AlertPopup receives its text through the "inMessage" extra.
					Intent alertIntent = new Intent(mContext, AlertPopup.class);
					alertIntent.putExtra("inMessage", "Please provide at least 3 letters.");
			        startActivity(alertIntent);
			        
				}
			}
		});
		
	}

	// ===============================================================
    // Overridden Methods
    // ===============================================================
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a return from UserWindow, which was started with USER_SEARCH_REQUEST, suppresses
		// the keyboard.
		if (requestCode == USER_SEARCH_REQUEST)
		{
			hideKeyBoard = true;
			hideKeyboard();
		}
	}
	
	@Override
	protected void doReloadAction() 
	{

	}
	
	/**
	 * Shows an error dialog whose OK button only dismisses it; nothing here finishes the activity.
	 * It is used when the request status is neither "ok" nor "error".
	 */
	private void promptToQuit(String msg)
	{
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setIcon(R.drawable.icon);

        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(msg); 

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
     	
	}
	
	private void showKeyboard()
	{
		// toggleSoftInput flips the keyboard's current state rather than forcing it on. Any
		// exception is printed, not thrown.
		try 
		{
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void hideKeyboard()
	{
		try 
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

			// Hiding needs the window token of a view in this window, so the call is skipped if
			// the service or view is missing.
			if (imm != null && mMessageView != null)
				imm.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void showProgress(String message)
	{
		// Indeterminate and not cancelable, so it stays up until hideProgress dismisses it.
		mProgressDialog = ProgressDialog.show(this, "", message, true, false);
	}
	
	@Override
	protected void hideProgress()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Groups a row's views. getView builds a new one per call and does not attach it to the row.
	 */
	public class ViewHolder 
	{
		TextView name;
		TextView desc;
		ImageView image;
	}
	
	// ===============================================================
	// searching the users
	// ===============================================================
	
	private class UserSearchWindowThread extends AsyncTask <String, Integer, XMLTag> 
	{
		// ===============================================================
	    // Constants
	    // ===============================================================
		
		private static final String TAG = "UserSearchWindowThread";
		
		// ===============================================================
		// Variables
		// ===============================================================
	
		RequestFactoryAndroid request = new RequestFactoryAndroid();
		
		/**
		 * Created in onPostExecute after the lists are filled, then attached by showAdapter.
		 */
		private UserSearchWindowAdapter mAdapter;
		
		/**
		 * Per-search lists parallel to mNames: a bitmap slot is null until its image loads, and a
		 * busy flag is true while a GetBitmapThread for that row runs.
		 */
		private ArrayList<Bitmap> mLBitmapAdapterList;
		private ArrayList<Boolean> mLThreadBusyList;
		private ArrayList<String> mLImages;
		
		// ===============================================================
		// On Class Called <Overridden> Methods
		// ===============================================================
		
		@Override
		protected void onPreExecute() 
		{
			// show progress
			UserSearchWindow.this.showProgress("Please wait");
		}

		@Override
		protected XMLTag doInBackground(String... arg0) 
		{
			// Runs off the UI thread. mUsers is replaced and filled later on the UI thread in
			// onPostExecute.
			XMLTag tag = buildAdapter();
			return tag;
		}

		private XMLTag buildAdapter()
		{
			return request.sendSearchUsersRequest(UserSearchWindow.this.mSearchText);
		}
		
		@Override
		protected void onPostExecute(XMLTag inTag) 
		{
			// The request's status string selects the outcome: "ok" shows results, "error" shows a
			// toast, and anything else shows the connection dialog.
			if (request.getStatus().equals("ok"))
			{
				// Create a new collection of users
				UserSearchWindow.this.mUsers = new UserList(null);
				// Create a new list for the names and images
				UserSearchWindow.this.mNames = new ArrayList<String>();
				UserSearchWindow.this.mImages = new ArrayList<String>();
				// Alias to this search's URL list, which GetBitmapThread reads by row position.
				mLImages = UserSearchWindow.this.mImages;
				mLBitmapAdapterList = new ArrayList <Bitmap> ();
				mLThreadBusyList = new ArrayList <Boolean> ();
				
				// A null response still leads to an empty adapter being attached below, so earlier
				// results disappear from the list.
				if (inTag != null)
				{
					//get the users
					XMLTag tag = inTag.findFirstTagByName("users", false);
					
					if(tag != null)
					{
						UserSearchWindow.this.mUsers.populateFromTag(tag);
					}
					
					// With zero users, the empty label is shown instead.
					if (UserSearchWindow.this.mUsers.size() == 0)
					{
						mNoUserFound.setVisibility(View.VISIBLE);
					}
					else
					{
						mNoUserFound.setVisibility(View.GONE);
						
						// add names to adapter for list
						for (int i=0; i < UserSearchWindow.this.mUsers.size(); i++)
						{
							UserSearchWindow.this.mNames.add(UserSearchWindow.this.mUsers.getUser(i).mName);
							
							// A null bitmap and false busy flag are added for each user so later
							// set(position) calls have a slot to replace.
							mLBitmapAdapterList.add(null);
							mLThreadBusyList.add(false);
							
							UserSearchWindow.this.mImages.add(UserSearchWindow.this.mUsers.getUser(i).mImageURL);
						}
					}
				}
				else
					Toast.makeText(mContext, "no user found.", Toast.LENGTH_LONG).show();
				
				// create and attach the adapter
				mAdapter = new UserSearchWindowAdapter();
				// Must come after the lists are filled, since getCount and getView read them.
				showAdapter();
				
				// remove progress
				UserSearchWindow.this.hideProgress();
			}
			else if (request.getStatus().equals("error"))
			{
				UserSearchWindow.this.hideProgress();
				Toast.makeText(mContext, "Unable to search", Toast.LENGTH_LONG).show();
			}
			else
			{
				UserSearchWindow.this.hideProgress();
				String errorMsg = "Check your device connection.";
				UserSearchWindow.this.promptToQuit(errorMsg);
			}

			readyToSearch = true;
		}		
		
		// ===============================================================
	    // Private methods
	    // ===============================================================
		
		// show adapter when data is available
		public void showAdapter()
		{
			// The list view is looked up again on every search and given the new adapter and
			// listeners.
			mList = (ListView)UserSearchWindow.this.findViewById(R.id.user_search_list_view);
			mList.setAdapter(mAdapter);
			
			// start a window when someone click on user list
			mList.setOnItemClickListener(mItemClickListener);
			
			mList.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 
				{
					// When scrolling stops, visible rows are rebuilt so bitmaps that loaded during
					// the scroll are shown.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						// reset data
						mAdapter.notifyDataSetChanged();
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
			});
			mList.setCacheColorHint(Color.TRANSPARENT);
			
			// refresh the list to be on top
			if (mAdapter.getCount() > 0)
			{
				// New results start from the top of the list.
				mList.setSelection(0);
			}
		}
		
		/**
		 * set() replaces the entry in place. It is synchronized because
		 * GetBitmapThread calls it from background threads.
		 */
		private synchronized void updateThreadList (int position, boolean status)
		{
			mLThreadBusyList.set(position, status);
		}
		
		/**
		 * Uses the same lock as updateThreadList: the enclosing search task instance.
		 */
		private synchronized void updateBitmapValue (int position, Bitmap bitmap)
		{
			mLBitmapAdapterList.set(position, bitmap);
		}
		
		/**
		 * The status argument is ignored; any call just redraws the rows.
		 */
		public void updateList(String status)
		{
			mAdapter.notifyDataSetChanged(); 
		}
		
		private class GetBitmapThread extends AsyncTask<Integer, Integer, String>
		{
			private static final String TAG = "GetBitmapThread";
			
			@Override
			protected void onCancelled() 
			{
			}
			
			@Override
			protected void onPreExecute() 
			{
			}
			
			@Override
			protected String doInBackground(Integer... args)
			{
				int position = args [0];
				// Reads this search's image list, which is parallel to the bitmap and busy lists.
				String url = mLImages.get(position);

				String status = "error";
				BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
				Bitmap bitmap = bitMapFromUrl.getBitmap();
				if (bitmap != null)
				{
					// On success the status carries the row position as text, so row 4 returns
					// "4"; otherwise it stays "error".
					status = String.valueOf(position);
					updateBitmapValue (position, bitmap);
				}

				// Cleared whether or not a bitmap arrived. After a failure the slot stays null and
				// not busy, so the next getView for that row starts another download.
				updateThreadList (position, false);
				
				return status;
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress)
			{
			}
			
			@Override
			protected void onPostExecute(String status)
			{
				// The list is redrawn only when a bitmap was stored.
				if (!status.equals("error"))
				{
					updateList (status);
				}
			}
		}
		
		public class UserSearchWindowAdapter extends BaseAdapter
		{
			// ===============================================================
		    // Constants
		    // ===============================================================
			
			private static final String TAG = "UserSearchWindowAdapter";

			// ===============================================================
			// Variables
			// ===============================================================
			
			private LayoutInflater 	mInflater;
			
			// ===============================================================
			// Default Constructor
			// ===============================================================
			
			public UserSearchWindowAdapter() 
			{
				mInflater = LayoutInflater.from(mContext);
			}
			
			// ===============================================================
		    // on Call Overridden Methods
		    // ===============================================================
			
			/**
			 * The number of items in the list 
			 */
	        public int getCount() 
	        {   
	                // The count comes from mNames, which is empty when a search found nothing or
	                // the response was null.
	                return UserSearchWindow.this.mNames.size();
	        }
	        
	        public Object getItem(int pos) 
	        {
	                return UserSearchWindow.this.mNames.get(pos);
	        }

	        public long getItemId(int position) 
	        {
	                return position;
	        }

	        /**
	         * Make a view to hold each row.
	         *
	         * @see android.widget.ListAdapter#getView(int, android.view.View,
	         *      android.view.ViewGroup) 
	         */
	        public View getView(final int position, View convertView, ViewGroup parent) 
	        {             
	        	// A new row is inflated on every call; convertView is not reused.
	        	final View view = mInflater.inflate(R.layout.user_search_list_item, null);
        		
	        	ViewHolder holder = new ViewHolder();
	        	
	        	// set username and description   
	        	holder.name = (TextView)view.findViewById(R.id.user_search_data);
	        	holder.name.setText(UserSearchWindow.this.mNames.get(position));
	        	
	        	// set image
	        	holder.image = (ImageView)view.findViewById(R.id.user_search_list_item_avatar);
        		// There are three cases. If there is no bitmap and no download, one is started and
        		// the image stays empty. If a download is running, the image is set to null. If
        		// the bitmap is loaded, it is shown.
        		if(mLBitmapAdapterList.get(position) == null && mLThreadBusyList.get(position) == false)
        		{
                    try
                    {
			        	// The row is marked busy before execute, so another getView for the same
			        	// row does not start a second download.
			        	updateThreadList (position, true);
			        	
			        	GetBitmapThread getBitmapThread = new GetBitmapThread();
			        	getBitmapThread.execute(position);
                    }
                    catch (RejectedExecutionException rejectedEx)
                    {
                    	// AsyncTask.execute throws this when its executor refuses the task.
                    	// Clearing the flag lets a later getView try again.
                    	updateThreadList (position, false);
					}
        		}
        		else
        		{
        			holder.image.setImageBitmap(mLBitmapAdapterList.get(position));
        		}
        		
				updateList ("");
                
                return (view);
	        }
		}
	}
	
	// set user to application and start user window
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) 
		{
			
			// set user and start user window
			ApplicationClass.getInstance().mUser = UserSearchWindow.this.mUsers.getUser(position);
			Intent intent = new Intent(mContext, UserWindow.class);
			// This request code is what makes onActivityResult suppress the keyboard on return.
			startActivityForResult(intent, USER_SEARCH_REQUEST);
		}
	};
	
}
