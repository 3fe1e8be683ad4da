/*
 * Receives C2DM push broadcasts and the app's own message broadcasts, stores registration ids, and
 * turns each pushed message into state changes and something the user sees. onReceive routes by
 * action: registration intents go to handleRegistration, which saves the id and starts the upload
 * task, and message intents go to handleMessage, which parses the numeric TYPE extra and
 * dispatches on it. Chat, gift, prank and balance messages all end in handleText, which hands the
 * text to the open main screen or falls back to showNotification. Achievement, photo-status and
 * ban messages go to open screens, popup activities or a notification. Shared state lives in
 * static fields of ApplicationClass and MainActivityGroup, plus a static MediaPlayer reused across
 * broadcasts.
 */
package com.mivanex.funchat.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.RemoteViews;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.store.products.Product;
import com.mivanex.funchat.android.store.products.ProductInventory;
import com.mivanex.funchat.android.store.products.impl.Photo;
import com.mivanex.funchat.android.utils.ForceExitAlertPopUp;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.PhotoStateAlertPopUp;
import com.mivanex.funchat.android.utils.PresenceEngineForGames;
import com.mivanex.funchat.android.utils.PresenceEngineForGamesP2W;
import com.mivanex.funchat.android.utils.Utils;

import java.text.DateFormat;
import java.util.Date;

public class C2DMReceiver extends BroadcastReceiver
{       
    private static final String TAG = "C2DMReceiver";
    /**
     * Shared by all receiver instances, so a new sound is not started while one from an earlier
     * broadcast is still playing; handlePrank releases and replaces it.
     */
    private static MediaPlayer mClickSound = null;
    
    private AudioManager mAudioManager;
    private int mVolume;

    /**
     * Set at the start of onReceive; handlePrank, showNotification, getResourceIdForRaw and the
     * popup launches read it, so they must only run after that assignment.
     */
    public Context mContext;
    
    /**
     * Parsed TYPE of the current message. It stays -1 when TYPE is null, which matches no branch,
     * and showNotification reads it to skip the default sound for pranks.
     */
    private int mType = -1;
    
    /**
     * Values of the TYPE extra, which arrive as decimal strings; a TYPE such as 2, 4 or 6 matches
     * no branch and the message is ignored.
     */
    public static final int MESSAGE_TYPE_MESSAGE = 0;
    public static final int MESSAGE_TYPE_BALANCE = 1;
    public static final int MESSAGE_TYPE_GIFT = 3;
    public static final int MESSAGE_TYPE_ACHIEVEMENT = 5;
    public static final int MESSAGE_TYPE_PRANK = 7;
    public static final int MESSAGE_TYPE_UPLOADED_PHOTO_STATUS = 8;
    public static final int MESSAGE_TYPE_BAN_USER = 9;
    /**
     * A fixed id, so each notify call replaces the notification already shown instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 101;
    public static final String INTENT_MESSAGE = "com.mivanex.funchat.android.intent.action.MESSAGE";
    public static final String INTENT_TYPE = "TYPE";
    public static final String INTENT_TEXT = "TEXT";
    public static final String INTENT_SENDER = "SENDER";
    public static final String INTENT_PRIVATE = "PRIVATE";
    public static final String INTENT_INBOXID = "INBOXID";
    public static final String INTENT_CHATID = "CHATID";
    public static final String INTENT_TITLE = "TITLE";
    public static final String INTENT_BALANCE = "BALANCE";
    public static final String INTENT_PRODUCT = "PRODUCT";
    public static final String INTENT_BAL = "BAL";
    
    public static final String INTENT_AID = "AID";
    public static final String INTENT_PID = "PID";
    public static final String INTENT_ICON = "ICON";
    public static final String INTENT_SOUND = "SOUND";
    /**
     * These keys reuse the same extra names as constants above (ICON, AID, SOUND, BAL, PID), so
     * either constant reads the same extra.
     */
    public static final String INTENT_ICON_ID = "ICON";
    public static final String INTENT_AWARD = "AID";
    public static final String INTENT_AWARD_SOUND = "SOUND";
    public static final String INTENT_AWARD_BALANCE = "BAL";
    
    public static final String INTENT_ACHIEVEMENT_PRODUCT = "PID";
    public static final String INTENT_SOUNDID = "SOUNDID";
    public static final String INTENT_UNREAD = "UNREAD";
    
