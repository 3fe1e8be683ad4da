/*
 * A category entry with only the shared base fields, built from XML or a stream and tagged catg so
 * the factory can rebuild it; displaySelf does nothing.
 */
package com.mivanex.funchat.android.inbox.impl;

import com.mivanex.funchat.android.inbox.InboxItem;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.IOException;

public class CategoryInboxItem extends InboxItem
{
	public CategoryInboxItem(XMLTag inTag)
	{
		super(inTag);
	}
	
	public CategoryInboxItem(DataInputStream inInput) throws IOException
	{
		super(inInput);
	}
	
	public void displaySelf(String inParentID, UINavigationController inController)
	{
	}
	
	public String getType()
	{
		return CATEGORY_INBOXITEM_TYPE;
	}
	
	public static final String CATEGORY_INBOXITEM_TYPE = "catg";
}
