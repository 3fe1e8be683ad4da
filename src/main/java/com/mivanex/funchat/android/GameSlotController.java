/*
 * Keeps a row of player slots inside a LinearLayout in step with the current game's player list,
 * and shows chat popups over those slots. setPlayers clears every slot's mUpdated flag, marks the
 * slots whose player is still listed and appends new ones. updateSlots then turns mIsVisible and
 * mUpdated into a display state, and displayView rebuilds every slot view from that state, after
 * which it resets mIsVisible, so these calls must run in that order. Tapping a slot opens a
 * message dialog or a quick-action popup with whisper, friend and mute actions; friend changes run
 * in AsyncTasks that redraw on success. Incoming messages go through mMessageQueue and are shown
 * one popup at a time, each dismissed by a timer.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mivanex.funchat.android.game.GameMessage;
import com.mivanex.funchat.android.game.GamePlayer;
import com.mivanex.funchat.android.game.GameSlot;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class GameSlotController
{				

	public final static int OCCUPANCY_REASON_PLAYER_ENTERED = 0;
	public final static int OCCUPANCY_REASON_PLAYER_EXITED = 1;
	public final static int OCCUPANCY_REASON_PLAYER_READY = 2;
	public final static int OCCUPANCY_REASON_GAME_START = 3;
	public final static int OCCUPANCY_REASON_GAME_OVER = 4;
	public final static int OCCUPANCY_REASON_PLAYER_GONE = -1;

	/**
	 * Display states stored in GameSlot.mDisplayState by updateSlots and read by displayView to
	 * choose animations, the indicator icon and whether the slot is hidden.
	 */
	public final static int DISPLAY_REASON_PLAYER_GONE = 0;
	public static final int DISPLAY_REASON_PLAYER_ENTERED = 1;
	public static final int DISPLAY_REASON_PLAYER_WAITING = 2;
	public static final int DISPLAY_REASON_PLAYER_READY = 3;
	public static final int DISPLAY_REASON_PLAYER_PLAYING = 4;
	public static final int DISPLAY_REASON_PLAYER_EXITED = 5;             	
		
    private static final String TAG = "GameSlotController";   	
    
	/**
	 * Values of GamePlayer.mState that updateSlots compares against: WAITING is drawn as ready,
	 * PLAYING as playing, and any other state of a present player as waiting.
	 */
	private static final int PLAYER_INITED = 1;     	
	private static final int PLAYER_WAITING = 2;     			
	private static final int PLAYER_PLAYING = 4;  		
	
	private LinearLayout mGameSlotControllerLayout = null;

	private final Context mContext;
	private final LayoutInflater mLayoutInflater;

	/**
	 * Target for outgoing messages; doSendAction forwards text only when this is a GameWindowP2W,
	 * otherwise sending does nothing.
	 */
	private Object mMessageListener = null;
	
	/**
	 * Created once here and reused by playSound, which rewinds them instead of creating new
	 * players for each message.
	 */
	private MediaPlayer mNewMessageSound;
	private MediaPlayer mNewWhisperSound;
	
	/**
	 * One slot per player ever seen in this controller; slots are appended but never removed, so a
	 * departed player's slot stays and is drawn hidden once its state reaches GONE.
	 */
	private ArrayList<GameSlot> mGameSlots = new ArrayList();	
	/**
	 * The head of the queue is the message whose popup is on screen; it is removed only when that
	 * popup is dismissed.
	 */
	private ArrayList<GameMessage> mMessageQueue;
	
	public GameSlotController(LinearLayout inLayout, Object inMessageListener)
	{
		mGameSlotControllerLayout = inLayout;
		mContext = mGameSlotControllerLayout.getContext();
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mMessageListener = inMessageListener;
		
		mMessageQueue = new ArrayList();
		
		mNewMessageSound = MediaPlayer.create(mContext, R.raw.newmsg);
		mNewWhisperSound = MediaPlayer.create(mContext, R.raw.whisper);
	}	
	
	public void add(GameSlot inGameSlot)
	{		
		mGameSlots.add(inGameSlot);
	}	
	
    public void setPlayers(ArrayList<GamePlayer> mPlayers, GamePlayer mPlayer, int inReason)
    { 
        // Guard so the loops below always have a list to walk.
        if (mGameSlots == null) mGameSlots = new ArrayList<GameSlot>();

        // Clearing mUpdated first means any slot not matched against the new list ends this call
        // with false, which updateSlots reads as exited or gone.
        Iterator t = mGameSlots.iterator();
		while (t.hasNext())
		{
			GameSlot gameSlot = (GameSlot) t.next(); 
			gameSlot.mUpdated = false;
		}
        
        Iterator i = mPlayers.iterator();
		while (i.hasNext()) 
		{
			GamePlayer player = (GamePlayer) i.next();	
			boolean foundPlayer = false;
			Iterator s = mGameSlots.iterator();
			while (s.hasNext()) 
			{
				GameSlot gameSlot = (GameSlot) s.next();
				// Players are matched by user name, so two slots holding the same name would both
				// be marked as updated.
				if (player.mUser.mName.equals(gameSlot.mPlayer.mUser.mName))
				{
					gameSlot.mUpdated = true;
					foundPlayer = true;
				}
			}
			// Unmatched players get a new slot at the end, so slot order follows the order in
			// which players first appeared.
			if (!foundPlayer)
			{
				mGameSlots.add(new GameSlot(player));
			}
		}
			
		updateSlots();
		displayView();
    }

	public void updateSlots()
	{
		Log.i(TAG, "updateSlots: starting...");
		
		Iterator t = mGameSlots.iterator();
		while (t.hasNext())
		{
			GameSlot gameSlot = (GameSlot) t.next(); 
			String username = gameSlot.mPlayer.mUser.mName;
			
			Log.w(TAG, "updateSlots: player "+username+" was in state = "+gameSlot.mPlayer.mState);
			Log.w(TAG, "updateSlots: player "+username+" was in display state = "+gameSlot.mDisplayState);		

			// Example: a player dropped from the list while shown has mIsVisible true and mUpdated
			// false and becomes EXITED; displayView then sets mIsVisible to false, so the next
			// update gives GONE.
			if (gameSlot.mIsVisible == false && gameSlot.mUpdated == true)
			{				
				Log.i(TAG, "updateSlots: player "+username+" has ENTERED");
				gameSlot.mDisplayState = DISPLAY_REASON_PLAYER_ENTERED;
				// A newly shown player who is already waiting skips the entering slide and gets
				// the ready bounce instead.
				if (gameSlot.mPlayer.mState == PLAYER_WAITING)
				{
					gameSlot.mDisplayState = DISPLAY_REASON_PLAYER_READY;
				}
			}
			else
			if (gameSlot.mIsVisible == true && gameSlot.mUpdated == true)
			{				
				if (gameSlot.mPlayer.mState == PLAYER_PLAYING)
				{
					Log.e(TAG, "updateSlots: player "+username+" is PLAYING");
					gameSlot.mDisplayState = DISPLAY_REASON_PLAYER_PLAYING;
				}
				else
				if (gameSlot.mPlayer.mState == PLAYER_WAITING)
				{
					Log.i(TAG, "updateSlots: player "+username+" is READY");
					gameSlot.mDisplayState = DISPLAY_REASON_PLAYER_READY;
				}
				else
				{
					Log.i(TAG, "updateSlots: player "+username+" is WAITING");
					gameSlot.mDisplayState = DISPLAY_REASON_PLAYER_WAITING;
				}
			}
			else							
			if (gameSlot.mIsVisible == true && gameSlot.mUpdated == false )
			{
				Log.e(TAG, "updateSlots: player "+username+" has EXITED");
				gameSlot.mDisplayState = DISPLAY_REASON_PLAYER_EXITED;
			}
			else
			{
				Log.w(TAG, "updateSlots: player "+username+" already LEFT");
				gameSlot.mDisplayState = DISPLAY_REASON_PLAYER_GONE;
			}
			
			
			Log.w(TAG, "updateSlots: player "+username+" is now in display state = "+gameSlot.mDisplayState);			
		}
		
		Log.i(TAG, "updateSlots: DONE!");
	}	
    
	public void displayView()
    {
		Log.i(TAG, "displayView: starting...");
		
    	// Every call removes and re-inflates all slot views, so each call replays the animation
    	// for each slot's current mDisplayState; calling this again without updateSlots repeats
    	// the same animations.
    	mGameSlotControllerLayout.removeAllViews();
    	
    	Iterator i = mGameSlots.iterator();
		while (i.hasNext()) 
		{
			final GameSlot gameSlot = (GameSlot) i.next();	
			// mIsVisible is synced to mUpdated only here, after updateSlots has read the old
			// value, which is what lets updateSlots tell an entering player from one already
			// shown.
			if (gameSlot.mUpdated) gameSlot.mIsVisible = true;
			if (gameSlot.mIsVisible == true && gameSlot.mUpdated == false ) gameSlot.mIsVisible = false;
			
			final FrameLayout container = (FrameLayout) mLayoutInflater.inflate(R.layout.game_slot_layout, null);
			
			// Kept on the slot so showNextMessage can anchor a message popup to this view.
			gameSlot.mContainer = container;
			
			ImageView avatarImage = (ImageView) container.findViewById(R.id.game_slot_avatar);
			avatarImage.setImageBitmap(gameSlot.mPlayer.mBitmap);							
			
			final LinearLayout avatar = (LinearLayout) container.findViewById(R.id.game_slot_avatar_layout);						
   			if (gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_ENTERED)
   			{
   				avatar.setVisibility(View.VISIBLE);
   				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.game_avatar_slide_down_from_top);
   				animation.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.bounce_interpolator));
   				avatar.startAnimation(animation);   				   				
   			}
   			else
   			if (gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_EXITED)
   			{
   				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.game_avatar_slide_up_to_top);
   				animation.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.accelerate_interpolator));
   				avatar.startAnimation(animation);   				 	
   			}
   			else
   			if (gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_READY)
   			{
   				avatar.setVisibility(View.VISIBLE);
   				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.game_avatar_bounce);
				avatar.startAnimation(animation);   			
   			}	
						
			ImageView reflectionImage = (ImageView) container.findViewById(R.id.game_slot_reflection);
			reflectionImage.setImageBitmap(gameSlot.mPlayer.mReflection);
			// ImageView.setAlpha(int) takes 0 to 255, so the reflection is drawn at about a fifth
			// of full opacity.
			reflectionImage.setAlpha(50);

			if (gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_ENTERED)
   			{
				reflectionImage.setVisibility(View.VISIBLE);
   				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.game_reflection_slide_up_from_bottom);
   				animation.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.bounce_interpolator));
				reflectionImage.startAnimation(animation);
   			}
   			else
   			if (gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_EXITED)
   			{
   				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.game_reflection_slide_down_to_bottom);
   				animation.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.accelerate_interpolator));
				// When the exit slide of the reflection finishes, the whole container is hidden,
				// taking the avatar with it.
				animation.setAnimationListener(new Animation.AnimationListener()			
					{
						public void onAnimationStart(Animation animation) {}
						public void onAnimationEnd(Animation animation) 
				 	    {
				 	    	container.setVisibility(View.GONE);
				 	    }
						public void onAnimationRepeat(Animation animation) {}
					});   				
   				reflectionImage.startAnimation(animation);
   			}
   			else
   			if (gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_READY)
   			{
   				reflectionImage.setVisibility(View.VISIBLE);
   				Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.game_reflection_bounce);
				reflectionImage.startAnimation(animation);   				   				
   			}
   			
			// Only the player in first place shows the trophy icon.
			if (gameSlot.mPlayer.mPlace == 1)
			{
				ImageView trophyImage = (ImageView) container.findViewById(R.id.game_slot_trophy);
				trophyImage.setVisibility(View.VISIBLE);							
			}

			if (gameSlot.canBeMessaged() == false)
			{
				ImageView muteImage = (ImageView) container.findViewById(R.id.game_slot_mute);
				muteImage.setVisibility(View.VISIBLE);									
			}
			
			// The indicator appears for ready and playing players, not for those merely entered or
			// waiting.
			if (gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_READY || gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_PLAYING)					
			{
				ImageView indicatorImage = (ImageView) container.findViewById(R.id.game_slot_indicator);
				indicatorImage.setVisibility(View.VISIBLE);									
			}				
			
			container.setOnClickListener(new View.OnClickListener()
            {
               public void onClick(View v)
               {
            	   // Tapping your own slot goes straight to the message dialog, whose title then
            	   // addresses everyone; other players' slots open the quick-action popup.
            	   if (gameSlot.mPlayer.mUser.mName.equals(ApplicationClass.mSubscriber.mUserName))
            	   {
            		   getSlotMessage(gameSlot);   
            	   }
            	   else
            	   {
            		   showGameSlotQuickAction(gameSlot, avatar);
            	   }
               }
            });
			
			// Views are added in list order, including hidden ones, so a child's index in the
			// layout equals the slot number returned by getSlotNumber.
			mGameSlotControllerLayout.addView(container);	
			
			// Gone slots are still added but hidden, which keeps that index match.
			if (gameSlot.mDisplayState == DISPLAY_REASON_PLAYER_GONE)
			{
				container.setVisibility(View.GONE);
			}									
		}
		
		Log.i(TAG, "displayView: DONE!");
    }
	
	private void showGameSlotQuickAction(final GameSlot inGameSlot, View view)
	{	
		final GameSlotQuickAction mQuickAction = new GameSlotQuickAction(view);

		mQuickAction.setAnimStyle(4);

		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() 
		{			
			public void onDismiss() 
			{	
				
			}
		});
		
		ActionItem whisperAction	= new ActionItem(); 		
		whisperAction.setIcon(mContext.getResources().getDrawable(R.drawable.whisper));	

		whisperAction.setOnClickListener(new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{
				mQuickAction.dismiss();
				getSlotMessage(inGameSlot);
			}
		});

		mQuickAction.addActionItem(whisperAction);   
		
		ActionItem friendAction	= new ActionItem(); 		

		// The friend button's icon shows remove for someone already in the friend list and add
		// otherwise; doAddFriendAction makes the same check to pick the request.
		if (ApplicationClass.mSubscriber.mFriends != null && 
				ApplicationClass.mSubscriber.mFriends.findUserByID(inGameSlot.mPlayer.mUser.mID) != null)
		{
			friendAction.setIcon(mContext.getResources().getDrawable(R.drawable.remove));
		} else {
			friendAction.setIcon(mContext.getResources().getDrawable(R.drawable.friendmeicon));
		}

		friendAction.setOnClickListener(new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{
				mQuickAction.dismiss();
				doAddFriendAction(inGameSlot.mPlayer);
			}
		});

		mQuickAction.addActionItem(friendAction);   

		// Exactly one of mute or unmute is offered, chosen by the slot's current canBeMessaged
		// result.
		if (inGameSlot.canBeMessaged())
		{		
			ActionItem muteAction	= new ActionItem(); 			
			muteAction.setIcon(mContext.getResources().getDrawable(R.drawable.mute));	

			muteAction.setOnClickListener(new View.OnClickListener() 
			{			
				public void onClick(View v) 
				{
					mQuickAction.dismiss();
					doMuteAction(inGameSlot);
				}
			});

			mQuickAction.addActionItem(muteAction);   	
		}
		else
		{			
			ActionItem unMuteAction	= new ActionItem(); 			
			unMuteAction.setIcon(mContext.getResources().getDrawable(R.drawable.unmute));	

			unMuteAction.setOnClickListener(new View.OnClickListener() 
			{			
				public void onClick(View v) 
				{
					mQuickAction.dismiss();
					doUnMuteAction(inGameSlot);
				}
			});

			mQuickAction.addActionItem(unMuteAction);   	
		}

		mQuickAction.show();
	}
	
	/**
	 * Sets the slot's mMuteViewIsHidden flag to false and rebuilds all slot views so the mute icon
	 * and popup choices are redrawn from the slot's state.
	 */
	private void doMuteAction(GameSlot inGameSlot)
	{
		inGameSlot.mMuteViewIsHidden = false;
		displayView();
	}
	
	/**
	 * Sets mMuteViewIsHidden to true and rebuilds all slot views.
	 */
	private void doUnMuteAction(GameSlot inGameSlot)
	{
		inGameSlot.mMuteViewIsHidden = true;
		displayView();
	}

	private void getSlotMessage(final GameSlot inGameSlot)
	{
		// For your own slot the title addresses everyone; otherwise it names the player.
		String whisperTitle = "Send a message to ";
		
		if (inGameSlot.mPlayer.mUser.mName.equals(ApplicationClass.mSubscriber.mUserName))
    	{
			whisperTitle +="everyone:";
    	}
		else
		{
			whisperTitle += inGameSlot.mPlayer.mUser.mName;
		}

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        final EditText input = new EditText(mContext);
        alert.setView(input);
		  
		alert.setTitle(whisperTitle)
			.setIcon(new BitmapDrawable(inGameSlot.mPlayer.mBitmap))
		   	.setView(input)
		   	.setPositiveButton("Send", new DialogInterface.OnClickListener() 
		   	{
		       public void onClick(DialogInterface dialog, int whichButton) 
		       {
		    	   doSendAction(inGameSlot, input.getText().toString());		    	
		    	   hideKeyboard();
		    	   
		    	   dialog.dismiss();		       	
		       }
		   })
		   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		   {
		       public void onClick(DialogInterface dialog, int whichButton) 
		       {
		    	    hideKeyboard();
		    	   
		            dialog.dismiss();
		        }
		   })
		   .create()
		   .show();   
		   
		// The keyboard is forced open after the dialog is shown; both buttons hide it again before
		// dismissing.
		showKeyboard();
	}
	
	private void showKeyboard()
	{
		try
		{
			InputMethodManager inputmethod = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputmethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	private void hideKeyboard()
	{
		try
		{					
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);			
			if (imm != null && mGameSlotControllerLayout != null)
			{
				// Uses the slot layout's window token, so nothing is hidden when the layout is
				// null.
				imm.hideSoftInputFromWindow(mGameSlotControllerLayout.getWindowToken(), 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	private void doSendAction(GameSlot inGameSlot, String text)
	{		
		// Blank or whitespace-only input is dropped after trimming.
		String message = text;
		message = message.trim();
		if (message.length() > 0)
		{								
			// A null recipient is left for your own slot, where the dialog's title addresses
			// everyone; another player's slot sends to that player's user ID.
			String recipientID = null;
			if (!inGameSlot.mPlayer.mUser.mName.equals(ApplicationClass.mSubscriber.mUserName))
			{
				recipientID = inGameSlot.mPlayer.mUser.mID;
			}
			
			if (mMessageListener instanceof GameWindowP2W)
			{
				((GameWindowP2W)mMessageListener).doSendAction(message, recipientID);
			}
		}
	}
	
	public void displayMessage(String inText, User inUser, boolean inWisper)
	{
		//find slot number using inUser:		
		//given slot number, find its view	
		//display quickaction for a few seconds		
		
		GameSlot gameSlot = findSlotWithUser(inUser);
		
		// Messages from users without a slot, or from slots that cannot be messaged, are ignored.
		if (gameSlot != null && gameSlot.canBeMessaged())
		{
			GameMessage gameMessage = new GameMessage(inText, gameSlot, inWisper, getSlotNumber(gameSlot));
			
			mMessageQueue.add(gameMessage);
			// Display starts only when the queue goes from empty to one; later messages wait until
			// the dismiss listener of the current popup calls showNextMessage.
			if (mMessageQueue.size() == 1)
			{
				showNextMessage();
			}	
		}				
	}
	
	private void showNextMessage()
	{
		if (mMessageQueue.size() > 0)
		{
			GameMessage gameMessage = mMessageQueue.get(0);
					
			View view = gameMessage.mGameSlot.mContainer;
			
			//remove after dismiss
			final GameSlotMessageQuickAction quickAction = new GameSlotMessageQuickAction(view, gameMessage.mText, gameMessage.mWhisper, gameMessage.mSlotNumber);
			
			quickAction.setAnimStyle(4);	
			
			final Timer timer = new Timer();
			// The delay is computed in whole seconds and converted to milliseconds; the Timer
			// fires on its own thread, which is why DismissQuickAction posts the dismiss to the UI
			// thread.
			timer.schedule( new DismissQuickAction(quickAction), (getDismissTime(gameMessage.mText)* 1000));   

			quickAction.setOnDismissListener(new PopupWindow.OnDismissListener() 
			{			
				public void onDismiss() 
				{
					// Cancelling the timer covers a popup dismissed early by the user, so the
					// timer thread is stopped and does not dismiss the popup a second time.
					timer.cancel();
					
					if (mMessageQueue.size() > 0)
					{
						// Removing the head before showing the next avoids showing the same
						// message again; the next popup is posted to the UI thread instead of
						// built inside the dismiss callback.
						mMessageQueue.remove(0);
					}		
					
					((Activity)mContext).runOnUiThread(new Runnable()
					{
						public void run() 
						{
							showNextMessage();
						}
					});
				}
			});

			quickAction.show();
			
			if (gameMessage.mWhisper)
			{
				playSound(R.raw.whisper);
			}
			else
			{
				playSound(R.raw.newmsg);
			}
		}
	}
	
	private void playSound(int inNotificationType)
	{
		// Sounds play only when the GameWindowP2W flag allows it.
		if (GameWindowP2W.PLAY_SOUNDS == true)
		{						
			switch (inNotificationType)
			{
			case R.raw.newmsg: 
					// A sound already playing is not restarted, so several messages arriving
					// together play it once; otherwise it is rewound with seekTo(0) and started
					// again.
					if (mNewMessageSound.isPlaying() == false)
					{
						mNewMessageSound.seekTo(0);
						mNewMessageSound.start();
					}
					break;
			case R.raw.whisper: 
					if (mNewWhisperSound.isPlaying() == false)
					{
						mNewWhisperSound.seekTo(0);
						mNewWhisperSound.start();
					}
					break;
			}
		}	
	}	
	
	//Dismisses message in 2-5 seconds (based upon length of text)
	class DismissQuickAction extends TimerTask
	{
		/**
		 * The popup this task closes when the Timer fires.
		 */
		private  GameSlotMessageQuickAction mGameMessageQuickAction;

		public DismissQuickAction(GameSlotMessageQuickAction inGameMessageQuickAction)
		{
			mGameMessageQuickAction = inGameMessageQuickAction;
		}
		
		public void run()
		{
			((Activity)mContext).runOnUiThread(new Runnable()
			{
				public void run() 
				{
					mGameMessageQuickAction.dismiss();
				}
			});
		}
	}	
	
	private long getDismissTime(String inText)
	{
		// Integer division makes words per second 160 / 60 = 2.
		int AVG_WORDS_PER_MINUTE = 160;

		int AVG_WORDS_PER_SECOND = AVG_WORDS_PER_MINUTE / 60;
		// countWords returns a float, so this division keeps fractions: 9 words give 4.5, capped
		// at 5, floored at 2, then cast to a long of 4 seconds.
		float delay = countWords(inText) / AVG_WORDS_PER_SECOND;
		double doubleDelay = delay;
		doubleDelay = Math.min(5, doubleDelay);
		return (long) Math.max(2, doubleDelay);
	}

	/**
	 * Text with a space after its first character is split on single spaces and the piece count is
	 * returned; other text returns indexOf(" "), so "hello" gives -1 and a negative delay that
	 * getDismissTime raises to 2 seconds.
	 */
	private float countWords(String inText)
	{
		if (inText.indexOf(" ") > 0)
		{
			String[] words = inText.split(" ");
			return words.length;
		}
		return inText.indexOf(" ");
	}
	
	/**
	 * Returns the first slot whose isUser accepts the user, or null if none does.
	 */
	private GameSlot findSlotWithUser(User inUser)
	{
		Iterator i = mGameSlots.iterator();
		while (i.hasNext()) 
		{
			GameSlot gameSlot = (GameSlot) i.next();			
			if (gameSlot.isUser(inUser))
			{
				return gameSlot;
			}
		}
		return null;
	}
	
	/**
	 * Compares by reference; if the slot is not in the list the result equals the list's size.
	 */
	private int getSlotNumber(GameSlot inSlot)
	{
		int counter = 0;
		Iterator i = mGameSlots.iterator();
		while (i.hasNext()) 
		{
			GameSlot gameSlot = (GameSlot) i.next();			
			if (gameSlot == inSlot)
			{
				return counter;
			}
			counter++;
		}
		return counter;
	}
	
	private void doAddFriendAction(final GamePlayer inPlayer)
	{							
		if (ApplicationClass.mSubscriber.mFriends != null && 
				ApplicationClass.mSubscriber.mFriends.findUserByID(inPlayer.mUser.mID) != null)
		{
			ApplicationClass.mSubscriber.mFriends.findUserByID(inPlayer.mUser.mID);
			
			// The removal path passes the friend's ID as the task parameter, which
			// SendRequestThread keeps for its UI-thread step.
			String[] params = {inPlayer.mUser.mID};

			SendRequestThread sendRequestThread = new SendRequestThread();
			sendRequestThread.execute(params);

		}
		else
		{
			//set the user to be friended
    		ApplicationClass.getInstance().mUser = inPlayer.mUser;
			
    		String[] params = {""};
			
			SendAddFriendRequestThread sendRequestThread = new SendAddFriendRequestThread();
			sendRequestThread.execute(params);
		}
	}
	
private class SendAddFriendRequestThread extends AsyncTask<String, Integer, String> 
	{		
		private static final String TAG = "SendAddFriendRequestThread"; 
		
		/**
		 * Runs off the UI thread and only returns a status string; all list and view changes wait
		 * for onPostExecute.
		 */
		protected String doInBackground(String... inParams) 
		{
			String status = "error";
			
			RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);			
			XMLTag inTag = request.sendAddFriendRequest(ApplicationClass.getInstance().mUser.mID);
			
			// A reply with an error tag counts as a failure.
			if (inTag != null && request.getStatus().equals("ok"))
			{
				status = "ok";
			}

			return status;								
		}
	
		/**
		 * AsyncTask calls this on the UI thread, so it can redraw the slots and show toasts.
		 */
		protected void onPostExecute(String inStatus)
		{
        	if (inStatus.equals("ok"))
        	{
        		// Any Throwable from updating the friend list or redrawing is swallowed, so the
        		// success toast still appears.
        		try
        		{
	        		if (ApplicationClass.mSubscriber.mFriends != null)
	        		{
	        			ApplicationClass.mSubscriber.mFriends.addUser(ApplicationClass.getInstance().mUser);
	        			ApplicationClass.mSubscriber.mFriends.sortUserList();
	        		}
	        		
	        		displayView();
	        		
        		}
        		catch (Throwable t)
        		{	        			
        			
        		}
        		
        		Toast toast = Toast.makeText(mContext, "Friend added", Toast.LENGTH_LONG);
				toast.show();								
        	}
        	else
        	{
        		Toast.makeText(mContext, "Unable to add friend", Toast.LENGTH_LONG).show();
        	}				
        }
	}
	
	private class SendRequestThread extends AsyncTask<String, Integer, String> 
	{		
		private static final String TAG = "SendRequestThread"; 
		
		// id of the friend to remove, passed as the first parameter
		private String mFriendID;
		
		protected String doInBackground(String... inParams) 
		{
			String status = "error";
			
			mFriendID = inParams[0];
			
			RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);			
			XMLTag inTag = request.sendRemoveFriendRequest(mFriendID);
			
			if (inTag != null && request.getStatus().equals("ok"))
			{
				status = "ok";
			}

			return status;								
		}
	
		protected void onPostExecute(String inStatus)
		{
        	if (inStatus.equals("ok"))
        	{
        		// Looks the friend up again by ID on the UI thread and removes that user from the
        		// list, then redraws so the friend icon switches back to add.
        		User friend = ApplicationClass.mSubscriber.mFriends.findUserByID(mFriendID);
        		ApplicationClass.mSubscriber.mFriends.removeUser(friend);
        		
        		displayView();        			
        		
        		Toast toast = Toast.makeText(mContext, "Friend removed", Toast.LENGTH_LONG);
				toast.show();		
        	}
        	else
        	{
        		Toast.makeText(mContext, "Unable to remove friend", Toast.LENGTH_LONG).show();
        	}				
        }
	}
}
