/*
 * A product that keeps the tag's url attribute as its video address, besides what the base Product
 * reads from the tag.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Video extends Product
{
  public final String mVideoURL;

  public static final String VIDEO_PRODUCT = "video";

  public Video(XMLTag inTag)
  {
    super(inTag);

    mVideoURL = inTag.getAttribute("url");
  }
}
