/*
 * Photo effect product created for kind "photofx", with nothing beyond the fields Product reads
 * from XML.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class PhotoFX extends Product
{
	public static final String	PHOTOFX_PRODUCT	= "photofx";

	public PhotoFX(XMLTag inTag)
	{
		super(inTag);
	}

}
