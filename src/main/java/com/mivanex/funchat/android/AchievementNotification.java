/*
 * Shows a one-shot notification for an Award that arrives as a serialized intent extra. onCreate
 * reads the award and fills in the title and description. It then posts a task that plays a sound
 * and starts the award and coin slides. Each slide is a chain of three TranslateAnimations: a rise
 * over mAnimDurationMs, a 500 ms hold, and a fall back. Each link is started from the end listener
 * of the link before it. The activity closes at the end of the coin chain, or at the end of the
 * award chain when the balance is zero or below, and a missing award closes it at once.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.utils.Utils;

public class AchievementNotification extends Activity {

	private static final String TAG = "AchievementNotification";
	
	protected final static boolean DISPLAY_OPTIONS_MENU = false;
	/**
	 * Duration of both the rise and the fall of each slide. The hold between them is a fixed 500
	 * ms, so one full slide lasts 1000 + 500 + 1000 = 2500 ms.
	 */
	public static final int mAnimDurationMs = 1000;
	
	/**
	 * Suffix of the extra key. The full key is the package name, a dot, then this value, as built
	 * in onCreate.
	 */
	public static final String EXTRA_SERIALIZED_AWARD = "extra_serialized_award";
	
	private Award mAward = null;
	private LinearLayout mAwardView = null;
	private ImageView mCoinsView = null;
	/**
	 * Upward travel of the award panel in pixels. It is set at the start of showAwardAnimation and
	 * read again by the later links of the chain.
	 */
	private int mAwardAnimOffset = 0;
	private int mCoinAnimOffset = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.achievement_notification);
		
		// The sender must build the key the same way. A lookup under any other key yields null,
		// and the else branch below then closes the activity.
		mAward = (Award)getIntent().getSerializableExtra(
			Utils.getPackageName(this) + "." + EXTRA_SERIALIZED_AWARD
		);
		
		if (mAward != null) {
			
			// Texts are set only when both name and description are present. Otherwise the layout
			// keeps its own texts, and showAwardAnimation skips the slide.
			if (mAward.getName() != null && mAward.getDescription() != null) {
				TextView txtView = (TextView)findViewById(R.id.achievement_notification_title_text);
				txtView.setText(mAward.getName());
				txtView = (TextView)findViewById(R.id.achievement_notification_description_text);
				txtView.setText(mAward.getDescription());
			}
			
			// Sound, award slide and coin slide are started in that order on the UI thread, which
			// owns the views, after onCreate has set the texts.
			getWindow().getDecorView().post(new Runnable() {
					public void run() {
						playSound();
						showAwardAnimation();
						showCoinAnimation();
					}
				}
			);
			
		}
		else {
			finish();
		}
	}
	
	private void showAwardAnimation() {
		
		if (mAward.getName() != null && mAward.getDescription() != null) {
			mAwardView = (LinearLayout)findViewById(R.id.achievement_notification_award_layout);
			// The panel rises 175 px in portrait and 125 px in landscape. The rise runs from y 0
			// to y -offset.
			mAwardAnimOffset = 175;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mAwardAnimOffset = 125;
			}
			Animation anim = new TranslateAnimation(0, 0, 0, -mAwardAnimOffset);
			anim.setDuration(mAnimDurationMs);
			anim.setInterpolator(new LinearInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					// Hold link: from and to are both -offset, so the panel stays raised for 500
					// ms. Without it the panel would jump back to its layout position, because a
					// TranslateAnimation does not keep its end position by default.
					Animation anim = new TranslateAnimation(
							0, 0, -mAwardAnimOffset, -mAwardAnimOffset
						);
					anim.setDuration(500);
					anim.setInterpolator(new LinearInterpolator());
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}
						public void onAnimationEnd(Animation animation) {
							// Fall link: moves the panel from -offset back to 0 over
							// mAnimDurationMs.
							Animation anim = new TranslateAnimation(
									0, 0, -mAwardAnimOffset, 0
								);
							anim.setDuration(mAnimDurationMs);
							anim.setInterpolator(new LinearInterpolator());
							anim.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationStart(Animation animation) {}
								public void onAnimationEnd(Animation animation) {
									// The flag is cleared only when the slide back down has ended. Without
									// coins to show, this is also where the notification closes.
									ApplicationClass.mShowingAchievement = false;
									if (mAward.getBalance() <= 0) {
										finish();
									}
								}
								public void onAnimationRepeat(Animation animation) {}
							});
							mAwardView.startAnimation(anim);
						}
						public void onAnimationRepeat(Animation animation) {}
					});
					mAwardView.startAnimation(anim);
				}
				public void onAnimationRepeat(Animation animation) {}
			});
			mAwardView.startAnimation(anim);
		}
		else {
			// With no slide to run, the flag is cleared at once. With a positive balance, the coin
			// chain still closes the activity later.
			ApplicationClass.mShowingAchievement = false;
			if (mAward.getBalance() <= 0) {
				finish();
			}
		}
	}
	
	private void showCoinAnimation() {
		
		// Coins run only for a positive balance. The end of the coin slide calls finish(); with a
		// zero balance the award slide's end does.
		if (mAward.getBalance() > 0) {
			mCoinsView = (ImageView)findViewById(R.id.achievement_notification_coins_view);
			// Starts the coin frame animation. When called from the UI thread, runOnUiThread runs
			// it immediately.
			runOnUiThread(new Runnable() {
				public void run() {
					final ImageView coinsView = (ImageView)findViewById(R.id.achievement_notification_coins_view);
					// The AnimationDrawable cycles its frames in place while the
					// TranslateAnimation below moves the whole view.
					coinsView.setBackgroundResource(R.drawable.coin_frames);
					final AnimationDrawable coinsAnimation = (AnimationDrawable)coinsView.getBackground();
					coinsAnimation.start();
				}
			});
			// The coins rise twice as far as the award panel in either orientation: 350 px against
			// 175 px, and 250 px against 125 px.
			mCoinAnimOffset = 350;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mCoinAnimOffset = 250;
			}
			Animation anim = new TranslateAnimation(0, 0, 0, -mCoinAnimOffset);
			anim.setDuration(mAnimDurationMs);
			anim.setInterpolator(new LinearInterpolator());
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					Animation anim = new TranslateAnimation(
							0, 0, -mCoinAnimOffset, -mCoinAnimOffset
						);
					anim.setDuration(500);
					anim.setInterpolator(new LinearInterpolator());
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}
						public void onAnimationEnd(Animation animation) {
							Animation anim = new TranslateAnimation(
									0, 0, -mCoinAnimOffset, 0
								);
							anim.setDuration(mAnimDurationMs);
							anim.setInterpolator(new LinearInterpolator());
							anim.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationStart(Animation animation) {}
								public void onAnimationEnd(Animation animation) {
									// Both chains start in the same posted task and last 2500 ms
									// each, so this finish comes when the award slide is also
									// done.
									finish();
								}
								public void onAnimationRepeat(Animation animation) {}
							});
							mCoinsView.startAnimation(anim);
						}
						public void onAnimationRepeat(Animation animation) {}
					});
					mCoinsView.startAnimation(anim);
				}
				public void onAnimationRepeat(Animation animation) {}
			});
			mCoinsView.startAnimation(anim);
		}
	}
	
	private void playSound() {
		// The sound setting defaults to on when the preference has never been written.
		boolean appsound = ApplicationClass.getInstance()
			.getSharedPreferences(ApplicationClass.SHARED_PREFERENCES_FILE, MODE_PRIVATE)
			.getBoolean(ApplicationClass.PREFS_APP_SOUND, true);
		
		// Only the sound name "coinaward" picks the coin clip. Any other non-empty name plays the
		// award clip.
		if (appsound && mAward.getSound() != null && !mAward.getSound().equals("")) {
			// If creating or starting the player throws, the exception is printed and only the
			// sound is skipped. The slides started after playSound still run.
			try {
				MediaPlayer clickSound = MediaPlayer.create(this,
					mAward.getSound().equals("coinaward") ? R.raw.coinaward : R.raw.award);
				// No field keeps a reference to the player, so it releases itself when playback
				// completes.
				clickSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				clickSound.seekTo(0);
				clickSound.start();
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items of its own.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by raw ID numbers. Nothing in this class adds items with these IDs.
		switch (item.getItemId()) {
			
			// Plays the award clip directly, without the sound preference check that playSound
			// makes.
			case 31: {
				MediaPlayer clickSound = MediaPlayer.create(this, R.raw.award);
				clickSound.seekTo(0);
				clickSound.start();
				return true;
			}
			
			// Replays the whole notification in the same order as the task posted in onCreate.
			case 17: {
				playSound();
				showAwardAnimation();
				showCoinAnimation();
				return true;
			}
			
			// Returning false leaves other items to the framework.
			default: {
				return false;
			}
		}
	}
}
