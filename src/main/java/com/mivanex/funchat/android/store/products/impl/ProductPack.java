/*
 * Builds a bundle product: the base Product reads the tag, then each child product tag's id is
 * resolved against the supplied catalogue, and the results are kept in tag order.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;
import java.util.Hashtable;

public class ProductPack extends Product
{
  public final ArrayList<Product> mProducts;

  public static final String PRODUCTPACK_PRODUCT = "pack";

  public ProductPack(XMLTag inTag, Hashtable inCatalogue)
  {
    super(inTag);

    ArrayList<XMLTag> tags = inTag.getTagsByName("product", false);
    mProducts = new ArrayList<Product>(tags.size());

    for (XMLTag tag : tags)
    {
      String productID = tag.getAttribute("id");
      // Products named in the pack must already be in the catalogue; a missing id yields null,
      // which only the assert looks for.
      Product product = (Product) inCatalogue.get(productID);
      assert product != null;
      mProducts.add(product);
    }
  }
}
