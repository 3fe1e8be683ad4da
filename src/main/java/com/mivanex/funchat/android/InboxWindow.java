/*
 * Shows one inbox as a scrolling list. A background task fetches the inbox XML for the id held in
 * ApplicationClass.getInstance().mInboxCurItemId and copies each item element's attributes into
 * parallel lists indexed by row. InboxWindowAdapter is then bound to the list view on the UI
 * thread. Each row that is drawn without an image starts its own background download, which stores
 * the bitmap in that row's slot and refreshes the adapter. Deleting a row sends a request, removes
 * the row from the cached XML and rebuilds the lists without a network call. Tapping a row opens a
 * sub-inbox, chat, game or gift window depending on the row's kind attribute.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.inbox.InboxItem;
import com.mivanex.funchat.android.inbox.InboxItemList;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;

/**
 * Needs ApplicationClass.mProperties and ApplicationClass.mSubscriber to be set; when either is
 * missing, onCreate or onResume closes this window and starts Launch instead.
 */
public class InboxWindow extends Activity {
	public String title;
	private static final String TAG = "InboxWindow";

	/**
	 * Modal dialog created by showProgress during a delete and the local reload that follows it;
	 * hideProgress dismisses it but keeps the reference.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Intent extra keys read in onCreate; the item click listener sets both when it opens a
	 * category row as a new InboxWindow.
	 */
	public static final String EXTRAS_WINDOW_TITLE 	= "inbox_window_extras_title";
	public static final String ITEM_ID         	= "inbox_window_extras_item_ID";
	
	/**
	 * Header text from the extras, defaulted to "Private Chat" when extras exist but carry no
	 * title; it stays null when there are no extras, so no titled header is shown then.
	 */
	private String mWindowTitle = null;
	/**
	 * Id read from the "play-inbox-id" setting; used when there are no extras, to pick the
	 * highlighted first row in getView, and by onBackPressed.
	 */
	private String mInboxID = null;
	/**
	 * Fallback item id used when extras carry no ITEM_ID, or when a category row has no id.
	 */
	private String mPrivateInboxId = null;

	/**
	 * When true, buildAdapter skips the network request and rebuilds the row lists from the
	 * itemNames already held. DeleteInboxItemThread sets it after a successful delete, and
	 * InboxWindowThread clears it once the load finishes.
	 */
	private boolean reloadLocal = false;
	/**
	 * Set from the "full_screen" extra, which category rows pass; onBackPressed then allows a
	 * normal back even while the main tab group is in the foreground.
	 */
	private boolean full_screen = false;

	/**
	 * Menu item id that links the delete entry added in the context menu to onContextItemSelected.
	 */
	public static final int DELETE_INBOX_ITEM		= 350;
	public static final String INBOX_ITEM_DELETE_PROMPT		= "Delete";

	
	/**
	 * Row index set when the context menu opens or when a deleted-thread row is tapped;
	 * deleteInboxItem reads it to choose the item and the itemNames entry to remove.
	 */
	private int mListItemSelected;
	/**
	 * buildAdapter rebuilds all of the following lists together with one entry per item element,
	 * so index i in each refers to the same row. Gift-only and game-only fields hold null for rows
	 * of other kinds.
	 */
	private ArrayList<String> mNames;
	private ArrayList<String> mId;
	private ArrayList<String> mKind;
	private ArrayList<String> mGameID;
	private ArrayList<String> mImages;
	/**
	 * One slot per row, null until GetBitmapThread stores the downloaded image; its size is the
	 * adapter's row count.
	 */
	private ArrayList<Bitmap> mBitmapAdapterList;
	/**
	 * True while a GetBitmapThread for that row is running, so getView does not start a second
	 * download for the same row.
	 */
	private ArrayList<Boolean> mThreadBusyList;
	private ArrayList<String> mDate;
	private ArrayList<String> mDesc;
	private ArrayList<String> mUnread;
	
	private ArrayList<Boolean> mPrank;
	private ArrayList<String> mUrl;
	
	private ArrayList<String> mSenderID;
	private ArrayList<String> mSenderImage;
	private ArrayList<String> mSenderMessage;
	private ArrayList<String> mSenderName;
	
