/*
 * Describes another chat user as a Recipient addressed by user id, with profile fields, relation
 * and block state, and a bubble choice. Most values come from an XML tag, and the tag constructor
 * compares them against the global subscriber to decide whether the user is the subscriber and
 * which side the bubble sits on. The class declares its own mID, mName and mImageURL, which hide
 * the Recipient fields of the same name. So setName and setImage change only these copies, while
 * Recipient's compare and equals keep the name given at construction.
 */
package com.mivanex.funchat.android.people;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.addresses.Address;
import com.mivanex.funchat.android.addresses.impl.UserAddress;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.net.URLDecoder;
import java.util.Hashtable;

public class User extends Recipient
{
	private static final String	TAG				  = "User";

	public static final int		GENDER_UNKNOWN	 = 0;
	public static final int		GENDER_MALE		= 1;
	public static final int		GENDER_FEMALE	   = 2;

	public static final int		RELATION_NONE	   = 0;
	public static final int		RELATION_HANGING	= 1;
	public static final int		RELATION_COOL	   = 2;
	public static final int		RELATION_NEW		= 3;
	public static final int		RELATION_FRIENDS	= 4;
	public static final int		RELATION_BEST_FRIENDS = 5;
	public static final int		RELATION_BEST_FRIENDS_FOREVER = 6;

	// This user portion
	public String				mID;
	public String				mName;
	public String				mAge;
	public int					mGender;
	public String				mGenderString;
	public String				mLocation;
	public String				mImageURL;
	public boolean				mOnline;
	public int					mRelation;
	public String				mNumAssets;
	public String				mNumFriends;
	// ///////////////////////////////////////////
	// This relationship portion
	public boolean				mBlocked;
	public boolean				mCanMessage;
	public boolean				mCanBlock;
	public boolean				mIsSubscriber;
	public boolean				mBubbleOnLeft;
	// ///////////////////////////////////////////
	public int					mNumPosts;
	public int					mNumFollowers;
	private String				mBubbleID;
	// ///////////////////////////////////////////
	// user attributes.
	public UserInfo				mInfo;

	public String				mSenderImage;

	public User(final XMLTag inTag)
	{
		// The tag's name is passed as the first name with no last name, so a non-empty name
		// becomes the Recipient display name as it is.
		super(new UserAddress(inTag.getAttribute("id")),
				inTag.getAttribute("name"), null, inTag.getAttribute("image"));
		mID = inTag.getAttribute("id");
		mName = inTag.getAttribute("name");
		mAge = inTag.getAttribute("age");
		mLocation = inTag.getAttribute("location");
		mImageURL = inTag.getAttribute("image");
		mNumAssets = inTag.getAttribute("assets");
		mNumFriends = inTag.getAttribute("friends");
		mRelation = inTag.getAttributeInt("relation");
		mCanMessage = inTag.getAttributeBoolean("canmessage");
		mCanBlock = inTag.getAttributeBoolean("canblock");
		mOnline = inTag.getAttributeBoolean("online");
		mGender = inTag.getAttributeInt("gender");
		mBubbleOnLeft = true;
		mNumPosts = inTag.getAttributeInt("posts");
		mNumFollowers = inTag.getAttributeInt("followers");
		mBubbleID = inTag.getAttribute("bubble");
		// Block state comes from the UserFactory singleton, looked up by id, not from the tag.
		mBlocked = UserFactory.getInstance().isBlocked(mID);
		// Any gender code other than GENDER_MALE or GENDER_FEMALE reads as Unspecified.
		if (mGender == GENDER_MALE)
		{
			mGenderString = "Male";
		}
		else if (mGender == GENDER_FEMALE)
		{
			mGenderString = "Female";
		}
		else
		{
			mGenderString = "Unspecified";
		}
		// The bubble goes on the left unless the tag's name equals the subscriber's user name;
		// with no subscriber, the name is compared against an empty string.
		String userName = "";
		if (ApplicationClass.mSubscriber != null)
		{
			userName = ApplicationClass.mSubscriber.mUserName;
		}
		mBubbleOnLeft = !userName.equals(mName);
		if (ApplicationClass.mSubscriber != null)
		{
			mIsSubscriber = ApplicationClass.mSubscriber.mUserID.equals(mID);
		}
	}

