/*
 * Keeps the current subscriber's photo product list and gives indexed access to it. Constructing
 * an instance loads that list, records the instance as the one getInstance returns, and tracks a
 * page view.
 */
package com.mivanex.funchat.android.windows.photo;

import android.graphics.Bitmap;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.impl.Photo;
import com.mivanex.funchat.android.utils.Analytics;

public class MyPhotoes{

	private static final String TAG = "MyPhotoes";

	public static final int PHOTO_CHOSEN_MSG		= 700;
	public static Bitmap photoPicked;
	public static int photoPickedIndex;
	private Subscriber mUser;
	/**
	 * Static, so each new construction replaces the list that every instance sees.
	 */
	private static ProductInventory mProducts;
	private static MyPhotoes mMyPhotoes;
	
	public MyPhotoes(){
		mUser = ApplicationClass.mSubscriber;
		
		mProducts = (ProductInventory) mUser.mInventory.getProductListByKind("photo");
		// If the inventory has no photo list, a new empty one is made here; it is not put into the
		// inventory.
		if(mProducts == null){
			mProducts = new ProductInventory("photo", "my photoes", "My Uploaded Photoes", null, 100);
		}
		mMyPhotoes = MyPhotoes.this;
		
		Analytics.trackPage(this,null);
	}
	
	public static MyPhotoes getInstance(){
		return mMyPhotoes;
	}
	
	public synchronized void addPhoto(Photo p){
		if(mProducts != null)
			mProducts.addProductToFront(p);
	}
	
	public synchronized ProductInventory getPhotoList(){
		return mProducts;
	}
	
	public Photo getPhoto(int i){
		// Returns null when there is no list or when the index is at or past the final product
		// count; getPhotoImage does the same under the lock.
		if(mProducts != null && i<mProducts.getFinalProductsCount())
			return (Photo)mProducts.getProduct(i);
		return null;
	}
	
	public synchronized Photo getPhotoImage(int i){
		if(mProducts != null && i<mProducts.getFinalProductsCount())
			return (Photo)mProducts.getProduct(i);
		return null;
	}

	public synchronized String getPhotoName(int i) {
		return mProducts.getProduct(i).mName;
	}
}
