/*
 * Builds LinkedAccount objects from XML tags through one shared instance. It picks the
 * implementation by the tag's numeric type attribute, and the location attribute becomes the
 * account's address string.
 */
package com.mivanex.funchat.android.accounts;

import com.mivanex.funchat.android.accounts.impl.EmailAccount;
import com.mivanex.funchat.android.accounts.impl.PhoneAccount;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class LinkedAccountFactory 
{
	private static final String TAG = "LinkedAccountFactory";

	public static LinkedAccountFactory mgInstance = new LinkedAccountFactory();
	
	public static LinkedAccountFactory getInstance() {
		return mgInstance;
	}

	// Create a LinkedAccount from an XML tag
	public LinkedAccount createFromXML(XMLTag inTag) 
	{
		LinkedAccount account = null;
		
		// A non-numeric type attribute throws NumberFormatException.
		int type = Integer.parseInt(inTag.getAttribute("type"));
		
		String aid = inTag.getAttribute("id");
		String location = inTag.getAttribute("location");

		// Boolean.parseBoolean gives true only for "true" in any case; any other value gives
		// false.
		boolean verified = Boolean.parseBoolean(inTag.getAttribute("verified"));
		boolean notify = Boolean.parseBoolean(inTag.getAttribute("notify"));
				
		// 4: phone number, 3: e-mail
		if (type == 4) {
			account = new PhoneAccount(aid, location, notify, verified);
		} else if (type == 3) {
			account = new EmailAccount(aid, location, notify, verified);
		}
		
		return account;
	}
}
