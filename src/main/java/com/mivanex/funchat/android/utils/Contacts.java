package com.mivanex.funchat.android.utils;

import com.mivanex.funchat.android.addresses.impl.PhoneNumberFormatter;
import com.mivanex.funchat.android.utils.broadcaster.MessageBroadcaster;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;

import java.util.Hashtable;

/**
 * <pre>
 * Holds contact names keyed by phone number and e-mail address.
 *
 * The caller can register to the contacts instance as an observer;
 * if the contacts are already loaded, a newly registered listener
 * is notified at once. The caller can also check the instance
 * variable <code>mLoaded</code>.
 * </pre>
 */
public class Contacts implements Runnable {
  /**
   * Created on the first getInstance call. Construction starts the loading thread.
   */
  private static Contacts mgContacts = null;

  public boolean mLoaded;
  // contact names by phone number and by e-mail address
  private Hashtable mPhoneNumbers   = new Hashtable(200);
  private Hashtable mEmailAddresses = new Hashtable(100);
  private MessageBroadcaster mBroadcaster = new MessageBroadcaster(5);

  public static Contacts getInstance()
  {
    if (mgContacts == null)
    {
      mgContacts = new Contacts();
    }
    return mgContacts;
  }

  /**
   * Removes the static instance of Contact.
   */
  public static void purgeCache()
  {
    // The instance is kept while still loading, so a second instance and loading thread are not
    // started mid-load.
    if ((mgContacts != null) && (mgContacts.mLoaded))
    {
      mgContacts = null;
    }
  }

  private Contacts()
  {
    // The thread runs run() on this instance. Listeners hear of completion through
    // notifyListeners.
    Thread t = new Thread(this);
    t.start();
  }

  public void addListener(MessageListener inListener)
  {
    mBroadcaster.addListener(inListener);
    // A listener added after loading would otherwise miss the loaded message.
    if (mLoaded)
    {
      // contacts loaded message
      inListener.listenToMessage(MessageIDs.CONTACTS_LOADED_MSG, this, null);
    }
  }

  public void removeListener(MessageListener inListener)
  {
    mBroadcaster.removeListener(inListener);
  }

  public String findUserNameByPhone(String inPhoneNumber)
  {
    return (String) mPhoneNumbers.get(inPhoneNumber);
  }

  public String findUserNameByEmail(String inEmailAddress)
  {
    return (String) mEmailAddresses.get(inEmailAddress);
  }

  public String findUserNameByAddress(String inAddress)
  {
    // Phone keys must be stored in stripped form and e-mail keys in lower case, or these lookups
    // miss.
    String userName = findUserNameByPhone(PhoneNumberFormatter.getInstance().strip(inAddress));
    if (userName == null)
      userName = findUserNameByEmail(inAddress.toLowerCase());
    return userName;
  }
  public void notifyListeners()
  {
    // contacts loaded message
    mBroadcaster.notifyListeners(MessageIDs.CONTACTS_LOADED_MSG, this, null);
  }

  // Runnable
  public void run()
  {
  }
}
