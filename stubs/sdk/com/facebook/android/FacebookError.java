// Stand-in for the legacy Facebook Android SDK's FacebookError (an error answered by Facebook).
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
