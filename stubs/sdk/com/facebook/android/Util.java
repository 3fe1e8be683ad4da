// Stand-in for the legacy Facebook Android SDK's Util (only parseJson is used).
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** Parses a Graph API answer; an answer carrying "error" throws FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.optString("error"));
		}
		return json;
	}
}
