/*
 * A chat entry that stores only the base fields and, once contacts load, replaces its mName with a
 * matching user name.
 */
package com.mivanex.funchat.android.inbox.impl;

import com.mivanex.funchat.android.inbox.InboxItem;
import com.mivanex.funchat.android.utils.Contacts;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChatInboxItem extends InboxItem
{
	public ChatInboxItem(XMLTag inTag)
	{
		super(inTag);
	}
	
	public ChatInboxItem(DataInputStream inInput) throws IOException
	{
		super(inInput);
	}
	
	public void writeToStream(DataOutputStream inOutput) throws IOException
	{
		super.writeToStream(inOutput);
	}
	
	/**
	 * mName is used as the lookup address; when no contact matches, it stays unchanged. The assert
	 * on mIsPrivate runs only when assertions are enabled.
	 */
	public void contactsLoaded(Contacts inContacts)
	{
		assert(mIsPrivate);
		String name = inContacts.findUserNameByAddress(mName);
		
		if (name != null)
		{
			mName = name;
		}
	}
	
	public void displaySelf(String inParentID, UINavigationController inController)
	{	
	}
	
	public String getType()
	{
		return CHAT_INBOXITEM_TYPE;
	}
	
	public static final String CHAT_INBOXITEM_TYPE = "chat";
}
