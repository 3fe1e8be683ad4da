/*
 * Base list adapter with one row per bitmap, taking its names, image URLs, bitmaps and busy flags
 * from a BaseWindow and leaving row views to subclasses. GetBitmapThread downloads the image at a
 * given position in the background, stores it in the bitmap list, clears that position's busy flag
 * and, on success, makes the list redraw.
 */
package com.mivanex.funchat.android.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanex.funchat.android.BitmapFromUrl;
import com.mivanex.funchat.android.windows.BaseWindow;

import java.util.ArrayList;

public abstract class WindowsAdapter extends BaseAdapter
{
	private BaseWindow mContext;
	protected ArrayList<String> mNames, mImages;
	protected ArrayList<Bitmap> mBitmapAdapterList;
	protected ArrayList<Boolean> mThreadBusyList;
	private String TAG;
	
	protected LayoutInflater mInflater;

	public WindowsAdapter(BaseWindow context, String tag) 
	{
		TAG = tag;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// The adapter keeps whatever lists the window returns here and does not fetch them again.
		mNames = mContext.getNames();
		mImages = mContext.getImages();
		mBitmapAdapterList = mContext.getBitmapAdapterList();
		mThreadBusyList = mContext.getThreadBusyList();

	}
	// Number of images in the list
	public final int getCount() 
	{
		return (mBitmapAdapterList.size());
	}

	public final Object getItem(int position) 
	{
		return (mBitmapAdapterList.get(position));
	}

	public final long getItemId(int position) 
	{
		return position;
	}
	
	public abstract View getView(int position, View convertView, ViewGroup parent);

	/**
	 * set() replaces the value in place, so the UI thread never sees a shorter list. It is
	 * synchronized with updateBitmapValue because background tasks call both.
	 */
	protected synchronized void updateThreadList(int position, boolean status) 
	{
		mThreadBusyList.set(position, status);
	}

	/**
	 * Synchronized on the adapter like updateThreadList, so writes from several tasks do not
	 * interleave.
	 */
	private synchronized void updateBitmapValue(int position, Bitmap bitmap) 
	{
		mBitmapAdapterList.set(position, bitmap);
	}

	// Loads a bitmap in the background and refreshes the list when it is done
	public class GetBitmapThread extends AsyncTask<Integer, Integer, String> 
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
			// The first argument is the row position and must be a valid index into mImages,
			// mBitmapAdapterList and mThreadBusyList.
			int position = args[0];
			String url = mImages.get(position);
			String status = "error";
			BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
			Bitmap bitmap = bitMapFromUrl.getBitmap();
			if (bitmap != null) 
			{
				status = String.valueOf(position);
				updateBitmapValue(position, bitmap);
			}
			// Cleared even when the download fails, so the flag never stays set after the task
			// ends.
			updateThreadList(position, false);
			return (status);
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{

		}

		@Override
		protected void onPostExecute(String postExecuteArgs) 
		{
			// Runs on the UI thread; a result other than "error" is the position as text and
			// triggers a redraw.
			if (!postExecuteArgs.equals("error")) {
				updateList(postExecuteArgs);
			}
		}

		public void updateList(String pos) 
		{
			// Notify data set change to update View
			notifyDataSetChanged();

		}

	}

	public class ViewHolder 
	{
		public TextView name, desc;
		public TextView goodies_num, friends_num;
		public ImageView image;
		TextView date;
		TextView unread;
	}
}
