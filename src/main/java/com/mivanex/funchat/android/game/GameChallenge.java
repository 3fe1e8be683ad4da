/*
 * Builds a game challenge from an XML tag: the game id is looked up in the application's game
 * manifest, then its tier is resolved, and the room and opponent are copied as given; initWithTag
 * returns this so it can follow construction.
 */
package com.mivanex.funchat.android.game;

import android.util.Log;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class GameChallenge
{
	private static final String			TAG = "GameChallenge";

	public String			mOpponentName;
	public GameInfo			mGameInfo;
	public GameTier			mTier;
	public String			mRoomID;


	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	XML initialization
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public GameChallenge initWithTag (XMLTag inTag)
	{
		mGameInfo = ApplicationClass.mGameManifest.get (inTag.getAttribute ("gameid"));
		Log.w (TAG, "mGameInfo.mName = " + mGameInfo.mName);

		// This step needs mGameInfo from the lookup above, and findTier returns null for an
		// unknown tier id.
		mTier = mGameInfo.findTier (inTag.getAttribute ("tierid"));
		Log.w (TAG, "mTier.mCost = " + mTier.mCost);

		mRoomID = inTag.getAttribute ("gameroom");
		Log.w (TAG, "mRoomID = " + mRoomID);

		mOpponentName = inTag.getAttribute ("opponent");
		Log.w (TAG, "mOpponentName = " + mOpponentName);
		
		return this;
	}
}
