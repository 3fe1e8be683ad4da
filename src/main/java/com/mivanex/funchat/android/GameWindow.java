/*
 * Hosts an HTML5 game in a WebView, with an optional chat list beside it, and relays messages
 * among the game page, a presence engine linked to the server, and the device. Outbound game
 * messages are queued as JSON fragments by sendMessageToGame. checkGameForMessages drains them
 * into one {"msglist":[...]} object, hands it to the page's messageDuplexer function through a
 * javascript: URL, and schedules itself again on a Timer. The page answers through the
 * AndroidBridge JavaScript interface with form-style lines, and the server talks to the game
 * through listenToMessage. Start-up order matters: the web view is built before the engine, the
 * game URL loads once the socket connects, and polling starts only when an index.html page
 * finishes loading. Every onPause stops polling, releases sounds and locks, and finishes the
 * activity.
 */
package com.mivanex.funchat.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.game.GameSoundsSdCard;
import com.mivanex.funchat.android.messages.SpannableEmoticonText;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleManifest;
import com.mivanex.funchat.android.store.products.impl.BubbleModel;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.PresenceEngineForGames;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.FormDecoder;
import com.mivanex.funchat.android.utils.text.ExpletiveFilter;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class GameWindow extends Activity implements MessageListener {

	protected static final String TAG = "GameWindow";
	
	private static final boolean LISTEN_TO_GAME_MESSAGES = true;
	
	/**
	 * Direction codes passed as the first argument of echoMessage, to label where a logged message
	 * came from and where it went.
	 */
	protected static final int ANDROID_TO_GAME = 4;
	protected static final int SERVER_TO_GAME = 3;
	protected static final int GAME_TO_SERVER = 2;
	protected static final int GAME_TO_ANDROID = 1;
	protected static final int SERVER_TO_ANDROID = 7;
	protected static final int ANDROID_TO_WEBVIEW = 6;
	protected static final int WEBVIEW_TO_ANDROID = 5;
	protected static final int GAME_LOG = 8;
	
	/**
	 * Delay before ResizeTimer queues the _resize_ message and recomputes the touch ratio.
	 */
	private static final int RESIZE_DELAY_MS = 1000;
	/**
	 * Duration of the first, upward stage of the award slide; the hold and return stages use their
	 * own fixed durations.
	 */
	private static final int mAnimDuration = 1000;
	
	public static final boolean DISPLAY_OPTIONS_MENU = false;

	private static final boolean TESTING_FULL_SCREEN = false;

	private static final boolean USE_SOCKET_CONNECTION = true;

	private static final boolean LOAD_WEB_VIEW = true;
	
	protected static final boolean ECHO_GAME_MESSAGES = false;
	
	protected static final boolean ECHO_HEARTBEAT_MESSAGES = false;
	
	protected static final boolean ECHO_GAME_SOUND_MESSAGES = false;
	
	private static final boolean LOCK_WIFI = true;
	
	protected static final boolean SHOW_COIN_ANIMATION = true;
	
	protected static final boolean SET_BALANCE = true;

	protected static final boolean DISPLAY_GAME_INFO = false;
	
	protected static final double WEB_VIEW_TOUCH_INTERCEPT_MS = 275;
	
	protected static final boolean WEB_VIEW_TOUCH_INTERCEPT_ENABLED = true;

	/**
	 * Pixels the coin image rises: 350 in portrait, 250 in landscape. It is a field because the
	 * nested animation listeners read it for the hold and return stages.
	 */
	private int mAnimOffset;

	/**
	 * Read from the Utils configuration once, when the class loads.
	 */
	private static final String mSocketUrl = Utils.getString("socket-url");
	private static final int mSocketPort = Utils.getInteger("socket-port");
	
	private static final String mImageServer = Utils.getString("imageserver");
	
	/**
	 * Created on the thread that builds the activity, so bridge calls, which the WebView delivers
	 * on its own thread, can be posted back to it.
	 */
	final Handler mAndroidBridgeHandler = new Handler();
	
	final Handler mSocketStatusHandler = new Handler();
	
	/**
	 * Copies the latest socket status text into the status view; it must be posted to
	 * mSocketStatusHandler, because views may only be touched on their own thread.
	 */
	final Runnable mUpdateSocketStatus = new Runnable() {
		public void run() {
			mChatServerView.setText(mSocketStatusMessage);
		}
	};
	
	private LinearLayout mAwardView;

	private ImageView mCoinsView;
	
	private TextView mChatServerView;

	private TextView mGameUrlView;
	
	/**
	 * Gates the polling loop. onPause and viewWillDisappear clear it, after which
	 * checkGameForMessages stops rescheduling and onPageFinished no longer starts polling.
	 */
	private boolean mGameThreadRunning = true;
	
	/**
	 * Milliseconds between polls, not a rate. For example, game-polling-fps 20 gives 1/20 = 0.05
	 * s, which is 50 ms.
	 */
	private int mPollingFrequency;
	
	/**
	 * True when onPause ran with the screen off. In that case onPause has already unregistered the
	 * receiver and torn down the view, so onDestroy skips both.
	 */
	private boolean mWentToSleep;

	/**
	 * Set by a socket disconnect. It makes onPause open the feedback dialog unless the user left
	 * on purpose or the screen went off.
	 */
	private boolean mSocketDisconnect;
	
	/**
	 * Static sound switch, loaded in onCreate from shared preferences (default true). It gates
	 * preloading, game sounds and the new-message chime.
	 */
	protected static boolean PLAY_SOUNDS;

	PowerManager _powerManagement = null;
	PowerManager.WakeLock _wakeLock = null;
	WifiManager.WifiLock _wifiLock = null;

	/**
	 * Converts raw touches into _ts_ (down), _te_ (up) and _tp_ (move) messages for the game, with
	 * coordinates scaled into a 320-unit-wide space. Returning true consumes every event, so the
	 * WebView never handles them itself. setupWebView installs it only on SDK 10 and below.
	 */
	private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener() {

		private String TAG = "mWebViewTouchListener";

		public boolean onTouch(View v, MotionEvent event) {
			String message = "";
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				message = message + "{\"id\":\"_ts_\"";
				break;
			case MotionEvent.ACTION_UP:
				message = message + "{\"id\":\"_te_\"";
				break;
			case MotionEvent.ACTION_MOVE:
				message = message + "{\"id\":\"_tp_\"";
				break;
			default:
				// Other actions, such as cancel, are consumed without sending anything to the
				// game.
				return true;
			}
			// Scale the touch point to the game's coordinates
			float x1 = event.getX() * mWebViewTouchRatio;
			// mWebViewTouchRatio is 320 divided by the web view width. For a 640 px view it is
			// 0.5, so a touch at x = 400 becomes 200.
			float y1 = event.getY() * mWebViewTouchRatio;
			// The cast truncates toward zero, so 199.9 becomes 199.
			int x = (int) x1;
			int y = (int) y1;
			// Produces, for example, {"id":"_ts_","x":"200","y":"150"}, with both coordinates sent
			// as JSON strings.
			message = message + ",\"x\":\"" + x + "\",\"y\":\"" + y + "\"}";
			sendMessageToGame(message);
			return true;
		}
	};
	
	/**
	 * Rise of the award banner in pixels: 175 in portrait, 125 in landscape.
	 */
	private int mAwardAnimOffset;

	/**
	 * The last achievement received; listenToMessage sets it before showAwardAnimation reads its
	 * name and description.
	 */
	private Award mAward;

	/**
	 * Null until the game asks for a preload. It is static so the static PlaySoundFromMPThread can
	 * reach the preloaded players.
	 */
	private static GameSoundsSdCard mGameSounds ;

	/**
	 * Set only by onBackPressed; it keeps onPause from showing the connection feedback dialog.
	 */
	private boolean mOkToQuit;

	private FrameLayout.LayoutParams mWebViewParams;
	
	/**
	 * Static so the static updateList can refresh it from the avatar task. viewWillDisappear nulls
	 * it, because the inner adapter holds a reference to this activity.
	 */
	public static GameWindowChatAdapter mAdapter;

	/**
	 * One of six parallel lists, indexed by chat row, that getView reads at the same position.
	 * getCount uses this list, and receivedTextFromUser appends to it last, on the UI thread, so
	 * the other lists already hold the row's entries when it is drawn.
	 */
	private ArrayList<SpannableStringBuilder> mAdapterList;
	
	/**
	 * Null for room-update rows, which getView shows with the plain room-update layout.
	 */
	private ArrayList<User> mAdapterUserList;

	private ArrayList<String> mAdapterBubbleList;
	
	/**
	 * Raw bubble id for each row, used to look up the font colour. mAdapterBubbleList holds the
	 * resolved drawable suffix instead.
	 */
	private ArrayList<String> mAdapterBubbleIdList;

	/**
	 * Avatar per row; null until GetBitmapThread stores the download.
	 */
	private ArrayList<Bitmap> mBitmapAdapterList;
	
	/**
	 * True while an avatar download is running for that row, so getView does not start a second
	 * one.
	 */
	private ArrayList<Boolean> mThreadBusyList;

	/**
	 * Manifest entry for mGameID. mPath is the URL loaded into the web view, and mHasChatArea
	 * decides whether chat is set up and shown.
	 */
	private GameInfo mGameInfo;

	private String mSocketStatusMessage;

	private ScreenReceiver mReceiver;
	
	private PresenceEngineForGames mPresenceEngine;
	
	private String mEchoMessage;
	
	private SpannableEmoticonText mSpannableText;
	
	private MediaPlayer mNewMessageSound;
	
	private MediaPlayer mSound;
	
	private EditText mMessage;

	private static ListView mList;

	private float mWebViewTouchRatio;

	private String mGameID;

	private String mRoomID;

	private boolean mDisconnected;

	private Timer mGameTimer;

	private Timer mResizeTimer;

	/**
	 * Pending outbound JSON for the game. Writers on the UI, timer and bridge threads all append
	 * under the activity monitor, the same one checkGameForMessages holds while draining.
	 */
	private StringBuffer mGameMessages;

	private WebView mWebView;

	
	/**
	 * Re-applies the orientation visibility, rebinds the chat list to the new orientation's list
	 * view (which also resizes the web view), and schedules a _resize_ message for the game.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setGameWindowLayout();	
		setupChatList();
		sendResizeToGame();
	}
	
	/**
	 * A single layout holds both the portrait and the landscape chat views, and this toggles their
	 * visibility. Any orientation other than landscape, including undefined, gets the portrait
	 * arrangement.
	 */
	private void setGameWindowLayout() {
		FrameLayout 	chatLayoutPortrait;
		LinearLayout 	messageTextPortrait;
		LinearLayout 	messageTextLandscape;
				
		chatLayoutPortrait  			= (FrameLayout) findViewById(R.id.game_window_chat_list_layout_portrait);
		messageTextPortrait 			= (LinearLayout) findViewById(R.id.game_window_message_text_layout_portrait);
		messageTextLandscape 			= (LinearLayout) findViewById(R.id.game_window_chat_layout_landscape);
		
		switch (getResources().getConfiguration().orientation) 
		{
	        case Configuration.ORIENTATION_LANDSCAPE:
	        	chatLayoutPortrait.setVisibility(View.GONE);
	        	messageTextPortrait.setVisibility(View.GONE);
	        	messageTextLandscape.setVisibility(View.VISIBLE);
	        	break;
	        default:
	        	chatLayoutPortrait.setVisibility(View.VISIBLE);
	        	messageTextPortrait.setVisibility(View.VISIBLE);
	        	messageTextLandscape.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float pollIntervalSeconds;
		
		// permitAll turns off all thread-policy checks, so disk or network work on the main thread
		// is neither flagged nor stopped.
		if (Utils.getSdkVersion() >= 11) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// Registered before the early-exit checks. onDestroy unregisters it whenever mWentToSleep
		// is false, including after an early finish.
		initializeScreenReceiver();

		Bundle extras = getIntent().getExtras();
		// Without extras, mGameInfo stays null and the check below finishes the activity.
		if(extras!= null) {
			mRoomID = extras.getString("roomID");
			mGameID = extras.getString("gameID");
			// finish() alone does not end onCreate, so each failed check also returns, which skips
			// the setup below.
			if(mGameID == null) {
				finish();
				return;
			}
			ApplicationClass app = ApplicationClass.getInstance();
			if(app == null || null == ApplicationClass.mGameManifest) {
				finish();
				return;
			}
			if (ApplicationClass.mGameManifest == null) {
				finish();
			}
			// An id missing from the manifest gives null here, which ends the activity just below.
			mGameInfo = ApplicationClass.mGameManifest.get(mGameID);
		}
		if (mGameInfo == null) {
			finish();
			return;
		}
		
		if (LOCK_WIFI) {
			keepOnStart();
		}

		setContentView(R.layout.game_window_portrait);

		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // prevent the keyboard from displaying on startup
		
		// Set up the emoticon text
		SpannableEmoticonText.init(this);
		mSpannableText = SpannableEmoticonText.getInstance();
		
		getListeners();
		
		setGameWindowLayout();
				
		// A configured rate of 0 gives infinity here, and the int cast below turns it into
		// Integer.MAX_VALUE milliseconds.
		pollIntervalSeconds = 1.0f/ (Utils.getFloat("game-polling-fps"));
		mPollingFrequency = (int) (pollIntervalSeconds * 1000);
		mGameMessages = new StringBuffer(1000);
		mDisconnected = false;

		boolean playSounds;
		// Get the current value of shared preferences
		SharedPreferences sharedPreferences;
		// Mode 0 is Context.MODE_PRIVATE.
		sharedPreferences = ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", 0);
		playSounds = sharedPreferences.getBoolean("shared_preferences_game_sound", true);
		PLAY_SOUNDS = playSounds;
		
		// Builds the web view, starts the presence engine and sets up chat; see viewDidLoad for
		// the order.
		viewDidLoad();
	
		// Set this flag to tell the main activity group that the game window is visible
		MainActivityGroup.mGameInForeground = true;
		
		// Control sound using volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Records a page view for this screen.
		Analytics.trackPage(this, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the screen's tag as a toast only when the string resource toast_window_name is
		// "yes".
		if(this.getResources().getString(R.string.toast_window_name).equals("yes")) {
			Toast.makeText(this, TAG, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mWentToSleep = false;
		
		// ScreenReceiver.isScreenOn is kept up to date by the receiver registered in onCreate.
		// With the screen off, teardown happens here rather than in onDestroy.
		if (!ScreenReceiver.isScreenOn) {
			mWentToSleep = true;
			// Unregister the ScreenReceiver
			unregisterReceiver(mReceiver);
		} 
		
		mGameThreadRunning = false;
		
		// Releases each preloaded game sound. The NullPointerException is caught for the case
		// where the game never asked for a preload and mGameSounds is still null.
		try {
			for(MediaPlayer mp : mGameSounds.mSavedSoundsList.values()) {
				mp.release();
			}
		} catch(NullPointerException ex) {
			// do nothing
		}
		
		if (mSound != null) {
			mSound.release();
		}
		
		if (LOCK_WIFI) {
			keepOnStop();
		}
		
		MainActivityGroup.mGameInForeground = false;

		if (mWentToSleep) {		
			viewWillDisappear(false);
		}
		
		// Runs on every pause, so leaving the screen for any reason ends the game, and a later
		// launch starts it fresh.
		finish();
		
		// Opens the feedback dialog only when the socket dropped, the user did not press back, and
		// the screen is still on.
		if (!mOkToQuit) {
			if (mSocketDisconnect) {
				if (!mWentToSleep) {
					Intent i = new Intent(this, FeedbackDialog.class);
					i.putExtra("extras_error_code", "GW-436");
					i.putExtra("extras_error_message", "Check your device's connection.");
					startActivity(i);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// When onPause already ran with the screen off, the receiver is gone and the view is torn
		// down, so repeating either step is skipped.
		if (!mWentToSleep) {
			unregisterReceiver(mReceiver);
			viewWillDisappear(false);
		}
		
		// The chime is released here rather than in onPause, because receivedTextFromUser may
		// still play it until the activity is destroyed.
		if (mNewMessageSound != null) {
			mNewMessageSound.release();
		}
	}

	/**
	 * A partial wake lock keeps the CPU running, and a Wi-Fi lock keeps the radio active, so the
	 * game connection survives while the game is shown. Wake locks are reference counted by
	 * default, and this single acquire pairs with the single release in keepOnStop.
	 */
	private void keepOnStart() {     
		if ( _powerManagement == null ) {
			_powerManagement = (PowerManager) getSystemService(Context.POWER_SERVICE);
		}
		if ( _wakeLock == null ) {
			_wakeLock = _powerManagement.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "0 Backup power lock");
		}
		_wakeLock.acquire();

		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			_wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
			_wifiLock.acquire();
		}     
	}

	private void keepOnStop() {
		if (null != _wifiLock) {
			// The isHeld checks avoid releasing a lock that is not held, which throws for a wake
			// lock.
			if (_wifiLock.isHeld()) {
				_wifiLock.release();
			}
		}
		if (null != _wakeLock) {
			if (_wakeLock.isHeld()) {
				_wakeLock.release();
			}
		}
	}

	/**
	 * Stops the polling loop and the presence engine, cancels any pending poll, and empties the
	 * web view, clearing its history and cache (including disk files). A GameTimer already posted
	 * will see mGameThreadRunning false and not reschedule.
	 */
	public void viewWillDisappear(boolean inAnimated) {

		// Destroy the game thread
		mGameThreadRunning = false;
		
		if(mPresenceEngine != null) {
			mPresenceEngine.forceStop();
			mPresenceEngine.stop();
			mPresenceEngine = null;
		}
		
		if (mGameTimer != null) {
			mGameTimer.cancel();
			mGameTimer = null;
		}

		if (mWebView != null) {
			mWebView.setVisibility(View.GONE);
			mWebView.stopLoading();
			mWebView.loadUrl("");
			mWebView.clearHistory();
			mWebView.clearCache(true);
		}
		
		// Clearing the statics keeps the finished activity from staying reachable through them.
		mList = null; 
		mAdapter = null;
	}

	private void getListeners() {

	}

	/**
	 * Chat is set up only for games with a chat area. Otherwise mAdapter and the parallel lists
	 * stay uncreated.
	 */
	public void viewDidLoad() {
		
		// Create notification sound
		mNewMessageSound = MediaPlayer.create(this, R.raw.newmsg);
		
		// Sets up the web view (before the engine, whose connection loads the game into it)
		setupWebView();
		
		// Instantiate the presence engine
		mPresenceEngine = new PresenceEngineForGames(mRoomID,this);
		// init is called before start.
		mPresenceEngine.init();
		mPresenceEngine.start();
		
		// Create the chat display view only for those games that have a chat area
		if (mGameInfo.mHasChatArea) {
			setupChatList();
		}
	}

	/**
	 * Called from onPageFinished once the game page loads; it starts the self-rescheduling poll.
	 */
	public void viewDidAppear(boolean inAnimated) {
		
		// Start polling the game for messages
		checkGameForMessages();
	}

	/**
	 * Plays the award sound and slides the coin image up over 1000 ms, holds it for 500 ms, then
	 * slides it back over 1000 ms and hides it. When setBalance is true, coins is passed to the
	 * subscriber's balance object.
	 */
	private void creditUserOnBehalfOfGame(int coins, boolean setBalance,
			boolean showCoinAnimation) {
		if (showCoinAnimation) {
			// Start the coins animation
			playSound("award");
			mCoinsView = (ImageView) findViewById(R.id.coins_view);
			mCoinsView.setBackgroundResource(R.drawable.coin_frames);

			// Get the background, which has been compiled to an AnimationDrawable object
			AnimationDrawable coinsAnimation;
			// The coin_frames background must be a frame animation for this cast to succeed.
			coinsAnimation = (AnimationDrawable) mCoinsView.getBackground();

			// Start the animation (looped playback by default).
			coinsAnimation.start();

			mAnimOffset = 350;
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mAnimOffset = 250;
			}
			// A negative y delta moves the image up. The distance is in pixels, not dp.
			Animation anim = new TranslateAnimation(0, 0, 0, -mAnimOffset); 

			anim.setDuration(1000);
			anim.setInterpolator(new LinearInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener(){

				public void onAnimationStart(Animation animation) {
					((ImageView)findViewById(R.id.coins_view)).setVisibility(ImageView.VISIBLE);

				}

				public void onAnimationEnd(Animation animation) {
					// From and to are equal, so the image stays at the top for 500 ms. Each stage
					// starts from where the last one ended, because a finished TranslateAnimation
					// does not keep its offset.
					Animation anim = new TranslateAnimation(0, 0, -mAnimOffset, -mAnimOffset); 
					anim.setDuration(500);
					anim.setInterpolator(new LinearInterpolator());
					anim.setAnimationListener(new Animation.AnimationListener(){
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							Animation anim = new TranslateAnimation(0, 0, -mAnimOffset, 0); 
							anim.setDuration(1000);
							anim.setInterpolator(new LinearInterpolator());
							anim.setAnimationListener(new Animation.AnimationListener(){

								public void onAnimationStart(Animation animation) {

								}

								public void onAnimationEnd(Animation animation) {
									((ImageView) findViewById(R.id.coins_view)).setVisibility(ImageView.GONE);
								}

								public void onAnimationRepeat(Animation animation) {

								}});
							mCoinsView.startAnimation(anim);
						}
						public void onAnimationRepeat(Animation animation) {

						}});
					mCoinsView.startAnimation(anim);
				}

				public void onAnimationRepeat(Animation animation) {

				}});
			mCoinsView.startAnimation(anim);
		}
		if (setBalance) {
			ApplicationClass.mSubscriber.mBalance.setBalance(coins);
		}
	}

	public void sendBalanceToGame() {
		// Set up the balance message to send to the game
		String msg;
		// Produces, for example, {"id":"_balance_","total":"120"}, with the total sent as a
		// string.
		msg = "{\"id\":\"_balance_\",\"total\":\"" + ApplicationClass.mSubscriber.mBalance.mTotal + "\"}";
		sendMessageToGame(msg);
	}

	public void sendResizeToGame() {
		// Each call creates a new Timer, which runs one ResizeTimer after RESIZE_DELAY_MS on its
		// own thread.
		mResizeTimer = new Timer();
		mResizeTimer.schedule(new ResizeTimer(), RESIZE_DELAY_MS);
	}
	
	/**
	 * Maps view pixels to the game's 320-unit width. A 480 px wide view gives 320/480 = 0.667. It
	 * relies on setWebViewWidth having stored an explicit pixel width; constants such as
	 * MATCH_PARENT are negative and would give a negative ratio.
	 */
	private float getWebViewTouchRatio() {
		FrameLayout.LayoutParams webViewParams;
		webViewParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
		float ratio = 320.0F / (float)webViewParams.width;
		return ratio;
	}
	
	public void sendInfoToGame() {
		// Add username, and images for maps
		String msg = String.format("{\"id\":\"_info_\",\"user\":\"%s\",\"images\":\"%s\"}", 
				ApplicationClass.mSubscriber.mUserID,
				mImageServer);
		sendMessageToGame(msg);
		echoMessage(ANDROID_TO_GAME,msg);
	}

	/**
	 * Callers run on the UI thread, timer threads and the bridge runnable, so this shares the
	 * activity monitor with the drain in checkGameForMessages. The first fragment opens the
	 * wrapper and each later one is preceded by a comma. For example, A then B leaves
	 * {"msglist":[A,B, and the drain adds the closing ]}. Each inMessage must be a complete JSON
	 * value.
	 */
	public synchronized void sendMessageToGame(String inMessage) {
		if (mGameMessages.length() == 0) {
			mGameMessages.append("{\"msglist\":[");
		} else {
			mGameMessages.append(",");
		}
		mGameMessages.append(inMessage);
	}

	/**
	 * Runs on the UI thread, because it calls WebView.loadUrl; GameTimer hops there with
	 * runOnUiThread. Each run drains the queue, calls the page once, and schedules the next run,
	 * so only one chain exists at a time.
	 */
	private void checkGameForMessages() {

		int messageLength;
		String messages;
		String jscript;
		String url;

		// Cancelling first means a second call, for example when index.html loads again, replaces
		// the pending run instead of starting a parallel chain.
		if (mGameTimer != null) {
			mGameTimer.cancel();
			mGameTimer = null;
		}

		if (mGameThreadRunning) {
			// Reading and clearing under one lock means a fragment appended during the drain goes
			// into the next batch rather than being lost.
			synchronized (this) {
				messageLength = mGameMessages.length();
				messages = mGameMessages.toString();
				mGameMessages.setLength(0); 
			}

			if (messageLength > 0) {
				// Closes the wrapper opened in sendMessageToGame, for example {"msglist":[A,B]}.
				messages = messages + "]}";
				jscript = "messageDuplexer('" + escapeJavaScriptString(messages) + "');";
				url = "javascript:" + jscript;
				mWebView.loadUrl(url);
			} else {
				jscript = "messageDuplexer('');";
				url = "javascript:" + jscript;
				mWebView.loadUrl(url);
			}
			messageLength = mGameMessages.length();
			// A new Timer each tick, since the previous one was cancelled above.
			mGameTimer = new Timer();
			mGameTimer.schedule(new GameTimer(), mPollingFrequency);
		}
	}

	private static String escapeJavaScriptString(String in) {
		StringBuilder sb = new StringBuilder(in.length() + 16);
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\'') {
				sb.append("\\'");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '%' || c == '<' || c == '>') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * With sounds on, GameSoundsSdCard loads the files, and listenToMessage sends _soundsloaded_
	 * when GAME_SOUNDS_PRELOADED_MSG arrives. With sounds off, the reply goes out at once, so the
	 * game never waits for a preload.
	 */
	public void preloadSoundsOnBehalfOfGame(String msg,ArrayList<Object> inURLs) {
		if (PLAY_SOUNDS) {
			// Preload the sounds
			mGameSounds = new GameSoundsSdCard(inURLs,this);
		} else {
			// Let the game know that the sound files have loaded
			sendMessageToGame("{\"id\":\"_soundsloaded_\"}");
		}
	}

	/**
	 * One short-lived thread per sound. The catches cover only creating and starting the thread;
	 * errors inside it are handled in PlaySoundFromMPThread.
	 */
	public void playSoundOnBehalfOfGame(String inPath) {
		if (PLAY_SOUNDS) {
			try {
				Thread thread = new PlaySoundFromMPThread(inPath);
				thread.start();
			} catch (IllegalArgumentException e1) {
				// ignore
			} catch (IllegalStateException e1) {
				// ignore
			}
		}
	}

	/**
	 * Builds a new SimpleDateFormat for each call with the default locale. An invalid pattern
	 * throws IllegalArgumentException.
	 */
	public static String getCurrentTime(String dateFormat) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(cal.getTime());
	}

	/**
	 * A two-button dialog that loads either the game URL or a test page into the web view.
	 */
	private void promptToLoadWebGame() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set icon, title and message
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("FunChat");
		alertDialogBuilder.setMessage("Load the game?");

		alertDialogBuilder.setPositiveButton("Game",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				String msg = "Loading game URL: " + mGameInfo.mPath;
				echoMessage(SERVER_TO_ANDROID,msg);
				mWebView.loadUrl(mGameInfo.mPath);
			}
		});

		alertDialogBuilder.setNegativeButton("HTML5 test",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
				mWebView.loadUrl("http://html5test.com/");
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Dispatches broadcast messages by id. inObject is an XMLTag for server messages and an Award
	 * for ACHIEVEMENT_AWARDED; other ids are ignored.
	 */
	public void listenToMessage(int inMessage, Object inSource, Object inObject) {
		String msg;
		XMLTag tag;
		String text;
		switch (inMessage) {
		case MessageIDs.SERVERMSG_MESSAGE_FROM_USER_MSG: // Chat message
			if (LISTEN_TO_GAME_MESSAGES) {
				tag = (XMLTag) inObject;
				msg = "Incoming message: " + tag.getAttribute("text");
				echoMessage(SERVER_TO_ANDROID,msg);
				if (mGameInfo.mHasChatArea) {
					// Messages without an avatar attribute become system rows with no user, shown
					// in the room-update layout.
					if (tag.getAttribute("avatar") == null) {
						receivedTextFromUser(null,null,null,tag.getAttribute("text"),null);
					} 
					else {
						receivedTextFromUser(
								tag.getAttribute("user"),
								tag.getAttribute("name"),
								tag.getAttribute("avatar"),
								tag.getAttribute("text"),
								tag.getAttribute("bubble"));
					}
				}
			}
			break;
		case MessageIDs.SERVERMSG_USER_ENTERED_ROOM_MSG: // Participant joined
			if (mGameInfo.mHasChatArea) {
				tag = (XMLTag) inObject;
				// Replaces the %@ placeholder with the name; a missing name becomes the text null
				// through String.valueOf.
				text = "\"%@\" entered the room.".replace("%@", String.valueOf(tag.getAttribute("name")));
				receivedTextFromUser(null,null,null,text,null);
			}
			break;
		case MessageIDs.SERVERMSG_USER_EXITED_ROOM_MSG: // Participant left
			if (mGameInfo.mHasChatArea) {    		
				tag = (XMLTag) inObject;
				text = "\"%@\" left the room.".replace("%@", String.valueOf(tag.getAttribute("name")));
				receivedTextFromUser(null,null,null,text,null);
			}
			break;
		case MessageIDs.SERVERMSG_GAME_MSG:
			// This message comes from the server
			tag = (XMLTag) inObject;
			if (tag != null) {
				try {
					// The CDATA bytes are decoded as UTF-8 and queued unchanged, so they must
					// already be a JSON value for the msglist array. Missing CDATA ends in the
					// caught NullPointerException.
					msg  = new String(tag.getCData(),"UTF-8");
					sendMessageToGame(msg);
					echoMessage(SERVER_TO_GAME,msg);
				} catch (UnsupportedEncodingException e) {
					// Do nothing, go on
				} catch(NullPointerException e) {
				}
			}
			break;
		// The game page is loaded only once the socket is up, and each connected event loads it
		// again.
		case MessageIDs.SOCKET_CONNECTED_MSG:
			mDisconnected = false;

			msg = "SOCKET CONNECTED";
			echoMessage(SERVER_TO_ANDROID,msg);

			msg = "Loading game URL: " + mGameInfo.mPath;
			echoMessage(SERVER_TO_ANDROID,msg);

			// Load the game into the web view
			mWebView.loadUrl(mGameInfo.mPath);
			break;
		// Both branches mark the disconnect and close the window through checkForDisconnect.
		// onPause then sees mSocketDisconnect and may show the feedback dialog.
		case MessageIDs.SOCKET_DISCONNECTED_MSG:
			// Check for actual disconnect
			mSocketDisconnect = true;
			if (!mDisconnected) {
				mDisconnected = true;
				checkForDisconnect();
			} else {
				mDisconnected = true;
				checkForDisconnect();
			}
			break;
		case MessageIDs.ACHIEVEMENT_AWARDED:
			mAward = (Award) inObject;		
			// The award's balance is credited with the coin animation, then the name and
			// description banner slides in.
			int balance = mAward.getBalance();
			creditUserOnBehalfOfGame(balance,SET_BALANCE,SHOW_COIN_ANIMATION);
			
			showAwardAnimation();
			break;
		case MessageIDs.GAME_SOUNDS_PRELOADED_MSG:
			sendMessageToGame("{\"id\":\"_soundsloaded_\"}");
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only when the award has both a name and a description. It uses the same three-stage
	 * slide as the coins, over 175 px in portrait and 125 px in landscape, and leaves the banner
	 * visible afterwards.
	 */
	private void showAwardAnimation() {
		// Start the Award name and description animation
		if ((mAward.getName() != null) && (mAward.getDescription() != null)) {

			// Set award name and description
			TextView titleView = (TextView) findViewById(R.id.achievement_notification_title_text);
			titleView.setText(mAward.getName());
			TextView textView = (TextView) findViewById(R.id.achievement_notification_description_text);
			textView.setText(mAward.getDescription());

			mAwardView = (LinearLayout) findViewById(R.id.achievement_notification_award_layout);
			mAwardAnimOffset = 175;
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mAwardAnimOffset = 125;
			}
			Animation anim = new TranslateAnimation(0, 0, 0, -mAwardAnimOffset); 

			anim.setDuration(mAnimDuration);
			anim.setInterpolator(new LinearInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener(){

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					Animation anim = new TranslateAnimation(0, 0, -mAwardAnimOffset, -mAwardAnimOffset); 
					anim.setDuration(500);
					anim.setInterpolator(new LinearInterpolator());
					anim.setAnimationListener(new Animation.AnimationListener(){

						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							Animation anim = new TranslateAnimation(0, 0, -mAwardAnimOffset, 0); 
							anim.setDuration(1000);
							anim.setInterpolator(new LinearInterpolator());
							anim.setAnimationListener(new Animation.AnimationListener(){

								public void onAnimationStart(Animation animation) {

								}

								public void onAnimationEnd(Animation animation) {
								}

								public void onAnimationRepeat(Animation animation) {

								}});
							mAwardView.startAnimation(anim);
						}

						public void onAnimationRepeat(Animation animation) {

						}});
					mAwardView.startAnimation(anim);
				}

				public void onAnimationRepeat(Animation animation) {
				}});
			mAwardView.startAnimation(anim);				    	
		}
	}

	private void echoMessage(int type, String msg) {
	}

	/**
	 * Closing the activity sends it through onPause, where the disconnect flag decides whether
	 * feedback is shown.
	 */
	private void checkForDisconnect() {
		finish();
	}

	/**
	 * Blank or whitespace-only input sends nothing; it only refocuses the field and hides the
	 * keyboard. The field is cleared before sending, and if the expletive filter fails with
	 * IOException, the unfiltered text goes out.
	 */
	public void doSendAction() {
		String text = mMessage.getText().toString().trim();
		if (!text.equals("")) {
			mMessage.setText(null);

			Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
			if (Utils.getBoolean("expletive-filter-games")) {
				try {
					ExpletiveFilter expletiveFilter = new ExpletiveFilter();
					text = expletiveFilter.filter(text);
				} catch (IOException e) {
					// send the unfiltered text
				}
			}

			// Sent with the subscriber's default bubble id and the current room.
			mPresenceEngine.sendChatMsg(text, bubble
					.mID, null, null, mRoomID);
		}

		mMessage.requestFocus();
		// Hide the keyboard after launching the message send		
		hideKeyboard();
	}

	/**
	 * Registered on the page as the JavaScript object android. The page calls
	 * sendMessageToAndroid, the WebView delivers the call off the UI thread, and the work is
	 * posted to mAndroidBridgeHandler.
	 */
	private class AndroidBridge {

		private static final String TAG = "AndroidBridge";

		@SuppressWarnings({ "static-access", "unchecked" })
		public void sendMessageToAndroid(String inResult) {
			final String result = inResult;

			// Parse the incoming message and just forward it to the server, if it is a message
			// that the game needs to communicate to the service.
			mAndroidBridgeHandler.post(new Runnable() {
				public void run() {
					if ((result != null) && (result.length() > 0)) {
						// A single call may carry several messages, joined by "\n\r".
						ArrayList<Object> messages = Utils.componentsSeparatedByString(result,"\n\r");

						for(Object msgObject : messages) {
							String msg = (String) msgObject; 
							if (msg.length() > 0) {
								// Routing is by prefix: action and ready lines go raw to the
								// server, while balance and info are answered locally by queuing a
								// reply to the game.
								if (msg.startsWith("message=action")) {
									if (mPresenceEngine != null) {
										mPresenceEngine.sendGameMsg(msg);
									}
									echoMessage(GAME_TO_SERVER, msg);
								} else if (msg.startsWith("message=balance")) {
									sendBalanceToGame();
									echoMessage(ANDROID_TO_GAME,msg);
								} else if (msg.startsWith("message=credit")) {
									// Not implemented
								} else if (msg.startsWith("message=info")) {
									sendInfoToGame();
									echoMessage(GAME_TO_ANDROID,msg);
								} else if (msg.startsWith("message=ready")) {
									if (mPresenceEngine != null) {
										mPresenceEngine.sendGameMsg(msg);
									}
									echoMessage(GAME_TO_SERVER,msg);
								} else if (msg.startsWith("message=preloadsounds")) {
									// The paths field holds sound URLs separated by semicolons;
									// each becomes one entry for the preload.
									ArrayList<Object> paths = Utils.componentsSeparatedByString(FormDecoder.decoderWithString(msg).getValue("paths"),";");
									preloadSoundsOnBehalfOfGame(msg,paths);
									mEchoMessage = msg;
								} else if (msg.startsWith("message=playsound")) {
									String path = FormDecoder.decoderWithString(msg).getValue("path");
									playSoundOnBehalfOfGame(path);
								} else if (msg.startsWith("message=log")) {
									msg = FormDecoder.decoderWithString(msg).getValue("logmsg");
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Appends one chat row across all six parallel lists. A null user id marks a system line,
	 * which gets no user and plays no chime. The bubble value becomes a drawable name in getView:
	 * resource id 7 gives bubble_7, or bubble_7_r for the subscriber's own messages.
	 */
	public void receivedTextFromUser(String inUserID, String inName, String inAvatar, String inText,String inBubbleID) {

		BubbleManifest bubbleManifest;
		BubbleModel bubbleModel;
		
		User user = null;
		if (inUserID != null) {
			user = new User(inUserID, inName, inAvatar,false, true);

			if (PLAY_SOUNDS) {
				try {
					// Seeking to 0 restarts the chime if it is still playing from an earlier
					// message.
					mNewMessageSound.seekTo(0);
					mNewMessageSound.start();
				} catch (Exception e) {
				}
			}
		}
		// The lists exist only after GameWindowChatAdapter has been constructed in setupChatList.
		if (mAdapterUserList != null) {
			mAdapterUserList.add(user);	
		}
		// Get the right bubble
		bubbleManifest = ApplicationClass.getInstance().mBubbleManifest;
		if ((inBubbleID != null) && (bubbleManifest != null)) {
			bubbleModel = bubbleManifest.getModelByID(inBubbleID);
			if (bubbleModel != null) {
				mAdapterBubbleList.add(String.valueOf(bubbleModel.mResourceID));
			} else {
				// A known manifest with an unknown bubble id falls back to the fixed suffix "61".
				mAdapterBubbleList.add("61");
			}
		} else {
			if (mAdapterBubbleList != null) {
				mAdapterBubbleList.add(inBubbleID);
			}
		}
		
		mAdapterBubbleIdList.add(inBubbleID);
			
		// The avatar bitmap is filled in later by a thread
		mBitmapAdapterList.add(null);

		mThreadBusyList.add(false);

		if (mAdapter != null) {
			/* Use the simple @text for adding a new row into the list */
			final String text = (inText != null) ? inText : "";
			// The text is added last, on the UI thread, so getCount grows only after every other
			// list already holds this row.
			runOnUiThread(new Runnable() {
		        public void run() {
		        	try {
		        		if (mAdapter != null) {
		        			mAdapter.add(text);
		        		}
			        	// Scrolls to the newest row only while the game is in the foreground.
			        	if (MainActivityGroup.mGameInForeground && mAdapter != null) {
				    		mList.setSelection(mAdapter.getCount()-1);
			        	}
		        	} catch (IllegalStateException e) {
		        		// do nothing
		        	}
		        }
			});
		}
	}
	/**
	 * Runs on its Timer's thread. It queues _resize_ for the next poll and refreshes the touch
	 * ratio from the current layout width.
	 */
	private class ResizeTimer extends TimerTask {

		@Override
		public void run() {
			String msg = "{\"id\":\"_resize_\"}";
			sendMessageToGame(msg);
			echoMessage(ANDROID_TO_GAME,msg);
			
			mWebViewTouchRatio = getWebViewTouchRatio();
		}	
	}

	/**
	 * For example, an 800x480 landscape screen gives 480 - 35 = 445, so the view is 445x445. A
	 * 480x800 portrait screen gives 480x480 and a touch ratio of 320/480 = 0.667.
	 */
	private void setWebViewWidth() {

		DisplayMetrics dm;

		if (mWebView != null) {

			mWebViewParams = (FrameLayout.LayoutParams) mWebView
					.getLayoutParams();

			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			/*
			 * The web view is square: screen height minus 35 in landscape,
			 * screen width in portrait
			 */
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mWebViewParams.width = dm.heightPixels - 35;
				mWebViewParams.height = dm.heightPixels - 35;
			} else {
				// Height = Width for web view
				mWebViewParams.width = dm.widthPixels;
				mWebViewParams.height = dm.widthPixels;
			}

			mWebView.setLayoutParams(mWebViewParams);
			mWebViewTouchRatio = getWebViewTouchRatio();				
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items; returning true lets the menu be shown.
		boolean result = true;
		return result;
	}

	/**
	 * Maps fixed item ids to test actions. Ids not listed return false, which leaves default
	 * handling in place.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case 10: // Test sounds loaded message			
			sendMessageToGame("{\"id\":\"_soundsloaded_\"}");
			handled = true;
			break;

		case 12: // Test send message
			sendInfoToGame();		
			handled = true;
			break;
			
		case 13: // Send "message=ready"
			String msg = "message=ready";
			mPresenceEngine.sendGameMsg(msg);
			echoMessage(GAME_TO_SERVER,msg);
			handled = true;
			break;

		case 18: // Resize
			sendResizeToGame();
			handled = true;
			break;

		case 19: // Toggle user agent
			setUserAgent();
			Toast.makeText(this, mWebView.getSettings().getUserAgentString(), Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case 20: // Redraw
			mWebView.invalidate();
			handled = true;
			break;

		case 22: // Set initial scale
			// setInitialScale takes a percentage, so 50 is half size.
			int initialScale = 50;
			mWebView.setInitialScale(initialScale);
			handled = true;
			break;

		case 23: // Reset layout
			setGameWindowLayout();
			setupChatList();
			sendResizeToGame();
			handled = true;
			break;

		case 24: // Light touch mode
			Toast.makeText(this, "Light touch mode is " + mWebView.getSettings().getLightTouchEnabled(), Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case 31: // Start playback 
			runOnUiThread(new Runnable() {
		        public void run() {
		        	playSound("mus_eyelotto_music");
		        }
			});
			handled = true;
			break;

		case 41: // Reload index page
            runOnUiThread(new Runnable() {
                public void run() {
                   mWebView.loadUrl(mGameInfo.mPath);
                }
             });

			handled = true;
			break;
		}

		return handled;

	}

	/**
	 * Appends a token to whatever the agent string is now, so repeated calls add it again each
	 * time.
	 */
	private void setUserAgent() {
		String userAgentString;
		userAgentString = mWebView.getSettings().getUserAgentString();
		mWebView.getSettings().setUserAgentString(userAgentString + " ;FunMo");
	}

	/**
	 * Creates the adapter only once, so rows survive rotation. It binds the current orientation's
	 * list, carries over the draft text from the other orientation's field, wires Enter and both
	 * send buttons to doSendAction, then resizes the web view.
	 */
	private void setupChatList() {

		if (mAdapter == null) {
			mAdapter = new GameWindowChatAdapter(this);
		}
		
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mList = (ListView) findViewById(R.id.list_landscape);
		} else {
			mList = (ListView) findViewById(R.id.list_portrait);
		}

		mList.setAdapter(mAdapter);
		// A transparent cache hint keeps list scrolling from drawing an opaque background.
		mList.setCacheColorHint(0);
		mList.setSmoothScrollbarEnabled(false);
		mList.setDivider(null);
		mList.setVerticalScrollBarEnabled(false);
		mList.setSelection(mAdapter.getCount()-1);
		mList.setScrollingCacheEnabled(true);

		TextView empty;
		
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			empty = (TextView) findViewById(R.id.empty_landscape);
			mMessage = (EditText) findViewById(R.id.game_window_message_text_landscape);
			EditText otherEditText = (EditText) findViewById(R.id.game_window_message_text_portrait);
			// Copies any draft typed in the other orientation's field, which is now hidden.
			mMessage.setText(otherEditText.getText());
		} else {
			empty = (TextView) findViewById(R.id.empty_portrait);
			mMessage = (EditText) findViewById(R.id.game_window_message_text_portrait);
			EditText otherEditText = (EditText) findViewById(R.id.game_window_message_text_landscape);
			mMessage.setText(otherEditText.getText());
			
		}

		empty.setVisibility(View.GONE);

		mMessage.setOnKeyListener(new View.OnKeyListener() {
			// Only the Enter key-down is consumed; the key-up and all other keys pass through to
			// the field.
			public synchronized boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					doSendAction();
					handled = true;
				}
				return handled;
			}
		});

		mMessage.requestFocus();
		hideKeyboard();

		Button mLandscapeSendButton = (Button) findViewById(R.id.game_window_send_button_landscape);
		mLandscapeSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doSendAction();
			}
		});

		Button mPortraitSendButton = (Button) findViewById(R.id.game_window_send_button_portrait);
		mPortraitSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doSendAction();
			}
		});

		setWebViewWidth();
	}

	/**
	 * Uses mMessage's window token; any failure is swallowed so hiding the keyboard never breaks
	 * sending.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if((imm != null) && (mMessage != null)) {
		    	imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Static so GetBitmapThread's result can refresh all rows once an avatar arrives.
	 */
	public static void updateList(String position) {

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Setting mOkToQuit keeps onPause from treating this exit as a connection failure.
	 */
	@Override
	public void onBackPressed() {
		// Leaving on purpose, not because of a disconnect
		mOkToQuit = true;
		// Close the game window
		finish();
	}
	
	/**
	 * Exposes AndroidBridge as android, turns on JavaScript, installs both clients, and turns off
	 * focus, zoom and scrollbars. On SDK 10 and below, touches are forwarded by
	 * mWebViewTouchListener. It finishes by sizing the view square.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {

		if (mWebView != null) {
			mWebView = null;
		}

		mWebView = (WebView) findViewById(R.id.web_view);

		if (LOAD_WEB_VIEW) {
			mWebView.addJavascriptInterface(new AndroidBridge(), "android");
			mWebView.getSettings().setJavaScriptEnabled(true);

			// Force links and redirects to open in the WebView instead of in a browser
			mWebView.setWebChromeClient(new GameWebChromeClient());
			mWebView.setWebViewClient(new GameWebViewClient());

			mWebView.setFocusable(false);
			mWebView.setFocusableInTouchMode(false);
			mWebView.setHorizontalScrollBarEnabled(false); // disable scrollbars
			mWebView.setVerticalScrollBarEnabled(false); // disable scrollbars
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setSupportZoom(false);

			mWebView.getSettings().setLightTouchEnabled(false);

			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

			// On older Android versions the touch events are forwarded to the game by hand
			if (com.mivanex.funchat.android.utils.Utils.getSdkVersion() <= 10) {
				mWebView.setOnTouchListener(mWebViewTouchListener);
			}
		}

		setWebViewWidth();
	}

	/**
	 * Returning true from onJsTimeout asks the WebView to interrupt long-running scripts. Alerts
	 * are shown as native dialogs.
	 */
	private class GameWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsTimeout() {
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(GameWindow.this).setTitle("JavaScript alert").setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					result.confirm();
				}
			}).setCancelable(false).create().show();
			return true;
		}

 		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// do nothing
		}

		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// do nothing
		}
	}

	/**
	 * Plays a packaged raw sound by resource name and releases the previous effect first, so only
	 * one such sound plays at a time. MediaPlayer.create returns null on failure, and then nothing
	 * plays.
	 */
	private void playSound(String url) {
		final int soundId = getResourceIdForRaw(url);
		if (mSound != null) {mSound.release();}
		mSound = MediaPlayer.create(this, soundId);
		if (mSound != null) {mSound.start();}
	}

	/**
	 * getIdentifier returns 0 when no raw resource has that name.
	 */
	private int getResourceIdForRaw(String url) {
		String packageName = "com.mivanex.funchat.android";
		Context appInstance = ApplicationClass.getInstance()
				.getApplicationContext();
		return appInstance.getResources().getIdentifier(url, "raw", packageName);
	}

	/**
	 * Screen on and off broadcasts reach only receivers registered in code, so registration
	 * happens here at run time. The receiver keeps ScreenReceiver.isScreenOn current for onPause.
	 */
	private void initializeScreenReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Setting a WebViewClient keeps page navigation inside the web view instead of handing it to a
	 * browser.
	 */
	private class GameWebViewClient extends WebViewClient {

		/* *****  Callback Methods  ******************************************** */
		@Override
	    public void onLoadResource(WebView view, String url) {
	    	// do nothing
	    }

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {

			// do nothing

			return;
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			// Polling starts only for pages whose URL contains index.html, for example
			// .../index.html?x=1, and only while the window is running.
			if (url.contains("index.html")) {
				if (mGameThreadRunning) {
					GameWindow.this.viewDidAppear(false);
				}
			}
			echoMessage(WEBVIEW_TO_ANDROID,"Finished loading URL = " + url);
		}
	}

	/**
	 * Fires on the Timer thread and moves the poll to the UI thread, where the WebView must be
	 * used.
	 */
	class GameTimer extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					checkGameForMessages();
				}
			});
		}
	}

	/**
	 * Draws chat rows from the activity's parallel lists. Its constructor creates those lists
	 * anew, so a new adapter starts with no rows. Own messages use the right-hand layout, other
	 * users' the left, and system lines the room-update layout.
	 */
	class GameWindowChatAdapter extends BaseAdapter implements ListAdapter 
	{
		private static final String TAG = "GameWindowChatAdapter";

		private LayoutInflater mInflater;

		public GameWindowChatAdapter(Context context) { 
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			mAdapterList = new ArrayList<SpannableStringBuilder>();
			mAdapterUserList = new ArrayList<User>();
			mAdapterBubbleList = new ArrayList<String>();
			mAdapterBubbleIdList = new ArrayList<String>();
			mBitmapAdapterList = new ArrayList<Bitmap>();
			mThreadBusyList = new ArrayList<Boolean>();
		}

		public void add(String text) {
			if(text != null) {
				SpannableStringBuilder builder = new SpannableStringBuilder(text); // spannable
				mAdapterList.add(builder);
			}
		}

		public void addBuilder(SpannableStringBuilder builder) {
			mAdapterList.add(builder);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Generate a new view
			View view;
			boolean thisUser = false;

			User user = mAdapterUserList.get(position);
			if (user != null) {
				// A row is the subscriber's own when the sender name equals the subscriber's user
				// name.
				thisUser = user.mName.equals(ApplicationClass.mSubscriber.mUserName);

				if(thisUser) {
					view = mInflater.inflate(R.layout.game_window_chat_list_view_item_right, null);
				} else {
					view = mInflater.inflate(R.layout.game_window_chat_list_view_item, null);
				}
			} else {
				view = mInflater.inflate(R.layout.game_window_chat_list_room_update_item, null);
			}

			ViewHolder holder = new ViewHolder();
			view.setTag(holder);

			if (user != null) {
				// Set up the view item elements
				holder.avatar = (ImageView) view.findViewById(R.id.avatar);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.bubble = (FrameLayout) view.findViewById(R.id.bubble);

				// Fetch the avatar bitmap unless it is loaded or being loaded
				if ((user.mImageURL != null) && (mBitmapAdapterList.get(position) == null) && (!mThreadBusyList.get(position))) {

					// Fix the image URL
					String bitmapUrl = URLDecoder.decode(user.mImageURL).replace("&amp;", "&");

					updateThreadList(position,true);

					String avatarImage = bitmapUrl;

					// Use the subscriber's current avatar for this user's own messages
					if (thisUser) {
						// Own rows show the subscriber's current avatar instead of the URL carried
						// in the message.
						avatarImage = ApplicationClass.mSubscriber.mAvatarURL;
					}

					GetBitmapThread getAvatarBitmapThread = new GetBitmapThread();
					String[] args = {String.valueOf(position), avatarImage};
					getAvatarBitmapThread.execute(args);

				} else {
					if(mBitmapAdapterList.get(position) != null) {
						holder.avatar.setImageBitmap(mBitmapAdapterList.get(position));
					}
				}

				String bubbleName = "bubble_" + mAdapterBubbleList.get(position);
				if (thisUser) {bubbleName = bubbleName + "_r";}
				Drawable bubbleImage = getDrawableFromFolder(bubbleName);
				if (bubbleImage == null) {
					bubbleImage = getResources().getDrawable(R.drawable.icon);
				}

				holder.bubble.setBackgroundDrawable(bubbleImage);
				holder.name.setText(user.mName);
				holder.text.setText(mSpannableText.addSmileySpans(mAdapterList.get(position)));
				
				// The font colour comes from the bubble model for the row's raw bubble id; rows
				// without a model keep the layout's colour.
				BubbleModel bubbleModel = ApplicationClass.getInstance().mBubbleManifest.getModelByID(mAdapterBubbleIdList.get(position));
				if (bubbleModel != null) {
					holder.text.setTextColor(Color.parseColor(bubbleModel.mFontColor));
				}
			} else {	
				// System rows show their plain text, without smiley spans, name or avatar.
				holder.text = (TextView) view.findViewById(R.id.text);
				CharSequence txt = mAdapterList.get(position);
				holder.text.setText(txt);
			}
			return view; // return view item
		}

		public class ViewHolder {
			ImageView avatar;
			TextView name;
			TextView text;
			FrameLayout bubble;
		}

		/**
		 * getIdentifier returns 0 for an unknown name, so this returns null and getView falls back
		 * to the icon.
		 */
		private Drawable getDrawableFromFolder(String inName) {
			String packageName = "com.mivanex.funchat.android";
			Context appInstance = ApplicationClass.getInstance().getApplicationContext();
			Resources appResources = appInstance.getResources();
			Drawable drawable = null;
			int drawableId = appResources.getIdentifier(inName, "drawable", packageName);
			if (drawableId > 0) {drawable = getResources().getDrawable(drawableId);}
			return drawable;
		}

		public int getCount() {
			return mAdapterList.size();
		}

		/**
		 * Returns the row's avatar bitmap, or null before it loads.
		 */
		public Object getItem(int position) {
			return mBitmapAdapterList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Synchronized on the adapter because GetBitmapThread writes from a background thread
		 * while getView reads on the UI thread.
		 */
		synchronized private void updateBitmapValue(int position, Bitmap bmp) {
			mBitmapAdapterList.set(position, bmp);
		}

		synchronized private void updateThreadList(int position, boolean status) {
			mThreadBusyList.set(position, status);
		}

		/**
		 * Downloads one avatar off the UI thread, stores it at the row's position, and returns
		 * that position as text, or "error". The busy flag is cleared either way, so a failed row
		 * retries the next time getView draws it.
		 */
		private class GetBitmapThread extends AsyncTask<String, Integer, String> {

			private static final String TAG = "GetBitmapThread";

			protected String doInBackground(String... args) {
				int position = Integer.parseInt(args[0]);
				String url = args[1];
				String status = "error";

				BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
				Bitmap bmp = bitMapFromUrl.getBitmap();
				// Just update the bitmap and do not refresh
				if (bmp != null) {
					status = String.valueOf(position);
					updateBitmapValue(position,bmp);
				}
				updateThreadList(position,false);
				return status; // return position of list that thread was handling
			}

			protected void onPostExecute(String result) {
				
				if(!result.equals("error")) {
					// A successful download triggers a full refresh so the row redraws with its
					// new avatar.
					updateList(result);				
				}
			}
		}
	}

	/**
	 * Opens the sound from the app's private files, under the name GameSoundsSdCard derives from
	 * the URL, and plays it. The thread loops until playback ends, so it lives as long as the
	 * sound does.
	 */
	private static class  BasicSoundThread extends Thread {

		private final String TAG = "BasicSoundThread";
		private final String soundPath;

		BasicSoundThread(String inPath)
		{
			soundPath = inPath;
		}

		public void run() {

			String filename = GameSoundsSdCard.createFileNameFromUrl(soundPath);
			FileInputStream fis = null;

			try {
				fis = ApplicationClass.getInstance().openFileInput(filename);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			if(fis != null) {
				MediaPlayer threadSound = new MediaPlayer();

				try {
					threadSound.setDataSource(fis.getFD());
					// Closing the stream right after setDataSource is allowed; MediaPlayer no
					// longer needs the caller's descriptor once that call returns.
					fis.close();
					threadSound.prepare();
					threadSound.start();
					while(threadSound.isPlaying()) {
						// do nothing, just keep looping
					}
                } catch (IllegalArgumentException e) {
	                e.printStackTrace();
                } catch (IllegalStateException e1) {
	                e1.printStackTrace();
                } catch (IOException e1) {
	                e1.printStackTrace();
                }
			}
		}

	}

	/**
	 * Starts the preloaded player stored under the file name derived from the path. A missing
	 * preload, a missing entry, or a player in the wrong state is ignored through the caught
	 * exceptions.
	 */
	private static class  PlaySoundFromMPThread extends Thread {

		private final String TAG = "PlaySoundFromMPThread";
		private final String soundPath;

		PlaySoundFromMPThread(String inPath)
		{
			soundPath = inPath;
		}

		public void run() {

			String filename = GameSoundsSdCard.createFileNameFromUrl(soundPath);

			try {
				if(mGameSounds.mSavedSoundsList.get(filename) != null) {
					mGameSounds.mSavedSoundsList.get(filename).start();
				}
			} catch(NullPointerException ex) {
				// Do nothing
			} catch(IllegalArgumentException ex) {
				// Do nothing
			} catch(IllegalStateException ex) {
				// Do nothing
			}
		}

	}
}
