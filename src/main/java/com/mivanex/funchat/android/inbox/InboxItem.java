/*
 * Holds the fields shared by every inbox entry and fills them either from an XML tag's attributes
 * or from a binary stream. The stream constructor and writeToStream must read and write the same
 * fields in the same order. Subclasses call them first and then add their own fields, and the
 * factory writes a type tag ahead of all of them. contactsLoaded is a hook that does nothing here.
 */
package com.mivanex.funchat.android.inbox;

import com.mivanex.funchat.android.utils.Contacts;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract public class InboxItem
{
	public String mKind;
	public String mID;
	public String mName;
	public String mDescription;
	public String mDate;
	public String mImageURL;
	public int mNumUnread;
	public boolean mIsPrivate;
	
	public InboxItem(XMLTag inTag)
	{
		mKind = inTag.getAttribute("kind");
		mID = inTag.getAttribute("id");
		mName = inTag.getAttribute("name");
		mDescription = inTag.getAttribute("desc");
		mDate = inTag.getAttribute("date");
		mImageURL = inTag.getAttribute("image");
		mNumUnread = inTag.getAttributeInt("unread");
		mIsPrivate = inTag.getAttributeBoolean("private");
	}
	
	public InboxItem(DataInputStream inInput) throws IOException
	{
		// mKind is not part of the stream, so an item rebuilt this way keeps a null mKind; its
		// kind travels in the factory's type tag instead.
		mID = inInput.readUTF();
		mName = inInput.readUTF();
		mDescription = inInput.readUTF();
		mDate = inInput.readUTF();
		mImageURL = inInput.readUTF();
		mNumUnread = inInput.readInt();
		mIsPrivate = inInput.readBoolean();
	}
	
	public void writeToStream(DataOutputStream inOutput) throws IOException
	{
		inOutput.writeUTF(mID);
		inOutput.writeUTF(mName);
		inOutput.writeUTF(mDescription);
		inOutput.writeUTF(mDate);
		inOutput.writeUTF(mImageURL);
		inOutput.writeInt(mNumUnread);
		inOutput.writeBoolean(mIsPrivate);
	}
	
	public void contactsLoaded(Contacts inContacts)
	{
		// override me
	}
	
	abstract public String getType();
}
