/*
 * Shows the store's product lists in a ListView and routes a tapped row to an inventory window, a
 * product list window or the Tapjoy offer wall. onCreate sets up the header, the free-coins views
 * and the balance label, then doReloadAction starts two AsyncTasks. The first downloads the promo
 * banner and makes it buy the promo product. The second copies each list's name, description and
 * image URL into parallel lists and builds a new adapter. That adapter fetches row images lazily,
 * one GetBitmapThread per row, using per-row bitmap slots and busy flags indexed by list position.
 * Purchase outcomes return through onActivityResult.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.store.PurchaseOrder;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.ProductPack;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;

/**
 * This window displays the product lists of the store
 *
 */
public class StoreWindow extends Activity {
	private static final String TAG = "StoreWindow";
	/**
	 * Intent extra keys for the windows opened from here; ITEM_INEX carries -2 to
	 * PurchaseOrderWindow for the promo product.
	 */
	public static final String INVENTORY_TITLE = "inventory_title";
	public static final String PASS_USER = "pass_user";
	public static final String ITEM_INEX = "item_index";
	
	/**
	 * Static, so all instances share it; onCreate reassigns it from ApplicationClass before the
	 * lists are built.
	 */
	private static Store mStore;
	private ListView mList;
	/**
	 * mImages, mNames and mDesc are parallel lists rebuilt by buildAdapter, so index i in each
	 * refers to the same product list.
	 */
	private ArrayList<String> mImages;
	private ArrayList<String> mNames;
	private ArrayList<String> mDesc;
	/**
	 * Each buildAdapter run replaces it; the download tasks refresh the adapter that started them.
	 */
	private StoreWindowAdapter mAdapter;
	/**
	 * A slot stays null until that row's image arrives; the list's size is the adapter's row
	 * count.
	 */
	private ArrayList<Bitmap> mBitmapAdapterList;
	/**
	 * True while a download for that row is pending, so getView starts at most one download per
	 * row.
	 */
	private ArrayList<Boolean> mThreadBusyList;
	private StoreWindow mContext;
	/**
	 * doReloadAction does nothing while this is true.
	 */
	private boolean mHidden;
	/**
	 * Read from the PASS_USER extra; it changes which extras are sent on item click and how Back
	 * behaves.
	 */
	private boolean user_passed_in = false;
	private TextView mCoinBalanceLabel;
	private PurchaseOrder mPurchaseOrder;
	/**
	 * Volatile because a background doInBackground sets it and onPostExecute on the UI thread
	 * clears it; it stops overlapping store reloads.
	 */
	public volatile boolean mServerThreadBusy;
	
	/**
	 * Stores the tapped list in ApplicationClass, then routes on its size: a non-empty list opens
	 * ProductInventoryWindow, an empty one of kind "tapjoy" opens the offer wall, and any other
	 * empty one opens ProductListWindow.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i;
			// Taps at positions at or beyond the inventory size do nothing, not even analytics.
			if (position < mStore.mInventory.size()) {
				ProductList currentList = mStore.mInventory.getProductListByIndex(position);
				ApplicationClass.setCurrentProductList(currentList);
				
				// The same list as currentList, cast to ProductInventory. For example, size 3
				// opens the inventory window, while size 0 with kind "tapjoy" shows offers.
				ProductInventory pi = (ProductInventory) mStore.mInventory.getProductListByIndex(position);
				if (pi.size() == 0) {
				}
				if (pi.size() > 0) {
					// The position is appended to ApplicationClass's shared index list only when
					// the inventory window is opened.
					ApplicationClass.getProductListIndices().add(new Integer(position));
					if (user_passed_in) {
						i = new Intent(mContext, ProductInventoryWindow.class);
						i.putExtra("full_screen", true);
						i.putExtra(PASS_USER, true);
						i.putExtra(INVENTORY_TITLE, pi.mName);
						mContext.startActivity(i);
					} else {
						i = new Intent(mContext, ProductInventoryWindow.class);
						i.putExtra("full_screen", true);
						i.putExtra(INVENTORY_TITLE, currentList.mName);
						mContext.startActivity(i);
					}
				} else {
					if (currentList.mKind.equals("tapjoy")) {
						doShowOffersAction();
					} else {
						// When a user was passed in, ProductListWindow receives PASS_USER instead
						// of a title.
						if (user_passed_in) {
							i = new Intent(mContext, ProductListWindow.class);
							i.putExtra("full_screen", true);
							i.putExtra(PASS_USER, true);
							mContext.startActivity(i);
						} else {
							i = new Intent(mContext, ProductListWindow.class);
							i.putExtra("full_screen", true);
							i.putExtra(INVENTORY_TITLE, currentList.mName);
							mContext.startActivity(i);
						}
					}
				}
				// Tracked once for every in-range tap, whichever window opens.
				Analytics.trackEvent(this, currentList.mName, 0);
			}
		}
	};
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_window);
		mContext = this;
		// Must follow setContentView, because getListeners looks up views from the layout.
		getListeners();
		// Assigned before doReloadAction, because buildAdapter and the click handler read mStore.
		mStore = ApplicationClass.getInstance().mStore;
		/* 
		 * Retrieve whether a user was passed in by the previous activity.
		 */
		Intent currentIntent = getIntent();
		Bundle bundle = currentIntent.getExtras();

