/*
 * Shows one product as a gift (name, image, coin price) and sends it to a single recipient. The
 * product is either ApplicationClass.mProduct or, when an "item_index" extra is given, that entry
 * of the current product list; only the second kind gets a working Listen button. The recipient is
 * picked in RecipientListWindow and read back in onActivityResult from the shared ApplicationClass
 * recipient list. The Send button hands the recipient to PurchaseOrder.confirmGiftPurchase, or
 * shows an AlertPopup when there is none. Playback state (mClickSound, mSoundIsPlaying and the
 * Listen button's handler) is shared by playSound, pauseSound, the player listeners and onDestroy.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.store.PurchaseOrder;
import com.mivanex.funchat.android.store.products.impl.Audio;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;


public class GiftWindow extends Activity 
{
	private static final String TAG = "GiftWindow";
	/**
	 * Request code for RecipientListWindow; onActivityResult treats any request code other than
	 * GIFT_WINDOW_NO_RECIPIENT as a recipient pick.
	 */
	private static final int GET_ADDRESS_BOOK = 1002;	

	private Context mContext;
	private RecipientList mRecipientList;
	private Recipient mRecipient;

	private TextView gift_name;
	private ImageView gift_image;
	private TextView gift_price;

	private Button mRecipientsButton;
	private Button mSendButton;
	private Button mListenButton;

	private MediaPlayer mClickSound;
	/**
	 * Set when playback starts and cleared on completion, error or pause; while it is set,
	 * playSound ignores calls.
	 */
	private boolean mSoundIsPlaying; 
	private static final int GIFT_WINDOW_NO_RECIPIENT = 1005;
	/**
	 * Read from the "pass_user" extra; when true, doSendAction takes the recipient from
	 * getSelectedUser() instead of the list pick.
	 */
	private boolean user_passed_in = false;
	private PurchaseOrder mPurchaseOrder;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);  

		if (getResources().getString(R.string.toast_window_name).equals("yes"))
			Toast.makeText(this, "GiftWindow",Toast.LENGTH_LONG).show();

		mContext = this;
		setContentView(R.layout.gift_window);

		TextView headerText = (TextView) findViewById(R.id.gift_window_title_text);
		gift_name = (TextView) findViewById(R.id.gift_window_gift_name);
		gift_image = (ImageView) findViewById(R.id.gift_window_gift_image);
		gift_price = (TextView) findViewById(R.id.gift_window_price_text);
		mListenButton = (Button) findViewById(R.id.gift_window_listen_button);
		mRecipientsButton = (Button) findViewById(R.id.gift_window_recipient_button);
		mSendButton = (Button) findViewById(R.id.gift_window_send_button);

		// Reset the shared recipient list so that each gift starts with an empty one
		ApplicationClass.getInstance().mRecipientList = null;
		// The line above has just cleared the field, so this check always passes and each window
		// gets a new RecipientList(100).
		ApplicationClass appClass = ApplicationClass.getInstance();
		if(appClass.mRecipientList == null)
		{
			appClass.mRecipientList = new RecipientList(100);
		}

		// Cached copy of the shared list; onResume and onActivityResult read the shared field
		// again in case it was replaced.
		mRecipientList = ApplicationClass.getInstance().mRecipientList;
		mRecipientsButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v){
				if(mRecipientList.size() > 0)
				{
					openRecipientList();
				}
				else
				{
					openRecipientList();
				}
			}});


		Intent original = getIntent();
		Bundle bundle = original.getExtras();
		// A missing bundle, or an "item_index" that is absent (default -1) or negative, selects
		// ApplicationClass.mProduct; that product gets no Listen button.
		if( bundle == null || bundle.getInt("item_index", -1) < 0)
		{
			headerText.setText("Gift!");
			if ( bundle != null ) user_passed_in = bundle.getBoolean("pass_user", false);
			mPurchaseOrder = new PurchaseOrder(ApplicationClass.getInstance().mProduct, true, mContext);
			mListenButton.setVisibility(View.GONE);            
			//---set the text of the item---
			gift_name.setText(ApplicationClass.getInstance().mProduct.mName);
			//---get the image corresponding to the item---
			BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(ApplicationClass.getInstance().mProduct.mImageURL);
			Bitmap bitmap = bitMapFromUrl.getBitmap();
			gift_image.setImageBitmap(bitmap);

			gift_price.setText(Integer.toString(ApplicationClass.getInstance().mProduct.mCoins));
		}
		else
		{
			headerText.setText("Gift!");
			user_passed_in = bundle.getBoolean("pass_user", false);

			// Only non-negative indexes reach this branch, so the itemPos checks below always take
			// their product paths.
			int itemPos = bundle.getInt("item_index", -1);

			//---set the text of the item---
			gift_name.setText(ApplicationClass.getCurProductList().getProduct(itemPos).mName);
			//---get the image corresponding to the item---
			BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(ApplicationClass.getCurProductList().getProduct(itemPos).mImageURL);
			Bitmap bitmap = bitMapFromUrl.getBitmap();
			gift_image.setImageBitmap(bitmap);

			if(gift_price != null)
			{
				gift_price.setText(Integer.toString(ApplicationClass.getCurProductList().getProduct(itemPos).mCoins));
			}
			if(itemPos >= 0)
			{
				mPurchaseOrder = new PurchaseOrder(ApplicationClass.getCurProductList().getProduct(itemPos), true, mContext);
			}

			if (itemPos < 0){
				mListenButton.setVisibility(View.GONE);
			}
			else{

				// The cast requires the product at this index to be an Audio; any other product
				// type throws ClassCastException while the window is being created.
				final Audio prank_item = (Audio)ApplicationClass.getCurProductList().getProduct(itemPos);
				mListenButton.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v){
						playSound(prank_item.getAudioUrl());
					}});
			}

		}

		mSendButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v)
			{
				doSendAction();
			}
		});


		Analytics.trackPage(this, null);
	}

	private void doSendAction()
	{
		// With pass_user set, every send takes the recipient from getSelectedUser() and replaces any
		// recipient picked from the list.
		if(user_passed_in == true)
		{
			mRecipient = ApplicationClass.getInstance().getSelectedUser();
		}

		// The popup's result returns under GIFT_WINDOW_NO_RECIPIENT and is ignored, so the user
		// has to press Send again after choosing someone.
		if(mRecipient == null){
			Intent popupIntent = new Intent(mContext, AlertPopup.class);
			popupIntent.putExtra("inMessage","Please choose a recipient to send the gift to.");
			startActivityForResult(popupIntent, GIFT_WINDOW_NO_RECIPIENT);
		}
		else{            
			mPurchaseOrder.confirmGiftPurchase(mRecipient);
		}                
	}

	/**
	 * An empty list clears any earlier choice. For example, if the picker returns with nothing
	 * selected, the next Send shows the popup again.
	 */
	private void doRecipientChosen(RecipientList inRecipients)
	{
		if(inRecipients.size() > 0)
		{
			// Only the first chosen recipient is used
			mRecipient = inRecipients.getRecipient(0);
		}
		else
		{
			mRecipient = null;
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (getResources().getString(R.string.toast_window_name).equals("yes"))
			Toast.makeText(this, "GiftWindow",Toast.LENGTH_SHORT).show();

		// With no subscriber loaded, the window closes and Launch is started; otherwise the shared
		// recipient list is read again.
		if (ApplicationClass.mSubscriber == null)
		{
			getSharedPreferences("shared_preferences_file", 0).getBoolean("force_close", false);

			finish();

			Intent intent = new Intent(this,Launch.class);
			startActivity(intent);
		}
		else
		{
			mRecipientList = ApplicationClass.getInstance().mRecipientList;
		}
	}

	private void openRecipientList()
	{
		Intent intent = new Intent(this, RecipientListWindow.class);
		startActivityForResult(intent, GET_ADDRESS_BOOK);
	}

	/**
	 * Only URLs ending in ".wav" play anything. For example, "ring.wav" becomes "ring" and is
	 * looked up as a raw resource; any other URL leaves the button unchanged.
	 */
	private void playSound(String url)
	{
		final String original_url = url;
		if(mSoundIsPlaying) 
		{

		}
		else
		{
			if(url.endsWith(".wav"))
			{
				String new_url = url.replace(".wav", "");
				int soundId = Utils.getResourceIdForRaw(new_url);

				// The button is switched into pause mode before playback; the completion and error
				// listeners restore "Listen" and the play handler.
				mListenButton.setText("Pause");
				mListenButton.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v){
						pauseSound(original_url);
					}});



				// The previous player is released first, so at most one MediaPlayer is held at a
				// time.
				if (mClickSound != null)
				{
					mClickSound.release();
				}
				mClickSound = MediaPlayer.create(this, soundId);
				mClickSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
				{
					@Override
					public void onCompletion(MediaPlayer arg0) 
					{
						mSoundIsPlaying = false;                            
						mListenButton.setText("Listen");
						mListenButton.setOnClickListener( new View.OnClickListener() {
							public void onClick(View v){
								playSound(original_url);
							}});
					}
				});
				mClickSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
				{
					@Override
					public void onPrepared(MediaPlayer arg0) 
					{
						mSoundIsPlaying = true;
						mClickSound.seekTo(0);
						mClickSound.start();
					};
				});
				mClickSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
						mSoundIsPlaying = false;
						mListenButton.setText("Listen");
						mListenButton.setOnClickListener( new View.OnClickListener() {
							public void onClick(View v){
								playSound(original_url);
							}});
						// Returning true marks the error as handled, so MediaPlayer does not also
						// call onCompletion.
						return true;
					}
				});
				mSoundIsPlaying = true;
				mClickSound.start();
			}
		}
		return;        
	}

	/**
	 * This uses stop() rather than pause(), so the next Listen goes through playSound, which
	 * creates a new player and plays from the start.
	 */
	private void pauseSound(final String url){
		mClickSound.stop();
		mSoundIsPlaying = false;
		mListenButton.setText("Listen");
		mListenButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v){
				playSound(url);
			}});
	}

	@Override
	protected void onDestroy()
	{
		// Releases the player when the activity goes away; the field is nulled so it is never
		// released twice.
		if (mClickSound != null)
		{
			mClickSound.release();
			mClickSound = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{        
		super.onActivityResult(requestCode, resultCode, data);
		// Every other request code, including a cancelled picker, re-reads the shared list and
		// takes its first entry as the recipient.
		if( requestCode == GIFT_WINDOW_NO_RECIPIENT)
		{
			// Currently do nothing here
		}
		else
		{
			mRecipientList = ApplicationClass.getInstance().mRecipientList;
			doRecipientChosen(mRecipientList);
		}
	}
}