	public User(final String inID, final String inName, final String inImage, boolean isBlocked, boolean isOnline)
	{
		super(new UserAddress(inID), inName, inImage);
		mID = inID;
		mName = inName;
		mImageURL = inImage;
		mBlocked = isBlocked;
		mOnline = isOnline;
		mBubbleOnLeft = true;
	}
	
	
	public User(final String inID, final String inName, final String inImage)
	{
		super(new UserAddress(inID), inName, inImage);
		mID = inID;
		mName = inName;
		mImageURL = inImage;
		// Requires ApplicationClass.mSubscriber to be set, because its user id is compared here.
		mIsSubscriber = ApplicationClass.mSubscriber.mUserID.equals(mID);
		mBlocked = UserFactory.getInstance().isBlocked(mID);
		mInfo = null;
		mOnline=false;
		mBubbleOnLeft = true;
	}

	/**
	 * Builds only the Recipient part; every field declared in User keeps its default, including a
	 * null mID.
	 */
	public User(final Address inAddress, final String inFirstName,
			final String inLastName, final String inImageURL)
	{
		super(inAddress, inFirstName, inLastName, inImageURL);
	}

	public void setOnline(boolean status)
	{
		
	}
	
	
	public void setUserInfo(final UserInfo info)
	{
		mInfo = info;
	}

	/**
	 * Updates the flag before broadcasting USER_BLOCKED_MSG or USER_UNBLOCKED_MSG with this user
	 * as payload, so listeners see the new state.
	 */
	public void setBlocked(final boolean beBlocked)
	{
		mBlocked = beBlocked;
		// 1005: user blocked, 1006: user unblocked
		final int message = mBlocked ? MessageIDs.USER_BLOCKED_MSG
				: MessageIDs.USER_UNBLOCKED_MSG;
		final ApplicationClass application = ApplicationClass.getInstance();
		application.mBroadcaster.notifyListeners(message, this, null);

	}

	public void setName(final String inName)
	{
		mName = inName;
	}

	/**
	 * Looks up the stored bubble id among the owned bubbles in the store inventory; when it is
	 * absent, falls back to the catalogue entry keyed by the string Utils returns for
	 * user-bubble-id, which may itself be null.
	 */
	public Bubble getBubble()
	{
		final Store store = ApplicationClass.getInstance().mStore;
		final ProductList bubbles = store.mInventory.getProductListByKind("bubble");
		Bubble bubble = (Bubble) bubbles.findProductByID(mBubbleID);
		if (bubble == null)
		{
			final String defaultBubbleID = Utils.getString("user-bubble-id");
			final Hashtable catalogue = store.mCatalogue;
			bubble = (Bubble) catalogue.get(defaultBubbleID);
		}
		return bubble;
	}
	/**
	 * Refreshes mIsSubscriber from the subscriber's user id when a subscriber exists, otherwise
	 * keeps the earlier value; a user who is the subscriber cannot be blocked.
	 */
	public boolean canBeBlocked()
	{
		if(ApplicationClass.getInstance() .mSubscriber!=null)
		{
		mIsSubscriber = ApplicationClass.getInstance() .mSubscriber.mUserID
				.equals(mID);
			
		}
		return !mIsSubscriber;
	}

	/**
	 * Refreshes only the name and image; other fields stay as first parsed, and the Recipient name
	 * does not change.
	 */
	public void updateFromTag(final XMLTag inTag)
	{
		setName(inTag.getAttribute("name"));
		setImage(inTag.getAttribute("image"));
	}

	/**
	 * URL-decodes with the platform default charset, turning "+" into a space, then strips "amp;".
	 * So "a&amp;b" becomes "a&b".
	 */
	public void setImage(String img)
	{
		mImageURL=URLDecoder.decode(img).replace("amp;", "");
	}
}
