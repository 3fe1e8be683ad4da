/*
 * Shows a panel for buying one product with coins, sending it as a gift, or cancelling. The
 * product comes from the "item_index" extra: -2 picks the product held in ApplicationClass, and 0
 * or more picks that index in the current product list. Buying shows a progress dialog and runs
 * PurchaseOrderThread. Its background step checks the balance and sends the request. Its UI step
 * then debits the balance, adds the product to the inventory and sets a result for
 * ProductListWindow, or else shows an error dialog that closes the window. Gifting hands the
 * product to GiftWindow, and any return from it closes this screen.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.impl.ProductPack;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

// Screen for buying an item or sending it as a gift
public class PurchaseOrderWindow extends Activity
{
   private static final String TAG = "PurchaseOrderWindow";

   private static final String SPACE = " ";

   private Context mContext;

   private FrameLayout mPurchaseBackgroundLayout;
   private LinearLayout mPurchaseOptionsLayout;

   /**
    * Stays 0 when the intent has no extras, so the product at index 0 of the current list is used
    * in that case.
    */
   private int itemIndex;
   private Product mProduct;
   /**
    * Set by the background task once the server returns a reply tag. onPostExecute reads it to
    * decide whether to debit the local balance.
    */
   private boolean mPayingWithCoins;

   /**
    * Kept so hideProgressLocal can dismiss the dialog that confirmPurchase opened.
    */
   private ProgressDialog mProgressDialog;

   /**
    * Only this request code is checked in onActivityResult.
    */
   private static final int SEND_GIFT_REQUEST = 350;

   /** Called when the activity is first created. */
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate(savedInstanceState);
      mContext = this;

      setContentView( R.layout.purchase_window );

      mPayingWithCoins = false;

      // Get the item being purchased
      Intent intent = getIntent();

      Bundle extras = intent.getExtras();

      if ( extras != null )
      {
         itemIndex = extras.getInt( "item_index", -1 );
      }

	  // For example, item_index 3 loads product 3 of the current list, and -2 reuses the product
	  // that another screen left in ApplicationClass.
	  if ( itemIndex == -2 )
      {
         mProduct = ApplicationClass.getInstance().mProduct;
      }
      else if ( itemIndex >= 0 )
      {
         mProduct = ApplicationClass.getCurProductList().getProduct( itemIndex );
      }

      int price = mProduct.mCoins;
      // For a product costing 50 coins, the label reads the purchase_item_label string followed by
      // " 50 FunGold".
      String buy_label = getResources().getString( R.string.purchase_item_label ) + SPACE + price + SPACE + "FunGold";

      mPurchaseBackgroundLayout = ( FrameLayout ) findViewById( R.id.purchase_background_layout );
      mPurchaseOptionsLayout = ( LinearLayout ) findViewById( R.id.purchase_select_layout );

      // Either select Buy or Gift
      mPurchaseOptionsLayout.setVisibility( LinearLayout.VISIBLE );

      // Animate opening of the purchase option background
      Animation slideUpTransition = AnimationUtils.loadAnimation( this, R.anim.slide_up_from_bottom );
      // The background layout is revealed only when the slide-up ends, so it appears once the
      // options panel is in place.
      slideUpTransition.setAnimationListener( new Animation.AnimationListener()
      {
         @Override
         public void onAnimationStart( Animation slideUpTransition )
         {
         }

         @Override
         public void onAnimationEnd( Animation slideUpTransition )
         {
            mPurchaseBackgroundLayout.setVisibility( FrameLayout.VISIBLE );
         }
         @Override
         public void onAnimationRepeat( Animation slideUpTransition )
         {
         }
      });
      mPurchaseOptionsLayout.startAnimation( slideUpTransition );

      TextView  free_item_prompt = ( TextView ) findViewById( R.id.purchase_order_free_item_prompt );
      Button    purchaseButton = ( Button ) findViewById( R.id.purchase_coins_button );
      Button    sendGiftButton = ( Button ) findViewById( R.id.purchase_order_send_gift_button );

      // Priced items show the price on the button, free items get a prompt instead
      if ( price > 0 )
      {
         purchaseButton.setText( buy_label );
         free_item_prompt.setVisibility( TextView.GONE );
      }
      else
      {
         free_item_prompt.setVisibility( TextView.VISIBLE );
         free_item_prompt.setText( "It's free! Do you want it?" );
         purchaseButton.setText( "Yes!" );
      }

      purchaseButton.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick( View v )
         {
            confirmPurchase();
         }
      });

      // Set the click listener for the send gift button
      sendGiftButton.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick( View v )
         {
            // Pass the product
            ApplicationClass.getInstance().mProduct = mProduct;

            Intent intent = new Intent( mContext, GiftWindow.class );

            startActivityForResult( intent, SEND_GIFT_REQUEST );
         }
      });

      // Set the click listener for the cancel button
      Button btnpurchase_order_cancel_button = ( Button ) findViewById( R.id.purchase_order_cancel_button );

      btnpurchase_order_cancel_button.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick( View v )
         {
            finish();
         }
      });
   }

   // Handle messages after sending gifts
   protected void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      super.onActivityResult( requestCode, resultCode, data );

      // Close after returning from the gift window
      if ( requestCode == SEND_GIFT_REQUEST )
      {
         finish();
      }
   }

   private void showProgress( String message )
   {
      // Indeterminate and not cancelable, so the user cannot dismiss it while the request is
      // running.
      mProgressDialog = ProgressDialog.show( PurchaseOrderWindow.this, "", message, true, false );
   }

   private void hideProgressLocal()
   {
      // Guards against being called before any dialog was shown.
      if ( mProgressDialog != null )
      {
         mProgressDialog.dismiss();
      }
   }

   private void confirmPurchase()
   {
      showProgress( "In progress..." );
      PurchaseOrderThread purchaseOrderThread = new PurchaseOrderThread();
      // The string argument is not read by doInBackground.
      purchaseOrderThread.execute( "" );
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // With no subscriber loaded, the window closes. Launch is restarted unless the "force_close"
      // preference is set.
      if( ApplicationClass.mSubscriber == null )
      {
         SharedPreferences settings = getSharedPreferences( "shared_preferences_file", 0 );
         boolean is_banned = settings.getBoolean( "force_close", false );

         finish();

         if( ! is_banned )
         {
            startActivity( new Intent( this, Launch.class ) );
         }
      }
   }

   // Show an error message and close the window once it is dismissed
   private void promptToQuit( String msg )
   {
      // The window closes only when OK is pressed, so the message stays visible until the user
      // acknowledges it.
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( mContext );

      alertDialogBuilder.setIcon( R.drawable.icon );
      alertDialogBuilder.setTitle( Utils.getAppName( this ) );
      alertDialogBuilder.setMessage( msg );
      alertDialogBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick( DialogInterface dialog, int id )
         {
            finish();
         }
      });

      AlertDialog alertDialog = alertDialogBuilder.create();

      alertDialog.show();
   }
