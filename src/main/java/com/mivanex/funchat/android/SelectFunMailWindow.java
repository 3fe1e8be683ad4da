package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanex.funchat.android.store.products.impl.Photo;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;

/**
 * This activity is used to show the user a selection of FunMails which he can
 * pick to use to get some text rendered into a mail.
 * 
 * The text passed to this intent is sent to the server to be
 * rendered into pictures.
 * 
 * On selection, the ID, image URLs and metadata of the chosen picture are sent back
 * to the Activity which launched this Intent.
 */
public class SelectFunMailWindow extends Activity{
	private static final String TAG = "SelectFunMailWindow";
	
	/**
	 * These three lists run in parallel and are indexed by gallery position. buildAdapter fills
	 * them to the same length, one entry per photo.
	 */
	private ArrayList<Photo> mPhotos;
	private ArrayList<Bitmap> mBitmapAdapterList;
	private ArrayList<Boolean> mThreadBusyList;
	
	private ProgressDialog mProgressDialog;
	
	public static final String EXTRAS_SELECT_FUNMAIL_ID = "ExtrasSelectFunMailId";
	public static final String EXTRAS_SELECT_FUNMAIL_IMAGE_URL = "ExtrasSelectFunMailImageUrl";
	public static final String EXTRAS_SELECT_FUNMAIL_TEXT = "ExtrasSelectFunMailText";
	public static final String EXTRAS_SELECT_FUNMAIL_IMAGE_HD_URL = "ExtrasSelectFunMailImageHDUrl";
	public static final String EXTRAS_SELECT_FUNMAIL_METADATA = "ExtrasSelectFunMailMetaData";
	
	/**
	 * This is static so the static updateList can reach it from a finished GetBitmapThread.
	 */
	public static ImageAdapter mAdapter;
	
	private TextView mCounterText;
	
	/**
	 * Refreshes the gallery after the image at the given position has been loaded.
	 * @param position
	 */
	public static void updateList(String position){
		// The position argument plays no part here; every gallery item is redrawn after any single
		// image finishes loading.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.select_funmail_window);
		
		//Get the parameters from the intent
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			//Get the parameters from the intent to be used to get the FunMails
			String text = extras.getString(EXTRAS_SELECT_FUNMAIL_TEXT);
			
			// A missing or empty text never reaches the server. The alert closes the window when
			// dismissed.
			if(text == null || text.equals(""))
			{
				//User has not enetred text
				showAlert("Type some text to create a SmashGram!", true);
			}
			else
			{
				// This must run before the request starts, because buildAdapter later calls
				// updateCounterText, which writes to mCounterText.
				getListeners();
				
				//Call the server with the provided parameters and get a list of XML tags
				GetFunMailThread t = new GetFunMailThread();
				t.execute(text);
				
				//Track the page
				Analytics.trackPage(this, null);
			}
			
		}
		else
		{
			//Text parameter is missing.
			showAlert("Type some text to create a SmashGram!", true);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// With no subscriber the window always closes. Launch is started again unless the
		// force_close preference is set.
		if(ApplicationClass.mSubscriber==null)
		{
			boolean isBanned = getSharedPreferences("shared_preferences_file", MODE_PRIVATE).getBoolean("force_close", false);
			finish();
			
			if (isBanned)
			{
				//Force closed: do not relaunch
			}
			else
			{
				Intent launchintent = new Intent(this, Launch.class);
				startActivity(launchintent);				
			}
		}
	}
	
	/**
	 * Sets up the UI elements for the window.
	 */
	private void getListeners()
	{
		//Set the typefaces
		TextView tv = (TextView)findViewById(R.id.select_funmail_header);
		Typeface omnesBlack = Typeface.createFromAsset(getAssets(), "omnes_black.otf");
		tv.setTypeface(omnesBlack);
		
		//Get the UI controls
		mCounterText = (TextView)findViewById(R.id.select_funmail_counter);
	}
	
	/**
	 * Show an alert with the message to the user. If you need to quit on dismiss pass true for quitOnDismiss.
	 * @param message The message to show
	 * @param quitOnDismiss Pass true if you want to quit the window on OK
	 */
	private void showAlert(String message, boolean quitOnDismiss)
	{
		//Create a Dialog box and show it to the user
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SelectFunMailWindow.this);
		alertDialogBuilder.setIcon(R.drawable.icon);
		
		alertDialogBuilder.setTitle("FunChat");
		alertDialogBuilder.setMessage(message);
		
