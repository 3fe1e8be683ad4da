/*
 * Runs one chat room screen: it joins the room through a PresenceEngine, takes the room's
 * notifications through the two listenToMessage callbacks, and shows each chat line, join or leave
 * notice in a ListView backed by mAdapterList and ChatAdapter. Typed text goes out through
 * SendMessageThread, which may filter it before handing it to the engine, while longer
 * compositions go through ComposeWindow and come back in onActivityResult. The engine lives from
 * viewDidLoad or onResume until viewWillDisappear or a disconnect. The static mComposingMessage
 * flag keeps the engine running while another screen opened from here is on top. mList is looked
 * up only when the socket-connected notification runs setupChatList, and the adapter is attached
 * to it when the first message arrives.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.addresses.Address;
import com.mivanex.funchat.android.addresses.impl.UserAddress;
import com.mivanex.funchat.android.messages.Message;
import com.mivanex.funchat.android.messages.SpannableEmoticonText;
import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.people.UserFactory;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleManifest;
import com.mivanex.funchat.android.store.products.impl.BubbleModel;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.PresenceEngine;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.text.ExpletiveFilter;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Passes itself into each PresenceEngine it creates and receives that engine's notifications
 * through the MessageListener methods. After the first message, list changes go through
 * runOnUiThread so that the adapter list is changed on the UI thread.
 */
public class ChatWindow extends Activity implements MessageListener {
    /**
     * Request code for UserWindow. A RESULT_OK reply refreshes the list in onActivityResult.
     */
    private static final int USER_PROFILE = 50;

    public final Handler handler = new Handler();
    private PresenceEngine mPresenceEngine;
    /**
     * Static so that the static achievementNotification can set it. When it is true, onPause
     * leaves the presence engine running, because a screen opened from this one is about to cover
     * it. onResume sets it back to false.
     */
    private static boolean mComposingMessage;
    /**
     * The most recent instance created by onCreate. makeOkAlert, achievementNotification and the
     * adapter use it as their Context, so they act on the last ChatWindow created.
     */
    public static  ChatWindow mContext;
    private ListView mList;
    /**
     * Values for the CHAT_TYPE extra. Both private types make the context menu's own-message check
     * compare against the subscriber's real name rather than the user name.
     */
    public final static int PUBLIC_CHAT = 11;
    public final static int PRIVATE_CHAT = 12;
    public final static int PRIVATE_CHAT_WITH_USER = 13;
    /**
     * Request codes and the result code exchanged with ComposeWindow. Only a MESSAGE_SENT result
     * triggers any action in onActivityResult.
     */
    public final static int COMPOSE_MESSAGE = 101;
    public final static int MESSAGE_SENT = 102;
    public final static int COMPOSE_MESSAGE_PUBLIC_CHAT = 103;
    /**
     * True while sending is blocked. viewWillDisappear and a disconnect set it, viewDidAppear
     * clears it, and doSendAction does nothing while it is set.
     */
    private boolean mChatWindowThreadIsBusy;
    /**
     * Whether a new message scrolls the list to its end. It is true while the last row is visible
     * and again after the user sends.
     */
    private boolean mScrollTheList = true;
    private EditText mMessage;
    /**
     * The message whose row opened the context menu. reportAbuse reads it later, once the
     * confirmation dialog is accepted.
     */
    private Message mSelectedMessage;
    private static final int LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE = 0;
    public static final String BUBBLE_RESOURCE_ID = "bubble_resource_id";
    public static final String EXTRA_BUBBLE_ID = "extra_bubble_id";
    public static final String EXTRA_MESSAGE_TEXT = "extra_message_text";
    public static final String EXTRA_IMAGE_URL = "extra_image_url";
    public static final String EXTRA_IMAGE_HD_URL = "extra_image_hd_url";
    public static final String CHAT_TYPE = "chat_type";
    public static final String ROOM_ID = "room_id";
    public static final String BUBBLE_ID = "bubble_id";
    public static final String COMPOSE_MESSAGE_TEXT = "compose_message_text";
    /**
     * Messages shown by ChatAdapter, oldest first. It is created with the first received message
     * and trimmed by checkAdapterSize.
     */
    private ArrayList<Message> mAdapterList;
    public ChatAdapter mAdapter;
    /**
     * Read once when the class loads, through Utils.getInteger with the "max-public-messages" key.
     */
    private static final int MAX_MESSAGES = Utils.getInteger("max-public-messages");
    private CharSequence mChatWindowHeader;
    /**
     * Hands the newest message to the runnable posted in receivedTextFromUser; the runnable reads
     * this field when it runs.
     */
    private Message mListMessage;
    private Timer mLoadingTimer;
    /**
     * The loading timer fires once after 30 * 1000 = 30000 ms.
     */
    private int WAIT_FOR_GAME_LOADING_SECS = 30;
    /**
     * LoadingTimer closes the screen only if this is true at the moment it fires.
     */
    private boolean mWaitingToLoad;
    private boolean mDisconnected;
    private int mChatType;
    private User mUser;
    private RecipientList mRecipientList;
    private String mBubbleId;
    private String mRoomId;
    private boolean mIsPrivate;
    private Button mSendButton;
    /**
     * Static and shared by every instance. Each onCreate reloads it from shared preferences, and
     * it defaults to on when the preference is absent.
     */
    protected static boolean PLAY_SOUNDS;
    /**
     * One player shared by all instances. onCreate releases the previous player before creating a
     * new one, so only one is held at a time.
     */
    private static MediaPlayer mNewMessageSound;
    protected static final int NEW_CHAT_MESSAGE = R.raw.newmsg;
    public static final String BLOCKED_MESSAGE = "[blocked]";
    protected static final String TAG = "ChatWindow";

