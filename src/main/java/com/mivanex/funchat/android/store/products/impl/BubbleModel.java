/*
 * Holds one bubble style: its id, a resource index, optional left and right drawables, and a font
 * color string built from the rgba attribute.
 */
package com.mivanex.funchat.android.store.products.impl;

import android.graphics.drawable.Drawable;

import com.mivanex.funchat.android.utils.xml.XMLTag;

public class BubbleModel
{
	private static final String	TAG	= "BubbleModel";

	public String				mID;
	public int					mResourceID;
	public Drawable				mImageL;
	public Drawable				mImageR;
	public String				mFontColor;

	public BubbleModel(final XMLTag inTag, final int resourceId, final Drawable inLeft, final Drawable inRight)
	{
		mID = inTag.getAttribute("id");
		mResourceID = resourceId;
		
		// RRGGBBAA attribute turned into #AARRGGBB
		String str = inTag.getAttribute("rgba");
		// For example, "ff000080" becomes "#80ff0000"; a value of any other length falls back to
		// the gray default.
		if(str.length() == 8)
			mFontColor = "#" + str.substring(6, 8) + str.substring(0, 6);
		else
			mFontColor = "#ffa9a9a9"; // opaque gray

		mImageL = inLeft;
		mImageR = inRight;
	}
}
