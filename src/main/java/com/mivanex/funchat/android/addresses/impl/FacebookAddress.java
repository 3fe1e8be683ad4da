/*
 * A Facebook account Address that is always valid, shows a fixed label instead of its ID, and
 * encodes and compares the raw ID.
 */
package com.mivanex.funchat.android.addresses.impl;

import com.mivanex.funchat.android.addresses.Address;

public class FacebookAddress implements Address {

	public static final int FACEBOOK_ADDRESS_TYPE = 5;
	
	private String mID;
	
	public FacebookAddress(String inID) {
		this.mID = inID;
	}
	
	@Override
	public int getType() {
		return FACEBOOK_ADDRESS_TYPE;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getLocation() {
		// A fixed label for display; the ID itself is only reachable through
		// getLocationUnformatted.
		return "Facebook User";
	}

	@Override
	public String getLocationUnformatted() {
		return mID;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isEqual(Address object) {
		// A non-FacebookAddress argument throws ClassCastException.
		FacebookAddress rhs = (FacebookAddress)object;
		return mID.equals(rhs.getLocationUnformatted());
	}

}