	/**
	 * Item elements of the last fetched inbox; a delete removes one by index, so a later local
	 * reload leaves it out.
	 */
	private ArrayList<XMLTag> itemNames;  // used for delete
	/**
	 * InboxItem objects built from the same inbox element; the context menu, delete and click
	 * handlers look items up by row position.
	 */
	private InboxItemList mCurItems = null;
	
	/**
	 * This window. makeOkAlert and the listeners build dialogs and intents on it.
	 */
	private Context mContext = null;
	/**
	 * Assigned only by getListeners when the main tab group is in the foreground, so updateBalance
	 * does nothing otherwise.
	 */
	private TextView mCoinBalanceLabel;
	private ListView mList;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {     
     super.onConfigurationChanged(newConfig);    
      // Hides the inline progress bar and any progress dialog when the configuration changes.
      hideProgress();
    }
	
	/**
	 * This window's adapter. Each load replaces it.
	 */
	private InboxWindowAdapter mAdapter = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Returns before the layout is set, so none of the view lookups below run when properties
		 // are missing.
		 if (ApplicationClass.mProperties == null) {
		        	finish();
					startActivity(new Intent(InboxWindow.this, Launch.class));	
					return;
		 }
		setContentView(R.layout.inbox_window);
		mContext = this;
		
		mInboxID = Utils.getString("play-inbox-id");
		mPrivateInboxId = Utils.getString("private-inbox-id");
		
		reloadLocal = false;

		// Validate potentially null extras.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A category row passes its own id and name, so the new window loads that sub-inbox and
		// shows the category name as its header.
		if (null != extras) {
			full_screen	= extras.getBoolean("full_screen", false);
			ApplicationClass.getInstance().mInboxCurItemId = extras.getString(ITEM_ID);
			if (ApplicationClass.getInstance().mInboxCurItemId == null) {
				ApplicationClass.getInstance().mInboxCurItemId = mPrivateInboxId;
			}
			
			mWindowTitle = extras.getString(EXTRAS_WINDOW_TITLE);
			if (mWindowTitle == null || mWindowTitle.equals("")) {
				mWindowTitle = "Private Chat";
			}
			extras.clear();
		} else {
			// With no extras, the play inbox id is loaded and mWindowTitle stays null.
			ApplicationClass.getInstance().mInboxCurItemId = mInboxID;
		}
		
		getListeners();

		// Handle main thread tab if any.
		if (ApplicationClass.getInstance().mInboxCurItemId == null || ApplicationClass.getInstance().mInboxCurItemId.equals("-1")) {
			ApplicationClass.getInstance().mInboxCurItemId = "-1";
			FrameLayout view1 = (FrameLayout) findViewById(R.id.window_header);
			view1.setVisibility(View.VISIBLE);
			FrameLayout spacerView = (FrameLayout) findViewById(R.id.window_spacer);
			if (MainActivityGroup.mInForeground) {
				spacerView.setVisibility(View.VISIBLE);
			} else {
				spacerView.setVisibility(View.GONE);
			}
			TextView header = (TextView) findViewById(R.id.window_header_text);	
		    header.setText(mWindowTitle);
		    Button button = (Button) findViewById(R.id.refresh_button);
		    button.setOnClickListener(new OnClickListener() {
		        public void onClick(View v) {
		        	Intent intent = new Intent(mContext, UserSearchWindow.class);
		        	startActivity(intent);
		        }
		    });
		    button = (Button) findViewById(R.id.compose_button);
		    button.setOnClickListener(new OnClickListener() {
		        public void onClick(View v) {
		        	doComposeButton();
		        }
		    });
		} else if (ApplicationClass.getInstance().mInboxCurItemId != null) {
			if (mWindowTitle != null && !mWindowTitle.equals("")) {
				FrameLayout view1 = (FrameLayout) findViewById(R.id.window_header);
				view1.setVisibility(View.VISIBLE);
				TextView header = (TextView) findViewById(R.id.window_header_text);	
			    header.setText(mWindowTitle);
				FrameLayout spacer = (FrameLayout) findViewById(R.id.window_spacer);
				if (!MainActivityGroup.mInForeground) {
					spacer.setVisibility(View.GONE);
				} 
				
				final Button button1 = (Button) findViewById(R.id.refresh_button);
				button1.setVisibility(View.GONE);
				final Button button2 = (Button) findViewById(R.id.compose_button);
				button2.setVisibility(View.GONE);
			}
		}

