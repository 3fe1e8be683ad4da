/*
 * Holds one chat message: its text, date, voice and image links, sender, bubble style and optional
 * attachment. It is filled either from explicit arguments or from an XML tag's id, text, date,
 * voice, image and imagehd attributes. Neither constructor sets the bitmap fields or their busy
 * flags, so they stay null until other code assigns them.
 */
package com.mivanex.funchat.android.messages;

import android.graphics.Bitmap;

import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.store.products.impl.BubbleModel;
import com.mivanex.funchat.android.utils.xml.XMLTag;

public class Message
{
	public String			mID;
	public String			mText;
	public String			mImage;
	public String			mImageHD;
	public String			mDate;
	public String			mVoiceURL;
	public String			mAvatar;
	public User				mUser;
	public BubbleModel		mBubbleModel;
	public Attachment		mAttachment;
	public Bitmap			mBitmap;
	public Boolean			mBitmapThreadBusy;
	public Bitmap			mAttachmentBitmap;
	public Boolean			mAttachmentBitmapThreadBusy;

	public Message(final String inID, final String inAvatar, final String inText, final String inDate, final String inVoiceURL,
			final User inUser, final BubbleModel inBubbleModel, final Attachment inAttachment, final String inImage,
			final String inImageHD)
	{
		mID = inID;
		mAvatar = inAvatar;
		mText = inText;
		mDate = inDate;
		mVoiceURL = inVoiceURL;
		mUser = inUser;
		mBubbleModel = inBubbleModel;
		mAttachment = inAttachment;
		mImage = inImage;
		mImageHD = inImageHD;
	}

	/**
	 * The avatar is not read from the tag, so mAvatar stays null when a message is built this way.
	 */
	public Message(final XMLTag inTag, final User inUser, final BubbleModel inBubbleModel,
			final Attachment inAttachment)
	{
		mID = inTag.getAttribute("id");
		mText = inTag.getAttribute("text");
		mDate = inTag.getAttribute("date");
		mVoiceURL = inTag.getAttribute("voice");
		mImage = inTag.getAttribute("image");
		mImageHD = inTag.getAttribute("imagehd");
		mUser = inUser;
		mBubbleModel = inBubbleModel;
		mAttachment = inAttachment;
	}

}
