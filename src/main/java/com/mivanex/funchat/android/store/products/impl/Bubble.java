/*
 * Bubble product created for kind "bubble"; the constructor does not set mResourceID, so it starts
 * at 0.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Bubble extends Product
{
	public static final String	BUBBLE_PRODUCT	= "bubble";
	public int					mResourceID;

	public Bubble(XMLTag inTag)
	{
		super(inTag);
	}

}
