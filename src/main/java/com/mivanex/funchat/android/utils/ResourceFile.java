/*
 * Reads a packed resource archive and serves its entries by integer ID. The data begins with three
 * ints (ID, version, entry count) followed by 16-byte entries of ID, offset, size and flags. Each
 * constructor parses this header into mDictionary, keyed by the decimal string of the ID, after
 * checkCount and checkEntry bound the count and every entry against the total length. The
 * getResource and readResource calls then seek to an entry's offset, in the file stream or in a
 * caller-supplied byte array, and read its bytes. Entries flagged cacheable keep their bytes in
 * ResourceInfo.mBytes, so later calls return that same array.
 */
package com.mivanex.funchat.android.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Resource file reader.
 */
public class ResourceFile
{
    private static final String TAG = "ResourceFile";

    private FileInputStream mInputStream;

    /**
     * Location of one entry; mBytes stays null until a cacheable entry is first read.
     */
    private class ResourceInfo
    {
        public byte[] mBytes = null;
        public int mOffset;
        public int mSize;
        public boolean mCacheable;

        public ResourceInfo( int inOffset, int inSize, boolean isCacheable )
        {
            mOffset = inOffset;
            mSize = inSize;
            mCacheable = isCacheable;
        }
    }

    /**
     * Only bit 0 of the flags word is tested: flags 3 marks an entry cacheable, flags 2 does not.
     */
    private static final int CACHEABLE_BIT = 1;																		// 00000001

    public int mID;
    public int mVersion;
    private Hashtable mDictionary;
    private byte[] inputByteArray;

    public ResourceFile( File inFile ) throws IOException
    {
        mInputStream = new FileInputStream( inFile );
        mInputStream.mark( Integer.MAX_VALUE );

        // The file length is the bound used to validate the count and every entry below.
        long totalLength = inFile.length();

        DataInputStream dis = new DataInputStream( mInputStream );

        // DataInputStream reads each int as four big-endian bytes.
        mID = dis.readInt();
        mVersion = dis.readInt();
        assert (mVersion >= 2);

        int numResources = dis.readInt();
        checkCount( totalLength, numResources );

        mDictionary = new Hashtable( numResources );

        for(int i = 0; i < numResources; ++i)
        {
            int resource = dis.readInt();
            int offset = dis.readInt();
            int size = dis.readInt();
            int flags = dis.readInt();

            checkEntry( totalLength, offset, size );

            ResourceInfo res = new ResourceInfo( offset, size, (flags & CACHEABLE_BIT) != 0 );

            String key = Integer.toString( resource );

            mDictionary.put( key, res );
        }
    }

    public ResourceFile( FileInputStream fis ) throws IOException
    {
        mInputStream = fis;

        mInputStream.mark( Integer.MAX_VALUE );

        // The length comes from the channel, the size of the whole file, while parsing begins at
        // the stream's current position.
        long totalLength = mInputStream.getChannel().size();

        DataInputStream dis = new DataInputStream( mInputStream );

        mID = dis.readInt();
        mVersion = dis.readInt();
        assert (mVersion >= 2);

        int numResources = dis.readInt();
        checkCount( totalLength, numResources );

        mDictionary = new Hashtable( numResources );

        for(int i = 0; i < numResources; ++i)
        {
            int resource = dis.readInt();
            int offset = dis.readInt();
            int size = dis.readInt();
            int flags = dis.readInt();

            checkEntry( totalLength, offset, size );

            ResourceInfo res = new ResourceInfo( offset, size, (flags & CACHEABLE_BIT) != 0 );

            String key = Integer.toString( resource );

            mDictionary.put( key, res );
        }
    }

    /**
     * This form leaves mInputStream unset, so its entries are read with getResource(int, byte[])
     * by passing the same array again.
     */
    public ResourceFile( byte[] resourceByteArray ) throws IOException
    {
        ByteArrayInputStream inputStreamFrArray = new ByteArrayInputStream( resourceByteArray );

        inputStreamFrArray.mark( Integer.MAX_VALUE );

        long totalLength = resourceByteArray.length;

        DataInputStream dis = new DataInputStream( inputStreamFrArray );

        mID = dis.readInt();
        mVersion = dis.readInt();
        assert (mVersion >= 2);

        int numResources = dis.readInt();
        checkCount( totalLength, numResources );

        mDictionary = new Hashtable( numResources );

        for(int i = 0; i < numResources; ++i)
        {
            int resource = dis.readInt();
            int offset = dis.readInt();
            int size = dis.readInt();
            int flags = dis.readInt();

            checkEntry( totalLength, offset, size );

            ResourceInfo res = new ResourceInfo( offset, size, (flags & CACHEABLE_BIT) != 0 );

            String key = Integer.toString( resource );

            mDictionary.put( key, res );
        }
    }

