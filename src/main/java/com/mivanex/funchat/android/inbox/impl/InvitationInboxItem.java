/*
 * An invitation to an existing chat that holds a chat ID and sender name on top of the base
 * fields. displaySelf records the parent inbox ID and shows an alert; its buttons post decline or
 * accept messages, with this item as the listener. A server response then broadcasts an inbox
 * reload for that parent. mParentID is not written to the stream.
 */
package com.mivanex.funchat.android.inbox.impl;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.inbox.InboxItem;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.ResponseListener;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InvitationInboxItem extends InboxItem implements MessageListener, ResponseListener
{
	public InvitationInboxItem(XMLTag inTag)
	{
		super(inTag);
		mChatID = inTag.getAttribute("chatid");
		mSenderName = inTag.getAttribute("sendername");
	}
	
	public InvitationInboxItem(DataInputStream inInput) throws IOException
	{
		super(inInput);
		mChatID = inInput.readUTF();
		mSenderName = inInput.readUTF();
	}
	
	public void writeToStream(DataOutputStream inOutput) throws IOException
	{
		super.writeToStream(inOutput);
		inOutput.writeUTF(mChatID);
		inOutput.writeUTF(mSenderName);
	}
	
	public void displaySelf(String inParentID, UINavigationController inController)
	{
		mParentID = inParentID;
		String message = "%@ has invited you to an existing chat. Would you like to join it?";
		// Every %@ in the template is replaced, so a sender name S gives the text "S has invited
		// you to an existing chat...".
		message = message.replace("%@", mSenderName);
		
		// option messages: 2025 = decline, 2024 = accept
		Utils.alert(
				this,
				"An Invitation!", message,
				"Decline", MessageIDs.CONFIRMED_DECLINE_INVITE_MSG,
				"Accept", MessageIDs.CONFIRMED_ACCEPT_INVITE_MSG);
	}
	
	public void listenToMessage(int inMessage, Object inSource, Object inObject)
	{
	}

	/**
	 * The response contents are ignored. mParentID is set only by displaySelf, so a response that
	 * arrives before displaySelf runs sends a null parent ID.
	 */
	public void listenToResponse(int inRequestID, XMLTag inTag)
	{
		// 1020: remove this item from its parent inbox
		ApplicationClass.getInstance().mBroadcaster.notifyListeners(MessageIDs.INBOX_NEEDS_RELOAD_MSG, mParentID, null);
	}
	
	public String getType()
	{
		return INVITATION_INBOXITEM_TYPE;
	}
	
	public static final String INVITATION_INBOXITEM_TYPE = "invite";

	private String mSenderName;
	private String mChatID;
	private String mParentID;
}
