/*
 * Shows the user's photos from the MyPhotoes singleton in a grid, building the list in the
 * background and loading each bitmap lazily as its cell is drawn. onCreate records which window
 * started it and calls doReloadAction, which runs GridViewThread. That task fills parallel
 * per-photo lists and creates the adapter off the UI thread, then hides the progress UI and
 * attaches the adapter to the grid. Tapping an approved photo stores it in static MyPhotoes fields
 * and either returns to the caller or opens PhotoWindow; pending or rejected photos only show an
 * info dialog.
 */
package com.mivanex.funchat.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.store.products.impl.Photo;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.WindowsAdapter;
import com.mivanex.funchat.android.windows.BaseWindow;
import com.mivanex.funchat.android.windows.photo.MyPhotoes;

import java.util.ArrayList;

public class PhotoBinWindow extends BaseWindow {
	
	private static final String TAG = "PhotoBinWindow";
	
    /**
     * Points at this activity so the inner task and listeners can reach its setters, getters and
     * start activities.
     */
    private PhotoBinWindow mContext = null;
    private GridView mGrid = null;
    
	private ImageView pendingImage;			
	private ImageView rejectedImage;
	// 0 - called from compose window
	// 1 - not called from compose window
	public int mFromComposeWindow = 0;
	/**
	 * Null until showProgress runs; hideProgress dismisses it only when set.
	 */
	private ProgressDialog mProgressDialog = null;
	
	public static final int FROM_COMPOSE_WINDOW = 0;
	public static final int NOT_FROM_COMPOSE_WINDOW = 1;
	
	/**
	 * Key of the int extra that tells whether the compose window started this one.
	 */
	protected static final String FROM_WHICH_WINDOW = "photobinwindow";
	
    /**
     * A fresh holder is made for every getView call and is not stored on the view, so it only
     * groups lookups within one call.
     */
    public class PhotoViewHolder {
        public ImageView image;
        public TextView name;
		public ImageView pendingImage;			
		public ImageView rejectedImage;
		public ProgressBar progressBar;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_photoes_window);
        mContext = this;
        Intent startingIntent = getIntent();
        Bundle extras = startingIntent.getExtras();
        if (extras != null) {
        	// Bundle.getInt gives 0 for a missing key, so a caller that passes no value is treated
        	// as FROM_COMPOSE_WINDOW.
        	mFromComposeWindow = extras.getInt(FROM_WHICH_WINDOW);
        }

        doReloadAction();

		
		// track page view for google analytics with page name
		Analytics.trackPage(this, null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(getResources().getString(R.string.toast_window_name).equals("yes")){
			Toast.makeText(this, TAG, Toast.LENGTH_SHORT).show();
		}

        // Without the global subscriber or award data the grid cannot be used, so control goes
        // back to Launch instead.
        if (ApplicationClass.mSubscriber == null || ApplicationClass.mAwardArray == null || ApplicationClass.mAwardArray.size() <= 0) {
            finish();
            Intent launchWindowIntent = new Intent(this, Launch.class);
            startActivity(launchWindowIntent);
        }


	}
	
	/** Do refresh screen. */
	// override of BaseWindow
    @Override
    protected void doReloadAction() {
    	// An AsyncTask instance can run only once, so each reload creates a new one.
    	GridViewThread gridViewThread = new GridViewThread();
		gridViewThread.execute(new String[] {""});
	}	    
    
    /**
     * Shows a non-cancelable progress dialog with the given message.
     */
	// override of BaseWindow
    @Override
    protected void showProgress(String message){
    	// Indeterminate and not cancelable, so the user cannot dismiss it while the list is being
    	// built.
    	mProgressDialog = ProgressDialog.show(this, "", message, true, false);
	}
	
