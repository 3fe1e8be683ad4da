/*
 * A phone-number Address storing a stripped copy for encoding, comparison and validation, and a
 * formatted copy for display; the constructor computes both once with the shared
 * PhoneNumberFormatter.
 */
package com.mivanex.funchat.android.addresses.impl;

import com.mivanex.funchat.android.addresses.Address;

public class PhoneNumber implements Address {

	public static final int PHONE_TYPE = 4;
	
	private String mStripped;
	private String mFormatted;
	
	public PhoneNumber(String inNumber) {
		PhoneNumberFormatter formatter = PhoneNumberFormatter.getInstance();
		mStripped = formatter.strip(inNumber);
		// Uses the device-locale patterns; stripping again inside format leaves this input
		// unchanged.
		mFormatted = formatter.format(mStripped);
	}
	
	@Override
	public int getType() {
		return PHONE_TYPE;
	}

	@Override
	public String getDescription() {
		return "Phone Number";
	}

	@Override
	public String getLocation() {
		return mFormatted;
	}

	@Override
	public String getLocationUnformatted() {
		return mStripped;
	}

	@Override
	public boolean isValid() {
		PhoneNumberFormatter formatter = PhoneNumberFormatter.getInstance();
		return formatter.isValidPhoneNumber(mStripped);
	}

	@Override
	public boolean isEqual(Address object) {
		PhoneNumber rhs = (PhoneNumber)object;
		// Compares stripped forms, so "555-1234" equals "(555) 1234"; a non-PhoneNumber argument
		// throws ClassCastException.
		return mStripped.equals(rhs.getLocationUnformatted());
	}

}
