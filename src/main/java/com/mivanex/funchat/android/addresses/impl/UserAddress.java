/*
 * An app user Address that is always valid, shows a fixed label, and is encoded and compared by
 * its raw user ID.
 */
package com.mivanex.funchat.android.addresses.impl;

import com.mivanex.funchat.android.addresses.Address;

public class UserAddress implements Address {

	public static final int USER_ADDRESS_TYPE = 1;
	
	private String mUserID;
	
	public UserAddress(String inID) {
		this.mUserID = inID;
	}
	
	@Override
	public int getType() {
		return USER_ADDRESS_TYPE;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getLocation() {
		return "FunChat User!";
	}

	@Override
	public String getLocationUnformatted() {
		return mUserID;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isEqual(Address object) {
		// Any other Address class is not equal.
		if (!(object instanceof UserAddress)) {
			return false;
		}
		// The instanceof test above also returns false for null, so this cast cannot fail.
		UserAddress rhs = (UserAddress)object;
		return mUserID.equals(rhs.getLocationUnformatted());
	}

}
