/*
 * Animated product read from XML. On top of the base fields it keeps a sprite URL and an audio
 * URL, column and row counts, a frame rate, and the integer values of the endanim and endaudio
 * attributes.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Animation extends Product
{
	public static final String	ANIMATION_PRODUCT	= "anim";
	public String				mSpriteURL;
	public String				mAudioURL;
	public int					mCols;
	public int					mRows;
	public float				mFPS;
	public int					mEndAnimMethod;
	public int					mEndAudioMethod;

	public Animation(XMLTag inTag)
	{
		super(inTag);
		mSpriteURL = inTag.getAttribute("sprite");
		mAudioURL = inTag.getAttribute("audio");
		mCols = inTag.getAttributeInt("cols");
		mRows = inTag.getAttributeInt("rows");
		mFPS = inTag.getAttributeFloat("fps");
		mEndAnimMethod = inTag.getAttributeInt("endanim");
		mEndAudioMethod = inTag.getAttributeInt("endaudio");
	}

}