		if (bundle != null) {
			user_passed_in = bundle.getBoolean(PASS_USER, false);
		}

		/*
		 * Load the product lists and their images
		 */
		doReloadAction();
		// Initialises the Tapjoy connection with the application context; doShowOffersAction and
		// onDestroy reuse it.
		TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
		Analytics.trackPage(this, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the toast_window_name string resource is "yes", the class TAG is toasted on every
		// resume.
		if (getResources().getString(R.string.toast_window_name).equals("yes")) {
			Toast.makeText(this, TAG, Toast.LENGTH_SHORT).show();
		}
		// Made visible on each resume; onPause hides it unless a purchase flow is showing.
		FrameLayout mainTabLayout = (FrameLayout) findViewById(R.id.main_tab_layout);
		mainTabLayout.setVisibility(View.VISIBLE);
		// Call the launch activity if there is no subscriber
		// Otherwise refresh the balance
		if (ApplicationClass.mSubscriber == null) {
			StoreWindow.this.finish();
			Intent mIntent = new Intent(StoreWindow.this, Launch.class);
			startActivity(mIntent);
		} else {
			updateBalance();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// mShowingAchievement is set by buyPromoProduct and cleared in onActivityResult, so the
		// tab layout stays visible behind purchase windows.
		if (!ApplicationClass.mShowingAchievement) {
			FrameLayout mainTabLayout = (FrameLayout) findViewById(R.id.main_tab_layout);
			mainTabLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		TapjoyConnect.getTapjoyConnectInstance(getApplicationContext()).finalize();
	}
	
	/**
	 * Sets view visibility and listeners rather than retrieving anything. In the foreground tab
	 * group the header text is hidden and the spacer and offer banner are shown; otherwise the
	 * reverse.
	 */
	private void getListeners() {
		TextView headerText = (TextView) findViewById(R.id.header_text);
		FrameLayout spacer = (FrameLayout) findViewById(R.id.spacer_layout);
		FrameLayout offerBanner = (FrameLayout) findViewById(R.id.offer_banner_layout);
		if (MainActivityGroup.mInForeground) {
	    	headerText.setVisibility(View.GONE);
	    	spacer.setVisibility(View.VISIBLE);
	    	offerBanner.setVisibility(View.VISIBLE);
	    } else {
	    	headerText.setVisibility(View.VISIBLE);
	    	spacer.setVisibility(View.GONE);
	    	offerBanner.setVisibility(View.GONE);
	    }
		FrameLayout freeCoinsLayout = (FrameLayout) findViewById(R.id.free_coins_layout);
		freeCoinsLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doShowOffersAction();
			}
		});

		TextView mShowFreeCoinsText = (TextView) findViewById(R.id.store_show_offers_text);
		// The label reads "<show_free_coins_text_label> <currency label>! >>".
		mShowFreeCoinsText.setText(getResources().getString(R.string.show_free_coins_text_label) + " " +
				ApplicationClass.getInstance().mCurrencyLabel + "! >>");

