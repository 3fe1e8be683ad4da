/*
 * Lets the user pick message recipients from three tabs: the signed-in subscriber's friends, a
 * recent list kept in SharedPreferences, and the device address book loaded on a background
 * AsyncTask. The Done button turns every ticked entry into a Recipient added to the application's
 * shared RecipientList, moves ticked phone and email entries to the front of the recent list, and
 * closes the activity. State lives in static fields: row arrays, parallel friend lists and list
 * views, all read by the static adapters, so onCreate must set mContext and find the views before
 * any setup method or adapter runs. The recent list is one string: records joined by
 * BOUNDARY_RECORD, each holding type, name and address joined by BOUNDARY_FIELD.
 */
package com.mivanex.funchat.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanex.funchat.android.addresses.impl.EmailAddress;
import com.mivanex.funchat.android.addresses.impl.PhoneNumber;
import com.mivanex.funchat.android.addresses.impl.UserAddress;
import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.people.UserList;
import com.mivanex.funchat.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class FMAddressBookRecent extends ListActivity {
    /**
     * Static so the static setupRecentContacts can reach it; assigned in setupLayout, so it is
     * null until onCreate has run that method.
     */
    static ListView recentListView;
    static ListAdapter mRecentListAdapter;

    /**
     * Field separator inside one recent record. For example, a record is written as
     * "Phone-BoUnD-FlD-Ann-BoUnD-FlD-555" and read back by splitting on this string, since neither
     * boundary contains regex metacharacters.
     */
    private static final String BOUNDARY_FIELD = "-BoUnD-FlD-";
    /**
     * Record separator. It goes between records but never after the last written one, so split
     * returns exactly the stored records, e.g. "recA-BoUnD-ReC-recB" gives two.
     */
    private static final String BOUNDARY_RECORD = "-BoUnD-ReC-";
    /**
     * Key of the serialized recent string inside the preferences file named by
     * SHARED_PREFERENCES_FILE; an absent key reads as "", which every reader treats as zero
     * records.
     */
    private static final String PREF_RECENT_CONTACTS = "pref_recent_contacts";
    private static final String SHARED_PREFERENCES_FILE = "shared_preferences_file";
    /**
     * Cap on address-book rows; getOldContacts keeps totals at MAX_CONTACTS - 1 and the adapters
     * clamp positions to that same last index.
     */
    private static final int MAX_CONTACTS = 5000;
    private static final String TAG = "FMAddressBookRecent";
    private Button mFriendsButton;
    private Button mFriendsNonselectedButton;
    private Button mRecentNonselectedButton;
    private Button mRecentButton;
    private Button mContactsButton;
    private Button mContactsNonselectedButton;
    /**
     * Row layout shared with the adapter: [0] type "Phone" or "Email", [1] name, [2] number or
     * address, [3] "name <address>" used as the duplicate key, [4] tick flag "1" or "0".
     * getOldContacts fills this preallocated array in place; the other branch of
     * createContactsList replaces it with the returned array.
     */
    private static String[][] mFormattedContacts = new String[ 5000 ][ 5 ];
    private static Subscriber mSubscriber;
    private static UserList mUserList;
    /**
     * Tick state for each friend, indexed like mUserList; mBitmapAdapterList, mThreadBusyList,
     * mImages and mNames are parallel lists of the same length, all built together in
     * setupFriendContacts.
     */
    private static ArrayList<Boolean> mFriendsSelected;
    private static FriendsAdapter mFriendsListAdapter;
    private static TextView friendsListText;
    private static ListView friendsListView;
    private static ArrayList<Bitmap> mBitmapAdapterList;
    private static ArrayList<Boolean> mThreadBusyList;
    private static ArrayList<String> mImages;
    private static ArrayList<String> mNames;
    /**
     * The running activity, set first in onCreate; the static setup methods and adapters use it
     * for preferences and layout inflation.
     */
    private static Context mContext;
    /**
     * Recent rows in the column layout of mFormattedContacts plus an unused-by-readers [5] set to
     * "0". Rebuilt from preferences by setupRecentContacts, which resets every tick to "0"; ticks
     * exist only in this array.
     */
    private static String[][] mRecentContacts;
    /**
     * Number of valid rows in mFormattedContacts; EfficientAdapter.getCount and the second pass of
     * saveSelectedContacts read only this many rows.
     */
    private static int mContactsTotal;
    private static TextView recentListText;
    ListAdapter mAdapter;
    /**
     * Selects which contacts query createContactsList runs: below 5 the legacy Contacts provider,
     * otherwise FMContactsSdk5Recent.
     */
    private int mFirmwareVersion;
    private String mMessageAppType = "";
    /**
     * Which tab is showing; the show methods keep exactly one of these three flags true, and
     * mRecentListVisible decides whether the menu offers clearing the recent list.
     */
    private boolean mFriendsListVisible;
    private boolean mRecentListVisible;
    private boolean mContactListVisible;
    private FrameLayout mContactsLayout;
    private FrameLayout mFriendsLayout;
    private FrameLayout mRecentLayout;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_book_list_recent);
        // Must come before the setup calls below, because setupFriendContacts, setupRecentContacts
        // and the adapters read mContext.
        mContext = this;

        // The friends tab is taken as the initial tab without calling showFriendContacts, so the
        // layout file must show that tab first.
        mFriendsListVisible = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMessageAppType = extras.getString("com.mivanex.funmail.android.ADDRESS_BOOK_MESSAGE_APP_TYPE");
        }

        // Finds and stores the list views and hint texts that both setup methods below write to;
        // calling them earlier would hit null views.
        setupLayout();
        // Reads ApplicationClass.mSubscriber.mFriends. Without a subscriber no friends are listed,
        // and onResume closes the window.
        setupFriendContacts();
        // Reads the saved recent string and builds the recent tab synchronously, before the
        // address book is loaded.
        setupRecentContacts();

        // The address-book query runs off the UI thread; the result reaches the screen only in
        // ContactsThread.onPostExecute through setupContactsListView.
        ContactsThread contactsThread = new ContactsThread();
        contactsThread.execute( "" );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, including the first, so the window also closes when the
        // subscriber is cleared while it sits in the background.
        if ( ApplicationClass.mSubscriber == null ) {
            // Person has probably banned themselves.
            SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
            // Read from the same preferences file as the recent list; with the default false the
            // launch screen is started after finishing, and only a stored true closes without
            // relaunching.
            Boolean forceClose = settings.getBoolean("force_close", false);
            finish();
            if ( !forceClose ) {
                Intent launchIntent = new Intent( this, Launch.class );
                startActivity( launchIntent );
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // Android calls this only for configuration changes the activity declares it handles
        // itself; it adds nothing to the default behaviour.
        super.onConfigurationChanged( newConfig );
    }

    /**
     * Each tab has two buttons, a selected and a non-selected look, and the show methods swap
     * which of the pair is visible; both buttons of a pair lead to the same show method.
     */
    private void setupLayout() {
        mFriendsLayout = (FrameLayout) findViewById(R.id.address_book_friends_layout );
        friendsListText = (TextView) findViewById( R.id.address_book_friends_list_empty );
        friendsListView = (ListView) findViewById( R.id.address_book_friends_list );
        mRecentLayout = (FrameLayout) findViewById(R.id.address_book_recent_layout );
        recentListText = (TextView) findViewById( R.id.address_book_recent_list_empty );
        recentListView = (ListView) findViewById( R.id.address_book_recent_list );
        mContactsLayout = (FrameLayout) findViewById(R.id.address_book_contacts_layout );

        ImageButton backButton = (ImageButton)findViewById( R.id.address_book_back_button );
        backButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                finish();
            }
        } );

        // Done is the only way the picked entries reach the recipient list; Back closes without
        // saving anything.
        ImageButton doneButton = (ImageButton)findViewById( R.id.address_book_done_button );
        doneButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                saveSelectedContacts();
            }
        } );

        mFriendsButton = (Button)findViewById( R.id.address_book_tab_friends_selected );
        mFriendsButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                showFriendContacts();
            }
        } );

        mFriendsNonselectedButton = (Button)findViewById( R.id.address_book_tab_friends_nonselected );
        mFriendsNonselectedButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                showFriendContacts();
            }
        } );

        mRecentButton = (Button)findViewById( R.id.address_book_tab_recent_selected );
        mRecentButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                showRecentContacts();
            }
        } );

        mRecentNonselectedButton = (Button)findViewById( R.id.address_book_tab_recent_nonselected );
        mRecentNonselectedButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                showRecentContacts();
            }
        } );

        // The selected contacts button gets no listener, so only its non-selected twin switches to
        // the contacts tab.
        mContactsButton = (Button)findViewById( R.id.address_book_tab_contacts_selected );
        mContactsNonselectedButton = (Button)findViewById( R.id.address_book_tab_contacts_nonselected );
        mContactsNonselectedButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                showContacts();
            }
        } );
    }

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Item id 1 is the value that onPrepareOptionsMenu looks up and onOptionsItemSelected
		// switches on; all three must change together.
		menu.add(0, 1, 0, "Clear recent list").setIcon( R.drawable.ic_menu_clear_playlist );

		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Called before each menu display, so the clear item is offered only while the recent tab
        // is the one showing.
        MenuItem clearRecent = menu.findItem( 1 );

        if ( mRecentListVisible == true ) {
            clearRecent.setVisible( true );
        } else {
            clearRecent.setVisible( false );
        }

        return true;
    }

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Returning false for any other id leaves the item to the default handling of the
		// framework.
		boolean result = false;

		switch (item.getItemId())
		{
			case 1:
				clearRecentList();

				result = true;
				break;
		}

		return result;
	}

    /**
     * Empties both the in-memory rows and the stored string, then rebuilds the tab;
     * setupRecentContacts sees "", keeps zero rows, shows the hint and notifies the adapter
     * already set.
     */
    private void clearRecentList() {
        // Replaced again by setupRecentContacts below; it keeps the array at zero rows until then.
        mRecentContacts = new String[0][6];

        SharedPreferences prefs = getSharedPreferences( SHARED_PREFERENCES_FILE, 0 );
        // commit writes synchronously, so the setupRecentContacts call below reads the empty
        // string rather than the old list.
        prefs.edit().putString( PREF_RECENT_CONTACTS, "" ).commit();

        setupRecentContacts();
	}

    /**
     * Each show method sets one button of each pair visible, one of the three flags true, and one
     * of the three frame layouts visible; a new tab needs entries in all three methods.
     */
    private void showFriendContacts() {
        mFriendsButton.setVisibility( View.VISIBLE );
        mFriendsNonselectedButton.setVisibility( View.GONE );
        mRecentButton.setVisibility( View.GONE );
        mRecentNonselectedButton.setVisibility( View.VISIBLE );
        mContactsButton.setVisibility( View.GONE );
        mContactsNonselectedButton.setVisibility( View.VISIBLE );

        mFriendsListVisible = true;
        mRecentListVisible = false;
        mContactListVisible = false;

        mFriendsLayout.setVisibility( View.VISIBLE );
        mRecentLayout.setVisibility( View.GONE );
        mContactsLayout.setVisibility( View.GONE );
    }

    private void showRecentContacts() {
        mFriendsButton.setVisibility( View.GONE );
        mFriendsNonselectedButton.setVisibility( View.VISIBLE );
        mRecentButton.setVisibility( View.VISIBLE );
        mRecentNonselectedButton.setVisibility( View.GONE );
        mContactsButton.setVisibility( View.GONE );
        mContactsNonselectedButton.setVisibility( View.VISIBLE );

        mFriendsListVisible = false;
        mRecentListVisible = true;
        mContactListVisible = false;

        mFriendsLayout.setVisibility( View.GONE );
        mRecentLayout.setVisibility( View.VISIBLE );
        mContactsLayout.setVisibility( View.GONE );
    }

    private void showContacts() {
        mFriendsButton.setVisibility( View.GONE );
        mFriendsNonselectedButton.setVisibility( View.VISIBLE );
        mRecentButton.setVisibility( View.GONE );
        mRecentNonselectedButton.setVisibility( View.VISIBLE );
        mContactsButton.setVisibility( View.VISIBLE );
        mContactsNonselectedButton.setVisibility( View.GONE );

        mFriendsListVisible = false;
        mRecentListVisible = false;
        mContactListVisible = true;

        mFriendsLayout.setVisibility( View.GONE );
        mRecentLayout.setVisibility( View.GONE );
        mContactsLayout.setVisibility( View.VISIBLE );
    }

    @Override
    public void onListItemClick( ListView parentListView,
            View view, int position, long id ) {
        // ListActivity routes clicks here; this compares the clicked list against the recent list
        // and the activity's own list (the address book) to decide which one was tapped.
        ListView recentListView = (ListView) findViewById( R.id.address_book_recent_list );
        mRecentListVisible = (recentListView == parentListView ? true : false );
        if ( mRecentListVisible ) {
            mRecentListVisible = true;
        } else {
            mRecentListVisible = false;
        }

        ListView contactsListView = getListView();
        // Only the activity's own list toggles anything here; position indexes mFormattedContacts
        // directly because EfficientAdapter maps each position to the row of the same index.
        mContactListVisible = (contactsListView == parentListView ? true : false );
        if ( mContactListVisible ) {
            mContactListVisible = true;

            // Flips the tick flag in column 4; the row's checkmark is not redrawn here but shows
            // the new state the next time EfficientAdapter binds that row.
            if ( mFormattedContacts[ position ][ 4 ] == "0" ) {
                mFormattedContacts[ position ][ 4 ] = "1";
            } else {
                mFormattedContacts[ position ][ 4 ] = "0";
            }
        } else {
            mContactListVisible = false;
        }
    }

    /**
     * Three passes in order: ticked recent rows, ticked address-book rows, ticked friends. Column
     * 3 keys collected in mRemoveDuplicates stop an entry ticked in both the recent and the
     * contacts tab from being added twice.
     */
    private void saveSelectedContacts() {
        // Get the global application class to access variables.
        ApplicationClass appClass = ApplicationClass.getInstance();

        // Instantiate recipient list if empty.
        if ( appClass.mRecipientList == null ) {
            // Created on first use so every pass below has a list to add to; an existing list
            // keeps its earlier recipients and gains the new ones.
            appClass.mRecipientList = new RecipientList( 100 );
        }
        RecipientList recipientList = appClass.mRecipientList;

        // A snapshot taken once: addToRecentList below rewrites the stored string on each pick,
        // but this loop keeps walking the rows read here, with ticks copied from mRecentContacts.
        String[][] mRecentSelected = getRecentContacts();

        ArrayList<String> mRemoveDuplicates = new ArrayList<String>();

        String mSelectedContactsStatus = "";

        // Counts added entries so only the first key goes in without a leading ", ".
        int mContactCount = 0;

        for ( int i = 0; i < mRecentSelected.length; i++ ) {
            if ( mRecentSelected[ i ][ 4 ] == "1" ) {
                boolean mCanAdd = true;

                if ( mCanAdd || !mRemoveDuplicates.contains( mRecentSelected[ i ][ 3 ] ) ) {
                    mRemoveDuplicates.add( mRecentSelected[ i ][ 3 ] );
                    if ( mContactCount > 0 ) {
                        mSelectedContactsStatus += ( ", " + mRecentSelected[ i ][ 3 ] );
                    } else {
                        mSelectedContactsStatus += ( mRecentSelected[ i ][ 3 ] );
                    }
                    mContactCount++;

                    // Put recent contact at front of list.
                    addToRecentList( getRecentContacts(), mRecentSelected[ i ][ 0 ], mRecentSelected[ i ][ 1 ], mRecentSelected[ i ][ 2 ] );
                    // Column 0 picks the address class: "Phone" makes a PhoneNumber, "Email" an
                    // EmailAddress; a row of any other type still moves to the front of the recent
                    // list but adds no recipient.
                    if ( mRecentSelected[ i ][ 0 ].equals( "Phone" ) ) {
                        PhoneNumber address = new PhoneNumber( mRecentSelected[ i ][ 2 ] );
                        Recipient recipient = new Recipient( address, mRecentSelected[ i ][ 1 ], "", "" );
                        recipientList.addRecipient( recipient );
                    } else if ( mRecentSelected[ i ][ 0 ].equals( "Email" ) ) {
                        EmailAddress address = new EmailAddress( mRecentSelected[ i ][ 2 ] );
                        Recipient recipient = new Recipient( address, mRecentSelected[ i ][ 1 ], "", "" );
                        recipientList.addRecipient( recipient );
                    }
                }
            }
        }

        // Walks only the first mContactsTotal rows, so stale rows past that count in the
        // preallocated array are ignored.
        for ( int i = 0; i < mContactsTotal; i++ ) {
            if ( mFormattedContacts[ i ][ 4 ] == "1" ) {
                // Skips a contact already taken from the recent tab, because both tabs build
                // column 3 the same way as "name <address>".
                if ( !mRemoveDuplicates.contains( mFormattedContacts[ i ][ 3 ] ) ) {
                    mRemoveDuplicates.add( mFormattedContacts[ i ][ 3 ] );
                    if ( mContactCount > 0 ) {
                        mSelectedContactsStatus += ( ", " + mFormattedContacts[ i ][ 3 ] );
                    } else {
                        mSelectedContactsStatus += ( mFormattedContacts[ i ][ 3 ] );
                    }
                    mContactCount++;

                    // Put recent contact at front of list.
                    addToRecentList( getRecentContacts(), mFormattedContacts[ i ][ 0 ], mFormattedContacts[ i ][ 1 ], mFormattedContacts[ i ][ 2 ] );
                    if ( mFormattedContacts[ i ][ 0 ].equals( "Phone" ) ) {
                        PhoneNumber address = new PhoneNumber( mFormattedContacts[ i ][ 2 ] );
                        Recipient recipient = new Recipient( address, mFormattedContacts[ i ][ 1 ], "", "" );
                        recipientList.addRecipient( recipient );
                    } else if ( mFormattedContacts[ i ][ 0 ].equals( "Email" ) ) {
                        EmailAddress address = new EmailAddress( mFormattedContacts[ i ][ 2 ] );
                        Recipient recipient = new Recipient( address, mFormattedContacts[ i ][ 1 ], "", "" );
                        recipientList.addRecipient( recipient );
                    }
                }
            }
        }

        // The null check in the loop condition covers a subscriber with no friends list;
        // mFriendsSelected, mUserList and mImages share indices, so position picks the same friend
        // in all three.
        for ( int position = 0; mUserList != null && position < mUserList.size(); position++ ) {
            if ( mFriendsSelected.get( position ).booleanValue() ) {
                UserAddress address = new UserAddress( mUserList.getUser( position ).mID );
                User friendsUser = mUserList.getUser( position );
                // Friends are addressed by user ID, carry their image URL, are not checked against
                // mRemoveDuplicates and are never written to the recent list.
                Recipient recipient = new Recipient( address, friendsUser.mName, "", mImages.get( position ) );
                recipientList.addRecipient( recipient );
            }
        }

        // Closes the activity without setting a result; the picks are handed over only through the
        // application's RecipientList.
        finish();
    }

    /**
     * Parses the stored recent string into fresh six-column rows like setupRecentContacts, but
     * keeps the tick flags the user set on the recent tab. Example:
     * "Phone-BoUnD-FlD-Ann-BoUnD-FlD-555" gives the row ["Phone", "Ann", "555", "Ann <555>", tick,
     * "0"].
     */
    private String[][] getRecentContacts() {
        String recentString = mContext.getSharedPreferences( SHARED_PREFERENCES_FILE, 0 ).getString( PREF_RECENT_CONTACTS, "" );
        String[] split = null;
        String[][] copyRecentContacts = null;
        String[][] recentRows = null;

        if ( !recentString.equals( "" ) ) {
            // A record with fewer than three fields makes the indexing below throw, so every
            // writer must store type, name and address for each record.
            split = recentString.split( BOUNDARY_RECORD );
            ArrayList<String> recentArrayList = new ArrayList<String>( Arrays.asList( split ) );

            // Initialize printing array to size of recent list.
            String[] splitSmall = null;
            recentRows = new String[ recentArrayList.size() ][ 6 ];

            int i = 0;
            for ( String recent : recentArrayList ) {
                // Split recent details.
                splitSmall = recent.split( BOUNDARY_FIELD );
                recentRows[ i ][ 0 ] = splitSmall[ 0 ];
                recentRows[ i ][ 1 ] = splitSmall[ 1 ];
                recentRows[ i ][ 2 ] = splitSmall[ 2 ];
                recentRows[ i ][ 3 ] = splitSmall[ 1 ] + " <" + splitSmall[ 2 ] + ">";
                recentRows[ i ][ 4 ] = "0";
                recentRows[ i ][ 5 ] = "0";

                // Copies the tick from the row at the same index in mRecentContacts, which was
                // parsed from the same string, so index i names the same record until the stored
                // string changes; extra rows stay "0".
                if (i < mRecentContacts.length) {
                	recentRows[ i ][ 4 ] = mRecentContacts[i][4];
                }

                i++;
            }
        } else {
            recentRows = new String[ 0 ][ 6 ];
        }

        // The returned array is the one built above; no separate copy is made.
        copyRecentContacts = recentRows;

        return copyRecentContacts;
    }

    /**
     * Moves a contact to the front of the stored recent list. Example: stored [A, B, C], adding B
     * gives [B, A, C]; adding a new D gives [D, A, B, C]. The caller passes the current rows, and
     * the result is only written to preferences, not to mRecentContacts.
     */
    private void addToRecentList( String[][] recentArray, String dataType, String name, String data ) {
        String formattedData = name + " <" + data + ">";
        String[] recentRecord = { dataType, name, data, formattedData };

        // Add new to array, removing prior instance of it.
        ArrayList<String[]> recentArrayList = null;
        if ( recentArray.length > 0 ) {
            recentArrayList = new ArrayList<String[]>( Arrays.asList( recentArray ) );
            int i = 0;
            for ( String[] recent : recentArrayList ) {
                // Duplicates are matched on the "name <address>" key, so the same address under
                // another name counts as a different record.
                if ( recent[ 3 ].equals( formattedData ) ) {
                    recentArrayList.remove( i );
                    // Needed: removing from the list while a for-each loop keeps iterating it
                    // would throw ConcurrentModificationException on the next step.
                    break;
                }
                i++;
            }
        } else {
            recentArrayList = new ArrayList<String[]>();
        }
        recentArrayList.add( 0, recentRecord );

        // Set max number of contacts.
        int maxContacts = 25;

        String recentPrefs = "";
        String recentString = "";

        // Serialize the list, keeping at most maxContacts records.
        int i = 1;
        for ( String[] recent : recentArrayList ) {
            if ( i > maxContacts ) {
                break;
            }

            String boundary = BOUNDARY_RECORD;
            // The separator is left off after the last record written, either the 25th or the
            // list's final one, so the split when reading yields no empty trailing record.
            if ( ( i == maxContacts ) || ( i == recentArrayList.size() ) ) {
                boundary = "";
            }
            // Only type, name and address are stored; the "name <address>" key and the tick flag
            // are rebuilt on load.
            recentString = recent[ 0 ] + BOUNDARY_FIELD + recent[ 1 ] + BOUNDARY_FIELD + recent[ 2 ] + boundary;
            recentPrefs += recentString;

            i++;
        }

        // Put string into prefs for retrieval.
        SharedPreferences prefs = getSharedPreferences( SHARED_PREFERENCES_FILE, 0 );
        // commit writes synchronously, so the next getRecentContacts call in saveSelectedContacts
        // already sees this record at the front.
        prefs.edit().putString( PREF_RECENT_CONTACTS, recentPrefs ).commit();

    }

    /**
     * Runs inside ContactsThread.doInBackground, so it only fills the static rows and builds
     * mAdapter; attaching the adapter is left to setupContactsListView on the UI thread. It
     * returns "ok" in all cases.
     */
    private String createContactsList() {
        String contactsResult = "ok";

        String[][] facebookFriendsArray = null;

        // The firmware version is fixed, so the SDK 5 contacts query is always used.
        mFirmwareVersion = 8;

        if (mFirmwareVersion < 5) {
            // getOldContacts sets mContactsTotal itself, which is why this branch does not.
            mFormattedContacts = getOldContacts(facebookFriendsArray);
        } else {
            mFormattedContacts = FMContactsSdk5Recent.getNewContacts(mContext, facebookFriendsArray);
            // Keeps the count in step with the returned array so getCount never reaches past its
            // end.
            mContactsTotal = mFormattedContacts.length;
        }
        // Built here but handed to the list only in onPostExecute, since views may only be touched
        // on the UI thread.
        mAdapter = new EfficientAdapter( this );

        return contactsResult;
    }

    /**
     * Builds the friends tab from the subscriber's friends list. Without a subscriber, or with
     * zero friends, no lists or adapter are created and the hint text is shown instead.
     */
    private static void setupFriendContacts() {
        ApplicationClass.getInstance();
        mSubscriber = ApplicationClass.mSubscriber;
        // A null subscriber is turned into a null list here so the branch below shows the hint
        // rather than throwing.
        mUserList = mSubscriber == null ? null : mSubscriber.mFriends;

        if ( mUserList != null && mUserList.size() > 0 ) {
            mFriendsSelected = new ArrayList<Boolean>();
            mBitmapAdapterList = new ArrayList<Bitmap>();
            mThreadBusyList = new ArrayList<Boolean>();

            mImages = new ArrayList<String>();
            mNames = new ArrayList<String>();

            // Safe to create before the lists are filled, because the adapter reads the static
            // lists only when the list view asks for rows after setAdapter below.
            mFriendsListAdapter = new FriendsAdapter( mContext );

            for ( int i = 0; i < mUserList.size(); i++ ) {
                // Every friend starts unticked, without a bitmap and with no fetch running, which
                // is the state getView checks before starting a download.
                mFriendsSelected.add( false );
                mBitmapAdapterList.add( null );
                mThreadBusyList.add( false );

                mImages.add( mUserList.getUser( i ).mImageURL );
                mNames.add( mUserList.getUser( i ).mName );
            }

            friendsListView.setAdapter( mFriendsListAdapter );
            friendsListView.setItemsCanFocus( false );
            // Multiple choice mode is set, but tick state is kept in mFriendsSelected by the
            // adapter's click listeners and drawn by getView.
            friendsListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
            friendsListView.setCacheColorHint( Color.TRANSPARENT );
        } else {
            friendsListText.setVisibility( View.VISIBLE );
            friendsListText.setText( "Make some friends!" );
        }
    }

    /**
     * Rebuilds mRecentContacts from the stored string with every tick reset to "0"; it runs at
     * start, after clearing and after deleting a record, so ticks made on the recent tab are lost
     * on each of those.
     */
    private static void setupRecentContacts() {
        String recentString = mContext.getSharedPreferences( SHARED_PREFERENCES_FILE, 0 ).getString( PREF_RECENT_CONTACTS, "" );
        String[] split = null;

        if ( !recentString.equals( "" ) ) {
            split = recentString.split( BOUNDARY_RECORD );
            ArrayList<String> recentArrayList = new ArrayList<String>( Arrays.asList( split ) );

            // Initialize printing array to size of recent list.
            String[] splitSmall = null;
            // One row per record; for example a stored string with two records separated by
            // BOUNDARY_RECORD gives two rows.
            mRecentContacts = new String[ recentArrayList.size() ][ 6 ];

            int i = 0;
            for ( String recent : recentArrayList ) {
                // Split recent details.
                splitSmall = recent.split( BOUNDARY_FIELD );
                mRecentContacts[ i ][ 0 ] = splitSmall[ 0 ];
                mRecentContacts[ i ][ 1 ] = splitSmall[ 1 ];
                mRecentContacts[ i ][ 2 ] = splitSmall[ 2 ];
                mRecentContacts[ i ][ 3 ] = splitSmall[ 1 ] + " <" + splitSmall[ 2 ] + ">";
                mRecentContacts[ i ][ 4 ] = "0";
                mRecentContacts[ i ][ 5 ] = "0";

                i++;
            }
        } else {
            mRecentContacts = new String[ 0 ][ 6 ];
        }

        // Zero rows shows the hint text. An adapter already set stays in place, reads the
        // static array and is notified of the change, so it shows nothing.
        if ( mRecentContacts == null || mRecentContacts.length < 1) {
            recentListText.setVisibility( View.VISIBLE );
            recentListText.setText( "Your friends appear here" +"\n" + "after you select them\nfrom your Friends list" );
            if ( recentListView.getAdapter() != null ) {
                ( (BaseAdapter) recentListView.getAdapter() ).notifyDataSetChanged();
            }
        } else {
            recentListText.setVisibility( View.GONE );

            // A new adapter is attached on each rebuild with rows, replacing the one from any
            // earlier call.
            mRecentListAdapter = new RecentAdapter( mContext );

            recentListView.setAdapter( mRecentListAdapter );
            recentListView.setItemsCanFocus( false );
            recentListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
            recentListView.setCacheColorHint( Color.TRANSPARENT );
        }
    }

    /**
     * Runs on the UI thread after the background load. With no rows the adapter is not attached
     * and the empty view reads "No contacts".
     */
    private void setupContactsListView() {
        ListView listView = getListView();

        if ( mAdapter != null && mAdapter.getCount() > 0 ) {
            listView.setAdapter( mAdapter );
        } else {
            ((TextView)findViewById( R.id.empty ) ).setText( "No contacts" );
        }

        listView.setFastScrollEnabled( true );
        listView.setItemsCanFocus( false );
        listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
        // Registering the empty view lets ListView show it by itself whenever the list has no
        // adapter or zero rows.
        listView.setEmptyView( findViewById( R.id.empty ) );
        listView.setCacheColorHint( Color.TRANSPARENT );

        Drawable background = getResources().getDrawable( R.drawable.grey );
        listView.setDivider( background );
        // A one-pixel grey divider between rows.
        listView.setDividerHeight( 1 );
    }

    /**
     * Reads phones and emails from the legacy Contacts provider, merges them, sorts by name and
     * writes the result into mFormattedContacts. The temporary arrays use another column order:
     * phones [0] number, [1] "Phone", [2] name, [3] phone type; the merged array [0] name, [1]
     * type, [2] address, [3] subtype.
     */
    private String[][] getOldContacts( String[][] facebookFriendsArray ) {
        //Columns to fetch from the contacts database
        String[] columns = { Contacts.Phones.NAME, Contacts.Phones.NUMBER, Contacts.Phones._ID, Contacts.Phones.TYPE };
        String where = Contacts.Phones.NAME + " IS NOT NULL " + " AND " + Contacts.Phones.NUMBER + " IS NOT NULL ";
        String[] whereParams = null;
        String orderBy = Contacts.Phones.NAME + " ASC";

        Cursor phones = null;

        try {
            phones = getContentResolver().query( Contacts.Phones.CONTENT_URI, columns, where, whereParams, orderBy );
        } catch ( Exception e ) {
            e.printStackTrace();
            // If the query throws, null is returned and nothing in mFormattedContacts or
            // mContactsTotal is changed.
            return null;
        }

        //create the array to hold the returned values and set it to the size of the returned number of phones
        //international users get no phone contacts, and the size is kept below MAX_CONTACTS
        int maxCount = 0;

        // Users counted as international get zero phone rows; only their email rows are listed.
        if ( !Utils.isInternational() ) {
            maxCount = phones.getCount();
        }
        // Caps the phone rows at 4999, the last index the adapter will show.
        if ( maxCount >= MAX_CONTACTS )
            maxCount = MAX_CONTACTS - 1;

        String phoneContacts[][] = new String[ maxCount ][ 4 ];
        if ( !Utils.isInternational() && (phones != null) && (phones.getCount() > 0) ) {
            phones.moveToFirst();
            for ( int i = 0; i < phoneContacts.length; i++ ) {
                phoneContacts[ i ][ 1 ] = "Phone";
                phoneContacts[ i ][ 2 ] = phones.getString( phones.getColumnIndexOrThrow( Contacts.Phones.NAME ) );
                // Commas are removed from names and numbers before they become part of the
                // comma-joined status string built in saveSelectedContacts.
                phoneContacts[ i ][ 2 ] = phoneContacts[ i ][ 2 ].replace( ",", "" );
                phoneContacts[ i ][ 0 ] = phones.getString( phones.getColumnIndexOrThrow( Contacts.Phones.NUMBER ) );
                phoneContacts[ i ][ 0 ] = phoneContacts[ i ][ 0 ].replace( ",", "" );

                phoneContacts[ i ][ 3 ] = phones.getString( phones.getColumnIndexOrThrow( Contacts.Phones.TYPE ) );

                phones.moveToNext();
            }
        }

        //***************

        //Columns to fetch from the contacts database
        String[] emailColumns = { ContactMethods.NAME, ContactMethods.DATA, ContactMethods._ID };
        // Only rows whose data contains an "@" are read as email addresses.
        String emailWhere = ContactMethods.NAME + " IS NOT NULL " + " AND " + ContactMethods.DATA + " IS NOT NULL " + " AND " + ContactMethods.DATA + " LIKE '%@%' ";
        String[] emailWhereParams = null;
        String emailOrderBy = ContactMethods.NAME + " ASC";

        //Get a cursor to loop through the emails.  Values inserted in the array must match the order below (NAME, DATA, _ID, TYPE)
        Cursor emails = getContentResolver().query( ContactMethods.CONTENT_EMAIL_URI, emailColumns, emailWhere, emailWhereParams, emailOrderBy );

        //Create the email contacts array with the returned Cursors size by 4 holding values for DATA, TYPE, NAME, and DATA TYPE, respectively
        String emailContacts[][] = new String[ emails.getCount() ][ 4 ];

        if ( (emails != null) && (emails.getCount() > 0) ) {
            emails.moveToFirst();
            for ( int i = 0; i < emails.getCount(); i++ ) {
                emailContacts[ i ][ 1 ] = "Email";
                emailContacts[ i ][ 2 ] = emails.getString( emails.getColumnIndexOrThrow( ContactMethods.NAME ));
                emailContacts[i][2] = emailContacts[i][2].replace( ",", "" );
                emailContacts[ i ][ 0 ] = emails.getString( emails.getColumnIndexOrThrow( ContactMethods.DATA ) );
                emailContacts[ i ][ 0 ] = emailContacts[i][0].replace( ",", "" );
                emailContacts[ i ][ 0 ] = Utils.getCleanEmail(emailContacts[ i ][ 0 ]);
                // Email rows have no subtype, so column 3 holds the fixed text "TYPE".
                emailContacts[ i ][ 3 ] = "TYPE";

                emails.moveToNext();
            }
        }

        //******************

        // Address book column names.
        String[] addressBookColumns = { "ADDRESS_NAME", "ADDRESS_DATA", "ADDRESS_TYPE", "ADDRESS_DATA_TYPE" };

        //Combine the phone and email arrays
        //create new larger array that is the combined size of both arrays
        int combinedSize = phoneContacts.length + emailContacts.length;
        if ( facebookFriendsArray != null  ) {
            combinedSize += facebookFriendsArray.length;
        }
        // The total is capped at 4999 and each copy loop below also stops at that count. Example:
        // 4000 phones and 2000 emails give a total of 4999, phones in rows 0 to 3999, emails in
        // rows 4000 to 4998, and the last 1001 emails dropped.
        mContactsTotal = combinedSize;
        if ( mContactsTotal >= MAX_CONTACTS )
            mContactsTotal = MAX_CONTACTS - 1;
        String[][] combinedContacts = new String[ mContactsTotal ][ 4 ];

        //put the values of each into the array
        int count = 0, i = 0;
        for ( i = 0; i < phoneContacts.length && count < MAX_CONTACTS - 1; i++, count++ ) {
            combinedContacts[ count ][ 1 ] = phoneContacts[ i ][ 1 ];
            // Name goes to column 0 so the sort below orders rows by name; the type moves to
            // column 1.
            combinedContacts[ count ][ 0 ] = phoneContacts[ i ][ 2 ];
            combinedContacts[ count ][ 2 ] = phoneContacts[ i ][ 0 ];
            combinedContacts[ count ][ 3 ] = phoneContacts[ i ][ 3 ];
        }

        for ( i = 0; i < emailContacts.length && count < MAX_CONTACTS - 1; i++, count++ ) {
            combinedContacts[ count ][ 1 ] = emailContacts[ i ][ 1 ];
            combinedContacts[ count ][ 0 ] = emailContacts[ i ][ 2 ];
            combinedContacts[ count ][ 2 ] = emailContacts[ i ][ 0 ];
            combinedContacts[ count ][ 3 ] = emailContacts[ i ][ 3 ];
        }

        if ( facebookFriendsArray != null ) {
            for ( i = 0; i < facebookFriendsArray.length && count < MAX_CONTACTS - 1; i++, count++ ) {
                combinedContacts[ count ][ 1 ] = facebookFriendsArray[ i ][ 1 ];
                combinedContacts[ count ][ 0 ] = facebookFriendsArray[ i ][ 2 ];
                combinedContacts[ count ][ 2 ] = facebookFriendsArray[ i ][ 0 ];
                combinedContacts[ count ][ 3 ] = facebookFriendsArray[ i ][ 3 ];
            }
        }

        // Sorts the merged rows with ArrayColumnComparator on column 0, which holds the name at
        // this point.
        java.util.Arrays.sort( combinedContacts, new ArrayColumnComparator( 0 ) );

        if ( combinedContacts != null && mContactsTotal > 0 ) {
            if ( combinedContacts[ 0 ][ 0 ].equals( " My Facebook Wall" ) ) {
                combinedContacts[ 0 ][ 0 ] = "My Facebook Wall";
            }
        }

        // Writes into the preallocated static array in place; rows past mContactsTotal keep
        // whatever an earlier load left there but are never read. Example row: ["Phone", "Ann",
        // "555", "Ann <555>", "0"].
        for ( i = 0; i < mContactsTotal; i++ ) {
            mFormattedContacts[ i ][ 1 ] = combinedContacts[ i ][ 0 ];
            mFormattedContacts[i][0] = combinedContacts[i][1];
            mFormattedContacts[i][2] = combinedContacts[i][2];
            mFormattedContacts[i][3] = combinedContacts[i][0] + " <" + combinedContacts[i][2] + ">";
            mFormattedContacts[i][4] = "0";

        }


        return mFormattedContacts;

    }

    /**
     * Loads the address book off the UI thread: doInBackground runs createContactsList, and
     * onPostExecute, back on the UI thread, attaches the new adapter.
     */
    private class ContactsThread extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground( String... screenIDs ) {
            String runThread = createContactsList();

            return runThread;
        }

        @Override
        protected void onProgressUpdate( Integer... progress ) {

        }

        @Override
        protected void onPostExecute( String result ) {
            setupContactsListView();
        }
    }

    /**
     * Static adapter over the static mFormattedContacts rows; getCount returns mContactsTotal, so
     * the adapter must be replaced or notified whenever either changes.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter( Context context ) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from( context );
        }

        public int getCount() {
            return mContactsTotal;
        }

        public Object getItem( int position ) {
            return position;
        }

        public long getItemId( int position ) {
            return position;
        }

        public View getView( int position, View convertView, ViewGroup parent ) {
            ViewHolder holder;

            // Clamps the row index to 4999, the last row the capped arrays may hold.
            if (position >= MAX_CONTACTS)
                position = MAX_CONTACTS - 1;

            // A recycled row keeps its child views in a ViewHolder tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate( R.layout.address_book_item, null );
                holder = new ViewHolder();
                holder.icon_checkmark = (ImageView) convertView.findViewById( R.id.checkmark_button );
                holder.text_name = (TextView) convertView.findViewById( R.id.name );
                holder.icon_type = (ImageView)convertView.findViewById( R.id.address_type_icon );
                holder.text_data = (TextView)convertView.findViewById( R.id.data );
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The checkmark is redrawn from column 4 on every bind, so a toggle made in
            // onListItemClick shows when the row is bound again.
            if ( mFormattedContacts[ position ] [ 4 ].equals( "1" ) ) {
                holder.icon_checkmark.setImageResource( R.drawable.btn_check_on );
            } else {
                holder.icon_checkmark.setImageResource( R.drawable.btn_check_off );
            }
            holder.text_name.setText( mFormattedContacts[ position ] [ 1 ] );
            String dataType = mFormattedContacts[ position ][ 0 ];
            // Facebook entries keep their current icon.
            if (!dataType.equalsIgnoreCase("Facebook")) {
                // Any type other than "Email" gets the phone icon.
                if (dataType.equalsIgnoreCase("Email")){
                    holder.icon_type.setImageResource( R.drawable.email);
                }else {
                    holder.icon_type.setImageResource( R.drawable.phone );
                }
            }
            holder.text_data.setText( mFormattedContacts[ position ][ 2 ] );

            return convertView;
        }

        static class ViewHolder {
            ImageView icon_checkmark;
            TextView text_name;
            ImageView icon_type;
            TextView text_data;
        }

    }

    /**
     * Static adapter over the friends lists built in setupFriendContacts; it is created only when
     * mUserList has at least one friend, so getCount never sees a null list.
     */
    private static class FriendsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public FriendsAdapter( Context context ) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = LayoutInflater.from( context );
        }

        public int getCount() {
            return mUserList.size();
        }

        public Object getItem( int position ) {
            return position;
        }

        public long getItemId( int position ) {
            return position;
        }

        public View getView( int position, View convertView, ViewGroup parent ) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate( R.layout.address_book_item_friend, null );
                holder = new ViewHolder();
                holder.icon_checkmark = (ImageView) convertView.findViewById( R.id.checkmark_button );
                holder.text_name = (TextView) convertView.findViewById( R.id.name );
                holder.avatar = (ImageView) convertView.findViewById( R.id.avatar );
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // mFriendsSelected shares indices with mUserList, so position gives the tick state of
            // the friend shown in this row.
            if ( mFriendsSelected.get( position ) ) {
                holder.icon_checkmark.setImageResource( R.drawable.btn_check_on );
            } else {
                holder.icon_checkmark.setImageResource( R.drawable.btn_check_off );
            }

            User user = mUserList.getUser( position );
            holder.text_name.setText( user.mName );
            // Avatars load lazily: with no bitmap and no fetch running, the slot is marked busy
            // and a download starts; the busy flag stops a second download for the same friend
            // while the row is bound again. Once the bitmap exists the second branch shows it.
            if ( ( mBitmapAdapterList.get(position) == null ) && ( mThreadBusyList.get(position) == false ) ) {
                updateThreadList(position, true);
                GetBitmapThread getBitmapThread = new GetBitmapThread();
                getBitmapThread.execute( new Integer[] { position } );
            } else if ( mBitmapAdapterList.get(position) != null ) {
                holder.avatar.setImageBitmap( mBitmapAdapterList.get( position ) );
            }


            // New listeners are made on each bind so a recycled row toggles the friend now shown
            // in it rather than the one it showed before.
            convertView.setOnClickListener( new OnFriendsItemClickListener( position ) );
            holder.icon_checkmark.setOnClickListener( new OnFriendsClickListener( position ) );

            return convertView;
        }

        protected synchronized void updateThreadList(int position, boolean set) {
                // set() puts the new flag into that slot, so the list length and the other
                // entries stay the same, also for a reader on the UI thread. It is synchronized
                // because bitmap tasks call it from background threads while getView calls it on
                // the UI thread.
                mThreadBusyList.set(position, set);
        }

        /**
         * Downloads one friend's avatar by position. On success the bitmap is stored and the
         * position returned; otherwise "error" is returned. The busy flag is cleared in both
         * cases, so after a failed download the next bind of that row starts a new one.
         */
        public class GetBitmapThread extends AsyncTask<Integer, Integer, String> {
            private static final String TAG = "GetBitmapThread";

            @Override
            protected String doInBackground( Integer... positionLong ) {
                int position = positionLong[0];
                String bitmapUrl = mImages.get( position);
                String bitmapFetchError = "error";

                BitmapFromUrl bitMapFromUrl = new BitmapFromUrl( bitmapUrl );

                Bitmap bitmap = bitMapFromUrl.getBitmap();

                if ( bitmap != null ) {
                    bitmapFetchError = String.valueOf(position);
                    updateBitmapValue(position, bitmap);
                }
                updateThreadList(position, false);

                return bitmapFetchError;
            }

            @Override
            protected void onProgressUpdate( Integer... progress ) {

            }

            @Override
            protected void onPostExecute( String result ) {
                // Only a successful download redraws the list; after a failure the row keeps its
                // current image.
                if ( !result.equals( "error" ) ) {
                    updateList( result );
                }
            }

            public void updateList( String position ) {
                // Redraws every row, and getView then finds the stored bitmap and sets it on the
                // avatar.
                FriendsAdapter.this.notifyDataSetChanged();
            }
        }

        /**
         * Uses the same set() as updateThreadList to replace one slot without shifting the
         * others. Both methods lock the adapter instance, so a bitmap write and a busy-flag
         * write never run at the same time.
         */
        private synchronized void updateBitmapValue(int position, Bitmap value) {
            mBitmapAdapterList.set(position, value);
        }

        static class ViewHolder {
            ImageView icon_checkmark;
            TextView text_name;
            ImageView avatar;
        }

        /**
         * Handles a tap on the whole friend row by flipping that friend's tick and swapping the
         * checkmark image found inside the row.
         */
        private class OnFriendsItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnFriendsItemClickListener( int position ) {
                mPosition = position;
            }

            public void onClick( View listItem ) {
                LinearLayout item = (LinearLayout) listItem;
                ImageView checkmark = (ImageView) item.findViewById( R.id.checkmark_button );

                if ( mFriendsSelected.get( mPosition ) ) {
                    // Remove followed by add at the same index replaces one entry: the list length
                    // and every other friend's index stay the same.
                    mFriendsSelected.remove( mPosition );
                    mFriendsSelected.add( mPosition, false );
                    checkmark.setImageResource( R.drawable.btn_check_off );
                } else {
                    mFriendsSelected.remove( mPosition );
                    mFriendsSelected.add( mPosition, true );
                    checkmark.setImageResource( R.drawable.btn_check_on );
                }
            }
        }

        /**
         * Handles a tap on the checkmark itself; the clicked view is the ImageView, so its image
         * is swapped directly.
         */
        private class OnFriendsClickListener implements View.OnClickListener {
            private int mPosition;

            OnFriendsClickListener( int position ) {
                mPosition = position;
            }

            public void onClick( View listView ) {
                if ( mFriendsSelected.get( mPosition ) ) {
                    mFriendsSelected.remove( mPosition );
                    mFriendsSelected.add( mPosition, false );
                    ( (ImageView) listView ).setImageResource( R.drawable.btn_check_off );
                } else {
                    mFriendsSelected.remove( mPosition );
                    mFriendsSelected.add( mPosition, true );
                    ( (ImageView) listView ).setImageResource( R.drawable.btn_check_on );
                }
            }
        }

    }

    /**
     * Static adapter over mRecentContacts. getView attaches three listeners per row: the row and
     * the checkmark flip column 4, and the delete icon asks for confirmation and removes the
     * record from storage.
     */
    static class RecentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mRecentAdapterContext;
        class OnDeleteClickListener implements View.OnClickListener {
            int mPosition;
            private Context mDeleteContext;

            OnDeleteClickListener( Context _context, int position ) {
                mPosition = position;
                mDeleteContext = _context;
            }

            public void onClick( View listView ) {
                // The builder uses the adapter's context, the activity, since a dialog needs a
                // window to attach to.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mRecentAdapterContext);

                alertDialogBuilder.setIcon( R.drawable.icon );
                // Column 1 holds the contact name, so the dialog title names the record to be
                // removed.
                alertDialogBuilder.setTitle( mRecentContacts[ mPosition ][ 1] );
                alertDialogBuilder.setMessage( "Remove contact from recent list?" );
                alertDialogBuilder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        removeRecentContact( mPosition );
                    }
                } );

                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        dialog.cancel();
                    }
                } );

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }

            /**
             * Removes one record by row index and rewrites the stored string. Example: rows [A, B,
             * C], removing index 1 stores "A-BoUnD-ReC-C". No 25-record cap is needed here since
             * the list only shrinks; removing the last record stores "" and the tab shows its
             * hint.
             */
            final void removeRecentContact( int removePosition ) {
                ArrayList<String[]> recentArrayList = new ArrayList<String[]>( Arrays.asList( mRecentContacts ) );

                // Remove contact.
                recentArrayList.remove( removePosition );

                String recentString = "";
                String recentPrefs = "";

                // Serialize the remaining records.
                int i = 1;
                for ( String[] recent : recentArrayList ) {
                    String boundary = BOUNDARY_RECORD;
                    // The separator is left off after the final record, matching addToRecentList,
                    // so the next split yields no empty record.
                    if ( i == recentArrayList.size() ) {
                        boundary = "";
                    }
                    recentString = recent[ 0 ] + BOUNDARY_FIELD + recent[ 1 ] + BOUNDARY_FIELD + recent[ 2 ] + boundary;
                    recentPrefs += recentString;

                    i++;
                }

                SharedPreferences prefs = mDeleteContext.getSharedPreferences( SHARED_PREFERENCES_FILE, 0 );
                prefs.edit().putString( PREF_RECENT_CONTACTS, recentPrefs ).commit();

                // Rebuilds mRecentContacts and the adapter from the string just saved, which also
                // resets every tick on the recent tab to "0".
                setupRecentContacts();
            }
        }

        public RecentAdapter( Context context ) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from( context );
            // Kept for the delete dialog and for the preferences access in removeRecentContact.
            mRecentAdapterContext = context;
        }

        public int getCount() {
            // Reads the static array on each call, so the count follows the latest rebuild in
            // setupRecentContacts.
            return mRecentContacts.length;
        }

        public Object getItem( int position ) {
            return position;
        }

        public long getItemId( int position ) {
            return position;
        }

        public View getView( int position, View convertView, ViewGroup parent ) {
            ViewHolder holder;

            // Clamps the row index the same way EfficientAdapter does.
            if (position >= MAX_CONTACTS)
                position = MAX_CONTACTS - 1;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.address_book_item_recent, null);
                holder = new ViewHolder();
                holder.icon_checkmark = (ImageView) convertView.findViewById(R.id.checkmark_button);
                holder.text_name = (TextView) convertView.findViewById(R.id.name);
                holder.icon_type = (ImageView)convertView.findViewById(R.id.address_type_icon);
                holder.text_data = (TextView)convertView.findViewById(R.id.data);
                holder.icon_delete = (ImageView)convertView.findViewById(R.id.address_list_item_delete_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The checkmark is drawn from column 4, the only place recent ticks are kept.
            if (mRecentContacts[ position ] [ 4 ].equals("1")) {
                holder.icon_checkmark.setImageResource(R.drawable.btn_check_on);
            } else {
                holder.icon_checkmark.setImageResource(R.drawable.btn_check_off);
            }
            holder.text_name.setText(mRecentContacts[ position ] [ 1 ]);
            String dataType = mRecentContacts[ position ][ 0 ];
            // Facebook entries keep their current icon.
            if (!dataType.equalsIgnoreCase("Facebook")) {
                if (dataType.equalsIgnoreCase("Email")){
                    holder.icon_type.setImageResource( R.drawable.email);
                }else {
                    holder.icon_type.setImageResource( R.drawable.phone );
                }
            }
            holder.text_data.setText(mRecentContacts[position][2]);

            // Listeners are made on each bind so a recycled row acts on the record it now shows.
            convertView.setOnClickListener(new OnRecentItemClickListener(position));
            holder.icon_checkmark.setOnClickListener(new OnRecentClickListener(position));
            holder.icon_delete.setOnClickListener(new OnDeleteClickListener(mRecentAdapterContext, position));

            return convertView;
        }

        static class ViewHolder {
            ImageView icon_delete;
            ImageView icon_checkmark;
            TextView text_name;
            ImageView icon_type;
            TextView text_data;
        }

        /**
         * Handles a tap on the whole recent row: flips column 4 and swaps the checkmark image
         * inside the row directly, so no adapter notify is needed.
         */
        private class OnRecentItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnRecentItemClickListener( int position ) {
                mPosition = position;
            }

            public void onClick( View listItem ) {
                LinearLayout item = (LinearLayout) listItem;
                ImageView checkmark = (ImageView) item.findViewById( R.id.checkmark_button );

                if ( mRecentContacts[ mPosition ] [ 4 ].equals( "1" ) ) {
                    mRecentContacts[ mPosition ] [ 4 ] = "0";
                    checkmark.setImageResource( R.drawable.btn_check_off );
                } else {
                    mRecentContacts[ mPosition ] [ 4 ] = "1";
                    checkmark.setImageResource( R.drawable.btn_check_on );
                }
            }
        }

        /**
         * Handles a tap on the checkmark itself; the clicked view is the ImageView, so its image
         * is changed in place.
         */
        private class OnRecentClickListener implements View.OnClickListener {
            private int mPosition;

            OnRecentClickListener( int position ) {
                mPosition = position;
            }

            public final void onClick( View listView ) {
                if ( mRecentContacts[ mPosition ] [ 4 ].equals( "1" ) ) {
                    mRecentContacts[ mPosition ] [ 4 ] = "0";
                    ( (ImageView) listView ).setImageResource( R.drawable.btn_check_off );
                } else {
                    mRecentContacts[ mPosition ] [ 4 ] = "1";
                    ( (ImageView) listView ).setImageResource( R.drawable.btn_check_on );
                }
            }
        }
    }
}
