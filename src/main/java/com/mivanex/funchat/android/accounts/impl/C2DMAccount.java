/*
 * A linked account of type 12 that keeps its second constructor argument as a plain string. That
 * string is returned by getRegId, not as an Address, and the description and address are always
 * null.
 */
package com.mivanex.funchat.android.accounts.impl;

import com.mivanex.funchat.android.accounts.LinkedAccount;
import com.mivanex.funchat.android.addresses.Address;

public class C2DMAccount implements LinkedAccount 
{
	private static final String TAG = "C2DMAccount";
	private static final int C2DM_TYPE = 12;
	
	String mID;
	boolean mNotify;
	String mAddress;
	
	boolean mVerified;

	public C2DMAccount(String inID, String inNumber, boolean inNotify, boolean inVerified) 
	{
		mID = inID;
		mNotify = inNotify;
		mVerified = inVerified;
		mAddress = inNumber;
	}

	@Override
	public int getType() {
		return C2DM_TYPE;
	}

	@Override
	public String getID() {
		return mID;
	}
	
	@Override
	public String getDescription() {
		// There is no description, so callers must handle null.
		return null;
	}
	
	@Override
	public Address getAddress() {
		// Returns null; the stored string is reachable only through getRegId.
		return null;
	}
	
	@Override
	public boolean getNotify() {
		return mNotify;
	}
	
	@Override
	public void setNotify(boolean inNotify) {
		mNotify = inNotify;
	}
	
	@Override
	public boolean isVerified() {
		return mVerified;
	}
	
	@Override
	public void setVerifiedWithNewAccountID(String inID) {
		mVerified = true;
		mID = inID;
	}

	@Override
	public String getRegId() 
	{
		return mAddress;
	}
}