    /**
     * Builds the long-press menu for a list row. It records the pressed message and offers "Report
     * abuse" only for another user's chat line. Room status rows have a null user and get no menu
     * entries.
     */
    private View.OnCreateContextMenuListener mCreateContextMenuListener =
            new View.OnCreateContextMenuListener() {
                    public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) 
            {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    Message message = mAdapterList.get(info.position);
                    mSelectedMessage = message;
                    User user = message.mUser;
                    if(user!=null){
                            boolean thisUser = false;
                            // In private chats the sender is named by real name, so the check
                            // against the subscriber uses mRealName there; in the public room it
                            // uses mUserName.
                            if ((mChatType == PRIVATE_CHAT) || (mChatType == PRIVATE_CHAT_WITH_USER)) {
                                    if (user.mName.equals(ApplicationClass.mSubscriber.mRealName)) {
                                            thisUser = true;
                                    }
                            } else {
                                    if (user.mName.equals(ApplicationClass.mSubscriber.mUserName)) {
                                            thisUser = true;
                                    }
                            }
                            // Only other users' messages can be reported
                            if (!thisUser) {
                                    menu.setHeaderTitle(user.mName);
                                    menu.add(0, LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE, 1, 
                                                    "Report abuse");
                            }
                    }
            }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API level 11 the thread policy is replaced with one that permits every operation,
        // so StrictMode flags nothing on the thread that runs onCreate.
        if (Utils.getSdkVersion() >= 11) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        setContentView(R.layout.chat_window);

        mContext = this;

        // Keeps the soft keyboard closed when the screen opens. showKeyboard opens it only when
        // the quick action asks for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A subscriber and a named inbox item are required. Without them the screen closes and
        // Launch is started in its place.
        if ((ApplicationClass.mSubscriber != null) && (ApplicationClass.mInboxItem != null)
                        && (ApplicationClass.mInboxItem.mName != null)) {
        	ApplicationClass appClass = ApplicationClass.getInstance();
        	// Creates the shared recipient list on first use, with 100 as its constructor
        	// argument, so that the single-user branch below can add to it.
        	if(appClass.mRecipientList==null)
        		appClass.mRecipientList = new RecipientList(100);
            mRecipientList = ApplicationClass.getInstance().mRecipientList;
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // If there are no extras, or CHAT_TYPE matches none of the three values, no branch
            // runs and mChatType stays 0. A null pointer or any other exception thrown inside the
            // branches is swallowed, and setup continues either way.
            if (bundle != null) {
                try {
                    try {
                        // Is it a private chat window with a group ?
                        if (bundle.getInt(CHAT_TYPE) == PRIVATE_CHAT) {
                            mIsPrivate = true;
                            mChatType = PRIVATE_CHAT;
                            mChatWindowHeader = ApplicationClass.mInboxItem.mName;
                            mRecipientList = null;
                            mRoomId = ApplicationClass.mInboxItem.mID;
                        }
                        // Is it the public chat window?
                        else if (bundle.getInt(CHAT_TYPE) == PUBLIC_CHAT) {
                            mIsPrivate = false;
                            mChatType = PUBLIC_CHAT;
                            mChatWindowHeader = ApplicationClass.mInboxItem.mName;
                            mRecipientList = null;
                            mRoomId = ApplicationClass.mInboxItem.mID;
                        }
                        // Is it a private chat window with a single user?
                        else if (bundle.getInt(CHAT_TYPE) == PRIVATE_CHAT_WITH_USER) {
                            // The single-user chat takes its header from the shared mUser and adds
                            // that user to the shared recipient list under a UserAddress built
                            // from the user's ID.
                            mIsPrivate = true;
                            mChatType = PRIVATE_CHAT_WITH_USER;
                            mUser = ApplicationClass.getInstance().mUser;
                            mChatWindowHeader = mUser.mName;
                            Address address = new UserAddress(mUser.mID);
                            Recipient recipient = new Recipient(address, mUser.mName, "", mUser.mImageURL);
                            mRecipientList.addRecipient(recipient);
                        }                        
                    } catch (NullPointerException e) {
                    }
                } catch (Exception e) {
                }
                bundle.clear();
            }
            PLAY_SOUNDS =
                            ApplicationClass
                                            .getInstance()
                                            .getSharedPreferences("shared_preferences_file",
                                                            Activity.MODE_PRIVATE)
                                            .getBoolean("shared_preferences_app_sound", true);
            if (mNewMessageSound != null) {
                mNewMessageSound.release();
            }
            // R.raw.newmsg is the same resource as NEW_CHAT_MESSAGE, and playSound replays this
            // player.
            mNewMessageSound = MediaPlayer.create(this, R.raw.newmsg);
            // Must run after the branches above, because it starts the engine with mRoomId and
            // shows mChatWindowHeader.
            viewDidLoad();
       
        	Analytics.trackPage(this, null);
        } else {
            finish();
            startActivity(new Intent(this, Launch.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check finishes the screen but does not return, so the lines below still run. The
        // engine block is then skipped by its own subscriber check.
        if (ApplicationClass.mSubscriber == null) {
            finish();
            startActivity(new Intent(this, Launch.class));
        }
        // The disconnect handlers show their feedback dialog only while this flag is true.
        MainActivityGroup.mPublicChatInForeground = true;
        // A pause without a pending screen stopped the presence engine, so it joins the room again.
        if (mPresenceEngine == null && ApplicationClass.mSubscriber != null) {
            mPresenceEngine = new PresenceEngine(mRoomId, this);
            mPresenceEngine.init();
            mPresenceEngine.start();
        }
        // Re-enables the sending that viewWillDisappear blocked.
        viewDidAppear(false);
        hideKeyboard();
        mComposingMessage = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An achievement popup over this screen counts as a screen opened from here, so the engine
        // keeps running.
        if (ApplicationClass.mShowingAchievement) {
            mComposingMessage = true;
        }
        MainActivityGroup.mPublicChatInForeground = false;
        // Reset to empty while this screen is not in front.
        ApplicationClass.mCurrentChatId = "";
        // When nothing opened from this screen covers it, the timer and the engine are torn down,
        // and onResume rebuilds them.
        if (!mComposingMessage) {
            viewWillDisappear(false);
        }
        // If the room is still loading when the screen goes away, a FeedbackDialog reports that
        // the room could not be loaded.
        if (mWaitingToLoad) {
            Intent intent = new Intent(this, FeedbackDialog.class);
            intent.putExtra("extras_error_code", "CW-490175");
            intent.putExtra("extras_error_message", "Unable to load the chat room.");
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called once, from onCreate. It starts the 30-second loading timer, wires the input field and
     * the two buttons, and joins the room. The list itself is set up later by setupChatList.
     */
    public void viewDidLoad() {

        // Start the timer that waits for game loading
        mLoadingTimer = new Timer();
        mLoadingTimer.schedule(new LoadingTimer(), (WAIT_FOR_GAME_LOADING_SECS * 1000));
        mMessage = (EditText) findViewById(R.id.game_window_message_text_portrait);
        TextView listHeader = (TextView) findViewById(R.id.window_header);
        listHeader.setText(mChatWindowHeader);
        Button moreButton = (Button) findViewById(R.id.chat_more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The compose button passes the trimmed field text to ComposeWindow, so whatever
                // was typed here carries over.
                composeMessage(mMessage.getText().toString().trim());
            }
        });
        mSendButton = (Button) findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSendAction();
            }
        });
        
