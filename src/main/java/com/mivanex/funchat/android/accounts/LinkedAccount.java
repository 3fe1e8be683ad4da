/*
 * Contract for an account linked to a user: type code, ID, address, notification flag,
 * verification state and registration ID.
 */
package com.mivanex.funchat.android.accounts;

import com.mivanex.funchat.android.addresses.Address;

public interface LinkedAccount 
{
	public int getType();
	public String getID();
	public String getDescription();
	public Address getAddress();
	public boolean getNotify();
	public String getRegId();

	public void setNotify(boolean inNotify);
	
	public boolean isVerified();
	public void setVerifiedWithNewAccountID(String inID);
}
