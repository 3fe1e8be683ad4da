package com.mivanex.funchat.android.game;

import android.graphics.Bitmap;

import com.mivanex.funchat.android.P2W;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.people.UserFactory;
import com.mivanex.funchat.android.utils.xml.XMLTag;

//////////////////////////////////////////////////////////////////////////////////////////////////
//	This class represents the server's view of a player

public class GamePlayer implements Comparable <GamePlayer>
{
	private static final String			TAG = "GamePlayer";
	public User 					mUser;
	public int 						mPlace;		//used to sort the players
	public int 						mState;
	public int						mScore;
	public int 						mWins;
	public Bitmap 					mBitmap;
	public Bitmap 					mReflection;
	public boolean 					mBitmapThreadBusy;
	public String 					mImageRequestId;


	//////////////////////////////////////////////////////////////////////////////////////////////////
	//	initializations
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public GamePlayer ()
	{
	}

	//from xml
	public GamePlayer (XMLTag inTagPlayer)
	{
		//pull out the User information from the XML, then read the game values
		mUser = UserFactory.getInstance ().createUserWithTag (inTagPlayer);
		mUser.mImageURL = P2W.getMediaServer (mUser.mImageURL);	//resolve the image path on the media server
		updateWithTag (inTagPlayer);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	refresh the game values from the XML

	public void updateWithTag (XMLTag inTagPlayer)
	{
		// mUser must already be set, since the last step uses it; the empty constructor leaves it
		// null.
		mState = inTagPlayer.getAttributeInt ("state");
		mPlace = inTagPlayer.getAttributeInt ("place");
		mScore = inTagPlayer.getAttributeInt ("score");
		mWins = inTagPlayer.getAttributeInt ("wins");

		// This runs on every update, so the image is set again each time the player is refreshed,
		// with the URL already resolved at construction.
		mUser.setImage (mUser.mImageURL);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	sorting by place
	///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int compareTo (GamePlayer another) {
		// Sorts by ascending place, e.g. place 1 comes before place 3 (1 - 3 = -2). The
		// subtraction holds only while the difference of places fits in an int.
		return (mPlace - another.mPlace);
	}
}
