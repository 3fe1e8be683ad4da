/*
 * Coin product that cannot be owned: isOwned always returns false and both marking methods do
 * nothing, so marking a whole list leaves coins unaffected.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Coins extends Product
{
	public static final String	COIN_PRODUCT	= "coin";

	public Coins(XMLTag inTag)
	{
		super(inTag);
		mOwned = false;
	}

	@Override
	public boolean isOwned()
	{
		return false;
	}

	@Override
	public void markAsOwned()
	{
		// Coins are never owned
	}

	@Override
	public void markAsDisowned()
	{
	}
}