    public static final String INTENT_STATE = "STATE";
    public static final String INTENT_ALERT = "ALERT";
    public static final String INTENT_BTN1 = "BTN1";
    public static final String INTENT_BTN2 = "BTN2";
    public static final String INTENT_ACT1 = "ACT1"; 
    public static final String INTENT_ACT2 = "ACT2"; 
    public static final String INTENT_URL = "URL"; 
    
    /**
     * Ban popup values taken from the latest BAN_USER message and copied into the popup intent.
     */
    private String btn1; 
    private String btn2; 
    private int mAct1; 
    private int mAct2; 
    private String mActionURL; 

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;
        
        String action = intent.getAction();
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
        {
            handleRegistration(context, intent);
        }
        else if (action.equals("com.google.android.c2dm.intent.RECEIVE"))
        {
            // show message
            handleMessage(context, intent);
        }
        else if (action.equals(INTENT_MESSAGE)){
        	// App-internal broadcasts go through the same parsing as pushed messages, so they must
        	// carry the same string extras.
        	handleMessage(context, intent);
        }
    }
    
    private void handleMessage(Context context, Intent intent)
    {           
        // Fixed at false, so the achievement branch always takes the foreground routing rather
        // than the direct MainActivityGroup call.
        boolean testing = false;
        
        Subscriber mSubscriber = ApplicationClass.mSubscriber;
        String text =null;
        // Intents without a TYPE extra are ignored entirely.
        if (intent.hasExtra(INTENT_TYPE)){
            String typeText =intent.getStringExtra(INTENT_TYPE);

            try {
            	if (typeText != null)
            		mType = Integer.parseInt(typeText);
            } catch (NumberFormatException e) {
            	// A non-numeric TYPE drops the message without any output.
            	return;
            }
            
            if (mType == MESSAGE_TYPE_MESSAGE){
                text =intent.getStringExtra(INTENT_TEXT);
                if (text == null)
                    return;
                
                String sender = "";
                if (intent.hasExtra(INTENT_SENDER))
                    sender=intent.getStringExtra(INTENT_SENDER);
                // Missing, null or blank values become empty strings, so the equals checks in
                // handleText and the notification text never see null.
                if (sender == null || sender.trim().equals(""))
                    sender = "";
                    
                String title = "New "+context.getResources().getString(R.string.app_name);
                          
                String inboxId = "";
                if (intent.hasExtra(INTENT_INBOXID))
                    inboxId=intent.getStringExtra(INTENT_INBOXID);
                if (inboxId == null || inboxId.trim().equals(""))
                    inboxId = "";
                
                String chatId = "";
                if (intent.hasExtra(INTENT_CHATID))
                    chatId=intent.getStringExtra(INTENT_CHATID);
                if (chatId == null || chatId.trim().equals(""))
                    chatId = "";
                
                String unread = "";
                int unreadCount = 0;
                // Example: UNREAD "3" gives unreadCount 3 and the label "(3 more FunChats)"; "0"
                // keeps the count at 0 and the label empty; a missing extra leaves both defaults.
                String unreadStr = intent.getStringExtra(INTENT_UNREAD);
                if (unreadStr != null) {
                    unreadCount = Integer.parseInt(unreadStr);
                    if (unreadCount > 0) {
                        unread = "("+unreadStr+" more FunChats)";
                    }
                }

                handleText(sender, title, text, inboxId, chatId, unreadCount, unread);
            }
            
            else if (mType == MESSAGE_TYPE_BALANCE)
            {
                // The balance extra replaces the stored balance, and showIncrease true also sends
                // the currency message through handleText.
                int newBalance=
                    Integer.parseInt(intent.getStringExtra(INTENT_BALANCE));
                handleBalance(newBalance, true);
                
            }
            
            else if (mType == MESSAGE_TYPE_GIFT)
            {
                text =intent.getStringExtra(INTENT_TEXT);
                // The gift text doubles as the title, and the product id goes into the slot where
                // chat messages pass the chat id.
                String title = text;
                
                String sender =
                    intent.getStringExtra(INTENT_SENDER);
                if (sender == null)
                    sender = "";
                String inboxId = null;
                inboxId=intent.getStringExtra(INTENT_INBOXID);

                String productId = null;
                productId=intent.getStringExtra(INTENT_PRODUCT);

                String unread = "";
                int unreadCount = 0;
                
                // Add the gifted product to the subscriber's inventory
                if (ApplicationClass.getInstance() != null &&  ApplicationClass.mSubscriber !=null && ApplicationClass.mSubscriber.mInventory!=null){
                    // The gifted product is looked up in the store catalogue by id; an unknown id
                    // adds nothing, but the text is still routed.
                    Product pr = ApplicationClass.getInstance().mStore.mInventory.findProductByID(productId);
                    if (pr !=null){
                        ApplicationClass.mSubscriber.mInventory.addProduct(pr);
                    }
                }
                
                handleText(sender, title, text, inboxId, productId, unreadCount, unread);

            }
            
            else if (mType == MESSAGE_TYPE_PRANK)
            {
                text =intent.getStringExtra(INTENT_TEXT);
                String title = text;
                
                String sender =
                    intent.getStringExtra(INTENT_SENDER);
                if (sender == null)
                    sender = "";
                String inboxId = null;
                inboxId=intent.getStringExtra(INTENT_INBOXID);

                String productId = null;
                productId=intent.getStringExtra(INTENT_PID);

                String unread = "";
                int unreadCount = 0;
                
                String soundId =intent.getStringExtra(INTENT_SOUNDID);
                // The prank sound plays before the text is routed, and showNotification drops the
                // default sound for this type so only the prank sound is heard.
                if (soundId != null)
                    handlePrank(soundId);
                
                handleText(sender, title, text, inboxId, productId, unreadCount, unread);

            }
            
            else if (mType == MESSAGE_TYPE_ACHIEVEMENT)
            {
               
                
                String title =
                    intent.getStringExtra(INTENT_TITLE);
                text =
                    intent.getStringExtra(INTENT_TEXT);
                // ICON must be present and numeric; it becomes the award's icon id.
                int iconId = Integer.parseInt(intent.getStringExtra(INTENT_ICON));

                String soundId = null;
                if (intent.hasExtra(INTENT_AWARD_SOUND)){
                    soundId = intent.getStringExtra(INTENT_AWARD_SOUND);
                    // The name is lowercased before the extension is stripped, so a suffix in any
                    // case is removed: "Cheer.WAV" becomes "cheer.wav", then "cheer", matching raw
                    // resource names.
                    if (soundId!=null)
                        soundId = soundId.toLowerCase().replace(".wav","");
                }

                String targetId = null;
                if (intent.hasExtra(INTENT_AWARD))
                    targetId =intent.getStringExtra(INTENT_AWARD);

                String productID = null;
                if (intent.hasExtra(INTENT_ACHIEVEMENT_PRODUCT))
                    productID =intent.getStringExtra(INTENT_ACHIEVEMENT_PRODUCT);

                int increase = -1;
                // A blank BAL is skipped and increase stays -1. Otherwise the value goes to
                // handleBalance as the new balance, without the currency message.
                if (intent.hasExtra(INTENT_AWARD_BALANCE) && !intent.getStringExtra(INTENT_AWARD_BALANCE).trim().equals("")){
                    increase = Integer.parseInt(intent.getStringExtra(INTENT_AWARD_BALANCE));
                    handleBalance(increase, false);
                }

                Award awd = new Award(targetId, title, text, soundId, 
                        iconId, productID, increase);
                if (ApplicationClass.mAwardCatalogue != null){
                    
                    // The pushed award is recorded in the user's awards only if its id exists in
                    // the catalogue. The product grant below runs either way once the catalogue is
                    // loaded.
                    Award realAwd = ApplicationClass.mAwardCatalogue.get(awd.mID);
                    if (realAwd != null)
                        ApplicationClass.mSubscriber.mUserInfo.mAwards.add(awd);
                    
                    ProductInventory prods = ApplicationClass.getInstance().mStore.mInventory;
                    Product p = prods.findProductByID(productID);
                    
                    ProductInventory inv = ApplicationClass.mSubscriber.mInventory;
                    // A matching store product is marked owned and added to the subscriber's
                    // inventory.
                    if (p !=null){
                        p.markAsOwned();                    
                        inv.addProduct(p);
                    }
                }

                if(!testing){
                    // Routing order: a game screen takes the award first, then the private chat,
                    // then the public chat, then the main screen. Only when no app screen is in
                    // the foreground does the award become a system notification.
                    if (!MainActivityGroup.mGameInForeground){

                        if (MainActivityGroup.mPrivateChatInForeground){
                            PrivateChatWindow.achievementNotification(Utils.getPackageName(context), awd);
                        }
                        else if (MainActivityGroup.mPublicChatInForeground) {

                            // The public chat has two window variants; whichever has a live
                            // context receives the award, and the first one takes precedence.
                            if (ChatWindow.mContext != null){
                                ChatWindow.mContext.listenToMessage(MessageIDs.ACHIEVEMENT_AWARDED, null, awd);
                            }
                            else if (ChatWindowP2W.mContext != null) {
                                ChatWindowP2W.mContext.listenToMessage(MessageIDs.ACHIEVEMENT_AWARDED, null, awd);
                            }
                        }
                        else if (MainActivityGroup.mInForeground){
                            MainActivityGroup.achievementNotification(Utils.getPackageName(context), awd);
                        }

                        else {
                            // No sender is passed, so the notification shows the plain award text.
                            showNotification("FunChat", 0, text, "");
                        }
                    }
                    else {
                        if (PresenceEngineForGames.mContext != null){
                            PresenceEngineForGames.mContext.listenToMessage(MessageIDs.ACHIEVEMENT_AWARDED, null, awd);
                        }
                        else if (PresenceEngineForGamesP2W.mContext != null) {
                            PresenceEngineForGamesP2W.mContext.listenToMessage(MessageIDs.ACHIEVEMENT_AWARDED, null, awd);             
                        }
                    }
                }
                else {
                    MainActivityGroup.achievementNotification(Utils.getPackageName(context), awd);
                }
            }
            else if (mType == MESSAGE_TYPE_UPLOADED_PHOTO_STATUS){
                
                boolean testing1 = false;
                if (testing1)
                    return;
                
                String message = intent.getStringExtra(INTENT_ALERT);
                text = null;
                if (intent.hasExtra(INTENT_TEXT)){
                    text = intent.getStringExtra(INTENT_TEXT);
                }
                String productID = "INTENT_PID has nothing";
                if (intent.hasExtra(INTENT_PID)){
                    productID = intent.getStringExtra(INTENT_PID);
                }
                String soundId = null;
                if (intent.hasExtra(INTENT_SOUND)){
                    soundId = intent.getStringExtra(INTENT_SOUND);
                }

                String iconId = null;
                if (intent.hasExtra(INTENT_ICON)){
                    iconId = intent.getStringExtra(INTENT_ICON);
                }

                String targetId = null;
                if (intent.hasExtra(INTENT_AID)){
                    targetId = intent.getStringExtra(INTENT_AID);
                }

                int increase = -1;
                if (intent.hasExtra(INTENT_BAL)){
                    String increaseStr = intent.getStringExtra(INTENT_BAL);
                    // The literal string "null" is treated the same as a missing value, leaving
                    // increase at -1.
                    if (increaseStr != null && !increaseStr.equals("null")){
                        increase = Integer.valueOf(increaseStr).intValue();
                    }
                }
                
                // STATE must be present and numeric; it becomes the Photo's new state.
                int state = Integer.valueOf(intent.getStringExtra(INTENT_STATE)).intValue();

                // Only a Photo found in the subscriber's own inventory is updated; any other
                // result produces no alert and no notification.
                Product pr = ApplicationClass.mSubscriber.mInventory.findProductByID(productID);
                if (pr != null && pr instanceof Photo){
                    
                    Photo result = (Photo)pr;
                    result.mState = state;
                    
                    // While any app screen is showing, the status appears as a popup activity,
                    // with the optional sound; otherwise it becomes a system notification.
                    if (MainActivityGroup.mPublicChatInForeground || MainActivityGroup.mInForeground || MainActivityGroup.mPrivateChatInForeground || MainActivityGroup.mGameInForeground) {
                        if (soundId != null)
                            handlePrank(soundId);
                        
                        ApplicationClass.mShowingAchievement = true;
                        Intent alertIntent = new Intent(mContext, PhotoStateAlertPopUp.class);
                        alertIntent.putExtra("inMessage", message);
                        // NEW_TASK is required because the activity is started from a receiver
                        // context rather than from an activity.
                        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(alertIntent);
                    }
                    else {
                        showNotification("FunChat", 0, message, "");
                    }
                }

            }
            
            else if (mType == MESSAGE_TYPE_BAN_USER)
            {
                // Default text used when ALERT is absent.
                String errorMsg = "You have been Banned!";
                if (intent.hasExtra(INTENT_ALERT)) {
                    errorMsg = intent.getStringExtra(INTENT_ALERT);
                }

                btn1 = intent.getStringExtra(INTENT_BTN1);
                btn2 = intent.getStringExtra(INTENT_BTN2);
                // ACT1 and ACT2 must be present and numeric; they are passed on to the popup as
                // int extras.
                mAct1 = Integer.valueOf(intent.getStringExtra(INTENT_ACT1)).intValue();
                mAct2 = Integer.valueOf(intent.getStringExtra(INTENT_ACT2)).intValue();
                mActionURL = intent.getStringExtra(INTENT_URL);
                
                // An empty BTN2 is passed on as null, so the popup receives the same value as when
                // BTN2 is missing.
                if (btn2 != null && btn2.length() == 0){
                    btn2 = null;
                }
                
                
              //Create the alert 
                Intent alertIntent = new Intent(mContext, ForceExitAlertPopUp.class); 
                alertIntent.putExtra("inMessage", errorMsg);
                alertIntent.putExtra(INTENT_BTN1, btn1);
                alertIntent.putExtra(INTENT_BTN2, btn2);
                alertIntent.putExtra(INTENT_ACT1, mAct1);
                alertIntent.putExtra(INTENT_ACT2, mAct2);
                alertIntent.putExtra(INTENT_URL, mActionURL);
                alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(alertIntent);
            }
        }
    }

    /**
     * Applies a state to the matching Photo in the inventory, and plays the given sound only while
     * some app screen is in the foreground.
     */
    private void handlePhotoStatusChange(String inMsg, String pid, int inState, String inSound){
        Product pr = ApplicationClass.mSubscriber.mInventory.findProductByID(pid);
        if (pr != null && pr instanceof Photo){
            Photo result = (Photo)pr;
            result.mState = inState;
        }
        if ((MainActivityGroup.mPublicChatInForeground || MainActivityGroup.mInForeground || MainActivityGroup.mPrivateChatInForeground || MainActivityGroup.mGameInForeground) && inSound != null){
            handlePrank(inSound);
        }
    }


    /**
     * Plays the raw sound resource named by welcomeSound, and skips the request while the shared
     * player is still playing. If creating the player from the named resource throws, the default
     * newmsg sound is used instead; any other failure is swallowed so message handling carries on.
     */
    private void handlePrank(String welcomeSound){
        if (mClickSound == null || !mClickSound.isPlaying()){
            
            try {
                int soundResource = getResourceIdForRaw(welcomeSound);

                if (welcomeSound.endsWith(".wav")){
                    welcomeSound.replace(".wav", "");
                }
                
                // Releasing frees the native player left from the previous sound before the static
                // reference is replaced.
                if (mClickSound != null){
                    mClickSound.release();
                    mClickSound = null;
                }
                
                
                try {
                    mClickSound = 
                        MediaPlayer.create(mContext, soundResource);
                }
                catch (Exception e){
                    mClickSound = 
                        MediaPlayer.create(mContext, R.raw.newmsg);
                }
                mClickSound.seekTo(0);
                mClickSound.start();
            }
            catch (Exception e){
                
            }
       
        }
    }
    
    private void handleBalance(int newBalance, boolean showIncrease){
        // The balance is written only when the application, the subscriber and its balance exist,
        // but the message below is still sent when they do not.
        if (ApplicationClass.getInstance() != null && ApplicationClass.mSubscriber!=null && ApplicationClass.mSubscriber.mBalance != null){

            ApplicationClass.mSubscriber.mBalance.setBalance(newBalance);

        }
        if (showIncrease && !MainActivityGroup.mGameInForeground){
            String sender = "";
            String title = "New "+ApplicationClass.getInstance().mCurrencyLabel;
            String text = "You've got "+ApplicationClass.getInstance().mCurrencyLabel+"!";
            // "-10" is not "-2", so handleText treats this as deliverable and shows it.
            String inboxId = "-10";
            String chatId = "";
            int unreadCount = 0;
            String unread = "";

            handleText(sender, title, text, inboxId, chatId, unreadCount, unread);
        }
    }
    
    /**
     * Decides where a text goes. An inboxId of "-2" drops it; otherwise it is delivered unless the
     * private chat it belongs to is already open. Example: with private chat "42" in the
     * foreground, chatId "42" is suppressed, while "7" or null is delivered. Delivered texts go to
     * the main screen if it is in the foreground, and to a system notification otherwise.
     */
    private void handleText(String sender, String title, String text, 
            String inboxId, String chatId, int unreadCount, String unread){
        
        boolean mIsPublicChat = true;
        if (inboxId != null &&inboxId.equals("-2")){
            mIsPublicChat = false;
        }
        
        if (mIsPublicChat && (chatId == null || !MainActivityGroup.mPrivateChatInForeground || !chatId.equals(ApplicationClass.mCurrentPrivateChatId))){
            if (MainActivityGroup.mInForeground)
                MainActivityGroup.listenForMessage(sender, title, text, inboxId, chatId);
            else {
                showNotification(sender, unreadCount, text, unread);
            }
        }
    }

    /**
     * Posts the single app notification, which opens MainActivityGroup when tapped and uses a
     * custom layout showing the message, the unread label and the current time.
     */
    private void showNotification(String sender, int unreadCount,
                String text, String unread)
    {
        NotificationManager notificationManager =
            (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Create intent with FLAG_ACTIVITY_CLEAR_TOP
        // If the task you are launching is already running somewhere in the app
        // stack
        // instead of relaunch it, we just finish this task and let the other one
        // stay
        // on top.
        Intent startActivityIntent = new Intent(mContext, MainActivityGroup.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                startActivityIntent, 0);

        // Create Notification
        CharSequence message = text;
        // Example: sender "S" and text "hi" give S says "hi"; an empty sender shows the text
        // alone. sender must not be null.
        if (!sender.equals("")){
            message = sender+" says \""+text+"\"";
        }
        Notification note = new Notification(R.drawable.notify, 
                message, 
                System.currentTimeMillis());

        note.contentIntent = contentIntent;

        // Update our custom view
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_item);
        contentView.setTextViewText(R.id.notification_text, message);
        contentView.setTextViewText(R.id.notification_unread, unread);
        contentView.setTextViewText(R.id.notification_time, getDateTime());

        note.contentView = contentView;

        // Shown as the count badge. It is 0 for every caller except chat messages that carry
        // UNREAD.
        note.number = unreadCount;
        
        //Add Sound
        final SharedPreferences prefs = ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
        // App sound is on when the preference was never set; prank messages never get the default
        // sound.
        boolean appSound = prefs.getBoolean("shared_preferences_app_sound", true);
        if (appSound && mType != MESSAGE_TYPE_PRANK)
            note.defaults |= Notification.DEFAULT_SOUND;
        
        note.ledARGB = mContext.getResources().getColor(R.color.solid_green);
        note.ledOnMS = 300;
        note.ledOffMS = 300;
        // This assignment replaces any existing flags with SHOW_LIGHTS alone, which makes the LED
        // colour and timing above take effect.
        note.flags = Notification.FLAG_SHOW_LIGHTS;
        
        notificationManager.notify(NOTIFICATION_ID, note);
    }

    private String getDateTime()
    { // current time in short format
        // Formats with the device's default locale and time zone.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
    }
        
      /**
       * Handles the registration result: an error or an unregistration stores nothing, while a new
       * id is saved and uploaded.
       */
      private void handleRegistration(Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            // registration failed, nothing to store
        } else if (intent.getStringExtra("unregistered") != null) {
            // device was unregistered, nothing to store

        } else if (registration != null) {
            // Save it on disk for later use
            SharedPreferences sharedPrefs = context.getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("prefs_c2dm_registration_id", registration);
            // commit writes synchronously, so the id is on disk before the upload starts.
            editor.commit();
            
            // The sent flag is cleared before the upload, so it becomes true only when the
            // background task reports ok.
            ApplicationClass.mPreferences.putBoolean("prefs_c2dm_registration_id_sent_to_app_server", false);
            
            //Send to the server
            sendRegistrationToAppServer(registration);

        }


      }
    	
    /**
     * Public and static, so it can be called without a receiver instance. The request runs in an
     * AsyncTask off the calling thread.
     */
    public static void sendRegistrationToAppServer(String registrationId){
        C2DMSendRegistrationIdToAppServerThread t = new C2DMSendRegistrationIdToAppServerThread();
    	t.execute(new String[] {registrationId});
   	    
    }

    /**
     * Maps a sound name to a raw resource id in the app package, dropping a .wav suffix first;
     * getIdentifier returns 0 when no such resource exists.
     */
    private int getResourceIdForRaw(String resName) {
        if (resName.endsWith(".wav")){
            resName = resName.replace(".wav", "");
        }
        String pkgName = "com.mivanex.funchat.android";

        return mContext.getResources().getIdentifier(resName, "raw", pkgName);
    }
    
}
