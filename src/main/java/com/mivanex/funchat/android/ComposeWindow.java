/*
 * Lets the user compose a chat message: typed text is optionally run through an expletive filter
 * and previewed inside a chosen bubble, and an image can be attached from one of three sources.
 * Those sources are a new gallery photo that is resized, saved to the cache and uploaded; a photo
 * picked from the saved-photo bin; or a rendered image returned by SelectFunMailWindow. Child
 * windows report back through onActivityResult, which fills shared fields such as mPhotoType, the
 * image URLs and mReadyToSendImageToChatroom. sendMessage later reads those fields.
 * SendMessageThread posts the message off the UI thread, then finishes with
 * ChatWindow.MESSAGE_SENT, adding the text, bubble and image URLs for chat type 11.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivanex.funchat.android.messages.SpannableEmoticonText;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.store.Balance;
import com.mivanex.funchat.android.store.products.impl.BubbleManifest;
import com.mivanex.funchat.android.store.products.impl.BubbleModel;
import com.mivanex.funchat.android.store.products.impl.Photo;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.text.ExpletiveFilter;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.photo.MyPhotoes;
import com.mivanex.funchat.android.windows.photo.PhotoAttachment;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ComposeWindow extends Activity 
{
	/**
	 * A rotation or keyboard change is handled here instead of recreating the activity, so the
	 * orientation lock is re-derived and the bubble background and text are redrawn.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
	    super.onConfigurationChanged(newConfig);
	    setupOrientation();
	    setBubbleImage();
    }
	
	/**
	 * Public key for other windows; nothing in this class reads it.
	 */
	public static final String GET_RECIPIENT_LIST = "get_recipient_list";
	
	private static final String TAG = "ComposeWindow";
	
	/**
	 * Request codes that onActivityResult uses to tell apart the child windows it started; both
	 * the address book and the recipient list reuse GET_ADDRESS_BOOK.
	 */
	public static final int REQUEST_SET_MESSAGE_BUBBLE = 1001;
	private static final int GET_ADDRESS_BOOK = 1002;
	private static final int GET_PHOTO_FROM_GALLERY = 1003;
	private static final int GET_FUNMAIL_IMAGE = 1004;
	private static final int MY_PHOTOS_BIN = 3;
	
	private static final String submit_photo_msg_1 = "Submitting a photo costs ";
	private static final String submit_photo_msg_2 = " FunGold. Approval usually takes a couple of minutes.";
	
	/**
	 * Values of mPhotoType; they pick which image URLs and attachment id go out with the message.
	 */
	private static final int PHOTO_TYPE_FUNMAIL = 0;
	private static final int PHOTO_TYPE_GALLERY = 1;
	
	/**
	 * Target heights in pixels for the small preview built at the end of resizeAndSavePhoto; the
	 * HDPI value is used on wider screens.
	 */
	private static final int REDUCTION_TARGET_DPI = 33;
	private static final int REDUCTION_TARGET_HDPI = 57;
	private static final int REDUCTION_FACTOR_DEFAULT = 10;
	
	/**
	 * Limit checked before a new upload is offered; the check is strictly greater-than, so exactly
	 * 100 existing photos still passes.
	 */
	private static final int MAX_UPLOADED_PHOTOS = 100;
	private ExpletiveFilter expletiveFilter;
	private boolean mIsPrivate;
	private Bitmap bitmapPreview;
	private TextView mMessageView;
	private Intent mIntent;
	private String mMessageText;
	private int mChatType;
	private String mRoomId;
	private String mBubbleId;
	private String mBubbleResourceId;
	private SpannableEmoticonText mSpannableText;
	private FrameLayout mBubbleImageView;
	private TextView mBubbleTextView;
	private Button mFunMailButton;
	private Button mRecipientsButton;
	private RecipientList mRecipientList;
	/**
	 * Upload price read from the "upload-photo-cost" setting; shown in the option label and submit
	 * dialog and compared with the balance.
	 */
	private int mCost;
	private ImageView mPhotoTabButton;
	private File tmpFile;
	private Uri mGalleryUri;
	/**
	 * Static, so it holds the most recently created instance; makeOkAlert and the dialog builders
	 * use it as their context.
	 */
	private static Context mContext;
	private PhotoAttachment mPhotoAttachment = null;
	private ProgressDialog mProgressDialog;
	private String mPhotoUploadUrl;
	/**
	 * Non-null once a gallery photo was saved to the cache, or "" after a rendered image is
	 * chosen; discardMessage treats any non-null value as unsent content.
	 */
	private String mResizedPhotoFilePath;
    private int mActivityResult;
    private String mUploadImageUrl;
    private String mUploadImageHDUrl;
 
    private String mImage;
    private String mImageHD;
    private String mImageMetaData;
    /**
     * Starts at 0, which equals PHOTO_TYPE_FUNMAIL, until a gallery or bin photo sets it to
     * PHOTO_TYPE_GALLERY.
     */
    private boolean mPhotoSavedToFile;
    private int mPhotoType;
    private Photo mSavedPhoto;
    private String mFunMailPhotoId;
    /**
     * Set once an image is attached; it lets an empty text be sent, and it is cleared after the
     * image URLs are put into the result intent.
     */
    private boolean mReadyToSendImageToChatroom;
    private ImageView mAvatarView;
    private TextView mUsernameView;
	
	/**
	 * Defaults used if onCreate finds no intent extras; with extras, chat_type instead falls back
	 * to 12.
	 */
	public ComposeWindow()
	{
		this.mChatType = 13;
		this.mPhotoAttachment = null;
		this.mReadyToSendImageToChatroom = false;
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_window);
		
		// Stored before anything else so that static helpers and the dialogs built later have a
		// context.
		mContext = this;
		
		// If session expired
		//
		if (ApplicationClass.mSubscriber == null)
		{
			finish();
			startActivity(new Intent(this, Launch.class));
			return;
		}
		
		// The recipient list lives on the application object so the address-book and recipient
		// windows edit the same instance; onResume re-reads it for that reason.
		if (ApplicationClass.getInstance().mRecipientList == null)
		{
			ApplicationClass.getInstance().mRecipientList = new RecipientList(100);
		}
		mRecipientList = ApplicationClass.getInstance().mRecipientList;
		
		mCost = Utils.getInteger("upload-photo-cost");
	
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mMessageText = "";
		if (bundle!=null)
		{
			mChatType = bundle.getInt("chat_type", 12);
			mRoomId = bundle.getString("room_id");
			mBubbleId = bundle.getString("bubble_id");
			mBubbleResourceId = bundle.getString("bubble_resource_id");
			
			String message = bundle.getString("compose_message_text");
			if (message!=null) mMessageText = message;
		}
		
		// Chat types 12 and 13 count as private, which chooses between the private and public
		// expletive-filter settings in afterTextChanged.
		if (mChatType == 13 || mChatType == 12) 
		{
			mIsPrivate = true;
		}
		else
			mIsPrivate = false;
		
		try 
		{
			expletiveFilter = new ExpletiveFilter();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// getListeners binds every view field, so it must run before the avatar, username and
		// bubble code below use those fields.
		getListeners();
		setupOrientation();

		// Load the avatar
		//
		if (ApplicationClass.mSubscriber != null)
		{
			ApplicationClass.mSubscriber.getDefaultAvatar();
			GetBitmapThread getBitmapThread = new GetBitmapThread();
			// The first argument is only the string "0" and is not read by GetBitmapThread; the
			// URL and the "avatar" tag are what it uses.
			getBitmapThread.execute(String.valueOf(PHOTO_TYPE_FUNMAIL), ApplicationClass.mSubscriber.mAvatarURL, "avatar");
		}
		
		mUsernameView.setText(ApplicationClass.mSubscriber.mUserName);
		
		// Message text
		
        SpannableEmoticonText.init(mContext);
		// init must come before setBubbleImage and setText below, because both reach
		// addSmileySpans through this instance.
		mSpannableText = SpannableEmoticonText.getInstance();

		setBubbleImage();
		// Setting the text fires afterTextChanged, which fills mMessageText with the trimmed,
		// possibly filtered text and updates the bubble preview.
		mMessageView.setText(mMessageText);
		EditText messageView = (EditText) findViewById(R.id.compose_message_text);
		// Same view as mMessageView, cast to EditText so the cursor can be put after any prefilled
		// text.
		messageView.setSelection(mMessageView.getText().length());

		Analytics.trackPage(this, null);		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////async thread to get the avatar bitmap
			
	private class GetBitmapThread extends AsyncTask<String, Bitmap, String>
	{
		@SuppressWarnings("unused")
		private static final String TAG = "GetBitmapThread";
		
		@Override
		protected String doInBackground(String ... args)
		{
			String status;
			status = "error";
			String url = args[1];
			String type = args[2];
			BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
			Bitmap bitmap = bitMapFromUrl.getBitmap();
			if (bitmap!=null)
			{
				if (type.equals("avatar"))
				{
				    // Publishing hands the bitmap to onProgressUpdate, which runs on the UI thread
				    // where the ImageView may be touched.
				    publishProgress(bitmap);
					status = "ok";
				}
			}
			return status;
		}
		
		protected void onProgressUpdate(Bitmap ... bitmap)
		{
			mAvatarView.setImageBitmap(bitmap[0]);
        }

		protected void onPostExecute(String status)
		{
			status.equals("error");
		}
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////onPause
	@Override
	protected void onPause()
	{
		super.onPause();
		hideKeyboard();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////onResume
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The session can vanish while the screen is paused; the "force_close" preference decides
		// whether Launch is shown again after finishing.
		if (ApplicationClass.mSubscriber == null)
		{
			boolean isBanned = getSharedPreferences("shared_preferences_file", 0)
			 .getBoolean("force_close", false);
						
			finish();
			
            // a banned user is not sent back to the launcher
			if (!isBanned)
			{
				startActivity(new Intent(this, Launch.class));
			}
		}
		else
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int hpix = dm.heightPixels;
			int wpix = dm.widthPixels;
			// The soft keyboard is forced open only when the screen is taller than wide; the
			// landscape lock goes with an open hardware keyboard.
			if  (hpix > wpix)
				showKeyboard();
			
			// Re-read because the address-book or recipient window may have changed the shared
			// list; e.g. three entries give "Recipients (3) ".
			mRecipientList = ApplicationClass.getInstance().mRecipientList;
			mRecipientsButton.setText("Recipients (" + mRecipientList.size() + ") ");
		}
	}
	
	/**
	 * Locks the screen to landscape only when the configuration reports keyboard type 2 with
	 * hardKeyboardHidden 1; every other combination locks to portrait.
	 */
	private void setupOrientation()
	{
		int keyboardType = getResources().getConfiguration().keyboard;
		int hardKeyboardType = getResources().getConfiguration().hardKeyboardHidden;
		boolean physicalKeyboardIsOpen = false;
		
		switch (keyboardType)
		{
		   case 1:
		       break;
		   case 2:
		       // When the hidden flag is not 1, control falls through into case 3 and breaks,
		       // leaving the flag false.
		       if (hardKeyboardType == 1)
		       {
		           physicalKeyboardIsOpen = true;
		           break;
		       }
		   case 3:
		       break;
		}
		
		if (physicalKeyboardIsOpen)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////showKeyboard
	private void showKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Toggles rather than shows, so calling it while the keyboard is already up would hide
			// it.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////hideKeyboard
	private void hideKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Both checks matter: onPause can run before getListeners has bound mMessageView.
			if (imm != null && mMessageView != null)
				imm.hideSoftInputFromWindow(mMessageView.getWindowToken(), 0);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	//////////////////////////////////////////////////////////////onBackPressed
	@Override
	public void onBackPressed()
	{
		discardMessage();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////discardMessage
	private void discardMessage()
	{
		if (mMessageText.equals("") && mResizedPhotoFilePath==null) // is there a pic selected?
		{
			finish();
		}
		else
		{
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ComposeWindow.this);
	        alertDialogBuilder.setIcon(R.drawable.icon);
	        alertDialogBuilder.setTitle("FunChat");
	        alertDialogBuilder.setMessage("Discard this message?");

	        alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int id) {
	                // if this button is clicked, close
	                // current activity
	            	hideKeyboard();
	                ComposeWindow.this.finish();
	            }
	        });
	        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int id) {
	                // if this button is clicked, just close
	                // the dialog box and do nothing
	                dialog.cancel();
	            }
	        });

	        // create alert dialog
	        AlertDialog alertDialog = alertDialogBuilder.create();

	        // show it
	        alertDialog.show();
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////getListeners
	private void getListeners()
	{
		Button bubblesButton = (Button) findViewById(R.id.compose_bubbles_button);
		bubblesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectBubble();
			}
		});
		
		mRecipientsButton = (Button) findViewById(R.id.compose_recipients_button);
		Typeface typeface = Typeface.createFromAsset(getAssets(),"omnes_semibold.otf");
		mRecipientsButton.setTypeface(typeface);
		mRecipientsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With recipients already chosen the list is opened for editing; an empty list
				// goes straight to the address book.
				if (mRecipientList.size() > 0)
				{
					openRecipientList();
				}
				else
				{
					getAddressBook();
				}
			}
		});
		
		// Chat types 11 and 12 send without recipients (see sendMessage), so the button is hidden
		// for them.
		if (mChatType == 12 || mChatType == 11)
		{
			mRecipientsButton.setVisibility(View.GONE);
		}
		
		Button photoButton = (Button) findViewById(R.id.compose_add_photo_button);
		photoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPhotoUploadOptions();
			}
		});

		mAvatarView = (ImageView)findViewById(R.id.avatar);
		
		mUsernameView = (TextView)findViewById(R.id.name);

		mBubbleImageView = (FrameLayout) findViewById(R.id.bubble);
		mBubbleImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectBubble();
			}
		});
		
		mPhotoTabButton = (ImageView) findViewById(R.id.image);
		mPhotoTabButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the attached image re-opens the option that produced it: upload options
				// for gallery or bin photos, the rendered-image picker otherwise.
				if (mPhotoType == PHOTO_TYPE_GALLERY) // 1
				{
					showPhotoUploadOptions();
				}
				else
				{
					getFunMail();
				}
			}
		});
		
		mBubbleTextView = (TextView) findViewById(R.id.text);
		
		mFunMailButton = (Button) findViewById(R.id.compose_funmail_button);
		mFunMailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getFunMail();
			}
		});
			
		mMessageView = (TextView) findViewById(R.id.compose_message_text);
		mMessageView.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) 
			{
				// Every edit rebuilds mMessageText from the full field text, so the filtered
				// version is what gets sent while the field itself keeps the raw input.
				mMessageText = mMessageView.getText().toString().trim();
				
				boolean doFilter;
				
				if (mIsPrivate) 
				{
					doFilter = Utils.getBoolean("expletive-filter-private");
				}
				else
				{
					doFilter = Utils.getBoolean("expletive-filter-public");
				}
				
				// The filter setting is read on each change, so a settings update applies to the
				// next keystroke.
				if (doFilter) 
				{
					mMessageText = expletiveFilter.filter(mMessageText);
				}
				
				mBubbleTextView.setText(mSpannableText.addSmileySpans(mMessageText));
				
				// The button background signals whether there is text for the rendered-image
				// picker, which getFunMail requires.
				if (mMessageText.equals(""))
				{
					mFunMailButton.setBackgroundResource(R.drawable.smashgram);
				}
				else
				{
					mFunMailButton.setBackgroundResource(R.drawable.smashgram_sel);
				}
				  
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
        });
		    
		mMessageView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean returnValue = false;
				// Only the key-down of Enter sends, so one press sends once; returning true
				// consumes the event, so no newline is inserted.
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						sendMessage();
						returnValue = true;
					}
				}
				return returnValue;
			}
		});
		
		Button sendButton = (Button) findViewById(R.id.compose_send_button);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendMessage();
			}
		});
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////showPhotoUploadOptions
	private void showPhotoUploadOptions()
	{
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
        
		CharSequence[] mPhotoOptions = {"New photo "+mCost+" "+getResources().getString(R.string.currency_label), 
				getResources().getString(R.string.photo_upload_option_2)};
		alertDialogBuilder.setItems(mPhotoOptions,new DialogInterface.OnClickListener()
		{
            public void onClick(DialogInterface dialog,int which)
            {
				if (which == 0)
				{
					if (MyPhotoes.getInstance().getPhotoList().getFinalProductsCount() > MAX_UPLOADED_PHOTOS)
					{
						showTooManyPhotosDialog();
					}
					else
					{
						Balance balance = ApplicationClass.mSubscriber.mBalance;
						int availableBalance = balance.mTotal;
						// Shortfall between cost and total balance; e.g. cost 50 with balance 30
						// gives 20, so the not-enough dialog is shown instead of the submit
						// prompt.
						int missingAmount = mCost-availableBalance;
						boolean mIsTesting = false;
						if (missingAmount > 0 && mIsTesting == false) // testing
						{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
							alertDialogBuilder.setIcon(R.drawable.icon);
							alertDialogBuilder.setTitle("Not Enough FunGold");
							alertDialogBuilder.setMessage(mContext.getResources().getString(R.string.not_enough_fun_gold_for_photo_upload_message));
							alertDialogBuilder.setNegativeButton("Get FunGold",new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog,int id) {
						        	dialog.dismiss();
									doShowOffersAction();
						        }
						    });
							alertDialogBuilder.setPositiveButton("Close",new DialogInterface.OnClickListener() {
							     public void onClick(DialogInterface dialog,int id) {
							        dialog.dismiss();
							     }
							 });
	
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
	
							// show it
							alertDialog.show();
						}
						else
						{
							showSubmitPhotoDialog();
						}
					}
				}
				else if (which == 1)
				{
					startActivityForResult(new Intent(mContext, PhotoBinWindow.class), MY_PHOTOS_BIN);
				}
            }
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Records the choice in analytics and opens the Tapjoy offer wall for the current subscriber
	 * id so the user can earn currency.
	 */
	protected void doShowOffersAction() 
	{	
		Analytics.trackEvent(this, "offers selected", 0);
		TapjoyConnect.getTapjoyConnectInstance(this).showOffers(this,ApplicationClass.mSubscriber.mID);  // Tapjoy offers
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	private void showTooManyPhotosDialog()
	{
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage("Maximum photos reached. To upload more photos, please delete some old ones first.");
	    
		alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() 
		{
	        public void onClick(DialogInterface dialog,int id) 
	        {
	        	dialog.dismiss();
	        }
	    });
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////showSubmitPhotoDialog
	private void showSubmitPhotoDialog()
	{
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle("Submit Photo");
        String msg = submit_photo_msg_1+mCost+submit_photo_msg_2;
        alertDialogBuilder.setMessage(msg);
	    
		alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() 
		{
	        public void onClick(DialogInterface dialog,int id) 
	        {
	        	dialog.dismiss();
	        	getPhotoFromGallery();
	        }
	   });
		
	   alertDialogBuilder.setPositiveButton("Cancel",new DialogInterface.OnClickListener() 
	   {
		   public void onClick(DialogInterface dialog,int id) 
	       {
			   dialog.dismiss();
		   }
	   });
	
	   AlertDialog alertDialog = alertDialogBuilder.create();
	   alertDialog.show();
	}
	
	/**
	 * Looks a drawable up by name in the app package; getIdentifier returns 0 when no such
	 * resource exists, so the result is then null.
	 */
	private Drawable getDrawableFromFolder(String inName)
	{
		String package_name = "com.mivanex.funchat.android";
		Drawable returnValue = null;
		ApplicationClass app = ApplicationClass.getInstance();
		Context context = app.getApplicationContext();
		Resources resources = context.getResources();
		
		int id = resources.getIdentifier(inName , "drawable", package_name);
		if(id > 0)
		{
			returnValue = getResources().getDrawable(id);
		}
		return returnValue;
	}
		
	///////////////////////////////////////////////////////////////////////////////////////////selectBubble
	private void selectBubble()
	{
		hideKeyboard();
		
		Intent intent = new Intent(this, MyBubblesWindow.class);
		intent.putExtra(MyBubblesWindow.BUBBLE_REQUEST_TYPE, MyBubblesWindow.PICK_BUBBLE);
		intent.putExtra("inventory_title", "My Bubbles");
		startActivityForResult(intent, REQUEST_SET_MESSAGE_BUBBLE);
		overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
		Analytics.trackEvent(this, "bubble bin", 0);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////setBubbleImage
	private void setBubbleImage()
	{
		// Resource names follow "bubble_" plus the resource id, e.g. "bubble_61"; a null id
		// becomes "bubble_null", which falls back to bubble_61 unless such a resource exists.
		String bubble_resource = "bubble_" + mBubbleResourceId;
	    Drawable bubbleDrawable = getDrawableFromFolder(bubble_resource);
	    if (bubbleDrawable == null)
	    {
	    	bubbleDrawable = getResources().getDrawable(R.drawable.bubble_61);
	    }
	       
	    mBubbleImageView.setBackgroundDrawable(bubbleDrawable);
		mBubbleTextView.setText(mSpannableText.addSmileySpans(mMessageText));
		BubbleManifest bubbleManifest = ApplicationClass.getInstance().mBubbleManifest;
        // The text colour comes from the bubble model for mBubbleId, and the string is handed to
        // Color.parseColor.
        BubbleModel bubbleModel = bubbleManifest.getModelByID(mBubbleId);

        mBubbleTextView.setTextColor(Color.parseColor(bubbleModel.mFontColor));
	}

	///////////////////////////////////////////////////////////////////////////////////////////getAddressBook
	private void getAddressBook()
	{
		hideKeyboard();
		Intent intent = new Intent(this, FMAddressBookRecent.class);
		// The extra key string and the value "0" are what FMAddressBookRecent reads; results come
		// back under GET_ADDRESS_BOOK.
		intent.putExtra("com.mivanex.funmail.android.ADDRESS_BOOK_MESSAGE_APP_TYPE", "0");
		startActivityForResult(intent, GET_ADDRESS_BOOK);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////openRecipientList
	private void openRecipientList()
	{
		hideKeyboard();
		Intent intent = new Intent(this, RecipientListWindow.class);
		startActivityForResult(intent, GET_ADDRESS_BOOK);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////getFunmail
	private void getFunMail()
	{
		// A rendered image is built from the message text, so empty text is refused before the
		// picker opens.
		if (mMessageText.equals(""))
		{
			alert("Type some text to create a SmashGram!");
		}
		else
		{
			hideKeyboard();
			Intent intent = new Intent(this, SelectFunMailWindow.class);
			intent.putExtra("ExtrasSelectFunMailText", mMessageText);
			startActivityForResult(intent, GET_FUNMAIL_IMAGE);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////sendMessage
	private void sendMessage()
	{
		// An attached image lets an empty text through; otherwise blank text raises an alert
		// instead of a send.
		if (mReadyToSendImageToChatroom==false && mMessageText.trim().equals(""))
		{
			mMessageText = "";
			alert("Enter your message.");
		}
		else
		{
			// Types 11 and 12 go out at once; all other types need at least one recipient in the
			// shared list.
			if (mChatType == 11 || mChatType == 12)
			{
				SendMessageThread sendMessageThread = new SendMessageThread();
				sendMessageThread.execute(mMessageText);
			}
			else
			{
				if (mRecipientList == null || mRecipientList.size() <= 0)
				{
					alert("Select at least one recipient.");
				}
				else
				{
					SendMessageThread sendMessageThread = new SendMessageThread();
					sendMessageThread.execute(mMessageText);
				}
				
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////alert
	private void alert(String inMessage)
	{
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle("FunChat");
        alertDialogBuilder.setMessage(inMessage);

        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////SendMessageThread
	private class SendMessageThread extends AsyncTask<String, Integer, String>
	{
		@SuppressWarnings("unused")
		private static final String TAG = "SendMessageThread";
		
		@Override
		protected void onPreExecute()
		{
			showProgress("Sending message...");
		}
			
		@Override
		protected String doInBackground(String ... args)
		{
			String status;
			String message = args[0];
			status = sendChatMessage(message);
			return status;
		}
		
		@Override
		protected void onPostExecute(String status)
		{
			hideProgress();
			if (status.equals("ok"))
			{
				// For type 11 nothing was posted by sendChatMessage, so the text, bubble id and
				// image URLs travel back to the chat window in this intent.
				if (mChatType == 11) // room
				{
					Intent intent = new Intent();
					intent.putExtra("extra_message_text", mMessageText);
					intent.putExtra("extra_bubble_id", mBubbleId);

					if (mReadyToSendImageToChatroom) {
						// Gallery and bin photos use the upload URLs; a rendered image uses mImage
						// and mImageHD set by showFunMail.
						if (mPhotoType == PHOTO_TYPE_GALLERY) { // 1
							intent.putExtra("extra_image_url", mUploadImageUrl);
							intent.putExtra("extra_image_hd_url", mUploadImageHDUrl);
						}
						else {
							intent.putExtra("extra_image_url", mImage);
							intent.putExtra("extra_image_hd_url", mImageHD);
						}
						mReadyToSendImageToChatroom = false;
					}
					
					setResult(ChatWindow.MESSAGE_SENT, intent);
				}
				else
				{
					setResult(ChatWindow.MESSAGE_SENT, null);
				}
				
				
				// After a successful send, a PHOTO_TYPE_FUNMAIL value also fires a request naming
				// the chosen rendered photo and its metadata.
				if (mPhotoType == PHOTO_TYPE_FUNMAIL) {
					SendChoseRenderedPhotoRequestThread s = new SendChoseRenderedPhotoRequestThread();
					
					// approve funmail photo
					//
					s.execute(new String[] {""});
				}
				finish();
			}
			else
			{
				// "error" in any case means no usable reply; any other status is the server's own
				// message text.
				if (status.toLowerCase().equals("error"))
				{
					Utils.alert(mContext, "Check your device's connection.");
				}
				else
				{
					Utils.alert(mContext, status);
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////sendChatMessage
	private String sendChatMessage(String inMessage)
	{
		String finalStatus = "error";
		RequestFactoryAndroid request = new RequestFactoryAndroid(mRoomId);
		String city = "-2";
		XMLTag parentTag;
		
		
		String attachmentId = null;
		
		// A rendered image is attached by mFunMailPhotoId; a saved photo is attached only while
		// its mState is 0, otherwise no attachment id is sent.
		if (mPhotoType == PHOTO_TYPE_FUNMAIL) { 
			attachmentId = mFunMailPhotoId;
		}
		else if (mSavedPhoto != null) {
			if (mSavedPhoto.mState == 0) {
				attachmentId = mSavedPhoto.mID;
			}
		}
			
		// The city argument is "-2" by default and "-1" for chat type 12.
		if (mChatType == 12)
			city = "-1";
		
		// Type 11 reports success without a network request; SendMessageThread hands the message
		// to the chat window instead.
		if (mChatType == 11) {
			finalStatus = "ok";
		}
		else
			
		{
			parentTag = request.sendMessageRequest(city, inMessage, mBubbleId, attachmentId, mRecipientList);
			if (parentTag != null)
			{
				if (request.getStatus().equals("ok"))
				{
					finalStatus = "ok";
				}
				else if (request.getStatus().equals("error"))
				{
					XMLTag errorTag = parentTag.findFirstTagByName("error", false);
					finalStatus = errorTag.getAttribute("msg") + "\n";
				}
			}
		}
		return finalStatus;
	}
	
	/**
	 * Static so callers without an instance can raise an alert on the shared mContext; any failure
	 * while building or showing the dialog is dropped.
	 */
	public static void makeOkAlert(String msg)
	{
		try
		{
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	        alertDialogBuilder.setIcon(R.drawable.icon);
	        alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
	        alertDialogBuilder.setMessage(msg);
		    
			alertDialogBuilder.setNeutralButton("OK",new DialogInterface.OnClickListener() 
			{
		        public void onClick(DialogInterface dialog,int id) 
		        {
		        	dialog.cancel();
		        }
		    });
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		catch (Exception e)
		{
			/* do nothing */
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////showProgress
	private void showProgress(String inMessage)
	{
		// Indeterminate and not cancelable, so the user waits until hideProgress runs in the
		// task's onPostExecute.
		mProgressDialog = ProgressDialog.show(this, "", inMessage, true, false);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////hideProgress
	private void hideProgress()
	{
		// The null check covers a call before any dialog was shown.
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////onActivityResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == GET_ADDRESS_BOOK && resultCode != RESULT_CANCELED && data != null)
		{
			data.getAction();
		}
		
		// A rendered-image pick supplies its id, URLs and metadata; the metadata is kept for
		// SendChoseRenderedPhotoRequestThread after sending.
		if (requestCode == GET_FUNMAIL_IMAGE) {
			
			if (resultCode != RESULT_CANCELED)
			{
				if (data != null)
				{
					Bundle bundle = data.getExtras();
			        String id = bundle.getString("ExtrasSelectFunMailId");
			        String imageUrl = bundle.getString("ExtrasSelectFunMailImageUrl");
			        String imageHDUrl = bundle.getString("ExtrasSelectFunMailImageHDUrl");
			        mImageMetaData = bundle.getString("ExtrasSelectFunMailMetaData");

			        mPhotoType = PHOTO_TYPE_FUNMAIL;
			        
			        showFunMail(imageUrl, imageHDUrl, id);
			        
			        mReadyToSendImageToChatroom = true;
				}
			}
		}
		
		// Result code is not checked here; a cancelled pick arrives without data or URI and is
		// skipped by these null checks.
		if (requestCode == GET_PHOTO_FROM_GALLERY && data != null)
		{
			Uri uri = data.getData();
			if(uri != null)
			{
				try 
				{
					mActivityResult = GET_PHOTO_FROM_GALLERY;
					mGalleryUri = uri;
					// false keeps the thumbnail hidden; the resized file at mResizedPhotoFilePath
					// is then what gets uploaded.
					resizeAndSavePhoto(false);
					
					UploadPhotoThread uploadPhoto = new UploadPhotoThread();
					uploadPhoto.execute(mResizedPhotoFilePath);

				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					alert("Cannot upload photo.");
				}
			}
		}
		
		if (requestCode == MY_PHOTOS_BIN && resultCode == RESULT_OK)
		{
			// The bin window leaves its choice in static fields on MyPhotoes; both the normal and
			// HD URLs are set to the saved photo's single mImageURL.
			if ( MyPhotoes.photoPicked != null) 
			{
				mPhotoType = PHOTO_TYPE_GALLERY;
				
				mPhotoTabButton.setImageBitmap(MyPhotoes.photoPicked);
			    mPhotoTabButton.setVisibility(View.VISIBLE);
			    
			    mSavedPhoto = MyPhotoes.getInstance().getPhotoImage(MyPhotoes.photoPickedIndex);
			    mImage = mSavedPhoto.mImageURL;
			    mImageHD = mSavedPhoto.mImageURL;
			    
			    mUploadImageUrl = mImage;
			    mUploadImageHDUrl = mImageHD;
			    
			    mReadyToSendImageToChatroom = true;
			}
		}
		
		if (requestCode == REQUEST_SET_MESSAGE_BUBBLE)
		{
			// Only a picked bubble with a non-empty id replaces the current one; the resource id
			// from the manifest model feeds the "bubble_" drawable name.
			if (resultCode == MyBubblesWindow.BUBBLE_PICKED)
			{
				if (data != null)
				{
					Bundle bundle = data.getExtras();
					String id = bundle.getString("bubble_id");
					if (id != null)
					{
						if (!id.equals(""))
						{
							mBubbleId = id;
							BubbleManifest bubbleManifest = ApplicationClass.getInstance().mBubbleManifest;
					        BubbleModel bubbleModel = null;
					        if (bubbleManifest != null)
					        {
					        	bubbleModel = bubbleManifest.getModelByID(mBubbleId);
					        }
					        mBubbleResourceId = String.valueOf(bubbleModel.mResourceID);
							setBubbleImage();
						}
					}
				}
			}
		}

	}
    
	
	private void getPhotoFromGallery()
	{
		hideKeyboard();
		// Clears leftovers from an earlier pick so resizeAndSavePhoto works only on the new URI.
		mGalleryUri = null;
		tmpFile = null;
		mPhotoUploadUrl = "";
		
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
		startActivityForResult(i, GET_PHOTO_FROM_GALLERY);
		
		Analytics.trackEvent(this, "User click photo button", 0);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////// resizeAndSavePhoto
	private void resizeAndSavePhoto(boolean ToogleImageThumbnail)
	{
		Bitmap sourceBitmap = null;
		Bitmap workingBitmap = null;
		int dimX = 0;
		int dimY = 0;
		String filePath = this.getCacheDir() + "/" + "upload_photo.jpg";
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// First pass reads only the dimensions, which feed the shrink decision below.
		bitmapOptions.inJustDecodeBounds = true;
		
		String orientation = "ignore";
		try
		{
			if (mActivityResult == GET_PHOTO_FROM_GALLERY)
			{
				String realPath = this.getRealPathFromURI(mGalleryUri);
				FMExifMetaData m = new FMExifMetaData(realPath);
				String ori = m.getExifOrientation();
				
				// EXIF orientation "6" is the only value acted on; it triggers the 90-degree
				// rotation after scaling.
				if ("6".equals(ori)) {
					orientation = "portrait";
				}
				sourceBitmap = decodeGalleryStream(bitmapOptions);
			}
			else
			{
				sourceBitmap = BitmapFactory.decodeFile(tmpFile.getPath(), bitmapOptions);
				
				try {
					FMExifMetaData m = new FMExifMetaData(tmpFile.getPath());
					String ori = m.getExifOrientation();
					
					if (ori.equals("6")) {
						orientation = "portrait";
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		
		int bestRenderedWidth = 450;
		int bestRenderedHeight = 450;
			
		// Check for shrink.
		if (bitmapOptions.outWidth != -1)
		{
			dimX = bitmapOptions.outWidth;
			dimY = bitmapOptions.outHeight;
		}
		// Shrinks only when both sides exceed 450, so e.g. 1000x400 is kept at full size.
		if (dimX > bestRenderedWidth && dimY > bestRenderedHeight)
		{
			int resizeX;
			int resizeY;
			int scaleFactorInt;
			float scaleFactorX;
			float scaleFactorY;
			
			// Worked example: 2000x1500 gives resizeY 450 and resizeX 450*2000/1500 = 600; a
			// 1500x2000 portrait gives 450x600.
			if (dimX >= dimY)
			{
				// Landscape / square
				resizeY = bestRenderedWidth;
				resizeX = resizeY * dimX / dimY;
			}
			else
			{
				// Portrait
				resizeX = bestRenderedWidth;
				resizeY = resizeX * dimY / dimX;
			}
			
			// Integer ratio used as the decode sample size; for 2000 wide and a 600 target this is
			// 3, which cuts memory before exact scaling.
			scaleFactorInt = dimX / resizeX;
			
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = scaleFactorInt ;
			try
			{
				if (mActivityResult == GET_PHOTO_FROM_GALLERY)
				{
					sourceBitmap = decodeGalleryStream(decodeOptions);
				}
				else
				{
					sourceBitmap = BitmapFactory.decodeFile(tmpFile.getPath(), decodeOptions);
				}
				
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			
			// Scale!!!
			dimX = sourceBitmap.getWidth();
			dimY = sourceBitmap.getHeight();
			// Whatever size the sampled decode produced, these factors scale it exactly to resizeX
			// by resizeY, e.g. 600x450.
			scaleFactorX = (float)resizeX / (float)dimX;
			scaleFactorY = (float)resizeY / (float)dimY;
			
			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactorX, scaleFactorY);
			workingBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, dimX, dimY, matrix, true);
			
			dimX = workingBitmap.getWidth();
			dimY = workingBitmap.getHeight();
		}
		else
		{
			try
			{
				if (mActivityResult == GET_PHOTO_FROM_GALLERY)
				{
					workingBitmap = decodeGalleryStream(null);
				}
				else
				{
					workingBitmap = BitmapFactory.decodeFile(tmpFile.getPath());
				}
				
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		
		if (orientation.equals("portrait")) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// dimX and dimY hold the current bitmap size in both branches, so the whole image is
			// rotated.
			workingBitmap = Bitmap.createBitmap(workingBitmap, 0, 0, dimX, dimY, matrix, false);
		}
		
		FileOutputStream fileStream;
		try
		{
			fileStream = new FileOutputStream(filePath);
			workingBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileStream);
			fileStream.close();
			mPhotoSavedToFile = true;
			// Path and flag are set only after the file is fully written and closed.
			mResizedPhotoFilePath = filePath;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		
		
		File out = new File(filePath);
		long s = out.length();
		
		
		// Reduce to display size
		int screenWidth;
		int screenHeight;
		int requiredDPI;
		int scaleFactorInt;
		int reducedWidth;
		int reducedHeight;
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth  = dm.widthPixels;
		screenHeight = dm.heightPixels;
			
		scaleFactorInt = REDUCTION_FACTOR_DEFAULT;
		
		requiredDPI = REDUCTION_TARGET_DPI;
		
		// The taller preview target applies to landscape screens wider than 480 or portrait
		// screens wider than 320; e.g. a 480x800 portrait screen gets 57.
		if (screenWidth >= screenHeight)
		{
			// Landscape
			if (screenWidth > 480)
			{
				requiredDPI = REDUCTION_TARGET_HDPI;
			}
		}
		else
		{
			// Portrait
			if (screenWidth > 320)
			{
				requiredDPI = REDUCTION_TARGET_HDPI;
			}
		}
				
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = scaleFactorInt ;
		bitmapPreview = workingBitmap;
		reducedWidth = bitmapPreview.getWidth();
		reducedHeight = bitmapPreview.getHeight();
			
		// Increase the sample size until the preview fits the target height
		do
		{
			decodeOptions.inSampleSize = scaleFactorInt ;
			bitmapPreview = BitmapFactory.decodeFile(filePath, decodeOptions);
			
			reducedWidth = bitmapPreview.getWidth();
			reducedHeight = bitmapPreview.getHeight();

			scaleFactorInt++;
		}
		while (reducedHeight > requiredDPI);
			
		if (ToogleImageThumbnail)
		{
			mPhotoTabButton.setImageBitmap(bitmapPreview);
			mPhotoTabButton.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * An empty path marks the attachment as present for discardMessage while no local file exists;
	 * the URLs and id are used later by sending.
	 */
	private void showFunMail(String url, String HDurl, String photoId)
	{
		mResizedPhotoFilePath = "";
		mImage = url;
		mImageHD = HDurl;
		mFunMailPhotoId = photoId;
		new AsyncTask<String, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(String ... args)
			{
				BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(args[0]);
				return bitMapFromUrl.getBitmap();
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				mPhotoTabButton.setImageBitmap(bitmap);
			}
		}.execute(url);
		// The tab is shown at once, and its bitmap arrives when the download finishes.
		mPhotoTabButton.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Opens a fresh stream on each call, because a decoded stream is used up; the bounds pass and
	 * the sampled pass each need their own.
	 */
	private Bitmap decodeGalleryStream(BitmapFactory.Options options) throws FileNotFoundException
	{
		InputStream stream = this.getContentResolver().openInputStream(mGalleryUri);
		try
		{
			return BitmapFactory.decodeStream(stream, null, options);
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Queries the content provider for the DATA column of the first row, giving the file path that
	 * the EXIF reader needs.
	 */
	private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String filepath = cursor.getString(column_index);
        return filepath;
    }

	
	///////////////////////////////////////////////////////////////////////////////////////////UploadPhotoThread
	private class UploadPhotoThread extends AsyncTask<String, Integer, String>
	{
		@SuppressWarnings("unused")
		private static final String TAG = "UploadPhotoThread";
		private int mUploadStatus;
		
		@Override
		protected void onPreExecute()
		{
			showProgress("Uploading photo...");
		}
			
		@Override
		protected String doInBackground(String ... args)
		{
			String status;
			String photoPath = args[0];
			mPhotoAttachment = new PhotoAttachment(photoPath);
			
			mUploadStatus = mPhotoAttachment.uploadPhoto();
			// The returned string is always "ok"; the real result is mUploadStatus.
			status = "ok";
			return status;
		}
		
		@Override
		protected void onPostExecute(String status)
		{
			hideProgress();
			
			// 300 means the photo was submitted, so the attachment is dropped and a confirmation
			// is shown; 301 to 305 map to the specific messages below.
			if (mUploadStatus == 300)
			{
				mPhotoAttachment = null;
		        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		        alertDialogBuilder.setIcon(R.drawable.icon);
		        alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
		        alertDialogBuilder.setMessage(mContext.getResources().getString(R.string.photo_upload_submitted_message));
			    
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id)
					{
						dialog.dismiss();
					}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			else if (mUploadStatus == 301)
			{
				makeOkAlert("Cannot upload photo due to a network error.");
			}
			else if (mUploadStatus == 302)
			{
				makeOkAlert("Cannot upload photo (took too long).");
			}
			else if (mUploadStatus == 303)
			{
				makeOkAlert("Invalid photo format.");
			}
			else if (mUploadStatus == 304)
			{
				Utils.alert(mContext, "Photo not found on your device.");
			}
			else if (mUploadStatus == 305)
			{
				// Code 305 shows the message the server returned to the attachment object.
				Utils.alert(mContext, mPhotoAttachment.getErrorMsgFromServer());
			}
			else
			{
				Utils.alert(mContext, "Photo upload failed due to unknown error.");
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////SendChoseRenderedPhotoRequestThread
	private class SendChoseRenderedPhotoRequestThread extends AsyncTask<String, Integer, XMLTag>
	{
		@SuppressWarnings("unused")
		private static final String TAG = "SendChoseRenderedPhotoRequestThread";
		RequestFactoryAndroid request;
		
		public SendChoseRenderedPhotoRequestThread()
		{
			request = new RequestFactoryAndroid();
		}
		
		@Override
		protected XMLTag doInBackground(String ... args)
		{
			XMLTag inTag = null;
			inTag = request.sendChoseRenderedPhotoRequest(mFunMailPhotoId, mImageMetaData);
			return inTag;
		}
		
		@Override
		protected void onPostExecute(XMLTag inTag)
		{
			if (!request.getStatus().equals("ok"))
			{
				if (request.getStatus().equals("error"))
				{
					XMLTag errorTag = inTag.findFirstTagByName("error", false);
					@SuppressWarnings("unused")
					String reason = errorTag.getAttribute("msg");
				}
				else
				{
					if (inTag != null)
					{
						XMLTag errorTag = inTag.findFirstTagByName("error", false);
						@SuppressWarnings("unused")
						String reason = errorTag.getAttribute("msg");
					}
				}
			}
		}
	}
}
