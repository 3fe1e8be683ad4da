package com.mivanex.funchat.android.utils.sound;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The URL of an audio gift's sound.
 */
public class AudioURL
{
	private String mURL;

	public AudioURL(String inURL)
	{
		mURL = inURL;
	}

	public void writeToStream(DataOutputStream inOutput) throws IOException
	{
		inOutput.writeUTF(mURL);
	}
}
