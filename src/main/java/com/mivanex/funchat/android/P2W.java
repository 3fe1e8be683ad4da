package com.mivanex.funchat.android;

import com.mivanex.funchat.android.utils.Utils;

/**
 * Switches of the play-to-win build, whose chat and game windows are the P2W ones.
 */
public class P2W {

	public static boolean inUse() {
		return true;
	}

	public static boolean usingStaticServer() {
		return false;
	}

	public static boolean useTestBubbles() {
		return false;
	}

	public static boolean showFullXmlResponse() {
		return false;
	}

	public static boolean okToPlayAnyUrl() {
		return false;
	}

	/**
	 * An absolute URL is kept as it is; a relative path gets the "imageserver" property in front.
	 * A null path gives null.
	 */
	public static String getMediaServer(String inPath) {
		if (inPath == null || inPath.contains("://")) {
			return inPath;
		}
		return Utils.getString("imageserver") + inPath;
	}
}