    private static void checkCount( long inLength, int inCount ) throws IOException
    {
        // Each entry takes 16 bytes after a 12-byte header; a length of 60 allows (60 - 12) / 16 =
        // 3 entries, so a count of 4 is rejected.
        if(inCount < 0 || inCount > (inLength - 12) / 16)
        {
            throw new IOException( "Invalid resource count." );
        }
    }

    private static void checkEntry( long inLength, int inOffset, int inSize ) throws IOException
    {
        // The long cast keeps the sum from wrapping: offset 2,000,000,000 plus size 500,000,000
        // would turn negative as an int and pass.
        if(inOffset < 0 || inSize < 0 || (long) inOffset + inSize > inLength)
        {
            throw new IOException( "Invalid resource entry." );
        }
    }

    public void close() throws IOException
    {
        mInputStream.close();
    }

    /**
     * Returns -1 for an unknown ID instead of throwing, unlike the read methods.
     */
    public int getResourceSize( int inID )
    {
        String key = Integer.toString( inID );
        int mSize;
        Object o = mDictionary.get( key );

        if(o != null)
        {
            ResourceInfo ri = (ResourceInfo) o;
            mSize = ri.mSize;
        }
        else
        {
            mSize = -1;
        }

        return mSize;
    }

    public byte[] getResource( int inID, byte[] resourceByteArray ) throws IOException
    {
        // A fresh stream over the array starts at position 0, so skipping mOffset lands on the
        // entry's absolute offset.
        ByteArrayInputStream inputStreamFrArray = new ByteArrayInputStream( resourceByteArray );

        byte[] bytes;
        String key = Integer.toString( inID );
        Object o = mDictionary.get( key );

        if(o == null)
        {
            throw new IOException( "Resource not found." );
        }

        ResourceInfo ri = (ResourceInfo) o;

        // Cached bytes are returned as they are, without reading the passed array.
        if(ri.mBytes != null)
        {
            bytes = ri.mBytes;
        }
        else
        {
            bytes = new byte[ri.mSize];
            inputStreamFrArray.skip( ri.mOffset );
            inputStreamFrArray.read( bytes, 0, ri.mSize );

            if(ri.mCacheable)
            {
                ri.mBytes = bytes;
            }
        }

        return bytes;
    }

    public byte[] getResource( int inID ) throws IOException
    {
        byte[] bytes;
        String key = Integer.toString( inID );
        Object o = mDictionary.get( key );

        if(o == null)
        {
            throw new IOException( "Resource not found." );
        }

        ResourceInfo ri = (ResourceInfo) o;

        if(ri.mBytes != null)
        {
            bytes = ri.mBytes;
        }
        else
        {
            bytes = new byte[ri.mSize];
            // FileInputStream has no mark/reset; rewind through the channel
            mInputStream.getChannel().position( 0 );
            // After the rewind, skipping mOffset reaches the absolute offset from the start of the
            // file.
            mInputStream.skip( ri.mOffset );
            mInputStream.read( bytes, 0, ri.mSize );

            if(ri.mCacheable)
            {
                ri.mBytes = bytes;
            }
        }

        return bytes;
    }

    /**
     * Copies into the caller's array starting at inOffset; this method never fills the cache.
     */
    public void readResource( int inID, byte[] inBytes, int inOffset, int inLength ) throws IOException
    {
        String key = Integer.toString( inID );
        Object o = mDictionary.get( key );

        if(o == null)
        {
            throw new IOException( "Resource not found." );
        }

        ResourceInfo ri = (ResourceInfo) o;

        if(ri.mBytes != null)
        {
            // The cached branch copies inLength bytes, without the cap to the entry size used in
            // the file branch.
            System.arraycopy( ri.mBytes, 0, inBytes, inOffset, inLength );
        }
        else
        {
            // File reads are capped at the entry size: asking for 100 bytes of a 40-byte resource
            // reads 40.
            int len = Math.min( inLength, ri.mSize );
            // Rewinds like getResource so the skip below counts from the start of the file.
            mInputStream.getChannel().position( 0 );
            mInputStream.skip( ri.mOffset );
            mInputStream.read( inBytes, inOffset, len );
        }
    }
}