		if(quitOnDismiss)
		{
			//When the user selects the OK button, finish the window and go back to the previous window.
			alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int id) {
	                dialog.cancel();
	                SelectFunMailWindow.this.finish();
	            }
	        });
		}
		else
		{
			//When the user selects the OK button, just close the dialog.
			alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int id) {
	                dialog.cancel();
	            }
	        });
			
		}

		//	create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/**
	 * Shows the progress dialog to the user.
	 */
	private void showProgress(String message)
	{
		// The dialog is indeterminate and not cancelable, so it stays up until hideProgress runs.
		mProgressDialog = ProgressDialog.show(SelectFunMailWindow.this, "", message, true, false);
	}
	
	/**
	 * Hide the progress displayed to the user.
	 */
	private void hideProgress()
	{
		// dismiss throws IllegalArgumentException when the dialog's window is no longer attached,
		// for example after the activity has gone. That case is ignored.
		try{
			if(mProgressDialog!=null)
			{
				mProgressDialog.dismiss();
			}
		}catch(IllegalArgumentException e){}
	}
	
	/**
	 * Builds an adapter from the XML received from the server.
	 * @param funthemesXML
	 */
	private void buildAdapter(XMLTag funthemesXML)
	{
		// The photo tags under the first photos tag become the gallery items, in document order.
		ArrayList<XMLTag> photos = funthemesXML.findFirstTagByName("photos", false).getTagsByName("photo", false);
		mPhotos = new ArrayList<Photo>();
		mBitmapAdapterList = new ArrayList<Bitmap>(); 
		mThreadBusyList = new ArrayList<Boolean>();
		for(int i = 0; i < photos.size(); i++)
		{
			Photo photo = new Photo(photos.get(i));
			mPhotos.add(photo);
			// Slots are filled up front so updateBitmapValue and updateThreadList can replace
			// entries by index.
			mBitmapAdapterList.add(null); //Adds a null entry to be updated with a non-null object after a thread completes
			mThreadBusyList.add(false);
		}
		
		Gallery g = (Gallery) findViewById(R.id.select_funmail_gallery);
		mAdapter = new ImageAdapter(this);
		g.setAdapter(mAdapter);
		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v,
					int position, long id) {
				Intent outIntent = new  Intent();
				
				//Set the ID, the Image URL, the Image HD URL & the Image Meta to be sent to the parent view
				outIntent.putExtra(EXTRAS_SELECT_FUNMAIL_ID, mPhotos.get(position).mID);
				outIntent.putExtra(EXTRAS_SELECT_FUNMAIL_IMAGE_URL, mPhotos.get(position).mImageURL);
				
				outIntent.putExtra(EXTRAS_SELECT_FUNMAIL_IMAGE_HD_URL, mPhotos.get(position).mImageHD);
				outIntent.putExtra(EXTRAS_SELECT_FUNMAIL_METADATA, mPhotos.get(position).mImageMeta);
				
				
				SelectFunMailWindow.this.setResult(RESULT_OK, outIntent);
				
				SelectFunMailWindow.this.finish();
			}
			
		});
		
		g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				updateCounterText(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{

			}
			
		});
		
		// Before any selection event this shows "1/N" for N photos.
		updateCounterText(0);
	}
	
	/**
	 * Updates the counter text for the gallery
	 * @param position
	 */
	private void updateCounterText(int position)
	{
		// Positions are zero-based, so position 2 of 5 photos reads "3/5".
		mCounterText.setText((position+1) + "/" + mAdapter.getCount());
	}
	
	
	public class ImageAdapter extends BaseAdapter {
		
		private Context mContext;
		
		int mGalleryItemBackground;

		public ImageAdapter(Context c) {
			mContext = c;
			TypedArray attr = obtainStyledAttributes(R.styleable.FunMailGallery);
			// This reads index 0 of FunMailGallery. A default of 0 leaves the item with no
			// background resource.
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
		}

		public int getCount() {
			return mPhotos.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so each call builds a fresh ImageView.
			ImageView i = new ImageView(mContext);
			// The size is a fixed 295 by 295 pixels, and FIT_XY stretches the bitmap to fill it.
			i.setLayoutParams(new Gallery.LayoutParams(295, 295));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setBackgroundResource(mGalleryItemBackground);

			//Set the image
			Photo photo = mPhotos.get(position);
			// A download starts only when the slot is empty and none is running for this position,
			// so repeated getView calls while loading start no duplicates. The busy flag is set
			// here on the UI thread, before execute.
			if(mBitmapAdapterList.get(position) == null && !mThreadBusyList.get(position))
			{
				//Image not loaded and no download running: start one
				updateThreadList(position, true);
				GetBitmapThread bitmapThread = new GetBitmapThread();
				
				String[] input = new String[2];
				input[0] = String.valueOf(position);
				input[1] = photo.mImageURL;
				bitmapThread.execute(input);
			}
			else
			{
				//Image is loaded, or still being downloaded (null)
				i.setImageBitmap(mBitmapAdapterList.get(position));
			}
			
			//Return the created image View
			return i;
		}
		
		/**
		 * set() swaps one element in place and keeps the list length, also for a reader on the UI
		 * thread. Both the UI thread and background tasks call this, hence the lock on the
		 * adapter.
		 */
		private synchronized void updateBitmapValue(int position, Bitmap bitmap)
		{
			mBitmapAdapterList.set(position, bitmap);
		}
		
		private synchronized void updateThreadList(int position, boolean isBusy)
		{
			mThreadBusyList.set(position, isBusy);
		}
		
		/**
		 * Class to get the Bitmap from the URL in a separate Thread
		 */
		private class GetBitmapThread extends AsyncTask<String, Integer, String> 
		{
			private static final String TAG = "GetBitmapThread";

			@Override
			protected String doInBackground(String... input) {
				// The input is [position as a string, image URL], as built in getView.
				int position = Integer.parseInt(input[0]);
				String url = input[1];
				
				//Assume failure
				String result = "error";
				
				BitmapFromUrl bitmapFromUrl = new BitmapFromUrl(url);
				Bitmap bitmap = bitmapFromUrl.getBitmap();
				
				// When no bitmap comes back the slot stays null. Because the busy flag is still
				// cleared below, the next getView for this position tries again.
				if(bitmap != null)
				{
					result = String.valueOf(position);
					updateBitmapValue(position, bitmap);
				}
				
				updateThreadList(position, false);
				
				return result;
			}

			@Override
			protected void onPostExecute(String result)
			{
				// "error" marks a failed load. Any other result is a position string, and only
				// those trigger a redraw.
				if(!result.equals("error"))
				{
					updateList(result);
				}
			}
		}
	}
	
	/**
	 * Class to get the data in a separate Thread
	 */
	private class GetFunMailThread extends AsyncTask<String, Integer, XMLTag> 
	{
		private static final String TAG = "GetFunMailThread";
		private RequestFactoryAndroid mRequest;

		@Override
		protected void onPreExecute()
		{
			showProgress("Loading SmashGrams...");
		}
		
		@Override
		protected XMLTag doInBackground(String... inputText) {
			String input = inputText[0];
			
			//Reset the BitmapHolder
			BitmapHolder.getInstance().flush();
			
			// The request is kept as a field so onPostExecute can read the status of this same
			// request.
			mRequest = new RequestFactoryAndroid();
			
			XMLTag xml = mRequest.sendRenderRequest(input);
			
			return xml;
		}

		@Override
		protected void onPostExecute(XMLTag xml)
		{
			//hide the progress display
			hideProgress();
			
			//Show an error if the XML is null
			if(xml != null)
			{
				String defaultErrorMessage = "Unable to get SmashGrams.";
				
				//Get the status
				String status = mRequest.getStatus();
				
				// The status comparison ignores case, so "OK" and "ok" both pass.
				if(status.toLowerCase().equals("ok"))
				{
					//XML received, go through and build the adapter list
					
					//Check if the XML contains an error tag.
					XMLTag errorTag = xml.findFirstTagByName("error", false);
					
					// A response counts as a success only when an error tag is present and its
					// code is "0". A missing error tag is treated as failure, and any other code
					// shows the server's msg. Every failure alert closes the window.
					if(errorTag != null)
					{
						String statusCode = errorTag.getAttribute("code");
						if(statusCode.equals("0"))
						{
							buildAdapter(xml);
						}
						else
						{
							String message = errorTag.getAttribute("msg");
							showAlert(message, true);
						}
					}
					else
					{
						//Show an alert to the user.
						showAlert(defaultErrorMessage, true);
					}
				}
				else
				{
					//Show an alert with the default error message.
					showAlert(defaultErrorMessage, true);
				}
			}
			else
			{
				//Show an alert to the user.
				showAlert("Check your device's connection.", true);
			}
		}
		
	}

}
