/*
 * Runs the chat room shown alongside a game, from which the user can start a game or challenge
 * another user. After viewDidLoad starts a PresenceEngine for mRoomId, server events arrive
 * through the two listenToMessage overloads. Chat and room text go through receivedTextFromUser
 * into mAdapterList, which ChatListAdapter renders while GetBitmapThread tasks fill in avatars and
 * attachments. Outgoing text leaves through SendMessageThread or the compose window result.
 * Starting a game, whether from FindRoomThread or an accepted challenge, stores the room in
 * ApplicationClass.mGameInfo, stops the engine and opens GameWindowP2W; onResume restarts the
 * engine when mGameStarted is set. The static mContext lets the static helpers and nested classes
 * reach the current instance.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.game.GameChallenge;
import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.game.GameTier;
import com.mivanex.funchat.android.messages.Message;
import com.mivanex.funchat.android.messages.SpannableEmoticonText;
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

public class ChatWindowP2W extends Activity implements MessageListener 
{
	public static final String COMPOSE_MESSAGE_TEXT = "compose_message_text";
	public static final String CHAT_TYPE = "chat_type";
	public static final String ROOM_ID = "room_id";
	public static final String BUBBLE_ID = "bubble_id";
	public static final String BUBBLE_RESOURCE_ID = "bubble_resource_id";
	public static final String EXTRA_IMAGE_URL = "extra_image_url";
	public static final String EXTRA_IMAGE_HD_URL = "extra_image_hd_url";
	
	public static final String EXTRA_MESSAGE_TEXT = "extra_message_text";
	public static final String EXTRA_BUBBLE_ID = "extra_bubble_id";
	
	public static final int COMPOSE_MESSAGE = 101;
	public static final int MESSAGE_SENT = 102;
	public static final int COMPOSE_MESSAGE_PUBLIC_CHAT = 103;
	public static final int GAME_CHAT = 201;
	
	public static final String BLOCKED_MESSAGE = "[blocked]";
	
	/**
	 * Read from app configuration once, when the class loads; checkAdapterSize trims the oldest
	 * rows against it.
	 */
	private static final int MAX_MESSAGES = Utils.getInteger("max-public-messages");
	
	private static final int LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE = 0;
	
	/**
	 * Fields from here hold both screen state and connection state; several are written from
	 * AsyncTask background threads as well as the UI thread.
	 */
	private CharSequence 	mChatWindowHeader;
	private boolean 		mIsPrivate;
	private String 			mRoomId;
	public final Handler 	handler = new Handler();
	/**
	 * Set when the context menu opens and read later by reportAbuse, so the report still names the
	 * pressed message if rows shift while the dialog is up.
	 */
	private Message 		mSelectedMessage;
	/**
	 * When true, onPause opens a feedback dialog and LoadingTimer finishes the activity.
	 */
	private boolean 		mWaitingToLoad;
	private boolean 		mDisconnected;
	/**
	 * Set on entering a game so that the first room message without a user, after the activity
	 * comes back, is dropped instead of listed.
	 */
	private boolean 		mResumeChatMessages;
	protected static final String TAG = "ChatWindowP2W";
	private ListView 		mList;
	/**
	 * Static, so it keeps its value across instances; set while another screen opened from here is
	 * in front, and cleared in onResume. onBackPressed uses it to decide whether to stop the
	 * presence engine.
	 */
	private static boolean mComposingMessage;
	/**
	 * Set in onCreate to the newest instance; makeOkAlert, achievementNotification and the nested
	 * listeners start dialogs and activities through it.
	 */
	public static ChatWindowP2W mContext;
	public ChatListAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	/**
	 * Stays null until the first message arrives; getView, the click listeners and the context
	 * menu index into it.
	 */
	private ArrayList<Message> mAdapterList;
	/**
	 * Handed to the runnable posted in receivedTextFromUser; the runnable adds whatever this field
	 * holds when it runs.
	 */
	private Message mListMessage;
	private boolean mPlayOptionsVisible;
	private LinearLayout mPlayButtonsLayout;
	private FrameLayout mPlayOptionsBackgroundLayout;
	private FrameLayout mPlayOptionsLayout;
	private Button mSendButton;
	private EditText mMessage;
	/**
	 * True after viewWillDisappear or a socket disconnect, false again after viewDidAppear;
	 * doSendAction does nothing while it is true.
	 */
	private boolean	mChatWindowThreadIsBusy;
	/**
	 * Filled by doSendAction before SendMessageThread starts, because sendChatMessage reads it
	 * from the background thread.
	 */
	private String	mBubbleId;
	private GameInfo mGameInfo;
	/**
	 * True from the moment a game room is entered until the next onResume; it decides whether
	 * onResume restarts the engine and whether a disconnect closes this screen.
	 */
	private boolean			mGameStarted;
	private PresenceEngine mPresenceEngine;
	/**
	 * Only one countdown is kept; viewWillDisappear cancels it and clears the field.
	 */
	private Timer			mLoadingTimer;
	/**
	 * Stored by challengeGameAtTier so that challengeWasRefused can name the user in its alert.
	 */
	private User			mChallengedUser;
	/**
	 * Loaded from shared preferences in onCreate, defaulting to true; playSound checks it.
	 */
	protected static boolean PLAY_SOUNDS;
	protected static final int NEW_CHAT_MESSAGE						= R.raw.newmsg;
	/**
	 * Static, so the previous instance's player is released in onCreate before a new one is
	 * created.
	 */
	private static MediaPlayer mNewMessageSound;
	/**
	 * True while the list should follow new rows to the bottom; the scroll listener updates it and
	 * sending a message sets it again.
	 */
	private boolean mScrollTheList = true;
	
	/**
	 * Multiplied by 1000 in viewDidLoad, giving a 30000 ms delay for LoadingTimer.
	 */
	private int WAIT_FOR_GAME_LOADING_SECS = 30;		// 30 seconds
	/**
	 * The tier chosen last, kept for FindRoomThread, which needs its ID for the request and its
	 * cost once a room is found.
	 */
	private GameTier mSavedTier;
    private static final int USER_PROFILE 			= 50;
    /**
     * Builds the long-press menu for chat rows. Room rows have no user and the subscriber's own
     * rows match by name, so only other users' messages get the single Report abuse item.
     */
    private View.OnCreateContextMenuListener mCreateContextMenuListener = new View.OnCreateContextMenuListener() 
	{
	    @Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	    {
	    	// For example, with one header view the first message is at list position 1 and maps
	    	// to index 0.
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    	// The list's header row comes first, so list positions are one ahead of mAdapterList.
	    	Message message = mAdapterList.get(info.position - mList.getHeaderViewsCount());
	    	mSelectedMessage = message;
	    	
	    	User user = message.mUser;
	    	
	    	if(user != null)
	    	{
	    		//Don't show context menu if this user is us
	    		boolean thisUser = (user.mName.equals(ApplicationClass.mSubscriber.mUserName)) ? true : false;
	    		
	    		if(!thisUser)
	    		{
			    	menu.setHeaderTitle(user.mName);
			        menu.add(Menu.NONE, LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE, Menu.FIRST, "Report abuse");
	    		}
	    		
	    	}
	    	
	    }
	};

    @Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
		super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The thread policy is relaxed on API 11 and above so that work done on the main thread,
		// such as the request in reportAbuse, is not flagged by StrictMode.
		super.onCreate(savedInstanceState);

		if(Utils.getSdkVersion() >= 11)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		this.setContentView(R.layout.chat_window_p2w);

		// Set before viewDidLoad, because the adapter and dialogs built later use mContext.
		mContext = this;

		//Keep the soft keyboard hidden
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// This screen needs a logged-in subscriber and a named inbox item; without them it closes
		// and restarts from Launch.
		if(!(ApplicationClass.mSubscriber == null) && !(ApplicationClass.mInboxItem == null) && !(ApplicationClass.mInboxItem.mName == null))
		{
			// Retrieve the data for this activity by getting the Intent
		    // that started this Activity and extracting the string.
		    Intent intent = getIntent();
		    Bundle bundle = intent.getExtras();

		    if(bundle != null)
		    {
		    	try
		    	{
			    	// getInt returns 0 when the key is missing, so a missing chat type leaves
			    	// mRoomId and the header unset rather than throwing.
			    	String chatTypeValue = bundle.getInt(ChatWindowP2W.CHAT_TYPE) + "";
			    	
			    	// Only GAME_CHAT fills in the game info, the header text and the room ID from
			    	// ApplicationClass; any other value leaves them null.
			    	if(Integer.parseInt(chatTypeValue) == ChatWindowP2W.GAME_CHAT)
			    	{
			    		mIsPrivate = false;
			    		
			    		//Game
			    		mGameInfo = ApplicationClass.mGameInfo;
			    		mChatWindowHeader = ApplicationClass.mInboxItem.mName;
			    		mRoomId = ApplicationClass.mInboxItem.mID;
			    	}
					}catch(NullPointerException e)
					{
					}catch(Exception e)
					{
					}

			    	// The extras are cleared after reading, so a later read of this intent's
			    	// bundle finds none of them.
			    	bundle.clear();
			}

			SharedPreferences mSettings = ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", 0);

			PLAY_SOUNDS = mSettings.getBoolean("shared_preferences_app_sound", true);

			// Releasing the old player first frees its native resources before the static field is
			// overwritten.
			if (mNewMessageSound != null) {
				mNewMessageSound.release();
			}
			mNewMessageSound = MediaPlayer.create(this, NEW_CHAT_MESSAGE);

			// Must run after mRoomId is set, because it builds the PresenceEngine for that room.
			viewDidLoad();

			//Page tracking
			Analytics.trackPage(this, null);

		}else
		{
			finish();
			startActivity(new Intent(this, Launch.class));
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// This check does not return, so the code below still runs once after finish is called.
		if(ApplicationClass.mSubscriber == null)
		{
			finish();
			startActivity(new Intent(this, Launch.class));
		}

		// Set when this screen left for a game; the engine was stopped then, so it is rebuilt for
		// the same room here.
		if(mGameStarted)
		{
			if(mPresenceEngine == null)
			{
				//Init presence engine
				mPresenceEngine = new PresenceEngine(mRoomId, this);

				//Initialize
				mPresenceEngine.init();

				//Start the presence engine
				mPresenceEngine.start();
			}
			
		}
		
		// Read by the disconnect handlers to decide whether to show the connection error dialog.
		MainActivityGroup.mPublicChatInForeground = true;
		
		viewDidAppear(false);

		hideKeyboard();
		
		mComposingMessage = false;
		
		// Cleared after the restart check, so a later resume without a game in between does not
		// restart the engine a second time.
		mGameStarted = false;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		MainActivityGroup.mPublicChatInForeground = false;
		// An empty string marks that no chat is current while this screen is in the background.
		ApplicationClass.mCurrentChatId = "";
		
		if(mWaitingToLoad)
		{
			Intent feedback = new Intent(this, FeedbackDialog.class);
			feedback.putExtra("extras_error_code", "CW2-490175");
			feedback.putExtra("extras_error_message", "Unable to load the chat room.");
			startActivity(feedback);
		}
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA surface for the window.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	public void viewDidLoad()
	{	
		//Give up on the room if it hasn't loaded in time
		mLoadingTimer = new Timer();
		// The timer thread runs LoadingTimer once after the delay; it has an effect only if
		// mWaitingToLoad is still true then.
		mLoadingTimer.schedule(new LoadingTimer(), (WAIT_FOR_GAME_LOADING_SECS * 1000));
		
		TextView listHeader = (TextView)findViewById(R.id.window_header);
		listHeader.setText(mChatWindowHeader);
		
		final Button playButton = (Button)findViewById(R.id.play_button);

		playButton.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View view) 
		    {
		    	doPlayAction();
		    }
		});
		
		final Button moreButton = (Button)findViewById(R.id.chat_more_button);

		moreButton.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View view) 
		    {
		    	// Takes the unsent text in the input box into the full compose window so it can be
		    	// finished there.
		    	composeMessage(mMessage.getText().toString().trim());
		    }
		});
		
		// mMessage must be found before the engine starts, because setupChatList, which runs on
		// the connect event, attaches a key listener to it.
		mMessage = (EditText)findViewById(R.id.game_window_message_text_portrait);
		mSendButton = (Button)findViewById(R.id.send_button);

		mSendButton.setOnClickListener(new View.OnClickListener() 
		{

		    @Override
		    public void onClick(View view) 
		    {
		    	doSendAction();
		    }
		});
		
		// The null check keeps a second engine from starting when one is already running.
		if(mPresenceEngine == null)
		{
			//Init presence engine
			mPresenceEngine = new PresenceEngine(mRoomId, this);

			//Initialize
			mPresenceEngine.init();

			//Start the presence engine
			mPresenceEngine.start();
		}
	}
	
	private void composeMessage(String inText)
	{
		// Marks that a screen opened from here is in front, so onBackPressed will not stop the
		// presence engine; onResume clears it.
		mComposingMessage = true;
		
		Intent intent = new Intent(this, ComposeWindow.class);
		// The bubble ID and resource ID travel as strings, the resource ID turned into text by
		// concatenation.
		intent.putExtra(CHAT_TYPE, 11);
		intent.putExtra(ChatWindowP2W.ROOM_ID, mRoomId);
		Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
		intent.putExtra(ChatWindowP2W.BUBBLE_ID, bubble.mID);

		intent.putExtra(ChatWindowP2W.BUBBLE_RESOURCE_ID, bubble.mResourceID + "");
		intent.putExtra(ChatWindowP2W.COMPOSE_MESSAGE_TEXT, inText);
		// The result comes back to onActivityResult under COMPOSE_MESSAGE_PUBLIC_CHAT, where this
		// activity sends the text itself.
		startActivityForResult(intent, COMPOSE_MESSAGE_PUBLIC_CHAT);

		overridePendingTransition(R.anim.slide_up_from_bottom,R.anim.hold);
	}
	
	private void hideKeyboard()
	{
		try
		{
			InputMethodManager imm = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
			// mMessage is null until viewDidLoad runs, so no keyboard is hidden before then; any
			// exception is swallowed.
			if(imm != null && mMessage != null)
			{
				imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
			}
		}catch(Exception e)
		{
		}
	}
	
	private void hideProgress()
	{
		// Hides both the inline progress bar in the layout and any dialog opened by showProgress.
		ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
		bar.setVisibility(View.GONE);
		
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}
	
	private void showProgress(String msg)
	{
		// Indeterminate and not cancelable, so it stays up until hideProgress dismisses it.
		mProgressDialog = ProgressDialog.show(this, "", msg, true, false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Here the compose window sent the message itself; this screen only clears its input and
		// scrolls to the bottom.
		if (requestCode == COMPOSE_MESSAGE && resultCode == MESSAGE_SENT)
		{
			//The new compose message window has sent a message and is telling us to clear under text
			//and scroll the list
			mMessage.setText(null);
			mScrollTheList = true;
		}
		
		// For this request code the compose window only returns the text, bubble and image URLs in
		// the extras, and the presence engine sends them to the room.
		if (requestCode == COMPOSE_MESSAGE_PUBLIC_CHAT && resultCode == MESSAGE_SENT)
		{
			//For P2W, need to send the message
			mPresenceEngine.sendChatMsg(data.getStringExtra(EXTRA_MESSAGE_TEXT), data.getStringExtra(EXTRA_BUBBLE_ID), data.getStringExtra(EXTRA_IMAGE_URL), data.getStringExtra(EXTRA_IMAGE_HD_URL));
			
			//The new compose message window has sent a message and is telling us to clear under text
			//and scroll the list
			mMessage.setText(null);
			mScrollTheList = true;
		}
		
		// Profile changes can alter how rows draw, so the list is redrawn when the profile screen
		// returns RESULT_OK.
		if(requestCode == USER_PROFILE  && resultCode == RESULT_OK)
		{
    		updateList();
		}
		
	}
	
	public void viewDidAppear(boolean inAnimated)
	{
		// Reopens doSendAction after viewWillDisappear or a disconnect had closed it.
		mChatWindowThreadIsBusy = false;
	}
	
	public void viewWillDisappear(boolean inAnimated)
	{
		//Stop the loading countdown
		if(mLoadingTimer != null)
		{
			// Cancelling stops the pending LoadingTimer from running after this screen has gone.
			mLoadingTimer.cancel();
			mLoadingTimer = null;
		}
		
		if(mPresenceEngine != null)
		{
			// forceStop is called before stop, and the field is cleared so the null checks
			// elsewhere build a new engine when needed.
			mPresenceEngine.forceStop();
			
			//Stop the presence engine
			mPresenceEngine.stop();
			mPresenceEngine = null;
		}
		
		// Blocks doSendAction until viewDidAppear runs again.
		mChatWindowThreadIsBusy = true;
	}

	private void checkForDisconnect()
	{
		// Runs on the LoadingTimer thread.
		finish();
	}
	
	public void listenToMessage(int inType, Object inSource, Object inObject, String inXML)
	{
			switch(inType)
			{
			// Turns the departing user's name into a room line with no user, so the row draws with
			// the room update layout.
			case MessageIDs.SERVERMSG_USER_EXITED_ROOM_MSG:	//User left the room
			{
				XMLTag tag = (XMLTag)inObject;
				String userLeft = "\"%@\" left the room.";

				// For example, a name attribute of sam gives the text "sam" left the room., with
				// the quotes kept.
				userLeft = userLeft.replace("%@", tag.getAttribute("name"));

				String user = null;
				String userID = null;
				String avatar = null;
				String bubble = null;
				String text = userLeft;
				String image = null;
				String imageHD = null;

				receivedTextFromUser(user, userID, avatar, bubble, text, image, imageHD);
				break;
			}				
			// The message text comes from the raw XML argument, while the sender and media come
			// from the tag's attributes.
			case MessageIDs.SERVERMSG_MESSAGE_FROM_USER_MSG:	//Chat message
			{
				XMLTag tag = (XMLTag)inObject;
				String userID = tag.getAttribute("user");
				String name = tag.getAttribute("name");
				String bubble = tag.getAttribute("bubble");
				String avatar = tag.getAttribute("avatar");
				String image = tag.getAttribute("image");
				String imageHD = tag.getAttribute("imagehd");
				// The ID and name go to receivedTextFromUser in that order; a non-null user ID is
				// what makes a user row.
				String text = inXML;
				
				receivedTextFromUser(userID, name, avatar, bubble, text, image, imageHD);
				break;
			}		
			// Shows only the text attribute, as a room line with no user.
			case MessageIDs.SERVERMSG_USER_ENTERED_ROOM_MSG:	//Room text without a user
			{
				XMLTag tag = (XMLTag)inObject;
				String text = tag.getAttribute("text");
				
				receivedTextFromUser(null, null, null, null, text, null, null);
				break;
			}
			// Each challenge event is handed to its own handler, which builds a GameChallenge from
			// the tag and shows a dialog or enters a room.
			case MessageIDs.SERVERMSG_RECEIVED_CHALLENGE_MSG:	//Challenge received
			{
				userChallengedMe(inObject);
				break;
			}
			case MessageIDs.SERVERMSG_CHALLENGE_ACCEPTED_MSG:	//Challenge accepted
			{
				challengeWasAccepted((XMLTag)inObject);
				break;
			}
			case MessageIDs.SERVERMSG_CHALLENGE_DECLINED_MSG:	//Challenge declined
			{
				challengeWasRefused((XMLTag)inObject);
				break;
			}
			case MessageIDs.SERVERMSG_GAMEROOM_READY_MSG:	//Challenge room ready
			{
				challengeRoomReady((XMLTag)inObject);
				break;
			}
			// Same handling as in the three-argument overload, apart from the error code.
			case MessageIDs.SOCKET_DISCONNECTED_MSG:	//Connection broken
			{
				// The error dialog is shown only when no game was started and this chat is in the
				// foreground.
				if( !mGameStarted && MainActivityGroup.mPublicChatInForeground ) {
					Intent feedback = new Intent(this, FeedbackDialog.class);
					feedback.putExtra("extras_error_code", "CW2-682");
					feedback.putExtra("extras_error_message", "Check your device's connection.");
					startActivity(feedback);
				}
				
					// The engine is dropped so that a later resume or viewDidLoad builds a fresh
					// one.
					if( mPresenceEngine != null ) {
						mPresenceEngine.forceStop();
						
						//Stop the presence engine
						mPresenceEngine.stop();
						mPresenceEngine = null;
					}
					
					mChatWindowThreadIsBusy = true;
					
					// While a game is running this screen stays open, so the player can come back
					// to it afterwards.
					if( !mGameStarted ) {
							finish();
					}
				
				break;
			}
			}			
	}
	
	private void challengeRoomReady(XMLTag inObject)
	{
		//Switch to game and send ready message
		GameChallenge challenge = new GameChallenge();
		
		// The room is ready, so the game opens at once without asking the user.
		challenge.initWithTag(inObject);
		
		//Let's go to room and send ready
		goToRoom(challenge);
		
	}
	
	private void challengeWasAccepted(XMLTag inObject)
	{
		final GameChallenge challenge = new GameChallenge();
		
		challenge.initWithTag(inObject);
		
		// popup to go to room and send ready
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
    	// The dialog icon comes from the current game's bitmap, so mGameInfo must be set, which
    	// onCreate does only for GAME_CHAT.
    	alertDialogBuilder.setIcon(new BitmapDrawable(mGameInfo.mBitmap));
		alertDialogBuilder.setTitle("Challenge Accepted");
		alertDialogBuilder.setMessage(challenge.mOpponentName + " accepted your challenge!");
		alertDialogBuilder.setNeutralButton("Play", new DialogInterface.OnClickListener() 
		{
		public void onClick(DialogInterface dialog,int id) 
		{
			dialog.dismiss();
			goToRoom(challenge);
		}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}

	private void goToRoom(GameChallenge challenge)
	{
		// The room and cost are written into the shared game info, which the game window opened
		// below is then given no other way to get.
		ApplicationClass.mGameInfo.mRoomID = challenge.mRoomID;
		ApplicationClass.mGameInfo.mCost = challenge.mTier.mCost;
		
		// Both flags matter on return: onResume restarts the engine, and the first room line that
		// comes back is dropped.
		mGameStarted = true;
		mResumeChatMessages = true;
		
		// Stopping the engine here keeps this screen from taking room traffic while the game
		// window is in front.
		if(mPresenceEngine != null)
		{
			mPresenceEngine.forceStop();
			
			//Stop the presence engine
			mPresenceEngine.stop();
			mPresenceEngine = null;
		}
		
		// mContext is used rather than this, so the game opens from the most recently created
		// instance.
		Intent intent = new Intent(mContext, GameWindowP2W.class);
		startActivity(intent);

	}
	private void userChallengedMe(Object inObject)
	{
        final XMLTag tag = (XMLTag)inObject;
        
        final GameChallenge challenge = new GameChallenge();
        challenge.initWithTag(tag);
        
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
    	alertDialogBuilder.setIcon(new BitmapDrawable(mGameInfo.mBitmap));
		alertDialogBuilder.setTitle("Game Challenge");
		// A tier cost above zero reads as for Gold!, zero as for Free.
		alertDialogBuilder.setMessage(challenge.mOpponentName + " is challenging you to a game of " + challenge.mGameInfo.mName + (challenge.mTier.mCost > 0 ? " for Gold!" : " for Free."));
                
		// Return the response
        alertDialogBuilder.setPositiveButton("Decline", new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog,int id) 
          {
                dialog.dismiss();
				// The positive button is the decline and sends false; the neutral Accept button
				// sends true.
				mPresenceEngine.sendChallengeAcceptedMsg(false);
          }
        });

        alertDialogBuilder.setNeutralButton("Accept", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int id) {
        	dialog.dismiss();
			mPresenceEngine.sendChallengeAcceptedMsg(true);
          }
        });
		AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	
	private void challengeWasRefused(XMLTag inObject)
	{
		String reasonString = " is offline now.";
        // Reason 4 means a decline, as the comment below says; every other value is shown as the
        // user being offline.
        int reason = inObject.getAttributeInt("reason");
        
        Log.e(TAG, "doChallengeDeclined: reason = " + reason);
        
        //Reason 4: the user declined
        if(reason == 4)
        	reasonString = " declined your challenge.";

		String title = reason == 4 ? "Challenge Declined" : "User Offline";
		
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setIcon(new BitmapDrawable(mGameInfo.mBitmap));

        alertDialogBuilder.setTitle(title);
        // Uses mChallengedUser, which challengeGameAtTier set when this device sent the challenge.
        alertDialogBuilder.setMessage(mChallengedUser.mName + reasonString);
                
        alertDialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int id) 
        {
        	dialog.dismiss();
        }
        });
		AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}

	public static String getCurrentTime(String dateFormat)
	{
		Calendar cal = Calendar.getInstance();
	    // Formats the current local time with the given pattern; for example, HH:mm gives the hour
	    // and minute of the device clock.
	    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	    return(sdf.format(cal.getTime()));
	}

	private void checkAdapterSize()
	{
		// Called before each add and removes at most one row, so once the limit is passed the list
		// stays at MAX_MESSAGES + 1 rows. For example, with a limit of 50, a list of 50 grows to
		// 51, and from then on each new row removes one first.
		if(mAdapterList.size() > MAX_MESSAGES)
		{
			//Remove the first one
			mAdapterList.remove(0);
		}
	}
	
	public void receivedTextFromUser(final String inUserId, final String inName, final String inAvatar, final String inBubbleId,
											final String inText, final String inImage, final String inImageHD)
	{
		//Play the new message sound
		playSound(NEW_CHAT_MESSAGE);
		
		User user = null;
		if(inUserId != null)
		{
			// Only messages with a user ID get a User; room lines keep a null user, which getView
			// draws with the room layout.
			user = UserFactory.getInstance().createUserWithID(inUserId, inName, inAvatar);
			
			//Always assume bubble's on left unless it is this user
			user.mBubbleOnLeft = !ApplicationClass.mSubscriber.isUserID(inUserId);
		}
		
		// Bubble lookups only happen for messages with a bubble ID, so room lines keep a null
		// model.
		BubbleManifest bubbleManifest = ApplicationClass.getInstance().mBubbleManifest;

		BubbleModel model = null;

		if(inBubbleId != null)
		{
			if(bubbleManifest != null)
			{
				model = bubbleManifest.getModelByID(inBubbleId);
			}
			
			//If bubble can't be found, use the default bubble
			boolean FORCE_DEFAULT_BUBBLE = false;
			// The flag is fixed at false, so the default bubble is used only when the manifest has
			// no model for the ID.
			if (model == null || FORCE_DEFAULT_BUBBLE)
			{
				model = bubbleManifest.getModelByID(ApplicationClass.mSubscriber.getDefaultBubble().mID);
			}			
		}

		// The media server is worked out from the avatar value and passed into the Message along
		// with the text, user and bubble model.
		String mediaServer = P2W.getMediaServer(inAvatar);
		
		final Message message = new Message(inUserId, mediaServer, inText, "", "", user, model, null, inImage, inImageHD);
		
		// The first message builds the adapter and list and attaches them on the calling thread;
		// mList must already exist, so setupChatList has to run on the connect event first.
		if(mAdapter == null)
		{
			//Remove the progress
			hideProgress();

			mAdapter = new ChatListAdapter(this);

			mAdapterList = new ArrayList<Message>();
			
			//Bitmaps are loaded later by the list adapter
			message.mBitmap = null;
			message.mBitmapThreadBusy = false;
			
			message.mAttachmentBitmap = null;
			message.mAttachmentBitmapThreadBusy = false;

			// Both bitmap fields start out null and not busy, so the first getView starts the
			// downloads.
			checkAdapterSize();
			mAdapterList.add(message);

			mList.setAdapter(mAdapter);
		}
		else
		{
			//Skip the first system message after coming back from a game
			if(mResumeChatMessages && message.mUser == null)
			{
				// Only the first room line after a game is dropped; the flag is then cleared, so
				// later room lines show as usual.
				mResumeChatMessages = false;
			}else
			{
					mListMessage = message;
					
					// Later messages are added on the UI thread, so that the list and adapter
					// change on the thread that draws them.
					runOnUiThread(new Runnable() 
					   {		      
					       public void run() 
					       {
					    	   if(mAdapterList != null)
					    	   	{
								    //Bitmaps are loaded later by the list adapter
					    	   		mListMessage.mBitmap = null;
					    	   		mListMessage.mBitmapThreadBusy = false;
										
								    mListMessage.mAttachmentBitmap = null;
					    	   		mListMessage.mAttachmentBitmapThreadBusy = false;

									// The trim happens before the add, which keeps the limit rule
									// in checkAdapterSize.
									checkAdapterSize();
									mAdapterList.add(mListMessage);
									
									updateList();
									
									// Jumps to the last row only while the user is at the bottom
									// or has just sent a message, so reading older rows is not cut
									// short.
									if(mScrollTheList)
									{
										mList.setSelection(mAdapter.getCount() - 1);
									}
							   }
					       }
					   });
					
			}

		}
	}
	
	private void doSendAction()
	{
		// Ignored while the screen is stopping or disconnected, which covers both the Enter key
		// and the send button.
		if(mChatWindowThreadIsBusy == false)
		{
			String text = mMessage.getText().toString().trim();
			
			// Text made only of whitespace trims to empty and gets an alert instead of being sent.
			if (text.equals(""))
			{
				makeOkAlert("Type some text to send a message.");
			}
			else
			{
				mMessage.setText(null);
			
				//TODO - need to get bubble ID selected by user
				Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
				// Every send uses the subscriber's default bubble.
				mBubbleId = bubble.mID;
				
				//Remove the soft keyboard after send
				hideKeyboard();
				
				// The expletive filter and the send run in the background; see SendMessageThread.
				SendMessageThread thread = new SendMessageThread();
				
				thread.execute(text);
			}

			// Focus goes back to the input box after both a send and the empty-text alert.
			mMessage.requestFocus();
		}

	}
	
	private String sendChatMessage(String inText)
	{
		//Now lets scroll the list since this was the operator's message
		mScrollTheList = true;
		
		// Runs on the SendMessageThread background thread; the image arguments are null because
		// this path sends text only.
		mPresenceEngine.sendChatMsg(inText, mBubbleId, null, null);
		
		return "ok";
	}
	
	private void setupChatList()
	{
		// Runs once per instance, on the first connect event, even if later connect events arrive.
		if(mList == null)
		{

			//Create the list for clicks (context menu) below
			mList = (ListView)findViewById(R.id.game_chat_list);
			
			View header = getLayoutInflater().inflate(R.layout.chat_list_header_view, null);
			// The header is not selectable, which is why list positions are shifted by the header
			// count when rows are looked up.
			mList.addHeaderView(header, null, false);			

			mList.setOnCreateContextMenuListener(mCreateContextMenuListener);

			// A cache colour hint of 0 is transparent, so the list does not paint a solid colour
			// behind the rows while scrolling.
			mList.setCacheColorHint(0);
			mList.setDivider(null);
			mList.setVerticalScrollBarEnabled(false);
			mList.setScrollingCacheEnabled(true);
			
			mList.setOnScrollListener(new AbsListView.OnScrollListener() 
			{

				// For example, with first visible 40, visible count 10 and total 50, 40 + 10 >= 50
				// turns following on; at total 60 it turns off.
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
				{
					//Keep scrolling to the bottom while the last item is visible
					mScrollTheList = ((firstVisibleItem + visibleItemCount) >= totalItemCount) ? true : false;
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 
				{
					// Any change of scroll state turns following off; the next onScroll call works
					// it out again.
					mScrollTheList = false;
				}
			});

			// Attached here rather than in viewDidLoad, but mMessage is already set by then.
			mMessage.setOnKeyListener(new View.OnKeyListener() 
			{

			     public boolean onKey(View v, int keyCode, KeyEvent event) 
			     {
			         // Only the press of Enter sends and is consumed; the release and other keys
			         // fall through to the input box.
			         if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
			         {
			        	 doSendAction();
			             return true;
			         }
			         return false;
			     }
			 });
		}
	}
	
	/**
	 * These setters are synchronized because GetBitmapThread calls them from its background thread
	 * while getView reads the same messages on the UI thread. They set the message itself, so a
	 * full list that drops its oldest row meanwhile moves no bitmap to another message.
	 */
	private synchronized void updateThreadList(Message inMessage, boolean inValue)
	{
		inMessage.mBitmapThreadBusy = inValue;
	}
	
	private synchronized void updateAttachmentThreadList(Message inMessage, boolean inValue)
	{
		inMessage.mAttachmentBitmapThreadBusy = inValue;
	}
	
	private synchronized void updateBitmapValue(Message inMessage, Bitmap inValue)
	{
		inMessage.mBitmap = inValue;
	}
	
	private synchronized void updateAttachmentBitmapValue(Message inMessage, Bitmap inValue)
	{
		inMessage.mAttachmentBitmap = inValue;
	}
	
	private void doChallengeAction(User inUser)
	{
		final User user = inUser;
		
		// The dialog list uses mTierNames while the click reads mTiers at the same index, so the
		// two must be in the same order. A single tier skips the dialog, and at least one tier is
		// expected.
		if(mGameInfo.mTiers.size() > 1)
		{
			for(int i = 0; i < mGameInfo.mTiers.size(); i++)
			{
				GameTier tier = mGameInfo.mTiers.get(i);
			}
			
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	    	alertDialogBuilder.setIcon(new BitmapDrawable(mGameInfo.mBitmap));
			
			String title = "Challenge " + user.mName + " to a game!";
			
			alertDialogBuilder.setTitle(title);
			
			//Standard Android list of the game tiers
			alertDialogBuilder.setItems(mGameInfo.mTierNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					//Send message to room
					challengeGameAtTier(mGameInfo.mTiers.get(which), user);

				}
			});
			
			AlertDialog alertDialog = alertDialogBuilder.create();

		    alertDialog.show();
		    
		}else
		{
			//Send message to room
			GameTier tier = mGameInfo.mTiers.get(0);
			
			// With one tier the challenge goes out at once, without the chooser dialog.
			challengeGameAtTier(tier, inUser);
		}
	}
	
	private void challengeGameAtTier(GameTier inTier, User inUser)
	{
		mChallengedUser = inUser;
		
		//Check the user's balance before challenging
		int difference = ApplicationClass.mSubscriber.mBalance.mTotal - inTier.mCost;
		
		// For example, a balance of 30 against a cost of 50 gives -20, and the alert asks for 20
		// more; an exact balance of 50 gives 0 and is allowed.
		if(difference >= 0)
		{
			mSavedTier = inTier;
			
			mPresenceEngine.sendChallengeToUserMsg(inUser.mID, mGameInfo.mID, inTier.mID);
		}
		else
		{
			// The difference is negated so the alert shows how much more is needed as a positive
			// number.
			makeOkAlert(String.format("You do not have enough FunGold to play (%d more needed).", -difference));			
		}
	}
	
	/**
	 * A no-op before the first message has created the adapter; otherwise getView runs again for
	 * the visible rows.
	 */
	public void updateList()
	{
		if(mAdapter != null)
		{
					mAdapter.notifyDataSetChanged();
		}

	}
	
	private void playSound(int inSound)
	{		
		if(PLAY_SOUNDS)
		{	
			// Plays the preloaded new-message clip from the start, unless it is already playing,
			// so messages that arrive close together do not restart it.
			if(!mNewMessageSound.isPlaying())
			{
				mNewMessageSound.seekTo(0);
				mNewMessageSound.start();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Items this class did not add are passed to the Activity default.
		boolean handled = false;
		switch (item.getItemId()) 
		{
			case LIST_ITEM_CONTEXT_MENU_REPORT_ABUSE:
			{
				promptReportAbuse();
	        	handled = true;
	        	break;
			}
			default:
			{
				handled = super.onContextItemSelected(item);
			}
		}
		
		return handled;
	}
	
	private void promptReportAbuse()
	{
		// Create the custom message dialog box
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("Report Abuse");
		alertDialogBuilder.setMessage("You may report messages that contain inappropriate content (content which violates the Terms and Conditions for using this service). Note that abuse of this reporting system will not be tolerated.");
		alertDialogBuilder.setPositiveButton("Report",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				// reportAbuse runs its request directly in this click handler, on the UI thread.
				reportAbuse();
			}
		});
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
        
		alertDialog.show();
	}

	private void reportAbuse()
	{
		// The message was stored when the context menu opened, before a full list could drop rows.
		Message msg = mSelectedMessage;
		
		// A null result tag means the request failed; any tag counts as success.
		RequestFactoryAndroid request = new RequestFactoryAndroid("");
		// Sends the reported message's sender ID, the room, the message ID, text and image.
		XMLTag tag = request.sendReportMessageRequest(msg.mUser.mID, mRoomId, msg.mID, msg.mText, msg.mImage);
		if(tag == null)
		{
			Toast.makeText(this, "Error reporting abuse", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(this, "Abuse reported", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	public static void achievementNotification(String packageName, Award award)
	{
		// Marks that another screen is in front, as opening the compose window does.
		mComposingMessage = true;
		
		Intent intent = new Intent(mContext, AchievementNotification.class);
		intent.putExtra(packageName + "." + "extra_serialized_award", award);
		mContext.startActivity(intent);
	}

	/**
	 * Gets events that carry no XML text: a connect event builds the list, and a disconnect is
	 * handled as in the four-argument overload.
	 */
	public void listenToMessage(int inType, Object inSource, Object inObject)
	{
		switch(inType)
		{
		case MessageIDs.SOCKET_CONNECTED_MSG:	//Presence engine running
		{
			setupChatList();
			
			break;
		}
		case MessageIDs.SOCKET_DISCONNECTED_MSG:	//Connection broken
		{
			if( !mGameStarted && MainActivityGroup.mPublicChatInForeground ) {
				Intent feedback = new Intent(this, FeedbackDialog.class);
				feedback.putExtra("extras_error_code", "CW2-2307");
				feedback.putExtra("extras_error_message", "Check your device's connection.");
				startActivity(feedback);
			}
			
				if( mPresenceEngine != null ) {
					mPresenceEngine.forceStop();
					
					//Stop the presence engine
					mPresenceEngine.stop();
					mPresenceEngine = null;
				}
				
				mChatWindowThreadIsBusy = true;
				
				if( !mGameStarted ) {
						finish();
				}
			
			break;
		}
		}	
	}
	
	public static void makeOkAlert(final String inMsg)
	{
		// Every failure while building or showing the dialog is swallowed, so a missing or
		// finished mContext gives no alert and no exception.
		try{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
	    	alertDialogBuilder.setIcon(R.drawable.icon);
			alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
			alertDialogBuilder.setMessage(inMsg);
			
			alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
			});
			
	    	AlertDialog alertDialog = alertDialogBuilder.create();
	    	alertDialog.show();			
		}catch(Exception e){}		
	}
		
	/**
	 * Runs once on the Timer's thread, not the UI thread, after the delay set in viewDidLoad.
	 */
	class LoadingTimer extends TimerTask 
	{
	    public void run()
	    {
	    	// mDisconnected is set before finishing; nothing here reads it.
	    	if(mWaitingToLoad)
	    	{
	    		mDisconnected = true;
	    		checkForDisconnect();
	    	}
	    }
	}

	private void doPlayAction()
	{
			// Same tier rules as doChallengeAction, except the dialog is titled with the inbox
			// item's name and a choice leads to finding a room.
			if(mGameInfo.mTiers.size() > 1)
			{
				//Build a popup with the game tiers instead (singles, doubles, etc)
				for(int i = 0; i < mGameInfo.mTiers.size(); i++)
				{
					GameTier tier = mGameInfo.mTiers.get(i);
				}
				
		    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		    	alertDialogBuilder.setIcon(getResources().getDrawable(R.drawable.icon));
		    	
				String title = ApplicationClass.mInboxItem.mName;
				
				alertDialogBuilder.setTitle(title);
				
				//Standard Android list of the game tiers
				alertDialogBuilder.setItems(mGameInfo.mTierNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						playGameAtTier(mGameInfo.mTiers.get(which));

					}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();

			    alertDialog.show();
			}else
			{
				// With one tier the search starts at once.
				GameTier tier = mGameInfo.mTiers.get(0);
				
				playGameAtTier(tier);
			}
	}
	
	private void playGameAtTier(GameTier inTier)
	{
		//Check the user's balance before looking for a room
		int difference = ApplicationClass.mSubscriber.mBalance.mTotal - inTier.mCost;
		
		// Same balance check as challengeGameAtTier; a negative difference shows an alert and no
		// search starts.
		if(difference >= 0)
		{
			mSavedTier = inTier;
			
			// The chosen tier is read from mSavedTier in the task, so it must be stored before
			// execute.
			FindRoomThread thread = new FindRoomThread();
	        	
			//Send subscriber to find a room
			thread.execute("");
		}else
		{
			makeOkAlert(String.format("You do not have enough FunGold to play (%d more needed).", -difference));
		}
	}
	
	private void hidePlayOptions()
	{
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_from_top);

		anim.setAnimationListener(new Animation.AnimationListener() 
		{

		    public void onAnimationEnd(Animation animation) 
		    {
				mPlayOptionsLayout.setVisibility(View.GONE);
				mPlayButtonsLayout.setVisibility(View.GONE);
		    }

		    public void onAnimationRepeat(Animation animation) {}

		    // The dim background goes as soon as the animation starts, while the options layouts
		    // stay visible until it ends.
		    public void onAnimationStart(Animation animation) 
		    {
		    	mPlayOptionsBackgroundLayout.setVisibility(View.GONE);
		    }
		});

		mPlayButtonsLayout.startAnimation(anim);
		// The flag is cleared at once, so a second back press goes on to close the screen even
		// while the animation still runs.
		mPlayOptionsVisible = false;
	}
	
	@Override
	public void onBackPressed()
	{
		// A first back press only closes the play options when they are open.
		if(mPlayOptionsVisible)
		{
			hidePlayOptions();
		}
		else
		{
			MainActivityGroup.mPublicChatInForeground = false;
			ApplicationClass.mCurrentChatId = "";
			
			// While another screen opened from here is in front, the engine is left running.
			if(!mComposingMessage)
				viewWillDisappear(false);

			finish();
		}
	}

	/**
	 * Draws each Message in mAdapterList as a room line, or as a left or right bubble with avatar,
	 * attachment and text, starting bitmap downloads as rows are drawn.
	 */
	class ChatListAdapter extends BaseAdapter implements ListAdapter 
	{

		private static final String TAG = "ChatListAdapter";
		
		private LayoutInflater mInflater;
		private SpannableEmoticonText mSpannableText;
		
		public ChatListAdapter(Context context) 
		{
			 mInflater = LayoutInflater.from(context);
			 // The emoticon text helper is set up once per adapter, and addSmileySpans uses the
			 // shared instance.
			 SpannableEmoticonText.init(mContext);
			 mSpannableText = SpannableEmoticonText.getInstance();
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new holder and a new row view are made on every call; convertView is not reused.
			final ViewHolder holder = new ViewHolder();

			User user;
			
			Message message = mAdapterList.get(position);

			user = message.mUser;
			
			View thisTag = null;
			// A message with no user is a room line and shows only its text.
			if(user == null)
			{
				//Room of Users Update
				thisTag = mInflater.inflate(R.layout.game_window_chat_list_room_update_item, null);
				
				holder.text = (TextView) thisTag.findViewById(R.id.text);
				
				String status = message.mText;

				holder.text.setText(status);
			}else
			{
				// Messages from the subscriber are matched by user name and take the right-aligned
				// layout.
				boolean thisUser = (user.mName.equals(ApplicationClass.mSubscriber.mUserName)) ? true : false;
				
				if(thisUser)
						thisTag = mInflater.inflate(R.layout.chat_window_chat_list_view_item_right, null);
				else
					thisTag = mInflater.inflate(R.layout.chat_window_chat_list_view_item, null);

				thisTag.setTag(holder);
				
				holder.avatar = (ImageView) thisTag.findViewById(R.id.avatar);
				
                // The listeners keep the row position, and look up the message in mAdapterList
                // only when clicked.
                holder.avatar.setOnClickListener(new OnAvatarClickListener(position, thisTag));
				
                holder.name = (TextView) thisTag.findViewById(R.id.name);
                holder.date = (TextView) thisTag.findViewById(R.id.date);
                holder.bubble = (FrameLayout) thisTag.findViewById(R.id.bubble);
				holder.text = (TextView) thisTag.findViewById(R.id.text);

				holder.photoAttachment = (ImageView) thisTag.findViewById(R.id.image);
		        holder.photoAttachment.setOnClickListener(new OnPhotoClickListener(position));
                
			    if(thisUser)
			    {
			    	//Show our own user name
			    	String subUserName = ApplicationClass.mSubscriber.mUserName;
				    holder.name.setText(subUserName);
			    }
			    else
			    {
			    	String name = user.mName;
				    holder.name.setText(name);
			    }
			
                // Starts a download only when there is no bitmap and none is running; the busy
                // flag is set first so redraws in the meantime do not start a second task.
                if(message.mBitmap == null && message.mBitmapThreadBusy == false)
                {
					updateThreadList(message, true);
					
					String URL = message.mAvatar;
					
					// For the subscriber's own rows the avatar comes from the subscriber's URL
					// unless the static server is in use.
					if(thisUser && !P2W.usingStaticServer())
					{
						URL = ApplicationClass.mSubscriber.mAvatarURL;
					}
					
					GetBitmapThread thread = new GetBitmapThread(message);
					thread.execute(position + "", URL, "avatar");
				}
                else
                {
					// Blocked users get the blocked silhouette once the avatar has loaded; while
					// it loads the view keeps its layout default.
					if(user.mBlocked)
					{
						holder.avatar.setImageResource(R.drawable.silhouetteblocked);
					}else
					{
						holder.avatar.setImageBitmap(message.mBitmap);
					}
                }
                
			    //attachment
			    if(!user.mBlocked)
			    {
					// Attachments are shown at most 150 by 150 pixels, with the aspect ratio kept.
					holder.photoAttachment.setVisibility(View.VISIBLE);

				    holder.photoAttachment.setAdjustViewBounds(true);
				    holder.photoAttachment.setMaxHeight(150);
				    holder.photoAttachment.setMaxWidth(150);
				    
                    if(message.mImage != null)
                    {
                    	// Same load-once rule as the avatar, using the attachment's own busy flag.
                    	if(message.mAttachmentBitmap == null && message.mAttachmentBitmapThreadBusy == false)
                        {
    						updateAttachmentThreadList(message, true);
    						
    						GetBitmapThread thread = new GetBitmapThread(message);
    						thread.execute(position + "", message.mImage, "attachment");
                        }
                    	else
                    	{
							holder.photoAttachment.setImageBitmap(message.mAttachmentBitmap);
                    	}
                    		
                    }
			    }
			    else	//blocked
			    {
					holder.photoAttachment.setVisibility(View.GONE);
			    }
                
				Drawable drawable = null;

				if(message.mBubbleModel != null)
				{
					// For example, a resource ID of 61 gives bubble_61, and a message from the
					// subscriber then looks for bubble_61_r.
					String name = "bubble_" + message.mBubbleModel.mResourceID;
					
					//Use static test bubbles for the specific bubble test devices
					if(P2W.useTestBubbles())
					{
						// In test-bubble mode the device ID is compared with two fixed IDs to pick
						// the drawable name, and every other device uses android.
						String deviceID = Utils.getUdid();
						
						if(deviceID.equals("200142d4dfd5f4d3"))
							name = "android";
						else
						if(deviceID.equals("2affdde3569ff764"))
							name = "bubble_test";
						else
							name = "android";
					}
					
					drawable = getDrawableFromFolder(name);
					
					// The right-hand lookup replaces the left one, so a missing _r drawable falls
					// back to the default below and not to the left one.
					if(thisUser)
					{
						//Right-hand bubble for our own messages
						name = name + "_r";
						drawable = getDrawableFromFolder(name);
					}
				}
				
				// Any missing name, or a message with no bubble model, falls back to the bubble_61
				// drawable.
				if(drawable == null)
				{
					drawable = getResources().getDrawable(R.drawable.bubble_61);
				}
				
				if(!user.mBlocked)
				{
					holder.bubble.setBackgroundDrawable(drawable);
				}else
				{
					holder.bubble.setBackgroundDrawable(null);
				}
				
				if(!user.mBlocked)
				{
					holder.text.setText(mSpannableText.addSmileySpans(message.mText));
					// The font colour string from the bubble model is read by Color.parseColor, so
					// a user row needs a bubble model with a colour in a form that method accepts.
					holder.text.setTextColor(Color.parseColor(message.mBubbleModel.mFontColor));
				}else
				{
					holder.text.setText(BLOCKED_MESSAGE);
				}
				
				if(!user.mBlocked)
				{			
					holder.date.setText(message.mDate);
					holder.date.setTextColor(Color.parseColor(message.mBubbleModel.mFontColor));
				}
				else
				{
					holder.date.setVisibility(View.GONE);
				}
			}

			return thisTag;
		
		}

		//Look up a drawable by its resource name
		private Drawable getDrawableFromFolder(String inName)
		{
			// Names are looked up among the drawable resources of this package; getIdentifier
			// returns 0 for an unknown name.
			String packageName = "com.mivanex.funchat.android";
			Context appInstance = ApplicationClass.getInstance().getApplicationContext();
			Resources appResources = appInstance.getResources();
			Drawable drawable = null;
			
			int resourceId = appResources.getIdentifier(inName, "drawable", packageName);
			
			// A zero ID makes this return null, which callers treat as not found.
			if(resourceId > 0)
			{
				drawable = getResources().getDrawable(resourceId);
			}
			
			return drawable;
		}

		/**
		 * Called only once the adapter exists, and mAdapterList is created right after it, before
		 * setAdapter.
		 */
		public int getCount()
		{
			return mAdapterList.size();
		}

		public Object getItem(int position)
		{
			return mAdapterList.get(position);
		}

		/**
		 * Positions serve as IDs, so a row's ID changes when the oldest row is removed.
		 */
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Holds the child views of one row.
		 */
		public class ViewHolder
		{
			ImageView avatar;
		    TextView date;
	   	    TextView name;
		    FrameLayout bubble;
		    TextView text;
		    ImageView photoAttachment;
		 }
		
		/**
		 * Downloads one avatar or attachment for the message it was built with. The arguments are
		 * the row position, the URL and a type, either avatar or attachment.
		 */
		private class GetBitmapThread extends AsyncTask<String, Integer, 
		String>
		{
		
			private static final String TAG = "GetBitmapThread";
			private Message mMessage;
		
			public GetBitmapThread(Message inMessage)
			{
				mMessage = inMessage;
			}
		
			protected String doInBackground(String... inArgs) 
			{
				// The row position travels as a string because every task argument is a String.
				// The result is written back into the message that the task was started for.
				int position = Integer.parseInt(inArgs[0]);
				String url = inArgs[1];
				String type = inArgs[2];
				
				String status = "error";
				
				// BitmapFromUrl fetches the image; a null bitmap means the download failed.
				BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
				
				Bitmap bitmap = bitMapFromUrl.getBitmap();
				
				// On success the status is the row position in text; on failure it stays error and
				// the bitmap stays null.
				if(bitmap != null)
				{
					status = position + "";
					
					if(type.equals("avatar")) 
					{
						updateBitmapValue(mMessage, bitmap);
					}
					else 
					if(type.equals("attachment")) 
					{
						updateAttachmentBitmapValue(mMessage, bitmap);
					}
				}
				
				// The busy flag is cleared even on failure, so the next getView for this row tries
				// the download again.
				if(type.equals("avatar")) 
				{
					updateThreadList(mMessage, false);
				}
				else 
				if(type.equals("attachment")) 
				{
					updateAttachmentThreadList(mMessage, false);
				}
				
				return status;
			}
		
			protected void onPostExecute(String status)
			{
				// Only a successful download redraws the list, which makes getView show the stored
				// bitmap.
				if(!status.equals("error"))
				{
					//Update so we see the new bitmaps when they arrive
					updateList();
				}
			}
		}
							
		/**
		 * Opens the photo screen for an attachment, preferring the HD URL when the message has
		 * one.
		 */
		private class OnPhotoClickListener implements View.OnClickListener
		{
			private int mPosition;
			
			OnPhotoClickListener(int inPosition)
			{
				mPosition = inPosition;
			}
			
			@Override
			public void onClick(View v) 
		    {
				mComposingMessage = true;
				
				// The row position was kept when the row was bound, so the message is looked up
				// again at click time.
				Message message = mAdapterList.get(mPosition);
				
		    	Log.w(TAG, "OnPhotoClickListener.onClick: message.mImage = " + message.mImage);
		    	Log.w(TAG, "OnPhotoClickListener.onClick: message.mImageHD = " + message.mImageHD);
				
				Intent intent = new Intent(ChatWindowP2W.mContext, PhotoWindow.class);
				
				intent.putExtra("EXTRA_PHOTO_ID", message.mID);
				
				if(message.mImageHD != null)
					intent.putExtra("EXTRA_PHOTO_URL", message.mImageHD);
				else
					intent.putExtra("EXTRA_PHOTO_URL", message.mImage);
				
				startActivity(intent);				
			}
				
		}
	
		@SuppressWarnings("deprecation")
		private class OnAvatarClickListener implements View.OnClickListener
		{
			private int mPosition;
			private View mParentView;
			
			OnAvatarClickListener(int inPosition, View inParentView)
			{
				mPosition = inPosition;
				mParentView = inParentView;
			}
			
			@Override
			public void onClick(View v) 
		    {
				mComposingMessage = true;
				
				// The subscriber's own avatar opens the profile for a result; another user's
				// avatar opens the quick actions only when their bubble is on the left, which is
				// true for every user but the subscriber.
				Message message = mAdapterList.get(mPosition);

				final User user = message.mUser;
				
				//Check to see if right, or left
				if(ApplicationClass.mSubscriber.mUserID.equals(user.mID))
				{
					hideKeyboard();
					
					ApplicationClass.getInstance().mUser = user;

					Intent intent = new Intent(ChatWindowP2W.mContext, UserWindow.class);
					
					startActivityForResult(intent, USER_PROFILE);
				}
				else
				if(user.mBubbleOnLeft)
				{
					hideKeyboard();
					
					ApplicationClass.getInstance().mUser = user;

					showProfileQuickAction(user);
				}
			}
			
			private void showProfileQuickAction(final User user)
			{
				//Create action dialog
			    ActionItem messageAction = new ActionItem();

			    // The message action starts the compose window with an at-mention; for example,
			    // user sam gives @sam: as the starting text.
			    messageAction.setIcon(getResources().getDrawable(R.drawable.message));
			    // Anchored to the row view, so the popup appears beside the pressed message.
			    final QuickAction mQuickAction 	= new QuickAction(mParentView);
			    messageAction.setOnClickListener(new View.OnClickListener() 
			    {
			            @Override
			            public void onClick(View v) 
			            {
			            	mQuickAction.dismiss();
							
							//Create at mention
			            	composeMessage("@" + user.mName + ": ");
			            }
			    });
			    mQuickAction.addActionItem(messageAction);

			    ActionItem giftAction = new ActionItem();
			    giftAction.setIcon(getResources().getDrawable(R.drawable.gift));
			    giftAction.setOnClickListener(new View.OnClickListener() 
			    {
			            @Override
			            public void onClick(View v) 
			            {
			            	mQuickAction.dismiss();
							ApplicationClass.getInstance().setSelectedUser(user);
							Intent intent = new Intent(ChatWindowP2W.mContext, StoreWindow.class);
							intent.putExtra("full_screen", true);
							intent.putExtra("pass_user", true);
							ChatWindowP2W.mContext.startActivity(intent);
			            }
			    });
			    
			    ActionItem prankAction = new ActionItem();
			    prankAction.setIcon(getResources().getDrawable(R.drawable.prank));
			    prankAction.setOnClickListener(new View.OnClickListener() 
			    {
			            @Override
			            public void onClick(View v) 
			            {
			            	mQuickAction.dismiss();
							
							Store store =  ApplicationClass.getInstance().mStore;
							ProductList products = store.getPranks();
							
							ApplicationClass.setCurrentProductList(products);
							ApplicationClass.getInstance().setSelectedUser(user);

				        	// Pranks open the inventory screen when the store list is an
				        	// inventory, and the product list screen otherwise; both get the same
				        	// extras.
				        	if(!products.isProductInventory())
							{
								Intent intent = new Intent(ChatWindowP2W.mContext, ProductListWindow.class);
								
								intent.putExtra("full_screen", true);
								intent.putExtra("pass_user", true);
								intent.putExtra("inventory_title", products.mName);
								ChatWindowP2W.mContext.startActivity(intent);
							}
				        	else
							{
								Intent intent = new Intent(ChatWindowP2W.mContext, ProductInventoryWindow.class);
								
								intent.putExtra("full_screen", true);
								intent.putExtra("pass_user", true);
								intent.putExtra("inventory_title", products.mName);
								ChatWindowP2W.mContext.startActivity(intent);
							}
			            }
			    });

			    // Gift and prank are left out for blocked users; message and profile are always
			    // offered.
			    if(!user.mBlocked)
			    {
				    mQuickAction.addActionItem(giftAction);
				    mQuickAction.addActionItem(prankAction);
			    }

			    ActionItem challengeAction = new ActionItem();
			    
			    challengeAction.setIcon(getResources().getDrawable(R.drawable.challenge));
			    
			    challengeAction.setOnClickListener(new View.OnClickListener() 
			    {
			            @Override
			            public void onClick(View v) 
			            {
						    mQuickAction.dismiss();
		            		
		            		doChallengeAction(user);
			            }
			    });
				    
			    // Challenge is offered only when P2W.inUse() returns true.
			    if(P2W.inUse())
			    {
			    	mQuickAction.addActionItem(challengeAction);
			    }

		        ActionItem profileAction = new ActionItem();
			    
			    profileAction.setIcon(getResources().getDrawable(R.drawable.profile));
			    profileAction.setOnClickListener(new View.OnClickListener() 
			    {
			            @Override
			            public void onClick(View v) 
			            {
			            	mQuickAction.dismiss();

							Intent intent = new Intent(ChatWindowP2W.mContext, UserWindow.class);
							startActivityForResult(intent, USER_PROFILE);
			            }
			    });
				    
			    mQuickAction.addActionItem(profileAction);

			    // The style value 4 is passed to QuickAction as is.
			    mQuickAction.setAnimStyle(4);
			    
			    mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() 
			    {			        
			    	@Override
			        public void onDismiss() 
			        {
			        }
			    });
			    
			    // The dismiss listener is empty, so closing the popup without choosing does
			    // nothing.
			    mQuickAction.show();
			}


		}
	
	}
	
	/**
	 * Filters and sends typed text off the UI thread; the result string decides whether the screen
	 * stays open.
	 */
	private class SendMessageThread extends AsyncTask<String, Integer, String> 
	{
		
		private static final String TAG = "SendMessageThread";

		protected String doInBackground(String... inArgs) 
		{
			String text = inArgs[0];
			
			boolean filterText = false;
			
			// Separate config flags choose filtering for private and public chats; in this screen
			// mIsPrivate is false for game chat.
			if(mIsPrivate)
				filterText = Utils.getBoolean("expletive-filter-private");
			else
				filterText = Utils.getBoolean("expletive-filter-public");	
			
			// If the filter throws IOException, the text is sent unfiltered.
			try 
			{
				ExpletiveFilter expletiveFilter = new ExpletiveFilter();

				if(filterText)
				{
					text = expletiveFilter.filter(text);
				}

			} catch (IOException e) 
			{
			}	
			
			// sendChatMessage runs here on the background thread and its result goes to
			// onPostExecute.
			return sendChatMessage(text);
			
		}
		
		protected void onPostExecute(String result) 
		{
			//Check for error during send
			if(!result.equals("ok"))
			{
				// Any result other than ok closes the chat and shows the connection feedback
				// dialog.
				ChatWindowP2W.this.finish();
				
				Intent feedback = new Intent(ChatWindowP2W.mContext, FeedbackDialog.class);
				feedback.putExtra("extras_error_code", "CW2-1006");
				feedback.putExtra("extras_error_message", "Check your device's connection.");
				ChatWindowP2W.this.startActivity(feedback);
			}
		}
	}

	/**
	 * Asks the server for a game room at mSavedTier and, once a room is found, leaves for the game
	 * screen as goToRoom does.
	 */
	private class FindRoomThread extends AsyncTask<String, Integer, XMLTag> 
	{

		/**
		 * The request object is built with the task, so getStatus in onPostExecute reports on the
		 * same request that doInBackground sent.
		 */
		RequestFactoryAndroid request = new RequestFactoryAndroid(ChatWindowP2W.mContext);

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the request; hideProgress closes it in every outcome.
			showProgress("Finding a game...");
		}
		
		@Override
		protected XMLTag doInBackground(String... inArgs) 
		{
			// mSavedTier is read on the background thread; playGameAtTier sets it before execute.
			XMLTag tag = request.findRoomRequest(mSavedTier.mID);
			
			return tag;
		}

		protected void onPostExecute(XMLTag inTag)
		{
			hideProgress();
			
			// Success needs both a tag and the ok status; a missing room tag inside an ok reply
			// gets its own alert.
			if (inTag != null && request.getStatus().equals("ok")) 
			{
				//Get the returned room id
				XMLTag roomTag = inTag.findFirstTagByName("room", false);
				
				if (roomTag != null)
				{
					// The room text and tier cost go into the shared game info, which the game
					// window reads.
					ApplicationClass.mGameInfo.mRoomID = roomTag.getText();
					ApplicationClass.mGameInfo.mCost = mSavedTier.mCost;

					mGameStarted = true;
					mResumeChatMessages = true;
					
					// The engine is stopped here too, so this screen does not handle room traffic
					// while the game runs.
					if(mPresenceEngine != null)
					{
						mPresenceEngine.forceStop();
						
						//Stop the presence engine
						mPresenceEngine.stop();
						mPresenceEngine = null;
					}
					
					Intent intent = new Intent(ChatWindowP2W.mContext, GameWindowP2W.class);
					startActivity(intent);
				}
				else
					makeOkAlert("Unable to find a room for this game.");
			}
			else
			{
				// An error status shows the server's msg attribute from the first error tag; a
				// null tag or any other status gets the connection message.
				if(inTag != null && request.getStatus().equals("error"))
				{					
					makeOkAlert(inTag.findFirstTagByName("error", false).getAttribute("msg"));
				}
				else
				{
					makeOkAlert("Check your device's connection.");
				}
			}			
		}
	}

	
}
