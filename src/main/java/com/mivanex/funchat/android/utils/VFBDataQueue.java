/*
 * Stores byte arrays on disk, one file per key, and tracks each file's size in a binary index so
 * the total can be kept under a cap across runs. On a write, the entry is added or updated, the
 * oldest trimmable entries are deleted while the total is over the cap, the index is saved, and
 * then the data file is written. A read returns the file's bytes and moves its entry to the end of
 * the list. Changes made by reads and writes are saved by rewriting the whole index file.
 */
package com.mivanex.funchat.android.utils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class VFBDataQueue
{
    /**
     * Sum of the lengths of all indexed entries; entries that are not trimmable are never removed
     * to lower it, so it can stay above mMaxBytes.
     */
    private int mTotalBytes;
    private int mMaxBytes;
    /**
     * Trim order: index 0 is the oldest entry, and the end holds the one most recently added or
     * read.
     */
    private ArrayList<CachedItem> mItems;
    private File mIndexFile;
    /**
     * Written first in the index and checked on load; a file with another value or a higher
     * version loads nothing.
     */
    private static final int SIGNATURE = 0x696E6478;
    private static final int CURRENT_VERSION = 1;

    // One entry of the cache index: the file key, its size and whether it may be trimmed.
    private class CachedItem
    {
        private String mKey;
        private int mLength;
        /**
         * Only entries with this set are deleted by trimUntilUnderCap.
         */
        private boolean mVulnerable;
        
        public CachedItem(String inKey, int inLength, boolean isVulnerable)
        {
            mKey = inKey;
            mLength = inLength;
            mVulnerable = isVulnerable;
        }
    } 
    
    public VFBDataQueue(int inMax)
    {
        mMaxBytes = inMax;
        mItems = new ArrayList<CachedItem>(32);
        // A relative path, so it resolves against the process working directory.
        mIndexFile = new File("cacheindex.bin");
        readIndex();
        
    }
    
    public byte[] readFromCache(String inKey)
    {
        // The key is used directly as the file path; a missing file returns null without touching
        // the index.
        File file = new File(inKey);
        if (file.exists())
        {
            FileInputStream input = null;
            try
            {
                input = new FileInputStream(file);
                int len = (int) file.length();
                byte[] data = new byte[len];
                input.read(data, 0, len);
                input.close();
                // Moves the entry to the end so it is trimmed last.
                bringItemForward(inKey);
    
                return data;
            }
            catch (IOException e)
            {
                // On a read failure both the file and its index entry are dropped.
                closeQuietly(input);
                file.delete();
                removeItem(inKey);
            }
        }
        
        return null;
    }
    
    public void writeToCache(String inKey, byte[] inData, boolean isVulnerable)
    {
        // An existing key is updated in place: its size changes, but it keeps its position and no
        // trimming runs.
        CachedItem item = findItemByKey(inKey);
        if (item == null)
        {
            // The new bytes are counted before trimming so room is made for them, and the entry is
            // added after trimming so it cannot remove itself.
            mTotalBytes += inData.length;
            trimUntilUnderCap();
            
            item = new CachedItem(inKey, inData.length, isVulnerable);
            mItems.add(item);
            
        }
        else
        {
            mTotalBytes += inData.length - item.mLength;
            item.mLength = inData.length;
            item.mVulnerable = isVulnerable;
        }
        // The index is saved before the data is written; if the write fails, removeItem saves it
        // again without the entry.
        writeIndex();
        
        File file = new File(inKey);
        FileOutputStream output = null;
        try
        {
            output = new FileOutputStream(file);
            output.write(inData, 0, inData.length);
            output.close();
        }
        catch (IOException e)
        {
            closeQuietly(output);
            file.delete();
            removeItem(inKey);
            e.printStackTrace();
        }
    }
    
    private void readIndex()
    {
        FileInputStream input = null;
        try
        {
            if (mIndexFile.exists())
            {
                input = new FileInputStream(mIndexFile);
                DataInputStream dis = new DataInputStream(input);
                int sig = dis.readInt();                    
                int vers = dis.readInt();   
                if ((sig == SIGNATURE) && (vers <= CURRENT_VERSION))
                {
                    mTotalBytes = 0;
                    int total = dis.readInt();
                    for (int i = 0; i < total; i++)
                    {
                        String key = dis.readUTF();
                        int length = dis.readInt();
                        // This is the flag written from mVulnerable, so it becomes the entry's
                        // trimmable flag.
                        boolean persistent = dis.readBoolean();
                        CachedItem item = new CachedItem(key, length, persistent);
                        mItems.add(item);
                        mTotalBytes += length;
                    }
                }
                
                dis.close();
            }
        }
        catch (IOException e)
        {
            // An unreadable index is deleted, but any entries read before the error stay in the
            // list.
            closeQuietly(input);
            mIndexFile.delete();
        }
    }
    
    private void writeIndex()
    {
        FileOutputStream output = null;
        try
        {
            output = new FileOutputStream(mIndexFile);
            DataOutputStream dos = new DataOutputStream(output);
            
            int total = mItems.size();
            dos.writeInt(SIGNATURE);
            dos.writeInt(CURRENT_VERSION);
            dos.writeInt(total);
            // The layout is the signature, version and count, then for each entry its key as
            // modified UTF-8, its length and its flag.
            for (int i = 0, max = mItems.size(); i < max; i++)
            {
                CachedItem item = mItems.get(i);
                dos.writeUTF(item.mKey);
                dos.writeInt(item.mLength);
                dos.writeBoolean(item.mVulnerable);
            }
            dos.close();
        }
        catch (IOException e)
        {
            closeQuietly(output);
            mIndexFile.delete();
        }
    }
    
    private CachedItem findItemByKey(String inKey)
    {
        for (CachedItem item: mItems)
        {
            if (item.mKey.equals(inKey))
            {
                return item;
            }
        }
        
        return null;
    }
    
    private void removeItem(String inKey)
    {
        CachedItem item = findItemByKey(inKey);
        if (item != null)
        {
            mItems.remove(item);
            mTotalBytes = Math.max(0, mTotalBytes - item.mLength);
            writeIndex();
        }
    }
    
    private static void closeQuietly(Closeable inStream)
    {
        if (inStream != null)
        {
            try
            {
                inStream.close();
            }
            catch (IOException e)
            {
            }
        }
    }
    
    /**
     * Searches from the end, so a repeated read of the newest entry matches on the first check.
     */
    private void bringItemForward(String inKey)
    {
        int last = mItems.size() - 1;
        for (int i = last; i >= 0; i--)
        {
            CachedItem item = mItems.get(i);
            if (item.mKey.equals(inKey))
            {
                if (i < last)
                {
                    // Appending before removing keeps index i valid: [A, B, C] with A at 0 becomes
                    // [A, B, C, A], and remove(0) gives [B, C, A].
                    mItems.add(item);
                    mItems.remove(i);
                    writeIndex();
                    
                }
                break;
            }
        }
    }
    
    private void trimUntilUnderCap()
    {
        for (int i = 0, max = mItems.size(); (i < max) && (mTotalBytes > mMaxBytes); i++)
        {
            CachedItem item = mItems.get(i);
            if (item.mVulnerable)
            {
                assert (mTotalBytes - item.mLength >= 0);
                mTotalBytes = Math.max(0, mTotalBytes - item.mLength);
                File file = new File(item.mKey);
                file.delete();
                // The next entry shifts into slot i, so i and max step back to check it. With a
                // cap of 100 and a total of 150, A is 40 and trimmable, B is 30 and not, C is 20
                // and trimmable: A goes (110), B is skipped, C goes (90), and the loop stops.
                mItems.remove(i);
                max--;
                i--;
            }
        }
    }
}
