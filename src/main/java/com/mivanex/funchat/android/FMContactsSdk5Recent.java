/*
 * Reads the device's visible contacts through ContactsContract and turns each phone number and
 * email address into its own row of a string table. getNewContacts walks the contacts in name
 * order. For each contact it reads phone numbers (unless the build is international or the contact
 * has none) and then email addresses, stopping at MAX_CONTACTS - 1 rows. The rows are copied into
 * a table sized to the count found, with a display string and a flag column added. That table is
 * both returned and kept in the static mFormattedContacts. isEmail and isPhone are loose text
 * checks on a single contact value.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanex.funchat.android.utils.Utils;

import java.lang.reflect.Array;

public class FMContactsSdk5Recent extends Activity {

    private Button mRecentButton;
    private Button mRecentNonselectedButton;

    private Button mContactsButton;
    private Button mContactsNonselectedButton;

    // Layout for the 'Recent' screen
    private FrameLayout mRecentLayout;
    // Layout for the 'Contacts' screen
    private FrameLayout mContactsLayout;

    // Keeping track of how the list is currently displayed
    // 'true' if it's visibly selected
    // 'false' if it's selected but not visible
    private boolean mRecentListVisible;
    private boolean mContactListVisible;

    private int mFirmwareVersion;

    // Adapter for the 'Recent' screen list
    static ListAdapter mRecentListAdapter;
    // ListView for the 'Recent' screen
    static ListView recentListView;
    // TextView type object - used to display 'Recent' heading
    private static TextView recentListText;

    private final static String TAG = "FMContactsSdk5Recent";

    private String mMessageAppType = "";

    /**
     * Static, so it holds the context passed to the most recent getNewContacts call.
     */
    private static Context mContext;
    /**
     * Number of rows filled by the last getNewContacts call, at most MAX_CONTACTS - 1.
     */
    private static int mContactsTotal;

    /**
     * getNewContacts replaces this starting table with one of exactly mContactsTotal rows.
     */
    private static String[][] mFormattedContacts = new String[FMContactsSdk5Recent.MAX_CONTACTS][5];
    private static String[][] mRecentContacts;

    private static final String BOUNDARY_RECORD = "-BoUnD-ReC-";
    private static final String BOUNDARY_FIELD = "-BoUnD-FlD-";
    /**
     * Every loop in getNewContacts stops at MAX_CONTACTS - 1, so at most 4999 rows are filled.
     */
    private static final int MAX_CONTACTS = 5000;
    private static final String PREF_RECENT_CONTACTS = "pref_recent_contacts";
    private static final String SHARED_PREFERENCES_FILE = "shared_preferences_file";

    ListAdapter mAdapter;


    public static String[][] getNewContacts(
            Context _context, String[][] facebookFriendsArray) {
        // Returns one row per phone number or email address. The columns are type ("Phone" or
        // "Email"), name, value, the display string "name <value>", and "0". The returned array is
        // the same object stored in mFormattedContacts.
        mContext = _context;

        String contactName = "";
        String comma = ",";

        int populationDepth = 0;

        // Working table: column 0 holds the value, 1 the type, 2 the name, and 3 is always empty.
        // The columns are reordered into the returned layout at the end.
        String[][] combinedArray = new String[MAX_CONTACTS][4];

        ContentResolver cr = mContext.getContentResolver();

        String[] projection = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.IN_VISIBLE_GROUP,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts._ID };
        // Only contacts that have a display name and are in a visible group are returned, sorted
        // by display name in ascending order.
        String selection = ContactsContract.Contacts.DISPLAY_NAME
                + " IS NOT NULL  AND "
                + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

        // Retrieve the base information for the available contacts
        Cursor cur =
                cr.query(ContactsContract.Contacts.CONTENT_URI, projection,
                        selection, null, sortOrder);

        // Each cursor is closed in its own finally block, so a failure while reading rows still
        // releases it.
        try {
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                // The check runs before each contact, and the inner loops repeat it for every row.
                // Example: at 4998 rows, a contact with two numbers adds one row, reaching 4999;
                // its email loop adds none, and the next contact ends the scan.
                if (populationDepth >= (MAX_CONTACTS - 1)) {
                    // Leave the rest of this loop, we're at capacity for
                    // the array
                    break;
                } else {
                    String id =
                            cur.getString(cur
                                    .getColumnIndex(ContactsContract.Contacts._ID));
                    String name =
                            cur.getString(cur
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // An international build does not read phone numbers
                    if (!Utils.isInternational()) {

                        // HAS_PHONE_NUMBER is read as a string and parsed, and any value above
                        // zero triggers the per-contact phone query.
                        if (Integer.parseInt(cur
                                .getString(cur
                                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                            // Phone rows for this contact are found by matching CONTACT_ID to its
                            // _ID.
                            Cursor pCur =
                                    cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                            new String[] { id }, null);
                            try {
                            while (populationDepth < (MAX_CONTACTS - 1) && pCur.moveToNext()) {
                                String phone =
                                        pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                contactName = "Phone";
                                combinedArray[populationDepth][1] = contactName;// type
                                // Commas are stripped from the name and the value, so "Smith, Ann"
                                // is stored as "Smith Ann" and "555,1234" as "5551234".
                                combinedArray[populationDepth][2] = name.replace(comma, "");// name
                                combinedArray[populationDepth][0] = phone.replace(comma, "");// phone
                                combinedArray[populationDepth][3] = "";// email
                                populationDepth = (populationDepth + 1);

                            }
                            } finally {
                                pCur.close();
                            }
                        }
                    }

                    // Email rows are read for every contact, including on international builds and
                    // for contacts with no phone number.
                    Cursor emailCur =
                            cr.query(
                                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                    new String[] { id }, null);

                    try {
                    while (populationDepth < (MAX_CONTACTS - 1) && emailCur.moveToNext()) {
                        String email =
                                emailCur.getString(emailCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        String emailType =
                                emailCur.getString(emailCur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA2));

                        contactName = "Email";
                        combinedArray[populationDepth][1] = contactName;// type
                        combinedArray[populationDepth][2] = name.replace(comma, "");// name
                        combinedArray[populationDepth][0] = email.replace(comma, "");// email
                        combinedArray[populationDepth][3] = "";// email
                        populationDepth = (populationDepth + 1);
                    }
                    } finally {
                        emailCur.close();
                    }
                }
            }
        }
        } finally {
            cur.close();
        }
        // Example: 3 contacts with two numbers and one address each give 9 rows, so mContactsTotal
        // is 9 and the returned table has 9 rows.
        mContactsTotal = populationDepth;

        // populationDepth is already held below MAX_CONTACTS by the loops, so this is a second
        // bound keeping mContactsTotal in 0..4999.
        if (mContactsTotal >= MAX_CONTACTS)
            mContactsTotal = (MAX_CONTACTS - 1);

        mFormattedContacts = new String[mContactsTotal][5];
        // Move loaded Contacts array into one which is sized to the number of
        // Contacts found
        // Also populate the display and unique fields
        // 4th field (index 3) in array is for displayName string
        for (int i = 0; i < mContactsTotal; i++) {
            mFormattedContacts[i][0] = combinedArray[i][1];// Type
            mFormattedContacts[i][1] = combinedArray[i][2];// Name
            mFormattedContacts[i][2] = combinedArray[i][0];// Phone/Email
            mFormattedContacts[i][3] =
                    mFormattedContacts[i][1] + " <" + mFormattedContacts[i][2] + ">";// Display

            // Column 4 starts as "0" in every row.
            mFormattedContacts[i][4] = "0";// Unique
        }

        return mFormattedContacts;
    }

    private static boolean isEmail(String contactName) {
        return (contactName.contains("@") && contactName.contains("."));
    }

    private static boolean isPhone(String contactItem) {
        // Separators used in written numbers are removed first, so "+1 (555) 123-4567" becomes
        // "15551234567", which parses as a double.
        contactItem = contactItem.replace(" ", "");
        contactItem = contactItem.replace("(", "");
        contactItem = contactItem.replace(")", "");
        contactItem = contactItem.replace("<", "");
        contactItem = contactItem.replace(">", "");
        contactItem = contactItem.replace(".", "");
        contactItem = contactItem.replace(",", "");
        contactItem = contactItem.replace("-", "");
        contactItem = contactItem.replace("+", "");
        contactItem = contactItem.replace("*", "");
        contactItem = contactItem.replace("#", "");
        contactItem = contactItem.replace("/", "");

        boolean isNumber = true;
        try {
            // Only whether parsing succeeds matters, and the parsed value is not kept. Input made
            // only of removed characters becomes "" and fails. Text that Double.parseDouble
            // accepts, such as "1e5", counts as a phone number.
            double d = Double.parseDouble(contactItem);
        } catch (NumberFormatException nfe) {
            isNumber = false;
        }
        return isNumber;
    }
}
