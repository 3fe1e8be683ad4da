package com.mivanex.funchat.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.WindowsAdapter;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.BaseWindow;

import java.util.ArrayList;

/**
 * Shows the avatars in the subscriber's inventory as a grid. Tapping one asks the server to make
 * it the worn avatar.
 */
public class ChangeAvatarWindow extends BaseWindow{
	
	public final static String AVATAR_REQUEST_TYPE = "avatar_request_type";
	public final static int FROM_GOODIES_WINDOW = 150;
	public final static int FROM_HOME_WINDOW = 151;
	
	private GridView mGrid;
	
	private final static String TAG = "ChangeAvatarWindow";
	
	private ProductList currentProductList;
	private String mProductId, mProductImageUrl;
	private ProgressDialog mProgressDialog;

	private Button plusButton;
	private Store mStore;
	private ProductInventory productList;
	
	/**
	 * Cell side in pixels for the loading spinner. With 19 pixels of padding on each edge, the
	 * spinner itself gets 105 - 2*19 = 67 pixels.
	 */
	private final static int IMAGE_SIZE = 105;

	private final static int PROGRESS_SPINNER_PADDING = 19;// when image is null, in displaying and managing the loading progress dialog
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.myavatars_window);
				
		mContext = this;
		mStore = ApplicationClass.getInstance().mStore;
		
		// '+' button opens the avatar products of the store
		plusButton = (Button) findViewById(R.id.myavatars_window_plus_button);
		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
								
				Analytics.trackEvent(ChangeAvatarWindow.this,
        				"click + button on my avatar",
        				0);
				
				// Only the first inventory list of kind "avatar" is opened, because the break ends
				// the search. If none matches, the click only records the analytics event.
				for (int i = 0; i < mStore.mInventory.size(); i++) {
					productList = (ProductInventory) mStore.mInventory.getProductListByIndex(i);
					if (productList.mKind.equals("avatar")) {
						ApplicationClass.setCurrentProductList(productList);
	
						if (!productList.isProductInventory()) {
							MainActivityGroup.getInstance().loadProductListWindow(i,
									productList.mName);
						} else {
	
							// set in full screen mode
							Intent intent = new Intent( mContext, ProductInventoryWindow.class );
							intent.putExtra("full_screen", true);
							intent.putExtra("inventory_title", productList.mName);
							mContext.startActivity(intent);
						}
						break;
					}
				}
			}
		});
				
		Analytics.trackPage(this, null);
	}// end onCreate
	
	@Override
	protected void onPause (){
		super.onPause();
		hideProgress();
	}

	@Override
	protected void onResume (){
		super.onResume();
		// Without a subscriber there is nothing to show, so the window closes. It relaunches
		// Launch unless the "force_close" preference is set.
		if (ApplicationClass.mSubscriber == null) {
			boolean isBanned = getSharedPreferences("shared_preferences_file", 0).getBoolean("force_close", false);
			finish();
			if (!isBanned) startActivity(new Intent(this, Launch.class));
		} else {
				// The grid is rebuilt on every resume, so it matches the current inventory after
				// returning from the store.
				doReloadAction();			
		}
	}
	
	/**
	 * Creates a new GridViewThread to build the GridView based on current avatar inventory
	 */
	@Override
    protected void doReloadAction() {
    	GridViewThread gridViewThread = new GridViewThread();
    	// doInBackground reads urls[0], so at least one element must be passed.
    	gridViewThread.execute(new String[] { "" });
    }

	// Handle Android Back Button.
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }

    /**
     * Thread that builds the actual GridView depending on content of mSubscriber.mInventory
     * Generates the adapter lists from this content.
     * The bitmaps are loaded asynchronously.
     */
	private class GridViewThread extends AsyncTask<String, Integer, String> {
		
		private final static String TAG = "GridViewThread";
		
		protected void onPreExecute() {
			// The grid is set again only in showAdapter, which runs only when the build reports
			// "ok".
			mGrid = null;
		}
		
		protected String doInBackground(String... urls) {
			String param = urls[0];
			String status = buildAdapter(param);
			return status;
		}

		//builds adapters and lists
		private String buildAdapter(String passedParam) {
			
			String status = "error";
			
			String imageURLServer = Utils.getString("imageserver");
			currentProductList = ApplicationClass.getCurProductList();
			
			Subscriber s = ApplicationClass.mSubscriber;
			ProductInventory inventory = s.mInventory;
			
			// The item click listener reads products from this same list by grid position, so the
			// grid and the list must stay in the same order.
			currentProductList = inventory.getProductListByKind("avatar");

			mContext.setBitmapAdapterList(new ArrayList<>());// create a new vector for bitmap adapter list of bitmaps.(asynchronized call)
			mContext.setThreadBusyList(new ArrayList<Boolean>());
			
			mContext.setImages(new ArrayList<String>());// create a new vector for image adapter list of image urls.(asynchronized call)
			mContext.setNames(new ArrayList<String>());// create a new vector for names adapters list of names.
			
			// add products from the avatar list of the user inventory if there is one
			if (currentProductList != null ) {
				// The four lists are filled together, one entry per product. This lets a single
				// grid position index all of them and currentProductList alike.
				for (int i = 0; i < currentProductList.mProducts.size(); ++i) {
					Product product = currentProductList.getProduct(i);
					mContext.getBitmapAdapterList().add(null); // bitmap not loaded yet
					mContext.getThreadBusyList().add(false); // thread not running
					// Product image URLs are relative, so the "imageserver" string is prepended.
					mContext.getImages().add(imageURLServer + product.mImageURL);
					mContext.getNames().add(product.mName);
				}
				
				mAdapter = new changeAvatarWindowAdapter(mContext, "changeAvatarWindowAdapter");
				
				// If the subscriber has no avatar list, the status stays "error" and no grid is
				// attached.
				status = "ok";
			}
			
			return status;
		}
		
		protected void onPostExecute(String status) {
			// This runs on the UI thread, so the grid is only touched here and never in
			// doInBackground.
			if (status.equals("ok"))
				showAdapter();
		}

		private void showAdapter() {
			mGrid = (GridView)findViewById(R.id.myavatars_window_Grid);
			mGrid.setAdapter(mAdapter);
			mGrid.setOnItemClickListener(mItemClickListener);
		}
		
		// Adapter showing the avatars of the subscriber
		private class changeAvatarWindowAdapter extends WindowsAdapter {

			public changeAvatarWindowAdapter(BaseWindow context, String selectedAdapter) {
				super(context, selectedAdapter);
			}

			@Override
			public View getView(final int position, View convertView,ViewGroup parent) {
				// assuming that the parent is a gridView.
				ViewHolder holder;
				holder = new ViewHolder();
				View vi = mInflater.inflate(R.layout.myavatars_window_item, null);					
				holder.image = (ImageView) vi.findViewById(R.id.myavatars_window_item_image);
				holder.name = (TextView) vi.findViewById(R.id.myavatars_window_item_name);

				// assign item name
				holder.name.setText(mNames.get(position));

				// Until its bitmap arrives, the cell is a fixed-size spinner and the inflated view
				// with the name is not shown.
				if (mBitmapAdapterList.get(position) == null) {// need to add a pBar for taking too much time for loading.
					vi = new ProgressBar(mContext);
					vi.setLayoutParams(new AbsListView.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
					vi.setPadding(PROGRESS_SPINNER_PADDING, PROGRESS_SPINNER_PADDING, PROGRESS_SPINNER_PADDING, PROGRESS_SPINNER_PADDING);
				}

				// An index past the end of the lists is swallowed, leaving the cell without a
				// bitmap.
				try {
					// The busy flag allows only one GetBitmapThread per position, even though
					// getView runs again on every scroll or redraw.
					if (mBitmapAdapterList.get(position) == null
							&& mThreadBusyList.get(position) == false) {
						updateThreadList(position, true);
						GetBitmapThread getBitmapThread = new GetBitmapThread();
						getBitmapThread.execute(new Integer[] { position});
					}
					
					if (mBitmapAdapterList.get(position) != null) {
						holder.image.setImageBitmap(mBitmapAdapterList.get(position));
					}
					
				} catch (IndexOutOfBoundsException e) {
					// Do nothing and let the system show the default image
				}
				
				return vi;
			}
		}
	}

	/**
	 * Thread to tell server which avatar subscriber wants to wear
	 */
    private class SendRequestThread extends AsyncTask<String, Integer, String> {
		
		private final static String TAG = "SendRequestThread";

		protected String doInBackground(String... urls) {
			
			String status = "error";
			
			RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);
			// The click listener passes null as the first value and the product id as the second.
			XMLTag inTag = request.sendSetAvatarRequest(urls[0], urls[1]);
			
			// A reply with an error tag leaves the status at "error".
			if (inTag != null && request.getStatus().equals("ok")) status = "ok";
			
			return status;
		}

		protected void onPostExecute(String status) {
			hideProgress();
			
			// The avatar is applied to the in-memory subscriber only after the server accepts it,
			// using the URL and id captured at click time.
			if (status.equals("ok")) {
				
				//apply new avatar locally
	            ApplicationClass.mSubscriber.mAvatarURL = mProductImageUrl;
	            ApplicationClass.mSubscriber.mAvatarID = mProductId;
	            
	            Toast.makeText(mContext, "Avatar set", Toast.LENGTH_LONG).show();
            	
				MainActivityGroup.loadHomeWindow();

			} else {			
				Toast.makeText(mContext, "Unable to set avatar", Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Listener called when subscriber clicks on an item in the Grid
     */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
            
			Product product = currentProductList.getProduct(position);
			// These are kept in fields because SendRequestThread reads them back in onPostExecute.
			// A second tap before the reply overwrites them. The URL is stored without the image
			// server prefix used for the grid.
			mProductImageUrl = product.mImageURL;
			mProductId = product.mID;
            
			if (product != null) {

	        	// set the clicked product as new avatar
	        	showProgress("Please wait...");
					    	
				SendRequestThread sendRequestThread = new SendRequestThread();
				sendRequestThread.execute(new String[] {null, mProductId});
			}
		}
	};
}
