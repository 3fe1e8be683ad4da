/*
 * Holds a user's profile details read from one XML tag: text attributes, integer counters, two
 * flags and a list of awards. The constructor maps each attribute name to a field through its
 * setter, then resolves award ids against the application-wide award catalogue. After construction
 * the fields are plain public values with matching getters and setters, and nothing ties them back
 * to the tag.
 */
package com.mivanex.funchat.android.people;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;
import java.util.Hashtable;

public class UserInfo
{
	// mark: public instance variables
	public String mRealName;
	public String mDeviceName;
	public String mJointDate;
	public String mLoginDate;
	public String mAge;
	public String mLocation;
	public String mBubbleID;
	public String mFavoriteGame;
	public String mGender;
	public int mNumAssets;
	public int mNumPosts;
	public int mNumFriends;
	public int mNumFollowers;
	public int mNumGames;
	public int mNumWins;
	public int mNumSmashes;
	public int mNumEarnings;
	public boolean mCanMessage;
	public boolean mIsAdmin;
	public ArrayList<Award> mAwards;
	
	// mark: private variables
	private static final String TAG = "UserInfo";
	
	// mark: constructor
	public UserInfo(XMLTag inTag)
	{
		// Attribute names differ from field names in places; for example join feeds mJointDate,
		// bubble feeds mBubbleID and favgame feeds mFavoriteGame.
		setRealName(inTag.getAttribute("real"));
    	setDeviceName(inTag.getAttribute("device"));
    	setJointDate(inTag.getAttribute("join"));
    	setLoginDate(inTag.getAttribute("login"));
    	setAge(inTag.getAttribute("age"));
    	setLocation(inTag.getAttribute("location"));
    	setBubbleID(inTag.getAttribute("bubble"));
    	setFavoriteGame(inTag.getAttribute("favgame"));
    	setGender(inTag.getAttribute("gender"));
    	// Counters and flags go through getAttributeInt and getAttributeBoolean, so how they are
    	// parsed and what a missing attribute gives are decided by XMLTag.
    	setNumAssets(inTag.getAttributeInt("assets"));
    	setNumPosts(inTag.getAttributeInt("posts"));
    	setNumFriends(inTag.getAttributeInt("friends"));
    	setNumFollowers(inTag.getAttributeInt("followers"));
    	setNumGames(inTag.getAttributeInt("games"));
    	setNumWins(inTag.getAttributeInt("wins"));
    	setNumSmashes(inTag.getAttributeInt("smashes"));
    	setNumEarnings(inTag.getAttributeInt("earnings"));
    	setCanMessage(inTag.getAttributeBoolean("canMessage"));
    	setIsAdmin(inTag.getAttributeBoolean("admin"));
    	
    	// A missing awards child passes null here, which readAwards turns into an empty list, so
    	// mAwards is never null once the constructor finishes.
    	readAwards(inTag.findFirstTagByName("awards", false));
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show through getAwards.
	 */
	public void setAwards(ArrayList inAwards)
	{
		mAwards = inAwards;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList getAwards()
	{
		return mAwards;
	}		

	// mark: private methods
	private void readAwards(XMLTag inTag)
	{
		// no awards tag: keep an empty list
		if (inTag == null) {
			mAwards = new ArrayList<Award>();
			return;
		}
		ArrayList<XMLTag> tags = inTag.getTagsByName("award", false);
		
	    // Sized to the number of award tags; the list keeps tag order, with one entry per tag.
	    mAwards = new ArrayList<Award>(tags.size());
		// The static catalogue must already hold the awards when a UserInfo is built, because ids
		// are only looked up here and never again.
		Hashtable<String, Award> catalogue = ApplicationClass.mAwardCatalogue;
		for (XMLTag tag : tags) {
			String awardID = tag.getAttribute("id");
			// An id missing from the catalogue gives null from Hashtable.get, and that null is
			// added as the entry.
			Award award = catalogue.get(awardID);
			mAwards.add(award);
		}
	}
	
	// mark: public accessor methods
	public void setRealName(String inRealName)
	{
    	mRealName = inRealName;
	}
	public String getRealName()
	{
		return mRealName;
	}
	
	public void setDeviceName(String inDeviceName)
	{
    	mDeviceName = inDeviceName;
	}
	public String getDeviceName()
	{
		return mDeviceName;
	}
	
	public void setJointDate(String inJointDate)
	{
    	mJointDate = inJointDate;
	}
	public String getJointDate()
	{
		return mJointDate;
	}
	
	public void setLoginDate(String inLoginDate)
	{
    	mLoginDate = inLoginDate;
	}
	public String getLoginDate()
	{
		return mLoginDate;
	}
	
	public void setAge(String inAge)
	{
    	mAge = inAge;
	}
	public String getAge()
	{
		return mAge;
	}
	
	public void setLocation(String inLocation)
	{
    	mLocation = inLocation;
	}
	public String getLocation()
	{
		return mLocation;
	}
	
	public void setBubbleID(String inBubbleID)
	{
    	mBubbleID = inBubbleID;
	}
	public String getBubbleID()
	{
		return mBubbleID;
	}
	
	public void setFavoriteGame(String inFavoriteGame)
	{
    	mFavoriteGame = inFavoriteGame;
	}
	public String getFavoriteGame()
	{
		return mFavoriteGame;
	}
	
	public void setGender(String inGender)
	{
    	mGender = inGender;
	}
	public String getGender()
	{
		return mGender;
	}

	public void setNumAssets(int inNumAssets)
	{
    	mNumAssets = inNumAssets;
	}
	public int getNumAssets()
	{
		return mNumAssets;
	}
	
	public void setNumPosts(int inNumPosts)
	{
    	mNumPosts = inNumPosts;
	}
	public int getNumPosts()
	{
		return mNumPosts;
	}
	
	public void setNumFriends(int inNumFriends)
	{
    	mNumFriends = inNumFriends;
	}
	public int getNumFriends()
	{
		return mNumFriends;
	}
	
	public void setNumFollowers(int inNumFollowers)
	{
    	mNumFollowers = inNumFollowers;
	}
	public int getNumFollowers()
	{
		return mNumFollowers;
	}
	
	public void setNumGames(int inNumGames)
	{
    	mNumGames = inNumGames;
	}
	public int getNumGames()
	{
		return mNumGames;
	}
	
	public void setNumWins(int inNumWins)
	{
    	mNumWins = inNumWins;
	}
	public int getNumWins()
	{
		return mNumWins;
	}
	
	public void setNumSmashes(int inNumSmashes)
	{
    	mNumSmashes = inNumSmashes;
	}
	public int getNumSmashes()
	{
		return mNumSmashes;
	}
	
	public void setNumEarnings(int inNumEarnings)
	{
    	mNumEarnings = inNumEarnings;
	}
	public int getNumEarnings()
	{
		return mNumEarnings;
	}
	
	public void setCanMessage(boolean canMessage)
	{
    	mCanMessage = canMessage;
	}
	/**
	 * Getter for mCanMessage, named without the get prefix, as isAdmin is below.
	 */
	public boolean canMessage()
	{
		return mCanMessage;
	}
	
	public void setIsAdmin(boolean isAdmin)
	{
    	mIsAdmin = isAdmin;
	}
	public boolean isAdmin()
	{
		return mIsAdmin;
	}
}
