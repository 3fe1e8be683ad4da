package com.mivanex.funchat.android;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a quick-action bar: its icon and what a tap on it does.
 */
public class ActionItem {
	private Drawable mIcon;
	private View.OnClickListener mListener;

	public void setIcon(Drawable inIcon) {
		mIcon = inIcon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setOnClickListener(View.OnClickListener inListener) {
		mListener = inListener;
	}

	public View.OnClickListener getOnClickListener() {
		return mListener;
	}
}
