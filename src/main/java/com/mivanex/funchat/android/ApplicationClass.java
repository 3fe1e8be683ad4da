/*
 * Holds process-wide state, reached through a static self reference, public and static fields, and
 * getters. That state covers awards, product lists, the subscriber, the store, chat IDs and screen
 * data. finishLoading runs once the startup XML arrives. It deletes cached audio, then reads
 * properties, awards, users, the store catalogue, the subscriber and its inventory, and the game
 * manifest, and may show a server message dialog. It then loads the bubble manifest on an
 * AsyncTask and registers for C2DM push. When that task ends, doAfterBubbleManifestLoading marks
 * the default bubble owned and closes the loading activity, unless a dialog is open.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;

import com.mivanex.funchat.android.accounts.impl.EmailAccount;
import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.inbox.InboxItem;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.people.UserFactory;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductFactory;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleManifest;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.Preferences;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageBroadcaster;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.photo.MyPhotoes;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ApplicationClass extends Application {
	
	public String mCurrencyLabel;
	public String mDeviceWidth;
	public String mDeviceHeight;
	public String mDeviceModel;
	public String mInboxCurItemId;
	public String mBuildNumber;
	public User mUser;
	public Product mProduct;
	/**
	 * Static preferences wrapper. finishLoading, listenForBanUserMessage and registerAppWithC2DM
	 * write through it, so it must be assigned before they run.
	 */
	public static Preferences mPreferences;
	public RecipientList mRecentRecipients;
	public RecipientList mRecipientList;
	public static String mCurrentPrivateChatId;
	public static String mCurrentChatId;
	public static ArrayList<EmailAccount> emailAccounts;
	public static EmailAccount oneEmailAccount;
	public static int avatar_request_type;
	
	protected static GameInfo mGameInfo;
	public static Hashtable<String, GameInfo> mGameManifest;
	/**
	 * Tells BubbleManifest whether to download. It also decides whether onPostExecute dismisses
	 * the progress dialog.
	 */
	protected boolean mNeedToDownloadBubbleManifest;
	protected ProgressDialog mProgressDialog;
	public MessageBroadcaster mBroadcaster;
	public BubbleManifest mBubbleManifest;
	/**
	 * Set when finishLoading shows the server message dialog. While it is true, neither
	 * finishLoading nor doAfterBubbleManifestLoading leaves the loading activity.
	 */
	protected boolean mShownDialog;
	/**
	 * The loading activity passed to finishLoading. Alerts, the progress dialog, the server dialog
	 * and the main-screen intent are all built on it.
	 */
	protected Activity mFlActivity;
	protected int mLastTab = 3;
	/**
	 * Filled by finishLoading with property name to value pairs; a repeated name keeps the later
	 * value.
	 */
	public static Hashtable mProperties;
	public Store mStore;
	/**
	 * Holds the same awards as mAwardCatalogue, in XML order. readAwards replaces both together.
	 */
	public static ArrayList<Award> mAwardArray;
	public static Hashtable<String, Award> mAwardCatalogue;
	public static Subscriber mSubscriber;
	public static InboxItem mInboxItem;
	public static ProductList currentProductList;
	/**
	 * Created in the constructor, so it already exists for any caller of getProductListIndices.
	 */
	public static ConcurrentLinkedQueue<Integer> productListIndices;
	/**
	 * Set while an achievement notification is on screen. AchievementNotification clears it once
	 * its award slide is done.
	 */
	public static boolean mShowingAchievement;
	protected boolean mInForeground;
	/**
	 * The single instance, set in the constructor. getInstance returns null before that and after
	 * onTerminate.
	 */
	private static ApplicationClass mgApplication;
	public static final String PREFS_APP_SOUND = "shared_preferences_app_sound";
	public static final String PREFS_GAME_SOUND = "shared_preferences_game_sound";
	public static final String PREFS_Gender = "shared_preferences_gender";
	public static final String SHARED_PREFERENCES_FILE = "shared_preferences_file";
	public static final String PREF_C2DM_REGISTRATION_ID = "prefs_c2dm_registration_id";
	public static final String PREF_C2DM_REGISTRATION_ID_SENT_TO_APP_SERVER = "prefs_c2dm_registration_id_sent_to_app_server";
	public static final String PREFS_DEFAULT_BUBBLE = "prefs_default_bubble";
	
	/**
	 * Preference key, written as true when the user leaves through the Exit button of the ban
	 * dialog.
	 */
	public static final String FORCE_CLOSE = "force_close";
	
	private static final String TAG =  "ApplicationClass";

	/**
	 * Builds the BubbleManifest off the UI thread. Back on the UI thread, it dismisses the
	 * progress dialog and either continues loading or shows an error alert.
	 */
	private class GetBubbleManifestThread extends AsyncTask<XMLTag, Integer, String> {
		private static final String TAG = "GetBubbleManifestThread";
		private ApplicationClass app;
		private XMLTag inTag;
		
		public GetBubbleManifestThread() {
			app = ApplicationClass.getInstance();
		}
		
		@Override
		protected String doInBackground(XMLTag... args) {
			inTag = args[0];
			// Stays "error" if the BubbleManifest constructor throws IOException, and
			// onPostExecute turns that into an alert.
			String status = "error";
			try {
				// The manifest is stored straight into the app field. Only a status string goes
				// back through the task result.
				app.mBubbleManifest = new BubbleManifest(inTag, app.mNeedToDownloadBubbleManifest);
				status = "ok";
			} catch (IOException e) {
			}
			return status;
		}
		
		@Override
		protected void onPostExecute(String status) {
			// Dismisses the dialog only when a download was needed, which is the case where
			// finishLoading showed it.
			if (app.mNeedToDownloadBubbleManifest && app.mProgressDialog != null) {
				app.mProgressDialog.dismiss();
			}
			if (status.equals("ok")) {
				doAfterBubbleManifestLoading();
			} else {
				Utils.alertForResult(app.mFlActivity, "Cannot load the FunChat bubbles.", 10);
			}
		}
    }
	
	public ApplicationClass() {
		// Android builds the Application once per process, before any activity, so this static is
		// set before activities call getInstance.
		mgApplication = this;
		productListIndices = new ConcurrentLinkedQueue<Integer>();
	}
	
	/**
	 * Synchronized on the class, as are the two product list accessors below, so all three share
	 * one lock.
	 */
	public synchronized static ApplicationClass getInstance () {
        return mgApplication;
	}
	 
	public synchronized static ProductList getCurProductList () {
        return currentProductList;
	}
	
	public synchronized static void setCurrentProductList (ProductList currentProductList) {
		ApplicationClass.currentProductList = currentProductList;
	}
	
	public static ConcurrentLinkedQueue<Integer> getProductListIndices() {
		return productListIndices;
	}

	public void forceQuit(Context inActivity)
	{
		android.os.Process.sendSignal(android.os.Process.myPid(), 9);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The Exit button records FORCE_CLOSE, then ends the process. Cancelling the dialog, for
	 * example with Back, ends the process without recording the flag.
	 */
	public void listenForBanUserMessage(String title, String message, final Context inContext)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(inContext);

		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				mPreferences.putBoolean(FORCE_CLOSE, true);
				forceQuit(inContext);

			}
		});

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				forceQuit(inContext);
			}
		});

		// If create or show throws, nothing is shown and the process keeps running.
		try{
			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}catch(Exception e){

		}
	}

	public User getSelectedUser() {
		return mUser;
	}

	public void setSelectedUser(User inUser) {
		mUser = inUser;
	}

	/**
	 * Returns null until finishLoading has saved a subscriber ID under pref_sid.
	 */
	public String getSubscriberID() {
		String sid;
		
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		sid = sharedPrefs.getString("pref_sid", null);
		return sid;
	}

	/**
	 * clear() wipes every key in this preferences file, not just pref_sid. That includes the sound
	 * setting and the stored C2DM registration ID.
	 */
	public void clearSubscriberID() {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		sharedPrefs.edit().clear().commit();
	}
	
	public static void exit() {
	}

	public void setInForeground(boolean inForeground) {
		mInForeground = inForeground;
	}

	public boolean getInForeground() {
		return mInForeground;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onLowMemory() // This is done for the whole application, not specific activities!
	{
		super.onLowMemory();
	}

	@Override
	public void onTerminate() // This is never called in a released application
	{
		super.onTerminate();
		// Stops the analytics tracker before the static instance is dropped.
		GoogleAnalyticsTracker.getInstance().stop();
		mgApplication = null;
	}

    /**
     * Both containers are sized to the tag count. With a duplicate ID, the map keeps the later
     * award while the list keeps both.
     */
    public static void readAwards(XMLTag inTag) {
        ArrayList<XMLTag> tags = inTag.getTagsByName("award", false);
        int total = tags.size();
        mAwardCatalogue = new Hashtable<String, Award>(total);
        mAwardArray = new ArrayList<Award>(total);
        for (XMLTag tag : tags) {
            Award award = new Award(tag);
            mAwardCatalogue.put(award.getID(), award);
            mAwardArray.add(award);
        }
    }

    /**
     * Returns null for an unknown ID. readAwards must have run first, because the map is created
     * there.
     */
    public static Award getAwardById(String inAwardId) {
      return mAwardCatalogue.get(inAwardId);
    }

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	
	public void setInboxItem(InboxItem item)
	{
		mInboxItem = item;
	}
	
	public InboxItem getInboxItem()
	{
		return mInboxItem;
	}

    public static void finishLoading(XMLTag inTag, Activity inActivity) {
			ApplicationClass app = getInstance();

			// These are reset on every call, so state from an earlier load does not carry over.
			app.mShownDialog = false;
			app.mNeedToDownloadBubbleManifest = false;
			app.mFlActivity = inActivity;
			app.mInForeground = true;

			// delete any cached audio files
			String[] list = app.fileList();
			if (list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					if (list[i].endsWith(".mp3") || list[i].endsWith(".ogg")) {
						app.deleteFile(list[i]);
					}
				}
			}

			// A null tag means there is no server response. The user is alerted and nothing else
			// is loaded, not even the C2DM registration.
			if (inTag == null) {
				Utils.alertForResult(app.mFlActivity, "Check Your Network Connection.", 10);
				return;
			} 
		    else {

					Analytics.trackEvent(app.mFlActivity, "running", 0);

				// Expects a properties tag to exist under the root.
				ArrayList<XMLTag> properties = inTag.findFirstTagByName("properties", false).getTagsByName("property", false);

				for (XMLTag property : properties){
					mProperties.put(property.getAttribute("name"), property.getAttribute("value"));
				}

				XMLTag awards = inTag.findFirstTagByName("awards", false);
				if (awards != null) {
					readAwards(awards);
				}
							
				UserFactory.getInstance().readTags(inTag);
				XMLTag catalogue = inTag.findFirstTagByName("catalogue", false);
				// Without a catalogue, loading stops here, before the store, subscriber, games and
				// bubble manifest.
				if (catalogue == null) {
					Utils.alertForResult(app.mFlActivity, "Cannot load the FunChat goodies.", 10);
					return;
				}
				Hashtable cat = ProductFactory.createCatalogue(catalogue);
				app.mStore = new Store(inTag.findFirstTagByName("store", false), cat);
				XMLTag thisSubscriber = inTag.findFirstTagByName("subscriber", false);
				mSubscriber = new Subscriber(thisSubscriber);

                // The subscriber ID sent by the server is stored only when none is saved yet;
                // otherwise the saved one is kept. If that save fails, loading stops with an
                // alert.
                if (getInstance().getSubscriberID() == null) {
                    boolean result = mPreferences.putString("pref_sid",
                            mSubscriber.mID);

                    if (!result) {
                        Utils
                                .alert(
                                        inActivity,
                                        "Something prevented saving a critical file. You may be out of file space.");
                        return;
                    }
                }

                XMLTag inventory = thisSubscriber.findFirstTagByName("inventory", false);
				mSubscriber.readInventory(inventory, cat);
				new MyPhotoes();

        XMLTag games = inTag.findFirstTagByName("games", false);
        mGameManifest = GameInfo.createManifest(games);

        XMLTag alert = inTag.findFirstTagByName("usermsg", false);
        String btn1, btn2, text, actionURL;
        int act1, act2;
        Boolean TESTING = false;
        // A dialog is built only when at least one button label is present. An empty second label
        // counts as absent.
        if (TESTING || alert != null) {
            btn1 = alert.getAttribute("btn1");
            btn2 = alert.getAttribute("btn2");
            act1 = alert.getAttributeInt("act1");
            act2 = alert.getAttributeInt("act2");
            text = alert.getAttribute("text");
            actionURL = alert.getAttribute("url");
            if (btn2 != null && btn2.length() == 0) {btn2 = null;}
            if (btn1 != null || btn2 != null) {
                    try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(app.mFlActivity);

                    alertDialogBuilder.setIcon(R.drawable.icon);
                    alertDialogBuilder.setTitle(app.mFlActivity.getResources().getString(R.string.app_name));
                    alertDialogBuilder.setMessage(text);
                    // Copied to a final local so that the click listeners use the activity that
                    // was current when the dialog was built.
                    final Activity activity = app.mFlActivity;
                    if (btn1 != null) {
                        alertDialogBuilder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                dialog.dismiss();
                                launchUserMessageResponse(activity, act1, actionURL);
                            }
                        });
                    }
                    if (btn2 != null) {
                        alertDialogBuilder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                        dialog.dismiss();
                                        launchUserMessageResponse(activity, act2, actionURL);
                                }
                        });
                    }

                    // The dialog cannot be cancelled, so the user has to pick a button, and
                    // launchUserMessageResponse then decides where to go.
                    alertDialogBuilder.setCancelable(false);

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    // Marks the dialog as open, so that neither the main-screen step below nor
                    // doAfterBubbleManifestLoading leaves the activity underneath it.
                    app.mShownDialog = true;
            }
            catch(Exception e) {
            }
      }
    }

			// BubbleManifest
			XMLTag bubbleTag = inTag.findFirstTagByName("bubblemanifest", false);
			SharedPreferences sp = app.getSharedPreferences("bubble_manifest", MODE_PRIVATE);
			// The server version comes from the root tag. The saved int under bubble_manifest
			// defaults to -1 when absent.
			int newVersion = inTag.getAttributeInt("version");
			int oldVersion = sp.getInt("bubble_manifest", -1);
			// Takes this branch when the local manifest cannot be read or the server version is
			// newer, for example a saved 3 against a server 4. The assignment to oldVersion makes
			// the download flag true whenever this branch runs.
			if (!BubbleManifest.readManifest() || oldVersion < newVersion) {
				oldVersion = 1;
				app.mNeedToDownloadBubbleManifest = (oldVersion != 0);
				// Indeterminate and not cancelable; onPostExecute dismisses it.
				app.mProgressDialog = ProgressDialog.show(app.mFlActivity, "", "Please wait...",
          true, false);
			}

			// set up a thread to get the manifest and process everything
			GetBubbleManifestThread downloadBubbleManifestThread = app.new GetBubbleManifestThread();
			// execute returns at once, so the steps below run before the manifest is loaded.
			// doAfterBubbleManifestLoading then runs later, on the UI thread.
			downloadBubbleManifestThread.execute(bubbleTag);

			// if no dialog is showing, advance to the main screen
		if (!app.mShownDialog && app.mInForeground) {
			Intent intent = new Intent(app.mFlActivity, MainActivityGroup.class);
			app.mFlActivity.startActivity(intent);
		}

					// setup account for c2dm
		registerAppWithC2DM();

		         Analytics.trackEvent(app, "running", 0);
			}
	}
	
	/**
	 * Turns the action chosen in the server message into navigation. Each known action finishes
	 * the given activity, and an unknown action does nothing.
	 */
	private static void launchUserMessageResponse(Activity inActivity, int inAction, String inData) {
		switch (inAction) {
		case MessageIDs.SERVER_ACTION_NONE_MSG: // show main screen
			ApplicationClass app = getInstance();
			// Opens the main screen only while the app is in the foreground, but finishes the
			// activity either way.
			if (app.mInForeground) {
				Intent intent = new Intent(inActivity, MainActivityGroup.class);
				inActivity.startActivity(intent);
			}
			inActivity.finish();
			break;
		case MessageIDs.SERVER_ACTION_OPEN_URL_MSG: // launch url
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inData));
			inActivity.startActivity(intent);
			inActivity.finish();
			break;
		case MessageIDs.SERVER_ACTION_EXIT_APP_MSG: // just close
			inActivity.finish();
			break;
		}
    }
	
    private static void registerAppWithC2DM() {
		ApplicationClass app = getInstance();
		String registrationId;
		SharedPreferences sharedPrefs = app.getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		registrationId = sharedPrefs.getString(PREF_C2DM_REGISTRATION_ID, "");		
		// The sent flag is written false just before the check below reads it back.
		mPreferences.putBoolean(PREF_C2DM_REGISTRATION_ID_SENT_TO_APP_SERVER, Boolean.valueOf(false));
		// An empty ID means none is stored yet. A registration request then goes to the C2DM
		// service, with the sender taken from resources, and the reply arrives asynchronously.
		if (registrationId.equals("")) {
			String emailOfSender = app.getResources().getString(R.string.c2dm_sender);
	    	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    	registrationIntent.putExtra("app", PendingIntent.getBroadcast(app.mFlActivity, 0, new Intent(), 0));
	    	registrationIntent.putExtra("sender", emailOfSender);	
			app.startService(registrationIntent);
		}
		else {
			Boolean sentRegId = mPreferences.getBoolean(PREF_C2DM_REGISTRATION_ID_SENT_TO_APP_SERVER);
			if (!sentRegId.booleanValue()) {
				C2DMReceiver.sendRegistrationToAppServer(registrationId);
			}
		}		
    }
	
    /**
     * Runs on the UI thread from onPostExecute and needs mSubscriber, which finishLoading creates.
     * Finishing mFlActivity here comes after finishLoading has already started MainActivityGroup.
     */
    private void doAfterBubbleManifestLoading() {
    	Bubble bubble = mSubscriber.getDefaultBubble();
    	bubble.markAsOwned();
        if (!mShownDialog) {
            mFlActivity.finish();
        }
    }
}
