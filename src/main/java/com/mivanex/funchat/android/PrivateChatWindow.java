/*
 * An Android activity that shows one chat's messages, keeps them current by polling the server,
 * and lets the subscriber send messages and report other people's messages. onCreate reads the
 * "chat_type" extra (11, 12 or 13) to choose the room, header, privacy and recipients. onResume
 * calls doReloadAction, which runs BuildAdapterThread: buildAdapter fetches and parses the chat
 * XML into mAdapterList plus parallel per-message bitmap and busy lists, then onPostExecute
 * rebuilds ChatAdapter and schedules a ReloadTimer for the next poll. The flags mOnPause and
 * mChatWindowThreadIsBusy gate both reloads and sends, and onPause cancels the pending timer. Rows
 * load avatars and photo attachments lazily through GetBitmapThread, which fills the shared lists
 * and calls the static updateList to redraw.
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.messages.Attachment;
import com.mivanex.funchat.android.messages.Message;
import com.mivanex.funchat.android.messages.SpannableEmoticonText;
import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleManifest;
import com.mivanex.funchat.android.store.products.impl.BubbleModel;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.text.ExpletiveFilter;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.photo.PhotoAttachment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements MessageListener so listenToMessage can receive pushed server messages by id;
 * everything else is driven by the activity lifecycle and the poll timer.
 */
public class PrivateChatWindow extends Activity implements MessageListener {
	
	protected static final String TAG = "PrivateChatWindow";

	private String mInboxID;
	/**
	 * True for chat types 12 and 13 and false for 11; SendMessageThread uses it to pick which
	 * expletive-filter setting applies.
	 */
	private boolean mIsPrivate;
	/**
	 * Type 12 makes sendChatMessage use parent id "-1" instead of "-2". Types 12 and 13 also
	 * change which subscriber name the context menu compares against.
	 */
	private int mChatType;
    private CharSequence mChatWindowHeader;
    
    private User mUser;
    private GameInfo mGameInfo;
    
    public final Handler handler	= new Handler();  
       
    protected static final int NEW_CHAT_MESSAGE = R.raw.newmsg;
    
	/**
	 * Static and overwritten by each onCreate, so it always refers to the most recently created
	 * window; the adapter and the static achievementNotification start activities through it.
	 */
	private static Context mContext;

	/**
	 * True from onPause until onResume; doReloadAction and BuildAdapterThread check it so no poll
	 * runs while the window is paused.
	 */
	private boolean mOnPause;
			
	/**
	 * True while a BuildAdapterThread is running and while the window is paused; while it is set,
	 * doSendAction and doReloadAction both do nothing.
	 */
	private boolean mChatWindowThreadIsBusy;
	/**
	 * doReloadAction also refuses to start a reload while this is true.
	 */
	private boolean mHidden;
	
	/**
	 * One full image URL per message tag, formed from the "imageserver" setting followed by the
	 * tag's "image" attribute.
	 */
	private ArrayList<String> mImages;
	
	/**
	 * Static so the static updateList can reach it from GetBitmapThread; showAdapter replaces it
	 * after every successful rebuild.
	 */
	public static ChatAdapter mAdapter;

	/**
	 * Rows shown by ChatAdapter, rebuilt from scratch on each changed poll; a message is added
	 * only when its sender appears in the reply's users table.
	 */
	private ArrayList<Message> mAdapterList;
	/**
	 * Avatar bitmap per message index, null until GetBitmapThread stores a download; it always has
	 * the same length as mThreadBusyList.
	 */
	private ArrayList<Bitmap> mBitmapAdapterList;
	/**
	 * True while an avatar download for that index is in flight, so rebinding a row does not start
	 * a second download.
	 */
	private ArrayList<Boolean> mThreadBusyList;
	private ListView mList;
	
	/**
	 * Photo-attachment counterparts of the avatar bitmap and busy lists, indexed and sized the
	 * same way.
	 */
	private ArrayList<Bitmap> mAttachmentBitmapAdapterList;
	private ArrayList<Boolean> mAttachmentThreadBusyList;
	
	private EditText mMessage;
	/**
	 * Delay in milliseconds before the next reload; 5000 means a poll every five seconds.
	 */
	private int mPollingFrequency;
	/**
	 * Newest message id at the last rebuild. It starts as "-1" so the first reply always counts as
	 * changed and builds the list.
	 */
	private String mChatRequestLastMessageId;
	private String mChatRequestRecentMessageId;
	/**
	 * Incremented once per rebuild that found a new newest message or a forced refresh.
	 */
	private int mChatRequestTotal;
	/**
	 * Schedules the next reload of the chat list.
	 */
	private Timer mChatTimer;

	private ArrayList<String> mNames;
	/**
	 * Id of the subscriber's default bubble, captured on the UI thread in doSendAction before
	 * SendMessageThread reads it in sendChatMessage.
	 */
	private String mBubbleId;
	
	/**
	 * Application-wide list passed with every send. It is set to null for types 11 and 12, and for
	 * type 13 it receives the other user as a recipient.
	 */
	private RecipientList mRecipientList;
	/**
	 * Keeps the new-message sound from playing on the first successful build, which only shows
	 * existing history.
	 */
	private boolean mFirstChatListRefresh;
	/**
	 * The inbox item id for types 11 and 12. It is used as the request target for loading and
	 * sending, and is published as the current private chat id while the window is in front.
	 */
	private String mRoomId;

	
	/**
	 * Request code for UserWindow; a RESULT_OK reply sets need_refresh.
	 */
	private final int USER_PROFILE = 50;
	/**
	 * Forces the next buildAdapter to rebuild even when the newest message id has not changed; it
	 * is cleared as soon as that rebuild starts.
	 */
	private boolean need_refresh;
	/**
	 * Message chosen for the context menu. reportAbuse reads it after the dialog is confirmed.
	 */
	private Message mSelectedMessage;

