/*
 * A product that keeps the tag's url attribute as its voice clip address, besides what the base
 * Product reads from the tag.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class VoiceFX extends Product
{
  public final String mVoiceURL;

  public static final String VOICEFX_PRODUCT = "voicefx";

  public VoiceFX(XMLTag inTag)
  {
    super(inTag);

    mVoiceURL = inTag.getAttribute("url");
  }
}
