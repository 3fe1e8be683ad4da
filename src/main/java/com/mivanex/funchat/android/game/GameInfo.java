package com.mivanex.funchat.android.game;

import android.graphics.Bitmap;

import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/*
============================================================================
GameInfo: one game entry of the game manifest, read from its XML tag.

The game type is one of single player, two-player challenge or multi player.
============================================================================
*/

public class GameInfo
{
	/**
	 * Values for mType.
	 */
	public static final int				SINGLE_PLAYER = 0;
	public static final int				TWO_PLAYER_CHALLENGE = 1;
	public static final int				MULTI_PLAYER = 2;

	private static final String				TAG = "GameInfo";

	public String 				mID;
	public String 				mName;
	public String 				mPath;		//This is the path to the HTML file of the game
	public String 				mHelp;		//HTML file of the self-describing help
	public String 				mLogo;
	public String 				mBackground;
	public int 					mLandscape;
	public boolean 				mChallenge;
	public int 					mType;			//Some games have multiple human players
	public boolean 				mHasChatArea;	//whether the game shows a chat area

	public String 				mRoomID;
	public ArrayList<GameTier>	mTiers;	//Some games have multiple cost levels
	public CharSequence[] 		mTierNames;

	public String 			mImage;
	public int 				mCost;		//This is the simple cost of the game
	public Bitmap 			mBitmap;


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	initialization of the manifest hash

	public static Hashtable<String, GameInfo> createManifest (XMLTag inTag)
	{
		Hashtable<String, GameInfo> manifest = new Hashtable<String, GameInfo> (10);

		for (XMLTag tag : inTag.getTagsByName ("game", false))
		{
			GameInfo game = new GameInfo (tag);
			// Games are keyed by id, so a later game with the same id replaces the earlier one.
			manifest.put (game.mID, game);
		}

		return manifest;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	XML initialization

	public GameInfo (XMLTag inTag)
	{
		mID = inTag.getAttribute ("id");
		mName = inTag.getAttribute ("name");
		mPath = inTag.getAttribute ("path");
		mHelp = inTag.getAttribute ("help");
		mLogo = inTag.getAttribute ("logo");
		mBackground = inTag.getAttribute ("background");
		mLandscape = inTag.getAttributeInt ("landscape");
		mChallenge = inTag.getAttributeBoolean ("challenge");
		mType = inTag.getAttributeInt ("type");
		mHasChatArea = inTag.getAttributeBoolean ("chat");

		// With more than ten tiers, or a null list, mTiers and mTierNames stay null, and findTier
		// below then cannot be used.
		ArrayList<XMLTag> tiers = inTag.getTagsByName ("tier", true);

		//at most ten tiers are accepted
		if ((tiers != null) && (tiers.size () >= 0) && (tiers.size () <= 10))
		{
			mTiers = new ArrayList<GameTier> ();
			// mTierNames holds one entry per tier in the same order as mTiers, so index i names
			// mTiers.get (i).
			mTierNames = new CharSequence[tiers.size ()];
			int count = 0;

			for (XMLTag tagTier : tiers)
			{
				mTiers.add (new GameTier (tagTier));
				mTierNames[count] = mTiers.get (count).mName;
				count++;
			}
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	returns null if no tier has the given id

	public GameTier findTier (String inTierID)
	{
		// mTiers must be set, which holds only when the constructor accepted the tier list. A null
		// inTierID matches no tier.
		for (GameTier tier : mTiers)
			if (tier.mID.equals (inTierID))
				return tier;

		return null;
	}
}
