/*
 * Holds the logged-in account built from an XML tag: its ids, names, coin balance, friends, post
 * and follower counts, and user info whose awards are flagged as owned. readInventory must run
 * before getDefaultBubble or getDefaultAvatar, because both read mInventory. The default bubble is
 * resolved from an id in shared preferences against the bubble manifest and the owned bubbles. The
 * default avatar comes from the avatar id in the tag, and both choices are kept in fields.
 */
package com.mivanex.funchat.android.people;

import android.content.SharedPreferences;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.store.Balance;
import com.mivanex.funchat.android.store.products.ProductFactory;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.Avatar;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleManifest;
import com.mivanex.funchat.android.store.products.impl.BubbleModel;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.Hashtable;

public class Subscriber
{
	private static final String			TAG	= "Subscriber";

	public final String					mID;
	public String						mUserID;
	public String						mRealName;
	public String						mAvatarURL;
	public String						mAvatarID;
	public final String					mUserName;
	public final Balance				mBalance;
	public ProductInventory				mInventory;
	public UserList						mFriends;
	public String						mTempAvatarID;
	public Bubble						mDefaultBubble;
	private Avatar						mDefaultAvatar;

	public int							mNumPosts;
	public int							mNumFollowers;
	public UserInfo						mUserInfo;
	public boolean						mUserInfoValid;

	public Subscriber(final XMLTag inTag)
	{
		mID = inTag.getAttribute("id");
		mUserID = inTag.getAttribute("userid");
		mRealName = inTag.getAttribute("name");
		mUserName = inTag.getAttribute("username");
		mBalance = new Balance(inTag.getAttributeInt("balance"));
		mTempAvatarID = inTag.getAttribute("avatarid");
		final XMLTag friends = inTag.findFirstTagByName("friends", false);
		if (friends != null)
		{
			mFriends = new UserList(friends);
		}
		else
		{
			mFriends = new UserList(friends);
		}
		mNumPosts = inTag.getAttributeInt("posts");
		mNumFollowers = inTag.getAttributeInt("followers");
		mUserInfo = new UserInfo(inTag);

		markAwardsAsOwned();
	}

	/**
	 * Sets mOwned on each non-null award in the current user info and does nothing when the award
	 * list is null; setUserInfo calls it again so that replaced info is marked as well.
	 */
	private void markAwardsAsOwned()
	{
		if(mUserInfo.mAwards!=null)
			for(Award award :mUserInfo.mAwards)
			{
				if(award!=null)
				award.mOwned=true;
			}
		else
			return;
	}
	
	/**
	 * Replaces any earlier inventory with one built from the tag and catalogue, then calls
	 * markAllAsOwned on it.
	 */
	public void readInventory(final XMLTag inTag, final Hashtable inCatalogue)
	{
		mInventory = ProductFactory.createInventory(inTag, inCatalogue);
		mInventory.markAllAsOwned();
	}

	public void setAvatarID(final String inID, final String inImage)
	{
		mAvatarID = inID;
		mAvatarURL = inImage;
	}

	public boolean isUser(final User inUser)
	{
		return mID.equals(inUser.mID);
	}

	public boolean isUserID(final String inUserID)
	{
		return mID.equals(inUserID);
	}

	public Bubble getDefaultBubble()
	{
		final ApplicationClass application = ApplicationClass.getInstance();
		final SharedPreferences sp = application.getSharedPreferences(
				"shared_preferences_file", 0);
		final ProductList bubbles = mInventory.getProductListByKind("bubble");
		String bubbleID;
		BubbleModel bubbleModel;
		bubbleID = sp.getString("prefs_default_bubble", "");
		final BubbleManifest manifest = ApplicationClass.getInstance().mBubbleManifest;
		// The saved id is used only when the manifest is loaded and the id is non-empty, and only
		// if its model's id is found among the owned bubbles.
		if ((manifest != null) && (bubbleID != null) && (bubbleID.length() > 0))
		{
			bubbleModel = manifest.getModelByID(bubbleID);
			if (bubbleModel != null)
			{
				final Bubble savedBubble = (Bubble) bubbles
						.findAProductByID(bubbleModel.mID);
				if (savedBubble != null)
				{
					mDefaultBubble = savedBubble;
				}
			}
		}
		// If the saved id did not resolve, an earlier choice stays; with none, the first bubble in
		// the owned list becomes the default.
		if (mDefaultBubble == null)
		{
			mDefaultBubble = (Bubble) bubbles.getProduct(0);
		}
		// With a manifest loaded, the bubble takes its resource id from its own model, or from the
		// model with id "61" when its id has no model.
		if (manifest != null)
		{
			bubbleModel = manifest.getModelByID(mDefaultBubble.mID);
			if (bubbleModel == null)
			{
				bubbleModel = manifest.getModelByID("61");
			}
			mDefaultBubble.mResourceID = bubbleModel.mResourceID;
		}
		return (mDefaultBubble);
	}

	/**
	 * Keeps the bubble for this session and commits its id under prefs_default_bubble, the key
	 * getDefaultBubble checks first.
	 */
	public void setDefaultBubble(final Bubble inBubble)
	{
		mDefaultBubble = inBubble;
		final ApplicationClass application = ApplicationClass.getInstance();
		final SharedPreferences sp = application.getSharedPreferences(
				"shared_preferences_file", 0);
		sp.edit()
				.putString("prefs_default_bubble",
						inBubble.mID).commit();
	}

	/**
	 * Looks up the avatar only while none is cached, using the avatar id from the tag, and copies
	 * its image link into mAvatarURL when found; a miss returns null and the lookup is retried on
	 * the next call.
	 */
	public Avatar getDefaultAvatar()
	{
		if (mDefaultAvatar == null)
		{
			mDefaultAvatar = (Avatar) mInventory.findProductByID(mTempAvatarID);
			if (mDefaultAvatar != null)
			{
				mAvatarURL = mDefaultAvatar.mImageURL;
			}
		}
		return mDefaultAvatar;
	}

	public void setUserInfo(UserInfo info)
	{
		mUserInfoValid=true;
		mUserInfo=info;
		markAwardsAsOwned();
	}
	
	public void setDefaultAvatar(final Avatar inAvatar)
	{
		mDefaultAvatar = inAvatar;
		mAvatarURL = mDefaultAvatar.mImageURL;
	}
}
