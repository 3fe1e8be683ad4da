/*
 * Pairs an address with a display name and an image link, and orders or matches recipients by
 * name. The four-argument constructor joins the first and last names with one space and skips any
 * part that is empty or null. compare falls back to the address location when a name is empty.
 */
package com.mivanex.funchat.android.people;

import com.mivanex.funchat.android.addresses.Address;

public class Recipient
{
	public final String				mName;
	public final String				mImageURL;
	public final Address			mAddress;

	public Recipient(final Address inAddress, final String inFirstName,
			final String inLastName, final String inImageURL)
	{
		assert (inAddress != null);
		// For example, first "Ann" with a null last name gives "Ann", and a null first name with
		// "Lee" gives "Lee", with no leading space.
		final StringBuffer fullname = new StringBuffer();
		if ((inFirstName != null) && (inFirstName.length() > 0))
		{
			fullname.append(inFirstName);
		}
		if ((inLastName != null) && (inLastName.length() > 0))
		{
			if (fullname.length() > 0)
			{
				fullname.append(" ");
			}
			fullname.append(inLastName);
		}
		mName = fullname.toString();
		mAddress = inAddress;
		mImageURL = inImageURL;
	}

	public Recipient(final Address inAddress, final String inName,
			final String inImageURL)
	{
		mName = inName;
		mImageURL = inImageURL;
		mAddress = inAddress;
	}

	public int compare(final Recipient rhs)
	{
		String lhsName = mName;
		String rhsName = rhs.mName;
		if (lhsName.length() == 0)
		{
			lhsName = mAddress.getLocation();
		}
		if (rhsName.length() == 0)
		{
			rhsName = rhs.mAddress.getLocation();
		}
		return lhsName.compareTo(rhsName);
	}

	@Override
	public boolean equals(final Object object)
	{
		final Recipient rhs = (Recipient) object;
		if (this == rhs)
		{
			return true;
		}
		return mName.equals(rhs.mName) && mAddress.equals(rhs.mAddress);
	}
}
