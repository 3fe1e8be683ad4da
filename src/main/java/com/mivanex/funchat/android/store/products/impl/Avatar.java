/*
 * Avatar product, created for kind "avatar", that adds a flag read from the photorequired
 * attribute.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Avatar extends Product
{
	public static final String	AVATAR_PRODUCT	= "avatar";
	public boolean				mPhotoRequired;

	public Avatar(XMLTag inTag)
	{
		super(inTag);
		mPhotoRequired = inTag.getAttributeBoolean("photorequired");
	}

}
