/*
 * Shows one award's image, name and description, passed in as intent extras. The text is set once
 * in onCreate. On every resume a background task fetches the image through BitmapFromUrl and posts
 * it to the ImageView. Without a subscriber the window closes instead, and it goes back to Launch
 * unless the "force_close" preference is set.
 */
package com.mivanex.funchat.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.windows.BaseWindow;

public class AwardWindow extends BaseWindow {
	@SuppressWarnings("unused")
	private static final String TAG = "AwardWindow";
	
	/**
	 * Extra keys shared with AwardChooserWindow, which fills them when it starts this window.
	 */
	public static final String AWARD_IMAGE = "award_image";
	public static final String AWARD_NAME = "award_name";
	public static final String AWARD_DESC = "award_desc";
	
	private String url;
	private String mName;
	private String mDesc;

	private TextView awardName;
	private TextView awardDesc;
	private ImageView awardImage;

	@Override
	protected void doReloadAction() {
		// url is null when the intent had no extras or no image key, leaving the image as the
		// layout sets it.
		if(url != null){
			final GetBitmapThread getBitMap = new  GetBitmapThread();
			getBitMap.execute(new String[] { url });
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.award_window);
		mContext = this;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			url = bundle.getString(AWARD_IMAGE);
			mName = bundle.getString(AWARD_NAME);
			mDesc = bundle.getString(AWARD_DESC);
		}
		doLayOut();
		Analytics.trackPage(this, null);
	}
	
	@Override
    protected void onResume() {
	    super.onResume();
	    if (getResources().getString(R.string.toast_window_name).equals("yes"))
			Toast.makeText(AwardWindow.this, "AwardWindow", Toast.LENGTH_SHORT).show();
	    if (ApplicationClass.mSubscriber == null){	    	
	    	final SharedPreferences settings = getSharedPreferences("shared_preferences_file", 0);
	        // Defaults to false, so Launch is started unless the preference was set to true.
	        final boolean forceClose = settings.getBoolean("force_close", false);
			finish();
			if (!forceClose) {
				startActivity(new Intent(this, Launch.class));
			}
		} else {
			// The image is requested on every resume; repeat requests are served from
			// BitmapHolder's cache once a download has succeeded.
			this.doReloadAction();
		}
	}
	
	private void doLayOut(){
		awardImage = (ImageView) findViewById(R.id.award_window_image);
		awardName = (TextView) findViewById(R.id.award_window_item_name_text);
		awardDesc = (TextView) findViewById(R.id.award_window_item_description_text);
		awardName.setText(mName);
		awardDesc.setText(mDesc);
	}
	
	private class GetBitmapThread extends AsyncTask<String, Bitmap, String> {
		private static final String TAG = "GetBitmapThread";

        @Override
        protected String doInBackground(String... stringArray) {
            final String url = stringArray[0];
            String status = "error";
            final BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
            Bitmap bitmap = bitMapFromUrl.getBitmap();
			if(bitmap != null){
				// The bitmap is published as progress because onProgressUpdate runs on the UI
				// thread, where the ImageView may be touched; a failed download publishes nothing.
				publishProgress(new Bitmap[]{bitmap});
			}
			return status;
		}
        
        @Override
        protected void onProgressUpdate(Bitmap... values) {
        	awardImage.setImageBitmap(values[0]);
        }  
        
        @Override
        protected void onPostExecute(String status) {
        	if(status.equals("error")){
			}
        }
	}
}
