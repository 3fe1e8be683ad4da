/*
 * Shows a gift or prank someone sent and lets the user answer it. onCreate reads the sender's
 * fields from the intent extras, and getListeners fills the views, loads the avatar on a
 * GetBitmapThread and wires the avatar, listen and reply buttons. For pranks, onResume plays a
 * bundled raw sound once; mSoundPlayed is kept in the saved instance state so a recreated activity
 * does not replay it, and onPause stops and releases the player. The listen button switches
 * between playSound and pauseSound by swapping its click listener. Tapping the avatar opens
 * UserWindow, first fetching a user record with GetUserThread when ApplicationClass holds none.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;


/**************************
 * Class that displays a Gift Item and gives the user the
 * ability to listen to embedded prank sound, if one is
 * included, and to choose the option to 'Gift' or 'Prank'
 * them in return.
 * 
 */
public class GiftInboxItemWindow extends Activity {
	 /**
	  * Shown as a long toast in onCreate when the toast_window_name string resource equals "yes".
	  */
	 private static final String TAG = "GiftInboxItemWindow";
		
	private Context mContext;
	
	private ImageView mAvatarImage;
	private ProgressDialog mProgressDialog;
	private MediaPlayer mClickSound;
	private Button mListenButton;
	private String mSenderName;
	private String mSenderID;
	private String mSenderImage;
	private String mSenderMessage;
	/**
	 * Chooses the header image, whether the listen button is visible, the reply button's label and
	 * the window the reply opens.
	 */
	private boolean mPrank;
	/**
	 * Holds a raw resource name rather than a web address: getResourceIdForRaw strips ".wav" and
	 * looks the rest up as a "raw" resource.
	 */
	private String mUrl;
	/**
	 * True from the start of playback until completion, an error or pauseSound; while it is set,
	 * playSound does nothing, so repeated taps cannot start a second player.
	 */
	private boolean mSoundIsPlaying;
	
	//intent extra keys
	protected static final String EXTRA_SENDER_NAME = "sendername";
	protected static final String EXTRA_SENDER_ID = "senderid";
	protected static final String EXTRA_SENDER_IMAGE = "senderimage";
	protected static final String EXTRA_SENDER_MESSAGE = "sendermessage";
	protected static final String EXTRA_PRANK = "prank";
	protected static final String EXTRA_URL = "url";
	
	private static final String EXTRA_SOUND_PLAYED = "extra_sound_played";
	
