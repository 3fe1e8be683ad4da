/*
 * Offer product, created for kind "offer", whose final mWebURL comes from the url attribute.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Offer extends Product
{
	public static final String	OFFER_PRODUCT	= "offer";
	public final String			mWebURL;

	public Offer(XMLTag inTag)
	{
		super(inTag);
		mWebURL = inTag.getAttribute("url");
	}

}
