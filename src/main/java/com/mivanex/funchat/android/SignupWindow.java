/*
 * Runs the sign-up screen. It collects a user name, an optional email, a gender and a birthdate,
 * checks them, and sends the registration on a background AsyncTask. onCreate wires the views and
 * listeners, and pre-fills name and gender when the intent carries the facebook.* extras. The
 * register button calls startSendRegistration, which validates the fields and starts
 * SendRegistrationThread. On success, finishLoading parses the XML reply into ApplicationClass
 * state and starts GetBubbleManifestThread, which leads to the main screen. The steps share
 * mRegistrationBusy, mProgressDialog, the register button's visibility, and the date fields that
 * the picker writes and submission reads.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.people.UserFactory;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductFactory;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleManifest;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.photo.MyPhotoes;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class SignupWindow extends Activity
{
	/**
	 * The same id goes to showDialog and is matched in onCreateDialog, so both must keep using
	 * this constant to get the date picker.
	 */
	protected static final int DATE_DIALOG_ID = 0;
	/**
	 * The same preferences file holds the saved subscriber id (finishLoading) and the push
	 * registration id (registerAppWithC2DM).
	 */
	private static final String SHARED_PREFERENCES_FILE = "shared_preferences_file";
	private static final String PREF_SUBSCRIBER_ID = "pref_sid";
	
	private static final String TAG = "SignupWindow";
	
	private static final Pattern rfc2822 = Pattern.compile(
			"[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}"
			);
	
	
	/**
	 * birthday is written only by the date picker listener, in the form year-month-day 00:00:00;
	 * it stays null until a date is confirmed, and submission treats null as "no birthday".
	 * birthMonth is scratch space written by setMonth.
	 */
	private String mRealName, mLastName, mEmail, mBirthdate, birthday, birthMonth, mFacebookID;
	private Button mRegisterButton, mGenderButton, birthdate;
	private EditText mLastEt, mEmailEt;
	/**
	 * mIsFacebook becomes true only when the extras carry a non-null facebook.id.
	 */
	private boolean mRegistrationBusy = false, mIsFacebook;
	/**
	 * 0 means no gender chosen; any other value is an index into signup_gender_dialog_list.
	 */
	private int mGender = 0;
	
	private Context mContext;
	
	private ProgressDialog	mProgressDialog;
	
	/**
	 * mYear, mMonth and mDay use Calendar's zero-based month; they are reset to today in onCreate
	 * and onCreateDialog, overwritten by the picker, and read by the age check.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	// about 13 years, in seconds
	private static final double MIN_AGE_IN_SECONDS = 4.102400379E08;
	/**
	 * Shown when the age check fails, just before the screen is finished.
	 */
	private static final String TOUGH_LUCK_KID_STRING = "Federal Law Prohibits the use of this application by children under 13 years of age. This application will now close.";
	
	// keeps the first typed character if it is a space, a period, a digit or in the range 'A'..'z'
	InputFilter mNameFilter = new InputFilter()
	{
		// Only the first inserted character is examined, and the returned one-character string
		// replaces the whole range start..end, so an accepted multi-character paste shrinks to its
		// first character. The 'A'..'z' range also lets through [ \ ] ^ _ and the backquote.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// An empty source, as in a deletion, returns null so the edit is kept unchanged.
			if (start >= end)
				return null;
			
			char aChar = source.charAt(start);
			if (aChar != ' ' && aChar != '.' && (aChar < 'A' || aChar > 'z') && (aChar < '0' || aChar > '9'))
				return "";
			
			// Every character that reaches here is below 128, so the byte cast keeps it as it is.
			return new String(new byte[] { (byte) aChar });
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.signup_window);   //sets what view should be loaded  
	    Analytics.trackPage(this,null);
	    
	    
	    mIsFacebook = false;
	    // Extras may be absent for an ordinary sign-up; the facebook.* values only switch on that
	    // mode when the id is present.
	    Bundle params = getIntent().getExtras();
	    this.mFacebookID = null;
	    this.mRealName = null;
	    if (params != null) 
	    {
	    	mFacebookID = params.getString("facebook.id");
	    	mRealName = params.getString("facebook.name");
	    	String gender = params.getString("facebook.gender");
	    	if (mFacebookID != null)
	    	{
	    		mIsFacebook = true;
	    		if (gender != null)
	    		{
	    			// Any gender text starting with m or M maps to 1, and any other non-null text
	    			// to 2, e.g. "Male" gives 1 and "female" gives 2; these indexes pick the
	    			// button label below.
	    			if (gender.startsWith("m")|| gender.startsWith("M"))
	    				mGender = 1;
	    			else
	    				mGender = 2;
	    		}
	    		TextView phoneText = (TextView)findViewById(R.id.phone_text);
	    		phoneText.setText("Hi "+mRealName+" \nPlease create your Funchat profile.");
	    		
	    	}
	    	
	    	
	    }
	    mContext = this;

	    mLastEt = (EditText)findViewById(R.id.last_name_text);
	    mEmailEt = (EditText)findViewById(R.id.et_email);
	    
	    LinearLayout email_layout = (LinearLayout)findViewById(R.id.email_layout);
        int build_number;
		
		// Integer.parseInt throws NumberFormatException if the build number text is not numeric.
		build_number=Integer.parseInt(Utils.getBuildNumber(this));
		
		// When the email row is collapsed to zero height and made invisible, mEmailEt.isShown() is
		// false later, so the email is neither validated nor sent.
		if (build_number<32000||Utils.getBoolean("hide_email_option"))
    	{
    			ViewGroup.LayoutParams parm = email_layout.getLayoutParams();
    			parm.height=0;
    			email_layout.setLayoutParams(parm);
    			email_layout.setVisibility(Button.INVISIBLE);
    	}
	    
	    mGenderButton = (Button)findViewById(R.id.signup_gender_button);

	    mGenderButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				makeDialogListAlert("Gender");
			}
	    	
	    });
	    
	    
	    if (mGender == 1||mGender == 2)
	    {
	    	String[] items = getResources().getStringArray(R.array.signup_gender_dialog_list);
    		this.mGenderButton.setText(items[mGender]);
	    }
	    

	    // get the current date
        final Calendar c = Calendar.getInstance();
        // The birthdate button starts out showing today, but birthday stays null, so submission
        // still asks for a birthday until a date is picked.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
		
		this.birthdate= (Button) this.findViewById(R.id.birthday_text_button);
        birthdate.setText(this.getCurrentDate());
		
		// The listener must be assigned before any showDialog call, because onCreateDialog passes
		// mDateSetListener to the DatePickerDialog.
		mDateSetListener = new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	        {
	            mYear = year;
	            mMonth = monthOfYear;
	            mDay = dayOfMonth;
	             

                // monthOfYear is zero-based, so one is added for the server string; monthOfYear 2
                // with day 5 gives month 3 here and "Mar 5" on the button.
                birthday = (String.valueOf(mYear) + "-" 
                		+ String.valueOf(monthOfYear+1)+ "-"
	                    + String.valueOf(dayOfMonth) + " 00:00:00");
 
                birthMonth = setMonth(mMonth);
                String date_selected = (String.valueOf(birthMonth) 
                		+ " " + String.valueOf(mDay)
	                    + ", " + String.valueOf(mYear));
                birthdate.setText(date_selected);
	        }
	    };
        
	    birthdate.setOnClickListener(new View.OnClickListener()
	    {

			public void onClick(View v) 
			{
				showBirthdateDialog();
			}
	    	
	    });
	    
	    // Focusing the button, for example by keyboard navigation, opens the picker just as a
	    // click does.
	    birthdate.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {

			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (hasFocus)
				{
					showBirthdateDialog();
				}
					
				
			}
	    	

	    });

        
        mRegisterButton = (Button)findViewById(R.id.register_button);	 
        mRegisterButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{	
				startSendRegistration();
			}
		});	
        
        Button button_terms = (Button)findViewById(R.id.signup_terms_button);
        button_terms.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				hideKeyboard();
				launchWebWindow(Utils.getString("terms-url"),"Terms of Service");
			}
        	
        });
        
        
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener; 
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Shows the screen's TAG as a toast only when the toast_window_name resource is "yes".
		if (this.getResources().getString(R.string.toast_window_name).equals("yes"))
			Toast.makeText(this, TAG, Toast.LENGTH_SHORT).show();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int height = dm.heightPixels; 
		int width = dm.widthPixels; 
		// The soft keyboard is forced open only in portrait, when the height exceeds the width.
		if(height>width)
			showKeyboard();
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		hideKeyboard();
	}
	
	private void launchWebWindow(String url,String header)
    {
    	Intent intent = new Intent(this,WebHelpWindow.class);
    	intent.putExtra("url_to_load", url);
    	intent.putExtra("header_text", header);
    	startActivity(intent);
    }
	
	/**
	 * Returns null for null input. Otherwise it URL-encodes as UTF-8 and turns '+' into %20. A
	 * literal '+' was already encoded as %2B, so only spaces change: "a b&c" becomes "a%20b%26c".
	 * If encoding throws, it returns an empty string.
	 */
	public static String getEncodedMessage(String message)
	{
		String result = null;
		if (message != null)
		{
			
			result = "";
			try 
			{
				result = URLEncoder.encode(message, "UTF-8");
				result = result.replace("+", "%20");
			}
			catch (Exception e) { }
		}
		return result;
	}
	
	private void showKeyboard()
	{
		try 
		{
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		catch (Exception e) { }
	}
	
	private void hideKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// The last-name field's window token is used, so nothing is done before onCreate has
			// assigned mLastEt.
			if (imm != null && mLastEt != null)
				imm.hideSoftInputFromWindow(this.mLastEt.getWindowToken(), 0);
		}
		catch (Exception e) { }
	}
	
	/**
	 * month is zero-based as in Calendar. c.set keeps the current time of day, so the birth
	 * instant is the chosen day at the current clock time. The age must strictly exceed
	 * MIN_AGE_IN_SECONDS, and a future date gives a negative difference and false.
	 */
	private boolean isOlderThanLegalAge(int day, int month, int year)	{
		Calendar c = Calendar.getInstance(); 
		c.set(year, month, day);	
		
		long timeIntervalSinceBirth = c.getTime().getTime() / 1000;
		long currentTime = System.currentTimeMillis() / 1000;	
		return (currentTime - timeIntervalSinceBirth) > MIN_AGE_IN_SECONDS;
	}
    
    
    
    /**
     * Maps a zero-based month to its label and also stores it in birthMonth; any value outside
     * 0..11 falls back to "Jan".
     */
    private String setMonth(int month)
    {
    	switch(month)
    	{
    		case 0: birthMonth="Jan";
    			break;
    		case 1: birthMonth="Feb";
    			break;
    		case 2: birthMonth="Mar";
    			break;
    		case 3: birthMonth="April";
			break;
    		case 4: birthMonth="May";
			break;
    		case 5: birthMonth="June";
			break;
    		case 6: birthMonth="July";
			break;
    		case 7: birthMonth="Aug";
			break;
    		case 8: birthMonth="Sep";
			break;
    		case 9: birthMonth="Oct";
			break;
    		case 10: birthMonth="Nov";
			break;
    		case 11: birthMonth="Dec";
			break;
    			
			default: birthMonth="Jan";
    			
    			
    	}
    	return birthMonth;
    	
    }
    
    /**
     * Builds today's date in the same "<month> <day>, <year>" form the picker listener writes to
     * the button.
     */
    private String getCurrentDate()
    {
    	String cur_date;
    	Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
 
        
        cur_date = (setMonth(month) + " " 
        		+ String.valueOf(day)
	                    + ", " + String.valueOf(year));
        return cur_date;

    }
    
	/**
	 * The fields are reset to today before the dialog is built, so a new picker opens at the
	 * current date; any id other than DATE_DIALOG_ID yields null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		final Calendar c = Calendar.getInstance();
	    mYear = c.get(Calendar.YEAR);
	    mMonth = c.get(Calendar.MONTH);
	    mDay = c.get(Calendar.DAY_OF_MONTH);
	    
		switch (id) 
		{
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(mContext,mDateSetListener, mYear, mMonth, mDay);
				break;
				
			default:
				dialog = null;
		}
		return dialog;
	}
	
	private void showBirthdateDialog()
	{
		showDialog(DATE_DIALOG_ID);
	}
	
	
	private void startSendRegistration()
	{
		// Guards against a second submission while a request is running. The flag and the button
		// are restored on the failure paths of the registration and bubble manifest loading.
		if (mRegistrationBusy == false)
		{
			{
				// Checks run in order (name, email if shown, gender, birthday, age), and the first
				// failure shows an alert and stops.
				mLastName = mLastEt.getText().toString().trim();
				if (isValidName(mLastName))
				{
					if (mEmailEt.isShown())
					{
						mEmail = mEmailEt.getText().toString().trim();
						if (!isValidEmail(mEmail))
							return;
					}
					
					if (mGender==0)
					{
						Utils.alert(this, "Please specify your gender.");
					}
					else
					{
						mBirthdate = birthdate.getText().toString().trim();					
						// A null birthday means the picker was never confirmed, whatever text the
						// button shows.
						if (birthday == null || mBirthdate.length() == 0)
						{
							Utils.alert(this, "Enter your birthday.");
						} 
						else if (!isOlderThanLegalAge(mDay, mMonth, mYear)) {
	                            Utils.alert(mContext, TOUGH_LUCK_KID_STRING);
	                            finish();
	                    }
						else
						{
							// The busy flag and hidden button are restored only on the failure
							// paths in finishLoading, GetBubbleManifestThread and
							// SendRegistrationThread; on success the screen finishes.
							mRegistrationBusy = true;
							mRegisterButton.setVisibility(Button.INVISIBLE);
							
							hideKeyboard();
							mProgressDialog = ProgressDialog.show(mContext, "", "Sending your information. Please wait...", true);		
							SendRegistrationThread sendRegistrationThread = new SendRegistrationThread();
							// The task reads the activity's fields directly rather than its
							// parameters.
							sendRegistrationThread.execute("");
						}
						
					}
				}
			}
		}		
	}
	 
	private boolean isValidEmail(String inEmail)
	{
		boolean valid = false;
		
		if (inEmail == null || inEmail.equals(""))
			Utils.alert(this, "Provide a valid email address.");
		else
		{
			int len = inEmail.length();
			int per = inEmail.indexOf('.');
			int att = inEmail.indexOf('@');
			int spc = inEmail.indexOf(' ');
			if (per < 1 || per == len || att < 1 || att == len || spc != -1 || !rfc2822.matcher(inEmail).matches())
				Utils.alert(this, "The email address is not properly formatted.");
			else
				valid = true;
		}
		return valid;
	}
	
	
	
	/**
	 * Receives the trimmed last-name text, and checks only its length: "ab" is rejected, "abc"
	 * accepted.
	 */
	private boolean isValidName(String inName)
	{
		boolean valid = false;
		
		if (inName == null || inName.length() == 0)
			Utils.alert(this, "Type your user name.");
		else if (inName.length() < 3)
			Utils.alert(this, "Type at least 3 characters for your user name.");
		else
			valid = true;		
		
		return valid;
	}
	
	/**
	 * A null tag means the request gave no reply: a connection alert opens with request code 10,
	 * and the button, busy flag and progress dialog are restored. Otherwise the reply's sections
	 * are read in order, and the busy flag stays set while the bubble manifest loads.
	 */
	private void finishLoading(XMLTag inTag)
	{				
		
		if (inTag != null)
		{
			Analytics.trackEvent(this,"running",0);
			XMLTag properties = inTag.findFirstTagByName("properties", false);
			XMLTag tag;
			
			// Each property's name and value go into the shared mProperties table, replacing any
			// earlier entry with the same name.
			for (XMLTag property : properties.getTagsByName("property", false))
				ApplicationClass.getInstance().mProperties.put(property.getAttribute("name"), property.getAttribute("value"));
			
			XMLTag catalogue = inTag.findFirstTagByName("catalogue", false);

			tag = inTag.findFirstTagByName("awards", false);
			ApplicationClass.readAwards(tag);

			UserFactory userFactory = UserFactory.getInstance();
			userFactory.readTags(inTag);
		
			// The catalogue is built before the Store and before the inventory is read, because
			// both take catalogueArray.
			Hashtable catalogueArray = ProductFactory.createCatalogue(catalogue);
			
			ApplicationClass.getInstance().mStore = new Store(inTag.findFirstTagByName("store", false), catalogueArray);
			
			tag = inTag.findFirstTagByName("subscriber", false);
			ApplicationClass.getInstance().mSubscriber = new Subscriber(tag);
			
			
			// The new subscriber's id is saved only when ApplicationClass reports no subscriber id
			// yet.
			if (ApplicationClass.getInstance().getSubscriberID() == null)
			{
				SharedPreferences.Editor spe = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE).edit();
				spe.putString(PREF_SUBSCRIBER_ID, ApplicationClass.getInstance().mSubscriber.mID);
				spe.commit();
			}
			
			// The inventory is looked up inside the subscriber tag, not at the root of the reply.
			tag = tag.findFirstTagByName("inventory", false);
			ApplicationClass.getInstance().mSubscriber.readInventory(tag, catalogueArray);

			new MyPhotoes();
			
			tag = inTag.findFirstTagByName("games", false);
			ApplicationClass.getInstance().mGameManifest = GameInfo.createManifest(tag);
			
			if (ApplicationClass.getInstance().mGameManifest != null)
			{
				Enumeration<String> e = ApplicationClass.getInstance().mGameManifest.keys();
				while (e.hasMoreElements())
		        {
		        	String key = e.nextElement();
		        	GameInfo info = ApplicationClass.getInstance().mGameManifest.get(key);
		        }
			}

			inTag.findFirstTagByName("usermsg", false);
			tag = inTag.findFirstTagByName("bubblemanifest", false);

			// The bubble manifest is loaded off the UI thread; its result decides whether the flow
			// goes on to the main screen.
			GetBubbleManifestThread downloadBubbleManifestThread = new GetBubbleManifestThread();
			downloadBubbleManifestThread.execute(tag);
		}	
		else
		{
		    Intent alertIntent = new Intent(this,AlertPopup.class);
		    alertIntent.putExtra("inMessage","Check your device's connection.");
			this.startActivityForResult(alertIntent, 10);
			mRegisterButton.setVisibility(Button.VISIBLE);
			mRegistrationBusy = false;
			if (mProgressDialog != null)
				mProgressDialog.cancel();
		}
  
		
	}
	
	/**
	 * Runs on the UI thread after the manifest loads. It marks the subscriber's default bubble as
	 * owned, then launches the main screen through createTabBar.
	 */
	public void doAfterBubbleManifestLoading()
	{
		Bubble defaultBubble = ApplicationClass.getInstance().mSubscriber.getDefaultBubble();
		defaultBubble.markAsOwned();			
		createTabBar();
		if (mProgressDialog != null)
		{
			mProgressDialog.cancel();
		}
		finish();		
	}
	
	/**
	 * Builds the BubbleManifest in the background and reports "ok", or "error" on IOException;
	 * onPostExecute branches on that string.
	 */
	private class GetBubbleManifestThread extends AsyncTask<XMLTag, Integer, String>
	{
		private static final String TAG = "GetBubbleManifestThread";
			
		XMLTag inTag;


		@Override
		protected String doInBackground(XMLTag... params) 
		{
			String status = "";
			inTag = params[0];
			
			try 
			{
				ApplicationClass.getInstance().mBubbleManifest = new BubbleManifest(inTag,true);
				status = "ok"; 
			} 
			catch (IOException e) 
			{
				status = "error";
				e.printStackTrace();
			}	
					            
			return status;			
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			// On any failure the progress dialog is dismissed, the register button comes back,
			// and the screen stays open.
			if (result.equals("ok"))
			{
				doAfterBubbleManifestLoading();
			}
			else
			{
				mRegisterButton.setVisibility(Button.VISIBLE);
				mRegistrationBusy = false;
				if (mProgressDialog != null)
				{
					mProgressDialog.cancel();
				}
			}			
		}		
	}
	
	/**
	 * Starts MainActivityGroup, then the push registration, and then closes this screen.
	 */
	private void createTabBar()
	{
		Intent intent = new Intent(this,MainActivityGroup.class);
		startActivity(intent);
		
		registerAppWithC2DM();
		
		finish();
	}

	/**
	 * Back goes explicitly to WelcomeWindow and closes this screen.
	 */
	@Override
	public void onBackPressed() 
	{
		Intent intent = new Intent(mContext,WelcomeWindow.class);
		startActivity(intent);
		finish();
	}
	
	// potentially register our app with C2DM (if it hasn't already been registered)
	private void registerAppWithC2DM()
	{
	    // First, check whether a C2DM Registration ID has already been
	    // assigned to this device.
	    SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
	    // An empty stored value is taken to mean the device has no push registration id yet.
	    String storedC2DMRegID = settings.getString("prefs_c2dm_registration_id", "");
	    
	    // if there is no reg ID, send the request to register for C2DM
	    if (storedC2DMRegID.equals(""))
	    {	    		    
	        // Register
		    String emailOfSender = getResources().getString(R.string.c2dm_sender);
		    // Sends the platform push registration request; the app's PendingIntent and the sender
		    // from resources are passed as extras.
		    Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		    registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		    registrationIntent.putExtra("sender", emailOfSender);
		    startService(registrationIntent);
	    }
	    else
	    {
	    	ApplicationClass.getInstance();
	    	// With an id already stored, it is sent to the app server only if the preference says
	    	// it has not been sent.
	    	if (ApplicationClass.mPreferences.getBoolean("prefs_c2dm_registration_id_sent_to_app_server") == false)
	    	{
	    		// send to our app server if needed		    	
	    		C2DMReceiver.sendRegistrationToAppServer(storedC2DMRegID);
	    	}
	    }
	}
	
	/**
	 * The chosen item's index is stored directly in mGender, so choosing item 0 leaves mGender at
	 * 0, which submission treats as no gender. Any exception while building or showing the dialog
	 * is swallowed.
	 */
	public void makeDialogListAlert(String title)
	{    	
    	try
    	{
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this); 
	    	alertDialogBuilder.setTitle(title)
	    	.setItems(R.array.signup_gender_dialog_list, new DialogInterface.OnClickListener()
	    	{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					String[] items = getResources().getStringArray(R.array.signup_gender_dialog_list);
		    		SignupWindow.this.mGenderButton.setText(items[which]);
		    		mGender=which;
					
				}
			});
	    	

	    
	    	AlertDialog alertDialog = alertDialogBuilder.create();
	    	alertDialog.show();
		}
    	catch(Exception e)
    	{
    		
    	}
	}

	
	

	/**
	 * The background step turns birthday into server format by parsing it and formatting it again.
	 * It writes the result back to the field and sends the sign-up: an empty real name when none
	 * was given, the email only when its field is shown, and the external id only in that mode.
	 */
	private class SendRegistrationThread extends AsyncTask<String, Integer, XMLTag>
	{
		private static final String TAG = "SendRegistrationThread";
		
		RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);
		
		String errorMsg = "";
		
		@Override
		protected XMLTag doInBackground(String...params) 
		{
	    Date birthdate = Utils.createDateFromServerString(birthday);
	    birthday= Utils.createServerStringFromDate(birthdate);
	    XMLTag inTag = request.sendLoginSignup((mRealName == null)?(""):(mRealName), mLastName, 
						 	mEmailEt.isShown()?mEmail:null, birthday, mGender, (mIsFacebook)?(mFacebookID):(""));
			return inTag;
		}
		
		@Override
		protected void onPostExecute(XMLTag result) 
		{		
			// "ok" passes the reply to finishLoading. "error" shows the msg attribute of the
			// reply's error tag. Any other status shows a connection message. Both failure
			// branches restore the button and busy flag and cancel the progress dialog.
			if(request.getStatus().equals("ok"))
			{
				finishLoading(result);
			}
			else if(request.getStatus().equals("error")){
				
				XMLTag inTag = result.findFirstTagByName("error", false);
				 
				errorMsg =inTag.getAttribute("msg")+"\n";
				promptToQuit(errorMsg);
				mRegisterButton.setVisibility(Button.VISIBLE);
				mRegistrationBusy = false;
				mProgressDialog.cancel();
			}
			else
			{
				errorMsg = "Check your device's connection.";
			    promptToQuit(errorMsg);
			 
				mRegisterButton.setVisibility(Button.VISIBLE);
				mRegistrationBusy = false;
				mProgressDialog.cancel();
			}	

		}
		
		/**
		 * The OK listener does nothing, so tapping it only dismisses the alert and the sign-up
		 * screen stays open.
		 */
		private void promptToQuit(String msg)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext); 
			alertDialogBuilder.setIcon(R.drawable.icon);
	        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name)); 
	        alertDialogBuilder.setMessage(msg);
	        
	        alertDialogBuilder.setPositiveButton("OK",
	                new DialogInterface.OnClickListener() 
	        {
	                    public void onClick(DialogInterface dialog, int which) 
	                    {
	                    }
	            });
	        
	        AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
		}
	}
}