	/**
	 * Set as soon as playback starts; onResume only auto-plays while this is false.
	 */
	private boolean mSoundPlayed = false;
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the flag lets onRestoreInstanceState bring it back after recreation, so the prank
        // sound is not replayed on rotation.
        outState.putBoolean(EXTRA_SOUND_PLAYED, mSoundPlayed);

    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
        // When the key is missing the field keeps its default of false.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_SOUND_PLAYED)) {
            	mSoundPlayed = savedInstanceState.getBoolean(EXTRA_SOUND_PLAYED);
            }
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getResources().getString(R.string.toast_window_name).equals("yes")) {
			Toast.makeText(this, TAG, Toast.LENGTH_LONG).show();
		}
		
		mContext 	= this;

		setContentView(R.layout.gift_inbox_item_window);
		
	       Intent intent = getIntent();
	        Bundle extras = intent.getExtras();
	        
	        // Every sender field comes from these extras; when there are none the activity is
	        // closed.
	        if (extras != null) {
	        	mPrank = extras.getBoolean(EXTRA_PRANK);
	    		mUrl = extras.getString(EXTRA_URL);
	    		mSenderID = extras.getString(EXTRA_SENDER_ID);
	    		mSenderImage = extras.getString(EXTRA_SENDER_IMAGE);
	    		mSenderMessage = extras.getString(EXTRA_SENDER_MESSAGE);
	    		mSenderName	= extras.getString(EXTRA_SENDER_NAME);
	       } else {
				finish();
	       }
	        
		getListeners();
		
       	Analytics.trackPage(this, null);
	}
	
    @Override
	public void onPause() {
	    super.onPause();
	    
	    // Leaving the screen stops and releases the player and puts the button back to "Listen".
	    pauseSound();
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    // check to see if this user has been logged out.
	    if (ApplicationClass.mSubscriber == null) {
   	 		// A "force_close" flag in this preferences file marks a banned user: the window just
   	 		// closes. A user who is only logged out is also sent to Launch.
   	 		SharedPreferences pref = getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
   	 		// check to see if this user has been banned.  If yes, do nothing.  If logged out, show the login
   	 		// screen.
   	 		boolean hasBeenBanned = pref.getBoolean("force_close", false);
   	 		finish();
   	 		if (!hasBeenBanned) {
   	 			Intent intent = new Intent(this, Launch.class); // show login page
   	 			startActivity(intent);
    	 	}
	    	return;
	    }

	    // Auto-plays the prank once, on the first resume that finds mSoundPlayed false.
	    if (mPrank && !mSoundPlayed) {
		    playSound(mUrl);
	    }
	}
	
	private void getListeners() {
		ImageView giftHeader = (ImageView) findViewById(R.id.gift_header_image);
		if (mPrank) {
			giftHeader.setImageResource(R.drawable.prankheader);
		} else {
			giftHeader.setImageResource(R.drawable.giftheader);
		}
		// avatar
		mAvatarImage = (ImageView) findViewById(R.id.avatar);
		mAvatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doProfileAction();
			}
		});
		GetBitmapThread getBitmapThread = new GetBitmapThread();
		// doInBackground reads only the image address at index 1 and the type at index 2; only the
		// type "avatar" makes it publish the bitmap.
		String[] getBitmapArgs = new String[] { String.valueOf(0), mSenderImage, "avatar"};
		getBitmapThread.execute(getBitmapArgs);	
	
		// message
		TextView message = (TextView) findViewById(R.id.message);
		message.setText(mSenderMessage);
		
		// sendername
		TextView buddyName = (TextView) findViewById(R.id.name);
		buddyName.setText(mSenderName);
			
		mListenButton = (Button) findViewById(R.id.listen_button);
		if (mPrank) {
			mListenButton.setVisibility(View.VISIBLE);
			mListenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					 playSound(mUrl);
				}
			});
		} else {
			// INVISIBLE hides the button but keeps its space in the layout.
			mListenButton.setVisibility(View.INVISIBLE);
		}
		
		Button prankButton = (Button) findViewById(R.id.prank_button);
		if (mPrank) {
			prankButton.setText("Prank Them Back!");
		} else {
			prankButton.setText("Gift Them Back!");
		}
		prankButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Store store = ApplicationClass.getInstance().mStore; 
				// Storing the sender as the selected user, with "pass_user" in the extras, points
				// the next window at them.
				User sender = new User(mSenderID, mSenderName, null, false, false);
				ApplicationClass.getInstance().setSelectedUser(sender);
				if (mPrank) {
					ProductList pl;
					if (mPrank) {
						pl = store.getPranks();
					} else {
						pl = store.mInventory;
					}
					ApplicationClass.setCurrentProductList(pl);
					// For a prank reply the store's prank list is made current, then
					// ProductListWindow or ProductInventoryWindow opens depending on
					// isProductInventory; a gift reply opens StoreWindow.
					if (!pl.isProductInventory()) {
						// show store
						Intent intent = new Intent(mContext, ProductListWindow.class);
						intent.putExtra("full_screen", true);
						intent.putExtra("pass_user", true);
						mContext.startActivity(intent);
					} else {
						// show inventory
						Intent intent = new Intent(mContext, ProductInventoryWindow.class);
						intent.putExtra("full_screen", true);
						intent.putExtra("pass_user", true);
						mContext.startActivity(intent);
					}
				} else {
					Intent intent = new Intent(mContext, StoreWindow.class);
					intent.putExtra("full_screen", true);
					intent.putExtra("pass_user", true);
					mContext.startActivity(intent);
				}	
			}
		});
	}
	
	private void doProfileAction() {
		// Checks ApplicationClass's shared mUser, not whether it matches this sender;
		// GetUserThread fills it and calls back here, so the second call opens UserWindow.
		if (ApplicationClass.getInstance().mUser != null) {
			ApplicationClass.getInstance().mUser.mSenderImage = mSenderImage;
			startActivity(new Intent(this, UserWindow.class));
		} else {
			GetUserThread getUserThread = new GetUserThread();
			// The argument is ignored; the request uses mSenderID.
			getUserThread.execute(new String[] { "" });
		}		
	}

	private void showProgress(String message) {
		mProgressDialog = ProgressDialog.show(this, "", message, true, false);
	}
	
	private void hideProgress() {
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	private void playSound(String url) {
		if (!mSoundIsPlaying) {
			int resourceId = getResourceIdForRaw(url);
			// getIdentifier gives 0 when no resource of that name exists, and then nothing plays
			// and the button stays as it was.
			if (resourceId == 0) {
				return;
			}
			
			mListenButton.setText("Pause");
			// The button becomes "Pause" and its listener is replaced, so the next tap calls
			// pauseSound instead of starting another player.
			mListenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					pauseSound();
				}
			});
			
			// Releasing any earlier player first frees its native resources before a new one is
			// created.
			if (mClickSound != null) {
				mClickSound.release();
			}
			mClickSound = MediaPlayer.create(this, resourceId);
			
			// Completion resets the state and gives the button its "Listen" label and playSound
			// listener back.
			mClickSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mediaplayer) {
	            	mSoundIsPlaying = false;
	            	mListenButton.setText("Listen");
	    			mListenButton.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v)
	    				{
	    					playSound(mUrl);
	    				}
	    			});
	    			
	            }
	        });
			
			mClickSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer arg0) {
					mSoundIsPlaying = true;
					mClickSound.seekTo(0);
					mClickSound.start();
					mSoundPlayed = true;
				}
			});
			
			mClickSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer arg0, 
									   int arg1, 
									   int arg2) {
					mSoundIsPlaying = false;
	            	mListenButton.setText("Listen");
	    			mListenButton.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v)
	    				{
	    					playSound(mUrl);
	    				}
	    			});
					
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
				
			});
			
			// MediaPlayer.create returns a player that is already prepared, so it can be started
			// right away.
			mSoundIsPlaying = true;
			mClickSound.start();
			mSoundPlayed = true;
		}
	}
	
	/**
	 * Stops and releases the player instead of pausing it, so the next "Listen" builds a new
	 * player and plays from the beginning.
	 */
	private void pauseSound() {
		
		if (mClickSound != null) {
			if (mClickSound.isPlaying()) {
				mClickSound.stop();
			}
			mClickSound.release();
			mClickSound = null;
		}
		
		mSoundIsPlaying = false;
    	mListenButton.setText("Listen");
		mListenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				playSound(mUrl);
			}
		});
	}
	
	private int getResourceIdForRaw(String resourceName) {
		int resourceID 		= -1;
		String defaultType 	= "raw"; //default resource type name
		
		String cString = resourceName;
		
		if (resourceName.endsWith(".wav")) {
			// replace removes every ".wav" in the name, so "boo.wav" becomes "boo" and is looked
			// up as the raw resource boo.
			cString = resourceName.replace(".wav", "");
		}
		
		String packageName = "com.mivanex.funchat.android";
		// The lookup uses the application context and a fixed package name, not this activity.
		Context c = ApplicationClass.getInstance().getApplicationContext();
		resourceID = c.getResources().getIdentifier(cString, defaultType, packageName);
		
		return resourceID;
	}

	private class GetBitmapThread extends AsyncTask<String, Bitmap, String> {
		private static final String TAG = "GetBitmapThread";
		
		@Override
		protected String doInBackground(String... args) {
			String avatarURL = args[1];
			String type = args[2];
			String status = "error";
			Bitmap avatarBitmap = null;
			
			BitmapFromUrl bm = new BitmapFromUrl(avatarURL);
			avatarBitmap = bm.getBitmap();

			// The status becomes "ok" only when a bitmap was loaded and the type is "avatar";
			// anything else stays "error".
			if (avatarBitmap != null) {
				if (type.equals("avatar")) {
					publishProgress(avatarBitmap);
					status = "ok";
				}
			}
			
			return status;
		}
		
	    @Override
	    protected void onProgressUpdate(Bitmap... bitmaps) {
	    	// onProgressUpdate runs on the UI thread, which is why the image view is set here and
	    	// not in doInBackground.
	    	mAvatarImage.setImageBitmap(bitmaps[0]);
	    }
		
		@Override
		protected void onPostExecute(String status) {
			if (status.equals("error")) {
				// a missing avatar is not reported
				return;
			}
		}
	}
	
	private class GetUserThread extends AsyncTask<String, Integer, XMLTag> {
        private RequestFactoryAndroid mRequest;

        @Override
        protected void onPreExecute() {
        	// The dialog cannot be cancelled; onPostExecute hides it first on every path.
        	showProgress("Please wait...");
        }

        @Override
        protected XMLTag doInBackground(String... unused) {
            XMLTag tag = null;
            
            try {
            	// Any exception leaves tag null, which onPostExecute reports as a connection
            	// problem.
            	mRequest = new RequestFactoryAndroid("-1");
            	tag = mRequest.sendGetUserRequest(mSenderID);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}	
        		
            return tag;
        }

        @Override
        protected void onPostExecute(XMLTag tag) {
        	hideProgress();
        	
        	if (tag == null) {
            	// Unable to make network request
        		Intent alertIntent = new Intent(mContext, AlertPopup.class);
        		alertIntent.putExtra("inMessage", "Check your device's connection.");
        		startActivity(alertIntent);
        		return;
        	}

        	// The request object keeps the server status of its last call; "ok" means the reply
        	// carries a user tag.
        	String status = mRequest.getStatus();
            if (status.equals("ok")) {
            	XMLTag userTag = tag.findFirstTagByName("user", false);
				User user = new User(userTag);
				if (user == null) {
	        		// Unable to get user
	        		Intent alertIntent = new Intent(mContext, AlertPopup.class);
	        		alertIntent.putExtra("inMessage", "Cannot show your friend's profile.");
	        		startActivity(alertIntent);
				} else {
					// Caching the user lets the repeated doProfileAction call go straight to
					// UserWindow.
					ApplicationClass.getInstance().mUser = user;
					doProfileAction();
				}
			} else {
				// Default text, used unless the reply has an error tag whose msg attribute
				// replaces it.
				String msg = "Cannot login to FunChat server.";
				XMLTag errorTag = tag.findFirstTagByName("error", false);
				if (errorTag != null) {
					msg = errorTag.getAttribute("msg");
				}
        		Intent intent = new Intent(mContext, AlertPopup.class);
        		intent.putExtra("inMessage", msg);
        		startActivity(intent);
			}
        }

    }
	
}
