package com.mivanex.funchat.android.game;

import android.widget.FrameLayout;

import com.mivanex.funchat.android.people.User;

//////////////////////////////////////////////////////////////////////////////////////////////////
//	This class represents the android client's view of player
//

public class GameSlot
{
	private static final	String TAG = "GameSlot";

	public GamePlayer 	mPlayer;		//Contains user and game info
	public FrameLayout 	mContainer;
	public int 			mDisplayState;
	public boolean 		mIsVisible;
	public boolean 		mMuteViewIsHidden;
	public boolean 		mUpdated;


	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	initialization
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public GameSlot (GamePlayer inPlayer)
	{
		// A new slot starts not visible, with its mute view hidden so it can be messaged, and
		// marked as updated.
		mPlayer = inPlayer;
		mIsVisible = false;
		mMuteViewIsHidden = true;
		mUpdated = true;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean isUser (User inUser)
	{
		// Compares the User by reference, so another User object with the same data does not
		// match, and a slot with no player never matches.
		return ((mPlayer != null) && (mPlayer.mUser == inUser));
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	a slot can be messaged while its mute view is hidden

	public boolean canBeMessaged ()
	{
		return (mMuteViewIsHidden);
	}
}
