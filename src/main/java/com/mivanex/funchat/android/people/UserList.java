/*
 * Wraps an ordered list of User objects with at most one entry per id, built from user child tags
 * or by merging other lists. The constructor creates fresh User objects from the tag, while
 * populateFromTag goes through the shared UserFactory cache, so the two paths differ in object
 * identity. replaceAll swaps the contents and announces the change through the application
 * broadcaster.
 */
package com.mivanex.funchat.android.people;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserList
{
	// mark: public instance variables
	public ArrayList<User> mUsers;

	// mark:  static variables
	private static final boolean assertionsOff = !UserList.class.desiredAssertionStatus();

	
	// mark: constructors & destructors
	public UserList(XMLTag inTag)
	{
	    if (inTag == null) {
	    	mUsers = new ArrayList<User>();
	    } else {
	    	ArrayList<XMLTag> userTags = inTag.getTagsByName("user", false);
	    	mUsers = new ArrayList<User>(userTags.size());
	    	
			Subscriber subscriber = ApplicationClass.getInstance().mSubscriber;
	    	for (XMLTag xml : userTags) {
	    		User user = new User(xml);
	    		// Duplicate ids keep only the first tag; for example, ids A, S, A with S the
	    		// subscriber give the list S, A.
	    		if (findUserByID(user.mID) == null) {
	    			// insert ourself at top of list
			    	if ((subscriber != null) && (user.mID.equals(subscriber.mID))) {
			    		// The subscriber's own entry goes first and has its bubble side flag
			    		// cleared.
			    		user.mBubbleOnLeft = false;
			    		mUsers.add(0, user);
			    	} else {
			    		mUsers.add(user);
			    	}
	    		}
	    	}
	    }
	}
	
	
	// mark: instance methods
	public int size()
	{
		return mUsers.size();
	}
	
	public void appendUsers(UserList rhs)
	{
		for (User user : rhs.mUsers) {
			if (findUserByID(user.mID) == null) {
				addUser(user);
			}
		}
	}
	
	public void sortUserList()
	{
		// sort userlist - case insensitive
		Collections.sort( mUsers, new Comparator() {
			public int compare(Object object1, Object object2) {
				User u1 = (User) object1;
				User u2 = (User) object2;
				return u1.mName.compareToIgnoreCase(u2.mName);
			}
		});
		
	}
	public User getUser(int index)
	{
		return mUsers.get(index);
	}
	
	public void populateFromTag(XMLTag inTag)
	{
		ArrayList<XMLTag> userTags = inTag.getTagsByName("user", false);
		for (XMLTag xml: userTags) {
			addUser(UserFactory.getInstance().createUserWithTag(xml));
		}
	}
	
	public void addUser(User inUser)
	{
		// Preconditions checked only under assertions: the id is not already in the list and is
		// not the subscriber's own id.
		assert(assertionsOff || (findUserByID(inUser.mID) == null));
		assert(assertionsOff || (!inUser.mID.equals(ApplicationClass.getInstance().mSubscriber.mID)));
		
	    mUsers.add(inUser);	
	}
	
	public void removeUser(User inUser)
	{
		assert(assertionsOff || (findUserByID(inUser.mID) != null));
		
		mUsers.remove(inUser);	
	}
	
	public void replaceAll(UserList rhs)
	{
		mUsers.clear();
		mUsers.addAll(rhs.mUsers);
		// Listeners are told after the copy, with this list passed as the sender.
		ApplicationClass.getInstance().mBroadcaster.notifyListeners(MessageIDs.REPLACED_USERS_MSG, this, null);
	}
	
	public boolean contains(User inUser)
	{
		return mUsers.indexOf(inUser) != -1;
	}
	
	public User findUserByID(String inID)
	{
		for (User user: mUsers) {
			if (user.mID.equals(inID)) {
				return user;
			}
		}
		return null;
	}

}
