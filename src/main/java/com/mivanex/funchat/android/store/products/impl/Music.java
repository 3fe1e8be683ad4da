/*
 * Music product, created for kind "music", that adds a URL read from the url attribute.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Music extends Product
{
	public static final String	MUSIC_PRODUCT	= "music";
	public String				mMusicURL;

	public Music(XMLTag inTag)
	{
		super(inTag);
		mMusicURL = inTag.getAttribute("url");
	}

}
