/*
 * Shows the subscriber's awards as a grid of images and names, and opens a detail window when a
 * loaded image is tapped. On create, a background task copies each award's image reference and
 * name from the shared ApplicationClass.mAwardArray into parallel lists on mContext. It gives each
 * award a null bitmap slot and a false busy flag, then builds the adapter. The grid is bound on
 * the UI thread only if that task reports "ok".
 */
package com.mivanex.funchat.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.WindowsAdapter;
import com.mivanex.funchat.android.windows.BaseWindow;

import java.util.ArrayList;

public class AwardChooserWindow extends BaseWindow {
	@SuppressWarnings("unused")
	private static final String TAG = "AwardChooserWindow";
	private GridView mGrid;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.award_chooser_window);
	    mContext = this;
	    // Loading starts here rather than in onResume, so returning to the window does not rebuild
	    // the lists.
	    doReloadAction();
		Analytics.trackPage(this, null);
	}
	
	@Override
    protected void onResume() {
	    super.onResume();
	    if (getResources().getString(R.string.toast_window_name).equals("yes"))
			Toast.makeText(AwardChooserWindow.this, "AwardChooserWindow", Toast.LENGTH_SHORT).show();
		// Any of these means there is nothing to show, so the user goes back through Launch
		// instead of seeing an empty grid.
		if (ApplicationClass.mSubscriber == null || (ApplicationClass.mAwardArray==null) || (ApplicationClass.mAwardArray.size()<=0)){
			finish();
			startActivity(new Intent(this, Launch.class));
		}
	}

	@Override
	protected void doReloadAction() {
        final GridViewThread gridViewThread = new GridViewThread();
        gridViewThread.execute(new String[] { "" });
    }
	
	private class GridViewThread extends AsyncTask<String, Integer, String> {            
        @Override
        protected String doInBackground(String... stringArray) {
            final String url = stringArray[0];
            return buildAdapter(url);
        }

        private String buildAdapter(String url) {
        	// Stays "error" when the award list is null or empty, which makes onPostExecute skip
        	// binding the grid.
        	String status = "error";
			if (ApplicationClass.mAwardArray != null && ApplicationClass.mAwardArray.size() > 0) {
				// Fresh lists replace any from an earlier run; all four must keep the length and
				// order of mAwardArray, since getView indexes them by the same position.
				mContext.setBitmapAdapterList(new ArrayList<Bitmap>());
				mContext.setThreadBusyList(new ArrayList<Boolean>());
				mContext.setImages(new ArrayList<String>());
				mContext.setNames(new ArrayList<String>());

				int i = 0;

				for (i = 0; i < ApplicationClass.mAwardArray.size(); i++) {
					// A null bitmap with a false busy flag marks the slot as not yet loaded, which
					// lets getView start a load for it.
					mContext.getBitmapAdapterList().add(null);
					mContext.getThreadBusyList().add(Boolean.valueOf(false));
					mContext.getImages().add(ApplicationClass.mAwardArray.get(i).getImage());
					mContext.getNames().add(ApplicationClass.mAwardArray.get(i).getName());
					final Award award = ApplicationClass.mAwardArray.get(i);
				}
				mAdapter = new MyAwardChooserWindowAdapter(mContext,"MyAwardChooserWindowAdapter");
				status = "ok";
			} 
			return status;
        }
        
        @Override
        protected void onPostExecute(String status) {
        	// Runs on the UI thread whatever the status, so the progress indicator is hidden on
        	// failure too.
        	hideProgress();
            if (status.equals("ok")){
            	showAdapter();
            }
        }
        
        private void showAdapter(){
        	mGrid = (GridView)findViewById(R.id.award_chooser_window_grid);
	    	mGrid.setAdapter(mAdapter);
	    	mGrid.setCacheColorHint(0);
        }

        private class MyAwardChooserWindowAdapter extends WindowsAdapter {
     	   public MyAwardChooserWindowAdapter(BaseWindow context, String resource) {
     	      super(context, resource);
     	   }
   		   @Override
   		   public View getView(final int position, View convertView, ViewGroup parent) {
 			   // A new row is inflated on every call and convertView is never reused, so no
 			   // checkmark or click listener carries over from another position.
 			   ViewHolder holder = new ViewHolder();
 			   final int awardPos = position; 
 			   convertView = mInflater.inflate(R.layout.award_chooser_window_item, null);
 			   holder.image = (ImageView)convertView.findViewById(R.id.award_chooser_window_item_image);
 			   holder.name = (TextView)convertView.findViewById(R.id.award_chooser_window_item_name);
 			   holder.name.setText(mNames.get(position));
 			   ImageView checkMark = (ImageView) convertView.findViewById(R.id.award_chooser_window_item_checkmark_image);
 			   // Only owned awards make the checkmark visible; otherwise it keeps the visibility
 			   // set in the layout.
 			   if (ApplicationClass.mAwardArray.get(awardPos).mOwned){
 				   checkMark.setVisibility(View.VISIBLE);
 			   }
 			   final FrameLayout awardItemFrame = (FrameLayout) convertView.findViewById(R.id.award_chooser_window_item_frame);
 			   // Start loading the bitmap in the background unless it is already loaded or loading
 			   if((mBitmapAdapterList.get(position) == null) && (!mThreadBusyList.get(position).booleanValue())) {
 				   updateThreadList(position, true);
 				   final GetBitmapThread getBitmapThread = new GetBitmapThread();
 				   getBitmapThread.execute(new Integer[]{position});
 			   }
 			   // Tapping is enabled only once the bitmap is present, so an item still loading is
 			   // not clickable until a later getView call finds its image.
 			   if(position < mBitmapAdapterList.size()){
 				   if (mBitmapAdapterList.get(position) != null){
 					    holder.image.setImageBitmap(mBitmapAdapterList.get(position));
 					    awardItemFrame.setOnClickListener(new View.OnClickListener() {
 							public void onClick(View arg0) {
 								// The detail window gets the image reference, name and description
 								// as extras keyed by AwardWindow's constants.
 								Intent awardWindow = new Intent(AwardChooserWindow.this.mContext, AwardWindow.class);
 								awardWindow.putExtra(AwardWindow.AWARD_IMAGE, AwardChooserWindow.this.mContext.getImages().get(awardPos));
 								awardWindow.putExtra(AwardWindow.AWARD_NAME, AwardChooserWindow.this.mContext.getNames().get(awardPos));
 								awardWindow.putExtra(AwardWindow.AWARD_DESC, ApplicationClass.mAwardArray.get(awardPos).mDescription);
 								AwardChooserWindow.this.mContext.startActivity(awardWindow);
 							}
 						});
 						
 					}
 			   }
 			   return convertView;
   		   }
        }
	}
}
