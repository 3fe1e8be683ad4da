/*
 * Photo product with metadata, an HD image and a review state. It is built either from XML, where
 * the state comes from the state attribute, or from explicit values, where it starts owned and has
 * no name, description, metadata or price.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Photo extends Product
{
	public static final int	PHOTO_APPROVED	= 0;
	public static final int	PHOTO_PENDING	= 1;
	public static final int	PHOTO_REJECTED	= 2;

	public static final String	PHOTO_PRODUCT	= "photo";
	public final String		mImageMeta;
	public final String		mImageHD;
	public int				mState;

	public Photo(String inID, String inImage, final String inImageHD, final String inImageURL, int state) {
		// The price is 0 and the photo is not gift-only; mImageURL below is a field inherited from
		// Attachment.
		super(inID, inImage, Photo.PHOTO_PRODUCT, null, null, 0, false);
		mImageMeta = null;
		mImageHD = inImageHD;
		mOwned = true;
		mState = state;
		mImageURL = inImageURL;
	}

	public Photo(XMLTag inTag) {
		super(inTag);
		mImageMeta = inTag.getAttribute("meta");
		mImageHD = inTag.getAttribute("imagehd");
		mState = inTag.getAttributeInt("state");
	}

}
