/*
 * A game entry that links to a GameInfo in the application's game manifest. The link is found by
 * the gameid XML attribute, or by an ID string stored after the base fields in a stream.
 */
package com.mivanex.funchat.android.inbox.impl;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.inbox.InboxItem;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameInboxItem extends InboxItem
{
	public GameInboxItem(XMLTag inTag)
	{
		super(inTag);
		mGame = ApplicationClass.mGameManifest.get(inTag.getAttribute("gameid"));
		
		assert(mGame != null);
	}
	
	public GameInboxItem(DataInputStream inInput) throws IOException
	{
		super(inInput);
		// The game is looked up by the ID that writeToStream saved.
		mGame = ApplicationClass.mGameManifest.get(inInput.readUTF());

		assert(mGame != null);
	}
	
	public void writeToStream(DataOutputStream inOutput) throws IOException
	{
		// Only the game's mID is stored, not the GameInfo itself, so reloading needs the manifest
		// to still hold that ID. mGame must be set here.
		super.writeToStream(inOutput);
		inOutput.writeUTF(mGame.mID);
	}
	
	public void displaySelf(String inParentID, UINavigationController inController)
	{
		
	}
	
	public String getType()
	{
		return GAME_INBOXITEM_TYPE;
	}
	
	public static final String GAME_INBOXITEM_TYPE = "game";
	
	public GameInfo mGame;
}
