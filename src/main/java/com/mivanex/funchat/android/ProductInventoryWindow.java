/*
 * Shows the child product lists of the current product list as rows with name, description and a
 * lazily downloaded image, and opens the next store window when a row is tapped. onCreate reads
 * the launch extras and starts a background task. That task copies the current list from
 * ApplicationClass into parallel lists, and its completion attaches the adapter. For each row
 * whose bitmap is missing, getView starts one download, and a finished download refreshes the list
 * through the static adapter. Back presses pop MainActivityGroup's store-window stack to decide
 * where to go, and onResume leaves the screen when no subscriber is loaded.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductInventoryWindow extends Activity 
{
	private static final String TAG = "ProductInventoryWindow";
	public static final String PASS_USER = "pass_user";
	/**
	 * Set to this activity in onCreate, so the adapter's inflater and the intents built inside
	 * listeners can reach it.
	 */
	public ProductInventoryWindow mContext;
	/**
	 * The product list that was current when the rows were built. Its mKind ("avatar" or "bubble")
	 * picks the window type pushed for back navigation, and onBackPressed restores it as the
	 * current list.
	 */
	private ProductInventory lastInventory;
	private Store mStore;
	private ListView mList;
	/**
	 * Static so that the static updateList can reach it from download tasks; it holds the adapter
	 * created most recently by showAdapter.
	 */
	private static ProductInventoryWindowAdapter mAdapter;
	private ProductInventory category;
	/**
	 * mImages, mNames, mDesc, mBitmapAdapterList and mThreadBusyList are rebuilt together in
	 * buildAdapter, so index i in each refers to child i of category.
	 */
	private ArrayList<String> mImages;
	private ArrayList<String> mNames;
	private ArrayList<String> mDesc;
	private int itemIndex;
	private ArrayList<Bitmap> mBitmapAdapterList;
	private ArrayList<Boolean> mThreadBusyList;
	private TextView title;
	private Subscriber mSubscriber;
	/**
	 * From the PASS_USER extra; when true, tapping a leaf row always opens ProductListWindow as
	 * its own activity and forwards PASS_USER.
	 */
	private boolean user_passed_in=false;
	/**
	 * True when this screen runs as a standalone activity rather than inside MainActivityGroup; it
	 * chooses between intents or finish() and navigation through the group.
	 */
	private boolean full_screen=false;
	private TextView mCoinBalanceLabel;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.product_category_window);
		Analytics.trackPage(this,null);
		title = (TextView)findViewById(R.id.product_inventory_title_text);
		mContext = this;
		Intent intent = getIntent();
		mStore = ApplicationClass.getInstance().mStore;
		mSubscriber = ApplicationClass.mSubscriber;
		Bundle mBundle = intent.getExtras();
		// Without extras, the title keeps its layout text and both flags stay false.
		if ( mBundle != null )
		{
			itemIndex = mBundle.getInt("item_index", -1);
			title.setText(mBundle.getString("inventory_title"));
			user_passed_in = mBundle.getBoolean(this.PASS_USER, false);
			full_screen = mBundle.getBoolean("full_screen");
		}

		// getListeners looks up mCoinBalanceLabel here, before onResume calls updateBalance.
		this.getListeners();
		doReloadAction();
	}
	
	private ListView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) 
		{
			// The listener is attached only in showAdapter, after category has been assigned, and
			// positions past its size are ignored.
			if ( position < category.size() )
			{
				ProductInventory inventory = (ProductInventory)category.getProductListByIndex(position);
				ApplicationClass.setCurrentProductList(inventory);
				Analytics.trackEvent(this,inventory.mName,0);
				
				// A child with no lists of its own is a leaf, so a product list window is opened;
				// otherwise a nested category window is opened.
				if ( inventory.size() == 0 )
				{
					if (user_passed_in)
					{
						Intent intent = new Intent(mContext, ProductListWindow.class);
						intent.putExtra("full_screen", true);
						intent.putExtra(PASS_USER, true);
						intent.putExtra("inventory_title", inventory.mName);
						mContext.startActivity(intent);
					}
					else
					{
						ProductList product_list = category.getProductListByIndex(position);
						
						// Inside the group, a record keyed by the parent's kind is pushed so that
						// Back can return here, and then the product list window is loaded in
						// place. A parent kind other than avatar or bubble pushes nothing.
						if ( full_screen==false )
						{
							if ( lastInventory != null )
							{
								if ( lastInventory.mKind.equals("avatar"))
								{
					    			MainActivityGroup.getInstance().pushStoreWindow(MainActivityGroup.AVATAR_INVENTORY_WINDOW, product_list.mKind);
								}
								else if ( lastInventory.mKind.equals("bubble"))
								{
					    			MainActivityGroup.getInstance().pushStoreWindow(MainActivityGroup.BUBBLE_INVENTORY_WINDOW, product_list.mKind);
								}
							}
							
			    			MainActivityGroup.getInstance().loadProductListWindow(position, product_list.mName);
						}
						else
						{
							ApplicationClass.setCurrentProductList(product_list);
							Intent intent = new Intent(mContext, ProductListWindow.class);
							intent.putExtra("full_screen", true);
							intent.putExtra("inventory_title", product_list.mName);
							mContext.startActivity(intent);
						}
					}
				}
				else if ( inventory.size() > 0 )
				{
	    			// The child was already made current at the top of this handler, so the nested
	    			// category window builds its rows from it.
	    			MainActivityGroup.getInstance().loadProductCategoryWindow(position, inventory.mName);
				}
			}
		}
	};

	private void getListeners() 
	{
		FrameLayout offers = (FrameLayout)findViewById(R.id.free_coins_layout);
		offers.setVisibility(View.VISIBLE);
		offers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doShowOffersAction();
			}
		});
		mCoinBalanceLabel = (TextView)findViewById(R.id.store_coin_balance_text);
		TextView textView = (TextView)findViewById(R.id.store_show_offers_text);
		// Builds the label as the localized text, a space, the currency label, then "! >>".
		textView.setText(getResources().getString(R.string.show_free_coins_text_label) + " "+ApplicationClass.getInstance().mCurrencyLabel+"! >>");
	}
	
	private void updateBalance()
	{
		// Guards against a call before getListeners has found the view.
		if ( mCoinBalanceLabel != null )
		{
			mCoinBalanceLabel.setText(ApplicationClass.mSubscriber.mBalance.toString());
		}
	}
	
    protected void doShowOffersAction()
    {
    	Analytics.trackEvent(this,"offers selected",0);
		// Opens the Tapjoy offer wall, passing the subscriber's ID as the user identifier.
		TapjoyConnect.getTapjoyConnectInstance(this).showOffers(ProductInventoryWindow.this,ApplicationClass.mSubscriber.mID);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A string resource switches on a debug toast naming this window.
		if (this.getResources().getString(R.string.toast_window_name).equals("yes"))
		{
			Toast toast = Toast.makeText(this, "ProductInventoryWindow", Toast.LENGTH_SHORT);
			toast.show();
		}

		// With no subscriber loaded, the screen closes, and Launch is started again unless the
		// "force_close" preference is set.
		if (ApplicationClass.mSubscriber == null)
		{
			SharedPreferences settings = getSharedPreferences("shared_preferences_file", 0);
		    boolean force_close = settings.getBoolean("force_close", false);
			finish();
			if ( force_close == false )
			{
				startActivity(new Intent(this, Launch.class));
			}
		}
		else
		{
			updateBalance();
		}
	}
	
	private void doReloadAction() 
	{
		ProductInventoryWindowThread theThread = new ProductInventoryWindowThread();
		// The argument is ignored by doInBackground.
		theThread.execute("");
	}
	
	/**
	 * Called on the UI thread from a download task's onPostExecute; arg is not read.
	 */
	public static void updateList(String arg) 
	{
		mAdapter.notifyDataSetChanged();
	}
	
	private class ProductInventoryWindowThread extends AsyncTask<String, Integer, String >
	{
		private static final String TAG = "ProductInventoryWindowThread";
		@Override
		protected String doInBackground(String... params) 
		{
			return buildAdapter("");
		}
		
		/**
		 * Runs on a worker thread and replaces every list with a new one, so the adapter made
		 * afterwards sees lists of equal length. A null category leaves them all empty, which
		 * gives zero rows.
		 */
		private String buildAdapter(String arg)
		{
			String imageServer = Utils.getString("imageserver");
			ProductInventory inventory = (ProductInventory)(ApplicationClass.getCurProductList());
			lastInventory = (ProductInventory)(ApplicationClass.getCurProductList());
			
			category = inventory;
			
			mImages = new ArrayList<String>();
			mNames = new ArrayList<String>();
			mDesc = new ArrayList<String>();
			mBitmapAdapterList = new ArrayList<Bitmap>();
			mThreadBusyList = new ArrayList<Boolean>();
			
			if ( category != null )
			{
				for ( int i=0; i < category.size(); i++ )
				{
					ProductList list = category.getProductListByIndex(i);
					// The server base and the list's image path are joined with no separator
					// added.
					mImages.add(imageServer+list.mImageURL);
					mBitmapAdapterList.add(null);
					mThreadBusyList.add(false);
					mNames.add(list.mName);
					mDesc.add(list.mDescription);
				}
			}
			
			return "ok";
		}
		
		protected void onProgressUpdate(Integer... progress) 
		{
			
		}
		
		protected void onPostExecute(String result) 
		{
			// buildAdapter only returns "ok", so the adapter is always attached.
			if ( result.equals("ok") )
			{
				showAdapter();
			}
		}
		
		private void showAdapter()
		{
			mList = (ListView)findViewById(R.id.product_inventory_window_list_view);
			mAdapter = new ProductInventoryWindowAdapter();
			mList.setAdapter(mAdapter);
			// A cache hint of 0 keeps the list background transparent while scrolling, and a null
			// divider removes the row separators.
			mList.setCacheColorHint(0);
			mList.setDivider(null);
			mList.setOnItemClickListener(mItemClickListener);
		}
	}

	public class ProductInventoryWindowAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		private static final String TAG = "ProductInventoryWindowAdapter";
		
		public ProductInventoryWindowAdapter() 
		{
			mInflater = LayoutInflater.from(mContext);
		}
		
		public int getCount() {
			// Every parallel list has the same length, so the bitmap list gives the row count.
			return mBitmapAdapterList.size();
		}
		
		public Object getItem(int position) {
			return mBitmapAdapterList.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call, so a row whose bitmap is still missing shows
			// no image until a refresh redraws it.
			convertView = mInflater.inflate(R.layout.product_category_item, null);

			ViewHolder holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.product_category_item_name);
			holder.name.setText(mNames.get(position));
			
			holder.desc = (TextView)convertView.findViewById(R.id.product_category_item_desc);
			holder.desc.setText(mDesc.get(position));
			
			holder.image = (ImageView)convertView.findViewById(R.id.product_category_item_image);
			// The busy flag is set before the task starts, so repeated getView calls for one row
			// start one download. After a failed download the bitmap stays null and the flag is
			// cleared, so the next getView retries.
			if ( mBitmapAdapterList.get(position) == null && mThreadBusyList.get(position)==false )
			{
				updateThreadList(position, true);
				GetBitmapThread theThread = new GetBitmapThread();
				theThread.execute(new Integer[] {Integer.valueOf(position)});
			}
			else
			{
				holder.image.setImageBitmap(mBitmapAdapterList.get(position));
			}
			return convertView;
		}
		
		/**
		 * set() replaces the value and keeps the list length (also for a reader on the UI thread)
		 * and row positions unchanged. Synchronized because download tasks call it from background
		 * threads.
		 */
		private synchronized void updateThreadList(int position, boolean value)
		{
			mThreadBusyList.set(position, value);
		}
		
		private synchronized void updateBitmapValue(int position, Bitmap map)
		{
			mBitmapAdapterList.set(position, map);
		}
		
		private class GetBitmapThread extends AsyncTask<Integer, Integer, String >
		{
			private static final String TAG = "GetBitmapThread";
			@Override
			protected void onPreExecute() 
			{
			}
			
			@Override
			protected String doInBackground(Integer... params) 
			{
				int position = params[0].intValue();
				String location = mImages.get(position);
				BitmapFromUrl bitMap = new BitmapFromUrl(location);
				Bitmap mBitmap= bitMap.getBitmap();
				String result = "error";
				
				// Only a decoded bitmap is stored. The result is the row index as text (for
				// example "3") so that onPostExecute refreshes; otherwise it is "error".
				if ( mBitmap != null )
				{
					result = String.valueOf(position);
					updateBitmapValue(position,mBitmap);
				}
				// The flag is cleared after the bitmap is stored, so a getView that sees the flag
				// cleared also finds the bitmap rather than starting a second download.
				updateThreadList(position, false);
				return result;
			}
			
			protected void onProgressUpdate(Integer... progress) 
			{
			}

			protected void onCancelled()
			{
			}
			
			protected void onPostExecute(String result) 
			{
				if ( result.equals("error")== false )
				{
					// notifyDataSetChanged makes visible rows call getView again, and they now
					// find their bitmap and show it.
					updateList(result);
				}
			}
		}
		
		/**
		 * A new holder is made for each row only to group the view lookups; getView assigns only
		 * name, desc and image.
		 */
		private class ViewHolder 
		{
			TextView name;
			TextView desc;
			TextView date;
			TextView unread;
			ImageView image;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// See what the last window was
		HashMap<String, String> window = MainActivityGroup.getInstance().popStoreWindow();
		// With an empty stack, the embedded screen asks whether to quit, while a standalone one
		// simply closes.
		if ( window == null && full_screen==false )
		{
			promptToQuit();
		}
		else if ( window == null && full_screen==true )
		{
			finish();
		}
		else
		{
			String className = "";
			// The popped record supplies the window type, parsed as an integer, and the class or
			// kind name.
			int type = Integer.parseInt(window.get(0));
			className = window.get(1);
			
			// Returning to a category: the saved parent list is made current again so that the
			// category window rebuilds from it.
			if ( type == MainActivityGroup.AVATAR_INVENTORY_WINDOW ||
				 type == MainActivityGroup.BUBBLE_INVENTORY_WINDOW )
			{
		    	// We need to reload the category we reside in, but make sure
		    	// the current product list is the correct one.
		    	if ( lastInventory != null )
		    	{
		    		ApplicationClass.setCurrentProductList(lastInventory);
		    	}
		    	MainActivityGroup.getInstance().loadProductCategoryWindow(type,className);
			}
			else if ( type == MainActivityGroup.MY_AVATAR_WINDOW )
			{
		    	MainActivityGroup.getInstance().loadNewWindow(type,"",ChangeAvatarWindow.class,"ChangeAvatarWindow");
			}
			else if ( type == MainActivityGroup.MY_BUBBLE_WINDOW )
			{
	    		MainActivityGroup.getInstance().loadMyBubbleWindow(-1,className); 
			}
			else 
			{
				// Any other window type falls back to the quit prompt.
				promptToQuit();
			}
		}
	}
	
	private void promptToQuit()
	{
		// "Yes" finishes this activity and "No" only dismisses the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProductInventoryWindow.this);
		
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("FunChat");
		alertDialogBuilder
		.setMessage("Do you want to quit?")
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				ProductInventoryWindow.this.finish();
			}
		  })
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
}
