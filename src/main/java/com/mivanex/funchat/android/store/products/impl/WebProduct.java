/*
 * A product that keeps the tag's url attribute as its web page address, besides what the base
 * Product reads from the tag.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class WebProduct extends Product
{
  public final String mWebURL;

  public static final String WEBSITE_PRODUCT = "web";

  public WebProduct(XMLTag inTag)
  {
    super(inTag);

    mWebURL = inTag.getAttribute("url");
  }
}
