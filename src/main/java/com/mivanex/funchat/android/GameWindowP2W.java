/*
 * Runs one multiplayer game room screen. It hosts an HTML5 game in a WebView, keeps a socket
 * presence connection to the room's server, and relays messages between the two. Server and socket
 * events arrive in listenToMessage, and the game's messages arrive through the JavaScript
 * "android" bridge, which AndroidBridge parses. Outgoing game messages are queued in mGameMessages
 * and flushed by checkGameForMessages, which re-arms itself on a one-shot timer once the game page
 * has finished loading. A small state machine in switchState (loading, welcome, waiting, playing,
 * game over) drives the buttons and debits the entry cost when play starts. Occupancy lists feed a
 * ListView adapter and the slot controller, and pausing tears everything down, finishes the
 * activity and may open a feedback dialog.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.game.GameInfo;
import com.mivanex.funchat.android.game.GamePlayer;
import com.mivanex.funchat.android.game.GameSoundsSdCard;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.people.UserFactory;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.PresenceEngineForGamesP2W;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.FormDecoder;
import com.mivanex.funchat.android.utils.text.ExpletiveFilter;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the presence engine's MessageListener in viewDidLoad, so every server and socket
 * event for the room is delivered to listenToMessage.
 */
public class GameWindowP2W extends Activity implements MessageListener {
	
	// Classes
	protected final static String TAG = "GameWindowP2W";
	
	// Local
	private PresenceEngineForGamesP2W mPresenceEngine;
    /**
     * Loaded from shared preferences in onCreate and checked by playSound,
     * preloadSoundsOnBehalfOfGame and playSoundOnBehalfOfGame; being static, it keeps its last
     * value across instances in the same process.
     */
    protected static boolean PLAY_SOUNDS;
	protected final static boolean ECHO_GAME_MESSAGES = false;
	protected final static boolean ECHO_HEARTBEAT_MESSAGES =false;
	protected final static boolean ECHO_GAME_SOUND_MESSAGES =false;
	protected static final boolean DISPLAY_GAME_INFO = false;
	/**
	 * Together with USE_SOCKET_CONNECTION, this decides in viewDidLoad whether a presence engine
	 * is created at all.
	 */
	private final static boolean LISTEN_TO_GAME_MESSAGES = true;
	/**
	 * Gates setupWebView, showWebView and hideWebView.
	 */
	private static final boolean LOAD_WEB_VIEW = true;
	private static final boolean USE_SOCKET_CONNECTION = true;
	/**
	 * ANDed with the matching per-call argument inside creditUserOnBehalfOfGame, so both must be
	 * true for the balance update or the coin animation.
	 */
	protected static final boolean SET_BALANCE = true;
	protected static final boolean SHOW_COIN_ANIMATION = true;
	protected static final boolean WEB_VIEW_JAVASCRIPT_ALERTS_ENABLED = false;
	/**
	 * The touch listener is installed only when this is true and the SDK level is 10 or lower (see
	 * setupWebView).
	 */
	protected static final boolean WEB_VIEW_TOUCH_INTERCEPT_ENABLED = true;
	protected static final double WEB_VIEW_TOUCH_INTERCEPT_MS = 275;
	public static final boolean DISPLAY_OPTIONS_MENU = false;
	/**
	 * Created during field initialization; the platform constructs activities on the main thread,
	 * so this Handler posts to the main looper. GameTimer and AndroidBridge use it to reach the UI
	 * thread from timer and JavaScript threads.
	 */
	final Handler mAndroidBridgeHandler = new Handler();
	final Handler mSocketStatusHandler = new Handler();
	/**
	 * Copies mSocketStatusMessage into mChatServerView; posting it through mSocketStatusHandler
	 * keeps the view update on the main thread.
	 */
	final Runnable mUpdateSocketStatus = new Runnable() {
		@Override
		public void run() {
			mChatServerView.setText(mSocketStatusMessage);
		}
	};
	
	/**
	 * The power manager, wake lock and wifi lock are acquired by keepOnStart in onCreate and
	 * released by keepOnStop when onPause tears the game down.
	 */
	PowerManager _powerManagement = null;
	PowerManager.WakeLock _wakeLock = null;
    WifiManager.WifiLock _wifiLock = null;
	
	/**
	 * Pending messages for the game. It holds "{"msglist":[" followed by comma-separated JSON
	 * objects; the closing "]}" is only added when checkGameForMessages drains it. Writes and
	 * drains synchronize on the activity.
	 */
	private StringBuffer mGameMessages;
	protected final static int GAME_TO_SERVER = 2;
	protected final static int SERVER_TO_GAME = 3;
	/**
	 * Cleared by onPause and viewWillDisappear; checkGameForMessages and onPageFinished test it,
	 * so clearing it stops the polling loop from re-arming.
	 */
	private boolean mGameThreadRunning = true;
	/**
	 * One-shot poll timer, replaced on every poll. mLoadingGameTimer is the load watchdog armed in
	 * viewDidLoad.
	 */
	private Timer mGameTimer;
	private Timer mResizeTimer;
	private Timer mLoadingGameTimer;
	private FrameLayout mWebViewLayout;
	
	private TextView mGameUrlView;
        
	protected final static int ANDROID_TO_GAME = 4;
	protected final static int GAME_TO_ANDROID = 1;
	protected final static int WEBVIEW_TO_ANDROID = 5;
	protected final static int ANDROID_TO_WEBVIEW = 6;
	protected final static int SERVER_TO_ANDROID = 7;
	protected final static int GAME_LOG = 8;
    
    // Balance
    private TextView mCoinBalanceLabel;
    private ImageView mCoinsView;
    /**
     * Pixels the coin image rises: 350 in portrait and 250 in landscape, set on every credit.
     */
    private int mAnimOffset;
    private int mAwardAnimOffset;
    
    // Animation
    private static final int mAnimDuration = 1000;
    
    // Sounds
    protected final static int NEW_CHAT_MESSAGE = R.raw.newmsg;
    protected final static int NEW_WHISPER_MESSAGE = R.raw.whisper;
    private MediaPlayer mSound;
    /**
     * Cache of preloaded game sounds created by preloadSoundsOnBehalfOfGame. It is static so the
     * static PlaySoundFromMPThread can reach it, and onPause releases its players.
     */
    private static GameSoundsSdCard mGameSounds;
    
    // States
    private final static int LOADING_STATE = 0; // Loading game (may take time to load)
    private final static int WELCOME_STATE = 1; // Game is ready for play, presses btn to play
    private final static int WAITING_STATE = 2; // Player has hit the PLAY btn, waits for 2nd player
    public final static int PLAYING_GAME_STATE = 3; // Playing the game (HTML5 web view shown)
    private final static int GAME_OVER_STATE = 4; // Game is over (score and results are shown)
    /**
     * Public static so the adapter and other classes can read it through getState; it is written
     * only by switchState.
     */
    public static int mState;
    
    /**
     * Set when PLAYING_GAME_STATE is entered; it lets the adapter keep showing places and scores
     * in WAITING_STATE once a game has been played.
     */
    private boolean mAtLeastOneGamePlayed;
    
    // p2w
    private GameInfo mGameInfo;
    private final static boolean LOCK_WIFI = true;
    /**
     * Read once from Utils configuration when the class loads, as is the port below.
     */
    private final static String mSocketUrl = Utils.getString("socket-url");
    private final static int mSocketPort = Utils.getInteger("socket-port");
    private String mRoomID;
    /**
     * mSocketReady is true between SOCKET_CONNECTED_MSG and SOCKET_DISCONNECTED_MSG, and
     * doGameReady needs it. mSocketDisconnect is set on the first disconnect, is never cleared,
     * and onPause reads it.
     */
    private boolean mSocketReady;
    private boolean mSocketDisconnect;
    private final static int RESIZE_DELAY_MS = 1000;
    
    /**
     * The watchdog delay in viewDidLoad is this times 1000, so 30 gives 30000 ms before
     * LoadingGameTimer runs.
     */
    private int WAIT_FOR_GAME_LOADING_SECS = 30;

    // Player list
	private ArrayList<GamePlayer> mPlayers;
	private ArrayList<GamePlayer> mAdapterList;
    /**
     * Player states from the server are compared against these values. PLAYER_WAITING is 2, the
     * same value as WAITING_STATE, which doPlayAction passes to switchState.
     */
    private final static int PLAYER_INITED = 1;
    private final static int PLAYER_WAITING = 2; // Player initiated: The player is waiting for another player to join
    private final static int PLAYER_PLAYING = 4;
	/**
	 * The entry for the subscriber in the latest occupancy list. It is reset to null at the start
	 * of each occupancy message and stays null if the subscriber is not listed.
	 */
	private GamePlayer mPlayer;
	private ProgressBar mProgressBar;
	private TextView mMessageView;
	private ImageView mLogoView;
	private TextView mCountdownView;
	private Button mPlayButton;
	private Button mPlayAgainButton;
	private Button mHelpButton;
	private Button mLoadingButton;
	private Button mWaitingButton;
	private TextView mChatServerView;
	/**
	 * doGameReady needs this flag and mSocketReady before leaving LOADING_STATE;
	 * receivedOccupancyMessageFromServer sets this flag on the first list that contains the
	 * subscriber.
	 */
	private boolean mFirstPlayerListReceived = false;
	private boolean mGameReady;
	/**
	 * Delay in milliseconds between polls, derived in onCreate from the configured frames per
	 * second.
	 */
	private int mPollingFrequency;
	private LinearLayout mAwardView;
	private Award mAward;
	private GameSlotController mGameSlots;
	private int mMessageLength;
	private EditText mMessage;
	private String mSocketStatusMessage;
	private boolean mDisconnected;
	/**
	 * Stays true until switchState enters WELCOME_STATE. While it is true, LoadingGameTimer
	 * finishes the activity and onPause reports a load failure.
	 */
	private boolean mWaitingToLoadGame = true;
	/**
	 * Set only by onBackPressed; it suppresses the load-failure and connection dialogs in onPause.
	 */
	private boolean mOkToQuit;
    
