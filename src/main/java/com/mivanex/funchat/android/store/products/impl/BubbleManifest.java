/*
 * Keeps a locally cached resource file of bubble models and parses it into a static ID-keyed
 * table. When asked to download, the constructor fetches the file from the tag's url, writes it to
 * app-private storage, stores the tag's version in shared preferences and then calls readManifest.
 * readManifest reads the whole file, parses resource 0 as XML and builds one BubbleModel per
 * bubble tag. getModelByID answers from that static table, so every instance shares it.
 */
package com.mivanex.funchat.android.store.products.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.utils.ResourceFile;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.utils.xml.XMLTagFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Hashtable;

public class BubbleManifest {
	private static final String						TAG			= "BubbleManifest";
	private static final String						FILENAME	= "bubbles.bar";
	/**
	 * Static, so it is shared by every instance and stays null until a readManifest call reaches
	 * the point where the table is built.
	 */
	private static Hashtable<String, BubbleModel>	mModels;
	
	
	private boolean needToDownload = false;
	private int serverVersion;


	public BubbleManifest(final XMLTag inTag, boolean inNeedToDownload) throws IOException {
		
		needToDownload = inNeedToDownload;

		FileOutputStream fos;
		SharedPreferences sharedPrefs = ApplicationClass.getInstance()
				.getSharedPreferences("bubble_manifest", Context.MODE_PRIVATE);

		serverVersion = inTag.getAttributeInt("version");

		// Always false, so only inNeedToDownload decides whether the download and read happen.
		boolean testing = false;
		
		if (needToDownload || testing) {
			final String manifestURL = inTag.getAttribute("url");

			RequestFactoryAndroid bubbleRequest = new RequestFactoryAndroid();
			byte[] dataFromServer = bubbleRequest.sendBarfileRequest(manifestURL);
			
			// When the request returns null, the file and the stored version are left as they are,
			// but readManifest still runs and loads any earlier copy.
			if(dataFromServer != null){
				// MODE_PRIVATE replaces any existing file of that name.
				fos = ApplicationClass.getInstance().openFileOutput(FILENAME, Context.MODE_PRIVATE);
				try {
					fos.write(dataFromServer);
				} finally {
					fos.close();
				}
			
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putInt("bubble_manifest", serverVersion);
				// commit writes the preferences synchronously before the manifest is read.
				editor.commit();
			}

			BubbleManifest.readManifest();
		}
	}

	public BubbleModel getModelByID(final String inID) {
		// Returns null before any successful read, or when the ID is unknown.
		BubbleModel model = mModels == null ? null : mModels.get(inID);
		return model;
	}

	public static boolean readManifest()
	{
		FileInputStream fis = null;

		try {
			// A missing file ends in the FileNotFoundException branch, which returns false and
			// leaves the previous table in place.
			fis = ApplicationClass.getInstance().openFileInput(FILENAME);
			
			int totalBytes = fis.available();
			
			// The buffer is sized from available(), which for a local file is the number of bytes
			// left to read.
			ByteBuffer buf = ByteBuffer.allocate(totalBytes);
			FileChannel inChannel = fis.getChannel();
			int byteRead = 0;
			int byteReadSoFar = 0;
			
			byteRead = inChannel.read(buf);
			byteReadSoFar += byteRead;
			
			// Keeps reading at the absolute position reached so far until a read returns 0 or
			// less.
			while(byteRead > 0)
			{
				byteRead = inChannel.read(buf, byteReadSoFar);
				byteReadSoFar += byteRead;
			}
			
			final byte[] data = buf.array();
			final ResourceFile rsrcFile = new ResourceFile(data);
			// Resource 0 of the file holds the manifest XML.
			final byte[] manifestData = rsrcFile.getResource(0, data);
			final XMLTag xmlTag = XMLTagFactory.parse(manifestData);
			xmlTag.getAttributeInt("version");
			final ArrayList<XMLTag> modelTags = xmlTag.getTagsByName("bubble", false);

			// An IOException thrown before this point returns false and keeps the previous table.
			mModels = new Hashtable<String, BubbleModel>(modelTags.size());

			for (XMLTag bubbleTag : modelTags) {

				// Each model takes its resource index from the rsrcid attribute; a repeated id
				// replaces the earlier model in the table.
				int resourceID = bubbleTag.getAttributeInt("rsrcid");
				final BubbleModel model;
				model = new BubbleModel(bubbleTag, resourceID, null, null);
				resourceID = model.mResourceID;
				mModels.put(model.mID, model);
			}

			return true;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
	}
}
