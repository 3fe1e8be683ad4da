/*
 * Lets the user review the current recipient list, check or uncheck each entry, and save the
 * checked ones back to ApplicationClass.mRecipientList, allowing at most one. Each resume rebuilds
 * a working copy of that list plus three lists indexed alongside it: selection flags, avatar
 * bitmaps and loader-busy flags. Every entry starts selected. The static adapter and its listeners
 * read and change these static fields directly. For address types other than 3 and 4, the adapter
 * starts a GetBitmapThread for a row that has no avatar. That task stores the bitmap, clears the
 * busy flag and refreshes the list. The add button opens the address book, and the next resume
 * reloads whatever it changed.
 */
package com.mivanex.funchat.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;

import java.util.ArrayList;

public class RecipientListWindow extends ListActivity
{
   private final static String    TAG = "RecipientListWindow";

   /**
    * One flag per entry of mRecipientList, at the same index. It is static so the static adapter
    * and its listeners can reach it.
    */
   private static ArrayList< Boolean >  mRecipientsSelected;

   /**
    * Working copy that the adapter draws. saveSelectedContacts reads it to build the saved list.
    */
   private static RecipientList   mRecipientList = null;

   private RecipientListAdapter  mRecipientListAdapter;

   /**
    * Avatar per row, null until its background load succeeds.
    */
   private static ArrayList< Bitmap >  mBitmapAdapterList;
   /**
    * True while a load for that row is running, so a redraw does not start a second one.
    */
   private static ArrayList< Boolean >  mThreadBusyList;

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      setContentView( R.layout.recipient_list_window );