    // Player list
    public static GameWindowPlayerListAdapter mAdapter;
    private static ListView mList;
    
    // util
    private boolean mGameIsFull;
    
    // Context
    private static Context mContext;
    
    // Web view
    private WebView mWebView;
    /**
     * Scale factors from web view pixels to the game's 320 by 428 coordinate space, set by
     * setWebViewTouchRatios.
     */
    private float mWebViewTouchRatioX;
    private float mWebViewTouchRatioY;
    
    // Screen receiver
    private ScreenReceiver mReceiver;
    /**
     * True when onPause ran with the screen off. In that case onPause has already unregistered the
     * receiver, so onDestroy must not unregister it again.
     */
    private boolean mWentToSleep;
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // From API 11 the platform rejects network access on the main thread by default; permitAll
        // lifts every thread-policy check for this thread.
        if (Utils.getSdkVersion() >= 11) {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }

        // Registered before the early-return check so that onDestroy, which unregisters whenever
        // mWentToSleep is false, finds it registered even when the activity finishes at once.
        initializeScreenReceiver();
        
        // check for game records
        if (ApplicationClass.mGameInfo != null) {
        	mGameInfo = ApplicationClass.mGameInfo;
        }
        else { finish(); return; } // something went wrong
        
        mContext = this;
        // Acquires the wake and wifi locks that keepOnStop releases in onPause.
        keepOnStart();
        
        setContentView(R.layout.game_window_p2w_portrait);
        
        // round list background image borders
        final ImageView backgroundImage = (ImageView) this.findViewById(R.id.game_window_list_background_view);
	    // Alpha ranges over 0 to 255, so 100 gives the list background about 40 percent opacity.
	    backgroundImage.getDrawable().setAlpha(100);
	    
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    getListeners();
        setupGameSlots();
        updateBalance();
    	// Fetches the game logo in the background. The "avatar" type makes the task publish the
    	// bitmap to mLogoView.
    	final GetBitmapThread getBitmapThread = new GetBitmapThread();	
		String[] args = {String.valueOf(0), mGameInfo.mLogo, "avatar"};
        getBitmapThread.execute(args);
        
        // The divisor is a float, so this is float division. For example, 20 fps gives 1/20 =
        // 0.05, and mPollingFrequency becomes 50 ms.
        float pollingFrequency = 1 / Utils.getFloat("game-polling-fps");
        mPollingFrequency = (int) (1000 * pollingFrequency);
        mRoomID = mGameInfo.mRoomID;
        mGameMessages = new StringBuffer(1000);
        mDisconnected = false;
        
    	SharedPreferences prefs = ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
		// Sounds default to on when the preference has never been stored.
		PLAY_SOUNDS = prefs.getBoolean("shared_preferences_game_sound", true);
        
        // Starts the load watchdog, the web view and the presence engine, in that order.
        viewDidLoad();
        
        // Cleared again in onPause when the game is torn down.
        MainActivityGroup.mGameInForeground = true;
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        Analytics.trackPage(this, null);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		// Shows the class tag as a toast when the toast_window_name string resource is "yes".
		if (this.getResources().getString(R.string.toast_window_name).equals("yes")) Toast.makeText(this, TAG, Toast.LENGTH_SHORT).show();
		
		// Clears the help flag on return from the help window, so the next pause tears the game
		// down as usual.
		mDidWebHelp = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Read before the teardown below, which stops the presence engine.
		boolean socketWasDisconnected = mSocketDisconnect;
		
		// Opening the help window also pauses this activity; that pause must not end the game, so
		// the whole teardown is skipped.
		if (!mDidWebHelp) {
			// handle screen off
			mWentToSleep = false;
		    // When the pause came from the screen turning off, the receiver is unregistered here
		    // and mWentToSleep tells onDestroy to skip that step.
		    if (!ScreenReceiver.isScreenOn) {
		    	mWentToSleep = true;
		    	unregisterReceiver(mReceiver);
		    }
			mGameThreadRunning = false;
			// release sounds
			try {
				// Releases every cached game sound. The NullPointerException catch covers
				// mGameSounds never having been created, for example with sounds off or before any
				// preload request.
				Iterator<MediaPlayer> it = mGameSounds.mSavedSoundsList.values().iterator();
				while (it.hasNext()) {
					final MediaPlayer mp = it.next();
					mp.release();
				}
			} catch (NullPointerException e) {
				
			}
			if (mSound != null) mSound.release();
			keepOnStop();
		    MainActivityGroup.mGameInForeground = false;
			viewWillDisappear(false);
			// The game cannot be resumed after a pause, so the activity ends here.
			finish();
		}
        
