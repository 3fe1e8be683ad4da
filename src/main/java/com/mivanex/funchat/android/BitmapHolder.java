/*
 * Process-wide cache of decoded bitmaps keyed by file name, holding up to 100 entries in one
 * lazily created shared instance.
 */
package com.mivanex.funchat.android;

import android.graphics.Bitmap;

import java.util.Enumeration;
import java.util.Hashtable;

public class BitmapHolder {
	private static final String TAG = "BitmapHolder";
    private Hashtable<String, Bitmap> mBitmapTable;
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile BitmapHolder uniqueInstance;
    private static final int MAX_BITMAPS = 100;
    private BitmapHolder() {
    	mBitmapTable = new Hashtable<String, Bitmap>();
    }
    
    public static BitmapHolder getInstance() {
       if (uniqueInstance == null) {
           synchronized (BitmapHolder.class) {
	           if (uniqueInstance == null) {
	               uniqueInstance = new BitmapHolder();
	           }
           }
       }
       return uniqueInstance;
    }
    
    public void add(String filename, Bitmap bitmap){
    	// At capacity one entry is dropped before inserting: whichever key the Hashtable
    	// enumeration yields first, not necessarily the oldest.
    	if(mBitmapTable.size() >= MAX_BITMAPS){
    		Enumeration<String> keys = mBitmapTable.keys();
    		String key = keys.nextElement();
    		Bitmap b = mBitmapTable.get(key);
    		mBitmapTable.remove(key);
    	}
    	if(filename != null && bitmap != null){
    		mBitmapTable.put(filename, bitmap);
    	}
    }
    
    public Bitmap get(String filename){
    	Bitmap bitmap = mBitmapTable.get(filename);
    	return bitmap;
    }
    
    public void flush(){
    	// After a flush every get misses, so BitmapFromUrl downloads again.
    	mBitmapTable.clear();
    }
}
