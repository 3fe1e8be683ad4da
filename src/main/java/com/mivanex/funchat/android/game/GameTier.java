/*
 * One cost level of a game, read from a tier tag; GameInfo builds these and findTier matches on
 * mID.
 */
package com.mivanex.funchat.android.game;

import android.util.Log;

import com.mivanex.funchat.android.utils.xml.XMLTag;

public class GameTier
{
	private static final String TAG = "GameTier";
	public String mID;
	public String mName;
	public int mCost;

	public GameTier (XMLTag inTag)
	{
		Log.d (TAG, "GameTier");

		mID = inTag.getAttribute ("id");
		mName = inTag.getAttribute ("name");
		mCost = inTag.getAttributeInt ("cost");
	}
}
