/*
 * Shows a server-fetched list of public inbox entries, led by a fixed user-search row, and opens a
 * category, chat or game screen when a row is tapped. When a reload is pending, onResume starts a
 * background task that calls buildAdapter. buildAdapter fills parallel per-row lists, where row 0
 * is the search row and server item i is row i+1, and builds a new adapter, which the UI thread
 * then attaches to the list view. For each row whose bitmap is missing, the adapter starts a
 * download task that stores the image in place and redraws through the static updateList. The
 * static mCurItemsID, mAdapter and mContext are set by this activity and read by the static
 * helpers.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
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

public class PublicInboxWindow extends Activity
{
	protected static final String TAG = "PublicInboxWindow";
	
	/**
	 * Category ID sent with each inbox request. It starts as the all-categories ID and is replaced
	 * by the ID of the last tapped row, so the next reload asks for that entry.
	 */
	public static String mCurItemsID = null;
	
	/**
	 * True until a load succeeds; onResume reloads only while it is set, and a busy or failed load
	 * sets it again.
	 */
	private boolean mNeedsReload;
	/**
	 * Written on the UI thread and read by the background task, hence volatile. Only the task that
	 * starts a request sets it, and only that task's onPostExecute clears it, so a second task
	 * that finds it set returns "busy" without fetching.
	 */
	public volatile boolean mServerThreadBusy;
	
	private Typeface mTypeface;
	private TextView mCoinBalanceLabel;
	
	private String mAllItemsID;
	/**
	 * mNames, mDesc, mKind, mGameID, mId and mImages are parallel lists with one entry per row,
	 * all rebuilt together in buildAdapter; getCount uses the size of mNames.
	 */
	private ArrayList<String> mNames;
	
	private ArrayList<String> mDesc;
	public static PublicInboxWindowAdapter mAdapter;
	/**
	 * Set in onCreate so the static helpers and the row click code have a context for dialogs and
	 * intents.
	 */
	private static PublicInboxWindow mContext;
	private ArrayList<String> mKind;
	private ArrayList<String> mGameID;
    private ArrayList<String> mId;
	private ArrayList<String> mImages;
	/**
	 * Per-row bitmap cache and download-in-progress flags, indexed like mNames; after buildAdapter
	 * fills them, the adapter only replaces entries by index.
	 */
	private static ArrayList<Bitmap> mBitmapAdapterList;
	private static ArrayList<Boolean> mThreadBusyList;
	private InboxItemList mCurItems;
    /**
     * Only a positive unread attribute overwrites this, so it holds the last positive value seen
     * and keeps its previous value when none is positive.
     */
    private int mUnreadInboxItems = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.public_window);
	
		mContext = this;
		
		// Every visit starts on the all-categories list and marks it for loading, which the
		// onResume that follows performs.
		mAllItemsID = Utils.getString("all-categories-id");
		mCurItemsID = mAllItemsID;
		mNeedsReload = true;
		
		getListeners();
		
		Analytics.trackPage(this, null);
	} // end onCreate
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Debug toast, shown only when the resource string is "yes".
		if (this.getResources().getString(R.string.toast_window_name).equals("yes")) {
			Toast.makeText(this, "PublicInboxWindow", Toast.LENGTH_SHORT).show();
		}
		
    	FrameLayout inboxLayout 	= (FrameLayout)findViewById(R.id.main_tab_layout);
    	inboxLayout.setVisibility(View.VISIBLE);
		
		// Without a subscriber the activity closes and restarts at Launch; the reload check below
		// runs in either case.
		if (ApplicationClass.mSubscriber == null) {
			finish();
			startActivity(new Intent(this, Launch.class));
		} else {
			this.updateBalance();
		}
		
		if (mNeedsReload)
			doReloadAction();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// The tab layout stays visible while an achievement is showing; otherwise it is hidden
		// until onResume shows it again.
		if (!ApplicationClass.mShowingAchievement) {
   			FrameLayout inboxLayout 	= (FrameLayout)findViewById(R.id.main_tab_layout);
   			inboxLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}
	
	private void updateBalance()
	{
		// The label is null when getListeners skipped the foreground setup, and then nothing is
		// updated.
		if (mCoinBalanceLabel != null) {
			mCoinBalanceLabel.setText(ApplicationClass.mSubscriber.mBalance.toString());
		}
	}
	
	private void getListeners()
	{
		// The coin controls are wired only when the main activity group is in the foreground;
		// otherwise mCoinBalanceLabel stays null.
		if (MainActivityGroup.mInForeground) {
			FrameLayout showOffersLabel = (FrameLayout)findViewById(R.id.free_coins_layout);
			showOffersLabel.setVisibility(View.VISIBLE);
			
			showOffersLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doShowOffersAction();
				}
			});
			
			mCoinBalanceLabel = (TextView)findViewById(R.id.store_coin_balance_text);
			
			TextView showOffersAction = (TextView)findViewById(R.id.store_show_offers_text);
			showOffersAction.setText(
					this.getResources().getString(R.string.show_free_coins_text_label) +
					" " + ApplicationClass.getInstance().mCurrencyLabel + "! >>");
		}
	}
	
	protected void doShowOffersAction()
	{
		Analytics.trackEvent(this, "offers selected", 0);
		// Requires a non-null subscriber, since its ID is passed to the offer wall.
		TapjoyConnect.getTapjoyConnectInstance(this).showOffers(this, ApplicationClass.mSubscriber.mID);
	}
	
	public void doReloadAction()
	{
		PublicInboxWindowThread publicInboxWindowThread = new PublicInboxWindowThread();
		// The argument reaches buildAdapter as url, which never reads it; the request is keyed by
		// mCurItemsID.
		publicInboxWindowThread.execute("");
	}
	
	public static void updateList(String position)
	{
		// Ignores position and redraws every visible row, so getView picks up bitmaps stored by
		// finished downloads; mAdapter must already be built.
		mAdapter.notifyDataSetChanged();
	}
	
	public void showAdapter()
	{
		ListView lv = (ListView)findViewById(R.id.public_inbox_list_view);

		// Runs after each successful load and replaces the previous adapter with the newly built
		// one.
		lv.setAdapter(mAdapter);
		lv.setCacheColorHint(0);
		lv.setDivider(null);
		lv.setOnItemClickListener(mItemClickListener);
		
		lv.setVisibility(ListView.VISIBLE);
	}
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			InboxItem item = null;
			// Row 0 is the search row and has no inbox item.
			if (position == 0) {
				Intent intent = new Intent(PublicInboxWindow.mContext, UserSearchWindow.class);
				startActivity(intent);
			} else {
				if (position > 0) {
					// Row positions run one ahead of mCurItems, so tapping row 3 reads item 2.
					item = mCurItems.getItem(position-1);

					PublicInboxWindow.mCurItemsID = item.mID;
				}
				
				// The kind is compared in lower case; rows of any other kind only update
				// mCurItemsID.
				String thisItem = mKind.get(position).toLowerCase();
				
				if (thisItem.equals("catg")) {
					ApplicationClass.getInstance().mInboxCurItemId = 
						PublicInboxWindow.mCurItemsID;
						
					Intent intent = new Intent(PublicInboxWindow.mContext, InboxWindow.class);
					intent.putExtra("inbox_window_extras_item_ID", PublicInboxWindow.mCurItemsID);
					intent.putExtra("inbox_window_extras_title", item.mName);

					startActivity(intent);
					overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
				} else if (thisItem.equals("chat")) {
					ApplicationClass.getInstance().setInboxItem(item);
					Intent intent = new Intent(PublicInboxWindow.mContext, ChatWindow.class);
					intent.putExtra("chat_type", 11);
					
					startActivity(intent);
					overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
				} else if (thisItem.equals("game")) {
					String roomID = mId.get(position);
					String gameID = mGameID.get(position);
					
					GameInfo game = ApplicationClass.mGameManifest.get(gameID);
					// Games of type 1 are not opened from this list; any other type opens
					// GameWindow with the row's room and game IDs.
					if (game.mType != 1) {
						Intent intent = new Intent(PublicInboxWindow.mContext, GameWindow.class);
						intent.putExtra("roomID", roomID);
						intent.putExtra("gameID", gameID);
	
						startActivity(intent);
						overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
					}
				}
			}
		}
	};
	
	private String buildAdapter(String url)
	{
		// Stays "error" when the request returns null or has no inbox tag; the lists and the
		// adapter then keep their previous contents.
		String status = "error";	
		RequestFactoryAndroid request = new RequestFactoryAndroid(PublicInboxWindow.mCurItemsID);
		XMLTag inTag = request.sendGetInboxRequest(true);
		
		if (inTag != null) {
			XMLTag publicInboxItemList = inTag.findFirstTagByName("inbox", false);
			
			if (publicInboxItemList != null) {
				ArrayList<XMLTag> itemNames = publicInboxItemList.getTagsByName("item", false);
				String serverUrl = Utils.getString("imageserver");
				
				mImages = new ArrayList<String>();
				mBitmapAdapterList = new ArrayList<Bitmap>();
				mThreadBusyList = new ArrayList<Boolean>();
				
				// Wraps the same inbox tag; the row click handler reads tapped items from it.
				mCurItems = new InboxItemList(publicInboxItemList);
				
				// Add user search
				mImages.add(null);
				// Placeholders for the search row, which loads its image from a drawable instead.
				mBitmapAdapterList.add(null);
				mThreadBusyList.add(new Boolean(false));
				
				// Add the other items
				for (int i = 0; i < itemNames.size(); i++) {
					// Each image URL is the image server prefix plus the item's image attribute.
					String imageUrl = (serverUrl + itemNames.get(i).getAttribute("image"));
					mImages.add(imageUrl);
					
					String filename = BitmapFromUrl.getFilenameFromUrl(imageUrl);
					// A cache miss leaves null here, which makes getView start a download for that
					// row.
					Bitmap bitmap = BitmapHolder.getInstance().get(filename);
					mBitmapAdapterList.add(bitmap);
					mThreadBusyList.add(new Boolean(false));
				}
				
				mNames = new ArrayList<String>();
				mNames.add("Find Users!");
				
				for (int i = 0; i < itemNames.size(); i++) {
					String name = itemNames.get(i).getAttribute("name").replace("_", " ");
					mNames.add(name);
				}

				mDesc = new ArrayList<String>();
				mDesc.add("Search for other FunChat users");
				for (int i = 0; i < itemNames.size(); i++) {
					mDesc.add(itemNames.get(i).getAttribute("desc"));
					// With unread values 2, 0 and 5 the field ends as 5, the last positive value,
					// not the total of 7.
					int unread = itemNames.get(i).getAttributeInt("unread");
					if (unread > 0)
						mUnreadInboxItems = unread;
				}
				
				mId = new ArrayList<String>();
				mId.add("search");

				for (int i = 0; i < itemNames.size(); i++) {
					mId.add(itemNames.get(i).getAttribute("id"));
				}
				
				mKind = new ArrayList<String>();
				mGameID = new ArrayList<String>();
				mKind.add("search");
				mGameID.add("search");

				// Only rows of kind "game" get a game ID; every other row gets null, keeping the
				// lists aligned.
				for (int i = 0; i < itemNames.size(); i++) {
					mKind.add(itemNames.get(i).getAttribute("kind"));
					// the search entry shifts every item by one
					if ("game".equals(mKind.get(i + 1)))
						mGameID.add(itemNames.get(i).getAttribute("gameid"));
					else
						mGameID.add(null);
				}
			
				// The adapter reads the lists at draw time and is attached on the UI thread in
				// onPostExecute.
				mAdapter = new PublicInboxWindowAdapter();
				status = "ok";
			}
		}
		
		return status;
	}
	
	public static void makeOkAlert(String message)
	{
		// Any exception while building or showing the dialog is swallowed, and then no alert
		// appears.
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setIcon(R.drawable.icon);
			alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
			alertDialogBuilder.setMessage(message);
	 
				alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} catch (Exception e) {
				
			}
	}
	
	private class PublicInboxWindowThread extends AsyncTask<String, Integer, String>
	{
		private static final String TAG = "PublicInboxWindowThread";
		
		@Override
		protected void onPreExecute() 
		{
			// onPreExecute runs on the UI thread before doInBackground.
			ProgressBar findInboxThreadProgress = (ProgressBar)findViewById(R.id.progress_bar);
			findInboxThreadProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			String status = "ok";
			if (mServerThreadBusy) {
				status =  "busy";
			} else {
				mServerThreadBusy = true;
				String url = params[0];
				
				status = buildAdapter(url);
			}
				
			return status;
		}
		
		@Override
		protected void onPostExecute(String status)
		{
			ProgressBar findInboxThreadProgress = (ProgressBar)findViewById(R.id.progress_bar);
			findInboxThreadProgress.setVisibility(View.GONE);
			
			// "ok" clears both flags and shows the list. "busy" leaves the busy flag for the
			// running task to clear. Any other status clears the busy flag, keeps a reload pending
			// and shows a connection alert.
			if (status.equals("ok")) {
				mServerThreadBusy = false;
				mNeedsReload = false;
				showAdapter();
			} else {
				if (status.equals("busy")) {
					mNeedsReload = true;
				} else {
					mServerThreadBusy = false;
					mNeedsReload = true;
					makeOkAlert("Check your device's connection.");
				}
			}
		}
	} // end private class PublicInboxWindowThread
	
	private class PublicInboxWindowAdapter extends BaseAdapter implements ListAdapter
	{
		private static final String TAG = "PulicInboxWindowAdapter";
		
		private LayoutInflater mInflater;

		/**
		 * Takes its inflater from the static mContext, so onCreate must have run first.
		 */
		public PublicInboxWindowAdapter()
		{
			// Cache the LayoutInflate to avoid asking for a new one each time. 
			mInflater = LayoutInflater.from(PublicInboxWindow.mContext);
		}
		
		public int getCount()
		{
			// Includes the search row, so three server items give four rows.
			return mNames.size();
		}

		public Object getItem(int pos)
		{
			// Returns the row's cached bitmap, which is null until its download finishes.
			return mBitmapAdapterList.get(pos);
		}

		public long getItemId(int pos)
		{
			return pos;
		}
		
		private class ViewHolder 
		{
			ImageView image;
			TextView name;
			TextView unread;
			TextView desc;
		}

		// make a view to hold each row.
		public View getView(int pos, View delegate, ViewGroup parent)
		{
			View view;
			ViewHolder holder;
			
			int listSize = mThreadBusyList.size();
			
			// The recycled view is ignored, and each call inflates a fresh row.
			view = mInflater.inflate(R.layout.public_inbox_window_item, null);
			
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.public_inbox_window_item_image);
			holder.name = (TextView) view.findViewById(R.id.public_inbox_window_item_name);
			holder.desc = (TextView) view.findViewById(R.id.public_inbox_window_item_desc);
			
			if (pos == 0) {
				holder.image.setImageResource(R.drawable.search);
			}

			// Every category row shows the same single unread count.
			if (mKind.get(pos).equals("catg") && mUnreadInboxItems > 0) {
				holder.unread = (TextView) view.findViewById(R.id.inbox_window_item_unread);
				holder.unread.setText(String.valueOf(mUnreadInboxItems));
				holder.unread.setVisibility(View.VISIBLE);
			}
			
			try {
				holder.name.setText(mNames.get(pos));
				holder.desc.setText(mDesc.get(pos));

				// if the async threads haven't been allocated, don't try and get them yet
				if (mThreadBusyList.size() > 0) {
					if (pos != 0) {
						// At most one download per row runs at a time: the flag is set before the
						// task starts and cleared when it ends.
						if ((mBitmapAdapterList.get(pos) == null) && (mThreadBusyList.get(pos) == false)) {
							updateThreadList(pos, true);
	
							GetBitmapThread getBitmapThread = new GetBitmapThread(); 
							getBitmapThread.execute(pos);
						 } else {
							if (pos != 0) {
							 	// Shows the cached bitmap; while a download is running, the row
							 	// keeps the layout's default image.
							 	holder.image.setImageBitmap(mBitmapAdapterList.get(pos));
							} else if (pos == 0) {
								// Cause the list to refresh so the images will show up. 
								updateList("");
							}
						 }
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// An ArrayIndexOutOfBoundsException while filling the row makes the method return
				// null.
				view = null;
			}

			return view;
		}
		
		private class GetBitmapThread extends AsyncTask<Integer, Integer, String>
		{
			private static final String TAG = "GetBitmapThread";
			
			@Override
			protected String doInBackground(Integer... pos) {
				int position = pos[0];
				// Runs off the UI thread and reads the URL list that buildAdapter built for this
				// row.
				String url = mImages.get(position);
				String status = "error";
				
				BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
				Bitmap bitmap = bitMapFromUrl.getBitmap();
				if (bitmap != null) {
					status = String.valueOf(position);
					updateBitmapValue(position, bitmap);
				}
				// Cleared whether or not the download succeeded, so a failed row starts a new
				// download the next time getView draws it.
				updateThreadList(position, false);
				
				return status;
			}
			
			@Override
			protected void onProgressUpdate(Integer... pos) {
				
			}
			
			@Override
			protected void onPostExecute(String status)
			{
				// The status is the row position only when a bitmap was stored, so only successful
				// downloads trigger a redraw.
				if (!status.equals("error")) {		
					PublicInboxWindow.updateList(status);
				}
			}
			
		} // end private class GetBitmapThread
		
		/**
		 * set() replaces one entry in place, so a reader on the UI thread never sees the list
		 * shorter. Entry 2 of 4 is swapped, and the list stays 4 long. The method is
		 * synchronized on the adapter because it is called from both background tasks and the UI
		 * thread.
		 */
		private synchronized void updateBitmapValue(int position, Bitmap bitmap)
		{
			mBitmapAdapterList.set(position, bitmap);

		}
		
		private synchronized void updateThreadList(int position, boolean status)
		{
			// Uses the same adapter lock as updateBitmapValue and also replaces the entry in
			// place.
			mThreadBusyList.set(position, status);
		}
		
	} // End private class PublicInboxWindowAdapter
	
	@Override
	public void onBackPressed()
	{
		// Back opens a quit confirmation instead of closing the activity directly.
		promptToQuit();
	}
	
	private void promptToQuit()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("FunChat");
		alertDialogBuilder.setMessage("Do you want to quit?");

		alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Choosing Yes records the exit, stores 1 as the last tab and finishes the
				// activity.
				Analytics.trackEvent(this, "User exits", 0);
				
				ApplicationClass.getInstance().mLastTab = 1;
				finish();
			}
		});
		
		alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
} // end public class PublicInboxWindow