		// If we are on the foreground, padding should be added to leave space for the main tab.
		if (MainActivityGroup.mInForeground == true) {
			// This local variable hides the mList field; the field is assigned later, in
			// showAdapter.
			ListView mList = (ListView) findViewById(R.id.list_view);
		    mList.setPadding(0, 0, 0, 49);
		}
		
		// Starts the first load; the list stays empty until InboxWindowThread finishes.
		doReloadAction();
	}

	@Override
	public void onBackPressed()
	{
	    //return next activity on the stack
		if (Utils.getString("play-inbox-id") != null && ( full_screen || MainActivityGroup.mInForeground == false)) {
			ApplicationClass.getInstance().mInboxCurItemId = Utils.getString("play-inbox-id");
			super.onBackPressed();	
		} else if (MainActivityGroup.mInForeground == true) {
			promptToQuit();
		}
	}
	
	/**
	 * Confirmation dialog shown on back while the main tab group is in the foreground; Yes
	 * finishes only this activity and No just closes the dialog.
	 */
	private void promptToQuit() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("FunChat");
        alertDialogBuilder.setMessage("Do you want to quit?");

         // Setting OK Button
		alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			// What to do on yes?
			 public void onClick(DialogInterface dialog, int which) {
				InboxWindow.this.finish(); 
			 }
		});
		
		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			// On 'No'?
			 public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
				
		// Showing Alert Message
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
    }

	protected void onResume() {
		super.onResume();
		// A debug toast naming the window appears only when the string resource toast_window_name
		// is "yes".
		if (getResources().getString(R.string.toast_window_name).equals("yes")) {
			Toast toast = Toast.makeText(this, "InboxWindow", Toast.LENGTH_SHORT);
			toast.show();
		}
		
		FrameLayout view1 = (FrameLayout) findViewById(R.id.main_tab_layout);
		view1.setVisibility(View.VISIBLE);
		
		// The coin balance is refreshed only when a subscriber exists; otherwise the window closes
		// and Launch starts.
		if (ApplicationClass.mSubscriber == null) {
        	finish();
			startActivity(new Intent(InboxWindow.this, Launch.class));
		} else {
			updateBalance();
		}
		
		if (ApplicationClass.mProperties == null) {
        	finish();
			startActivity(new Intent(InboxWindow.this, Launch.class));
		}
	}
	
	protected void onPause() {
		super.onPause();
		// The main tab layout stays visible while an achievement is being shown, and is hidden on
		// pause otherwise.
		if (ApplicationClass.mShowingAchievement == false) {
			FrameLayout view1 = (FrameLayout) findViewById(R.id.main_tab_layout);
			view1.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Each call runs a new task for whichever id is stored in mInboxCurItemId at that moment, so
	 * callers must set that id first.
	 */
	public void doReloadAction() {
		// make request for inbox now and build adapter when items arrive. 
		InboxWindowThread thread = new InboxWindowThread();
		thread.execute(ApplicationClass.getInstance().mInboxCurItemId);
	}
	
	/**
	 * Clears any previous recipients before asking MainActivityGroup to open its screen 7.
	 */
	protected void doComposeButton(){
		ApplicationClass.getInstance().mRecipientList = null;
		MainActivityGroup.getInstance().openNewActivity(7);
	}
	
	/**
	 * Runs buildAdapter off the UI thread, then attaches the adapter on the UI thread when the
	 * result is "ok". Any other result shows a connection alert, and reloadLocal is cleared in
	 * both cases.
	 */
	private class InboxWindowThread extends AsyncTask<String, Integer, String> {
		private static final String TAG = "InboxWindowThread";

		@Override
		protected String doInBackground(String... params) {
			String curItemID = params[0];
			return buildAdapter(curItemID);
		}

		@Override
		protected void onPostExecute(String response) {
			// Hide the throbber from here on out. 
			hideProgress();
			
			reloadLocal = false;

			if (response.equals("ok")) {
				showAdapter();
			}
			else {
				Utils.alert(mContext, "Check your device's connection.");
			}
		}
	}
	
	/**
	 * Unlike the no-argument overload, this one only shows the message under an "Error" title; OK
	 * just closes the dialog.
	 */
	private void promptToQuit(String arg0) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
         
        alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(arg0);
        
         // Setting OK Button
     
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 return;
			 }
		});
				
		// Showing Alert Message
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		

		return;
    }

	
	/**
	 * Returns "error" when the network request returns nothing or the reply has no inbox element;
	 * in those cases the previous row lists are left untouched. Otherwise it returns "ok" after
	 * replacing every row list and mAdapter.
	 */
	private String buildAdapter(String curItemID) {
		if (ApplicationClass.mProperties == null) {
        	finish();
			startActivity(new Intent(InboxWindow.this, Launch.class));	
        }

		RequestFactoryAndroid request;
		String status = "error";
		XMLTag inboxTag = null;
		// During a local reload the request is skipped, so inboxTag stays null and the parsing
		// block below is skipped too; the rows then come from the itemNames left by the delete.
		if (reloadLocal == false) {
			request = new RequestFactoryAndroid(curItemID);
			inboxTag = request.sendGetInboxRequest(true);
		}
		if (inboxTag == null && reloadLocal == false) {			
			return status;
		}
		
		if (reloadLocal == false && inboxTag != null) {
			XMLTag inboxItems = inboxTag.findFirstTagByName("inbox", false);
		    if (inboxItems == null) return status;
		    itemNames = inboxItems.getTagsByName("item", false);
		    mCurItems = new InboxItemList(inboxItems);
		}

		mNames = new ArrayList<String>();
		mId = new ArrayList<String>();
		mKind = new ArrayList<String>();
		
		mPrank = new ArrayList<Boolean>();
		mUrl = new ArrayList<String>();
		mSenderID = new ArrayList<String>();
		mSenderImage = new ArrayList<String>();
		mSenderMessage = new ArrayList<String>();
		mSenderName = new ArrayList<String>();
		
		mGameID = new ArrayList<String>();
		mImages = new ArrayList<String>();
		mBitmapAdapterList = new ArrayList<Bitmap>();
		mThreadBusyList = new ArrayList<Boolean>();
		mDate = new ArrayList<String>();
		mDesc = new ArrayList<String>();
		mUnread = new ArrayList<String>();
		// Example: an item of kind "game" stores its gameid and null gift fields, while an item of
		// kind "gift" stores its prank, url and sender attributes and a null game id.
		for (int i = 0; i < itemNames.size(); i++) {
			mKind.add(itemNames.get(i).getAttribute("kind"));
			if (mKind.get(i).equals("audiogift") || mKind.get(i).equals("gift")) {
				mPrank.add(itemNames.get(i).getAttributeBoolean("prank"));
				mUrl.add(itemNames.get(i).getAttribute("url"));
				mSenderID.add(itemNames.get(i).getAttribute("senderid"));
				mSenderImage.add(itemNames.get(i).getAttribute("senderimage"));
				mSenderMessage.add(itemNames.get(i).getAttribute("sendermsg"));
				mSenderName.add(itemNames.get(i).getAttribute("sendername"));
			} else {
				mPrank.add(null);
				mUrl.add(null);
				mSenderID.add(null);
				mSenderImage.add(null);
				mSenderMessage.add(null);
				mSenderName.add(null);
			}
			if (mKind.get(i).equals("game")) {
				mGameID.add(itemNames.get(i).getAttribute("gameid"));
			} else {
				mGameID.add(null);
			}
			mNames.add(itemNames.get(i).getAttribute("name"));
			mId.add(itemNames.get(i).getAttribute("id"));
			// The stored image address is whatever P2W.getMediaServer returns for the item's image
			// attribute.
			mImages.add(P2W.getMediaServer(itemNames.get(i).getAttribute("image")));
			// Every row starts with no bitmap and no running download; getView starts the download
			// the first time the row is drawn.
			mBitmapAdapterList.add(null);
			mThreadBusyList.add(false);
			mDate.add(itemNames.get(i).getAttribute("date"));
			mDesc.add(itemNames.get(i).getAttribute("desc"));
			mUnread.add(itemNames.get(i).getAttribute("unread"));
		}
		// The adapter is the one updateList refreshes.
		mAdapter = new InboxWindowAdapter();

		status = "ok";
		return status;
	}
	
	/**
	 * Sets a transparent cache colour hint and no divider, wires the click and context-menu
	 * listeners, and scrolls to the top when there are rows.
	 */
	public void showAdapter() {  
		mList = (ListView) findViewById(R.id.list_view);
		mList.setAdapter(mAdapter); 
		mList.setOnItemClickListener(mItemClickListener);
		mList.setCacheColorHint(0x00000000);
		mList.setDivider(null);
		mList.setOnCreateContextMenuListener(mCreateContextMenuListener);
		
		if (mAdapter.getCount() > 0) {
			mList.setSelection(0);
		}
	}
	
	/**
	 * Refreshes this window's adapter. The argument does not affect the refresh.
	 */
	public void updateList(String pos) {  
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the activity's parallel lists directly, so every list must be rebuilt before
	 * notifyDataSetChanged or setAdapter runs.
	 */
	public class InboxWindowAdapter extends BaseAdapter {
		private static final String TAG = "InboxWindowAdapter";

		private LayoutInflater mInflater;
		
		public InboxWindowAdapter() {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		
		public View getView(int position, View convertView, ViewGroup parent) {
	
			final View view;
			// A new view is inflated on every call and convertView is ignored. The first row of
			// the play inbox uses the hot-item layout with white text.
			if (position == 0 && ApplicationClass.getInstance().mInboxCurItemId.equals(mInboxID)) {
				view = mInflater.inflate(R.layout.inbox_window_hot_item, null);
			} else {
				view = mInflater.inflate(R.layout.inbox_window_item, null);
			}
			final ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.inbox_window_item_image);
			holder.name = (TextView) view.findViewById(R.id.inbox_window_item_name);
			holder.desc = (TextView) view.findViewById(R.id.inbox_window_item_desc);
			holder.date = (TextView) view.findViewById(R.id.inbox_window_item_date);

			String title = "";
			String desc = "";
			String date = "";
			String unread = "";
			
			// Missing entries leave the empty defaults, so the row still draws.
			try {
				title = mNames.get(position);
				desc = mDesc.get(position);
				date = mDate.get(position);
				unread = mUnread.get(position);
				
			} catch (IndexOutOfBoundsException e) {
				
			}
			holder.name.setText(title);
			holder.desc.setText(desc);
			holder.next = (TextView) view.findViewById(R.id.next);
			if (position == 0 && ApplicationClass.getInstance().mInboxCurItemId.equals(mInboxID)) {
				holder.name.setTextColor(Color.WHITE);
				holder.desc.setTextColor(Color.WHITE);
				holder.next.setTextColor(Color.WHITE);
			}
			// Game rows and rows without a date hide the date. Otherwise only the first three
			// space-separated words are kept, for example "one two three four" becomes "one two
			// three". A date with fewer than three words leaves the date view as the layout has
			// it.
			if (date != null && !mKind.get(position).equals("game")) {
				String[] chunks = date.split(" ");
				if (chunks.length > 2) {
					date = chunks[0] +" " + chunks[1] + " " + chunks[2];
					holder.date.setText(date);
					holder.date.setVisibility(View.VISIBLE);
				}
			} else {
				holder.date.setVisibility(View.GONE);
			}
			holder.unread = (TextView) view.findViewById(R.id.inbox_window_item_unread);
			// The unread badge shows the count for any value other than "0"; the click listener
			// sets it to "0" when a row is opened.
			if (!mUnread.get(position).equals("0")) {
				holder.unread.setText(unread);
				holder.unread.setVisibility(View.VISIBLE);
			} else {
				holder.unread.setVisibility(View.INVISIBLE);
			}
			
			if (mBitmapAdapterList != null) {
				if (position < mBitmapAdapterList.size()) {
					if (mBitmapAdapterList.get(position) != null) {
						try {
							holder.image.setImageBitmap(mBitmapAdapterList.get(position));
						} catch (IndexOutOfBoundsException e) {
							
						}
					}
				}
			}
			// A position past the end falls back to the last row; for example, position 5 with 5
			// entries checks index 4.
			int index = position;
			if (index >=  mThreadBusyList.size()) {
				index = mThreadBusyList.size() - 1;
			}
			// The download starts only when there is no bitmap yet and none is in progress. Rows
			// with no image address get the default drawable instead.
			if (mBitmapAdapterList.get(index) == null
				&& mThreadBusyList.get(index) == false) {
				if (mImages.get(index) != null && !mImages.get(index).equals("")) {
					try {
						updateThreadList(index, true);
						GetBitmapThread getBitmapThread = new GetBitmapThread();
						getBitmapThread.execute(index);
					} catch (IndexOutOfBoundsException e) {
						
					}
				} else {
					holder.image.setImageDrawable(getResources().getDrawable(R.drawable.chatty));
				}

			}

			return view;
		}

		/**
		 * set() replaces one entry in place and leaves the list size unchanged. Both updaters lock
		 * the adapter, so background threads do not interleave their updates.
		 */
		private synchronized void updateThreadList(int position, boolean status) {
			try{
				mThreadBusyList.set(position, status);
			} catch (IndexOutOfBoundsException e) {
				// The list may have been rebuilt while the bitmap was loading.
			}
		}
		
		private synchronized void updateBitmapValue(int position, Bitmap bitmap) {
			try{
				mBitmapAdapterList.set(position, bitmap) ;
			} catch (IndexOutOfBoundsException e) {
				// The list may have been rebuilt while the bitmap was loading.
			}
		}

		
		/**
		 * Downloads one row's image off the UI thread. On success it stores the bitmap and returns
		 * the row index as text. The busy flag is cleared even on failure, so the next getView for
		 * that row tries again. onPostExecute refreshes the list only after a success.
		 */
		private class GetBitmapThread extends AsyncTask<Integer, Integer, String> {
			private static final String TAG = "GetBitmapThread";
			
			@Override
			protected void onCancelled() {
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(Integer... params) {
				int position = params[0];
				String image_url = mImages.get(position);
				String status = "error";
				BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(image_url);
				Bitmap bitmap = bitMapFromUrl.getBitmap();
				if (bitmap != null) {
					status = String.valueOf(position);
					updateBitmapValue(position, bitmap);
				}
				updateThreadList(position, false);

				return status;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
			}

			@Override
			protected void onPostExecute(String status) {
				if (!status.equals("error")) {
					updateList(status);
				}
			}
		}
		
		/**
		 * Filled fresh in each getView and never attached to the view as a tag, so it only groups
		 * the row's views during that call.
		 */
		public class ViewHolder {
			ImageView image;
			TextView name;
			TextView desc;
			TextView date;
			TextView unread;
			TextView next;
		}

		/**
		 * The number of items in the list is determined by the number of entries
		 * in the bitmap list.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public final int getCount() {
			return mBitmapAdapterList.size();
		}

		/**
		 * Returns the bitmap loaded for the row, if any.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public final Object getItem(int position) {
			return mBitmapAdapterList.get(position);
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public final long getItemId(int position) {
			return position;
		}

	}
	
	private void showProgress(String note) {
		// Shows an indeterminate dialog that cannot be cancelled, with an empty title and the
		// given note.
		mProgressDialog = ProgressDialog.show(this, "", note, true, false);
	}
	
	private void hideProgress() {
		// Hides the layout's inline progress bar as well as the dialog, so it is called after both
		// the first load and a delete.
		ProgressBar anim = (ProgressBar) findViewById(R.id.progress_bar);
		anim.setVisibility(View.GONE);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	
	private View.OnCreateContextMenuListener mCreateContextMenuListener = new View.OnCreateContextMenuListener()
	{
		// Records the pressed row for deleteInboxItem. The delete entry is added only for kinds
		// other than game and catg, compared in lower case.
		public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo)
		{
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        mListItemSelected = info.position;
       		InboxItem item = mCurItems.getItem(mListItemSelected);
       		String kind = item.mKind.toLowerCase();
       		if (!kind.equals("game") && !kind.equals("catg")) {
				menu.setHeaderTitle(item.mName);
				menu.add(0, DELETE_INBOX_ITEM, 1, 
						INBOX_ITEM_DELETE_PROMPT);
       		}
		}
	};	
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		switch (aItem.getItemId())
		{

		case DELETE_INBOX_ITEM:
			deleteInboxItem();
			return true;
		}
		return super.onContextItemSelected(aItem);
	}

	
	/**
	 * Does nothing before the first load has built mCurItems. It passes the item's server id and
	 * the row index as strings to the delete task.
	 */
	private void deleteInboxItem() {
		if (mCurItems != null) {
			InboxItem item = mCurItems.getItem(mListItemSelected);
			DeleteInboxItemThread thread = new DeleteInboxItemThread();
			String[] data = {item.mID, Integer.toString(mListItemSelected)};
			thread.execute(data);
		}
	}
	
	/**
	 * Shows a blocking dialog while the delete request runs, then acts on the request's status.
	 * "ok" triggers a local reload, "error" shows a toast, and any other status shows a connection
	 * error dialog.
	 */
	private class DeleteInboxItemThread extends AsyncTask<String, Integer, XMLTag> {
		private static final String TAG = "DeleteInboxItemThread";
		
		RequestFactoryAndroid request = new RequestFactoryAndroid();
		String curItemID = null;
		String itemIndex = null;
		

		@Override
		protected void onPreExecute() {
			showProgress("Please wait...");
		}

		@Override
		protected XMLTag doInBackground(String... params) {
			curItemID = params[0];
			itemIndex = params[1];
			
			XMLTag inTag = request.sendDeleteInboxItemRequest(curItemID);
			return inTag;
		}

		@Override
		protected void onPostExecute(XMLTag inTag) {
			hideProgress();

			if (request.getStatus().equals("ok") == true) {
				// parseInt yields an int, so List.remove(int) removes by position rather than by
				// value. The XML entry and the InboxItem entry are then dropped before the lists
				// are rebuilt.
				itemNames.remove(Integer.parseInt(itemIndex));
				mCurItems.removeItemByID(curItemID);
				reloadLocal = true;
				// This dialog stays up until InboxWindowThread's onPostExecute calls hideProgress.
				showProgress("Checking messages...");
				doReloadAction();
			} else if	(request.getStatus().equals("error") == true){
				Toast toast = Toast.makeText(mContext, "Unable to delete", Toast.LENGTH_LONG);
				toast.show();
			} else {
				String msg = "Check your device connection.";
				promptToQuit(msg);
			}
		}
	}

	private OnItemClickListener mItemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
			// A row whose description contains "has deleted this thread." only shows that text;
			// pressing OK deletes the row from this inbox.
			if (mDesc.get(position).contains("has deleted this thread.")) {
				mListItemSelected = position;
				String message = mDesc.get(position);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				 
				alertDialogBuilder.setIcon(R.drawable.icon);
				alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
		    	alertDialogBuilder.setMessage(message);

				alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
							deleteInboxItem();
						}
					  });
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				InboxItem item = mCurItems.getItem(position);
				String thisItem = mKind.get(position).toLowerCase();
				
				// The row is marked read locally and redrawn before it is opened.
				if (position < mUnread.size()) {
					mUnread.set(position, "0");
					updateList("");
				}
				
				// Sets the shared id before opening a new full-screen InboxWindow for the
				// category. Back in that window resets the id to the play inbox.
				if (thisItem.equals("catg")){
					ApplicationClass.getInstance().mInboxCurItemId = item.mID;
					if (ApplicationClass.getInstance().mInboxCurItemId == null) {
						ApplicationClass.getInstance().mInboxCurItemId = mPrivateInboxId;
					}
									
					Intent intent = new Intent(mContext, InboxWindow.class);
					intent.putExtra(ITEM_ID, item.mID);
					intent.putExtra(EXTRAS_WINDOW_TITLE, item.mName);
					intent.putExtra("full_screen", true);
					mContext.startActivity(intent);
				} else if (thisItem.equals("chat")) {

					// A chat row is marked read on the server and stored as the current item. The
					// main thread id "-1" opens PrivateChatWindow with chat_type 12; any other id
					// opens ChatWindow.
					RequestFactoryAndroid req2 = new RequestFactoryAndroid();
					req2.sendMarkItemReadRequest(item);

					ApplicationClass.getInstance().setInboxItem(item);
					if (ApplicationClass.getInstance().mInboxCurItemId.equals("-1")) {
						Intent intent = new Intent(mContext, PrivateChatWindow.class);
						intent.putExtra("chat_type", 12);
						startActivity(intent);	
						overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
					} else {
				    	Intent intent = new Intent(mContext, ChatWindow.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
					}
				} else if (thisItem.equals("game")) {
					// The game image is fetched here before the window opens. Games of type 1 open
					// nothing from this list.
					String roomID = mId.get(position);
					String gameID = mGameID.get(position);
			        GameInfo gameInfo = ApplicationClass.mGameManifest.get(gameID);
		            BitmapFromUrl bmpFromUrl = new BitmapFromUrl(gameInfo.mImage);
					gameInfo.mBitmap = bmpFromUrl.getBitmap();
					ApplicationClass.mGameInfo = gameInfo;
						
					if (gameInfo.mType != 1) {
						Intent intent;
						// When P2W is in use, the game opens in ChatWindowP2W with chat_type 201
						// and the item stored; otherwise it opens in GameWindow. Both receive the
						// row id as roomID.
						if (P2W.inUse()) {
							ApplicationClass.getInstance().setInboxItem(item);
							intent = new Intent(mContext, ChatWindowP2W.class);
							intent.putExtra("chat_type", 201);
						} else {
							intent = new Intent(mContext, GameWindow.class);
						}
						intent.putExtra("roomID", roomID);
						intent.putExtra("gameID", gameID);
			  			startActivity(intent);
			  			overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
					}
				} else if (thisItem.equals("audiogift") || thisItem.equals("gift")) {
					// new window with option to accept the gift
	    			ApplicationClass.getInstance().mUser = null;
					Intent intent = new Intent(mContext, GiftInboxItemWindow.class);

					intent.putExtra("prank",			mPrank.get(position));
					intent.putExtra("url", 				mUrl.get(position));
					intent.putExtra("senderid", 		mSenderID.get(position));
					intent.putExtra("senderimage", 		mSenderImage.get(position));
					intent.putExtra("sendermessage", 	mSenderMessage.get(position));
					intent.putExtra("sendername", 		mSenderName.get(position)); 
		  			startActivity(intent);
					overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
				}
			}
		}
	};
	
	
	/**
	 * The label exists only in foreground mode; the balance comes from the current subscriber.
	 */
	private void updateBalance(){
		if (mCoinBalanceLabel != null){
			mCoinBalanceLabel.setText(ApplicationClass.mSubscriber.mBalance.toString());
		}
	}
	

	private void getListeners(){
		// The free-coins panel is shown and wired only when the main tab group is in the
		// foreground; its text joins the label resource, a space, the currency label and "! >>".
		if (MainActivityGroup.mInForeground) {
			FrameLayout showOffersLabel = (FrameLayout) findViewById(R.id.free_coins_layout);
	        showOffersLabel.setVisibility(View.VISIBLE);
			showOffersLabel.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	doShowOffersAction();
	            }
	        });
	        
	        mCoinBalanceLabel = (TextView) findViewById(R.id.store_coin_balance_text);
	        TextView showOffersAction = (TextView) findViewById(R.id.store_show_offers_text);
	        showOffersAction.setText(getResources().getString(R.string.show_free_coins_text_label) + " " + ApplicationClass.getInstance().mCurrencyLabel + "! >>");
		}
	} 
	
	protected void doShowOffersAction() {	
		// Records the analytics event first, then opens the Tapjoy offer wall for the current
		// subscriber id.
		Analytics.trackEvent(this, "offers selected", 0);
		TapjoyConnect.getTapjoyConnectInstance(this).showOffers(this, ApplicationClass.mSubscriber.mID);
	} 
	
	/**
	 * Shows the message under the app name; OK only closes the dialog.
	 */
	public void makeOkAlert(String message) {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
         
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(message);
        
         
        alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						return;
					}
				  });
        
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }

	
}