      // Set up the listener for the views
      getListeners();
      Analytics.trackPage( this, null );
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      if( ApplicationClass.mSubscriber == null )
      {
         SharedPreferences settings = getSharedPreferences( "shared_preferences_file", 0 );
         boolean is_banned = settings.getBoolean( "force_close", false );

         finish();

         if( ! is_banned )
         {
            startActivity( new Intent( this, Launch.class ) );
         }
      }
      else
      {
         // Reloading on every resume picks up recipients added in the address book, but it also
         // resets every checkmark to selected.
         reloadRecipientsList();
      }
   }

   @Override
   public void onConfigurationChanged( Configuration newConfig )
   {
        super.onConfigurationChanged( newConfig );
   }

   private void getListeners()
   {
      ImageButton backButton = ( ImageButton ) findViewById( R.id.back_button );
      backButton.setOnClickListener( new View.OnClickListener()
      {
         public void onClick( View v )
         {
         }
      });

      ImageButton doneButton = ( ImageButton ) findViewById( R.id.done_button );
      doneButton.setOnClickListener( new View.OnClickListener()
      {
         public void onClick( View v )
         {
            saveSelectedContacts();
         }
      });

      Button addRecipientButton = ( Button ) findViewById( R.id.recipient_list_add_button );
      addRecipientButton.setOnClickListener( new View.OnClickListener()
      {
         public void onClick( View v )
         {
            addRecipients();
         }
      });
   }

   private void reloadRecipientsList()
   {
      ApplicationClass appClass = ApplicationClass.getInstance();

      if ( appClass.mRecipientList == null )
      {
         // Creates an empty shared list on first use, so the size checks below always have a list
         // to read.
         appClass.mRecipientList = new RecipientList( 100 );
      }

      mRecipientList = appClass.mRecipientList;

      // Initialize the adapter
      if ( appClass.mRecipientList.size() > 0 )
      {
         // A separate copy means unchecking rows leaves the shared list alone until Done is
         // pressed.
         mRecipientList = new RecipientList( 100 );
         mRecipientsSelected = new ArrayList< Boolean >();
         mBitmapAdapterList = new ArrayList< Bitmap >();
         mThreadBusyList = new ArrayList< Boolean >();

         for ( int i = 0; i < appClass.mRecipientList.size(); ++i )
         {
            mRecipientList.addRecipient( appClass.mRecipientList.getRecipient( i ) );
            mRecipientsSelected.add( true );
            mBitmapAdapterList.add( null );
            mThreadBusyList.add( false );
         }

         mRecipientListAdapter = new RecipientListAdapter( this );
         getListView().setAdapter( mRecipientListAdapter );

         getListView().setItemsCanFocus( false );
         // Multiple choice mode: selection is actually tracked in mRecipientsSelected and shown by
         // the checkmark images.
         getListView().setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
         getListView().setCacheColorHint( 0 );
      }
   }

   private void saveSelectedContacts()
   {
      RecipientList newRecipientList = new RecipientList( 100 );

      if ( mRecipientList != null )
      {
         for ( int i = 0; i < mRecipientList.size(); ++i )
         {
            // Relies on mRecipientsSelected having the same length and order as mRecipientList.
            if ( mRecipientsSelected.get( i ) )
            {
               newRecipientList.addRecipient( mRecipientList.getRecipient( i ) );
            }
         }

         // The shared list is replaced only when a working copy exists.
         ApplicationClass.getInstance().mRecipientList = newRecipientList;
      }

      // For example, with three recipients of which two are checked, the saved list has size 2, so
      // the alert is shown and the window stays open. With one or none checked, the window closes.
      if ( ApplicationClass.getInstance().mRecipientList.size() > 1 )
      {
    	 Utils.alert(this, "The maximum number of recipients is one."); 
      }
      else
      {
         finish();
      }
   }

   private void addRecipients()
   {
      // Go directly to the address book
      Intent intent = new Intent( this, FMAddressBookRecent.class );
      startActivity( intent );
   }

   /**
    * The Adapter class that maps friend entries to the UI.
    */
   private static class RecipientListAdapter extends BaseAdapter
   {
      private LayoutInflater mInflater;

      public RecipientListAdapter( Context context )
      {
         mInflater = LayoutInflater.from( context );
      }

      @Override
      public int getCount()
      {
         return mRecipientList.size();
      }

      @Override
      public Object getItem( int position )
      {
         // Returns the position itself, not the Recipient at that position.
         return position;
      }

      @Override
      public long getItemId( int position )
      {
         return position;
      }

      @Override
      public View getView( int position, View convertView, ViewGroup parent )
      {
         ViewHolder holder;

         // A recycled row reuses the child views cached in its tag instead of looking them up
         // again.
         if ( convertView == null )
         {
            convertView = mInflater.inflate( R.layout.recipient_list_item, null );

            holder = new ViewHolder();
            holder.avatar = ( ImageView ) convertView.findViewById( R.id.avatar );
            holder.name = ( TextView ) convertView.findViewById( R.id.name );
            holder.address = ( TextView ) convertView.findViewById( R.id.address );
            holder.icon_checkmark = ( ImageView ) convertView.findViewById( R.id.checkmark_button );

            convertView.setTag( holder );
         }
         else
         {
            holder = ( ViewHolder ) convertView.getTag();
         }

         if ( mRecipientsSelected.get( position ) == true )
         {
            holder.icon_checkmark.setImageResource( R.drawable.btn_check_on );
         }
         else
         {
            holder.icon_checkmark.setImageResource( R.drawable.btn_check_off );
         }

         // Bind the recipient data to the view objects.
         Recipient ri = mRecipientList.getRecipient( position );

         int addressType = ri.mAddress.getType();

         holder.name.setText( ri.mName );
         holder.address.setText( ri.mAddress.getLocation() );

         // Address types 3 and 4 get the fixed andy drawable, and no download is started for them.
         if ( addressType == 3 )
         {
            holder.avatar.setImageResource( R.drawable.andy );
         }
         else if ( addressType == 4 )
         {
            holder.avatar.setImageResource( R.drawable.andy );
         }
         else
         {
            // Clamps the position to the last index of the bitmap list. The clamped value is also
            // used by the click listeners below.
            if ( position >= mBitmapAdapterList.size() )
            {
               position = mBitmapAdapterList.size() - 1;
            }
            // A load starts only when there is no bitmap and no load running. Marking the row busy
            // before execute stops redraws during the load from starting another. While loading, a
            // recycled row keeps whatever avatar it showed before.
            if ( mBitmapAdapterList.get( position ) == null && mThreadBusyList.get( position ) == false )
            {
               updateThreadList( position, true );

               // Start a background thread
               GetBitmapThread t = new GetBitmapThread();
               t.execute( new Integer[] { position } );
            }
            else if ( mBitmapAdapterList.get( position ) != null )
            {
               holder.avatar.setImageBitmap( mBitmapAdapterList.get( position ) );
            }
         }

         // New listeners are attached on every bind, so each one holds the position this row shows
         // now.
         convertView.setOnClickListener( new OnFriendsItemClickListener( position ) );
         ( (ImageView) convertView.findViewById( R.id.checkmark_button )).setOnClickListener( new OnFriendsClickListener( position ) );

         return convertView;
      }

      /**
       * set() replaces one entry in place, keeping the size (also for a reader on the UI thread)
       * and every other index. It is synchronized because background tasks call it too.
       */
      protected synchronized void updateThreadList( int index, boolean busyStatus )
      {
         mThreadBusyList.set( index, busyStatus );
      }

      /**
       * The data shown for each item in the list.
       */
      static class ViewHolder
      {
         ImageView avatar;
         TextView name;
         TextView address;
         ImageView icon_checkmark;
      }

      private synchronized void updateBitmapValue( int index, Bitmap imageBitmap )
      {
         mBitmapAdapterList.set( index, imageBitmap );
      }

      // Loads a recipient's avatar in the background
      public class GetBitmapThread extends AsyncTask< Integer, Integer, String >
      {
         private final static String TAG = "GetBitmapThread";

         @Override
         protected String doInBackground( Integer... index )
         {
            int position = new Integer( index[ 0 ].intValue() );
            Recipient recipient = mRecipientList.getRecipient( position );
            String bitmapUrl = recipient.mImageURL;
            String positionString = "error";

            BitmapFromUrl bitMapFromUrl = new BitmapFromUrl( bitmapUrl );
            Bitmap bitmapImage = bitMapFromUrl.getBitmap();
            // On failure the bitmap stays null and the task returns "error". Since the busy flag
            // is still cleared, the next redraw of that row tries again.
            if ( bitmapImage != null )
            {
               positionString = "" + position;
               updateBitmapValue( position, bitmapImage );
            }

            // Cleared on both success and failure, so the row is never left marked busy.
            updateThreadList( position, false );

            return positionString;
         }

         //called asynch when publishProgress is called in the background
         @Override
         protected void onProgressUpdate( Integer... value )
         {
         }

         @Override
         protected void onPostExecute( String value )
         {
            // The list is refreshed only after a successful load.
            if ( !value.equals( "error" ) )
            {
               updateList( value );
            }
         }

         public void updateList( String position )
         {
            // Makes the list call getView again, which now finds the cached bitmap and draws it.
            notifyDataSetChanged();
         }
      }

      private class OnFriendsClickListener implements View.OnClickListener
      {
         private int mPosition;

         OnFriendsClickListener( int position )
         {
            mPosition = position;
         }

         @Override
         public void onClick( View v )
         {
            // The flag is flipped by removing it and inserting the new value at the same index,
            // which keeps the list length and every other index. The image is updated directly,
            // without a list refresh.
            if ( mRecipientsSelected.get( mPosition ) == true )
            {
               mRecipientsSelected.remove( mPosition );
               mRecipientsSelected.add( mPosition, false );
               ( ( ImageView ) v ).setImageResource( R.drawable.btn_check_off );
            }
            else
            {
               mRecipientsSelected.remove( mPosition );
               mRecipientsSelected.add( mPosition, true );
               ( ( ImageView ) v ).setImageResource( R.drawable.btn_check_on );
            }
         }
      }

      private class OnFriendsItemClickListener implements View.OnClickListener
      {
         private int mPosition;

         OnFriendsItemClickListener( int position )
         {
            mPosition = position;
         }

         @Override
         public void onClick( View view )
         {
            // A tap on the whole row finds the checkmark inside it and flips the same flag as a
            // tap on the checkmark itself.
            LinearLayout button = ( LinearLayout ) view;
            ImageView checkmark = ( ImageView ) button.findViewById( R.id.checkmark_button );

            if ( mRecipientsSelected.get( mPosition ) == true )
            {
               mRecipientsSelected.remove( mPosition );
               mRecipientsSelected.add( mPosition, false );
               checkmark.setImageResource( R.drawable.btn_check_off );
            }
            else
            {
               mRecipientsSelected.remove( mPosition );
               mRecipientsSelected.add( mPosition, true );
               checkmark.setImageResource( R.drawable.btn_check_on );
            }
         }
      }
   }
}
