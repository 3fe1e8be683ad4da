/*
 * Builds a query string or form body from name=value pairs, with URL encoding as UTF-8 for string
 * values. The first pair gets a "/?" prefix only when the buffer already holds a base, and later
 * pairs are joined with "&". For example, a new URL() with addString("sid", "a b") then
 * addInt("utc", 5) gives "sid=a+b&utc=5".
 */
package com.mivanex.funchat.android.utils.network;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URL {

private StringBuffer mBuffer;
private boolean mHasArgs;

/**
 * Returns null if the UTF-8 charset is reported as unsupported; decode below does the same.
 */
public static String encode(String inValue) {

	String s = null;
	
	try {
		s = URLEncoder.encode(inValue, "UTF-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	
	return(s);

}

public static String decode(String inValue) {

	String s = null;

	try {
		s = URLDecoder.decode(inValue, "UTF-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	
	return(s);

}

public URL() {

	mBuffer = new StringBuffer(1000);

	mHasArgs = false;

}

public URL(String inBase, String inArgs) {

	mBuffer = new StringBuffer(1000);

	// Supplying inArgs counts as already having arguments, so the next add uses "&" instead of
	// "/?".
	mHasArgs = inArgs != null;
	
	if (inBase != null) {
		mBuffer.append(inBase);
	}
	
	if (inArgs != null) {
		mBuffer.append(inArgs);
	}

	return;

}

/**
 * A null value becomes "", which gives "name=". Names are appended without encoding, and only the
 * value is encoded when doEncode is set.
 */
public void add(String inName, String inValue, boolean doEncode) {

	if (inValue == null) {
		inValue = "";
	}

    if (doEncode)
        inValue = encode(inValue);

	if (!mHasArgs) {
		if (mBuffer.length() > 0) {
			mBuffer.append("/?");
		}
		mHasArgs = true;
	} else {
		mBuffer.append("&");
	}
	
	mBuffer.append(inName);
	mBuffer.append("=");
	mBuffer.append(inValue);

}

public void addInt(String inName, int inValue) {

	String intString = Integer.toString(inValue);

	add(inName, intString, false);

	return;

}

/**
 * Booleans go out as "1" or "0".
 */
public void addBoolean(String inName, boolean inValue) {

    String boolString = inValue ? "1" : "0";

    add(inName, boolString, false);

    return;

}

public void addString(String inName, String inValue) {

    add(inName, inValue, true);

    return;

}

/**
 * Same logic as add, so both methods must keep the same separator rules.
 */
public void addString(String inName, String inValue, boolean doEncode) {

	if (inValue == null) {
		inValue = "";
	}

	if (doEncode)
		inValue = encode(inValue);

	if (!mHasArgs) {
		if (mBuffer.length() > 0) {
			mBuffer.append("/?");
		}
		mHasArgs = true;
	} else {
		mBuffer.append("&");
	}

	mBuffer.append(inName);
	mBuffer.append("=");
	mBuffer.append(inValue);

	return;

}

@Override
public String toString() {
	return mBuffer.toString();
}

}
