/*
 * An email Address kept exactly as given, so the display and encoded forms are the same string;
 * each validity check builds a new EmailAddressValidator.
 */
package com.mivanex.funchat.android.addresses.impl;

import com.mivanex.funchat.android.addresses.Address;

public class EmailAddress implements Address {

	public static final int EMAIL_TYPE = 3;
	
	private String mLocation;
	
	public EmailAddress(String inLocation) {
		mLocation = inLocation;
	}
	
	@Override
	public int getType() {
		return EMAIL_TYPE;
	}

	@Override
	public String getDescription() {
		return "Email Address";
	}

	@Override
	public String getLocation() {
		return mLocation;
	}

	@Override
	public String getLocationUnformatted() {
		return mLocation;
	}

	@Override
	public boolean isValid() {
		return isValidEmail(mLocation);
	}
	
	@Override
	public boolean isEqual(Address inObject) {
		// A non-EmailAddress argument throws ClassCastException; the match is case-sensitive.
		EmailAddress rhs = (EmailAddress)inObject;
		return mLocation.equals(rhs.getLocation());
	}

	public String getNamePart() {
		int i = mLocation.indexOf('@');
		return mLocation.substring(0,i);
	}
	
	public String getHostPart(boolean inIncludeAmpersand) {
		int i = mLocation.indexOf('@');
		if (!inIncludeAmpersand) {
			i = i+1;
		}
		return mLocation.substring(i);
	}
	
	public static boolean isValidEmail(String inCandidate) {
		EmailAddressValidator emailAddressValidator = new EmailAddressValidator();
		return emailAddressValidator.validate(inCandidate);
	}
}
