/*
 * Provides an abstract Activity base for window screens. It holds parallel lists of names,
 * descriptions, image strings, bitmaps and busy flags for a list view, and offers helpers for a
 * blocking progress dialog and a quit confirmation. Subclasses must supply doReloadAction.
 */
package com.mivanex.funchat.android.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.mivanex.funchat.android.R;
import com.mivanex.funchat.android.utils.WindowsAdapter;

import java.util.ArrayList;

public abstract class BaseWindow extends Activity {
	
	/**
	 * Static, so one adapter is shared by every window instance.
	 */
	protected static WindowsAdapter mAdapter;
	protected BaseWindow mContext;
	public ProgressDialog mProgressDialog;
	protected ListView mList;
	
	private ArrayList<String> mNames;
	private ArrayList<String> mDesc;
	
	private ArrayList<String> mImages;
	private ArrayList<Bitmap> mBitmapAdapterList;
	private ArrayList<Boolean> mThreadBusyList;
	
	public static final String WINDOW_FULL_SCREEN = "full_screen";
	
	public BaseWindow(){
	}
	
	public ArrayList<Bitmap> getBitmapAdapterList() {
		return mBitmapAdapterList;
	}

	/**
	 * The setters are synchronized on the window and the getters are not. Each setter stores the
	 * caller's list itself, not a copy.
	 */
	public synchronized void setBitmapAdapterList(
			ArrayList<Bitmap> bitmapAdapterList) {
		mBitmapAdapterList = bitmapAdapterList;
	}

	public ArrayList<Boolean> getThreadBusyList() {
		return mThreadBusyList;
	}

	public synchronized void setThreadBusyList(
			ArrayList<Boolean> threadBusyList) {
		mThreadBusyList = threadBusyList;
	}

	public ArrayList<String> getDescriptions() {
		return mDesc;
	}

	public synchronized void setDescriptions(ArrayList<String> desc) {
		mDesc = desc;
	}
	
	public ArrayList<String> getImages() {
		return mImages;
	}

	public synchronized void setImages(ArrayList<String> images) {
		mImages = images;
	}

	public ArrayList<String> getNames() {
		return mNames;
	}

	public synchronized void setNames(ArrayList<String> names) {
		mNames = names;
	}

	
	protected void showProgress(String message) {
		// The dialog is indeterminate and cannot be cancelled, so the user cannot dismiss it; only
		// hideProgress closes it.
		mProgressDialog = ProgressDialog.show(this, "", message, true,false);
		
	}
	
	protected void hideProgress() {
		// The field is not cleared after dismissing, and calling this before any showProgress does
		// nothing.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	protected abstract void doReloadAction();
	
	protected void promptToQuit() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("FunChat");
		alertDialogBuilder.setMessage("Do you want to quit?");
		alertDialogBuilder
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// "Yes" finishes this activity; "No" only cancels the dialog and leaves the
				// activity running.
				finish();
			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
