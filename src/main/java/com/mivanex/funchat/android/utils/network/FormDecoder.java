package com.mivanex.funchat.android.utils.network;

import java.util.Hashtable;

/**
 * Reads a form such as "message=playsound&path=a%2Fb.mp3", the inverse of URL: fields are split
 * at "&", names at the first "=", and values are URL-decoded.
 */
public class FormDecoder {

	private Hashtable<String, String> mValues = new Hashtable<String, String>();

	public static FormDecoder decoderWithString(String inForm) {
		FormDecoder decoder = new FormDecoder();
		for (String field : inForm.split("&")) {
			int equals = field.indexOf('=');
			if (equals >= 0) {
				decoder.mValues.put(field.substring(0, equals), URL.decode(field.substring(equals + 1)));
			}
		}
		return decoder;
	}

	/**
	 * Returns null for a name that the form does not hold.
	 */
	public String getValue(String inName) {
		return mValues.get(inName);
	}
}
