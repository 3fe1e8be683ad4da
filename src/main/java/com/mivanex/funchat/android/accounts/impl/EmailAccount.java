/*
 * An e-mail account of type 3, the code LinkedAccountFactory maps to it. The e-mail string is
 * wrapped in an EmailAddress, which supplies the description and is returned as the address; there
 * is never a registration ID.
 */
package com.mivanex.funchat.android.accounts.impl;

import com.mivanex.funchat.android.accounts.LinkedAccount;
import com.mivanex.funchat.android.addresses.Address;
import com.mivanex.funchat.android.addresses.impl.EmailAddress;

public class EmailAccount implements LinkedAccount 
{
	private static final String TAG = "EmailAccount";
	
	String mID;
	boolean mNotify;
	EmailAddress mAddress;
	
	boolean mVerified;

	public EmailAccount(String inID, String inEmail, boolean inNotify, boolean inVerified) 
	{
		mID = inID;
		mNotify = inNotify;
		mVerified = inVerified;
		mAddress = new EmailAddress(inEmail);
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public String getID() {
		return mID;
	}

	@Override
	public String getDescription() {
		// Delegates to the EmailAddress built in the constructor.
		return mAddress.getDescription();
	}
	
	@Override
	public Address getAddress() {
		return mAddress;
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
		// E-mail accounts carry no registration ID, so this always returns null.
		return null;
	}
}
