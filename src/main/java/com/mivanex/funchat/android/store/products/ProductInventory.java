/*
 * A two-level container: besides the direct products inherited from ProductList, an inventory
 * holds child ProductLists. Its overrides route, search, count and mark ownership across both
 * levels. A product added to an inventory goes to the first child list of the same kind, otherwise
 * into the inventory's own list. size reports the number of child lists, while
 * getFinalProductsCount reports the number of direct products.
 */
package com.mivanex.funchat.android.store.products;

import java.util.ArrayList;

public class ProductInventory extends ProductList
{
	private static final String		TAG					= "ProductInventory";

	/**
	 * Child lists, kept in the order addProductList was called.
	 */
	public final ArrayList<ProductList>	mProductsLists;

	public ProductInventory(String inKind, String inName, String inDescription, String inImageURL, int inCapacity)
	{
		super(inKind, inName, inDescription, inImageURL, 0, false);
		mProductsLists = new ArrayList<ProductList>(inCapacity);
	}

	@Override
	public int size()
	{
		// Counts child lists, not products: an inventory that holds only direct products reports
		// 0.
		return mProductsLists.size();
	}

	public int getFinalProductsCount()
	{
		return super.size();
	}

	/**
	 * Sums product counts over the child lists, recursing into children that have child lists of
	 * their own; this inventory's direct products are not included. Each child is cast to
	 * ProductInventory, so every child must be of that type.
	 */
	public int countProducts()
	{
		ProductInventory productList;
		int total = 0;

		for(int i=0; i<mProductsLists.size(); i++)
		{
			productList = (ProductInventory) mProductsLists.get(i);
			if(productList.isProductInventory())
				total += productList.countProducts();
			else
				total += productList.getFinalProductsCount();
		}

		return total;
	}

	@Override
	public boolean isProductInventory()
	{
		// True only when there is at least one child list, unlike the base rule, which tests for
		// having no products.
		return mProductsLists.size() > 0;
	}

	@Override
	public void addProduct(Product inProduct)
	{
		// Matching is by kind string and the first match wins; for example, with child lists
		// "avatar" and "photo", an avatar product goes to the front of the "avatar" list.
		for(ProductList products : mProductsLists)
			if(products.mKind.equals(inProduct.mKind))
			{
				products.addProductToFront(inProduct);
				return;
			}

		// Kept directly only when no child list matches and the product is not already present.
		if ( ! mProducts.contains(inProduct) )
			mProducts.add(inProduct);
	}

	public void addProductList(ProductList inProductList)
	{
		mProductsLists.add(inProductList);
	}

	public ProductList getProductListByKind(String inKind)
	{
		ProductList list = null;
		// Returns the first child list with that kind, or null if none matches.
		for(ProductList productList : mProductsLists)
			if(productList.mKind.equals(inKind))
			{
				list = productList;
				break;
			}

		return list;
	}

	public ProductList getProductListByIndex(int index) {
		// ArrayList.get throws IndexOutOfBoundsException for an index outside 0 to size()-1.
		return mProductsLists.get(index);
	}

	@Override
	public boolean contains(Product inProduct)
	{
		// Looks in the direct products first, then asks each child list; for inventory children
		// that call runs this same override, so the search covers every level.
		boolean found = mProducts.contains(inProduct);

		for(ProductList productList : mProductsLists)
		{
			if(productList.contains(inProduct))
			{
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Find a product by ID. If a product is a list of products, then
	 * scan that list for the product ID.
	 */
	@Override
	public Product findProductByID(String inID)
	{
		ProductInventory productList;
		// Direct products are searched first and a match there returns at once.
		Product product = findAProductByID(inID);
		if(product != null)
			return product;

		// iterate over the list of list of products
		for(int i=0; i<mProductsLists.size(); i++)
		{
			productList = (ProductInventory) mProductsLists.get(i);
			// A child with no child lists of its own has only its direct products searched; a
			// child with child lists is searched recursively. If nothing matches, null is
			// returned.
			if(productList.size()==0)
			{
				// find the product in the product list by tag id
				productList = (ProductInventory) mProductsLists.get(i);
				product = productList.findAProductByID(inID);
				if(product != null) {
					break;
				}
			}
			else if(productList.size() > 0)
			{
				product = productList.findProductByID(inID);
				if(product != null) {
					break;
				}
			}
		}
		return product;
	}

	@Override
	public void markAllAsOwned()
	{
		// Marks only products in the child lists: a child without children marks its direct
		// products, and a child with children recurses. This inventory's own direct products are
		// left unchanged here.
		for(ProductList products : mProductsLists)
		{
			ProductInventory productList = (ProductInventory) products;
			if(productList.size()==0) {
				productList.markAsOwned();
			} else if (productList.size() > 0) {
				productList.markAllAsOwned();
			}
		}
	}

	/**
	 * Marks this inventory's direct products through ProductList.markAllAsOwned, so the same
	 * P2W.inUse() check applies.
	 */
	public void markAsOwned() {

		// Marks the products held directly by this inventory
		if(mProducts.size() > 0)
			super.markAllAsOwned();
	}
}
