/*
 * Keeps a capped, ordered list of recipients with no repeated address location, held either in
 * memory or backed by a file. The file-backed list reads itself on construction and writes on
 * demand: a signature, a version, a count, then a name and address per entry. addRecentRecipients
 * puts incoming entries at the front and evicts from the end to stay within mMaximum.
 */
package com.mivanex.funchat.android.people;

import com.mivanex.funchat.android.addresses.Address;
import com.mivanex.funchat.android.addresses.AddressFactory;
import com.mivanex.funchat.android.utils.network.URL;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RecipientList
{
	private static final String	TAG					= "RecipientList";
	private static final int	RECIPIENT_SIGNATURE	= 0x72637074;	// "rcpt"
	private static final int	RECIPIENT_VERSION	= 1;

	public int					mMaximum;
	private ArrayList<Recipient> mRecipients;
	private File				mFile;

	public RecipientList(final int inMax)
	{
		// For transient lists.
		mMaximum = inMax;
		mRecipients = new ArrayList<Recipient>();
	}

	/**
	 * Reads the file straight away, so saved entries are present when construction returns; a
	 * missing or unreadable file leaves the list empty.
	 */
	public RecipientList(final File inFile, final int inMax)
	{
		// For persitent lists
		mFile = inFile;
		mMaximum = inMax;
		mRecipients = new ArrayList<Recipient>();
		read();
	}

	public RecipientList(final RecipientList rhs)
	{
		mMaximum = rhs.mMaximum;
		mRecipients = new ArrayList<Recipient>(rhs.mRecipients);
	}

	public int size()
	{
		return mRecipients.size();
	}

	public Recipient getRecipient(final int index)
	{
		return mRecipients.get(index);
	}

	public boolean contains(final Recipient inRecipient)
	{
		if (mRecipients.size() > 0)
		{
			for (int i = 0; i < mRecipients.size(); i++)
			{
				if (inRecipient.mAddress.getLocationUnformatted()
						.equals(mRecipients.get(i).mAddress.getLocationUnformatted()))
				{
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Rejects a recipient whose unformatted location is already present, then rejects any addition
	 * once size reaches mMaximum; with a cap of 0 nothing is ever added.
	 */
	public boolean addRecipient(final Recipient inRecipient)
	{
		if (contains(inRecipient))
		{
			return (false);
		}
		if (mRecipients.size() >= mMaximum)
		{
			return false;
		}
		else
		{
			mRecipients.add(inRecipient);
			return true;
		}
	}

	public void addRecentRecipients(final RecipientList rhs)
	{
		// Walk the incoming list backwards, so the new items put at the
		// beginning.
		for (int i = rhs.size() - 1; i >= 0; i--)
		{
			final Recipient recipient = rhs.getRecipient(i);
			if (!contains(recipient))
			{
				// For example, with a cap of 3, list [A,B,C] and incoming [D,E]: E evicts C,
				// giving [E,A,B], then D evicts B, giving [D,E,A], so the incoming order is kept
				// at the front.
				while (mRecipients.size() >= mMaximum)
				{
					// Removing from the end, keep things in LIFO order
					mRecipients.remove((mRecipients.size() - 1));
				}

				// Put this new one at the top
				mRecipients.add(0, recipient);
			}
		}

	}

	public boolean removeRecipient(final Recipient inRecipient)
	{

		// Unlike contains, this matches through Recipient.equals, so both name and address must
		// agree; an entry with the same location but a different name is not removed.
		if (mRecipients.contains(inRecipient))
		{
			mRecipients.remove(inRecipient);
			return true;
		}
		return false;

	}

	public void removeAll()
	{
		mRecipients.clear();

	}

	public void writeToURL(final URL url)
	{
		final int total = mRecipients.size();
		url.addInt("numrecipients", total);
		for (int i = 0; i < total; i++)
		{
			final Recipient r = getRecipient(i);
			url.addInt("rtype" + i, r.mAddress.getType());
			url.addString("raddr" + i,
					r.mAddress.getLocationUnformatted());
			url.addString("rname" + i, r.mName);
		}
	}

	public void write()
	{
		assert (mFile != null);

		FileOutputStream output = null;
		try
		{
			output = new FileOutputStream(mFile);
			final DataOutputStream dos = new DataOutputStream(output);
			dos.writeInt(RECIPIENT_SIGNATURE);
			dos.writeInt(RECIPIENT_VERSION);
			final int total = size();
			dos.writeInt(total);
			for (int i = 0; i < total; i++)
			{
				final Recipient recipient = getRecipient(i);
				final Address address = recipient.mAddress;
				dos.writeUTF(recipient.mName);
				AddressFactory.writeAddress(address, dos);
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeStream(output);
		}
	}

	public void read()
	{
		assert (mFile != null);

		FileInputStream input = null;
		try
		{
			input = new FileInputStream(mFile);
			final DataInputStream dis = new DataInputStream(input);
			// A wrong signature or version skips the body and leaves the list empty; the second
			// readInt runs only if the signature matches.
			if ((dis.readInt() == RECIPIENT_SIGNATURE) &&
					(dis.readInt() == RECIPIENT_VERSION))
			{
				int total = dis.readInt();
				// A file written under a larger cap yields only its first mMaximum entries.
				total = Math.min(total, mMaximum);
				for (int i = 0; i < total; i++)
				{
					final String name = dis.readUTF();
					final Address address = AddressFactory.readAddress(dis);
					// The saved name goes in the last-name slot with a null first name, so it
					// becomes the display name unchanged; no image link is stored, so it reads
					// back as null.
					final Recipient recipient = new Recipient(address,
							null, name, null);
					addRecipient(recipient);
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeStream(input);
		}
	}

	private static void closeStream(final Closeable inStream)
	{
		if (inStream != null)
		{
			try
			{
				inStream.close();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
