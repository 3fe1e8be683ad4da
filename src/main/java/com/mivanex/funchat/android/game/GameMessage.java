/*
 * Holds one chat line for a game slot, plus a whisper flag; the three-argument constructor leaves
 * mSlotNumber at its default of 0.
 */
package com.mivanex.funchat.android.game;

public class GameMessage
{
	public String	mText;
	public GameSlot	mGameSlot;
	public boolean	mWhisper;
	public int 		mSlotNumber;


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	initialization

	public GameMessage (String inText, GameSlot inSlot, boolean whisper)
	{
		mText = inText;
		mGameSlot = inSlot;
		mWhisper = whisper;
	}

	public GameMessage (String inText, GameSlot inSlot, boolean whisper, int inSlotNumber)
	{
		mText = inText;
		mGameSlot = inSlot;
		mWhisper = whisper;
		mSlotNumber = inSlotNumber;
	}
}
