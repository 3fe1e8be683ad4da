/*
 * A gift entry that adds the sender's name and user ID, a prompt and a second description to the
 * base fields, taken from XML attributes or a stream. AudioGiftInboxItem builds on this class, so
 * these four fields sit between the base fields and any subclass data.
 */
package com.mivanex.funchat.android.inbox.impl;

import com.mivanex.funchat.android.inbox.InboxItem;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GiftInboxItem extends InboxItem
{
	public GiftInboxItem(XMLTag inTag)
	{
		super(inTag);
		mSenderName = inTag.getAttribute("sendername");
		mSenderUserID = inTag.getAttribute("senderid");
		mPrompt = inTag.getAttribute("prompt");
		// desc2 is read separately from the base desc attribute, which goes into mDescription.
		mGiftDescription = inTag.getAttribute("desc2");
	}
	
	public GiftInboxItem(DataInputStream inInput) throws IOException
	{
		super(inInput);
		mSenderName = inInput.readUTF();
		mSenderUserID = inInput.readUTF();
		mPrompt = inInput.readUTF();
		mGiftDescription = inInput.readUTF();
	}
	
	public void writeToStream(DataOutputStream inOutput) throws IOException
	{
		// The four strings follow the base fields in the order the stream constructor reads them;
		// changing the order on one side alone misreads every later field.
		super.writeToStream(inOutput);
		inOutput.writeUTF(mSenderName);
		inOutput.writeUTF(mSenderUserID);
		inOutput.writeUTF(mPrompt);
		inOutput.writeUTF(mGiftDescription);
	}
	
	public void displaySelf(String inParentID, UINavigationController inController)
	{
		
	}

	public String getType()
	{
		return GiftInboxItem.GIFT_INBOXITEM_TYPE;
	}
	
	public static final String GIFT_INBOXITEM_TYPE = "gift";
	
	public String mSenderName;
	public String mSenderUserID;
	public String mPrompt;
	public String mGiftDescription;
}