		// Cached here for updateBalance.
		mCoinBalanceLabel = (TextView) findViewById(R.id.store_coin_balance_text);
	}
	
	
	public void doReloadAction() {
		if (!mHidden) {
			String imageServerURL = Utils.getString("imageserver");
			LoadPromoThread th = new LoadPromoThread();
			// Any exception while building the promo URL or starting its task, such as a missing
			// promo, is swallowed so the list still loads.
			try {
				th.execute(imageServerURL + ApplicationClass.getInstance().mStore.mPromo.mImageURL);
			} catch (Exception e) { }
			StoreWindowThread storeWindowThread = new StoreWindowThread();
			// The argument reaches buildAdapter as its url, which ignores it.
			storeWindowThread.execute("");
		}
	}
	
	/*
	 * Opens the Tapjoy offers for the current subscriber
	 */

	protected void doShowOffersAction() {
		Analytics.trackEvent(this, "offers selected", 0);
		// Reads the subscriber's ID, so it expects ApplicationClass.mSubscriber to be set.
		TapjoyConnect.getTapjoyConnectInstance(this).showOffers(this, ApplicationClass.mSubscriber.mID);
	}
	
	/**
	 * Returns the inventory size for every section value.
	 */
	public int numberOfRowsInSection(int section) {
		return mStore.mInventory.size();
	}
	
	private void updateBalance() {
		try { 
			// A NullPointerException from a missing subscriber or balance is swallowed, and the
			// label keeps its previous text.
			mCoinBalanceLabel.setText(ApplicationClass.mSubscriber.mBalance.toString());
		} catch (NullPointerException npe) {
			
		}
	}
	@SuppressWarnings("unused")
	private class LoadPromoThread extends AsyncTask<String, Integer, String> {
		private static final String TAG = "LoadPromoThread";
		private Bitmap mPromoBitmap;
		@Override
		protected String doInBackground(String... args) {
			String url = args[0];
			String response = "error";
			BitmapFromUrl bfu = new BitmapFromUrl(url);
			mPromoBitmap = bfu.getBitmap();
			if (mPromoBitmap != null) {
				response = "ok";
			}
			return response;
		}
		
        protected void onPostExecute(String result) {
        	if (!result.equals("error")) {
        		ImageView offerImageView = (ImageView) findViewById(R.id.store_offer_banner_image_view);
        		offerImageView.setImageBitmap(mPromoBitmap);
        		// Read once when the download finishes, so the click handler buys that product
        		// even if the promo changes later.
        		final Product product = ApplicationClass.getInstance().mStore.mPromo.mProduct;
        		offerImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						buyPromoProduct(product);
					}
        		});
        	} else {
	        	ProgressBar progressBar = (ProgressBar) findViewById(R.id.promo_progress_bar);
	        	progressBar.setVisibility(View.GONE);	        		
        	}
        }
	}
	
	@SuppressWarnings("unused")
	private class StoreWindowThread extends AsyncTask<String, Integer, String> {
		private static final String TAG = "StoreWindowThread";
		@Override
		protected String doInBackground(String... args) {
			String response;
			// If a reload is already in progress, this one returns "busy" and leaves the flag for
			// the running task to clear.
			if (mServerThreadBusy) {
				response = "busy";
			} else {
				mServerThreadBusy = true;
				String url = args[0];
				response = buildAdapter(url);
			}
			return response;
		}
		
        protected void onPostExecute(String result) {
        	// "ok" clears the flag and installs the adapter; any other result except "busy" only
        	// clears the flag.
        	if (result.equals("ok")) {
        		mServerThreadBusy = false;
        		showAdapter();
        	} else if (!result.equals("busy")) {
        		mServerThreadBusy = false;
        	}
        }			
	}
	
    /**
     * Runs on a background thread and replaces every parallel list with a fresh one. If a
     * NullPointerException stops the loop, the rows added so far remain. For example, with four
     * lists and a null third one, the argument at index 2 throws before any add, so each list
     * holds two entries and the adapter shows two rows.
     */
    private String buildAdapter(@SuppressWarnings("unused") String url) {
    	String imageServerURL = Utils.getString("imageserver");
    	mImages = new ArrayList<String>();
	  	mNames = new ArrayList<String>();
	  	mDesc = new ArrayList<String>();
		mBitmapAdapterList = new ArrayList<Bitmap>();
		mThreadBusyList = new ArrayList<Boolean>();
		try {
			for (int i = 0; i < mStore.mInventory.size(); i++ ) {
				ProductList sharedProductList = mStore.mInventory.getProductListByIndex(i);
				mImages.add(imageServerURL + sharedProductList.mImageURL);
				mBitmapAdapterList.add(null);
				mThreadBusyList.add(false);
				mNames.add(sharedProductList.mName);
				mDesc.add(sharedProductList.mDescription);
			}
		} catch (NullPointerException npe) {
			
		} 
	  	mAdapter = new StoreWindowAdapter();
	  	return "ok";
    }
    
    /**
     * Must run on the UI thread, which it does from StoreWindowThread.onPostExecute. Each call
     * installs whichever adapter buildAdapter built last.
     */
    public void showAdapter() {
    	hideProgress();
	  	mList = (ListView) findViewById(R.id.store_window_list_view);
	  	mList.setAdapter(mAdapter);
	  	mList.setOnItemClickListener(mItemClickListener);

	  	// A cache colour hint of 0 is transparent; a null divider removes the row separators.
	  	mList.setCacheColorHint(0);
	  	mList.setDivider(null);
    }
    
    private void hideProgress() {
    	ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar);
    	pb.setVisibility(View.GONE);
    }

	/**
	 * Reads the activity's lists when it is called, not copies of them, so its row count always
	 * follows the current mBitmapAdapterList.
	 */
	public class StoreWindowAdapter extends BaseAdapter {
		private static final String TAG = "StoreWindowAdapter";
		public StoreWindowAdapter() {
		}
		private LayoutInflater mInflater = LayoutInflater.from(mContext);

		public final int getCount() {
			return mBitmapAdapterList.size();
		}
		
		public final Object getItem(int position) {
			return mBitmapAdapterList.get(position);
		}
		
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on each call without reusing convertView. It fills the name and
		 * description, shows the bitmap if it has arrived, and otherwise starts a download for
		 * that row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.store_window_item, null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.store_window_item_image);
			holder.name = (TextView) v.findViewById(R.id.store_window_item_name);
			holder.name.setText(mNames.get(position));
			holder.desc = (TextView) v.findViewById(R.id.store_window_item_desc);
			holder.desc.setText(mDesc.get(position));
			if (mBitmapAdapterList.get(position) != null) {
				holder.image.setImageBitmap(mBitmapAdapterList.get(position));
			}
			if (mBitmapAdapterList.get(position) == null) {
				// Start a download only if none is running for this row
				if (!mThreadBusyList.get(position)) {
					// The busy flag is set before the task starts, so redrawing the row while it
					// downloads starts no second task.
					updateThreadList(position, true);
					GetBitmapThread getBitmapThread = new GetBitmapThread();
					getBitmapThread.execute(new Integer(position));
				}
			}
			return v;
		}
		
		/**
		 * Called from both the UI thread and download threads. Synchronized on the adapter, so the
		 * updates of one index can't interleave with another update.
		 */
		private synchronized void updateThreadList(int position, boolean jobState) {
			mThreadBusyList.set(position, jobState);
		}
		private synchronized void updateBitmapValue(int position, Bitmap myBitmap) {
			mBitmapAdapterList.set(position,  myBitmap);
		}
		public class ViewHolder { // Holds the views of one list row
			ImageView image;
			TextView name;
			TextView desc;
			TextView date;
			TextView unread;
		}
		/**
		 * Downloads one row's image. It always clears the busy flag, so a failed row is tried
		 * again the next time getView draws it.
		 */
		private class GetBitmapThread extends AsyncTask<Integer, Integer, String> {
			private static final String TAG = "GetBitmapThread";
			protected void onPreExecute () {

			}
			
			protected String doInBackground(Integer... args) {
				String response;
				int position = args[0];
				String url = mImages.get(position);
				response = "error";
				BitmapFromUrl bitmapFromUrl = new BitmapFromUrl(url);
				Bitmap myBitmap = bitmapFromUrl.getBitmap();
				if (myBitmap != null) {
					// On success the result is the row position as a string; only the "error"
					// value is checked afterwards.
					response = String.valueOf(position);
					updateBitmapValue(position, myBitmap);
				}
				updateThreadList(position, false);
				return response;
			}
			
			protected void onProgressUpdate (Integer... progress) {
			
		 	}
			
	        protected void onPostExecute(String result) {
		    	if (!result.equals("error")) {
		    		// Redraws the rows, and getView then finds the stored bitmap. For example,
		    		// when row 2's image arrives, the next getView(2) shows it and starts no
		    		// download.
		    		StoreWindowAdapter.this.notifyDataSetChanged();
		    	}
	        }
	        
	        protected void onCancelled(){
	          
	        }
		}

	}
	
	@Override
	public void onBackPressed() {
		// When a user was passed in, Back behaves normally; otherwise it asks for confirmation
		// first.
		if (user_passed_in) {
			super.onBackPressed();
		} else {
			promptToQuit();
		}
	}
	
	private void promptToQuit() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setIcon(R.drawable.icon);
			alertDialogBuilder.setTitle("FunChat");
			alertDialogBuilder.setMessage("Do you want to quit?");
			alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Analytics.trackEvent(this, "User exits", 0);
					// If user presses on yes, then close this window
					ApplicationClass.getInstance().mLastTab = 1;
					StoreWindow.this.finish();
				}
			});
			alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If user presses on no, then just close the dialog and return
					dialog.cancel();
				}
			});

			// Create the actual dialog window and show it
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
	}
	
	/**
	 * Sets mShowingAchievement first, so onPause keeps the tab layout visible.
	 */
	private void buyPromoProduct(Product product) {
		ApplicationClass.mShowingAchievement = true;
		int numberInPackOwned = 0;
		// For a pack, the owned elements are counted, and any owned element stops the purchase
		// with a popup (request 10). For example, a pack of 5 with 2 owned shows "You already own
		// 2 of the items…" and opens no purchase window.
		if (product instanceof ProductPack) {
			ProductPack pack = (ProductPack) product;
			for (Product productElement : pack.mProducts) {
				if (productElement.isOwned()) {
					numberInPackOwned++;
				}
			}
			if (numberInPackOwned > 0) {
				Intent i = new Intent(mContext, AlertPopup.class);
		    	i.putExtra("inMessage", String.format("You already own %d of the items in this pack. You can either purchase it anyway or send it as a gift. Would you like to continue?", numberInPackOwned));
		    	StoreWindow.this.startActivityForResult(i, 10);
		    	return;
			}
		} else {
			if (product.isOwned()) {
				Intent i = new Intent(mContext, AlertPopup.class);
		    	i.putExtra("inMessage", "You already own this item.");
		    	StoreWindow.this.startActivityForResult(i, 10);
		    	return;
			}
		}

    	// The product goes through ApplicationClass.mProduct rather than the intent; -2 is passed
    	// as the item index, and the window slides up from the bottom.
    	Intent i = new Intent(mContext, PurchaseOrderWindow.class);
    	i.putExtra(ITEM_INEX, -2);
		ApplicationClass.getInstance().mProduct = product;
		mContext.startActivityForResult(i, 0);
		overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared for every returning request, including the request 10 popups, which come back
		// here too.
		ApplicationClass.mShowingAchievement = false;
		// ProductListWindow's result codes select either an alert popup, or a balance refresh with
		// a toast.
		if (resultCode == ProductListWindow.INSUFICIENT_COINS_ERR) {
			Intent i = new Intent(this, AlertPopup.class);
	    	i.putExtra("inMessage", "You do not have enough FunGold to buy this item.");
	    	startActivityForResult(i, 10);
		} else if (resultCode == ProductListWindow.PURCHASE_WITH_COINS_DONE) {
			updateBalance();
			Toast toast = Toast.makeText(mContext, "It's yours!", Toast.LENGTH_LONG);
			toast.show();
		} else if (resultCode == ProductListWindow.ITEMS_OWNED_ALREADY) {
			Intent i = new Intent(this, AlertPopup.class);
	    	i.putExtra("inMessage", "You already own %d of the items in this pack. You can either purchase it anyway or send it as a gift. Would you like to continue?");
	    	startActivityForResult(i, 10);
		}
 	}
}
