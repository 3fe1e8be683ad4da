package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivanex.funchat.android.utils.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <h2>Photo Window.</h2>
 *
 * <p>This window displays the selected photo in full size. It has options to
 * save it the SD card and set it as the wallpaper.</p>
 */
public class PhotoWindow extends Activity
{
	private static final String TAG = "PhotoWindow";

    // constants
    protected static final String EXTRA_PHOTO_ID = "EXTRA_PHOTO_ID";    // photo ID
    protected static final String EXTRA_PHOTO_URL = "EXTRA_PHOTO_URL";    // image url
    
    // member variables
    private String mPhotoId;			// photo ID
    private String mPhotoUrl;			// image url
    private Bitmap mPhotoBitmap;
    private String mFilePath;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_window);

		// get wanted photo ID
		Intent startingIntent = getIntent();
		Bundle extras = startingIntent.getExtras();
		if (extras != null)
		{
			mPhotoId = extras.getString(EXTRA_PHOTO_ID);
			mPhotoUrl = extras.getString(EXTRA_PHOTO_URL);
		}

		// display the selected photo
        if (mPhotoUrl == null || mPhotoUrl.equals("")){
        	// A null or empty URL closes the window before any button is wired, so save and
        	// wallpaper are never reachable without a bitmap.
        	Toast.makeText(this, "Cannot display photo", Toast.LENGTH_LONG).show();
            finish();       			
        }
        else {
			// The bitmap is fetched once here and reused for display, saving and wallpaper.
			BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(mPhotoUrl);
			mPhotoBitmap = bitMapFromUrl.getBitmap();

        	// show photo
            ImageView photoView = (ImageView)findViewById(R.id.photo_view);
            photoView.setImageBitmap(mPhotoBitmap);

            // save photo to SD card gallery
            Button savePhotoButton = (Button)findViewById(R.id.save_photo_button);
            savePhotoButton.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v)
				{
					savePhoto();
				}
            });

            // set as device wallpaper
            Button setWallpaperButton = (Button)findViewById(R.id.set_wallpaper_button);
            setWallpaperButton.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View v)
				{
					setWallpaper();
				}
            });

			// track page view for google analytics with page name
			Analytics.trackPage(this, null);
        }
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
        // Without a subscriber the window closes and the app restarts from Launch.
        if (ApplicationClass.mSubscriber == null) {
            getSharedPreferences("shared_preferences_file", MODE_PRIVATE).getBoolean("force_close", false);
            //  launch Launch window and finish this window
            finish();
            Intent launchWindowIntent = new Intent(this, Launch.class);
            startActivity(launchWindowIntent);
        }
	}

	/**
	 * Saves the photo to the SD card gallery
	 */
	private void savePhoto()
	{
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard != null && !sdCard.equals(""))
		{
			String state = Environment.getExternalStorageState();
			// Only MEDIA_MOUNTED allows writing; read-only and unmounted states are refused.
			if (!Environment.MEDIA_MOUNTED.equals(state))
			{
	        	Toast.makeText(this, "Cannot access the SD card", Toast.LENGTH_LONG).show();
			}
			else
			{
				// create folder
				String path = sdCard.getAbsolutePath() + "/FunChat";
				File f = new File(path);
				// The result is ignored: false for an existing folder is fine, and a real failure
				// surfaces as an exception when the file is opened.
				f.mkdir();
				
				// save file
				FileOutputStream fos = null;
				// Saving the same ID twice overwrites the earlier file; a null ID yields
				// "null.jpg".
				mFilePath = path + "/" + mPhotoId + ".jpg";
				try
				{
					fos = new FileOutputStream(mFilePath);
					// Quality 90 on the 0–100 scale.
					mPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		        	Toast.makeText(this, "Saved to gallery", Toast.LENGTH_LONG).show();
		        	
		        	// update gallery
		        	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
		                    Uri.fromFile(new File(mFilePath)));
		        	// The media scanner adds the new file, so it shows up in the gallery.
		        	sendBroadcast(intent);
				}
				catch (Exception e)
				{
		        	// Catches every exception, including a failed open or a null bitmap.
		        	Toast.makeText(this, "Cannot save photo to gallery", Toast.LENGTH_LONG).show();
				}
				finally
				{
					if (fos != null)
					{
						try
						{
							// A failure on close is ignored; the save outcome has already been
							// reported.
							fos.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}
		}
		else
		{
        	Toast.makeText(this, "Cannot find any storage", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sets the photo as the wallpaper
	 */
	private void setWallpaper()
	{
		try {
			WallpaperManager wpm = WallpaperManager.getInstance(this);
			// Throws IOException when the wallpaper cannot be written; that case gets its own
			// toast.
			wpm.setBitmap(mPhotoBitmap);
        	Toast.makeText(this, "Wallpaper set", Toast.LENGTH_LONG).show();
		} catch (IOException e) {
        	Toast.makeText(this, "Cannot set wallpaper", Toast.LENGTH_LONG).show();
		}
	}
}
