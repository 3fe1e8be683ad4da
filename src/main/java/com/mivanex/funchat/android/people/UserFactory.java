/*
 * Keeps one shared cache of User objects keyed by user id, plus a set of blocked user ids. The
 * create methods look up the id first. They either build and cache a new User or refresh the
 * cached one in place, so callers asking for the same id share one object. Blocked ids come from a
 * server tag through readTags and from setBlocked, and isBlocked checks only whether an id is
 * present.
 */
package com.mivanex.funchat.android.people;

import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;
import java.util.Hashtable;

public class UserFactory
{
    private static final String TAG = "UserFactory";
    private static UserFactory mgInstance;

    /**
     * Raw table from user id to User, sized for 100 entries at first; Hashtable rejects null keys
     * and values.
     */
    private Hashtable mUserCache = new Hashtable(100);
	private Hashtable<String, String> mBlockedCache = new Hashtable<String, String>(5);

    protected UserFactory()
    {}


    public static UserFactory getInstance()
    {
        if (mgInstance == null) {
            mgInstance = new UserFactory();
        }
        return mgInstance;
    }

    public void readTags(XMLTag inTag)
    {
    	// read the blocked list
    	XMLTag tag = inTag.findFirstTagByName("blocked", false);
		if (tag != null) {
			ArrayList<XMLTag> blockedUserTags = tag.getTagsByName("id", false);
			for (XMLTag xml: blockedUserTags) {
				// The empty string is only a presence marker, and ids from a later call are merged
				// in because nothing here clears the set.
				mBlockedCache.put(xml.getText(), "");
			}
			return;
		}
    }
    
    public boolean isBlocked(String inUserID)
    {
    	return (mBlockedCache.get(inUserID) != null);
    }
	
    public void setBlocked(String inUserID, boolean isBlocked)
    {
    	if (isBlocked) {
    		mBlockedCache.put(inUserID, "");
    	} else {
    		mBlockedCache.remove(inUserID);
    	}
    }
    
    public User createUserWithTag(XMLTag inTag)
    {
    	String userID = inTag.getAttribute("id");
    	User user = findUser(userID);
    	if (user == null) {
    		user = new User(inTag);
    		addUser(user);
    	} else {
    		// The existing instance is updated rather than replaced, so lists that already hold it
    		// see the new data.
    		user.updateFromTag(inTag);
    	}
    	return user;
    }


    public User createUserWithID(String inID, String inName, String inImage)
    {
    	User user = findUser(inID);
    	if (user == null) {
    		user = new User(inID, inName, inImage);
    		addUser(user);
    	} else {
    		user.setName(inName);
    		user.setImage(inImage);
    	}
    	return user;
    }

    private void removeUser(User inUser)
    {
    	mUserCache.remove(inUser.mID);
    }

    private void addUser(User inUser)
    {
    	mUserCache.put(inUser.mID, inUser);
    }

    private User findUser(String id)
    {
    	User user = null;
    	if (mUserCache != null) {
    		user = (User)mUserCache.get(id);
    	}
    	return user;
    }
}