	// override of BaseWindow
    @Override
    protected void hideProgress(){
        // Hides the inline progress bar from the layout as well as the dialog.
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress_bar); 
		progressBar.setVisibility(View.GONE);
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}
    
    /**
     * This is AsyncTask thread to attach adapters.
     */
    private class GridViewThread extends AsyncTask<String, Integer, String> {
    	/**
    	 * Calls showProgress for progressbar to be shown immediately.
    	 */
    	@Override
    	protected void onPreExecute(){
    		// Runs on the UI thread before doInBackground starts.
    		showProgress("Please wait");
    	}
        @Override
        protected String doInBackground(String ... paramsArray) {
        	return buildAdapter(paramsArray[0]);
        }
        
        private String buildAdapter(String paramsArray) {
        	// Stays "error" when there is no singleton or no photos, and onPostExecute then leaves
        	// the grid empty.
        	String retCode = "error";
        	
        	// -1 marks a missing singleton; with 0 photos the second check also fails, so both
        	// cases return "error".
        	int allCount = -1;
            if(MyPhotoes.getInstance() != null){
                allCount = MyPhotoes.getInstance().getPhotoList().getFinalProductsCount();
            }
            
            if(MyPhotoes.getInstance() != null && allCount > 0){
        		// New lists replace any from an earlier reload, discarding cached bitmaps; index i
        		// in each list belongs to photo i.
        		mContext.setBitmapAdapterList(new ArrayList<Bitmap>());
        		mContext.setThreadBusyList(new ArrayList<Boolean>());
        		mContext.setImages(new ArrayList<String>());
        		mContext.setNames(new ArrayList<String>());
                for (int i = 0; i < allCount; i++) {
            		// A null bitmap with a false busy flag marks cell i as not loaded and not
            		// being fetched; with 3 photos this gives [null, null, null] and [false,
            		// false, false] plus 3 URLs.
            		mContext.getBitmapAdapterList().add(null);
					mContext.getThreadBusyList().add(false);
					Photo photo = MyPhotoes.getInstance().getPhotoImage(i);
					// get image url
					mContext.getImages().add(photo.mImageURL);
                }
                
				// Created here but attached to the grid only in showAdapter, which runs on the UI
				// thread.
				mAdapter = new MyPhotoesWindowAdapter(mContext,"MyPhotoesWindowAdapter");
                retCode = "ok";
            }
            return retCode;
        }
        @Override
        protected void onPostExecute(String paramResult) {
        	// Progress is hidden whatever the result, so an empty list never leaves the dialog
        	// showing.
        	hideProgress();
        	
        	if(paramResult.equals("ok")){
    			showAdapter();	
        	}
        }
        /**
         * Sets up grid view to show.
         */
        private void showAdapter() {
        	mGrid = (GridView)findViewById(R.id.my_photoes_window_grid);
			mGrid.setAdapter(mAdapter);
			// A transparent cache hint lets the background show through while scrolling.
			mGrid.setCacheColorHint(0);
        }
    }
    
    /**
     * Custom adapter for this window.
     */
	private class MyPhotoesWindowAdapter extends WindowsAdapter {
		public MyPhotoesWindowAdapter(BaseWindow context, String adapterName){
			super(context, adapterName);
	    }
	    @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	        // convertView is ignored; a new item view is inflated on every call.
	        PhotoViewHolder holder = new PhotoViewHolder();
	        View view = mInflater.inflate(R.layout.my_photoes_item, null);
	    	holder.image = (ImageView) view.findViewById(R.id.my_photoes_item_image);
	    	FrameLayout photoItemFrame = (FrameLayout)view.findViewById(R.id.my_photoes_item_frame);
	    	
	    	// The busy flag is set before the task starts, so later redraws of a cell still
	    	// loading do not start a second fetch.
	    	if(mBitmapAdapterList.get(position) == null && mThreadBusyList.get(position) == false){
	    		updateThreadList(position, true);
	    		
				GetBitmapThread getBitmapThread = new GetBitmapThread();
				getBitmapThread.execute(new Integer[] {position});
	    	}
	    	
	    	// Until its bitmap exists the cell gets the bare layout, with no overlays and no click
	    	// listener.
	    	if(position < mBitmapAdapterList.size() && mBitmapAdapterList.get(position) != null){
	    		holder.image.setImageBitmap(mBitmapAdapterList.get(position));
	    		
	    		holder.pendingImage = (ImageView) view.findViewById(R.id.my_photoes_item_pending_image);			
	    		holder.rejectedImage = (ImageView) view.findViewById(R.id.my_photoes_item_rejected_image);
				holder.progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
				if (holder.progressBar != null){
					holder.progressBar.setVisibility(View.GONE);
				}
	    		
	    		MyPhotoes.getInstance().getPhoto(position);
	    		// state 1 - pending, 2 - rejected
	    		if (MyPhotoes.getInstance().getPhoto(position).mState == 1){
		    		holder.pendingImage.setVisibility(View.VISIBLE);
		    		holder.rejectedImage.setVisibility(View.GONE);
	    		} else if (MyPhotoes.getInstance().getPhoto(position).mState == 2){
		    		holder.pendingImage.setVisibility(View.GONE);
		    		holder.rejectedImage.setVisibility(View.VISIBLE);
	    		} else {
		    		holder.pendingImage.setVisibility(View.GONE);
		    		holder.rejectedImage.setVisibility(View.GONE);
	    		}
				photoItemFrame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The state is read when tapped, not when the cell was bound.
						switch (MyPhotoes.getInstance().getPhoto(position).mState)
						{
						// The picked bitmap and index go into static MyPhotoes fields, so they
						// stay available after this window finishes.
						case 0:
							// set photo global variable
							MyPhotoes.photoPicked = mBitmapAdapterList.get(position);
							MyPhotoes.photoPickedIndex = position;
					        if (mFromComposeWindow == FROM_COMPOSE_WINDOW){
								setResult(RESULT_OK);
						        finish();
					        } else {
								Intent photoWindowIntent = new Intent(mContext, PhotoWindow.class);
								// get photo id 
								photoWindowIntent.putExtra(PhotoWindow.EXTRA_PHOTO_ID, MyPhotoes.getInstance().getPhoto(position).mID);

								// Prefers the HD URL and falls back to mImage when it is null.
								if (MyPhotoes.getInstance().getPhoto(position).mImageHD != null ){
									photoWindowIntent.putExtra(PhotoWindow.EXTRA_PHOTO_URL, MyPhotoes.getInstance().getPhoto(position).mImageHD);
								} else {
									photoWindowIntent.putExtra(PhotoWindow.EXTRA_PHOTO_URL, MyPhotoes.getInstance().getPhoto(position).mImage);
								}
								startActivity(photoWindowIntent);
					        }
							break;
						// Pending and rejected photos only explain their status; states other than
						// 0, 1 and 2 do nothing.
						case 1:
							showInfoDialog("Photo Pending", "This photo is pending approval. Once approved, it will be available for posting. We will notify you when its status changes.");
							break;
						case 2:
							showInfoDialog("Photo Rejected", "This photo was rejected and may not be posted. You may choose another photo that adheres to our content guidelines.");
							break;
						}
					}				
				});
				
	    	}
        return view;
		}

	}
	
	/**
	 * Builds a dialog on this activity whose only button, Ok, just dismisses it.
	 */
	private void showInfoDialog(String inTitle, String inMessage){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle(inTitle);
		alertDialogBuilder.setMessage(inMessage);
		
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
			    dialog.dismiss();
			}
		});
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

		   

}
