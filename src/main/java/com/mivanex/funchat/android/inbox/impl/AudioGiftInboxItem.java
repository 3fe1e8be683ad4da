/*
 * Extends a gift entry with an audio URL. The URL comes from the XML url attribute, or is read as
 * one UTF string after the gift fields in a stream.
 */
package com.mivanex.funchat.android.inbox.impl;

import com.mivanex.funchat.android.utils.sound.AudioURL;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AudioGiftInboxItem extends GiftInboxItem
{
	public AudioGiftInboxItem(XMLTag inTag)
	{
		super(inTag);
		mAudioURL = new AudioURL(inTag.getAttribute("url"));
	}
	
	public AudioGiftInboxItem(DataInputStream inInput) throws IOException
	{
		super(inInput);
		mAudioURL = new AudioURL(inInput.readUTF());
	}
	
	public void writeToStream(DataOutputStream inOutput) throws IOException
	{
		super.writeToStream(inOutput);
		// The URL goes last, after all gift fields, matching the stream constructor that reads it
		// after super(inInput).
		mAudioURL.writeToStream(inOutput);
	}
	
	/**
	 * The stream's type tag, so that the URL after the gift fields is read back.
	 */
	public String getType()
	{
		return AUDIOGIFT_INBOXITEM_KIND;
	}
	
	public AudioURL mAudioURL;
	
	public static final String AUDIOGIFT_INBOXITEM_KIND = "audiogift";
}
