/*
 * Keeps an ordered list of inbox items, built either from the item children of an XML tag or from
 * a binary file, and can save the list back to that file. The file holds a signature int, a
 * version int and an item count, then each item written through InboxItemFactory. Only a list
 * built from a File has mFile set, so saveToFile and readFromFile need that constructor. Additions
 * are capped at BOOKMARK_CAPACITY and refuse duplicate IDs.
 */
package com.mivanex.funchat.android.inbox;

import com.mivanex.funchat.android.utils.Contacts;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class InboxItemList
{
	public static final int ADD_INBOX_ITEM_NO_ERROR = 0;
	public static final int ADD_INBOX_ITEM_FULL_ERROR = 1;
	public static final int ADD_INBOX_ITEM_ALREADY_EXISTS_ERROR = 2;
	
	public InboxItemList(XMLTag inTag)
	{
		mID = inTag.getAttribute("id");
		mName = inTag.getAttribute("name");
		mItems = readFromTag(inTag);
	}
	
	public InboxItemList(File inFile)
	{
		mFile = inFile;
		mItems = readFromFile();
	}
	
	public int size()
	{
		return mItems.size();
	}
	
	public InboxItem getItem(int inIndex)
	{
		return mItems.get(inIndex);
	}
	
	public InboxItem findItemByID(String inID)
	{
		for (InboxItem i : mItems)
		{
			if (i.mID.equals(inID))
			{
				return i;
			}
		}
		
		return null;
	}
	
	/**
	 * Capacity is checked before duplicates, so a full list returns FULL_ERROR even for an ID it
	 * already holds.
	 */
	public int addItem(InboxItem inItem)
	{
		if (mItems.size() >= BOOKMARK_CAPACITY)
		{
			return ADD_INBOX_ITEM_FULL_ERROR;
		}
		else if (findItemByID(inItem.mID) != null)
		{
			return ADD_INBOX_ITEM_ALREADY_EXISTS_ERROR;
		}
		else
		{
			mItems.add(inItem);
			return ADD_INBOX_ITEM_NO_ERROR;
		}
	}
	
	/**
	 * Only the first item with that ID is removed. Returning straight after the remove keeps the
	 * for-each loop from stepping its iterator over a changed ArrayList, which would throw
	 * ConcurrentModificationException.
	 */
	public boolean removeItemByID(String inID)
	{
		for (InboxItem i : mItems)
		{
			if (i.mID.equals(inID))
			{
				mItems.remove(i);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * contains and remove use equals, which none of these item classes overrides, so this matches
	 * the same object, not an item with equal fields.
	 */
	public boolean removeItem(InboxItem inItem)
	{
		if (mItems.contains(inItem))
		{
			mItems.remove(inItem);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * The destination index applies after the removal: for [A,B,C,D], moving 0 to 2 removes A to
	 * give [B,C,D], then inserts at 2 to give [B,C,A,D]. The asserts run only when assertions are
	 * enabled.
	 */
	public void moveItemAtIndex(int inSrcIndex, int inDstIndex)
	{
		assert(inSrcIndex != inDstIndex);
		assert(inSrcIndex >= 0 && inSrcIndex < mItems.size());
		assert(inDstIndex >= 0 && inDstIndex < mItems.size());
		
		InboxItem src = getItem(inSrcIndex);
		mItems.remove(inSrcIndex);
		mItems.add(inDstIndex, src);
	}
	
	public void contactsLoaded(Contacts inContacts)
	{
		for (InboxItem i : mItems)
		{
			i.contactsLoaded(inContacts);
		}
	}
	
	/**
	 * Errors are printed rather than thrown, so the caller is not told when a save fails, and the
	 * file may be partly written.
	 */
	public void saveToFile()
	{
		assert(mFile != null);

		FileOutputStream output = null;
		try
		{
			output = new FileOutputStream(mFile);
			DataOutputStream dataOutput = new DataOutputStream(output);
			dataOutput.writeInt(BOOKMARK_SIGNATURE);
			dataOutput.writeInt(BOOKMARK_VERSION);
			
			int numItems = size();
			dataOutput.writeInt(numItems);
			
			for (int n = 0; n < numItems; n++)
			{
				InboxItem item = getItem(n);
				InboxItemFactory.writeToStream(item, dataOutput);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public ArrayList<InboxItem> readFromFile()
	{
		assert(mFile != null);
		
		ArrayList<InboxItem> items = new ArrayList<InboxItem>(20);
		
		FileInputStream input = null;
		try
		{
			input = new FileInputStream(mFile);
			DataInputStream dataInput = new DataInputStream(input);
			
			// The && stops after a wrong signature without reading the version. Either mismatch
			// leaves the returned list empty.
			if (dataInput.readInt() == BOOKMARK_SIGNATURE && dataInput.readInt() == BOOKMARK_VERSION)
			{
				int numItems = dataInput.readInt();
				
				for (int n = 0; n < numItems; n++)
				{
					InboxItem item = InboxItemFactory.createFromStream(dataInput);
					// A null result means the factory did not recognise the type tag; that entry
					// still counts toward numItems.
					if (item != null)
					{
						items.add(item);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Items read before the error stay in the list, because items is returned after the
			// catch.
			System.out.println("unable to read bookmarked item list (non-critical)");
			e.printStackTrace();
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return items;
	}
	
	private ArrayList<InboxItem> readFromTag(XMLTag inTag)
	{
		ArrayList<XMLTag> items = inTag.getTagsByName("item", false);
		ArrayList<InboxItem> itemList = new ArrayList<InboxItem>(items.size());
		
		for (XMLTag item: items)
		{
			// An unknown kind is skipped.
			InboxItem parsed = InboxItemFactory.createFromXML(item);
			if (parsed != null)
			{
				itemList.add(parsed);
			}
		}
		
		return itemList;
	}
	
	private ArrayList<InboxItem> mItems;
	private File mFile;
	
	public String mID;
	public String mName;
	
	/**
	 * On read, the signature and version must both match before any items load, so changing either
	 * makes existing files read as empty.
	 */
	private static final int BOOKMARK_CAPACITY = 100;
	private static final int BOOKMARK_SIGNATURE = 0x626d726b;
	private static final int BOOKMARK_VERSION = 1;
}
