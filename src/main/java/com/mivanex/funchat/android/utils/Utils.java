/*
 * Static helpers used across the app: typed reads from the application-wide property table held by
 * ApplicationClass, and device, screen, locale, network and storage descriptions. It also shows
 * alert and quit dialogs, converts server date strings, checks name lengths against configured
 * limits, and saves byte arrays and string maps to files. The typed getters and both name
 * validators read ApplicationClass.mProperties, so that table must be filled first, for example
 * from loadProperties. Many device and I/O helpers catch exceptions and return a default string,
 * false or null instead of throwing. writeHashtable and readHashtable share one layout: a count
 * followed by UTF key/value pairs.
 */
package com.mivanex.funchat.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.R;
import com.mivanex.funchat.android.nativestubs.Dimension;
import com.mivanex.funchat.android.nativestubs.Font;
import com.mivanex.funchat.android.nativestubs.Image;
import com.mivanex.funchat.android.nativestubs.UIView;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Utils extends Activity
{
	private final static String TAG = "Utils";
	
	public static final boolean PRINT_STACK_TRACE = false;
	
	// Device IDs
	public static final int IPHONE = 0;
	public static final int IPAD = 1;
	public static final int IPOD = 2;
	
	// Vertical alignments
	public static final int VALIGN_TOP = 0;
	public static final int VALIGN_MIDDLE = 1;
	public static final int VALIGN_BOTTOM = 2;
	
	/*
	 * Time functions
	 */
	
	public static double currentSeconds()
	{
		// Divides by 1000.0 rather than 1000 so milliseconds survive as a fraction, e.g. 1500 ms
		// gives 1.5.
		return (double) System.currentTimeMillis() / 1000.0;
	}
	
	/**
	 * Returns the zone's standard offset from UTC in milliseconds, without daylight saving, e.g. a
	 * UTC+2 zone gives 7200000.
	 */
	public static int localTimeOffset()
	{
		int offset;
		
		TimeZone tz = TimeZone.getDefault();
		offset = tz.getRawOffset();
		
		return offset;
	}
	
	/*
	 * Configuration functions
	 */
	
	public static Hashtable<?, ?> getProperties()
	{
		// Returns the shared field itself, not a copy, so a caller that edits it changes what
		// every getter below sees; it is null until the application fills it.
		return com.mivanex.funchat.android.ApplicationClass.mProperties;
	}
	
	/**
	 * Returns "" when the name is null, the table is not loaded yet, or the key is absent, so
	 * callers never get null.
	 */
	public static String getString(String inName)
	{
		String result = "";
		if (inName != null && com.mivanex.funchat.android.ApplicationClass.mProperties != null)
		{
			result = (String) getProperties().get(inName);
			if (result == null)
			{
				result = "";
			}
		}
		return result;
	}
	
	/**
	 * Maps "1" and "0" to "true" and "false" first; any other text goes through
	 * Boolean.parseBoolean, which is true only for "true" in any case. A missing key gives false.
	 * Unlike getString, the table itself must not be null.
	 */
	public static boolean getBoolean(String inName)
	{
		boolean result;
		String value = (String)(getProperties().get(inName));
		if (value == null)
		{
			result = false;
		}
		else
		{
			if (value.equals("1"))
			{
				value = "true";
			}
			else if (value.equals("0"))
			{
				value = "false";
			}
			
			result = Boolean.parseBoolean(value);
		}
		return result;
	}
	
	public static int getInteger(String inName)
	{
		// A missing key passes null to Integer.parseInt, which throws NumberFormatException, as
		// does non-numeric text, so callers need the key to be present.
		return Integer.parseInt((String)(getProperties().get(inName)));
	}
	
	public static float getFloat(String inName)
	{
		// Float.parseFloat throws on a missing key (null) or non-numeric text, so the key must
		// exist.
		return Float.parseFloat((String)(getProperties().get(inName)));
	}
	
	/*
	 * Device functions
	 */
	
	public static String getDeviceModel(Context context)
	{
		String model = "";
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		float height = dm.heightPixels; 
		float width = dm.widthPixels;
		// Swapping makes the result the same in portrait and landscape.
		if (width > height)
		{
			width = dm.heightPixels;
			height = dm.widthPixels;
		}
		
		model = "MEDIUM";
		if (width > 320 && height > 480)
		{
			model = "LARGE"; 
		}
		if (width > 480 && height > 854)
		{
			model = "TABLET"; 
		}

		return model;
	}
	
	/**
	 * Returns Build.MODEL, or "" if reading it throws.
	 */
	public static String getModel(Context context)
	{
		String model = "";
		try{
			new Build();
			model = Build.MODEL;
		}catch(Exception e){
		}
		
		return model;
	}
	
	/**
	 * Returns the shorter screen side as text, e.g. "800" for a 1280x800 landscape screen; the
	 * context must be an Activity.
	 */
	public static String getDeviceWidth(Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		if (width > height)
		{
			width = dm.heightPixels;
		}
		return String.valueOf(width);
	}

	/**
	 * Returns the longer screen side as text, e.g. "1280" for an 800x1280 screen in either
	 * orientation.
	 */
	public static String getDeviceHeight(Context context)
	{
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		int width = dm.widthPixels;
		if (width > height)
		{
			height = dm.widthPixels;
		}
		return String.valueOf(height);
	}
	
	public static String getUdid()
	{
		Context context = com.mivanex.funchat.android.ApplicationClass.getInstance().getApplicationContext();

		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The fallback is not stored, so each call that reaches it builds a new value from the
		// current second.
		if (deviceId == null || deviceId.trim().equals(""))
		{
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			deviceId = dateFormat.format(date);
		}
		
		return deviceId;
	}
	
	public static String getDeviceLanguage()
	{
		String userLanguage = "en";
		try{
			Locale locale = Locale.getDefault();  
		    userLanguage = locale.getLanguage();
		    if (userLanguage == null || userLanguage.equals("")) {
		    	userLanguage = "en";
		    }
		}catch(Exception e){
			
		}
	    
	    return userLanguage;
	}
	
	/**
	 * The country is lower-cased, including the "US" fallback, which comes back as "us";
	 * getCountry below keeps the case.
	 */
	public static String getDeviceLocale()
	{
		String userCountry = "US";
		try{
			Locale locale = Locale.getDefault();  
		    userCountry = locale.getCountry();
		    if (userCountry == null || userCountry.equals("")) {
		    	userCountry = "US";
		    }
		}catch(Exception e){
			
		}
	    
	    return userCountry.toLowerCase();
	}
	
	public static int getStatusBarHeight()
	{
		return 20;
	}
	
	public static int getNavigationBarHeight()
	{
		return 44;
	}
	
	public static int getTabbarHeight()
	{
		return 49;
	}
	
	public static int getKeyboardHeight()
	{
		return 216;
	}
	
	public static int getScreenHeight()
	{
		return 480;
	}
	
	public static boolean hasMicrophone()
	{
		return true;
	}
	
	public static boolean hasVibration()
	{
		return true;
	}

	public static void vibrate()
	{
		
	}
	
	/**
	 * Each character becomes a 4-bit digit: subtracting '0' gives 0 to 9 for digits, and removing
	 * 7 more maps 'A' to 10 through 'F' to 15. Lowercase also works after the 0x0F mask, since 'f'
	 * gives 47, whose low four bits are 15. Example "1F": 1, then (1 << 4) | 15 = 31. Null or
	 * empty input gives 0.
	 */
	public static long hexToInt(String in)
	{
		long result = 0;
		if (in != null)
		{
			int i;
			
			for (int n = 0; n < in.length(); n++)
			{
				i = in.charAt(n) - '0';
				if (i > 9)
				{
					i -= 7;
				}
				
				result = result << 4;
				result = result | (i & 0x0F);
			}
		}
		return result;
	}
	
	public static void alert(Context context, String inMessage)
	{
		// AlertPopup reads the text from the "inMessage" extra.
		Intent alertIntent = new Intent(context, AlertPopup.class);
		alertIntent.putExtra("inMessage", inMessage);
		
		context.startActivity(alertIntent);
	}
	
	/**
	 * Shows a single OK button with the app icon and name. Pressing it finishes the given
	 * activity, so the message is shown just before that screen closes.
	 */
	public static void alertToQuit(final Activity inActivity, String inMessage)
	{
		final Activity activity = inActivity;
	     
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(inActivity);
	    alertDialogBuilder.setIcon(R.drawable.icon);
	    alertDialogBuilder.setTitle(inActivity.getApplicationContext().getResources().getString(R.string.app_name));
	    alertDialogBuilder.setMessage(inMessage);
	    alertDialogBuilder.setPositiveButton("OK", 
	      new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	          activity.finish();
	        }
	      });
	     
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();
	}
	
	/**
	 * "Yes" finishes the given activity; "No" only cancels the dialog and leaves the activity
	 * running.
	 */
	public static void promptToQuit(final Activity inActivity)
	{
		final Activity activity = inActivity;
	     
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(inActivity);
	    alertDialogBuilder.setIcon(R.drawable.icon);
	    alertDialogBuilder.setTitle(inActivity.getResources().getString(R.string.app_name));
	    alertDialogBuilder.setMessage("Do you want to quit?");
	    alertDialogBuilder.setPositiveButton("Yes", 
	      new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	          activity.finish();
	        }
	      });
	    alertDialogBuilder.setNegativeButton("No", 
		      new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		          dialog.cancel();
		        }
		      });
	     
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();
	}

	/**
	 * Same popup as alert, but inResult comes back as the request code in inActivity's
	 * onActivityResult when the popup closes.
	 */
	public static void alertForResult(Activity inActivity, String inMessage, int inResult)
	{
		Intent alertIntent = new Intent(inActivity, AlertPopup.class);
		alertIntent.putExtra("inMessage", inMessage);

		inActivity.startActivityForResult(alertIntent, inResult);
	}
	
	public static void alert(MessageListener inListener, String inTitle, String inMessage, String inButton1Title, int inButton1Msg, String inButton2Title, int inButton2Msg)
	{
		
	}
	
	/**
	 * inName must name an existing raw resource in the package. The resource is parsed as an XML
	 * properties file and copied entry by entry into a Hashtable. Format and I/O errors are
	 * swallowed, so the table holds whatever properties were loaded, possibly none.
	 */
	@SuppressWarnings("unchecked")
	public static Hashtable<String,String> loadProperties(String inName)
	{
		String packageName = "com.mivanex.funchat.android";
		Context appInstance = ApplicationClass.getInstance().getApplicationContext();
        appInstance.getAssets();  
        Resources appResources = appInstance.getResources();
        
        InputStream inputStream = null;
        Properties properties = new Properties();
        try {
        	int resourceId = appResources.getIdentifier(inName, "raw", packageName);
            inputStream = appResources.openRawResource(resourceId);
            properties.loadFromXML(inputStream);
        } catch (InvalidPropertiesFormatException e) { // Bad format
        } catch (IOException e) { // File I/O error
        } finally {
            // Closing in finally releases the resource stream whether or not parsing succeeded.
            if (inputStream != null){
                try {
                    inputStream.close();
                }catch (IOException e) {}
            }
        }
        
        // Each key is copied with its string value so callers get plain String-to-String pairs.
        Hashtable hashTable = new Hashtable();

        Set<Object> keys = properties.keySet();
        Iterator<Object> itr = keys.iterator();

        while (itr.hasNext()) {
             String str = (String)itr.next();
             String prop  = properties.getProperty(str);
             
             hashTable.put(str, prop);
        }
		
		return hashTable;
	}
	
	/**
	 * Formats in the default time zone; createDateFromServerString below reads the same pattern
	 * back.
	 */
	public static String createServerStringFromDate(Date inDate)
	{
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(inDate);
	}
	
	public static Date createDateFromServerString(String inString)
	{
		Date date;
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			date = dateFormat.parse(inString);
		} catch (ParseException e) {
			// An unparsable string yields the current time rather than null, so callers cannot
			// tell a bad string from a fresh timestamp.
			date = new Date();
		}
		
		return date;
	}

	// This function validates the user name and explains (in an alert pane) what is wrong when something is not right
	public static String validateUserName(Context context, String inUserName)
	{
		int min = getInteger("min-username-len");
		int max = getInteger("max-username-len");
		String s = inUserName.trim();
		
		if (s.length() < min || s.length() > max)
		{
			// replaceFirst is applied twice so the first %d takes min and the second takes max;
			// "%d" has no regex metacharacters, so it matches literally.
			String msg = "The user name must have at least %d characters and no more than %d.".replaceFirst("%d", Integer.toString(min));
			msg = msg.replaceFirst("%d", Integer.toString(max));
			
			Utils.alert(context, msg);
			s = null;
		}
		
		return s;
	}

	// This function validates the real name and explains (in an alert pane) what is wrong when something is not right
	public static String validateRealName(Context context, String inRealName)
	{
		int min = getInteger("min-realname-len");
		int max = getInteger("max-realname-len");
		String s = inRealName.trim();
		
		if (s.length() < min || s.length() > max)
		{
			String msg = "The real name must have at least %d characters and no more than %d.".replaceFirst("%d", Integer.toString(min));
			msg = msg.replaceFirst("%d", Integer.toString(max));
			
			Utils.alert(context, msg);
			s = null;
		}
		
		return s;
	}

	public static ImageView scaleAndRotateImage(ImageView image, int inMaxDimension)
	{
		return image;
	}
	
	public static Image imageNamed(String inName)
	{
		return null;
	}

	public static Image imageWithData(byte[] inData)
	{
		return null;
	}
	
	/**
	 * StringTokenizer treats each character of inSeperator as its own delimiter and drops empty
	 * tokens. So "a,,b" split on "," gives [a, b], and the separator "ab" splits at either letter.
	 */
	public static ArrayList<Object> componentsSeparatedByString(String inString, String inSeperator)
	{
		ArrayList<Object> array = new ArrayList<Object>();
		
		StringTokenizer st = new StringTokenizer(inString, inSeperator);
		while (st.hasMoreElements()) {
		    array.add(st.nextElement());
		}
		
		return array;
	}
	
	public static UIView loadViewWithNibNamed(String inName, UIView inOwner)
	{
		return null;
	}
	
	public static String toCommaString(int inValue)
	{
		// Uses the default locale's grouping, e.g. 1234567 becomes "1,234,567" in a US locale.
		return String.format("%,d", inValue);
	}
	
	public static float fclamp(float x, float min, float max)
	{
		// Values at or below min return min, values above max return max; e.g. fclamp(5, 0, 3)
		// gives 3. If min exceeds max, the min test wins.
		return (x <= min) ? min : (x > max ? max : x);
	}
	
	public static com.mivanex.funchat.android.nativestubs.Font systemFontOfSize(int inSize)
	{
		return null;
	}
	
	public static Dimension sizeWithFont(String inText, com.mivanex.funchat.android.nativestubs.Font inFont)
	{
		return null;
	}

	public static Dimension sizeWithFont(String inText, com.mivanex.funchat.android.nativestubs.Font inFont, int inMaxWidth)
	{
		return null;
	}
	
	public static Image stretchableImageWithLeftCapWidth(Image inImage, int capWidth, int capHeight)
	{
		return inImage;
	}
	
	/**
	 * Joins the configured app id with the results of getVersion and getBuildNumber as query
	 * parameters.
	 */
	public static String getWebInfoPage(Context _context)
	{
		return "http://m.apps.example/help/about?app_id=" + Utils.getString("app-id") + "&version=" + Utils.getVersion(_context) + "&built=" + Utils.getBuildNumber(_context);
	}

	public static String getBuildNumber(Context _context)
	{
		PackageManager manager = _context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(_context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Returns the package's versionCode as text.
		return Integer.toString(info.versionCode);
	}
	
	public static String getPackageName(Context _context)
	{
		return _context.getPackageName();
	}
	
	/**
	 * Returns Build.VERSION.RELEASE, or "N/A" if reading it throws.
	 */
	public static String getFirmware()
	{
		String displayText = "N/A";
		try{
			new Build.VERSION();
			displayText = Build.VERSION.RELEASE;
		}catch(Exception e){
		}
		return displayText;
	}
	
	public static String getVersion(Context _context)
	{
		PackageManager manager = _context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(_context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return info.versionName;
	}
	
	/**
	 * Keeps the upper-case country code that isInternational compares against.
	 */
	public static String getCountry()
	{
		String userCountry = "US";
		try{
			Locale locale = Locale.getDefault();  
			userCountry = locale.getCountry();
			if (userCountry == null || userCountry.equals("")) {
				userCountry = "US";
			}
		}catch(Exception e){
			
		}
		return userCountry;
	}
	
	public static String getLanguage()
	{
		String userLanguage = "en";
		try{
			Locale locale = Locale.getDefault();  
			userLanguage = locale.getLanguage();
			if (userLanguage == null || userLanguage.equals("")) {
				userLanguage = "en";
			}
		}catch(Exception e){
			
		}
		return userLanguage;
	}
	
	public static String getAppName(Context _context)
	{
		return _context.getResources().getString(R.string.app_name);
	}

	/**
	 * The context is not used; ApplicationClass.mSubscriber must be set before this is called.
	 */
	public static String getSubscriberId(Context _context)
	{
		return com.mivanex.funchat.android.ApplicationClass.mSubscriber.mID;
	}
	
	/**
	 * Every country other than "US" counts as international; an empty locale country falls back to
	 * "US" and so gives false.
	 */
	public static boolean isInternational()
	{
		if (Utils.getCountry().equals("US"))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * isWifiEnabled reports whether the Wi-Fi adapter is switched on, not whether a network is
	 * joined.
	 */
	public static boolean getWiFiEnabled(Context _context)
	{
		WifiManager wifiManager = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
	}
	
	/**
	 * Only six telephony types get names; any other type comes back as its numeric code in text.
	 * "Not found" remains when the service call throws.
	 */
	public static String getNetworkType(Context _context)
	{
		String networkDescription = "Not found";
		try{
			TelephonyManager telephonyManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
			int networkType = telephonyManager.getNetworkType();
			switch (networkType)
			{
				case TelephonyManager.NETWORK_TYPE_UNKNOWN: 	networkDescription = "Unknown"; break;
				case TelephonyManager.NETWORK_TYPE_GPRS: 	networkDescription = "GPRS"; break;
				case TelephonyManager.NETWORK_TYPE_EDGE: 	networkDescription = "EDGE"; break;
				case TelephonyManager.NETWORK_TYPE_UMTS: 	networkDescription = "3G UMTS"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0: 	networkDescription = "3G EVDO 0"; break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A: 	networkDescription = "3G EVDO A"; break;
				default:									networkDescription = Integer.toString(networkType); break;
			}
		}catch(Exception e){
			//Do Nothing, since already got "Not found".
		}
		
		return networkDescription;
	}
	
	/**
	 * Returns false when there is no active network, when it is not connected, or when the lookup
	 * throws.
	 */
	public static boolean isNetworkConnected(Context _context)
	{
		try{
			ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
		        return true;
			}
		}catch(Exception e){
		}
		
		return false;
	}
	
	/**
	 * availMem is in bytes and is shown through formatSize, e.g. "512MB"; "N/A" remains if the
	 * lookup fails.
	 */
	public static String getAvailableMemory(Context _context)
	{
		String result = "N/A";
		try{
			ActivityManager actvityManager = (ActivityManager) _context.getSystemService( Context.ACTIVITY_SERVICE );
		    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		    actvityManager.getMemoryInfo( memoryInfo );
	
	        result = formatSize(memoryInfo.availMem);
	    }catch(Exception e){
	    	
	    }
	    return result;
	}
	
	/**
	 * The result has the form "<free> free of <total>". When the data directory is missing, both
	 * parts stay " N/A ".
	 */
	public static String getInternalFree()
	{
		String displayText = "N/A";
		try{
			String totalInternal = " N/A ";
			String availableInternal = " N/A ";
			if (Environment.getDataDirectory().exists())
		    { 
		        File path = Environment.getDataDirectory(); 
		        StatFs stat = new StatFs(path.getPath()); 
		        long blockSize = stat.getBlockSize(); 
		        long totalBlocks = stat.getBlockCount(); 
		        // Bytes are block count times block size, e.g. 1000000 blocks of 4096 bytes is
		        // 4096000000 bytes, which formatSize shows as "3GB".
		        totalInternal = ""+formatSize(totalBlocks * blockSize); 
		        long availableBlocks = stat.getAvailableBlocks(); 
		        availableInternal = ""+formatSize(availableBlocks * blockSize);
		    } 
		    displayText = availableInternal+" free of "+totalInternal;
		} catch (Exception e) {
		//Return N/A initially...
	    }
		return displayText;
	}

	/**
	 * Divides by 1024 up to three times with integer truncation, then inserts commas every three
	 * digits from the right. 5000000 bytes gives 4882 KB, then "4MB". 1023 stays below 1024 and
	 * becomes "1,023" with no suffix.
	 */
	public static String formatSize(long size)
	{
		String suffix = null;

	    if (size >= 1024) {
	        suffix = "KB";
	        size /= 1024;
	        if (size >= 1024) {
	            suffix = "MB";
	            size /= 1024;
	            if (size >= 1024) {
	                suffix = "GB";
	                size /= 1024;
	            }
	        }
	    }

	    StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

	    // Starting at length minus three and stepping back by three places the commas from the
	    // right; the loop stops before position 0 so no leading comma appears.
	    int commaOffset = resultBuffer.length() - 3;
	    while (commaOffset > 0) {
	        resultBuffer.insert(commaOffset, ',');
	        commaOffset -= 3;
	    }

	    if (suffix != null) resultBuffer.append(suffix);
	    return resultBuffer.toString();
	}

	/**
	 * Returns the text between the first "<" and the first ">" when ">" comes later, e.g. "Name
	 * <inner>" gives "inner". Otherwise the input is returned unchanged. email must not be null.
	 */
	public static String getCleanEmail(String email)
	{
		String result = email;
		
		int leftArrow = email.indexOf("<");
		int rightArrow = email.indexOf(">");
		if (leftArrow >= 0 && rightArrow > 0 && rightArrow > leftArrow)
		{
			result = email.substring(leftArrow + 1, rightArrow);
		}
		
		return result;
	}
	
	/**
	 * getIdentifier returns 0 when no raw resource has that name.
	 */
	public static int getResourceIdForRaw(String url)
	{
		String packageName = "com.mivanex.funchat.android";
		Context appInstance = ApplicationClass.getInstance().getApplicationContext();
        Resources appResources = appInstance.getResources();
        
        return appResources.getIdentifier(url, "raw", packageName);
	}
	
	public static int getSdkVersion()
	{
		// Build.VERSION.SDK holds the API level as text, which is parsed here.
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	/**
	 * Sizes the buffer from the file length and fills it with one read call. Any IOException,
	 * including a missing file, returns null.
	 */
	public static byte[] readFile(File inFile)
	{
		byte[] data;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(inFile);
			int size = (int)inFile.length();
			data = new byte[size];
			fis.read(data);				
		}
		catch (IOException e)
		{
			data = null;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return data;
	}
	
	/**
	 * Creates or overwrites inFile; returns true only when the whole write call completes without
	 * an IOException.
	 */
	public static boolean writeFile(File inFile, byte[] inData)
	{
		boolean result = false;
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(inFile);
			fos.write(inData);
			result = true;
		}
		catch (IOException e)
		{
			result = false;
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return result;
	}
	
	/**
	 * Expects the layout written by writeHashtable: an int count, then that many readUTF key/value
	 * pairs. An absent file gives an empty table.
	 */
	public static Hashtable<String,String> readHashtable(File inFile)
	{
		Hashtable<String,String> result = new Hashtable<String,String>();

		if (inFile.exists() || inFile.length() > 0)
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(inFile);
				DataInputStream dis = new DataInputStream(fis);
	
				int size = dis.readInt();
	
				for (int i = 0; i < size; i++)
				{
					String key = dis.readUTF();
					String value = dis.readUTF();
					
					result.put(key, value);
				}
			}
			catch (IOException e)
			{
				// keep whatever entries were read before the error
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Null arguments return false without touching the file. Every key and value must be a String
	 * because of the casts, and the count is written before the pairs so readHashtable knows how
	 * many to read.
	 */
	public static boolean writeHashtable(Hashtable<?,?> inTable, File inFile)
	{
		boolean result = false;
		if (inTable != null && inFile != null)
		{
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(inFile);
				DataOutputStream dos = new DataOutputStream(fos);
	
				String key;
				String value;
				
				// The size is taken before iterating, so the table must not change while it is
				// being written or the count and pairs would disagree.
				dos.writeInt(inTable.size());
				
				Enumeration<?> keys = inTable.keys();
				while (keys.hasMoreElements())
				{
					key = (String)keys.nextElement();
					value = (String)inTable.get(key);
					
					dos.writeUTF(key);
					dos.writeUTF(value);
				}
				
				result = true;
			}
			catch (IOException e)
			{
				result = false;
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
					}
				}
			}	
		}
		return result;
	}
}
