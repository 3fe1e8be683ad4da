/*
 * Fetches images by URL for listeners, sharing one download per URL and optionally keeping decoded
 * images in a process-wide cache. The constructor prefixes relative paths with the "imageserver"
 * string, takes the image straight from the cache when present, and otherwise attaches itself to
 * an existing or new ImageRequest held in mgImageRequests. When the response arrives, the request
 * decodes the bytes, broadcasts success or failure to every attached RemoteImage, then removes
 * itself from the table. Each RemoteImage stores the result and forwards the message to its own
 * listener, passing itself as the object.
 */
package com.mivanex.funchat.android.utils;

import com.mivanex.funchat.android.nativestubs.Image;
import com.mivanex.funchat.android.utils.broadcaster.MessageBroadcaster;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.Connection;
import com.mivanex.funchat.android.utils.network.ConnectionListener;

import java.util.Hashtable;

public class RemoteImage implements MessageListener
{
	/**
	 * Both tables are static, so in-flight requests and cached images are shared by all instances
	 * and keyed by the full resolved URL.
	 */
	private static Hashtable mgImageRequests = new Hashtable(500);
	private static Hashtable mgImageCache = new Hashtable(500);

	public Image mImage;

	private String mURL;
	private MessageListener mListener;

	public static RemoteImage loadImage( String inURL, MessageListener inListener, boolean isCacheable )
	{
		return new RemoteImage( inURL, inListener, isCacheable );
	}

	public static void purgeCache()
	{
		mgImageCache.clear();
	}

	private class ImageRequest implements ConnectionListener
	{
		private Connection mConnection;
		private String mURL;
		private MessageBroadcaster mBroadcaster;
		private boolean mCacheable;

		public ImageRequest( String inURL, boolean isCacheable )
		{
			mURL = inURL;
			mCacheable = isCacheable;
			mgImageRequests.put( mURL, this );

			mBroadcaster = new MessageBroadcaster( 5 );

			mConnection = new Connection( inURL, 0, this );
			mConnection.commit();
		}

		@Override
		public void listenToResponse( Connection inConnection, int inRequestID, int inCode, byte[] inContent )
		{
			Image anImage = null;

			// Only 2xx codes are decoded; any other code leaves anImage null, which selects the
			// failure message below.
			if( inCode >= 200 && inCode < 300 )
			{
				anImage = Utils.imageWithData( inContent );
				assert (anImage != null);

				if( mCacheable )
				{
					mgImageCache.put( mURL, anImage );
				}
			}

			// 2060: image loaded, 2061: image loading failed
			int aMessage = anImage != null ? MessageIDs.IMAGE_LOADED_MSG : MessageIDs.IMAGE_LOAD_FAILED_MSG;
			mBroadcaster.notifyListeners( aMessage, mURL, anImage );

			// Removing the URL from mgImageRequests after notifying means a later load of the same
			// URL opens a new connection unless the image was cached.
			cancel();
		}

		public void addListener( MessageListener inListener )
		{
			mBroadcaster.addListener( inListener );
		}

		public void removeListener( MessageListener inListener )
		{
			if( mBroadcaster != null )
			{
				mBroadcaster.removeListener( inListener );

				// When the last listener leaves, the request drops itself from the table; cancel
				// nulls mBroadcaster, so the check above makes a later call do nothing.
				if( mBroadcaster.numListeners() == 0 )
				{
					cancel();
				}
			}
		}

		public void cancel()
		{
			mConnection = null;
			mBroadcaster.removeAllListeners();
			mBroadcaster = null;
			mgImageRequests.remove( mURL );
			mURL = null;
		}
	}

	public RemoteImage( String inURL, MessageListener inListener, boolean isCacheable )
	{
		if( !inURL.startsWith( "http" ) )
		{
			String imageServer = Utils.getString( "imageserver" );
			inURL = imageServer + inURL;
		}

		// On a cache hit, mURL and mListener stay null and no message is ever sent, so callers
		// must read mImage right after construction.
		mImage = (Image) mgImageCache.get( inURL );

		if( mImage == null )
		{
			mURL = inURL;
			mListener = inListener;

			ImageRequest aRequest = (ImageRequest) mgImageRequests.get( mURL );

			// A joining caller shares the existing connection, so its isCacheable value is not
			// used.
			if( aRequest == null )
			{
				aRequest = new ImageRequest( mURL, isCacheable );
			}

			aRequest.addListener( this );
		}
	}

	@Override
	public void listenToMessage( int inMessage, Object inSource, Object inObject )
	{
		// mURL going null marks the load as finished; mImage is null when the load failed.
		mURL = null;

		mImage = (Image) inObject;

		if( mListener != null )
		{
			mListener.listenToMessage( inMessage, inSource, this );
		}
	}
}