/********************************************************************************/
   /**
    * Background thread to request a product purchase
    */
   private class PurchaseOrderThread extends AsyncTask< String, Integer, XMLTag >
   {
      /**
       * Built when the task is constructed, on the UI thread. It is kept as a field so
       * onPostExecute can read the status of the same request.
       */
      RequestFactoryAndroid   request = new RequestFactoryAndroid( mProduct.mID );

      @Override
      protected XMLTag doInBackground( String... strings )
      {
         XMLTag        inTag;

         // Free products without a store SKU skip the balance check entirely.
         if( mProduct.mCoins > 0 || mProduct.mAppStoreSKU != null )
         {
            boolean       found_balance;

            // For example, a total of 30 against a price of 50 gives false. For a non-store
            // product this sets INSUFICIENT_COINS_ERR and returns null without sending any
            // request.
            found_balance = ( ApplicationClass.mSubscriber.mBalance.mTotal >= mProduct.mCoins );

            // If app store purchase, auto pass balance test
            if( mProduct.mAppStoreSKU == null && ! found_balance )
            {
               setResult( ProductListWindow.INSUFICIENT_COINS_ERR );
               return null;
            }
         }

         inTag = request.sendPurchaseRequest( mProduct.mID, true );

         if( inTag != null )
         {
            // Any non-null reply sets the flag, including replies for store-SKU products.
            mPayingWithCoins = true;
         }

         return inTag;
      }

      @Override
      protected void onPostExecute( XMLTag inTag )
      {
         String      msg;
         XMLTag      errorTag;
         Subscriber subscriber;
         ProductInventory inventory;

         hideProgressLocal();

         // No status means the window closes silently, without a dialog.
         if( request.getStatus() == null )
         {
            finish();
         }
         else if( request.getStatus().equals( "ok" ) )
         {
            subscriber = ApplicationClass.mSubscriber;

            // Mirrors the server-side charge in the locally cached balance.
            if( mPayingWithCoins )
            {
               subscriber.mBalance.debit( mProduct.mCoins );
            }

            inventory = subscriber.mInventory;

            // Packs close the window without being marked owned, added to the inventory, or given
            // a result code.
            if( ! ( mProduct instanceof ProductPack ) )
            {
               mProduct.markAsOwned();
               inventory.addProduct( mProduct );
               setResult( ProductListWindow.PURCHASE_WITH_COINS_DONE );
            }

            finish();
         }
         else if( request.getStatus().equals( "error" ) )
         {
            // The server's message is taken from the msg attribute of the first "error" tag in the
            // reply.
            errorTag = inTag.findFirstTagByName( "error", false );
            msg = errorTag.getAttribute( "msg" );
            promptToQuit( msg );
         }
         else if( request.getStatus().contains( "network" ) )
         {
            msg = "Check your device's connection.\n";
            promptToQuit( msg );
         }
         else
         {
            msg = "Unknown error occurred.\n";
            promptToQuit( msg );
         }
      }
   }
}
