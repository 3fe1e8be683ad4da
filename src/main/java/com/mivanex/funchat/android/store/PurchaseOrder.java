/*
 * Drives the purchase of a store product, either for the subscriber or as a gift. confirmPurchase
 * stops if the product is already owned, or if any product of a pack is owned; otherwise
 * privateConfirm checks the price and the FunGold balance. Free items, and gifts that pass the
 * balance check, go to sendPurchaseRequest. That method shows a progress dialog and runs
 * PurchaseOrderThread off the UI thread. onPostExecute then either debits the balance and finishes
 * both activities, or shows an error dialog. listenToMessage and listenToResponse react to
 * transaction messages and request ids, and update the balance and inventory.
 */
package com.mivanex.funchat.android.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.R;
import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.impl.GiftWindow;
import com.mivanex.funchat.android.store.products.impl.ProductPack;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class PurchaseOrder extends Activity {

    /**
     * Only the three-argument constructor sets this; on success onPostExecute sets RESULT_OK on it
     * and finishes it.
     */
    private Activity mParent;

    private Product  mProduct;
    private String   mPurchaseParams;
    private boolean  mGiftable;
    private Recipient mRecipient;
    private boolean  mIsAGift;

    private ProgressDialog mProgressDialog;
    private String         mCoinsButtonTitle;
    /**
     * Reset to false by each privateConfirm call and set to true by PURCHASE_WITH_COINS_MSG;
     * listenToResponse debits the coin price only while it is true.
     */
    private boolean        mPayingWithCoins;
    
    /**
     * Used for every dialog and alert: either this activity or the context passed to the second
     * constructor.
     */
    private Context        mContext;


    public PurchaseOrder(Product inProduct, boolean isGiftable) {

        mProduct = inProduct;
        mGiftable = isGiftable;
        mPayingWithCoins = false;
        mContext = this;
    }


    public PurchaseOrder(Product inProduct, boolean isGiftable, Context inContext) {

        mProduct = inProduct;
        mGiftable = isGiftable;
        mPayingWithCoins = false;
        mContext = inContext;
        // The passed context must be an Activity, or this cast throws ClassCastException.
        mParent = (Activity) inContext;
    }


    /**
     * Sets the extra parameters sent along with the purchase request.
     * 
     * @param inParams
     */
    public void setPurchaseParams(String inParams) {

        // Passed unchanged as the third argument of sendPurchaseGiftRequest; stays null if never
        // set.
        mPurchaseParams = inParams;
    }


    public void confirmGiftPurchase(Recipient inRecipient) {

        mRecipient = inRecipient;
        // The recipient has to be stored first, because the background request reads mRecipient.
        privateConfirm(true);
    }


    public void confirmPurchase() {
        int ownedCount = 0; // owning any product of a pack blocks buying the pack
        if(mProduct instanceof ProductPack){
            ProductPack pack = (ProductPack) mProduct;
            // For a pack of three products with one already owned, ownedCount ends at 1 and the
            // method returns before any request is made.
            for(Product p:pack.mProducts){
                if (p.isOwned()) {
                    ownedCount++;
                }
            }
        
            if(ownedCount>0){
                ApplicationClass.mShowingAchievement =false;
                return;
            }
        }
        
        else{

        if (mProduct.isOwned()){
            ownedCount++;
        }

        if (ownedCount>0) {
            ApplicationClass.mShowingAchievement =false;
            return;

        }
        }      
            // Reached only when nothing relevant is owned.
            privateConfirm(false);
    }


    private void privateConfirm(boolean inIsAGift) {

        mIsAGift = inIsAGift;
        mPayingWithCoins = false;

        // Free item: no coin price and no store SKU, so the request goes out without a balance
        // check.
        if (mProduct.mCoins <= 0 && mProduct.mAppStoreSKU == null) {
            sendPurchaseRequest(true);
        } else {

            Subscriber subscriber = ApplicationClass.getInstance().mSubscriber;
            // With a price of 100 and a balance of 80 this is false.
            boolean sufficientCoins = (subscriber.mBalance.mTotal >= mProduct.mCoins);

            // Only coin-priced items without a SKU are refused for a low balance; an item with a
            // SKU passes through whatever the balance is.
            if (mProduct.mAppStoreSKU == null && !sufficientCoins) {
            	Utils.alert(mContext, "You do not have enough FunGold to buy this item.");
            	
            	ApplicationClass.mShowingAchievement = false;
            }

            else {
                // Swaps the placeholder for the price, so 250 coins gives "FunGold (250)".
                mCoinsButtonTitle = "FunGold (%@)".replaceFirst("%@", Integer.toString(mProduct.mCoins));
                
                // In this branch only gifts send a request straight away.
                if(mIsAGift){
                	sendPurchaseRequest(true);
                	
                }
                
                               
            }
        }
    }


    private void sendPurchaseRequest(boolean inIsAGift) {

        // The dialog is indeterminate and not cancelable, and it stays up until onPostExecute
        // hides it.
        showProgress("In progress...");

        PurchaseOrderThread purchaseOrderThread = new PurchaseOrderThread();
        // The string argument is ignored; doInBackground reads the product, recipient and params
        // from the fields.
        purchaseOrderThread.execute("");

    }


    private void promptToQuit(String msg) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the error with OK finishes this activity.
                finish();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void showProgress(String msg) {

    	mProgressDialog = ProgressDialog.show(mContext, "", msg, true, false);
    }


    private void hideProgressLocal() {
        // The null check covers a call made before any progress dialog was shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }


    /**
     * Sends the purchase request on a background thread, then handles the result on the UI thread.
     */
    private class PurchaseOrderThread extends AsyncTask<String, Integer, XMLTag> {

        /**
         * Created together with the task, so onPostExecute reads the status recorded by this same
         * request.
         */
        RequestFactoryAndroid request = new RequestFactoryAndroid(mProduct.mID);

        @Override
        protected XMLTag doInBackground(String... inParams) {
            // The recipient is null unless confirmGiftPurchase ran first.
            XMLTag serverResponse = request.sendPurchaseGiftRequest(mProduct.mID, mRecipient, mPurchaseParams);

            return serverResponse;
        }


        // This function is invoked by AsyncTask
        @Override
        protected void onPostExecute(XMLTag inTag) {

            hideProgressLocal();

            // A null status ends quietly: there is no alert, and only this activity finishes.
            if (request.getStatus() == null) {
                ApplicationClass.mShowingAchievement =false;
                finish();
            }

            else if (request.getStatus().equals("ok")) {

                Utils.alert(mContext, "The gift has been sent. Thanks!");
                
                Subscriber mSubscriber = ApplicationClass.getInstance().mSubscriber;
                // The price is debited locally only after the server reports "ok"; an item priced
                // at 0 leaves the balance unchanged.
                mSubscriber.mBalance.debit(mProduct.mCoins);

                mParent.setResult(RESULT_OK);
                mParent.finish();
                
                ApplicationClass.mShowingAchievement = false;
                finish();

            } else if (request.getStatus().equals("error")) {
                // The message shown comes from the first error element in the response.
                String msg = inTag.findFirstTagByName("error", false).getAttribute("msg");
                
                ApplicationClass.mShowingAchievement =false;
                promptToQuit(msg);

            } else if (request.getStatus().contains("network")) {
                String msg = "Check your device connection.\n";
                
                ApplicationClass.mShowingAchievement =false;
                promptToQuit(msg);

            } else {
                String msg = "Unknown error occurs.\n";
                
                ApplicationClass.mShowingAchievement =false;
                promptToQuit(msg);

            }
        }
    }


    private void tellServer(boolean inFlag, boolean inDebit) {

    }


    private void attemptInAppPurchase() {

    }


    private void showGiftView() {

        new GiftWindow(mProduct, mRecipient);
    }


    /**
     * Dispatches purchase-flow messages. Transaction and free-purchase messages call tellServer,
     * and the gift choices open a GiftWindow. Cash calls attemptInAppPurchase, and the pack-anyway
     * message reruns privateConfirm as a non-gift.
     */
    public void listenToMessage(int inMessage, Object inSource, Object inObject) {

        switch (inMessage) {

            case MessageIDs.TRANSACTION_STATE_PURCHASED_MSG:
                tellServer(false, false);
                break;

            case MessageIDs.TRANSACTION_STATE_RESTORED_MSG:
                tellServer(false, false);
                break;

            case MessageIDs.CONFIRMED_SEND_AS_GIFT_INSTEAD_MSG:
                showGiftView();
                break;

            case MessageIDs.CONFIRMED_PURCHASE_PACK_ANYWAY_MSG:
                // Goes straight to privateConfirm and skips confirmPurchase's ownership check, so
                // a partly owned pack reaches the balance check.
                privateConfirm(false);
                break;

            case MessageIDs.PURCHASE_WITH_COINS_MSG:
                // Set before tellServer so that listenToResponse later debits the coin price.
                mPayingWithCoins = true;
                tellServer(false, mPayingWithCoins);
                break;

            case MessageIDs.PURCHASE_WITH_CASH_MSG:
                attemptInAppPurchase();
                break;

            case MessageIDs.PURCHASE_AS_GIFT_MSG:
                showGiftView();
                break;

            case MessageIDs.PURCHASE_IS_FREE_MSG:
                tellServer(false, false);
                break;
        }
    }


    public void listenToResponse(int inRequestID, XMLTag inTag) {

        // The debit applies to any request id while paying with coins.
        if (mPayingWithCoins) {
            Subscriber subscriber = ApplicationClass.getInstance().mSubscriber;
            subscriber.mBalance.debit(mProduct.mCoins);
        }

        switch (inRequestID) {
	        // Request id 22 changes nothing beyond the debit above.
	        case 22:
	        {
	        }
	        break;
	
	        case 19:
	        {
	            // Add the purchased product (or every product of a pack) to the inventory.
	            Subscriber subscriber = ApplicationClass.getInstance().mSubscriber;
	            ProductInventory inventory = subscriber.mInventory;
	
	            if(mProduct instanceof ProductPack){
	                ProductPack pack = (ProductPack) mProduct;
	                for(Product p:pack.mProducts){
	                    inventory.addProduct(p);
	                    // Marking each product in the pack as owned makes a later confirmPurchase
	                    // refuse this pack.
	                    p.markAsOwned();
	                }
	                // Returns early so the pack itself is not added to the inventory, only the
	                // products it contains.
	                return;
	            }
	            
	            inventory.addProduct(mProduct);
	            mProduct.markAsOwned();
	        }
	        break;
        }
    }

}
