/*
 * Ordered list of products with kind, name, description and image metadata, used on its own or as
 * the base of ProductInventory. The add methods skip a product that is already present, membership
 * checks use Product equality through indexOf, and lookups by ID compare mID strings.
 */
package com.mivanex.funchat.android.store.products;

import com.mivanex.funchat.android.P2W;

import java.util.ArrayList;

public class ProductList
{
	private static final String	TAG			= "ProductList";

	public String				mKind;
	public String				mName;
	public String				mDescription;
	public String				mImageURL;
	public ArrayList<Product>	mProducts;
	public boolean				mEmptyable;
	
	public ProductList(String inKind, String inName, String inDescription, String inImageURL, int inCapacity, boolean inEmptyable)
	{
		mKind = inKind;
		mName = inName;
		mDescription = inDescription;
		mImageURL = inImageURL;
		mProducts = new ArrayList<Product>(inCapacity);
		mEmptyable = inEmptyable;
	}
	
	public int size()
	{
		return mProducts.size();
	}

	/**
	 * Returns null instead of throwing for an index out of range, such as -1 or size().
	 */
	public Product getProduct(final int inIndex)
	{
		Product product = null;

		try
		{
			product = mProducts.get(inIndex);
		}
		catch (IndexOutOfBoundsException ex)
		{
		}

		return product;
	}

	public void addProduct(final Product inProduct)
	{
		// Adding the same product twice leaves a single entry.
		if (mProducts.indexOf(inProduct) == -1)
			mProducts.add(inProduct);
	}

	public void addProductToFront(final Product inProduct)
	{
		if (mProducts.indexOf(inProduct) == -1)
			mProducts.add(0, inProduct);
	}

	public void removeProduct(final Product inProduct)
	{
		// The assert runs only when assertions are enabled; removing an absent product leaves the
		// list unchanged.
		assert mProducts.indexOf(inProduct) != -1;
		mProducts.remove(inProduct);
	}

	public void removeAll()
	{
		mProducts.clear();
	}

	public boolean contains(final Product inProduct)
	{
		return mProducts.indexOf(inProduct) != -1;
	}

	public Product findProductByID(final String inID)
	{
		for(Product product : mProducts)
		{
			// Null entries are skipped and the first product whose mID matches is returned; a
			// non-null entry with a null mID would throw here.
			if(product!=null && product.mID.equals(inID))
				return product;
		}

		return null;
	}

	public boolean isProductInventory()
	{
		// A product list with no products is a collection of products lists (product inventory)
		return mProducts.size() == 0;
	}

	/**
	 * Same search as findProductByID, but ProductInventory does not override this method, so it
	 * only ever looks at direct products.
	 */
	public Product findAProductByID(final String inID)
	{
		for(Product product : mProducts)
		{
			if(product!=null && product.mID.equals(inID))
				return product;
		}

		return null;
	}

	public void markAllAsOwned()
	{
		for(Product product : mProducts)
		{
			// Checked for each product: while P2W.inUse() returns true, nothing is marked.
			if (!P2W.inUse())
				product.markAsOwned();
		}
	}
}
