/*
 * Lists the subscriber's inventory product lists, showing each one's name, description and image,
 * and opens a window by list kind when an empty list is tapped. onCreate stores the subscriber and
 * calls doReloadAction, which starts GoodiesWindowThread. Its background step fills parallel
 * per-row lists and creates a new adapter, then onPostExecute hides the progress bar and attaches
 * the adapter. The adapter's getView fills each row and starts a GetBitmapThread for a row that
 * has no bitmap and no fetch in progress. The overridden getters expose these per-row lists
 * through the BaseWindow methods they override.
 */
package com.mivanex.funchat.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.WindowsAdapter;
import com.mivanex.funchat.android.windows.BaseWindow;

import java.util.ArrayList;

public class GoodiesWindow extends BaseWindow
{
	private static final String TAG = "GoodiesWindow";

	/**
	 * Reference to this activity, used by the inner task, adapter and click listener as their
	 * Context.
	 */
	private GoodiesWindow mContext;

	/**
	 * Parallel per-row lists: entry i of each list describes mProductsLists.get(i), and
	 * buildAdapter rebuilds all of them together.
	 */
	private ArrayList<String> mNames;
	private ArrayList<String> mImages;
	private ArrayList<String> mDesc;
	private ArrayList<Bitmap> mBitmapAdapterList;
	/**
	 * One flag per row, set while its bitmap fetch is pending, so repeated getView calls don't
	 * start duplicate fetches.
	 */
	private ArrayList<Boolean> mThreadBusyList;

	private ListView mList;

