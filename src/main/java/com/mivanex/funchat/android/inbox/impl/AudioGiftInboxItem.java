package com.mivanex.funchat.android.inbox.impl;

import com.mivanex.funchat.android.utils.sound.AudioURL;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A gift that also carries an audio URL. In the stream form, the URL follows all the gift fields.
 */
public class AudioGiftInboxItem extends GiftInboxItem
{
	public AudioGiftInboxItem(XMLTag inTag)
	{
		super(inTag);
		mAudioURL = new AudioURL(inTag.getAttribute("url"));
	}
	
	public void writeToStream(DataOutputStream inOutput) throws IOException
	{
		super.writeToStream(inOutput);
		mAudioURL.writeToStream(inOutput);
	}
	
	public AudioURL mAudioURL;
	
	/**
	 * Matched against the XML kind attribute in InboxItemFactory.
	 */
	public static final String AUDIOGIFT_INBOXITEM_KIND = "audiogift";
}
