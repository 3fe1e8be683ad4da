/*
 * Builds a grid of the subscriber's bubbles from four parallel lists kept on BaseWindow: bitmap,
 * busy flag, image URL and name, one slot per bubble. GridViewThread fills these lists and creates
 * the adapter. The adapter shows a spinner for each slot until its bitmap arrives, and starts one
 * download per slot. The grid is rebuilt on every resume. mItemClickListener uses mRequestType to
 * decide between returning the tapped bubble and opening it.
 */
package com.mivanex.funchat.android;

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

import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.WindowsAdapter;
import com.mivanex.funchat.android.windows.BaseWindow;

import java.util.ArrayList;

/**
 * Shows the bubbles in the subscriber's inventory as a grid. Started with bubble_request_type 102,
 * a tap returns the bubble's id to the caller; otherwise a tap opens SetDefaultWindow for it.
 */
public class MyBubblesWindow extends BaseWindow {

	public final static String BUBBLE_REQUEST_TYPE = "bubble_request_type";
	/**
	 * A caller sets BUBBLE_REQUEST_TYPE to PICK_BUBBLE to choose a bubble. The choice comes back
	 * with result code BUBBLE_PICKED and the product id in the "bubble_id" extra.
	 */
	public final static int PICK_BUBBLE = 102;
	public final static int BUBBLE_PICKED = 1021;

	private final static String TAG = "MyBubblesWindow";
	/**
	 * The spinner cell is 105 pixels square. Padding of 19 on each side leaves a 67-pixel spinner.
	 */
	private final static int IMAGE_SIZE = 105;
	private final static int PROGRESS_SPINNER_PADDING = 19;

	private ProductList mBubbles;
	private int mRequestType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybubbles_window);
		// GridViewThread and the adapter reach the shared lists through mContext, so it must be
		// set before the first reload.
		mContext = this;

		// The value is 0 when the extra is absent, which means browse mode.
		mRequestType = getIntent().getIntExtra(BUBBLE_REQUEST_TYPE, 0);
		String title = getIntent().getStringExtra("inventory_title");
		if (title != null) {
			((TextView) findViewById(R.id.mybubbles_window_title_text)).setText(title);
		}

		// '+' opens the bubble products of the store
		Button plusButton = (Button) findViewById(R.id.mybubble_window_plus_button);
		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Analytics.trackEvent(MyBubblesWindow.this, "click + button on my bubbles", 0);
				Store store = ApplicationClass.getInstance().mStore;
				// Finds the first store list of kind "bubble", and the break stops the search
				// there. If no such list exists, the button does nothing.
				for (int i = 0; i < store.mInventory.size(); i++) {
					ProductInventory productList = (ProductInventory) store.mInventory.getProductListByIndex(i);
					if (productList.mKind.equals("bubble")) {
						ApplicationClass.setCurrentProductList(productList);
						// Lists that are not product inventories open inside MainActivityGroup by
						// their store index i. Inventories open ProductInventoryWindow full
						// screen, with the list's name as the title.
						if (!productList.isProductInventory()) {
							MainActivityGroup.getInstance().loadProductListWindow(i, productList.mName);
						} else {
							Intent intent = new Intent(mContext, ProductInventoryWindow.class);
							intent.putExtra("full_screen", true);
							intent.putExtra("inventory_title", productList.mName);
							startActivity(intent);
						}
						break;
					}
				}
			}
		});

		Analytics.trackPage(this, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ApplicationClass.mSubscriber == null) {
			boolean isBanned = getSharedPreferences("shared_preferences_file", 0).getBoolean("force_close", false);
			finish();
			if (!isBanned) startActivity(new Intent(this, Launch.class));
		} else {
			// Reloading on each resume makes the grid match the inventory as it is when the user
			// returns.
			doReloadAction();
		}
	}

	@Override
	protected void doReloadAction() {
		new GridViewThread().execute(new String[] { "" });
	}

	/**
	 * Builds the grid's lists from the subscriber's bubble list; the bitmaps load asynchronously.
	 */
	private class GridViewThread extends AsyncTask<String, Integer, String> {

		protected String doInBackground(String... args) {
			// The click listener also reads mBubbles, so taps always index the list from the
			// latest reload. A missing list returns "error" and leaves the grid as it was.
			mBubbles = ApplicationClass.mSubscriber.mInventory.getProductListByKind("bubble");
			if (mBubbles == null) {
				return "error";
			}
			String imageServer = Utils.getString("imageserver");
			// New lists replace the old ones, and the loop gives each bubble one slot in all four.
			// For example, bubble 3 gets a null bitmap, a false busy flag, the full image URL and
			// its name, all at index 3.
			mContext.setBitmapAdapterList(new ArrayList<>());
			mContext.setThreadBusyList(new ArrayList<Boolean>());
			mContext.setImages(new ArrayList<String>());
			mContext.setNames(new ArrayList<String>());
			for (int i = 0; i < mBubbles.mProducts.size(); ++i) {
				mContext.getBitmapAdapterList().add(null);
				mContext.getThreadBusyList().add(false);
				mContext.getImages().add(imageServer + mBubbles.getProduct(i).mImageURL);
				mContext.getNames().add(mBubbles.getProduct(i).mName);
			}
			// The adapter is only built here; onPostExecute attaches it on the main thread.
			mAdapter = new MyBubblesAdapter(mContext);
			return "ok";
		}

		protected void onPostExecute(String status) {
			// The adapter and click listener are attached only when the bubble list was found.
			if (status.equals("ok")) {
				GridView grid = (GridView) findViewById(R.id.mybubble_window_Grid);
				grid.setAdapter(mAdapter);
				grid.setOnItemClickListener(mItemClickListener);
			}
		}
	}

	private class MyBubblesAdapter extends WindowsAdapter {

		public MyBubblesAdapter(BaseWindow context) {
			super(context, "MyBubblesAdapter");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = mInflater.inflate(R.layout.mybubbles_window_item, null);
			((TextView) vi.findViewById(R.id.mybubbles_window_item_name)).setText(mNames.get(position));
			// Until the bitmap for this position arrives, a square spinner replaces the whole
			// item, so the name is not shown. updateThreadList marks the slot busy before the
			// download starts, which stops a later getView for the same cell from starting a
			// second one.
			if (mBitmapAdapterList.get(position) == null) {
				vi = new ProgressBar(mContext);
				vi.setLayoutParams(new AbsListView.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
				vi.setPadding(PROGRESS_SPINNER_PADDING, PROGRESS_SPINNER_PADDING, PROGRESS_SPINNER_PADDING, PROGRESS_SPINNER_PADDING);
				if (!mThreadBusyList.get(position)) {
					updateThreadList(position, true);
					new GetBitmapThread().execute(new Integer[] { position });
				}
			} else {
				((ImageView) vi.findViewById(R.id.mybubbles_window_item_image)).setImageBitmap(mBitmapAdapterList.get(position));
			}
			return vi;
		}
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Grid positions match indexes in mBubbles because the lists were built in the same
			// order. Pick mode returns that product's id and closes. Otherwise the list is made
			// current and SetDefaultWindow opens at that index.
			if (mRequestType == PICK_BUBBLE) {
				Intent result = new Intent();
				result.putExtra("bubble_id", mBubbles.getProduct(position).mID);
				setResult(BUBBLE_PICKED, result);
				finish();
			} else {
				ApplicationClass.setCurrentProductList(mBubbles);
				Intent intent = new Intent(mContext, SetDefaultWindow.class);
				intent.putExtra("item_index", position);
				startActivity(intent);
			}
		}
	};
}