	private GoodiesWindowAdapter mAdapter;
	private Subscriber mSubscriber;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.goodies_window);

		mContext = this;
		mSubscriber = ApplicationClass.mSubscriber;
		doReloadAction();

	}



	@Override
	protected void onResume() 
	{
		super.onResume();

		if (ApplicationClass.mSubscriber == null)
		{
			// When "force_close" is set, the window closes without relaunching Launch.
			boolean isBanned = getSharedPreferences("shared_preferences_file", 0).getBoolean("force_close", false);

			finish();

			if (!isBanned){
				Intent intent = new Intent(this,Launch.class);
				startActivity(intent);
			}
		}

		if (getResources().getString(R.string.toast_window_name).equals("yes"))
			Toast.makeText(this, "GoodiesWindow",Toast.LENGTH_SHORT).show();
	}

	@Override
	public ArrayList<String> getNames()
	{
		return mNames;
	}

	@Override
	public ArrayList<String> getImages()
	{
		return mImages;
	}

	@Override
	public ArrayList<Bitmap> getBitmapAdapterList()
	{
		return mBitmapAdapterList;
	}

	@Override
	public ArrayList<Boolean> getThreadBusyList()
	{
		return mThreadBusyList;
	}

	@Override
	protected void doReloadAction()
	{
		// Without a subscriber, no list is built and the progress bar stays visible.
		if (mSubscriber == null)
			return;
		GoodiesWindowThread goodiesWindowThread = new GoodiesWindowThread();
		// The empty string reaches buildAdapter as its url argument, which it never reads.
		goodiesWindowThread.execute("");
	}

	private class GoodiesWindowThread extends AsyncTask<String, Integer,String >
	{
		private static final String TAG = "GoodiesWindowThread";

		@Override
		protected String doInBackground(String... args)
		{
			String url = args[0];

			return buildAdapter(url);
		}

		@Override
		protected void onPostExecute(String status)
		{
			// buildAdapter always returns "ok", so every finished reload shows the list.
			if( status.equals("ok"))
			{
				showAdapter();
			}
		}

		private String buildAdapter(String url)
		{

			String returnString = null;
			int i;

			// build lists for names and images
			String serverUrl = Utils.getString("imageserver");

			// These fields are replaced on the background thread before onPostExecute attaches the
			// adapter that reads them.
			mNames = new ArrayList<String>();
			mImages = new ArrayList<String>();
			mDesc = new ArrayList<String>();
			mBitmapAdapterList = new ArrayList<Bitmap>();
			mThreadBusyList = new ArrayList<Boolean>();

			for( i = 0; i < mSubscriber.mInventory.mProductsLists.size(); i++)
			{
				mNames.add(mSubscriber.mInventory.mProductsLists.get(i).mName);
				mDesc.add(mSubscriber.mInventory.mProductsLists.get(i).mDescription);
				// The image URL is the "imageserver" string followed by the list's relative
				// mImageURL.
				mImages.add(serverUrl + mSubscriber.mInventory.mProductsLists.get(i).mImageURL);
				mBitmapAdapterList.add(null);
				mThreadBusyList.add(Boolean.valueOf(false));
			}

			// mAdapter belongs to this window and is replaced on each reload.
			mAdapter = new GoodiesWindowAdapter(mContext, "GoodiesWindowAdapter");

			returnString = "ok";

			return returnString;
		}
	}

	public void showAdapter()
	{
		hideProgress();
		mList = (ListView) findViewById(R.id.goodies_list_view);

		mList.setAdapter(mAdapter);

		// A cache color hint of 0 keeps the list background transparent while it scrolls.
		mList.setCacheColorHint(0);
		mList.setDivider(null);

		mList.setOnItemClickListener(mItemClickListener);
	}

	@Override
	protected void hideProgress()
	{
		ProgressBar bar = (ProgressBar)findViewById(R.id.progress_bar);
		bar.setVisibility(View.GONE);
	}

	private AdapterView.OnItemClickListener mItemClickListener = 
			new AdapterView.OnItemClickListener()
	{
		public void onItemClick (AdapterView<?> listView, View arg1, int selectedItemPosition, long arg3)
		{
			// The row position indexes mProductsLists directly; the list is stored as the current
			// product list for any window opened next.
			ProductList productList = mSubscriber.mInventory.mProductsLists.get(selectedItemPosition);
			ApplicationClass.setCurrentProductList(productList);

			// Only empty lists open a window, chosen by mKind ("avatar", "bubble" or "photo"); a
			// non-empty list or any other kind does nothing.
			if(productList.size() <= 0 )
			{
				if(productList.mKind.equals("avatar"))
				{
					Intent intent = new Intent(mContext, ChangeAvatarWindow.class);
					intent.putExtra("inventory_title", "");    
					ApplicationClass.avatar_request_type = ChangeAvatarWindow.FROM_GOODIES_WINDOW;
					mContext.startActivity(intent);     
				}
				else if(productList.mKind.equals("bubble")){
					Intent intent = new Intent(mContext, MyBubblesWindow.class);
					intent.putExtra("inventory_title", productList.mName);    
					mContext.startActivity(intent);     
				}
				else if(productList.mKind.equals("photo"))
				{
					Analytics.trackEvent(this, "User click photo items", 0);
					Intent intent = new Intent(mContext, PhotoBinWindow.class);
					intent.putExtra("photobinwindow", 1);
					mContext.startActivity(intent);      
				}            	
			}
		}    
	};

	public class GoodiesWindowAdapter extends WindowsAdapter
	{
		public GoodiesWindowAdapter(GoodiesWindow context, String tag) 
		{
			super(context, tag);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A new row view is inflated on every call, and convertView is not reused.
			View anView = mInflater.inflate(R.layout.goodies_window_item,null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) anView.findViewById(R.id.goodies_window_item_image);
			holder.name = (TextView) anView.findViewById(R.id.goodies_window_item_name);
			holder.name.setText(mNames.get(position));
			holder.desc = (TextView) anView.findViewById(R.id.goodies_window_item_desc);
			holder.desc.setText(mDesc.get(position));

			// For example, the first time row 2 is shown, its flag is set and GetBitmapThread runs
			// for position 2; until that bitmap is stored, later calls leave the image empty.
			if( ( mBitmapAdapterList.get(position) == null) && ( mThreadBusyList.get(position) == false) )
			{
				updateThreadList(position, true);
				GetBitmapThread getBitmapThread = new GetBitmapThread();
				getBitmapThread.execute(position);
			}
			else
			{
				if( mBitmapAdapterList.get(position) != null)
				{
					holder.image.setImageBitmap(mBitmapAdapterList.get(position));
				}
			}
			return anView;
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

}