        // The engine is only created when none exists. onResume recreates it after
        // viewWillDisappear has cleared it.
        if (mPresenceEngine == null) {
            mPresenceEngine = new PresenceEngine(mRoomId, this);
            mPresenceEngine.init();
            mPresenceEngine.start();
        }
    }

    /**
     * Opens ComposeWindow with the room ID, the subscriber's default bubble and the current text.
     * It always passes PUBLIC_CHAT as the chat type, whatever mChatType is. The result arrives in
     * onActivityResult under COMPOSE_MESSAGE_PUBLIC_CHAT. mComposingMessage is set first so that
     * the pause that follows keeps the engine alive.
     */
    private void composeMessage(String message){
        mComposingMessage = true;
        
        // Get bubble information
        final Intent intent = new Intent(this, ComposeWindow.class);
        intent.putExtra(CHAT_TYPE, PUBLIC_CHAT);
        intent.putExtra(ROOM_ID, mRoomId);
        Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
        intent.putExtra(BUBBLE_ID, bubble.mID);
        intent.putExtra(BUBBLE_RESOURCE_ID, String.valueOf(bubble.mResourceID));
        intent.putExtra(COMPOSE_MESSAGE_TEXT, message);
        this.startActivityForResult(intent, COMPOSE_MESSAGE_PUBLIC_CHAT);
        // Slides the compose screen up from the bottom while this screen holds still.
        overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
    }
    
    private void messageMe(String message){
    	mMessage.setText(message);
    	mMessage.setSelection(mMessage.getText().toString().length());
    	showKeyboard();
    }
    
    /**
     * Both keyboard helpers do nothing until viewDidLoad has bound mMessage, and both swallow any
     * exception.
     */
    private void showKeyboard() {
        try {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if ((mgr != null) && (mMessage != null)) {
                mgr.showSoftInput(mMessage, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if ((mgr != null) && (mMessage != null)) {
                mgr.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }
	    
    /**
     * Runs on the socket-connected notification. It makes Enter in the input field send, gives the
     * list its context menu and style, and lets scrolling decide whether new messages auto-scroll.
     * It must run before the first message arrives, because receivedTextFromUser attaches the
     * adapter to mList.
     */
    private void setupChatList() {
        mMessage.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                boolean consumed = false;
                // Only the key-down half of Enter sends, so one press sends once. Returning true
                // keeps the key event from reaching the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    doSendAction();
                    consumed = true;
                }
                return consumed;
            }

        });

        mList = (ListView) findViewById(R.id.list_portrait);
        mList.setOnCreateContextMenuListener(mCreateContextMenuListener);
        // A cache colour hint of 0 is transparent, so the layout background shows behind rows
        // while the list scrolls.
        mList.setCacheColorHint(0);
        mList.setSmoothScrollbarEnabled(false);
        mList.setDivider(null);
        mList.setVerticalScrollBarEnabled(false);
        mList.setScrollingCacheEnabled(true);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                // Auto-scroll stays on only while the last row is on screen. Example: rows 10 to
                // 14 visible out of 15 gives 10 + 5 = 15 >= 15, so it is on; rows 5 to 9 gives 5 +
                // 5 = 10 < 15, so it is off.
                int itemTotal = firstVisibleItem + visibleItemCount;
                if (itemTotal >= totalItemCount) {
                    mScrollTheList = true;
                } else {
                    mScrollTheList = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state turns auto-scroll off, and the next onScroll call
                // turns it back on if the user has reached the bottom.
                mScrollTheList = false;
            }
        });
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the outcome, a sent message clears the input field and re-enables auto-scroll
        // so the echoed line is scrolled into view.
        if (requestCode == COMPOSE_MESSAGE && resultCode == MESSAGE_SENT) {
            mMessage.setText(null);
            mScrollTheList = true;
        }
        if (requestCode == COMPOSE_MESSAGE_PUBLIC_CHAT && resultCode == MESSAGE_SENT) {
            // Sends the text, bubble and optional image URLs composed in ComposeWindow.
            // onActivityResult runs before onResume, and the engine is still set here because
            // onPause kept it running while composing.
            mPresenceEngine.sendChatMsg(data.getStringExtra(EXTRA_MESSAGE_TEXT), 
                    data.getStringExtra(EXTRA_BUBBLE_ID), 
                    data.getStringExtra(EXTRA_IMAGE_URL), 
                    data.getStringExtra(EXTRA_IMAGE_HD_URL));
            mMessage.setText(null);
            mScrollTheList = true;
        }
        // A RESULT_OK from UserWindow redraws every row from the current message data.
        if (requestCode == USER_PROFILE) {
            if (resultCode == RESULT_OK) {
                updateList();
            }
        }
    }

    public void viewDidAppear(boolean inAnimated) {
        mChatWindowThreadIsBusy = false;
    }

    /**
     * Stops the loading timer and the engine, then blocks sending. Both fields are nulled, so
     * onResume builds a new engine and a repeated call here skips both blocks.
     */
    public void viewWillDisappear(boolean inAnimated) {
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
            mLoadingTimer = null;
        }
        
        if (mPresenceEngine != null) {
            // The engine is stopped with forceStop followed by stop, the same order the disconnect
            // handlers use.
            mPresenceEngine.forceStop();
            mPresenceEngine.stop();
            mPresenceEngine = null;
        }
        mChatWindowThreadIsBusy = true;
    }

    // If we never got a response from the chat room, then disconnect
    class LoadingTimer extends TimerTask {
        /**
         * Runs on the Timer's own thread 30 seconds after viewDidLoad. It acts only if
         * mWaitingToLoad is still true, in which case it marks the screen disconnected and closes
         * it.
         */
        public void run() {
            if (mWaitingToLoad) {
                mDisconnected = true;
                checkForDisconnect();
            }
        }
    };

    private void checkForDisconnect() {
        finish();
    }

    /**
     * Handles engine notifications that carry a server XML tag in inSource and, for chat lines,
     * the message body in messageText. Chat lines, joins and departures all go through
     * receivedTextFromUser. Joins and departures pass a null user ID, so they appear as room
     * status rows.
     */
    public void listenToMessage(int messageID, Object inSender, Object inSource, String messageText) {
        switch (messageID) {
            case MessageIDs.SERVERMSG_HEARTBEAT_MSG:
                String msg = "Heartbeat @ " + getCurrentTime("hh:mm:ss");
                break;
            case MessageIDs.SERVERMSG_MESSAGE_FROM_USER_MSG:
                XMLTag xmlTagObj = (XMLTag) inSource;
                // The tag's user, name, avatar, bubble, image and imagehd attributes give the
                // sender, look and attachments, and the body comes from messageText.
                receivedTextFromUser(xmlTagObj.getAttribute("user"), xmlTagObj.getAttribute("name"),
                                xmlTagObj.getAttribute("avatar"), xmlTagObj.getAttribute("bubble"), messageText,
                                xmlTagObj.getAttribute("image"), xmlTagObj.getAttribute("imagehd"));
                break;
            case MessageIDs.SERVERMSG_USER_ENTERED_ROOM_MSG:
                XMLTag tag = (XMLTag) inSource;
                String text = tag.getAttribute("text");
                receivedTextFromUser(null, null, null, null, text, null, null);
                break;
            case MessageIDs.SERVERMSG_USER_EXITED_ROOM_MSG:
                tag = (XMLTag) inSource;
                // "%@" is replaced with the departing user's name, taken as plain text.
                text = "\"%@\" left the room."
                        .replace("%@", tag.getAttribute("name"));
                receivedTextFromUser(null, null, null, null, text, null, null);
                break;
            // The same handling as the disconnect case of the three-argument overload: a feedback
            // dialog if this screen is in front, then the engine is stopped, sending is blocked
            // and the screen closes.
            case MessageIDs.SOCKET_DISCONNECTED_MSG:
                if (MainActivityGroup.mPublicChatInForeground) {
                    Intent anotherIntent = new Intent(this, FeedbackDialog.class);
                    anotherIntent.putExtra("extras_error_code", "CW-645");
                    anotherIntent.putExtra("extras_error_message", "Check your device's connection.");
                    startActivity(anotherIntent);
                }
                if (mPresenceEngine != null) {
                    mPresenceEngine.forceStop();
                    mPresenceEngine.stop();
                    mPresenceEngine = null;
                }
                mChatWindowThreadIsBusy = true;
                finish();
                break;
        }
    }

    /**
     * Formats the current local time with the given SimpleDateFormat pattern. With "hh:mm:ss",
     * 14:05:09 becomes "02:05:09", since hh is the 12-hour field.
     */
    public static String getCurrentTime(String dateFormat) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(cal.getTime());
    }

    /**
     * Removes at most the oldest message, and only when the list is already over the limit. It is
     * called before each add, so the list can hold MAX_MESSAGES + 1 rows. With a limit of 3: size
     * 3 is kept and grows to 4 on add; at size 4 one row is dropped, and the add brings it back to
     * 4.
     */
    private void checkAdapterSize(){
        if (mAdapterList.size() > MAX_MESSAGES) {
            mAdapterList.remove(0);
        }
    }
    
    /**
     * Plays the new-message sound, builds a Message and appends it to the list. A null inUserID
     * makes a user-less room status row. The first call creates the adapter and list directly on
     * the calling thread; later calls post the append to the UI thread.
     */
    public void receivedTextFromUser(String inUserID, String inName, String inAvatar,
                    String inBubbleID, String inText, String inImage, String inImageHD) {
        playSound(NEW_CHAT_MESSAGE);
        Message message;
        User user = null;
        if (inUserID != null) {
        	user = UserFactory.getInstance().createUserWithID(inUserID, inName, 
        	                inAvatar);
        	// The bubble goes on the left for everyone except the subscriber, and
        	// OnAvatarClickListener opens the quick action only for left-side users.
        	user.mBubbleOnLeft = !ApplicationClass.mSubscriber.isUserID(inUserID);
        }

        BubbleManifest bubbleManifest = ApplicationClass.getInstance().mBubbleManifest;
        BubbleModel bubbleModel = null;
        boolean testing = false;
        // A known bubble ID uses that model, and an unknown ID falls back to the model of the
        // subscriber's default bubble. Without a bubble ID the model stays null, which is the case
        // for join and leave rows.
        if (inBubbleID != null) {
            if (bubbleManifest != null) {
                bubbleModel = bubbleManifest.getModelByID(inBubbleID);
            }
            if ((bubbleModel == null) || testing) {
                bubbleModel = bubbleManifest.getModelByID(ApplicationClass.mSubscriber
                                .getDefaultBubble().mID);
            }
        }
        message =
                        new Message(inUserID, inAvatar, inText, "", "", user, bubbleModel, null,
                                        inImage, inImageHD);

        // The first message hides the spinner, creates the adapter and its list, and attaches them
        // to mList. This needs setupChatList to have run first.
        if (mAdapter == null) {
            hideProgress();
            mAdapter = new ChatAdapter(this);
            mAdapterList = new ArrayList<Message>();
            // Empty bitmaps with idle flags make getView start the avatar and attachment downloads
            // for this message.
            message.mBitmap = null;
            message.mBitmapThreadBusy = false;
            message.mAttachmentBitmap = null;
            message.mAttachmentBitmapThreadBusy = false;
            checkAdapterSize();
            mAdapterList.add(message);
            mList.setAdapter(mAdapter);
        } else {
            mListMessage = message;
            // Later messages are appended on the UI thread, then the list refreshes and jumps to
            // the last row when auto-scroll is on.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mAdapterList != null) {
                        mListMessage.mBitmap = null;
                        mListMessage.mBitmapThreadBusy = false;
                        mListMessage.mAttachmentBitmap = null;
                        mListMessage.mAttachmentBitmapThreadBusy = false;
                        checkAdapterSize();
                        mAdapterList.add(mListMessage);
                        updateList();
                        if (mScrollTheList) {
                            mList.setSelection(mAdapter.getCount() - 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the input text unless sending is blocked. Blank text, or text that trims to nothing,
     * gets an alert instead. Otherwise the field is cleared, the subscriber's default bubble is
     * recorded in mBubbleId and the text goes to SendMessageThread. The field takes focus again in
     * both cases.
     */
    private void doSendAction() {
        if (!mChatWindowThreadIsBusy) {
            // Get message text
            String messageText = mMessage.getText().toString().trim();
            if (messageText.equals("")) {
                makeOkAlert("Type some text to send a message.");
            } else {
                mMessage.setText(null);
                // TODO currently there is just one bubble here
                Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
                mBubbleId = bubble.mID;
                hideKeyboard();
                SendMessageThread composeChatMessageThread = new SendMessageThread();
                composeChatMessageThread.execute(messageText);
            }
            mMessage.requestFocus();
        }
    }

    /**
     * Filters and sends one chat message off the UI thread. The only argument is the text to send.
     */
    private class SendMessageThread extends AsyncTask<String, Integer, String> {
        private static final String TAG = "SendMessageThread";

        public SendMessageThread() {
            super();
        }

        /**
         * Whether to filter depends on the private or public flag from Utils configuration. The
         * filtered text replaces the argument in place before it is sent.
         */
        protected String doInBackground(String... messageText) {
            String ret;
            boolean filterText = false;
            if (mIsPrivate) {
                filterText = Utils.getBoolean("expletive-filter-private");
            } else {
                filterText = Utils.getBoolean("expletive-filter-public");
            }
            try {
                ExpletiveFilter expletiveFilter = new ExpletiveFilter();
                // Filter out funny words
                if (filterText) {
                    messageText[0] = expletiveFilter.filter(messageText[0]);
                }
            } catch (IOException e) { // If the expletive file fails, we don't filter the message
            }
            // sendChatMessage runs here on the background thread and reads the mBubbleId that
            // doSendAction set before execute.
            ret = sendChatMessage(messageText[0]);
            return ret;
        }

        /**
         * Any result other than "ok" closes the screen and opens a FeedbackDialog asking the user
         * to check the connection.
         */
        protected void onPostExecute(final String result) {
            if (!result.equals("ok")) {
                finish();
                Intent intent = new Intent(mContext, FeedbackDialog.class);
                intent.putExtra("extras_error_code", "GW-436");
                intent.putExtra("extras_error_message", "Check your device's connection.");
                startActivity(intent);
            }

        }
    }

    /**
     * Turns auto-scroll on so the echoed message is scrolled to, then passes the text to the
     * engine with the chosen bubble and no images. It returns "ok" without checking the engine
     * call.
     */
    private String sendChatMessage(String text) {
        mScrollTheList = true;
        mPresenceEngine.sendChatMsg(text, mBubbleId, null, null);
        return "ok";
    }

    /**
     * Hides the loading spinner; this is called once, when the first message arrives.
     */
    private void hideProgress() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * These setters are synchronized on the activity. They are called both from getView on the UI
     * thread and from GetBitmapThread in the background. Each one sets the message that the
     * download was started for, wherever a trimmed list has moved it.
     */
    private synchronized void updateThreadList(Message message, boolean inValue) {
        message.mBitmapThreadBusy = inValue;
    }

    private synchronized void updateAttachmentThreadList(Message message, boolean inValue) {
        message.mAttachmentBitmapThreadBusy = inValue;
    }

    private synchronized void updateBitmapValue(Message message, Bitmap inValue) {
        message.mBitmap = inValue;
    }

    private synchronized void updateAttachmentBitmapValue(Message message, Bitmap inValue) {
        message.mAttachmentBitmap = inValue;
    }

    /**
     * Does nothing before the first message has created the adapter. After that it makes the list
     * rebind its visible rows.
     */
    public void updateList() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Plays the shared new-message player, whatever id is passed, but only when sounds are
     * enabled.
     */
    private void playSound(int sound) {
        if (PLAY_SOUNDS) {
            // A sound that is already playing is not restarted, so a burst of messages plays it
            // once.
            if (!mNewMessageSound.isPlaying()) {
                mNewMessageSound.seekTo(0);
                mNewMessageSound.start();
            }
        }
    }

    /**
     * Handles the report item from the row context menu and passes any other item to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE:
                promptReportAbuse();
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Asks for confirmation before reporting. Only "Report" calls reportAbuse; "Cancel" just
     * closes the dialog.
     */
    private void promptReportAbuse() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle("Report Abuse");
        alertDialogBuilder.setMessage("You may report messages that contain inappropriate " +
                        "content (content which violates the Terms and Conditions for using this service). " +
                        "Note that abuse of this reporting system will not be tolerated.");
        alertDialogBuilder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                reportAbuse();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Just cancel
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void reportAbuse() {
        // Uses the message chosen when the context menu opened, even if a full list has dropped rows
        // since.
        Message msg = mSelectedMessage;
        // Make report request
        RequestFactoryAndroid reportMessageRequest = new RequestFactoryAndroid("");
        // The request carries the author's ID, the room, the message ID, its text and its image.
        // It is made on the UI thread, from the dialog's click handler, and a null reply tag
        // counts as failure.
        XMLTag tag = reportMessageRequest.sendReportMessageRequest(msg.mUser.mID, mRoomId, msg.mID,
                        msg.mText, msg.mImage);
        if (tag == null) {
            Toast.makeText(this, "Error reporting abuse", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Abuse reported", Toast.LENGTH_SHORT).show();
        }
    }

    // Downloads an avatar or attachment bitmap for a list position
    private class GetBitmapThread extends AsyncTask<String, Integer, String> {
        private static final String TAG = "GetBitmapThread";

        /**
         * The message the download belongs to. Holding it directly means the bitmap lands on that
         * message wherever the list has moved it.
         */
        private Message mMessage;

    	public GetBitmapThread(Message inMessage){
    		super();
    		mMessage = inMessage;
    	}
    			
        /**
         * Arguments are the row position, the URL and "avatar" or "attachment". The position is
         * only echoed back as the success result, and the bitmap is stored on the held message.
         */
        protected String doInBackground(String... args) {
            int position = Integer.parseInt(args[0]);
            String url = args[1];
            String type = args[2];
            String result = "error";
            BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
            Bitmap bitmap = bitMapFromUrl.getBitmap();
            if (bitmap != null) {
                result = String.valueOf(position);
                if (type.equals("avatar")) {
                    updateBitmapValue(mMessage, bitmap);
                } else if (type.equals("attachment")) {
                    updateAttachmentBitmapValue(mMessage, bitmap);
                }
            }
            // The busy flag is cleared even when the download fails, so the next getView for this
            // message starts a fresh attempt.
            if (type.equals("avatar")) {
                updateThreadList(mMessage, false);
            } else if (type.equals("attachment")) {
                updateAttachmentThreadList(mMessage, false);
            }
            return result;
        }

        /**
         * Only a successful download redraws the list.
         */
        protected void onPostExecute(final String result) {
            if (!result.equals("error")) {
                updateList();
            }
        }
    }

    /**
     * Turns mAdapterList into rows. Each row is rebuilt on every call, and rows start bitmap
     * downloads as they are shown.
     */
    class ChatAdapter extends BaseAdapter implements ListAdapter {
        private static final String TAG = "ChatAdapter";
        // Use to inflate a view from the xml representation
        private LayoutInflater mInflater;
        private SpannableEmoticonText mSpannableText;

        // Constructor
        public ChatAdapter(Context inContext) {
            // The emoticon helper is initialised with the activity before its shared instance is
            // taken; getView uses it to add smiley spans to message text.
            mInflater = LayoutInflater.from(inContext);
            SpannableEmoticonText.init(mContext);
            mSpannableText = SpannableEmoticonText.getInstance();
        };

        public class ViewHolder {
            ImageView photoAttachment;
            ImageView avatar;
            TextView name;
            TextView date;
            FrameLayout bubble;
            TextView text;
        }

        // Get a View that displays the data at the specified position in the data set
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and does not reuse convertView. The row is a status
            // row for a null user, a right-side bubble for the subscriber's own messages, or a
            // left-side bubble for everyone else. It then fills in the name, avatar, attachment,
            // bubble background, text and date.
            View view;
            final ViewHolder holder = new ViewHolder();
            Message message = mAdapterList.get(position);
            
            // Is it a room status message? Null user signifies that
            User user = message.mUser;
            // Status rows only show the text, so they have no avatar, attachment or listeners.
            if (user == null) {
                // Create the cell layout for the bubble items
                view = mInflater.inflate(R.layout.game_window_chat_list_room_update_item, null);

                holder.text = (TextView) view.findViewById(R.id.text);
                
                CharSequence roomStatusText = message.mText;
                holder.text.setText(roomStatusText);
            } else {
                boolean thisUser = false;
                // Here the own-message check always uses the user name, whatever the chat type.
                if (user.mName.equals(ApplicationClass.mSubscriber.mUserName)) {
                    thisUser = true;
                }

                if (thisUser) {
                    // Create the cell layout for the bubble items
                    view = mInflater.inflate(R.layout.chat_window_chat_list_view_item_right, null);
                } else {
                    // Create the cell layout for the bubble items
                    view = mInflater.inflate(R.layout.chat_window_chat_list_view_item, null);
                }
                
                // Bind the UI with the data row
                view.setTag(holder);

                // Get each of the views in the cell layout
                holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                holder.avatar.setOnClickListener(new OnAvatarClickListener(position, view));
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.date = (TextView) view.findViewById(R.id.date);
                holder.bubble = (FrameLayout) view.findViewById(R.id.bubble);

                holder.text = (TextView) view.findViewById(R.id.text);
                holder.photoAttachment = (ImageView) view.findViewById(R.id.image);
                holder.photoAttachment.setOnClickListener(new OnPhotoClickListener(position));
                
                // Set the name
                if (thisUser) {
                    // In private chats the subscriber's user name is shown only when the sender
                    // name also equals the real name. Otherwise the name view keeps its layout
                    // text.
                    if ((mChatType == PRIVATE_CHAT) || (mChatType == PRIVATE_CHAT_WITH_USER)) {
                        if (user.mName.equals(ApplicationClass.mSubscriber.mRealName)) {
                            String name = ApplicationClass.mSubscriber.mUserName;
                            holder.name.setText(name);
                        }
                    } else {
                        String name = ApplicationClass.mSubscriber.mUserName;
                        holder.name.setText(name);

                    }
                } else {
                    String name = user.mName;
                    holder.name.setText(name);
                }
                    

                // Do we need to still get the picture?
                if ((message.mBitmap == null) && (!message.mBitmapThreadBusy)) {
                    // Mark the thread busy
                    updateThreadList(message, true);

                    // Retrieve the bitmap
                    String imageURL = message.mAvatar;
                    // The subscriber's own rows always use the subscriber's current avatar URL
                    // rather than the one in the message.
                    if (thisUser) {
                        imageURL = ApplicationClass.mSubscriber.mAvatarURL;
                    }
                    // The busy flag is set before the download starts, so later getView calls for
                    // the same message do not start a second download. Until the download
                    // finishes, the avatar view keeps the layout's image.
                    GetBitmapThread getBitmapThread = new GetBitmapThread(message);
                    String args[] = {String.valueOf(position), imageURL, "avatar"};
                    getBitmapThread.execute(args);
                } else {
                    if (!user.mBlocked) {
                        holder.avatar.setImageBitmap(message.mBitmap);
                    } else {
                        // Blocked users always show the blocked silhouette, whether or not their
                        // avatar has been downloaded.
                        holder.avatar.setImageResource(R.drawable.silhouetteblocked);
                    }
                }

                // Attachments of blocked users are hidden. For other users an attachment is capped
                // at 150 by 150 with its aspect kept, and it is downloaded once in the same way as
                // the avatar.
                if (!user.mBlocked) {
                    holder.photoAttachment.setVisibility(View.VISIBLE);
                    holder.photoAttachment.setAdjustViewBounds(true);
                    holder.photoAttachment.setMaxHeight(150);
                    holder.photoAttachment.setMaxWidth(150); 
                    if (message.mImage != null) {
                        // Do we need to still get the picture?
                        if ((message.mAttachmentBitmap == null)
                                        && (!message.mAttachmentBitmapThreadBusy)) {
                            // Mark the thread busy
                            updateAttachmentThreadList(message, true);

                            // Retrieve the bitmap
                            String imageURL = message.mImage;
                            GetBitmapThread getBitmapThread = new GetBitmapThread(message);
                            String args[] = {String.valueOf(position), imageURL, "attachment"};
                            getBitmapThread.execute(args);
                        } else {
                            holder.photoAttachment.setImageBitmap(message.mAttachmentBitmap);
                        }
                    }
                } else {
                    holder.photoAttachment.setVisibility(View.GONE);
                }
                
                // Get the bubble drawable from the drawable folder
                Drawable bubbleDrawable = null;
                // The drawable name comes from the bubble's resource ID. With ID 7, other users
                // get "bubble_7" and the subscriber gets the mirrored "bubble_7_r". A missing
                // drawable leaves null.
                if (message.mBubbleModel != null) {
                    String filename = "bubble_" + message.mBubbleModel.mResourceID;
                    bubbleDrawable = getDrawableFromFolder(filename);
                    filename += "_r"; // Get the reversed vertical
                    if (thisUser) {
                        bubbleDrawable = getDrawableFromFolder(filename);
                    }
                }

                // Fallback to the default bubble
                if (bubbleDrawable == null) {
                    // Rows without a model, or whose drawable is missing, use bubble_61.
                    bubbleDrawable = mContext.getResources().getDrawable(R.drawable.bubble_61);
                }

                if (!user.mBlocked) {
                    holder.bubble.setBackgroundDrawable(bubbleDrawable);
                } else {
                    holder.bubble.setBackgroundDrawable(null);
                }

                // For a user who is not blocked, the message must have a bubble model whose font
                // colour Color.parseColor accepts, because both the text and the date take that
                // colour.
                if (!user.mBlocked) {
                    holder.text.setText(mSpannableText.addSmileySpans(message.mText));
                    // Get the specified font color for the bubble
                    holder.text.setTextColor(Color.parseColor(message.mBubbleModel.mFontColor));
                } else {
                    holder.text.setText(BLOCKED_MESSAGE);
                }
                
                // Set the date
                if (!user.mBlocked) {
                    holder.date.setText(message.mDate);
                    // Get the specified font color for the bubble
                    holder.date.setTextColor(Color.parseColor(message.mBubbleModel.mFontColor));
                } else {
                    holder.date.setVisibility(View.GONE);
                }

            }
            return view;

        }

        /**
         * Looks up a drawable by file name in this package's drawable resources and returns null
         * when none exists or when loading runs out of memory.
         */
        private Drawable getDrawableFromFolder(String inName) {

            Drawable drawable = null;

            // Get resource to image from "drawable" folder
            String package_name = "com.mivanex.funchat.android";
            Context context = ApplicationClass.getInstance().getApplicationContext();
            Resources resources = context.getResources();
            int resourceID = 0;
            try {
                resourceID = resources.getIdentifier(inName, "drawable", package_name);
                // getIdentifier returns 0 when no drawable has that name, which leaves the result
                // null.
                if (resourceID > 0) {
                    drawable = getResources().getDrawable(resourceID);
                }
            } catch (OutOfMemoryError e) {
                // Not much we can do here...
                e.printStackTrace();
            }

            return (drawable);
        }

        public int getCount() {
            return mAdapterList.size();
        }

        public Object getItem(int position) {
            return mAdapterList.get(position);
        }

        /**
         * The row position doubles as its ID, so IDs shift whenever the oldest message is trimmed.
         */
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Opens a profile or a quick action for the avatar in a given row. The position is fixed
         * when the row is bound, and the view is used as the popup's anchor.
         */
        private class OnAvatarClickListener implements View.OnClickListener {

            private int mPosition;
            private View mParentView;

            OnAvatarClickListener(int position, View parentView) {
                mPosition = position;
                mParentView = parentView;
            }

            public void onClick(View listView) {
                // Marks the screen as covered so that the resulting pause keeps the engine
                // running.
                mComposingMessage = true;
                Message message = mAdapterList.get(mPosition);
                User user = message.mUser;
                // Tapping one's own avatar opens UserWindow for a result. Other users open the
                // quick action, but only when their bubble is on the left. Both paths first store
                // the user as the shared mUser.
                if (ApplicationClass.mSubscriber.mUserID.equals(user.mID)) {
                    hideKeyboard();
                    ApplicationClass.getInstance().mUser = user;
                    final Intent intent = new Intent(mContext, UserWindow.class);
                    startActivityForResult(intent, USER_PROFILE);
                } else if (user.mBubbleOnLeft){
                    hideKeyboard();
                    ApplicationClass.getInstance().mUser = user;
                    showProfileQuickAction(user);
                }
            }
            
            /**
             * Builds a popup anchored on the row with message, gift, prank and profile actions.
             * Each action dismisses the popup before it acts.
             */
            private void showProfileQuickAction(final User user) {
                final ActionItem messageAction = new ActionItem();
                messageAction.setIcon(getResources().getDrawable(R.drawable.message));

                final ActionItem giftAction = new ActionItem();
                giftAction.setIcon(getResources().getDrawable(R.drawable.gift));

                final ActionItem prankAction = new ActionItem();
                prankAction.setIcon(getResources().getDrawable(R.drawable.prank));

                final ActionItem profileAction = new ActionItem();
                profileAction.setIcon(getResources().getDrawable(R.drawable.profile));

                final QuickAction mQuickAction = new QuickAction(mParentView);
                messageAction.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        mQuickAction.dismiss();
                        // Starts a reply addressed to the user in the input field.
                        messageMe("@" + user.mName + ": ");
                    }

                });

                giftAction.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        mQuickAction.dismiss();
                        // Selects the user as the recipient and opens the store full screen with
                        // that user passed along.
                        ApplicationClass.getInstance().setSelectedUser(user);
                        final Intent intent = new Intent(mContext, StoreWindow.class);
                        intent.putExtra("full_screen", true);
                        intent.putExtra("pass_user", true);
                        mContext.startActivity(intent);
                    }

                });

                prankAction.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        mQuickAction.dismiss();
                        Store store = ApplicationClass.getInstance().mStore;
                        // Makes the store's pranks the current product list and opens it as an
                        // inventory or as a plain product list, depending on isProductInventory.
                        ProductList productList = store.getPranks();
                        ApplicationClass.setCurrentProductList(productList);
                        ApplicationClass.getInstance().setSelectedUser(user);
                        if (productList.isProductInventory()) {
                            final Intent intent = new Intent(mContext, ProductInventoryWindow.class);
                            intent.putExtra("full_screen", true);
                            intent.putExtra("pass_user", true);
                            intent.putExtra("inventory_title", productList.mName);
                            mContext.startActivity(intent);
                        } else {
                            final Intent intent = new Intent(mContext, ProductListWindow.class);
                            intent.putExtra("full_screen", true);
                            intent.putExtra("pass_user", true);
                            intent.putExtra("inventory_title", productList.mName);
                            mContext.startActivity(intent);
                        }
                    }

                });

                profileAction.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        mQuickAction.dismiss();
                        final Intent intent = new Intent(mContext, UserWindow.class);
                        startActivityForResult(intent, USER_PROFILE);
                    }

                });

                // Message and profile are always offered, and gift and prank only for users who
                // are not blocked.
                mQuickAction.addActionItem(messageAction);
                if (!user.mBlocked) {
                    mQuickAction.addActionItem(giftAction);
                    mQuickAction.addActionItem(prankAction);
                }
                mQuickAction.addActionItem(profileAction);

                mQuickAction.setAnimStyle(4);
                mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    public void onDismiss() {
                    }
                });

                mQuickAction.show();
            }
        }
        
        /**
         * Opens the tapped row's photo full screen. The position is fixed when the row is bound.
         */
        private class OnPhotoClickListener implements View.OnClickListener {

            private int mPosition;

            OnPhotoClickListener(int position) {
                mPosition = position;
            }

            public void onClick(View listView) {
                mComposingMessage = true;
                Message message = mAdapterList.get(mPosition);

                // Show the photo in a new window
                final Intent intent = new Intent(mContext, PhotoWindow.class);
                intent.putExtra("EXTRA_PHOTO_ID", message.mID);
                // The HD URL is preferred, and the normal image URL is the fallback.
                if (message.mImageHD != null) {
                    intent.putExtra("EXTRA_PHOTO_URL", message.mImageHD);
                } else {
                    intent.putExtra("EXTRA_PHOTO_URL", message.mImage);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Shows an award over whichever ChatWindow was created last, and sets mComposingMessage so
     * that its pause keeps the engine running.
     */
    public static void achievementNotification(String inNameSpace, Award inAward) {
        mComposingMessage = true;
        final Intent intent = new Intent(mContext, AchievementNotification.class);
        // The key is the namespace plus ".extra_serialized_award"; for namespace ns it is
        // "ns.extra_serialized_award".
        intent.putExtra(inNameSpace + "." + "extra_serialized_award", inAward);
        mContext.startActivity(intent);
    }

    /**
     * Handles engine notifications that carry no text. A connection sets up the list, a disconnect
     * closes the screen as in the four-argument overload, and any other id is ignored.
     */
    @Override
    public void listenToMessage(int inMessage, Object inSource, Object inObject) {
        switch (inMessage) {
            case MessageIDs.SOCKET_CONNECTED_MSG:
                // Once the socket is connected, the list and the input's Enter key are ready
                // before any message arrives.
                setupChatList();
                break;
            case MessageIDs.SOCKET_DISCONNECTED_MSG:
                if (MainActivityGroup.mPublicChatInForeground) {
                    Intent intent = new Intent(this, FeedbackDialog.class);
                    intent.putExtra("extras_error_code", "CW-645");
                    intent.putExtra("extras_error_message", "Check your device's connection.");
                    startActivity(intent);
                }
                if (mPresenceEngine != null) {
                    mPresenceEngine.forceStop();
                    mPresenceEngine.stop();
                    mPresenceEngine = null;
                }
                mChatWindowThreadIsBusy = true;
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows an OK dialog on the last created ChatWindow, titled with the app name. Any exception,
     * such as a failure to show the dialog, is swallowed.
     */
    public static void makeOkAlert(String message) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setIcon(R.drawable.icon);
            alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
        }
    }

}
