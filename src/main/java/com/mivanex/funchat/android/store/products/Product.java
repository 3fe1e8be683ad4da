/*
 * Abstract base for store items that double as message attachments. Each product carries a kind,
 * name, description, coin price, optional store SKU, image and gift-only flag, plus an owned flag
 * that subclasses and product lists change through markAsOwned and markAsDisowned. A product is
 * built either from explicit values or from an XML product tag.
 */
package com.mivanex.funchat.android.store.products;

import com.mivanex.funchat.android.messages.Attachment;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public abstract class Product extends Attachment {
	private static final String		TAG					= "Product";

	public final String				mKind;
	public final String				mName;
	public String					mDescription;
	public String					mAppStoreSKU;
	public final int				mCoins;
	protected boolean				mOwned;
	public String					mImage;
	public boolean					mGiftOnly;

	/**
	 * Builds a product from explicit values and hands kind, name, description and image to the
	 * Attachment constructor as well; mAppStoreSKU stays null and mOwned false.
	 */
	public Product(String inID, String inImage, String inKind, String inName, String inDescription, int inCoins, boolean inGiftOnly)
	{
		super(inID, inKind, inName, inDescription, inImage);
		mKind = inKind;
		mName = inName;
		mDescription = inDescription;
		mImage = inImage;
		mCoins = inCoins;
		mGiftOnly = inGiftOnly;
	}

	/** Full product info **/
	public Product(XMLTag inTag)
	{
		// Only the kind, name, desc, sku and coins attributes are read here, so mImage and
		// mGiftOnly keep their defaults of null and false unless a subclass sets them.
		super(inTag);
		mKind = inTag.getAttribute("kind");
		mName = inTag.getAttribute("name");
		mDescription = inTag.getAttribute("desc");
		mAppStoreSKU = inTag.getAttribute("sku");
		mCoins = inTag.getAttributeInt("coins");
		mOwned = false;

		// SKU can never be empty
		if(mAppStoreSKU != null && mAppStoreSKU.length() == 0)
			mAppStoreSKU = null;
	}

	public boolean isOwned()
	{
		return mOwned;
	}

	public void markAsOwned()
	{
		mOwned = true;
	}

	public void markAsDisowned()
	{
		mOwned = false;
	}
}
