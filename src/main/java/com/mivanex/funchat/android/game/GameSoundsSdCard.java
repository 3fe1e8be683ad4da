package com.mivanex.funchat.android.game;

import android.media.MediaPlayer;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.ConnectionGetForSounds;
import com.mivanex.funchat.android.utils.network.ConnectionGetListenerForSounds;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

/*
=======================================================================================================
	cache game sounds: missing sound files are requested from the net, then all sounds
	are loaded into media players kept in mSavedSoundsList, keyed by file name.
	The listener is told once the sounds are cached.
======================================================================================================
*/

public class GameSoundsSdCard implements ConnectionGetListenerForSounds
{
	private static final String				TAG = "GameSoundsSdCard";

	public static final boolean				SAVE_SOUNDS_TO_EXTERNAL_STORAGE = false;
	public static final boolean				PLAY_SOUNDS_FROM_MP_LIST = true;
	public TreeMap<String, MediaPlayer>		mSavedSoundsList;
	private ArrayList<ConnectionGetForSounds>	mRequests;
	private ArrayList<Object>				mUrls;
	private MessageListener mListener;
	private int 							mNumberOfSounds, mSoundsSaved;
	private boolean 						mLoadingSounds;


	///////////////////////////////////////////////////////////////////////////////////////////////
	//

	public GameSoundsSdCard (final ArrayList<Object> inURLs, MessageListener inListener)
	{
		mUrls = inURLs;
		mRequests = new ArrayList<ConnectionGetForSounds> (inURLs.size ());
		mListener = inListener;
		String fileName;

		//look to see if the files are already in the app's memory space
		for (final Object url : inURLs)
		{
			fileName = createFileNameFromUrl ((String) url);

			try
			{
				// Only a missing file triggers a download; a file that opens counts as already
				// present.
				ApplicationClass.getInstance ().openFileInput (fileName).close ();
			}
			catch (FileNotFoundException err)
			{
				//file does not exist, so request it off the net
				ConnectionGetForSounds thisRequest = new ConnectionGetForSounds ((String) url, 0,
						this);
				mRequests.add (thisRequest);
			}
			catch (IOException err)
			{
			}
		}

		//if there are no sound files to be retrieved, let the controller know via the observer pattern
		if (mRequests.size () == 0)
		{
			cacheTheSounds ();
			mListener.listenToMessage (MessageIDs.GAME_SOUNDS_PRELOADED_MSG, this, null);
		}
		else
		{
			int count = mRequests.size ();

			//mNumberOfSounds is set before we initiate the downloads and before the call backs arrive
			mNumberOfSounds = mRequests.size ();
			mSoundsSaved = 0;

			for (int i = 0; i < count; i++)
			{
				ConnectionGetForSounds connection = mRequests.get (i);
				connection.commit ();
			}
		}
	}

	/**
	 * Keeps only the lowercased last path part, e.g. "sounds/Boom.MP3" gives "boom.mp3". URLs that
	 * share a last part map to one file, and an empty part list gives "".
	 */
	public static String createFileNameFromUrl (String inURL)
	{
		//file names are kept lowercase
		String fileName = "";
		String URL = inURL;
		String separator = "/";
		final ArrayList<Object> allHTMLURLParts = Utils.componentsSeparatedByString (URL.
				toLowerCase (), separator);

		if (allHTMLURLParts.size () > 1)
			fileName = (String) allHTMLURLParts.get (allHTMLURLParts.size () - 1);	//chop off the last slash to get the filename
		else if (allHTMLURLParts.size () == 1)
			fileName = (String) allHTMLURLParts.get (0);

		return fileName;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	call back

	@Override
	public synchronized void listenToResponse (ConnectionGetForSounds inConnection,
			int inRequestID, int inCode, byte[] inContent)
	{
		FileOutputStream fos = null;

		// Only a 2xx response with content counts as saved.
		if ((inCode >= 200) && (inCode < 300) && (inContent != null))
		{
			String fileName = createFileNameFromUrl (inConnection.getURL ());

			if (inContent != null)
			{
				try
				{
					if (SAVE_SOUNDS_TO_EXTERNAL_STORAGE)
					{
						// Opened in append mode, so an existing file grows rather than being
						// replaced.
						fos = new FileOutputStream ("/sdcard/" + fileName, true);
						fos.write (inContent);
					}

					// With SAVE_SOUNDS_TO_EXTERNAL_STORAGE false nothing is written here, and each
					// accepted response is still counted.
					mSoundsSaved++;
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace ();
				}
				catch (IOException e)
				{
				}
				finally
				{
				    try
						{
				    	if (fos != null)
				    			fos.close ();
						}
				    catch (IOException ignore)
						{
						}
				}
			}
		}

		// Every response counts down, failed or not, so caching still runs when some downloads
		// fail; those files are then skipped in cacheTheSounds.
		mNumberOfSounds--;

		//when all the requests have answered, cache the sounds
		if (mNumberOfSounds <= 0)
		{
			cacheTheSounds ();
			mListener.listenToMessage (MessageIDs.GAME_SOUNDS_PRELOADED_MSG, this, null);
		}
	}

	/**************************************************************************************************
	 	cacheTheSounds:

		loads every sound file from the app's files into a prepared MediaPlayer and keeps it
		in mSavedSoundsList under its file name. Runs only once.
     *************************************************************************************************/

	private void cacheTheSounds ()
	{
		// Both the constructor and the last callback can reach this, and the flag keeps the
		// loading to one run.
		if (! mLoadingSounds)
		{
			mLoadingSounds = true;
			// mSavedSoundsList is null until this first run creates it.
			mSavedSoundsList = new TreeMap <String, MediaPlayer>();
			FileInputStream fis;
			String fileName;

			for (final Object url : mUrls)
			{
				fis = null;
				fileName = createFileNameFromUrl ((String) url);

				//use the file name, open it up, and then fetch it later
				try
				{
					fis = ApplicationClass.getInstance ().openFileInput (fileName);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace ();
				}

				// Media Player
				if (fis != null)
				{
					final MediaPlayer sound = new MediaPlayer ();

					try
					{
						// The player takes the descriptor in setDataSource, so the stream can be
						// closed before prepare.
						sound.setDataSource (fis.getFD ());
						fis.close ();
						sound.prepare ();

						//	save it
						mSavedSoundsList.put (fileName, sound);
					}
					catch (IllegalArgumentException e)
					{
						sound.release ();
						e.printStackTrace ();
					}
					catch (IllegalStateException e)
					{
						sound.release ();
						e.printStackTrace ();
					}
					catch (IOException e)
					{
						sound.release ();
						e.printStackTrace ();
					}
					finally
					{
						try
						{
							fis.close ();
						}
						catch (IOException ignore)
						{
						}
					}
				}
			}
		}
	}
}