	/**
	 * Static player shared by all instances, so each new window releases the previous one before
	 * creating its own.
	 */
	private static MediaPlayer mNewMessageSound;

	/**
	 * Loaded from the "shared_preferences_app_sound" preference in onCreate, defaulting to true;
	 * playSound checks it.
	 */
	protected static boolean PLAY_SOUNDS;

	/**
	 * Item id for "Report abuse"; onContextItemSelected matches on it.
	 */
	private static final int LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE = 0;
	
	/** Called when the activity is first created. */
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_window);
		
		// Keeps the soft keyboard closed when the window first opens, even though the input field
		// takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        
        // Initial poll state; a last-seen id of "-1" makes the first reply count as new.
        mPollingFrequency = 5000;
        mChatRequestLastMessageId = "-1";
        mChatRequestTotal = 0;
        mFirstChatListRefresh = true;
        
        // Without a subscriber and a named inbox item the window has nothing to show, so it closes
        // and sends the user back to Launch.
        if(ApplicationClass.mSubscriber == null || ApplicationClass.mInboxItem == null ||
        		ApplicationClass.mInboxItem.mName == null){
        	this.finish();
        	startActivity(new Intent(this, Launch.class));
        }
        
        ApplicationClass appClass = ApplicationClass.getInstance();
        // Creates the shared recipient list on first use so later windows reuse the same object.
        if(appClass.mRecipientList == null) 
        	appClass.mRecipientList = new RecipientList(100);

        mRecipientList = ApplicationClass.getInstance().mRecipientList;
        
        Intent intent;
        Bundle extras;
        
        intent = getIntent();
        extras = intent.getExtras();

        // Bundle.getInt returns 0 when "chat_type" is missing; that matches no branch and leaves
        // the defaults (not private, type 0).
        if(extras != null){

        	try {
	        	// Type 12 is a private room: the header and room id come from the current inbox
	        	// item, and no recipient list is sent.
	        	if(extras.getInt("chat_type") == 12){
	        		mInboxID = "-1";
	                mIsPrivate = true;
	                mChatType = 12;
	               
	                mChatWindowHeader = ApplicationClass.mInboxItem.mName;
	                mRecipientList = null;
	                mRoomId = ApplicationClass.mInboxItem.mID;
	        	}
	        	else if(extras.getInt("chat_type") == 11){
	        		mInboxID = "-1";
	                mIsPrivate = false;
	                mChatType = 11;
	                mChatWindowHeader = ApplicationClass.mInboxItem.mName;
	                mRecipientList = null;
	                mRoomId = ApplicationClass.mInboxItem.mID;
	        	}
	        	else if(extras.getInt("chat_type") == 13){
	        		mInboxID = "-1";
	                mIsPrivate = true;
	                mChatType = 13;
	                mUser = ApplicationClass.getInstance().mUser;
	                mChatWindowHeader = mUser.mName;
	                
	                Address address = new UserAddress(mUser.mID);
	        		Recipient recipient = new Recipient(address, mUser.mName, "", 
	        				mUser.mImageURL);
	               
	                mRecipientList.addRecipient(recipient);
	        	 }
	        	extras.clear();
        	}
	        catch (NullPointerException e) {
	        	this.finish();
	        	startActivity(new Intent(this, Launch.class));
	        }
	        
        }
        
        mContext = this;
        // Reads the sound preference from the app-wide shared preferences file, defaulting to on.
        PLAY_SOUNDS = ApplicationClass.getInstance()
			.getSharedPreferences("shared_preferences_file", 0)
				.getBoolean("shared_preferences_app_sound", true);
        
        // Releases a player left by an earlier instance before replacing the static reference.
        if (mNewMessageSound != null) {
            mNewMessageSound.release();
        }
        mNewMessageSound = MediaPlayer.create(this, R.raw.newmsg);
        
        // Read from configuration and stored in mMaxMessages.
        mMaxMessages = Utils.getInteger("max-game-messages");

        // Binds the input field and buttons; this has to happen before hideKeyboard, which needs
        // mMessage.
        viewDidLoad();
        
    	hideKeyboard();
    	
    	Analytics.trackPage(this, null);
    	
	}
	
	@Override  
	protected void onResume() {	
		
		super.onResume();
		if(ApplicationClass.mSubscriber == null ){
			this.finish();
			startActivity(new Intent(this, Launch.class));
		}
				
		// BuildAdapterThread only loads while this flag is true, so it has to be set before
		// doReloadAction below.
		MainActivityGroup.mPrivateChatInForeground = true;
		ApplicationClass.getInstance();
		ApplicationClass.mCurrentPrivateChatId = mRoomId;
		
		// Clears both gate flags (viewDidAppear resets the busy flag) before doReloadAction;
		// otherwise the reload would be skipped.
		mOnPause = false;
		viewDidAppear(false);
		
		// Starts the poll loop. Each finished build, changed or not, schedules the next
		// ReloadTimer.
		doReloadAction();
		hideKeyboard();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Withdraws the foreground flag and room id; viewWillDisappear then cancels the pending
		// poll.
		MainActivityGroup.mPrivateChatInForeground = false;
		ApplicationClass.mCurrentPrivateChatId = "";
		
		mOnPause = true;

		viewWillDisappear(false);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Action portion of the code for onCreate()
	 */
	public void viewDidLoad() {
		
        // Must be found before the button handlers, composeMessage or hideKeyboard use it.
        mMessage = (EditText) findViewById(R.id.game_window_message_text_portrait);
        
        // Releases the player that onCreate just made and creates a fresh one, so only one player
        // per window stays referenced.
        if (mNewMessageSound != null) {
            mNewMessageSound.release();
        }
        mNewMessageSound = MediaPlayer.create(this, R.raw.newmsg);
		
		TextView listHeader = (TextView) findViewById(R.id.window_header);
		listHeader.setText(mChatWindowHeader);

		// The more button passes the current trimmed input to the full compose window.
		Button moreButton = (Button) findViewById(R.id.chat_more_button);
		moreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				composeMessage(mMessage.getText().toString().trim());
			}
			});
		
		Button sendButton = (Button) findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doSendAction();
			}
			});
	}
	
	/**
	 * Opens ComposeWindow for a result with chat type 12, the room id, the subscriber's default
	 * bubble id and resource id, and the draft text. A MESSAGE_SENT reply clears the input in
	 * onActivityResult.
	 */
	private void composeMessage(String message) {
		Intent intent;

		// start an intent for the private compose window
		intent = new Intent(this, ComposeWindow.class);
		
		intent.putExtra("chat_type", 12);
		intent.putExtra("room_id", mRoomId);
		Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
		intent.putExtra("bubble_id", bubble.mID);
		intent.putExtra("bubble_resource_id", 
				String.valueOf(bubble.mResourceID));

		intent.putExtra("compose_message_text", message);

		startActivityForResult(intent, 
				ChatWindow.COMPOSE_MESSAGE);
		overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
	}
	
	/**
	 * Handles two request codes: a sent compose clears the draft, and a RESULT_OK from UserWindow
	 * forces the next poll to rebuild the list.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data); 
		
		if(requestCode == ChatWindow.COMPOSE_MESSAGE && 
				resultCode == ChatWindow.MESSAGE_SENT){
			mMessage.setText(null);
			
		}
		
		if(requestCode == USER_PROFILE && resultCode == RESULT_OK){
			need_refresh = true;
		}
	}
	
	/**
	 * Called from onResume()
	 */
	public void viewDidAppear(boolean inAnimated) {
		// Clears the busy flag so the reload started in onResume and the send button work again.
		mChatWindowThreadIsBusy = false;
	}
	
	/**
	 * Called from onPause()
	 */
	public void viewWillDisappear(boolean inAnimated) {
		// Cancels the pending reload so no poll fires while paused. Setting the busy flag also
		// blocks sends until viewDidAppear clears it.
		if (mChatTimer != null){
			mChatTimer.cancel();
			mChatTimer = null;
		}
		mChatWindowThreadIsBusy = true;
	}

	@Override
	public void listenToMessage(int inMessage, Object inSource, Object inObject) {

		XMLTag tag;
		String user;
		String name;
		String avatar;
		String text;
		String bubble;
		
		switch(inMessage){
			
			case MessageIDs.SERVERMSG_MESSAGE_FROM_USER_MSG:
				// make sure there is a chat area, if not then we can't display the message
				if(mGameInfo.mHasChatArea){
					tag = (XMLTag) inObject;
					user = tag.getAttribute("user");
					name = tag.getAttribute("name");
					avatar = tag.getAttribute("avatar");
					text = tag.getAttribute("text");
					bubble = tag.getAttribute("bubble");
					receivedTextFromUser(user, name, avatar, text, bubble );
				}
				break;
	
			case MessageIDs.SERVERMSG_USER_ENTERED_ROOM_MSG:
				// make sure there is a chat area, if not then we can't display the message
				if(mGameInfo.mHasChatArea){
					tag = (XMLTag) inObject;
					user = tag.getAttribute("name");
					text = "\"%@\" entered the room.".replace("%@", user);
					receivedTextFromUser(null, null, null, text, null);
				}
				break;
				
			case MessageIDs.SERVERMSG_USER_EXITED_ROOM_MSG:
				// make sure there is a chat area, if not then we can't display the message
				if(mGameInfo.mHasChatArea){
					tag = (XMLTag) inObject;
					user = tag.getAttribute("name");
					text = "\"%@\" left the room.".replace("%@", user);
					receivedTextFromUser(null, null, null, text, null);
				}
				break;
		}
		
	}
	
	/**
	 * Does nothing while a reload is running or the window is paused. Blank or whitespace-only
	 * text is not sent, but focus still returns to the field.
	 */
	private void doSendAction() {
		if(!mChatWindowThreadIsBusy) {
			
			String text = mMessage.getText().toString().trim();
			if(!text.equals("")) {
				// Clears the field and captures the bubble id on the UI thread, so the background
				// send only reads already-set values.
				mMessage.setText(null);
				ApplicationClass.getInstance();
				Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
				mBubbleId = bubble.mID;
				
				hideKeyboard();
				SendMessageThread sendMessageThread = new SendMessageThread();
				sendMessageThread.execute(text);
			}
			mMessage.requestFocus();
		}
	}
	
    /**
     * Called from onResume and from ReloadTimer on the timer's thread. The three checks stop
     * overlapping reloads and reloads while paused or hidden.
     */
    private void doReloadAction() {
        if (!mOnPause && !mChatWindowThreadIsBusy && !(mHidden)) {
        	BuildAdapterThread buildAdapterThread = new BuildAdapterThread();
        	buildAdapterThread.execute(mRoomId);
    	}
    }
    
    /**
	 *  Sends a message to chat to server
	 * @return the status of transmission between phone and server
	 */
	private String sendChatMessage(String text) {
		
		String status = "error";
		
        String parentId = "-2";
        if (mChatType == 12)
        	parentId = "-1";
        
        RequestFactoryAndroid request = new RequestFactoryAndroid(mRoomId);
        String attachment ="";
        XMLTag inTag = request.sendMessageRequest(parentId, text, 
    			mBubbleId, attachment, mRecipientList);
	    if (inTag != null)
	    		status = "ok";
	    
	    return status;
	 }
	
	/**
	 * Scrolls the list to its last row. When a user id is given, it first builds a User whose
	 * bubble sits on the left unless the id is the subscriber's.
	 */
	public void receivedTextFromUser(String inUserID, String inName, String inAvatar, String inText, String inBubbleID){
		
		User user;
		
		user = null;
		
		if (inUserID != null){
			ApplicationClass.getInstance();
			user = new User(inUserID,inName,inAvatar,false,true);
			user.mBubbleOnLeft  = !ApplicationClass.mSubscriber.isUserID(inUserID);
		}
		mList.setSelection(mAdapter.getCount() - 1);

	}
	
	/**
	 * Reuses an existing adapter or makes one, and wires the list's context menu, display options
	 * and the Enter-to-send key listener. BuildAdapterThread calls it before showAdapter on every
	 * "ok" result.
	 */
	private void setupChatList(){
		 if (mAdapter == null) {
			 mAdapter = new ChatAdapter(this);
	     }
		 
		 mList = (ListView) findViewById(R.id.list_portrait);
    	 mList.setAdapter(mAdapter);
    	 mList.setOnCreateContextMenuListener(mCreateContextMenuListener);
    	 // A cache hint of 0 is transparent, so the window background shows through the list while
    	 // it scrolls.
    	 mList.setCacheColorHint(0);
    	 mList.setSmoothScrollbarEnabled(false);
    	 mList.setDivider(null);
    	 mList.setVerticalScrollBarEnabled(false);
    	 mList.setSelection(mAdapter.getCount() - 1);
    	 mList.setScrollingCacheEnabled(true);
    	 

    	 // Only the key-down of Enter sends and is consumed; every other key, including Enter's
    	 // key-up, goes on to the field.
    	 mMessage.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isHandled = false;
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
				    (keyCode == KeyEvent.KEYCODE_ENTER)) {
				   
					// Perform action on key press
					doSendAction();
				  isHandled = true;
				}
				return isHandled;
			}
			});

    	 mMessage.requestFocus();
    	 
    	 Button button = (Button) findViewById(R.id.send_button);
    	 button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doSendAction();
			}
			});
	}
    
    /**
     * Runs on BuildAdapterThread's background thread. It returns "error" when there is no response
     * or the reply has no chat or messages tag, "ok" after rebuilding the lists, and "done" when
     * the newest message id has not changed.
     */
    private String buildAdapter(String curItemID){
    	
    	String status = "error";
		RequestFactoryAndroid request = new RequestFactoryAndroid(curItemID);
		XMLTag inTag = request.sendGetChatRequest(-1, 0, false);
        if (inTag != null) {
        	
        	XMLTag usersTag;
			ArrayList<XMLTag> userList;
			
			Hashtable<String,User> tableUsers;
			Hashtable<String,PhotoAttachment> tableAttachments;

			// Users and attachments are parsed into tables keyed by id so each message tag can
			// look up its sender and photo.
			XMLTag chatTag = inTag.findFirstTagByName("chat", false);
			
			tableUsers = null;
						
			if(chatTag != null){
				tableUsers = new Hashtable<String,User>();
			
				usersTag = chatTag.findFirstTagByName("users", false);	
				
				userList = usersTag.getTagsByName("user", false);
				User user;
				
				for(int i = 0; i < userList.size(); i++){
					
					user = new User(userList.get(i));
					
					tableUsers.put(user.mID, user);
				}
			}
			
			//Handle Attachments
			XMLTag attachmentsTag;
			ArrayList<XMLTag> attachmentList;
			
			tableAttachments = new Hashtable<String,PhotoAttachment>();
			
			// Without a chat tag the attachment table stays empty.
			attachmentsTag = chatTag == null ? null : chatTag.findFirstTagByName("attachments", false);
			if(attachmentsTag != null){
				
				attachmentList = attachmentsTag.getTagsByName("attachment", false);
				PhotoAttachment photoAttachment;
				String attachmentId;
				String photoUrl;
				
				for(int i = 0; i < attachmentList.size(); i++){
					
					attachmentId = attachmentList.get(i).getAttribute("id");
					photoUrl = attachmentList.get(i).getAttribute("image");
					
					photoAttachment = new PhotoAttachment();
					photoAttachment.setAttachmentId(attachmentId);
					photoAttachment.setPhotoUrl(photoUrl);
					
					tableAttachments.put(attachmentId, photoAttachment);
				}
			}
			
			//
			//Handle Messages
			//
			
			XMLTag messagesTag;
			ArrayList<XMLTag> itemNames;
			
			messagesTag = null;
			if(chatTag != null)
				// got a valid chat object, so get the messages
				messagesTag = chatTag.findFirstTagByName("messages", false);
			
			if(chatTag != null && messagesTag != null){
			
				itemNames = messagesTag.getTagsByName("message", false);
				
				Message message;				
				// The newest message is the last message tag. Only its id is compared to decide
				// whether anything changed. A chat with no messages yet counts as id "".
				message = itemNames.isEmpty() ? null : new Message(itemNames.get(itemNames.size() - 1),null,null, null);
				mChatRequestRecentMessageId = message == null ? "" : message.mID;
				// Rebuilds only when the newest id changed or a refresh was forced. For example,
				// last seen "-1" and newest "57" rebuilds and stores "57"; a later reply whose
				// newest is still "57" goes to the else branch.
				if(!mChatRequestLastMessageId.equals(mChatRequestRecentMessageId) || need_refresh ){
					
					need_refresh = false;
					
					mChatRequestLastMessageId = mChatRequestRecentMessageId;
					mChatRequestTotal++;
					
						
					Message curMessage = null;
					
					int i;
					
					String serverUrl = Utils.getString("imageserver");
					
					// All five per-message lists are recreated here, so the loop below starts at 0
					// and each list ends with exactly one entry per message tag.
					mImages = new ArrayList<String>();
					mBitmapAdapterList = new ArrayList<Bitmap>();
					mThreadBusyList = new ArrayList<Boolean>();
					mAttachmentBitmapAdapterList = new ArrayList<Bitmap>();
					mAttachmentThreadBusyList = new ArrayList<Boolean>();
					
					for (i = mImages.size(); i < itemNames.size(); i++) {
						mImages.add(serverUrl + itemNames.get(i).
								getAttribute("image"));
						mBitmapAdapterList.add(null);
						mThreadBusyList.add(false);
						mAttachmentBitmapAdapterList.add(null);
						mAttachmentThreadBusyList.add(false);
					}
					
					
					String userID;
					User user;
					String attachmentID;
					Attachment attachment;
					String photoImage;
					String bubbleID;
					BubbleModel bubbleModel;
					
					mAdapterList = new ArrayList<Message>();
					
					for(i = 0; i < itemNames.size(); i++){
								
						userID = itemNames.get(i).getAttribute("user");
						user = null;								
						if(tableUsers != null && tableUsers.size() > 0)
							user = tableUsers.get(userID);
						
						//
						// Find the attachment id to get ephemeral photo url
						//
						attachmentID = itemNames.get(i).getAttribute("attachment");
						attachment = null;								
						photoImage = null;
						// A positive attachment id reads that attachment's photo URL from the
						// attachment table.
						if(attachmentID != null && 
								Integer.valueOf(attachmentID) > 0)
							photoImage = tableAttachments.get(attachmentID).getPhotoUrl();									
						
						//
						// Find the bubble id and setup the message with a model of this bubble
						//
						bubbleID = itemNames.get(i).getAttribute("bubble");
						bubbleModel = null;
						
						// A loaded manifest turns the message's bubble attribute into a model;
						// without one the model stays null and getView falls back to the default
						// bubble.
						BubbleManifest bubbleManifest = ApplicationClass.getInstance().mBubbleManifest;
						if(bubbleManifest != null)
							bubbleModel = bubbleManifest.getModelByID(bubbleID);								
						
						attachment = null;
						if(attachmentID != null)
							attachment = tableAttachments.get(attachmentID);
						
						// Messages whose sender is missing from the users table get no row.
						if(user != null){
							curMessage = new Message(itemNames.get(i),user, 
									bubbleModel , attachment);
							
							mAdapterList.add(curMessage);								
						}
					}
					
					status = "ok";
				}
				else {
					// An unchanged reply schedules its own next poll here, because onPostExecute
					// only reschedules after "ok".
					mChatTimer = new Timer();
					mChatTimer.schedule(new ReloadTimer(), mPollingFrequency);
					
					status = "done";
				}
			}
			
			 
		}
        
        return status;
    	
    }
	
	/**
	 * A new adapter is created on every successful build so the list rebinds to the freshly built
	 * mAdapterList; it then jumps to the newest row.
	 */
	public void showAdapter() {
		
		mAdapter = new ChatAdapter(this);
		
		mList = (ListView) findViewById(R.id.list_portrait);
    	mList.setAdapter(mAdapter);
    	mList.setSelection(mAdapter.getCount() - 1);
		
	}
    
    /**
	 * 
	 * Chat list adapter class for the private chat window
	 *
	 */
	class ChatAdapter extends BaseAdapter implements ListAdapter {
		
		private static final String TAG = "ChatAdapter";
		
		private LayoutInflater mInflater;
		private SpannableEmoticonText mSpannableText;
		
		public ChatAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			
			// Sets up the emoticon text singleton with the most recent window's context before
			// taking its instance.
			SpannableEmoticonText.init(PrivateChatWindow.mContext);
			
			mSpannableText = SpannableEmoticonText.getInstance();
		}

		/**
		 * getView() is called for each row of the ListView when 
		 * being shown on device
		 */
		public View getView (int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder = null;
			
			// try to catch any null pointers
			try {
				Message message;
				User user;
				
				message = mAdapterList.get(position);
				user = message.mUser;

				if (user != null) {
					
					int itemLayout;
					
					boolean thisUser = false;
					if(user.mName.equals(ApplicationClass.mSubscriber.mUserName))
						thisUser = true;
					
					if (thisUser){					
						itemLayout = R.layout.private_chat_item_right;
					}
					else {
						itemLayout = R.layout.private_chat_item;
					}
			    	 
					convertView = mInflater.inflate(itemLayout, null);
					
					holder = new ViewHolder();
					
					convertView.setTag(holder);
										
					// look up the views of this row
					holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
					holder.avatar.setOnClickListener(new OnAvatarClickListener(position, convertView));
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.text = (TextView) convertView.findViewById(R.id.text);
					holder.date = (TextView) convertView.findViewById(R.id.date);
					holder.bubble = (FrameLayout) convertView.findViewById(R.id.bubble);
					holder.photoAttachment = (ImageView) convertView.findViewById(R.id.image);
					holder.photoAttachment.setOnClickListener(new OnPhotoClickListener(position));
					
					
					String name;
					
					if(thisUser){
						if(mChatType != 12 && mChatType != 13){
							name = ApplicationClass.mSubscriber.mUserName;
							holder.name.setText(name);
						}
						else if(user.mName.equals(ApplicationClass.mSubscriber.mUserName)){
							name = ApplicationClass.mSubscriber.mUserName;					
							holder.name.setText(name);
						}
					}
					else {
						name = user.mName;					
						holder.name.setText(name);
					}

					// A position past the avatar list is clamped to its last index before the
					// checks below.
					if (position >= mBitmapAdapterList.size()) {
						position = mBitmapAdapterList.size() - 1;
						new GetBitmapThread();
						String[] params = { String.valueOf(0), ApplicationClass.mSubscriber.mAvatarURL, "avatar" };
					}
					else if (mBitmapAdapterList.get(position) == null &&	
						position < mThreadBusyList.size() &&
						!mThreadBusyList.get(position)) {
												
						updateThreadList(position, true);  	        
						
						String url = user.mImageURL;
						if(thisUser)
							url = ApplicationClass.mSubscriber.mAvatarURL;
						
						GetBitmapThread  getBitmapThread = new GetBitmapThread();
						String[] params = { String.valueOf(position), url, "avatar" };
						getBitmapThread.execute(params);
						
					}
					else if (!user.mBlocked) {
						holder.avatar.setImageBitmap(mBitmapAdapterList.get(position));
					}
					else{
						holder.avatar.setImageResource(R.drawable.silhouetteblocked);
					}
					
					// The photo view starts hidden. It is shown, capped at 150 by 150, only for
					// unblocked senders whose message has an image.
					holder.photoAttachment.setVisibility(View.GONE);
					
					if (!user.mBlocked && message.mImage != null) {
						
						holder.photoAttachment.setVisibility(View.VISIBLE);
						holder.photoAttachment.setAdjustViewBounds(true);
						holder.photoAttachment.setMaxHeight(150);
						holder.photoAttachment.setMaxWidth(150);
						
						// Uses the same lazy download as avatars, through the attachment bitmap
						// and busy lists.
						if (mAttachmentBitmapAdapterList.get(position) == null &&
							!mAttachmentThreadBusyList.get(position)) {
							
							updateAttachmentThreadList(position, true);
							GetBitmapThread task = new GetBitmapThread();
							String[] params = { String.valueOf(position), message.mImage, "attachment" };
							task.execute(params);
							
						}
						else {
							holder.photoAttachment.setImageBitmap(mAttachmentBitmapAdapterList.get(position));
						}
						
					}
					
					// assume we will use the default bubble
					Drawable bubbleDrawable;
					bubbleDrawable = null;
					// if the message has a bubble model, use its drawable instead of the default bubble
					if(message.mBubbleModel != null){

						String mBubbleImage = "bubble_" + 
									message.mBubbleModel.mResourceID;
						
						bubbleDrawable = getDrawableFromFolder(mBubbleImage);
						if(thisUser)
							mBubbleImage = mBubbleImage + "_r";
						bubbleDrawable = getDrawableFromFolder(mBubbleImage);
					}
					
					if(bubbleDrawable == null) {
						bubbleDrawable = getResources().
								getDrawable(R.drawable.bubble_61);
					}
						
					// A blocked sender's row has no bubble background, shows "[blocked]" and hides
					// the date.
					if (!user.mBlocked)
						holder.bubble.setBackgroundDrawable(bubbleDrawable);
					else
						holder.bubble.setBackgroundDrawable(null);
					
					if (!user.mBlocked) {
						
						holder.text.setText(mSpannableText.addSmileySpans(message.mText));
						holder.date.setText(message.mDate);
						
						if(message.mBubbleModel != null){
							// The bubble model's color string colors both the text and the date.
							holder.text.setTextColor(Color.parseColor(message.mBubbleModel.mFontColor));
							holder.date.setTextColor(Color.parseColor(message.mBubbleModel.mFontColor));
						}
					}
					else {
						holder.text.setText("[blocked]");
						holder.date.setVisibility(View.GONE);
					}
				}
				v = convertView;
			} catch (IndexOutOfBoundsException e) { 
			} catch (Exception e) {
			}
			
			return v;

		}
		
		/**
		 * Returns a drawable resource by its name, or null if there is none
		 * @param inName the name of the drawable resource
		 */
		private Drawable getDrawableFromFolder(String inName){
			String DRAWABLE = "drawable";
			String TINGSOFTWARE = "com.mivanex.funchat.android";
			Drawable drawable = null;
			
			Context appInstance  = ApplicationClass.getInstance().getApplicationContext();
			Resources derellaResources = appInstance.getResources();
			
			int mBubbleIdentifier = derellaResources.getIdentifier(inName,
					   DRAWABLE, TINGSOFTWARE);
			
			if(mBubbleIdentifier > 0){
				drawable = getResources().
							getDrawable(mBubbleIdentifier);
			}
			
			return drawable;
		}
		
		public int getCount() {
			// return the size of the internal mAdapterList ArrayList 
			return mAdapterList.size();
		}

		/**
		 * Returns the avatar bitmap at the position, not the message.
		 */
		public Object getItem(int position) {
			// return the Bitmap object at the given position
			return mBitmapAdapterList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * These setters are synchronized on the adapter because GetBitmapThread calls them from
		 * its background thread.
		 */
		private synchronized void updateThreadList(int position, boolean status) {
			mThreadBusyList.set(position, status);
		}
		
		private synchronized void updateAttachmentThreadList(int position, boolean status) {
			mAttachmentThreadBusyList.set(position, status);
		}
		
		private synchronized void updateBitmapValue(int position, Bitmap bitmap) {
			mBitmapAdapterList.set(position, bitmap);
		}
		
		private synchronized void updateAttachmentBitmapValue(int position, Bitmap bitmap) {
			mAttachmentBitmapAdapterList.set(position, bitmap);
		}
		
		/**
		 * Downloads  and caches Bitmap from a 
		 * url from a background thread
		 */
		private class GetBitmapThread extends AsyncTask<String, Integer, String> {
			
			private static final String TAG = "GetBitmapThread";
			
			protected String doInBackground(String... params) {
				
				int position = Integer.parseInt(params[0]);
				String url = params[1];
				String type = params[2];
				
				String retval = "error";
				
				BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
				Bitmap bitmap = bitMapFromUrl.getBitmap();
				
				if(bitmap != null) {
					retval = String.valueOf(position);

					if(type.equals("avatar"))
						updateBitmapValue(position, bitmap);
					else if (type.equals("attachment"))
						updateAttachmentBitmapValue(position, bitmap);

				}
				
				if(type.equals("avatar"))
					updateThreadList(position, false);
				else if(type.equals("attachment"))
					updateAttachmentThreadList(position, false);
				
				return retval;
				
			}
			protected void onPostExecute(String result) {
				
				if(!result.equals("error"))
					updateList(result);
				
			}
		}
		
		/**
		 * Holds one row's child views; getView sets it as the row's tag.
		 */
		public class ViewHolder {
	    	ImageView avatar;
	    	TextView name;
	    	TextView text;
	    	TextView date;
	    	FrameLayout bubble;
	    	ImageView photoAttachment;
	    }
		
		/**
		 * Keeps the row position and row view it was created with. Clicking your own avatar opens
		 * UserWindow for a result. Clicking another user's avatar opens the quick action popup
		 * only when that user's bubble is on the left; otherwise nothing happens.
		 */
		private class OnAvatarClickListener implements View.OnClickListener {
		
			private int mPosition;
			private View mParentView;
			
			OnAvatarClickListener(int position, View parentView) {
				mPosition = position;
				mParentView = parentView;
			}
			
			public void onClick(View avatarView) {
				
				Message message;
				User user;
			
				message = mAdapterList.get(mPosition);						
				user = message.mUser;
				
				//
				// If the avatar selected is the users avatar, display a profile for the user
				//
				if(ApplicationClass.mSubscriber.mUserID.equals(user.mID)){												
					// hide the keyboard
					hideKeyboard();
					
					// Puts the clicked user into the shared application state before opening the
					// profile; the quick-action profile button relies on the same assignment.
					ApplicationClass.getInstance().mUser = user;
				
					Intent userIntent = new Intent(mContext,	UserWindow.class);
					startActivityForResult(userIntent,USER_PROFILE);
				}
				else if(user.mBubbleOnLeft) {

					//hide the keyboard
					hideKeyboard();
					
					ApplicationClass.getInstance().mUser = user;
					
					showProfileQuickAction(user);
				}
				
			}
			
			/**
			 * Displays the Quick Action Dialog
			 * @param inUser the user profile to be displayed
			 */
			private void showProfileQuickAction(final User inUser){
				
				final User user;
				Drawable drawable;
				
				user = inUser;
				
				ActionItem messageAction = new ActionItem();
				drawable = getResources().getDrawable(R.drawable.message);
				messageAction.setIcon(drawable);
				
				ActionItem giftAction = new ActionItem();
				drawable = getResources().getDrawable(R.drawable.gift);
				giftAction.setIcon(drawable);
				
				ActionItem prankAction = new ActionItem();
				drawable = getResources().getDrawable(R.drawable.prank);
				prankAction.setIcon(drawable);
				
				ActionItem profileAction = new ActionItem();
				drawable = getResources().getDrawable(R.drawable.profile);
				profileAction.setIcon(drawable);
				
				final QuickAction mQuickAction 	= new QuickAction(mParentView);
				
				messageAction.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mQuickAction.dismiss();
						composeMessage("@" + user.mName + ": ");
					}
				});
				
				giftAction.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mQuickAction.dismiss();
						ApplicationClass.getInstance().setSelectedUser(user);
						Intent intent = new Intent(mContext, StoreWindow.class);
						intent.putExtra("full_screen", true);
						intent.putExtra("pass_user", true);
						mContext.startActivity(intent);
					}
				});
				
				prankAction.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						mQuickAction.dismiss();
						
						Store store;
						ProductList products;
						
						store = ApplicationClass.getInstance().mStore;
						products = store.getPranks();
						ApplicationClass.setCurrentProductList(products);
						
						ApplicationClass.getInstance().setSelectedUser(user);
						
						boolean productsHaveInventory = products.isProductInventory();
						
						Intent intent;
						
						if(productsHaveInventory == false) {
							
							intent = new Intent(mContext, ProductListWindow.class);
							intent.putExtra("full_screen", true);
							intent.putExtra("pass_user", true);
							intent.putExtra("inventory_title", products.mName);
							
							mContext.startActivity(intent);
						}
						else {	
							
							intent = new Intent(mContext, ProductInventoryWindow.class);
							intent.putExtra("full_screen", true);
							intent.putExtra("pass_user", true);
							intent.putExtra("inventory_title", products.mName);
							
							mContext.startActivity(intent);
						}
					}
				});
				
				profileAction.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mQuickAction.dismiss();
						Intent userIntent = new Intent(mContext,	UserWindow.class);
						startActivityForResult(userIntent,USER_PROFILE);
					}
				});
				
				mQuickAction.addActionItem(messageAction);
				
				if(!user.mBlocked){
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
		 * Opens PhotoWindow with the clicked message's id and image URL.
		 */
		private class OnPhotoClickListener implements View.OnClickListener {
			
			private int mPosition;
			
			OnPhotoClickListener(int position) {
				mPosition = position;
				
			}
			
			public void onClick(View view) {
				
				Message message;
				message = mAdapterList.get(mPosition);
				
				Intent intent = new Intent(mContext, PhotoWindow.class);
				intent.putExtra("EXTRA_PHOTO_ID", message.mID);
				intent.putExtra("EXTRA_PHOTO_URL", message.mImage);
				
				startActivity(intent);
				
			}
			
		}
		
	}
	
	/**
	 * Needs mMessage's window token, so it does nothing before viewDidLoad has bound the field;
	 * errors from the input service are ignored.
	 */
	private void hideKeyboard(){
		try{
			InputMethodManager imm = 
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null && mMessage != null){
			imm.hideSoftInputFromWindow( mMessage.getWindowToken(), 
					0 );
			}
		}
		catch(Exception e){
			
		}
	}
	
	private void hideProgress() {
		 ProgressBar bar = (ProgressBar) this.findViewById(R.id.progress_bar);
   	     bar.setVisibility(View.GONE);
	}
	
	/**
	 * onPreExecute sets the busy flag on the UI thread before the download starts, blocking sends
	 * and further reloads; onPostExecute clears it for every result.
	 */
	private class BuildAdapterThread extends AsyncTask<String, Integer, String> {
		
		private static final String TAG = "BuildAdapterThread";
		
		protected void onPreExecute(){
			mChatWindowThreadIsBusy = true;
		}
		
		protected String doInBackground(String... params){
			String retval = "error";
			String curItemID ="";
			
			curItemID = params[0];
			
			// When paused or no longer in front, it returns "error" without loading.
			if(!mOnPause && MainActivityGroup.mPrivateChatInForeground == true){
				retval = buildAdapter(curItemID);
			}
			
			return retval;
		}
		
		/**
		 * "error" closes the window with a connection alert. "ok" plays the sound (except on the
		 * first build), rebinds the list and schedules the next poll if still active. "done" only
		 * hides the progress bar, because buildAdapter already scheduled the next poll.
		 */
		protected void onPostExecute(String result) {
			hideProgress();
			
			if (result.equals("error")){
				PrivateChatWindow.this.finish();
				Utils.alert(mContext, "Check your device's connection.");
				
			}
			else if (result.equals("ok")) {
				
				if (!mFirstChatListRefresh){
					playSound(NEW_CHAT_MESSAGE);
				}
				
				mFirstChatListRefresh = false;
				
				setupChatList();
				showAdapter();
				if(!mOnPause){
					mChatTimer = new Timer();
					mChatTimer.schedule(new ReloadTimer(), mPollingFrequency);
					
					if (mIsPrivate==true) {
					}
				}
			}
			
			mChatWindowThreadIsBusy = false;
		}	
	}
	
	/**
	 * Plays mNewMessageSound from its start when sounds are enabled; a sound already playing is
	 * left alone instead of restarting.
	 */
	private void playSound(int soundResourceId){
		if( PLAY_SOUNDS){
			if(!mNewMessageSound.isPlaying()){
				mNewMessageSound.seekTo(0);
		    	mNewMessageSound.start();
			}
		  }
	}
	
	/**
	 * Applies the private or public expletive-filter setting according to mIsPrivate. If the
	 * filter throws an IOException, the unfiltered text is sent. Any result other than "ok" closes
	 * the window with a connection alert.
	 */
	private class SendMessageThread extends AsyncTask<String, Integer, String> {

		private static final String TAG = "SendMessageThread";
		
		protected String doInBackground(String... params) {
			String retval = "error" ;
			String filterString;
			String originalText;
			boolean reportAbuse;
			
			originalText = params[0];
			
			if(mIsPrivate)
				reportAbuse = Utils.getBoolean("expletive-filter-private");
			else
				reportAbuse = Utils.getBoolean("expletive-filter-public");
			
			filterString = originalText;
			try{
				ExpletiveFilter expletiveFilter = new ExpletiveFilter();
				
				if(reportAbuse)
					filterString = expletiveFilter.filter(originalText);
			}
			catch(IOException ex){
				
			}
			
			retval = sendChatMessage(filterString);
			
			return retval;
		}
		protected void onPostExecute(String result) {
			if (!result.equals("ok"))  {
				PrivateChatWindow.this.finish();
				Utils.alert(mContext, "Check your device's connection.");
			}
		}
	}
	
	/**
	 * Reloads the chat list when the timer fires.
	 */
	class ReloadTimer extends TimerTask {
		public void run() {
			doReloadAction();
		}
	}
	
	/**
	 * Static so GetBitmapThread can redraw the current adapter after a download; the position
	 * argument is not used.
	 */
	public static void updateList(String position) {
		
		mAdapter.notifyDataSetChanged();

	}
	
	/**
	 * Long-clicking on a item in the private chat list opens a context menu
	 * with the "Report abuse" option enabled.
	 */
	private View.OnCreateContextMenuListener mCreateContextMenuListener =
		new View.OnCreateContextMenuListener() {
		// Remembers the long-pressed message for reportAbuse. Rows from the subscriber get no
		// item. Types 12 and 13 compare the sender's name with the subscriber's real name; other
		// types compare it with the user name.
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			Message message = mAdapterList.get(info.position);
			mSelectedMessage = message;
			User user = message.mUser;
			
			boolean thisUser = false;
			if(mChatType != 12 && mChatType != 13){
				if(user.mName.equals(ApplicationClass.mSubscriber.mUserName))
					thisUser = true;
			}
			else {
				if(user.mName.equals(ApplicationClass.mSubscriber.mRealName))
					thisUser = true;
			}
			
			if(!thisUser) {
				menu.setHeaderTitle(user.mName);
				menu.add(0, LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE, 
						1, "Report abuse");
			}
		}
	};
	
	/**
	 *  Handle selected context menu items.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean match = false;
	
		switch (item.getItemId()) {		
		case LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE:
			promptReportAbuse();
			match = true;
			break;
		default:
			match = super.onContextItemSelected(item);
			break;
		}
		
		return match;
	}
	
	/**
	 * Displays the report abuse dialog.
	 */
	private void promptReportAbuse() {
		
		AlertDialog.Builder alertDialogBuilder = 
			new AlertDialog.Builder(this);
 
		// set dialog message
		alertDialogBuilder
			.setIcon(R.drawable.icon)
			.setTitle("Report Abuse")
			.setMessage("You may report messages that contain inappropriate content (content which violates the Terms and Conditions for using this service). Note that abuse of this reporting system will not be tolerated.")
			.setPositiveButton("Report", 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					reportAbuse();
				}
			  })
			.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
	}
	
	/**
	 * Sends report abuse request to the server.
	 */
	private void reportAbuse() {
		// Reports the message picked in the context menu, even if a poll has rebuilt the list since.
		// A null response counts as failure.
		Message msg = mSelectedMessage;
		RequestFactoryAndroid request = new RequestFactoryAndroid("");
		XMLTag inTag = request.sendReportMessageRequest(
				msg.mUser.mID, mRoomId, msg.mID, msg.mText, msg.mImage);

		if (inTag == null) {
			// error with the request, notify user
			Toast.makeText(this, "Error reporting abuse", 
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Abuse reported", 
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Static, so it starts AchievementNotification through the latest window's context. The extra
	 * key is the package name plus ".extra_serialized_award", so package "a.b" gives
	 * "a.b.extra_serialized_award".
	 */
	public static void achievementNotification(String packageName, Award award) {
		Intent intent = new Intent(mContext, AchievementNotification.class);
		intent.putExtra(packageName + "." + "extra_serialized_award", award);
		mContext.startActivity(intent);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig); //don't forget to call the super method
	}
	
	/**
	 * Set in onCreate from the "max-game-messages" configuration value.
	 */
	private int mMaxMessages;
	
}
