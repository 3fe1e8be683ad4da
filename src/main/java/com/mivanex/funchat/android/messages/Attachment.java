/*
 * Base for message attachments, built from explicit values, from an XML tag's id, image and meta
 * attributes, or left empty. Subclasses may override createPresentation and userLikesIt, which do
 * nothing here. As a network response listener, it reads a reward child tag and, when that tag
 * grants a positive coin count, copies the tag's balance into the global subscriber's balance.
 */
package com.mivanex.funchat.android.messages;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.utils.network.ResponseListener;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public abstract class Attachment implements ResponseListener
{
	public final String	mID;
	public String		mImageURL;
	public final String	mKind;
	public final String	mName;
	public String		mDescription;
	public final String	mMetaData;

	public Attachment(final String inID, final String inImage, final String inKind,
			final String inName, final String inDescription)
	{
		mID = inID;
		mImageURL = inImage;
		mKind = inKind;
		mName = inName;
		mDescription = inDescription;
		mMetaData = null;
	}

	public Attachment(final XMLTag inTag)
	{
		mID = inTag.getAttribute("id");
		mImageURL = inTag.getAttribute("image");
		mMetaData = inTag.getAttribute("meta");
		mName = null;
		mDescription = null;
		mKind = null;
	}

	public Attachment()
	{
		mID = null;
		mImageURL = null;
		mMetaData = null;
		mName = null;
		mDescription = null;
		mKind = null;
	}

	public void createPresentation()
	{
	}

	public void userLikesIt()
	{
	}

	@Override
	public void listenToResponse(final int inRequestID, final XMLTag inTag)
	{
		final XMLTag reward = inTag.findFirstTagByName("reward", false);
		// A missing reward tag counts as zero coins, so the balance is left untouched; only a
		// count above zero triggers the update.
		final int coins = reward == null ? 0 : reward.getAttributeInt("coins");
		if (coins > 0)
		{
			final int balance = reward.getAttributeInt("balance");
			final Subscriber subscriber = ApplicationClass.getInstance().mSubscriber;
			subscriber.mBalance.setBalance(balance);
		}
	}

}