        // At most one dialog is shown. A game that never reached WELCOME_STATE is reported first,
        // then a socket disconnect seen while the screen stayed on, then a full room. Back presses
        // and help visits suppress the first two.
        if (mWaitingToLoadGame && !mOkToQuit && !mDidWebHelp) {
        	Intent intent = new Intent(this, FeedbackDialog.class);
			intent.putExtra("extras_error_code", "GW2-490175");
			intent.putExtra("extras_error_message", "Unable to load the game.");
			startActivity(intent);        	
        }
        else if (!mDidWebHelp && !mOkToQuit && socketWasDisconnected && !mWentToSleep) {
        		Intent intent = new Intent(this, FeedbackDialog.class);
        		intent.putExtra("extras_error_code", "GW2-436");
        		intent.putExtra("extras_error_message", "Check your device's connection.");
        		startActivity(intent);
        }
        else if (mGameIsFull) {
    		Intent intent = new Intent(this, FeedbackDialog.class);
    		intent.putExtra("extras_error_code", "GW2-436");
    		intent.putExtra("extras_error_message", "Sorry, this room is currently full.");
    		startActivity(intent);
        }
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Runs viewWillDisappear again unless onPause already handled a screen-off pause. The
		// engine and timers were nulled by the first call, so only the web view is reset a second
		// time.
		if (!mWentToSleep) {
		    unregisterReceiver(mReceiver);
			viewWillDisappear(false);
		}
	}
	
	/**
	 * Holds a partial wake lock, which also wakes the screen on acquire and keeps it briefly on
	 * after release, plus a wifi lock, so play continues with the device idle. keepOnStop releases
	 * both.
	 */
	private void keepOnStart()
	{
	    if (_powerManagement == null) _powerManagement = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    if (_wakeLock        == null) _wakeLock        = _powerManagement.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "0 Backup power lock");
	    _wakeLock.acquire();
	    
	    WifiManager wman = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    if (wman != null) {
	      // A new wifi lock is created on every call and replaces the previous reference.
	      _wifiLock = wman.createWifiLock("0 Backup wifi lock");
	      _wifiLock.acquire();
	    }
	  }

	private void keepOnStop()
	{   
	    // The isHeld checks matter because releasing a reference-counted lock that is not held
	    // throws a RuntimeException.
	    if (_wifiLock != null && _wifiLock.isHeld())               _wifiLock.release();
	    if (_wakeLock != null && _wakeLock.isHeld())               _wakeLock.release();
	}

	/**
	 * Stops the game side of the screen. It halts polling, stops and drops the presence engine,
	 * cancels both timers, blanks the web view, and drops the static list and adapter. Each step
	 * is null-checked, so calling it twice is harmless.
	 */
	public void viewWillDisappear(boolean inAnimated)
	{
		mGameThreadRunning = false;
		
		if (mPresenceEngine != null) {
			mPresenceEngine.forceStop();
			mPresenceEngine.stop();
			mPresenceEngine = null;
		}

        if (mGameTimer != null) {
            mGameTimer.cancel();
            mGameTimer = null;
        }
        if (mLoadingGameTimer != null) {
            mLoadingGameTimer.cancel();
            mLoadingGameTimer = null;
        }
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.stopLoading();
            mWebView.loadUrl("");
        }
		mList = null;
		mAdapter = null;
	}

	/**
	 * Binds the views and click handlers. It must run before updateBalance and switchState, which
	 * use these views.
	 */
	private void getListeners()
	{
		// labels
		mCoinBalanceLabel = (TextView) findViewById(R.id.game_window_coin_balance_text);
		
		mLogoView = (ImageView) findViewById(R.id.game_window_play_logo_view);
		mHelpButton = (Button) findViewById(R.id.game_window_help_button);
		mHelpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				doHelpAction();
			}
		});
		
		mWaitingButton = (Button) findViewById(R.id.game_window_waiting_button);
		mLoadingButton = (Button) findViewById(R.id.game_window_loading_button);
		mCountdownView = (TextView) findViewById(R.id.game_window_countdown_view);
		
		mPlayButton = (Button) findViewById(R.id.game_window_play_button);
		mPlayButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				doPlayAction();
			}
		});
		
		// Play again goes through the same balance check and ready message as the first play.
		mPlayAgainButton = (Button) findViewById(R.id.game_window_play_again_button);
		mPlayAgainButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				doPlayAction();
			}
		});
		mProgressBar = (ProgressBar) findViewById(R.id.game_window_progress_bar);
        
        mMessageView = (TextView) findViewById(R.id.game_window_message_view);
	}

	public void viewDidLoad()
	{
		// Load watchdog: if WELCOME_STATE has not been reached after WAIT_FOR_GAME_LOADING_SECS,
		// LoadingGameTimer finishes the activity.
		mLoadingGameTimer = new Timer();
    	mLoadingGameTimer.schedule(new LoadingGameTimer(), WAIT_FOR_GAME_LOADING_SECS * 1000);		
		mState = LOADING_STATE; // by default
		if (LOAD_WEB_VIEW) setupWebView(); // before the engine, whose connection loads the game into it
		if (LISTEN_TO_GAME_MESSAGES && USE_SOCKET_CONNECTION) { // connecting to game room
			// The engine reports back through listenToMessage; its socket connection triggers
			// SOCKET_CONNECTED_MSG, which loads the game page.
			mPresenceEngine = new PresenceEngineForGamesP2W(mRoomID, this);
			mPresenceEngine.init();
			mPresenceEngine.start();
		}
		// Occupancy messages that arrive before the adapter exists are still kept in mPlayers,
		// because updatePlayerListView skips a null adapter.
		setupPlayerListView();
	}

	/**
	 * Plays the award sound and a three-stage coin animation: rise by mAnimOffset over 1000 ms,
	 * hold for 500 ms, then fall back over 1000 ms and hide. Each stage is started from the
	 * previous stage's onAnimationEnd. It then passes coins to setBalance and refreshes the label.
	 */
	private void creditUserOnBehalfOfGame(int coins, boolean setBalance, boolean showCoinAnimation)
	{
    	if (SHOW_COIN_ANIMATION && showCoinAnimation) {
    		playSound("award");
    		mCoinsView = (ImageView) findViewById(R.id.coins_view);
    		mCoinsView.setBackgroundResource(R.drawable.coin_frames);	
    		
    		AnimationDrawable coinsAnimation = (AnimationDrawable) mCoinsView.getBackground();
    		coinsAnimation.start(); // play the coins animation
    		
    		mAnimOffset = 350;
    		if (GameWindowP2W.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			mAnimOffset = 250;
    		}
    		// set up animations
    		Animation anim = new TranslateAnimation(0, 0, 0, -mAnimOffset);
    		anim.setDuration(1000);
    		anim.setInterpolator(new LinearInterpolator());
    		anim.setAnimationListener(new Animation.AnimationListener()
    		{	
    			@Override
    			public void onAnimationStart(Animation animation)
    			{
    				// show coins
    				ImageView coinsView = (ImageView) findViewById(R.id.coins_view);
    				coinsView.setVisibility(View.VISIBLE);
    			}
    			
    			@Override
    			public void onAnimationRepeat(Animation animation) {}
    			
    			@Override
    			public void onAnimationEnd(Animation animation)
    			{
    	    		Animation anim = new TranslateAnimation(0, 0, -mAnimOffset, -mAnimOffset);
    	    		anim.setDuration(500);
    	    		anim.setInterpolator(new LinearInterpolator());
    	    		anim.setAnimationListener(new Animation.AnimationListener()
    	    		{	
    	    			@Override
    	    			public void onAnimationStart(Animation animation) {}
    	    			
    	    			@Override
    	    			public void onAnimationRepeat(Animation animation) {}
    	    			
    	    			@Override
    	    			public void onAnimationEnd(Animation animation)
    	    			{
    	    	    		Animation anim = new TranslateAnimation(0, 0, -mAnimOffset, 0);
    	    	    		anim.setDuration(1000);
    	    	    		anim.setInterpolator(new LinearInterpolator());
    	    	    		anim.setAnimationListener(new Animation.AnimationListener()
    	    	    		{	
    	    	    			@Override
    	    	    			public void onAnimationStart(Animation animation) {}
    	    	    			
    	    	    			@Override
    	    	    			public void onAnimationRepeat(Animation animation) {}
    	    	    			
    	    	    			@Override
    	    	    			public void onAnimationEnd(Animation animation)
    	    	    			{
    	    	    	    		// hide coins
    	    	    				ImageView coinsView = (ImageView) findViewById(R.id.coins_view);
    	    	    				coinsView.setVisibility(View.GONE);
    	    	    			}
    	    	    		});
    	    	    		mCoinsView.startAnimation(anim);    
    	    			}
    	    		});
    	    		mCoinsView.startAnimation(anim);    			    				
    			}
    		});
    		mCoinsView.startAnimation(anim);    	
    	}
    	if (SET_BALANCE && setBalance) {
    		// update the balance
            ApplicationClass.mSubscriber.mBalance.setBalance(coins);
            updateBalance();
    	}
    }
	
	private void sendStartMessageToGame()
	{
		// Queued like every game message and delivered on the next poll.
		final String msg = "{\"id\":\"_start_\"}";
		sendMessageToGame(msg);
	}
	
	private void setPlayer(GamePlayer inPlayer)
	{
		mPlayer = inPlayer;
	}
	
	/**
	 * Reply to the game's message=info request: the subscriber's user id and the configured image
	 * server, queued for the next poll.
	 */
	public void sendInfoToGame()
	{
		final String msg = String.format("{\"id\":\"_info_\",\"user\":\"%s\",\"images\":\"%s\"}", ApplicationClass.mSubscriber.mUserID, Utils.getString("imageserver"));
		sendMessageToGame(msg);
	}
	
	/**
	 * Queues one JSON object for the game. For example, messages A then B build "{"msglist":[A,B",
	 * and the next flush appends "]}". It synchronizes on the activity, the same monitor the drain
	 * takes, because callers include the main thread and the engine's callbacks.
	 */
	public synchronized void sendMessageToGame(String inMessage)
	{
		if (mGameMessages.length() == 0) {
			mGameMessages.append("{\"msglist\":[");
		}
		else {
			mGameMessages.append(",");
		}
		mGameMessages.append(inMessage);
	}
	
	// deliver queued messages to the game and poll it again
	private void checkGameForMessages()
	{
		if (mGameTimer != null) {
			mGameTimer.cancel();
			mGameTimer = null;
		}
		if (mGameThreadRunning) {
			String messages;
			// Copying and clearing under one lock means a message appended concurrently lands
			// either in this batch or in the next, never in neither.
			synchronized (this) {
				mMessageLength = mGameMessages.length();
				messages = mGameMessages.toString();
				mGameMessages.setLength(0); // clear it
			}
			if (mMessageLength > 0) { // send it
				messages += "]}";
				// escape for the single-quoted javascript string literal
				messages = messages.replace("\\", "\\\\").replace("'", "\\'");
		        final String jscript = "messageDuplexer('" + messages + "');";
		        final String url = "javascript:" + jscript;
		        mWebView.loadUrl(url);
			}
			else {
		        // With nothing queued, the page still receives an empty call on every poll.
		        final String jscript = "messageDuplexer('');";
		        final String url = "javascript:" + jscript;
		        mWebView.loadUrl(url);
			}
			mGameTimer = new Timer();
			mGameTimer.schedule(new GameTimer(), mPollingFrequency);
		}
	}
	
	/**
	 * Set by launchWebWindow and reset in onResume; while it is true, onPause neither tears down
	 * nor shows dialogs.
	 */
	private boolean mDidWebHelp = false;
	/**
	 * Called on the first occupancy list that contains the subscriber and on the game's
	 * message=ready. It moves to WELCOME_STATE only while still loading, with the socket connected
	 * and a player list received, so whichever call comes last with these met makes the switch.
	 */
	private void doGameReady()
	{
		Log.i(TAG, "doGameReady: mGameReady = " + mGameReady);
		Log.w(TAG, "doGameReady: mState = " + mState);
		Log.w(TAG, "doGameReady: mSocketReady = " + mSocketReady);
		Log.w(TAG, "doGameReady: mFirstPlayerListReceived = " + mFirstPlayerListReceived);
		mGameReady = true;
		if (mState == LOADING_STATE && mSocketReady &&  mFirstPlayerListReceived) {
			switchState(WELCOME_STATE);
		}
	}
	
	// user presses the HELP menu
	private void doHelpAction()
    {
        launchWebWindow(mGameInfo.mHelp);
    }

	/**
	 * Checks the balance against the entry cost. For example, a total of 120 with a cost of 100
	 * leaves 20, so the player readies; a total of 80 gives -20 and an alert that 20 more are
	 * needed. The cost is only debited when the server's start message moves the screen to
	 * PLAYING_GAME_STATE.
	 */
	private void doPlayAction()
	{
    	// verify balance
        final int diff = ApplicationClass.mSubscriber.mBalance.mTotal - mGameInfo.mCost;
        if (diff >= 0) { // user has FunGold, ready to play
        	// PLAYER_WAITING equals WAITING_STATE (2), so this shows the waiting UI.
        	switchState(PLAYER_WAITING);
            // send ready to server
        	mPresenceEngine.sendGameMsg("message=ready");
        }
        else { // insufficient FunGold
        			makeOkAlert(String.format("You do not have enough FunGold to play (%d more needed).", -diff));
        }
	}
	
	// send the message
	public void doSendAction(String message, String recipientId) {
		
		// filter the message
		try {
			final ExpletiveFilter expletiveFilter = new ExpletiveFilter();
			message = expletiveFilter.filter(message);
		} catch (IOException e) {

		}
		
		final Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
		mPresenceEngine.sendChatMsg(message, bubble.mID, null, null, null, mRoomID, recipientId);
	}
	
	private void showProgressOnBehalfOfGame(String inMessage)
	{
		// Reads the form-encoded "value" field as an integer percentage. A missing or non-numeric
		// value makes parseInt throw.
		String svalue = (FormDecoder.decoderWithString(inMessage)).getValue("value");
		mProgressBar.setProgress(Integer.parseInt(svalue));
	}
	
    /**
     * With sounds on, the "_soundsloaded_" reply is sent once GAME_SOUNDS_PRELOADED_MSG reaches
     * listenToMessage. With sounds off, it is queued at once, so the game gets the same reply
     * either way.
     */
    public void preloadSoundsOnBehalfOfGame(String msg, ArrayList<Object> inURLs)
    {
    	if (PLAY_SOUNDS) {
    		mGameSounds = new GameSoundsSdCard(inURLs, this);
    	}
    	else {
    		sendMessageToGame("{\"id\":\"_soundsloaded_\"}");
    	}
    }
    
    /**
     * Plays a cached sound on a new thread so the caller, the bridge's main-thread runnable, is
     * not held up.
     */
    public void playSoundOnBehalfOfGame(String inPath)
    {
    	if (PLAY_SOUNDS) {
        	try {
				final PlaySoundFromMPThread sdObject = new PlaySoundFromMPThread(inPath);
				sdObject.start();
    		} catch (IllegalArgumentException e) {
    		} catch (IllegalStateException e) {
    		}
    	}
    }
    
    private void launchWebWindow(String url)
	{
		// The flag must be set before startActivity, because the resulting onPause checks it to
		// avoid ending the game.
		mDidWebHelp = true;
		final Intent intent = new Intent(this, WebHelpWindow.class);
		intent.putExtra("url_to_load", url);
		startActivity(intent);
	}
	
    /**
     * Formats the current time with the given SimpleDateFormat pattern in the default locale; for
     * example, "HH:mm" at five past two in the afternoon gives "14:05".
     */
    public static String getCurrentTime(String dateFormat)
    {
    	// get current date time with Calendar
    	final Calendar cal = Calendar.getInstance();
    	final SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    	return sdf.format(cal.getTime());
    }

    /**
     * Timer tasks run on the timer's own thread. The poll is posted to the main handler because
     * WebView calls must happen on the UI thread.
     */
    class GameTimer extends TimerTask {
        @Override
        public void run() {
        	mAndroidBridgeHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			checkGameForMessages();
        		}
        	});
        }
    }

    /**
     * Fires once, after the watchdog delay. If the game has not reached WELCOME_STATE by then, it
     * finishes the activity, and onPause then shows the load-failure dialog because
     * mWaitingToLoadGame is still true.
     */
    class LoadingGameTimer extends TimerTask {
		@Override
		public void run() {
			if (mWaitingToLoadGame) {
				mDisconnected = true;
				checkForDisconnect();
			}
		}
	}
	
	/**
	 * Asks whether to load the configured game URL or a test page into the web view.
	 */
	private void promptToLoadWebGame()
	{
    	final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		// set icon
	    alertDialogBuilder.setIcon(R.drawable.icon);
		
		// set title
		alertDialogBuilder.setTitle("FunChat");
 
		// set message
		alertDialogBuilder.setMessage("Load the game?");
 
		// set positive button
		alertDialogBuilder.setPositiveButton("Game", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
	        	final String s = "Loading game URL: " + mGameInfo.mPath;
				mWebView.loadUrl(mGameInfo.mPath);
			}
		});
 
		// set negative button
		alertDialogBuilder.setNegativeButton("HTML5 test",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				mWebView.loadUrl("http://html5test.com/");
			}
		});
 
		// create alert dialog
		final AlertDialog alertDialog = alertDialogBuilder.create();
 
		// show it
		alertDialog.show();	
	}
	
	/**
	 * Needs the web view's layout params to hold explicit pixel sizes. For example, a width of 640
	 * and a height of 856 give ratios 0.5 and 0.5, so a touch at (200, 300) reaches the game as
	 * (100, 150).
	 */
	private void setWebViewTouchRatios()
	{
		FrameLayout.LayoutParams webViewParams = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
		int webViewWidth = webViewParams.width;
		int webViewHeight = webViewParams.height;
    	mWebViewTouchRatioX = (float) 320 / webViewWidth;
    	mWebViewTouchRatioY = (float) 428 / webViewHeight;    		
	}
	
	/**
	 * Dispatches engine events by code. Server XML messages arrive as an XMLTag in inObject, award
	 * events as an Award, and socket events carry no payload used here.
	 */
	@Override
	public void listenToMessage(int inCode, Object inSource, Object inObject) 
	{
		switch (inCode) {	
			case MessageIDs.SERVERMSG_HEARTBEAT_MSG:
			case MessageIDs.SERVERMSG_CLEAR_HISTORY_MSG:
				break;
			// XML messages from Server
			case MessageIDs.SERVERMSG_GAME_START_MSG: // game start, received from server
			{
				Log.i(TAG, "listenToMessage: SERVERMSG_GAME_START_MSG");
				receivedStartMessageFromServer();
			}
			break;
	        case MessageIDs.SERVERMSG_GAME_ABORT_MSG: // game abort, received from server
	        	Log.e(TAG, "listenToMessage: SERVERMSG_GAME_ABORT_MSG");
				XMLTag tag = (XMLTag) inObject;
	        	receivedAbortMessageFromServer(tag);
	        	break;
	        case MessageIDs.SERVERMSG_GAME_OCCUPANCY_MSG: // room occupancy
	        	tag = (XMLTag) inObject;
	        	receivedOccupancyMessageFromServer(tag);
	        	break;
	        case MessageIDs.SERVERMSG_MESSAGE_FROM_USER_MSG: // chat message
	        	tag = (XMLTag) inObject;
	        	receivedTextFromUser(tag);
	            break;
	        case MessageIDs.SERVERMSG_GAME_COUNTDOWN_MSG: // game countdown, received from server
	        	tag = (XMLTag) inObject;
	        	// The countdown value comes from the tag's "seconds" attribute.
	        	final int seconds = tag.getAttributeInt("seconds");
	        	doGameCountdownMessage(seconds);
				break;
	        case MessageIDs.SERVERMSG_ROOM_FULL_MSG: // received from server when room is full
	        	Log.e(TAG, "listenToMessage: SERVERMSG_ROOM_FULL_MSG");
	        	doGameFullMessage();
				break;
	        case MessageIDs.SERVERMSG_GAME_MSG: // game message, received from server
	        	tag = (XMLTag) inObject;
	        	if (tag != null) {
	        		try {
						// The tag's CDATA holds the game's own JSON, which is decoded as UTF-8 and
						// queued unchanged. A missing CDATA raises the NullPointerException that
						// is caught below.
						final String msg = new String(tag.getCData(), "UTF-8");
						sendMessageToGame(msg);
					} catch (UnsupportedEncodingException e) {
					} catch (NullPointerException e) {
					}
	        	}
				break;
			// Socket connection and transmission
	        case MessageIDs.SOCKET_CONNECTED_MSG:
	        	// On connect, the touch ratios are computed and the game page is loaded; when that
	        	// page finishes loading, onPageFinished starts the polling loop.
	        	mDisconnected = false;
	        	mSocketReady = true;
	        	setWebViewTouchRatios();
				mWebView.loadUrl(mGameInfo.mPath);
	        	break;
	        case MessageIDs.SOCKET_DISCONNECTED_MSG:
	        	// Records the disconnect for onPause's connection dialog, then finishes the
	        	// activity through checkForDisconnect.
	        	mSocketDisconnect = true; // used in onPause()
	        	mSocketReady = false;
	        	if (!mDisconnected) {
	        		mDisconnected = true;
	        		checkForDisconnect();
	        	}
	        	else {
	        		mDisconnected = true;
	        		checkForDisconnect();
	        	}
	        	break;
	        case MessageIDs.GAME_SOUNDS_PRELOADED_MSG:
	        	sendMessageToGame("{\"id\":\"_soundsloaded_\"}");
	        	break;
	        case MessageIDs.ACHIEVEMENT_AWARDED:
	        	// Credits the award's balance with the coin animation, then slides in the award
	        	// banner.
	        	mAward = (Award) inObject;
	   			int balance = mAward.getBalance();
	   			creditUserOnBehalfOfGame(balance, SET_BALANCE, SHOW_COIN_ANIMATION);
	            showAwardAnimation();
	            break;
			default:
				Log.e(TAG, "listenToMessage: NOT HANDLED!");
				break;
		}
	}
	
	/**
	 * The room-full flag must be set before finishing, because the onPause triggered by finish()
	 * reads it.
	 */
	private void doGameFullMessage()
	{
		mGameIsFull = true;
		checkForDisconnect();
	}

	/**
	 * If the subscriber was playing, the screen returns to WAITING_STATE and the game is told to
	 * stop. Otherwise the current state is applied again to refresh its UI.
	 */
	private void receivedAbortMessageFromServer(XMLTag inTag)
	{
		// revert back to WAITING state if playing
		Log.w(TAG, "receivedAbortMessageFromServer");

		if (getPlayer().mState == PLAYER_PLAYING) {
			switchState(WAITING_STATE);
			sendStopMessageToGame();
		}
		else {
			switchState(getState());
		}
	}
	
	private void sendStopMessageToGame()
	{
		final String msg = "{\"id\":\"_stop_\"}";
		sendMessageToGame(msg);
	}
	
	/**
	 * Ignores messages without a name and those from "admin". Others become a User marked online
	 * and are shown by the slot controller, with the whisper flag passed along.
	 */
	private void receivedTextFromUser(XMLTag inTag)
	{
		String name = inTag.getAttribute("name");
		if (name != null && !name.equals("admin")) {
			final User user = UserFactory.getInstance().createUserWithID(inTag.getAttribute("user"), name, inTag.getAttribute("avatar"));
			user.setOnline(true);
			doGameReceivedTextFromUser(user, inTag.getAttribute("text"), inTag.getAttributeBoolean("whisper"));
		}
	}

	/*
	 * display messages from user
	 */
	private void doGameReceivedTextFromUser(User inUser, String inText, boolean isWhisper)
	{
		mGameSlots.displayMessage(inText, inUser, isWhisper);
	}
	
	/**
	 * DecimalFormat("00") pads to two digits: 5 shows as "05", 12 as "12", and 0 as "00". The
	 * countdown sound plays on every call.
	 */
	private void doGameCountdownMessage(int seconds)
	{
		DecimalFormat format = new DecimalFormat("00");
		String secs = format.format(seconds);
		
		playSound("countdown");
		mCountdownView.setVisibility(View.VISIBLE);
		mCountdownView.setText(secs);			
		mMessageView.setText("Game is starting!");
	}
	
	/**
	 * Starts play only if the server lists the subscriber as waiting or playing. The player list
	 * is queued before "_start_", so the game receives the players first, in the same batch or an
	 * earlier one.
	 */
	private void receivedStartMessageFromServer()
	{
		int playerState = this.getPlayer().mState;
		Log.i(TAG, "receivedStartMessageFromServer: getPlayer().mState = " + playerState);
		if (playerState == PLAYER_WAITING || playerState == PLAYER_PLAYING) {
			Log.i(TAG, "receivedStartMessageFromServer: game is starting!!");
			switchState(PLAYING_GAME_STATE);
			mGameSlots.displayView();
			sendPlayerListToGame(mPlayers);
			sendStartMessageToGame();
		}
		else {
			Log.e(TAG, "receivedStartMessageFromServer: this player is NOT playing!!");
			switchState(getState()); // reset the state
		}
	}
	
	/**
	 * Builds a "_players_" message listing only players in PLAYER_PLAYING, with commas placed by
	 * the first flag. For example, two playing players and one ready player give an array of two
	 * entries. Names pass through escapeJsonString.
	 */
	public void sendPlayerListToGame(ArrayList<GamePlayer> inPlayers)
	{
		boolean first = true;
		String msg = "{\"id\":\"_players_\",\"playerlist\":[";
		Iterator<GamePlayer> it = inPlayers.iterator();
		while (it.hasNext()) {
			GamePlayer player = it.next();
			if (player.mState == PLAYER_PLAYING) {
				if (!first) msg += ",";
				first = false;
				User user = player.mUser;
				msg += String.format("{\"id\":\"%s\",\"name\":\"%s\",\"avatar\":\"%s\"}", user.mID, escapeJsonString(user.mName), user.mImageURL);
			}
		}
		msg += "]}";
		sendMessageToGame(msg);
	}
	
	/**
	 * Escapes backslashes before quotes so the added escape characters are not themselves doubled.
	 * For example, a"b becomes a\"b. Null returns null.
	 */
	private static String escapeJsonString(String s)
	{
		if (s == null) return null;
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Runs only when the award has both a name and a description. It fills the banner and runs the
	 * same rise, hold and fall sequence as the coins, using 175 px in portrait and 125 px in
	 * landscape; the banner is not hidden afterwards.
	 */
	private void showAwardAnimation()
	{
        if (mAward.getName() != null && mAward.getDescription() != null) { // animate
	   			TextView titleView = (TextView) findViewById(R.id.achievement_notification_title_text);
	   			titleView.setText(mAward.getName());
	   			TextView textView = (TextView) findViewById(R.id.achievement_notification_description_text);
	   			textView.setText(mAward.getDescription());
	   			
	   			mAwardView = (LinearLayout) findViewById(R.id.achievement_notification_award_layout);
	   			
	   			mAwardAnimOffset = 175;
	   			if (GameWindowP2W.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	   				mAwardAnimOffset = 125;
	   			}
	   			// set up animations
	   			Animation anim = new TranslateAnimation(0, 0, 0, -mAwardAnimOffset);
	   			anim.setDuration(1000);
	   			anim.setInterpolator(new LinearInterpolator());
	   			anim.setAnimationListener(new Animation.AnimationListener()
	   			{	
	   				@Override
	   				public void onAnimationStart(Animation animation) {}
	   				
	   				@Override
	   				public void onAnimationRepeat(Animation animation) {}
	   				
	   				@Override
	   				public void onAnimationEnd(Animation animation)
	   				{
    		    		Animation anim = new TranslateAnimation(0, 0, -mAwardAnimOffset, -mAwardAnimOffset);
    		    		anim.setDuration(500);
    		    		anim.setInterpolator(new LinearInterpolator());
    		    		anim.setAnimationListener(new Animation.AnimationListener()
    		    		{	
    		    			@Override
    		    			public void onAnimationStart(Animation animation) {}
    		    			
    		    			@Override
    		    			public void onAnimationRepeat(Animation animation) {}
    		    			
    		    			@Override
    		    			public void onAnimationEnd(Animation animation)
    		    			{
    		    	    		Animation anim = new TranslateAnimation(0, 0, -mAwardAnimOffset, 0);
    		    	    		anim.setDuration(1000);
    		    	    		anim.setInterpolator(new LinearInterpolator());
    		    	    		anim.setAnimationListener(new Animation.AnimationListener()
    		    	    		{	
    		    	    			@Override
    		    	    			public void onAnimationStart(Animation animation) {}
    		    	    			
    		    	    			@Override
    		    	    			public void onAnimationRepeat(Animation animation) {}
    		    	    			
    		    	    			@Override
    		    	    			public void onAnimationEnd(Animation animation) {}
    		    	    		});
    		    	    		mAwardView.startAnimation(anim);    
    		    			}
    		    		});
    		    		mAwardView.startAnimation(anim);    
	   				}
	   			});
	   			mAwardView.startAnimation(anim); 
		}
	}
	
	/**
	 * Each disconnect path only finishes the activity; the resulting onPause chooses which dialog,
	 * if any, to show.
	 */
	private void checkForDisconnect() {
		finish();
	}
	
	private void doGameOver(String inMsg)
	{
		// The message text is not used; only the state change happens.
		switchState(GAME_OVER_STATE);
	}
	
	/**
	 * Update player list
	 */
	private void receivedOccupancyMessageFromServer(XMLTag inXMLTag)
	{
		Log.i(TAG, "receivedOccupancyMessageFromServer:");
		ArrayList<XMLTag> users = inXMLTag.getTagsByName("user", true);
		ArrayList<GamePlayer> tmpPlayers = new ArrayList<GamePlayer>();
		setPlayer(null);
		Iterator<XMLTag> it = users.iterator();
		while (it.hasNext()) {
			XMLTag infoTag = it.next();
			// find the player
			String userID = infoTag.getAttribute("id");
			GamePlayer player = findPlayerByUserId(userID);
			if (player == null) { // add to game players
				player = new GamePlayer(infoTag);
			}
			else { // update the player
				player.updateWithTag(infoTag);
			}
			// The avatar fetch runs synchronously on whatever thread delivered this message.
			final BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(player.mUser.mImageURL);
			player.mBitmap = bitMapFromUrl.getBitmap();			
			player.mReflection = getBitmapReflection(player.mBitmap);
			tmpPlayers.add(player);
			Log.w(TAG, "  player.mUser.mID = " + player.mUser.mID);
			Log.w(TAG, "  player.mState = " + player.mState);
			if (player.mUser.mIsSubscriber) setPlayer(player);
			// An unplaced player (place 0) gets 16384, far above any real rank. It is set after
			// the add, but the list holds the same object, so the sort below sees the new value.
			if (player.mPlace == 0) player.mPlace = 16384; // set to high place
		}
		
		// did find the player?
		if (getPlayer() == null) {
			Log.e(TAG, "receivedOccupancyMessageFromServer: subscriber not found in the player list!");
		}
		else {
	        ArrayList<GamePlayer> playersSorted = tmpPlayers;
	        Collections.sort(playersSorted); // sort the game players (by place)
	        
			// The reason attribute selects the join, leave or ready sound in setPlayers.
			final int reason = inXMLTag.getAttributeInt("reason");
			final int state = inXMLTag.getAttributeInt("state");
			Log.w(TAG, "receivedOccupancyMessageFromServer: reason = " + reason + "    state = " + state);
		    setPlayers(playersSorted, reason, state);
		    Log.w(TAG, "receivedOccupancyMessageFromServer: game state = " + getState());
			Log.w(TAG, "receivedOccupancyMessageFromServer: mFirstPlayerListReceived = " + mFirstPlayerListReceived);
		    // Only the first list that includes the subscriber triggers doGameReady.
		    if (!mFirstPlayerListReceived) {
		    	mFirstPlayerListReceived = true;
				doGameReady();
		    }
		    // While a game is running, every roster change is forwarded so the game's player
		    // display stays current.
		    if (getState() == PLAYING_GAME_STATE) { // force the game to display the players list
		    	Log.i(TAG, "receivedOccupancyMessageFromServer: PLAYING_GAME_STATE");
	        	sendPlayerListToGame(mPlayers); // notify the game of player list
		    }
		    else {
				Log.e(TAG, "receivedOccupancyMessageFromServer: game state = " + getState());
		    }
		}
	}

	/**
	 * Rotating by 180 degrees turns the image both upside down and left to right. A null bitmap
	 * gives null.
	 */
	private Bitmap getBitmapReflection(Bitmap inBitmap)
	{
		if (inBitmap == null) {
			return null;
		}
		else {
			final Matrix matrix = new Matrix();
			matrix.postRotate(180);
			final Bitmap bmp = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight(), matrix, true);
			return bmp;
		}
	}
	
	/**
	 * Refills mPlayers in place, so the same list object is kept, then refreshes the adapter and
	 * the slot controller. Reason 0 plays "enter", 1 plays "exit", 2 plays "ready", and any other
	 * value plays nothing.
	 */
	private void setPlayers(ArrayList<GamePlayer> inPlayers, int inReason, int inState)
	{
		if (mPlayers == null) {
			mPlayers = new ArrayList<GamePlayer>();
		}
		else {
			mPlayers.clear();
		}
		Iterator<GamePlayer> it = inPlayers.iterator();
		while (it.hasNext()) {
			GamePlayer gamePlayer = it.next();
			mPlayers.add(gamePlayer);	
		}
        updatePlayerListView();
		mGameSlots.setPlayers(mPlayers,  mPlayer, inReason);
        if (inReason == 2) {
        	playSound("ready");
        }
        else if (inReason == 0) {
        	playSound("enter");
        }
        else if (inReason == 1) {
        	playSound("exit");
        }
	}
	
	private void updatePlayerListView()
	{
	        // The adapter is null before setupPlayerListView and after viewWillDisappear; in both
	        // cases only mPlayers is updated.
	        if (mAdapter != null) {
	        	mAdapter.clear();
	        	Iterator<GamePlayer> it = mPlayers.iterator();
	        	while (it.hasNext())
	        	{
	        		GamePlayer player = it.next();
	        		mAdapter.add(player);
	        	}
	        	mAdapter.notifyDataSetChanged();
	        }
	}
	
	/**
	 * Linear search by user id; returns null when no list has arrived yet or when the id is not
	 * present.
	 */
	private GamePlayer findPlayerByUserId(String inUserID)
	{
		if (mPlayers != null) {
			Iterator<GamePlayer> it = mPlayers.iterator();
			while (it.hasNext()) {
				GamePlayer player = it.next();
				if (player.mUser.mID.equals(inUserID)) return player;
			}
			return null;
		}
		else return null;
	}
	
	private GamePlayer getPlayer()
	{
		return mPlayer;
	}

	private void setupPlayerListView()
	{
		// Reuses the static adapter if one exists.
		if (mAdapter == null) mAdapter = new GameWindowPlayerListAdapter(this);
		mList = (ListView) findViewById(R.id.game_window_players_list_view);
		mList.setAdapter(mAdapter);
		// A cache colour hint of 0 is transparent, so the background image shows through while the
		// list scrolls.
		mList.setCacheColorHint(0);
		mList.setVerticalScrollBarEnabled(false);
		mList.setScrollingCacheEnabled(true);
		mList.setDivider(null);
	}
	
    /**
     * The position argument is ignored; the whole list is redrawn.
     */
    public static void updateList(String position) {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }
    
    /**
     * The constructor replaces the outer mAdapterList, and the adapter reads the outer activity's
     * state through getState and mAtLeastOneGamePlayed.
     */
    class GameWindowPlayerListAdapter extends BaseAdapter implements ListAdapter
    {
        private static final String TAG = "GameWindowPlayerListAdapter";
    	private LayoutInflater mInflater;

        public GameWindowPlayerListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
			mAdapterList =  new ArrayList<GamePlayer>();
        }
        
        public void clear()
        {
        	mAdapterList.clear();
        }
        
        public void add(GamePlayer inPlayer)
        {
        	mAdapterList.add(inPlayer);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
			// A new row is inflated on every call; convertView is not reused, so rows never carry
			// over state from other players.
			GamePlayer player = mAdapterList.get(position);
			View view = mInflater.inflate(R.layout.game_window_player_list_item, null);
			ViewHolder holder = new ViewHolder();
			view.setTag(holder);
			
			holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            // When P2W.inUse() is true, the player's image URL is replaced with
            // P2W.getMediaServer's result, and the change is stored on the user.
            if (P2W.inUse()) player.mUser.mImageURL = P2W.getMediaServer(player.mUser.mImageURL);
			// The busy flag stops a second fetch while one is pending. The timestamp request id
			// lets the task find this player again even if the list has been rebuilt in the
			// meantime.
			if (player.mBitmap == null && !player.mBitmapThreadBusy) {
				player.mBitmapThreadBusy = true;
				player.mImageRequestId = System.currentTimeMillis() + "";
		        // load image in the background
	        	GetBitmapThread getBitmapThread = new GetBitmapThread();	
	    		String[] args = {String.valueOf(position), player.mUser.mImageURL, player.mImageRequestId};
                getBitmapThread.execute(args);
			}
			else if (player.mBitmap != null) {
				holder.avatar.setImageBitmap(player.mBitmap);
			}

			holder.name = (TextView) view.findViewById(R.id.name);
			holder.name.setText(player.mUser.mName);
			holder.text= (TextView) view.findViewById(R.id.text);
			holder.text.setTextColor(Color.GRAY);
            String playerStatus = "In the room.";
            
            switch (player.mState) {
				case GameWindowP2W.PLAYER_PLAYING:
					holder.text.setTextColor(Color.BLACK);
					playerStatus = "Playing";
					break;
				case GameWindowP2W.PLAYER_WAITING:
					holder.text.setTextColor(getResources().getColor(R.color.game_ready_text));
					playerStatus = "Ready to play!";
					break;
				default:
					break;
			}
			holder.text.setText(playerStatus);
			
			// Places and scores are shown after a game ends, and also while waiting once a game
			// has been played. First place gets the trophy instead of a place label.
			if (getState() == GameWindowP2W.GAME_OVER_STATE || 
					(getState() == GameWindowP2W.WAITING_STATE && mAtLeastOneGamePlayed)) {
				if (player.mPlace == 1) {
					holder.trophy = (ImageView) view.findViewById(R.id.trophy);
					holder.trophy.setVisibility(View.VISIBLE);
				}
				else {
					holder.place = (TextView) view.findViewById(R.id.place);
					holder.place.setText(getPlace(player.mPlace));
					holder.place.setVisibility(View.VISIBLE);
				}
				holder.score = (TextView) view.findViewById(R.id.score);
				holder.score.setText("Score: " + player.mScore);
				holder.score.setVisibility(View.VISIBLE);
			}
			// round list divider image border
			holder.divider = (ImageView) view.findViewById(R.id.list_view_divider_image);
			holder.divider.getDrawable().setAlpha(50);
			
			return view;
        }
        
        @Override
        public int getCount()
        {
            return mAdapterList.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return mAdapterList.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
		/**
		 * Fetches one player's avatar off the main thread. It stores the bitmap on the entry whose
		 * request id matches and clears the busy flag at the given position. It returns the
		 * position string, which is never "error", so onPostExecute always redraws the list on the
		 * main thread.
		 */
		private class GetBitmapThread extends AsyncTask<String, Integer, String>
		{
		        private static final String TAG = "GetBitmapThread";
		        
		        @Override
		        protected String doInBackground(String... args) {
		        	int position = Integer.parseInt(args[0]); // list position 
		        	String url = args[1];  // url
		        	String requestId = args[2];  // image request id
		        	
		            if (P2W.inUse()) url = P2W.getMediaServer(url);

		            BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
				    Bitmap bitmap = bitMapFromUrl.getBitmap();
		        	String status = String.valueOf(position);
				    updateBitmapValue(requestId, bitmap);
				    updateThreadList(position, false);
		            return status;
		        }
		        
		        @Override
		        protected void onPostExecute(String status) {
		        	if (!status.equals("error")) updateList(status);
		        }
		        
		        private synchronized void updateBitmapValue(String requestId, Bitmap bitmap)
		        {
		        	int items = mAdapterList.size();
		        	if (items > 0) {
			        	for (int i = 0; i < items; i++) {
			    			try {
		    					// Matching by request id rather than position keeps a late result
		    					// from landing on a different player after the list has been
		    					// reordered. IndexOutOfBoundsException covers the list shrinking
		    					// during the loop.
		    					if (mAdapterList.get(i).mImageRequestId != null && mAdapterList.get(i).mImageRequestId.equals(requestId)) {
		    						mAdapterList.get(i).mBitmap = bitmap;
		    					}
			    			} catch (java.lang.IndexOutOfBoundsException e) {
			    			}
					    }
		        	}
		        }
		        
		        private synchronized void updateThreadList(int position, boolean status)
		        {
		        	try {
						mAdapterList.get(position).mBitmapThreadBusy = status;
		    		} catch (java.lang.IndexOutOfBoundsException e) {
		    			
		    		}
		        }
		}
		
        public class ViewHolder {
			ImageView avatar;
			TextView name;
			TextView text;
			ImageView divider;
			TextView score;
			TextView place;
			ImageView trophy;
		}
    }
    
	/**
	 * Logo loader used by onCreate. The bitmap is published only for the "avatar" type and only
	 * when the download succeeded, and onProgressUpdate sets it on the main thread.
	 */
	private class GetBitmapThread extends AsyncTask<String, Bitmap, String>
	{
	        private static final String TAG = "GetBitmapThread";
	        
	        @Override
	        protected String doInBackground(String... args) {
	        	int position = Integer.parseInt(args[0]); // list position 
	        	String url = args[1];  // url
	        	String type = args[2];
	        	String status = "error";
	            
            	BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(url);
		        Bitmap bitmap = bitMapFromUrl.getBitmap();
		        if (bitmap != null && type.equals("avatar")) {
		        	publishProgress(bitmap);
		        	status = "ok";
		        }
		        return status;
	        }
	        
	        @Override
	        protected void onProgressUpdate(Bitmap... bitmap) {
	            mLogoView.setImageBitmap(bitmap[0]);
	        }
	        
	        @Override
	        protected void onPostExecute(String status) {
	        	status.equals("error");
	        }
	}
       
    @Override
	public void onBackPressed() // called when user presses the physical-phone's back key
    {
    	// Marks the exit as deliberate, so onPause shows neither the load-failure dialog nor the
    	// connection dialog.
    	mOkToQuit = true;
    	finish();
    }
    
    /**
     * Turns a rank into a label: 1 to 6 become "1st" to "6th", and any other value, including 0
     * and the 16384 given to unplaced players, shows as "Last".
     */
    private String getPlace(int inPlace) {
    	String place = null;
    	switch (inPlace) {
    	case 1:
    		place = "1st";
    		break;
    	case 2:
    		place = "2nd";
    		break;
    	case 3:
    		place = "3rd";
    		break;
    	case 4:
    		place = "4th";
    		break;
    	case 5:
    		place = "5th";
    		break;
    	case 6:
    		place = "6th";
    		break;
    	default:
    		place = "Last";
    		break;
    	}
    	return place;
    }
    
	@SuppressLint("JavascriptInterface")
	@SuppressWarnings({ "unchecked", "deprecation" })
    private void setupWebView()
	{
		if (mWebView != null) mWebView = null;		
		mWebView = (WebView) findViewById(R.id.web_view);	
		mWebViewLayout = (FrameLayout) findViewById(R.id.web_view_layout);
		// The page reaches AndroidBridge as the JavaScript object "android" and sends its messages
		// through sendMessageToAndroid.
		mWebView.addJavascriptInterface(new AndroidBridge(), "android");
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	mWebView.setWebChromeClient(new GameWebChromeClient());
    	mWebView.setWebViewClient(new GameWebViewClient());
    	// Focus, zoom and scroll bars are disabled so the page behaves as a fixed game surface.
    	mWebView.setFocusable(false);
    	mWebView.setFocusableInTouchMode(false);
    	mWebView.setHorizontalScrollBarEnabled(false);
    	mWebView.setVerticalScrollBarEnabled(false);
    	mWebView.getSettings().setBuiltInZoomControls(false);
    	mWebView.getSettings().setSupportZoom(false);
    	mWebView.getSettings().setLightTouchEnabled(false);
    	mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// intercept touch events
		if (WEB_VIEW_TOUCH_INTERCEPT_ENABLED && (Utils.getSdkVersion() <= 10)) {
			mWebView.setOnTouchListener(mWebViewTouchListener);
		}
	}
    
		/**
		 * The WebView invokes bridge methods on its own background thread, so each call is posted
		 * to the main handler before any UI or queue work.
		 */
		private class AndroidBridge {
	        private static final String TAG = "AndroidBridge";
	        
	        public void sendMessageToAndroid(final String result)
	        {
	            mAndroidBridgeHandler.post(new Runnable(){
	                    @Override
	                    public void run()
	                    	{
	        					// process messages from the game
	        					if (result != null && result.length() > 0) { 
	        						// A call can carry several messages separated by CRLF; each
	        						// one is dispatched by its "message=" prefix.
	        						ArrayList<Object> messages = Utils.componentsSeparatedByString(result, "\r\n");
	        						Iterator<Object> it = messages.iterator();
	        						while(it.hasNext()) {
	        							String msgObject = (String) it.next();

	        							String msg = msgObject;
	        							if (msg.length() > 0) {
	        								// Actions, achievements and game-over reports are
	        								// forwarded unchanged to the server when an engine
	        								// exists; game over also switches the local state.
	        								if (msg.startsWith("message=action")) { // tell the server about the action
		        	    		            	// send directly to server
		        	    		            	if (mPresenceEngine != null) mPresenceEngine.sendGameMsg(msg);
	        								}
	        								else if (msg.startsWith("message=playsound")) {
	        									final String path = (FormDecoder.decoderWithString(msg)).getValue("path");
	        									playSoundOnBehalfOfGame(path);
	        								}
	        								else if (msg.startsWith("message=achievement")) { // achievement from game
	        									// send directly to server
			        	    		            if (mPresenceEngine != null) mPresenceEngine.sendGameMsg(msg);
	        								}
	        								else if (msg.startsWith("message=progress")) { 
	        									showProgressOnBehalfOfGame(msg);
	        								}
	        								else if (msg.startsWith("message=gameover")) {
	        									// send directly to server
	        									if (mPresenceEngine != null) mPresenceEngine.sendGameMsg(msg);
	        									doGameOver(msg);
	        								}
	        								else if (msg.startsWith("message=info")) { // request for game and the game info
	        									sendInfoToGame();
	        								}
	        								else if (msg.startsWith("message=preloadsounds")) { // request for game to cache sounds
	        									// Sound paths arrive as one semicolon-separated
	        									// field; for example, "a.mp3;b.mp3" becomes two
	        									// entries.
	        									ArrayList<Object> paths = Utils.componentsSeparatedByString((FormDecoder.decoderWithString(msg)).getValue("paths"), ";");
	        									preloadSoundsOnBehalfOfGame(msg, paths);
	        								}
	        		    					else if (msg.startsWith("message=ready")) {
	        		    						doGameReady();
	        		    					}
	        								else if (msg.startsWith("message=log")) {
	        									(FormDecoder.decoderWithString(msg)).getValue("logmsg");
	        								}
	        							}
	        						}
	        					}
	                    }
	            	});
	        }
	    }
		
		private void updateBalance()
		{
	        // Shows the subscriber's pre-formatted total.
	        mCoinBalanceLabel.setText(ApplicationClass.mSubscriber.mBalance.mTotalFormatted);
		}
		
	    private class GameWebViewClient extends WebViewClient {
	    	@Override
	        public void onLoadResource(WebView view, String incomingURL) {
	        }

	    	@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	        {
	        }

	    	@Override
	        public void onPageFinished(WebView view, String url)
	        {
	        	// Polling starts only for a page whose URL contains "index.html", or when
	        	// P2W.okToPlayAnyUrl() is true. Because checkGameForMessages cancels any pending
	        	// timer, a later page load does not start a second loop.
	        	if (url.contains("index.html") || P2W.okToPlayAnyUrl()) {
					if (mGameThreadRunning) {
						checkGameForMessages(); 
					}	
	        	}
	        }
	    }

		private class GameWebChromeClient extends WebChromeClient
		{
		     /**
		      * Returning true tells the WebView to keep long-running scripts going instead of
		      * stopping them.
		      */
		     @Override
		    public boolean onJsTimeout()
	    	{
		    	return true;
	    	}
		     	
		       @Override
		       public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
		           long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		       {
		       }
		       
		       @Override
		          public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
		            WebStorage.QuotaUpdater quotaUpdater)
		          {
		          }                
		}
	    
	    /**
	     * Turns a touch into a game message: down, move and up become "_ts_", "_tp_" and "_te_",
	     * with coordinates scaled by the touch ratios and truncated to integers. For example,
	     * (101, 203) with ratios 0.5 gives "x":"50","y":"101". Returning true consumes the event,
	     * so the page never sees it.
	     */
	    private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener()
	    {
			private String TAG = "mWebViewTouchListener";
	    	
	        @Override
	        public boolean onTouch(View view, MotionEvent event) {
	        	// convert to js object
	            String message = "";
	            switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            	message += "{\"id\":\"_ts_\"";
		                break;
		            case MotionEvent.ACTION_MOVE:
		            	message += "{\"id\":\"_tp_\"";
		                break;
		            case MotionEvent.ACTION_UP:
		            	message += "{\"id\":\"_te_\"";
		                break;
	            }
	            float x = event.getX() * mWebViewTouchRatioX;
	            float y = event.getY() * mWebViewTouchRatioY;
	            int ix = (int) x; // convert to ints
	            int iy = (int) y;
	            message += ",\"x\":\"" + ix + "\",\"y\":\"" + iy + "\"}";
	            
				sendMessageToGame(message);
	            
				return true;
	        }
	    };

	    // play a raw resource sound by name
	    private void playSound(String url) {
	    	if (PLAY_SOUNDS) {
		        final int soundId = getResourceIdForRaw(url);
		    	mSound = MediaPlayer.create(this, soundId);
		    	if (mSound != null) {
		    		mSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    			@Override
		    			public void onCompletion(MediaPlayer mp) {
		    				mp.release();
		    			}
		    		});
		    		mSound.start();
		    	}
	    	}
	    }

	    /**
	     * getIdentifier returns 0 when no raw resource in the package has this name.
	     */
	    private int getResourceIdForRaw(String url) {
	        String pkgName = "com.mivanex.funchat.android";
	        Context appInstance = ApplicationClass.getInstance().getApplicationContext();     
	        
	        // getIdentifier(resource name, resource type, package);
	        return appInstance.getResources().getIdentifier(url, "raw",  pkgName);
	    }
    
	    /**
	     * Plays a sound previously saved to app-private storage under the file name derived from
	     * its URL. The empty loop keeps the thread alive while the player reports it is still
	     * playing.
	     */
	    private static class BasicSoundThread extends Thread
    {
			private final static String TAG = "BasicSoundThread";
	    		private final String soundPath;
	    		
	    		BasicSoundThread(String inPath)
	    		{
	    			soundPath = inPath;
	    		}
	    		
	    		@Override
	    		public void run()
	    		{
	    			final String filename = GameSoundsSdCard.createFileNameFromUrl(soundPath);
	    			FileInputStream fis = null;
	    			try {
						fis = ApplicationClass.getInstance().openFileInput(filename);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
			        if (fis != null) {
			        	final MediaPlayer threadSound = new MediaPlayer();

			        	try {
							threadSound.setDataSource(fis.getFD());
					        fis.close();
					        threadSound.prepare();
				    		threadSound.start();
	
				    		while (threadSound.isPlaying()) {		
					        	// do not release yet
				    		}
						} catch (IllegalArgumentException e1) {
							e1.printStackTrace();
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
			        }
	    		}
    }

	    /**
	     * Starts the cached MediaPlayer for this URL's file name. A missing cache ends in the
	     * NullPointerException catch, and a player in the wrong state ends in the
	     * IllegalStateException catch.
	     */
	    private static class PlaySoundFromMPThread extends Thread
	    {
	    		private final static String TAG = "PlaySoundFromMPThread";
	    		private final String soundPath;
	    		PlaySoundFromMPThread(String inPath)
	    		{
	    			soundPath = inPath;
	    		}
	    		
	    		@Override
	    		public void run()
	    		{
	        		final String filename = GameSoundsSdCard.createFileNameFromUrl(soundPath);
	    			try {
		                if (mGameSounds.mSavedSoundsList.get(filename) != null) {
	    				final MediaPlayer threadSound = mGameSounds.mSavedSoundsList.get(filename);
	    				threadSound.start();
		                }
	        		} catch (NullPointerException e) {
	    			} catch (IllegalArgumentException e) {
	    			} catch (IllegalStateException e) {
	    			}
	    		}
	    }

    private void initializeScreenReceiver()
    {
        // Listens for screen on and off so that onPause can tell a screen-off pause apart from the
        // user leaving.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
    }
    
	/**
	 * Shows a one-button alert on the latest instance's context. Any exception while building or
	 * showing the dialog is swallowed.
	 */
	public static void makeOkAlert(final String message)
	{
		try {
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		    alertDialogBuilder.setIcon(R.drawable.icon);		
			alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// if this button is clicked, just close the dialog box and do nothing
					dialog.cancel();
				}
			});
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} catch (Exception e) {
			// ignore
		}
	}

	/*
	 * Game logic
	 */
	public static int getState()
	{
    	Log.v(TAG, "getState: returning state = " + mState);
		return mState;
	}
	
	@SuppressLint("ResourceAsColor")
	private void switchState(int inState)
	{
		mState = inState;

		Log.v(TAG, "switchState: state = " + mState);
		
		switch (inState) {
			case LOADING_STATE: // loading game (start-up each game)
				mLoadingButton.setVisibility(View.VISIBLE);
				mWaitingButton.setVisibility(View.GONE);
				mCountdownView.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.GONE);
				mPlayAgainButton.setVisibility(View.GONE);
				break;
			case WELCOME_STATE: // ready to play (default state)
				mLoadingButton.setVisibility(View.GONE);
				mWaitingButton.setVisibility(View.GONE);
				mCountdownView.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.VISIBLE);
				mPlayAgainButton.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);

				mMessageView.setVisibility(View.VISIBLE);
				mMessageView.setText(mGameInfo.mCost + " FunGold to play!"); 
				
				mWaitingToLoadGame = false;
				break;
			case WAITING_STATE: // user sent ready response to server, waiting for next player to send ready response
				Log.i(TAG, "switchState: WAITING_STATE");
				mLoadingButton.setVisibility(View.GONE);
				mWaitingButton.setVisibility(View.VISIBLE);
				mCountdownView.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.GONE);
				mPlayAgainButton.setVisibility(View.GONE);
				mMessageView.setText("Waiting for players...");
				break;
			case PLAYING_GAME_STATE: // game started, show the game
				Log.i(TAG, "switchState: PLAYING_GAME_STATE");
	            // debit user
	            ApplicationClass.mSubscriber.mBalance.debit(mGameInfo.mCost);
	            updateBalance();
	            
				mLoadingButton.setVisibility(View.GONE);
				mWaitingButton.setVisibility(View.GONE);
				mCountdownView.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.GONE);
				mPlayAgainButton.setVisibility(View.GONE);
				// Shows "00" on the countdown view, making it visible again after the line above
				// hid it, and plays the countdown sound; the message text is then overwritten.
				doGameCountdownMessage(0);
				
				mAtLeastOneGamePlayed = true;
				
				mMessageView.setText("Game in progress...");
				showWebView();
				break;
			case GAME_OVER_STATE: // game over, hide the game
				Log.i(TAG, "switchState: GAME_OVER_STATE");
				mLoadingButton.setVisibility(View.GONE);
				mWaitingButton.setVisibility(View.GONE);
				mCountdownView.setVisibility(View.GONE);
				mPlayButton.setVisibility(View.GONE);
				mPlayAgainButton.setVisibility(View.VISIBLE);
				mMessageView.setText(mGameInfo.mCost + " FunGold to play!");
				hideWebView();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Slides the game layer in from 320 px to the right over 350 ms.
	 */
	private void showWebView()
	{
		if (LOAD_WEB_VIEW) {
	        Animation anim = new TranslateAnimation(320, 0, 0, 0); // from right-top to left-top
	        anim.setDuration(350);
	        anim.setInterpolator (new LinearInterpolator());
	        mWebViewLayout.setVisibility(View.VISIBLE);
	        mWebViewLayout.setAnimation(anim);
	        mWebViewLayout.startAnimation(anim);   
		}
	}
	
	private void hideWebView()
	{
		if (LOAD_WEB_VIEW) {
	        Animation anim = new TranslateAnimation(0, 320, 0, 0); // from left-top to right-top
	        anim.setDuration(350);
	        anim.setInterpolator (new LinearInterpolator());
	        // The layer is set to GONE before the slide-out animation starts on it.
	        mWebViewLayout.setVisibility(View.GONE);
	        mWebViewLayout.setAnimation(anim);
	        mWebViewLayout.startAnimation(anim);   
		}
	}
	
	/**
	 * Must run before the presence engine starts, because setPlayers and the message handlers call
	 * mGameSlots.
	 */
	private void setupGameSlots()
	{
		final LinearLayout gameSlotControllerLayout = (LinearLayout) findViewById(R.id.game_window_game_slot_controller);
		mGameSlots = new GameSlotController(gameSlotControllerLayout, this);
	}
}
