/*
 * Audio product, created for kind "audio", that adds a URL read from the url attribute and exposed
 * through getAudioUrl.
 */
package com.mivanex.funchat.android.store.products.impl;

import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Audio extends Product {
	public static final String AUDIO_PRODUCT = "audio";
	private String mAudioURL;

	public Audio(XMLTag inTag) {
		super(inTag);
		mAudioURL = inTag.getAttribute("url");
	}

	public String getAudioUrl() {
		return mAudioURL;
	}
}
