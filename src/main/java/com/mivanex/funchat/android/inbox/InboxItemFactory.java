/*
 * Maps an item's type string to a concrete InboxItem subclass, builds that subclass from XML or
 * from a stream, and writes items as a type tag followed by the item's own fields. Reading and
 * writing must agree: writeToStream puts getType() first, and createFromStream reads that tag back
 * and hands the rest of the stream to the matching subclass constructor.
 */
package com.mivanex.funchat.android.inbox;

import com.mivanex.funchat.android.inbox.impl.AudioGiftInboxItem;
import com.mivanex.funchat.android.inbox.impl.CategoryInboxItem;
import com.mivanex.funchat.android.inbox.impl.ChatInboxItem;
import com.mivanex.funchat.android.inbox.impl.GameInboxItem;
import com.mivanex.funchat.android.inbox.impl.GiftInboxItem;
import com.mivanex.funchat.android.inbox.impl.InvitationInboxItem;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InboxItemFactory
{
	public static InboxItem createFromXML(XMLTag inTag)
	{
		String type = inTag.getAttribute("kind");
		
		// The XML kind attribute is matched against the same strings getType() returns. An unknown
		// kind maps to eErrorInboxItem and gives null, so callers must skip null results.
		switch (convertTypeToIndex(type))
		{
			case eChatInboxItem:
				return new ChatInboxItem(inTag);
				
			case eAudioGiftInboxItem:
				return new AudioGiftInboxItem(inTag);
			
			case eGiftInboxItem:
				return new GiftInboxItem(inTag);
			
			case eInvitationInboxItem:
				return new InvitationInboxItem(inTag);
			
			case eErrorInboxItem:
				return null;
				
			case eCategoryInboxItem:
				return new CategoryInboxItem(inTag);
			
			case eGameInboxItem:
				return new GameInboxItem(inTag);
			
			default:
				return null;
		}
	}
	
	/**
	 * The type tag that writeToStream puts first is read before anything else. An unknown type
	 * yields null.
	 */
	public static InboxItem createFromStream(DataInputStream inInput) throws IOException
	{
		String type = inInput.readUTF();
		
		switch (convertTypeToIndex(type))
		{
			case eChatInboxItem:
				return new ChatInboxItem(inInput);
			
			case eGiftInboxItem:
				return new GiftInboxItem(inInput);
			
			case eInvitationInboxItem:
				return new InvitationInboxItem(inInput);
			
			case eErrorInboxItem:
				return null;
				
			case eCategoryInboxItem:
				return new CategoryInboxItem(inInput);
			
			case eGameInboxItem:
				return new GameInboxItem(inInput);
			
			case eAudioGiftInboxItem:
				return new AudioGiftInboxItem(inInput);
			
			default:
				return null;
		}
	}
	
	/**
	 * Example: a gift item writes the string gift, then the base fields, then its sender, prompt
	 * and description fields. createFromStream reads gift, maps it to index 1 and lets
	 * GiftInboxItem read the rest.
	 */
	public static void writeToStream(InboxItem inItem, DataOutputStream inOutput) throws IOException
	{
		inOutput.writeUTF(inItem.getType());
		inItem.writeToStream(inOutput);
	}
	
	/**
	 * Matching is by exact string, so audiogift maps to index 6 even though AudioGiftInboxItem
	 * extends GiftInboxItem. Any string not listed yields -1.
	 */
	public static int convertTypeToIndex(String inType)
	{
		if (inType.equals(ChatInboxItem.CHAT_INBOXITEM_TYPE)) return eChatInboxItem;
		if (inType.equals(GiftInboxItem.GIFT_INBOXITEM_TYPE)) return eGiftInboxItem;
		if (inType.equals(InvitationInboxItem.INVITATION_INBOXITEM_TYPE)) return eInvitationInboxItem;
		if (inType.equals(CategoryInboxItem.CATEGORY_INBOXITEM_TYPE)) return eCategoryInboxItem;
		if (inType.equals(GameInboxItem.GAME_INBOXITEM_TYPE)) return eGameInboxItem;
		if (inType.equals(AudioGiftInboxItem.AUDIOGIFT_INBOXITEM_KIND)) return eAudioGiftInboxItem;
		return eErrorInboxItem;
	}
	
	/**
	 * These indices only select a switch case and are never written to the stream; the stream
	 * stores the type string.
	 */
	private final static int eChatInboxItem = 0;
	private final static int eGiftInboxItem = 1;
	private final static int eInvitationInboxItem = 2;
	private final static int eErrorInboxItem = -1;
	private final static int eCategoryInboxItem = 4;
	private final static int eGameInboxItem = 5;
	private final static int eAudioGiftInboxItem = 6;
}
