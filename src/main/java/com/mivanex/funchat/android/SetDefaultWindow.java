/*
 * Shows one product from the application's current product list, picked by the "item_index" extra,
 * and lets the user make it the subscriber's default bubble. onCreate binds the views, reads the
 * index, takes the list and calls doReloadAction, which sets product and fills the image, name and
 * description; the button then casts product to Bubble, stores it and finishes. onResume closes
 * the window when there is no subscriber and reopens Launch unless the force_close preference is
 * true.
 */
package com.mivanex.funchat.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.windows.BaseWindow;

public class SetDefaultWindow extends BaseWindow {

	private static final String TAG = "SetDefaultWindow";
    private ProductInventory currentProductList;
    private ImageView bubbleImage;
    private TextView  bubleName;
    private TextView  bubleDesc;
    private int  itemIndex;
    private ImageView setDefaultButton;
    private Product product;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.set_default_bubble_window);
		
		mContext = this;

		bubbleImage = (ImageView) mContext.findViewById(R.id.set_default_bubble_window_buble_image);

		bubleName = (TextView) mContext.findViewById(R.id.set_default_bubble_name_text);
		
		bubleDesc = (TextView) mContext.findViewById(R.id.set_default_bubble_desc_text);

		Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        

        if (bundle != null) {
        	
        	// Without this key the index is -1; without any extras it keeps the int default 0.
        	itemIndex = bundle.getInt("item_index", -1);
        	
	    }
        
        currentProductList = (ProductInventory) ApplicationClass.getCurProductList();
        
        // This call is what assigns product, and the click handler below does nothing while
        // product is null.
        doReloadAction();
        
        setDefaultButton = (ImageView) mContext.findViewById(R.id.set_default_bubble_setdefault_button);
        
        setDefaultButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				if (product != null)
				{
					ApplicationClass.getInstance();
					// The cast expects the list to hold Bubble products; any other Product type
					// throws ClassCastException here.
					ApplicationClass.mSubscriber.setDefaultBubble((Bubble)product);
					
					Toast.makeText(mContext, "Bubble set as default", Toast.LENGTH_LONG).show();
					finish();
				}
			}});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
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
	
	@Override
	protected void doReloadAction()
    {
		// show the selected product's image, name and description
		
		if (currentProductList != null && !currentProductList.isProductInventory())
		{
			// product stays null when the list is null or isProductInventory() is true, so the
			// button then does nothing.
			product = currentProductList.getProduct(itemIndex);
			// The bitmap is fetched on the calling thread before it is set on the view.
			BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(product.mImageURL);
			Bitmap productImage = bitMapFromUrl.getBitmap();
			bubbleImage.setImageBitmap(productImage);
			bubleName.setText(product.mName);
			bubleDesc.setText(product.mDescription);
		}
		
    }


}
