/*
 * Shows the application's current product list as rows with a name, description, coin price, an
 * owned marker and an image downloaded in the background, and sends a tap to purchasing or
 * gifting. onCreate reads the title and flags from the extras and wires the offers link.
 * doReloadAction then fills parallel per-row lists through buildAdapter and attaches the inner
 * adapter through showAdapter. The adapter draws rows from those lists and starts a download for
 * any row with no bitmap and no download running; the download stores the bitmap and redraws the
 * list through the static adapter. onActivityResult handles result codes from the purchase window,
 * and onBackPressed uses a saved window taken from the activity group to choose where to go.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.Audio;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

public class ProductListWindow extends Activity{
	
	private static final String TAG = "ProductListWindow";
	
	/**
	 * The activity itself, kept so anonymous listeners and the inner adapter can use it as a
	 * Context.
	 */
	private ProductListWindow mContext;
	
	private TextView title;
	private ListView mList;
	
	/**
	 * Parallel per-row lists, rebuilt together by buildAdapter and read by getView with the same
	 * row position.
	 */
	private ArrayList<String> mImages;
	private ArrayList<String> mNames;
	private ArrayList<String> mDesc;
	private ArrayList<String> mCoins;
	/**
	 * True for an owned row; onActivityResult sets it to true after a coin purchase.
	 */
	private ArrayList<Boolean> mPurchaseStatus;
	private ProductList currentProductList;
	/**
	 * One bitmap slot per product, null until downloaded; its size is the adapter's row count.
	 */
	private ArrayList<Bitmap> mBitmapAdapterList;
	/**
	 * True while a download for that row is running, so getView does not start a second one.
	 */
	private ArrayList<Boolean> mThreadBusyList;
	/**
	 * Read from the extras; when no saved window exists, onBackPressed finishes at once if this is
	 * true and asks first if it is false.
	 */
	private boolean full_screen = false;
	/**
	 * Request codes passed to startActivityForResult; the result codes below are what
	 * onActivityResult actually compares.
	 */
	static final int PURCHASE_ORDER = 0;
	static final int ACTIVITY_RESULT_ALERT_FINISH = 10;
	public static final int INSUFICIENT_COINS_ERR = 20;
	public static final int PURCHASE_WITH_COINS_DONE = 21;
	/**
	 * Static so the static updateList can reach it; each showAdapter call replaces it with the
	 * newest window's adapter.
	 */
	private static ProductListWindowAdapter mAdapter;
	public static final int ITEMS_OWNED_ALREADY = 11;
	public static final String NUM_ITEMS_OWNED = "number_items_owned";
	/**
	 * Row of the last tap, used by onActivityResult to mark the right row as owned.
	 */
	private int itemIndex;
	/**
	 * Kind of the list last loaded, compared in onResume against the application's current list to
	 * detect a switch.
	 */
	private String productListType = null;

	/**
	 * Extra key read here and passed on to the gift window when set.
	 */
	public static final String PASS_USER = "pass_user";
	private boolean user_passed_in = false;
	
	// TextViews
	private TextView mCoinBalanceLabel;
	
	private Subscriber mSubscriber;

	/**
	 * Standard onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView( R.layout.product_list_window );
		title = (TextView) findViewById( R.id.product_list_title_text );
		mContext = this;
		mSubscriber = ApplicationClass.mSubscriber;
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
        // Without extras the title keeps its layout text and both flags stay false.
        if ( bundle != null ) {
        	title.setText( bundle.getString( "inventory_title" ) );
        	full_screen = bundle.getBoolean("full_screen");
	        user_passed_in = bundle.getBoolean(PASS_USER, false);
        }
        
        // Looks up mCoinBalanceLabel, which updateBalance needs when onResume runs after onCreate.
        getListeners();
		doReloadAction();
        
        Analytics.trackPage(this, null);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Standard onResume
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Debug toast naming the window, shown only when the string resource is "yes".
		if (getResources().getString(R.string.toast_window_name).equals("yes"))
	        Toast.makeText(this, "ProductListWindow", Toast.LENGTH_SHORT).show();
		
		// With no subscriber the window closes; the launch screen is restarted unless the saved
		// force_close flag is true.
		if (ApplicationClass.mSubscriber == null)
		{
	        SharedPreferences settings2 = getSharedPreferences("shared_preferences_file", 0);
	        boolean isBanned = settings2.getBoolean("force_close", false);
	        
	        finish();
	        if (!isBanned) {
				Intent mainIntent = new Intent(this, Launch.class);
				startActivity(mainIntent);
	        }
		}

		// Reloads only when another list kind became current while this window was in the
		// background, e.g. a different category chosen elsewhere.
		if ((productListType != null) && (!productListType.equals(ApplicationClass.getCurProductList().mKind)))
		{
			doReloadAction();
		}
		// Refreshed on every resume, so a balance changed while another window was in front is
		// shown.
		updateBalance();
		
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	private void updateBalance() 
	{
		mCoinBalanceLabel.setText(mSubscriber.mBalance.toString());
	}

	private void getListeners() {
		
		mCoinBalanceLabel = (TextView) findViewById( R.id.store_coin_balance_text );
		
		TextView showOffersAction = (TextView) findViewById( R.id.store_show_offers_text );
		showOffersAction.setText(getResources().getString(R.string.show_free_coins_text_label) + " " + ApplicationClass.getInstance().mCurrencyLabel + "! >>");
		showOffersAction.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doShowOffersAction();
			}
		});
	}
	
	protected void doShowOffersAction() {
		Analytics.trackEvent(this, "offers selected", 0);
		TapJoyOffers tapJoyOffers = new TapJoyOffers(mContext);
		tapJoyOffers.showOffer();		
	}
	
	/**
	 * called from onCreate and onResume...forces list of products to be displayed
	 */
	private void doReloadAction() {

		// Same subscriber check as onResume; with no subscriber nothing is loaded.
		if (ApplicationClass.mSubscriber == null){
			SharedPreferences settings2 = getSharedPreferences("shared_preferences_file", 0);
	        boolean isBanned = settings2.getBoolean("force_close", false);
			
	        finish();
		}
		else
		{
			// Stored before building so onResume can later detect a change of list kind.
			productListType = ApplicationClass.getCurProductList().mKind;
			// build the adapter
			String result = buildAdapter("");
			if (result.equals("ok")) {
				// show the adapter with the data collected by buildAdapter()
				showAdapter();
			}
		}
	}
	
	/**
	 * Rebuilds every per-row list from the application's current product list and returns "ok", or
	 * "error" when there is no list, in which case doReloadAction shows nothing.
	 */
	private String buildAdapter(String url) {

		String result = "error";
		String image_server = Utils.getString( "imageserver" );
		currentProductList = ApplicationClass.getCurProductList();
		mImages = new ArrayList<String>();
		mNames = new ArrayList<String>();
		mDesc = new ArrayList<String>();
		mCoins = new ArrayList<String>();
		mPurchaseStatus = new ArrayList<Boolean>();
		mBitmapAdapterList = new ArrayList<Bitmap>();
		mThreadBusyList = new ArrayList<Boolean>();
		if (currentProductList != null) {
			for (int i = 0; i < currentProductList.mProducts.size(); i++) {
				Product product = currentProductList.getProduct(i);
				// Full image URL is the imageserver setting followed by the product's image path.
				mImages.add(image_server + product.mImageURL);
				// A null bitmap with a false busy flag is the "not loaded, not loading" state that
				// getView tests.
				mBitmapAdapterList.add(null);
				mThreadBusyList.add(false);
				mNames.add(product.mName);
				mDesc.add(product.mDescription);
				mPurchaseStatus.add(product.isOwned());
				if (product.mCoins >= 0)
					mCoins.add(Integer.toString(product.mCoins));
			}
			result = "ok";
		}
		return result;
	}
	
	private void showAdapter() {

		// Each reload creates a new adapter; cache hint 0 is transparent and the divider is
		// removed.
		mList = (ListView) findViewById( R.id.product_list_item_view );
		mAdapter = new ProductListWindowAdapter();
		mList.setAdapter( mAdapter );
		mList.setCacheColorHint( 0 );
		mList.setDivider( null );
		mList.setOnItemClickListener( mItemClickListener );
		mList.requestFocus();
	}

	/**
	 * Redraws every row of the current static adapter; called on the UI thread from the download
	 * task's onPostExecute.
	 */
	public static void updateList( String id ) {

		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * * Purchase item * Parameters: item index
	 * 
	 * @param position
	 */
	private void purchaseItem(int position) {
		// Opens the purchase window for this row; its result code returns through
		// onActivityResult, and the window slides up from the bottom.
		Intent productOrderIntent = new Intent( this, PurchaseOrderWindow.class );
		productOrderIntent.putExtra( "item_index", position );
		startActivityForResult( productOrderIntent, PURCHASE_ORDER );
		overridePendingTransition( R.anim.slide_up_from_bottom, R.anim.hold );
	}
	
	/**
	 * Show gift item * Parameters: item index
	 * 
	 * @param pos
	 */
	private void showGiftItem(int pos) {

		// Gift window receives the row index, plus PASS_USER only when this window got it.
		Intent giftWindowIntent = new Intent( this, GiftWindow.class );
		giftWindowIntent.putExtra( "item_index", pos );
        if(user_passed_in){
        	giftWindowIntent.putExtra( PASS_USER, true );
        }
		startActivity( giftWindowIntent );
	}
	
	private void showNonPrankGiftItem(Product inProduct){
		
		// Hands the product to the gift window through the application object's mProduct field
		// instead of an index extra.
		ApplicationClass.getInstance().mProduct = inProduct;
		
		Intent giftWindowIntent = new Intent( this, GiftWindow.class );
		
		if(user_passed_in){
			giftWindowIntent.putExtra( PASS_USER, true );
        }
		
		startActivity( giftWindowIntent );
	}

	/**
	 * Checked in order: a pack with any owned items shows a popup and stops; an owned single item
	 * asks whether to gift it; otherwise Audio gifts by index, a passed-in user gifts by product,
	 * and an unowned product opens the purchase window.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View arg1, final int position,
				long arg3) {

			final Product mProduct = currentProductList.getProduct(position);
			// Set before any branch so a later purchase result updates this row.
			itemIndex = position;
			int owned = 0;

			Analytics.trackEvent(this, mProduct.mName, 0);

			//pack
			if ( mProduct instanceof com.mivanex.funchat.android.store.products.impl.ProductPack ) {
				
				com.mivanex.funchat.android.store.products.impl.ProductPack product = (com.mivanex.funchat.android.store.products.impl.ProductPack)mProduct;
				
				// Counts owned items in the pack; e.g. 3 items with 1 owned gives owned = 1 and
				// the popup text "You already own 1 of the items…".
				for (Product p : product.mProducts)
				{
					if(p.isOwned())
						owned ++;
				}

				// A pack with no owned items falls through to the routing below.
				if (owned > 0){
				
					Intent alertIntent = new Intent(mContext, AlertPopup.class);
					alertIntent.putExtra("inMessage", String.format("You already own %d of the items in this pack. You can either purchase it anyway or send it as a gift. Would you like to continue?", owned));
			        startActivityForResult(alertIntent, ACTIVITY_RESULT_ALERT_FINISH);
					return;
				}
			}
			//not a pack, check if it is owned
			else if ( mProduct.isOwned() ) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("You already own this item. Do you want to purchase another and send it as a gift?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Audio items are gifted by row index, others by the product object.
						if(mProduct instanceof Audio)
							showGiftItem(position);
						else
						{	
							showNonPrankGiftItem(mProduct);
						}
					}
				})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
				final AlertDialog alert = builder.create();
				alert.setTitle("");
				alert.show();
				return;
			}

			// Reached only by an unowned single item or a pack with no owned items.
			if(mProduct instanceof Audio)
				showGiftItem(position);
			else if(user_passed_in){
				showNonPrankGiftItem(mProduct);
			}
			else if (!mProduct.isOwned()) {
				purchaseItem(position);
			}	
		}
	};
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		// Branches on resultCode alone; the request code is not checked.
		super.onActivityResult( requestCode, resultCode, data );
		
		if (resultCode == INSUFICIENT_COINS_ERR){
			Intent alertIntent = new Intent(this, AlertPopup.class);
			alertIntent.putExtra("inMessage", "You do not have enough FunGold to buy this item.");
	        startActivityForResult(alertIntent, ACTIVITY_RESULT_ALERT_FINISH);
		}else if(resultCode == PURCHASE_WITH_COINS_DONE && !mPurchaseStatus.get(itemIndex)){
			// Remove then insert at the same index replaces the flag and keeps the list aligned
			// with the other per-row lists.
			mPurchaseStatus.remove(itemIndex);
			mPurchaseStatus.add(itemIndex, true);
			mAdapter.notifyDataSetChanged();
			updateBalance();
			Toast.makeText(mContext, "It's yours!", Toast.LENGTH_LONG).show();
		}
		else if (resultCode == ITEMS_OWNED_ALREADY){
			Intent alertIntent = new Intent(this, AlertPopup.class);
			alertIntent.putExtra("inMessage", "You already own %d of the items in this pack. You can either purchase it anyway or send it as a gift. Would you like to continue?");
	        startActivityForResult(alertIntent, ACTIVITY_RESULT_ALERT_FINISH);
		}
	}
	
	@Override
	public void onBackPressed() {

		// popStoreWindow returns the saved window info, or null when there is none to go back to.
		HashMap<String, String> storeWindowInfo = MainActivityGroup.getInstance().popStoreWindow();
		
		if ((storeWindowInfo == null) && (!full_screen)){
			promptToQuit();
		}
		else if((storeWindowInfo == null) && (full_screen)){
			finish();
		}
		else {
			final int window = Integer.parseInt(storeWindowInfo.get(Integer.valueOf(0)));
			final String windowName = storeWindowInfo.get(1);
			
			if(window == MainActivityGroup.STORE_WINDOW)
				MainActivityGroup.loadShopWindow();
			else if(window == MainActivityGroup.MY_BUBBLE_WINDOW)
				MainActivityGroup.getInstance().loadMyBubbleWindow(window, windowName);
			else if(window == MainActivityGroup.MY_AVATAR_WINDOW)
				MainActivityGroup.getInstance().loadNewWindow(window, "", ChangeAvatarWindow.class, "ChangeAvatarWindow");
			else if(window == MainActivityGroup.AVATAR_INVENTORY_WINDOW){
				// For both inventory windows the inventory of that kind becomes the current
				// product list before the category window loads with index -1 and its name.
				Store mStore = ApplicationClass.getInstance().mStore;
				ProductInventory inventory = (ProductInventory) mStore.mInventory.getProductListByKind("avatar");
				ApplicationClass.setCurrentProductList(inventory);
				MainActivityGroup.getInstance().loadProductCategoryWindow(-1, inventory.mName);
			}
			else if(window == MainActivityGroup.BUBBLE_INVENTORY_WINDOW){
				Store mStore = ApplicationClass.getInstance().mStore;
				ProductInventory inventory = (ProductInventory) mStore.mInventory.getProductListByKind("bubble");
				ApplicationClass.setCurrentProductList(inventory);
				MainActivityGroup.getInstance().loadProductCategoryWindow(-1, inventory.mName);
			}
			else
				promptToQuit();
		}
	}
	
	private void promptToQuit(){
		
		// Yes finishes this activity; No only closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("FunChat");
		alertDialogBuilder.setMessage("Do you want to quit?");
		alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();
			}
		});

		alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		});
		// Create an alert dialog box
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Row views built from the outer window's per-row lists; getItem returns the row's bitmap,
	 * which may still be null.
	 */
	private class ProductListWindowAdapter extends BaseAdapter {

		private final static String TAG = "ProductListWindowAdapter";
		private LayoutInflater mInflater;

		public ProductListWindowAdapter() {

			mInflater = LayoutInflater.from( mContext );
		}

		@Override
		public int getCount() {

			return mBitmapAdapterList.size();
		}

		@Override
		public Object getItem(int position) {

			return mBitmapAdapterList.get( position );
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated on every call instead of reusing convertView, so each view
			// below is set from scratch.
			convertView = mInflater.inflate( R.layout.product_list_item, null );
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById( R.id.product_list_item_name );
			holder.name.setText( mNames.get( position ) );
			holder.desc = (TextView) convertView.findViewById( R.id.product_list_item_desc );
			holder.desc.setText( mDesc.get( position ) );
			holder.coins = (TextView) convertView.findViewById(R.id.coin_needed_text);
			holder.image = (ImageView) convertView.findViewById( R.id.product_list_item_image );
			holder.coinImage = (ImageView) convertView.findViewById( R.id.coin_indicator_image );
			// Price text and coin icon are set only when the stored price parses as non-negative.
			if (Integer.parseInt(mCoins.get( position )) >= 0) {
				holder.coins.setText(mCoins.get( position ) );
				holder.coinImage.setImageResource(R.drawable.coin);
			}
			
			// Sold overlay is shown only for owned rows.
			if(mPurchaseStatus.get( position )){
				holder.soldImage = (ImageView) convertView.findViewById( R.id.item_sold_image );
				holder.soldImage.setImageResource(R.drawable.sold);
			}

			// The busy flag is set before the task starts so redraws during the download do not
			// start it again; until the bitmap arrives the row has no image.
			if (mBitmapAdapterList.get( position ) == null
					&& mThreadBusyList.get( position ) == false) {
				updateThreadList(position, true);
				try {
					GetBitmapThread mGetFirstShopListThread = new GetBitmapThread();
					mGetFirstShopListThread.execute( position );
				} catch (RejectedExecutionException ree) {
					// task rejected by the executor; the image stays empty
				}
			} else {
				// Bitmap already downloaded, or a download is running and the slot is still null.
				holder.image.setImageBitmap( mBitmapAdapterList.get( position ) );
			}

			return convertView;
		}

		private class ViewHolder {

			TextView name;
			TextView desc;
			TextView coins;
			ImageView image;
			ImageView coinImage;
			ImageView soldImage;
		}

		/**
		 * set() replaces the element in place, keeping the list size (also for a reader on the UI
		 * thread) and the index alignment with the other per-row lists. Synchronized on the adapter
		 * because the UI thread and background tasks both write these lists.
		 */
		private synchronized void updateThreadList(int position, boolean status) {

			mThreadBusyList.set( position, status );
		}

		/**
		 * Same adapter lock as updateThreadList, since background tasks write bitmap slots while
		 * the UI thread reads them.
		 */
		private synchronized void updateBitmapValue(int position, Bitmap bitmap) {

			mBitmapAdapterList.set( position, bitmap );
		}

		private class GetBitmapThread extends AsyncTask<Integer, Integer, String> {

			private static final String TAG = "GetBitmapThread";

			@Override
			protected void onCancelled() {

			}

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(Integer... args) {

				// Runs off the UI thread; returns the row position as text on success, otherwise
				// "error".
				int position = args[0];
				String url = mImages.get( position );
				String result = "error";
				BitmapFromUrl bitMapFromUrl = new BitmapFromUrl( url );
				Bitmap bitmap = bitMapFromUrl.getBitmap();
				if (bitmap != null) 
				{
					result = String.valueOf(position);
					updateBitmapValue( position, bitmap );
				} 
				// Cleared whether or not the download worked, so a failed row is tried again the
				// next time getView draws it.
				updateThreadList( position, false );
				return result;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {

			}

			@Override
			protected void onPostExecute(String result) {

				// Runs on the UI thread; a successful download redraws the whole list so the row
				// picks up its bitmap.
				if (!result.equals( "error" ))
					updateList( result );
			}
		}
	}
}
