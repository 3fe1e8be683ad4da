/*
 * Hosts the main screen as an activity group: five tab buttons sit above a frame, and the window
 * views of embedded activities are swapped into that frame. When no subscriber is loaded, onCreate
 * sends the user back to Launch; otherwise it stores this instance in a static field, wires the
 * tabs and opens the saved or chat tab. Every static loader and selectTab relies on that field and
 * on the views that setupTabs stores, so none may run before onCreate has done that. Each loader
 * starts an activity through the local activity manager under a string id, then puts that
 * activity's decor view into the frame in place of what was there. Two static stacks of type and
 * id maps record inbox and store navigation, and static dialog helpers share one flag so a second
 * alert cannot open while one is showing.
 */
package com.mivanex.funchat.android;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.utils.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivityGroup extends ActivityGroup {
    /**
     * Public flags the class itself never writes. mInForeground is set true in onCreate and
     * onResume and false in onPause, so it tracks whether this group is the visible activity.
     */
    public static boolean mPublicChatInForeground = false;
    public static boolean mPrivateChatInForeground = false;
    public static boolean mGameInForeground = false;
    public static boolean mInForeground;

    /**
     * The current group instance, set in onCreate only when a subscriber exists. The static
     * loaders, selectTab, listenForMessage and achievementNotification all reach the activity
     * through it.
     */
    private static MainActivityGroup mActivityGroup;

    private static Button mTabButton1;
    private static Button mTabButton2;
    private static Button mTabButton3;
    private static Button mTabButton4;
    private static Button mTabButton5;
    /**
     * The selected tab. It is static, so it outlives any one instance, and it is what
     * onSaveInstanceState writes under "mTabNumber".
     */
    private static int mTabNumber = 3;

    /**
     * The frame that holds the embedded activity views. setupTabs looks it up, and every loader
     * reads it.
     */
    private static FrameLayout mContentLayout;
    /**
     * One shared player for the tab click. It is static, so onCreate releases any player left by
     * an earlier instance before creating a new one.
     */
    private static MediaPlayer mClickSound;

    /**
     * The raw resource id doubles as the sound selector that playSound(int) switches on.
     */
    protected static final int SOUND_CLICK = R.raw.tab_compose_click;

    /**
     * Set by listenForMessage and read when its View button is pressed, to choose between the shop
     * and chat tabs.
     */
    private static boolean mShowCoins;

    /**
     * True while a ban or message dialog is showing. Both listen methods return at once when it is
     * set, and it is cleared when the dialog is cancelled or fails to show.
     */
    private static boolean mDialogOpen;
    
    private static final String TAG = "MainActivityGroup";

    private static final boolean DISPLAY_OPTIONS_MENU = false;

    /**
     * Tab ids 1 to 5 are the values selectTab switches on, one per tab button.
     */
    public static final int HOME_TAB = 1;
    public static final int SHOP_TAB = 2;
    public static final int CHAT_TAB = 3;
    public static final int PLAY_TAB = 4;
    public static final int MORE_TAB = 5;
    /**
     * Ids 6 to 10 name screens opened through loadTab or openNewActivity rather than through a tab
     * button.
     */
    public static final int OFFERS_ACTIVITY = 6;
    public static final int COMPOSE_ACTIVITY = 7;
    public static final int PLAY_ACTIVITY = 8;
    public static final int WEB_HELP_ACTIVITY = 9;
    public static final int MY_AVATAR_ACTIVITY = 10;

    public static final int PUBLIC_INBOX_WINDOW = 100;
    public static final int INBOX_WINDOW = 101;
    public static final int STORE_WINDOW = 102;
    public static final int MY_BUBBLE_WINDOW = 103;
    public static final int MY_AVATAR_WINDOW = 104;
    public static final int AVATAR_INVENTORY_WINDOW = 105;
    public static final int BUBBLE_INVENTORY_WINDOW = 106;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        if (ApplicationClass.mSubscriber == null) {
            // No subscriber data loaded; restart from the launch screen.
            finish();
            startActivity(new Intent(this, Launch.class));
        } else {
            mActivityGroup = this;
            
            // A fresh start opens the chat tab. On recreation the saved value is read; if the key
            // were missing, getInt would give 0, which matches no tab in selectTab, so all five
            // buttons would be reset to their normal images and nothing would load.
            if (savedInstanceState == null) {
        	mTabNumber = CHAT_TAB;
            } else {
        	mTabNumber = savedInstanceState.getInt("mTabNumber");
            }

            // Releasing the old player first keeps players from earlier instances from piling up,
            // since the field is shared by all instances.
            if (mClickSound != null) {
                mClickSound.release();
            }
            mClickSound = MediaPlayer.create(this, R.raw.tab_compose_click);

            mInForeground = true;

            // setupTabs must run first, because selectTab writes to the buttons and frame that it
            // stores.
            setupTabs(mTabNumber);
            selectTab(mTabNumber, false);

            // we know mSubscriber has been set and we're here - so try to get default avatar
            ApplicationClass.mSubscriber.getDefaultAvatar();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("mTabNumber", mTabNumber);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Falls back to CHAT_TAB when the key is missing. This runs after onCreate, so it updates
        // the stored tab without reloading any screen.
        mTabNumber = savedInstanceState.getInt("mTabNumber", CHAT_TAB);
    }

    @Override
    public void onPause() {
	super.onPause();
	mInForeground  = false;
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Releases the player only when this is the current group. An older instance destroyed after a
	// newer one was created then leaves the newer instance's player alone.
	if (mActivityGroup == this && mClickSound != null) {
	    mClickSound.release();
	    mClickSound = null;
	}
    }

    @Override
    public void onResume() {
	super.onResume();

	mInForeground = true;

	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	// Clears the push notification posted under C2DMReceiver's id once the user is back in the
	// app.
	nm.cancel(C2DMReceiver.NOTIFICATION_ID);
    }

    public static MainActivityGroup getInstance() {
	return mActivityGroup;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Menu item ids: 1 (HOME_TAB) runs the home compose action, 31 plays a bundled raw sound
        // by name, and 1037 builds a fixed award with the value 10000 and shows it through
        // achievementNotification.
        switch (item.getItemId()) {
        case HOME_TAB:
            HomeWindow.doComposeButton();
            break;
        case 31:
            playSound("mus_eyelotto_music");
            break;
        case 1037:
            Award award = new Award("", "This is a test award", "You can disregard this test award", "", -1, "", 10000);
            String packageName = "com.mivanex.funchat.android";
            ApplicationClass.mShowingAchievement = true;
            achievementNotification(packageName, award);
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    private void playSound(String url) {
        // Resolves the raw resource by name within the package. The player starts from position 0
        // when the prepared callback fires, and exceptions thrown by prepare are swallowed.
        int soundId = getResourceIdForRaw(url);
        MediaPlayer sound = MediaPlayer.create(this, soundId);
        sound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer sound) {
                sound.seekTo(0);
                sound.start();
            }
        });
        try {
            sound.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
    }

    private int getResourceIdForRaw(String url) {
        String packageName = "com.mivanex.funchat.android";
    	Context appInstance = ApplicationClass.getInstance().getApplicationContext();
        // getIdentifier looks the name up under the "raw" resource type of the given package and
        // returns 0 when no such resource exists.
        return appInstance.getResources().getIdentifier(url, "raw", packageName);
    }

    /**
     * Looks up the frame and the five buttons and stores them in static fields. Each button plays
     * the click sound and then selects its own tab without animation.
     */
    private void setupTabs(int tabNumber) {
        mContentLayout = (FrameLayout) findViewById(R.id.main_content);

        mTabButton1 = (Button) findViewById(R.id.main_tab_button_1);
        mTabButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivityGroup.this.playSound(SOUND_CLICK);
                MainActivityGroup.selectTab(HOME_TAB, false);
            }
        });

        mTabButton2 = (Button) findViewById(R.id.main_tab_button_2);
        mTabButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivityGroup.this.playSound(SOUND_CLICK);
                MainActivityGroup.selectTab(SHOP_TAB, false);
            }
        });

        mTabButton3 = (Button) findViewById(R.id.main_tab_button_3);
        mTabButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivityGroup.this.playSound(SOUND_CLICK);
                MainActivityGroup.selectTab(CHAT_TAB, false);
            }
        });

        mTabButton4 = (Button) findViewById(R.id.main_tab_button_4);
        mTabButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivityGroup.this.playSound(SOUND_CLICK);
                MainActivityGroup.selectTab(PLAY_TAB, false);
            }
        });

        mTabButton5 = (Button) findViewById(R.id.main_tab_button_5);
        mTabButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivityGroup.this.playSound(SOUND_CLICK);
                MainActivityGroup.selectTab(MORE_TAB, false);
            }
        });
    }

    private void playSound(int soundId) {
    	// Sound is on unless the "shared_preferences_app_sound" preference has been set to false.
    	// SOUND_CLICK is the only id this method handles; any other id is ignored.
    	SharedPreferences prefs = ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
    	boolean appsound = prefs.getBoolean("shared_preferences_app_sound", true);

    	if (appsound) {
	        switch (soundId) {
	        case SOUND_CLICK:
	            try {
	                // Rewinding first makes a quick second tap replay from the start. The catch
	                // also absorbs the failure when the player field is null after onDestroy.
	                mClickSound.seekTo(0);
	                mClickSound.start();
	            } catch (Exception e) {
	                // don't care if this fails
	            }
	            break;
	        }
    	}
    }

    /**
     * Records the tab in the application as the last tab, resets all five buttons to their normal
     * images, then marks the chosen one and loads its screen. For example, selectTab(SHOP_TAB,
     * false) gives button 2 its selected image and calls loadShopWindow. Only the chat and play
     * loaders receive useAnimation. Any value outside 1 to 5 leaves every button normal and loads
     * nothing.
     */
    static void selectTab(int tabNumber, boolean useAnimation) {
	ApplicationClass.getInstance().mLastTab = tabNumber;

        mTabNumber = tabNumber;

        mTabButton1.setBackgroundResource(R.drawable.home_norm);
        mTabButton2.setBackgroundResource(R.drawable.shop_norm);
        mTabButton3.setBackgroundResource(R.drawable.chat_norm);
        mTabButton4.setBackgroundResource(R.drawable.play_norm);
        mTabButton5.setBackgroundResource(R.drawable.more_norm);

        switch (mTabNumber) {
        case HOME_TAB:
            mTabButton1.setBackgroundResource(R.drawable.home_selected);
            loadHomeWindow();
            break;
        case SHOP_TAB:
            mTabButton2.setBackgroundResource(R.drawable.shop_selected);
            loadShopWindow();
            break;
        case CHAT_TAB:
            mTabButton3.setBackgroundResource(R.drawable.chat_selected);
            loadChatWindow(useAnimation);
            break;
        case PLAY_TAB:
            mTabButton4.setBackgroundResource(R.drawable.play_selected);
            loadPlayWindow(useAnimation);
            break;
        case MORE_TAB:
            mTabButton5.setBackgroundResource(R.drawable.more_selected);
            loadSettingsWindow();
            break;
        }
    }

    /**
     * Loads by screen id. OFFERS_ACTIVITY starts the offers activity, CHAT_TAB and PLAY_ACTIVITY
     * both load the public chat window, WEB_HELP_ACTIVITY embeds the help screen, and any other id
     * does nothing.
     */
    void loadTab(int tabNumber, boolean useAnimation) {
        switch (tabNumber) {
        case OFFERS_ACTIVITY:
            loadOffersWindow();
            break;
        case CHAT_TAB:
            loadChatWindow(useAnimation);
            break;
        case PLAY_ACTIVITY:
            loadChatWindow(useAnimation);
            break;
        case WEB_HELP_ACTIVITY:
            loadWebHelpWindow();
            break;
        }
    }

    /**
     * Opens compose, web help or the avatar screen as a separate activity that slides up over the
     * group; any other id is ignored.
     */
    public void openNewActivity(int blankTab) {
        switch (blankTab) {
        case COMPOSE_ACTIVITY:
            composeMessage();
            break;
        case WEB_HELP_ACTIVITY:
            startActivity(new Intent(this, WebHelpWindow.class));
            overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
            break;
        case MY_AVATAR_ACTIVITY:
            startActivity(new Intent(this, MyAvatarWindow.class));
            overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
            break;
        }
    }

    private void composeMessage() {
	// Compose receives chat type 13, an empty room id and empty text, plus the subscriber's
	// default bubble id and its resource id as a string. It is started with request code 101, so
	// mSubscriber and its default bubble must be present.
	Intent i = new Intent(this, ComposeWindow.class);
	i.putExtra("chat_type", 13);
	i.putExtra("room_id", "");
	Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
	i.putExtra("bubble_id", bubble.mID);
	i.putExtra("bubble_resource_id", String.valueOf(bubble.mResourceID));
	i.putExtra("compose_message_text", "");
	startActivityForResult(i, 101);
	overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
    }

    /**
     * Empties the inbox navigation stack, starts the public inbox under "load_chat_activity", and
     * adds its view to the frame.
     */
    public static void loadChatWindow(boolean useAnimation) {
        mWindowStack = null;
        LocalActivityManager mgr = mActivityGroup.getLocalActivityManager();
        Intent i = new Intent(mActivityGroup, PublicInboxWindow.class);
        if (i != null && mgr != null) {
            Window window = mgr.startActivity("load_chat_activity", i);

            View windowDecorator = window.getDecorView();

            if (useAnimation) {
                Animation anim = AnimationUtils.loadAnimation(mActivityGroup, R.anim.slide_in_from_right);
                windowDecorator.setAnimation(anim);
            }

            if (windowDecorator != null) {
                // Trims the frame to its first child and keeps that child, so the outgoing view
                // can play the hold animation while the new one slides in from the right. For
                // example, 3 children become 1 here and 2 after addView; the next load trims back
                // to 1 before adding.
                while (mContentLayout.getChildCount() > 1) {
                    mContentLayout.removeViewAt(1);
                }
                if (mContentLayout.getChildCount() > 0) {
                    View exitingView = mContentLayout.getChildAt(0);
                    if (useAnimation) {
                        Animation anim = AnimationUtils.loadAnimation(mActivityGroup, R.anim.hold);
                        exitingView.setAnimation(anim);
                    }
                }
                try {
                    // ViewGroup.addView throws IllegalStateException when the view already has a
                    // parent, and that case is caught here.
                    mContentLayout.addView(windowDecorator);
                } catch (IllegalStateException e) {
                    // one of the silly crashes that has to be handled
                }
            }
        }
    }

    /**
     * Instance variant that opens the inbox at a given item. It reuses the "load_chat_activity"
     * id, passes curItemsID as the "inbox_window_extras_item_ID" extra, and replaces every view in
     * the frame instead of trimming.
     */
    public void loadChatWindow(boolean useAnimation, String curItemsID) {
	LocalActivityManager mgr = getLocalActivityManager();
	Intent i = new Intent(this, InboxWindow.class);
	i.putExtra("inbox_window_extras_item_ID", curItemsID);
	Window window = mgr.startActivity("load_chat_activity", i);
	View windowDecorator = window.getDecorView();
	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }
	    try {
		mContentLayout.addView(windowDecorator);
	    } catch (IllegalStateException e) {
		// one of the silly crashes that has to be handled
	    } catch (RuntimeException e) {
		// one of the silly crashes that has to be handled
	    }
	}
    }

    /**
     * Same trim-and-slide sequence as the static loadChatWindow, but it starts the inbox under its
     * own "load_play_activity" id and prints any addView failure. It also empties the inbox stack.
     */
    public static void loadPlayWindow(boolean useAnimation) {
        mWindowStack = null;
        LocalActivityManager mgr = mActivityGroup.getLocalActivityManager();
        Intent i = new Intent(mActivityGroup, InboxWindow.class);
        Window window = mgr.startActivity("load_play_activity", i);

        View windowDecorator = window.getDecorView();

        if (useAnimation) {
            Animation anim = AnimationUtils.loadAnimation(mActivityGroup, R.anim.slide_in_from_right);
            windowDecorator.setAnimation(anim);
        }

        if (windowDecorator != null) {
            while (mContentLayout.getChildCount() > 1) {
                mContentLayout.removeViewAt(1);
            }
            if (mContentLayout.getChildCount() > 0) {
                View exitingView = mContentLayout.getChildAt(0);
                if (useAnimation) {
                    Animation anim = AnimationUtils.loadAnimation(mActivityGroup, R.anim.hold);
                    exitingView.setAnimation(anim);
                }
            }
            try {
                mContentLayout.addView(windowDecorator);
            } catch (IllegalStateException e) {
                // one of the silly crashes that has to be handled
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps the frame to the home screen. Unlike the chat and inbox loaders, it leaves the inbox
     * stack as it is.
     */
    public static void loadHomeWindow() {
        LocalActivityManager mgr = mActivityGroup.getLocalActivityManager();
        Intent i = new Intent(mActivityGroup, HomeWindow.class);
        Window window = mgr.startActivity("load_home_view", i);
        View windowDecorator = window.getDecorView();
        if (windowDecorator != null) {
            if (mContentLayout.getChildCount() > 0) {
                mContentLayout.removeAllViews();
            }
            try {
                mContentLayout.addView(windowDecorator);
            } catch (IllegalStateException e) {
                // one of the silly crashes that has to be handled
            } catch (RuntimeException e) {
                // one of the silly crashes that has to be handled
            }
        }
    }

    /**
     * Resets the application's current inbox item to "-1" and empties the inbox stack, so the
     * inbox opens with no item selected.
     */
    public static void loadInboxWindow() {
        mWindowStack = null;
        ApplicationClass.getInstance().mInboxCurItemId = "-1";
        LocalActivityManager mgr = mActivityGroup.getLocalActivityManager();
        Intent i = new Intent(mActivityGroup, InboxWindow.class);
        Window window = mgr.startActivity("load_inbox_window", i);
        View windowDecorator = window.getDecorView();
        if (windowDecorator != null) {
            if (mContentLayout.getChildCount() > 0) {
                mContentLayout.removeAllViews();
            }
            try {
                mContentLayout.addView(windowDecorator);
            } catch (IllegalStateException e) {
                // one of the silly crashes that has to be handled
            } catch (RuntimeException e) {
                // one of the silly crashes that has to be handled
            }
        }
    }

    /**
     * Here the whole start-and-attach sequence sits inside the try, so a failure in startActivity
     * is swallowed along with one in addView.
     */
    public void loadInboxWindow(String id) {
	mWindowStack = null;
	LocalActivityManager mgr = getLocalActivityManager();
	Intent i = new Intent(this, InboxWindow.class);
	i.putExtra("inbox_window_extras_item_ID", id);
	try {
	    Window window = mgr.startActivity("load_inbox_window", i);
	    View windowDecorator = window.getDecorView();
	    if (windowDecorator != null) {
		if (mContentLayout.getChildCount() > 0) {
		    mContentLayout.removeAllViews();
		}
		mContentLayout.addView(windowDecorator);
	    }
	} catch (IllegalStateException e) {
	    // one of the silly crashes that has to be handled
	} catch (RuntimeException e) {
	    // one of the silly crashes that has to be handled
	}
    }

    public static void loadShopWindow() {
	// Emptying the store stack makes the shop tab always open at the store's root screen.
	mStoreWindowStack = null;
	LocalActivityManager mgr = mActivityGroup.getLocalActivityManager();
	Intent i = new Intent(mActivityGroup, StoreWindow.class);
	try {
	    Window window = mgr.startActivity("load_shop_view", i);
	    View windowDecorator = window.getDecorView();
	    if (windowDecorator != null) {
		if (mContentLayout.getChildCount() > 0) {
		    mContentLayout.removeAllViews();
		}
		mContentLayout.addView(windowDecorator);
	    }
	} catch (IllegalStateException e) {
	    // one of the silly crashes that has to be handled
	} catch (RuntimeException e) {
	    // one of the silly crashes that has to be handled
	}
    }

    /**
     * Passes the chosen position as "item_index" to the gift screen and puts that screen in place
     * of the frame's content.
     */
    public void loadGiftWindow(int pos) {
	LocalActivityManager mgr = getLocalActivityManager();
	Intent i = new Intent(this, GiftWindow.class);
	i.putExtra("item_index", pos);

	Window window = mgr.startActivity("load_giftwindow_view", i);

	View windowDecorator = window.getDecorView();

	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }
	    try {
		mContentLayout.addView(windowDecorator);
	    } catch (IllegalStateException e) {
		// one of the silly crashes that has to be handled
	    }
	}
    }

    /**
     * The category, list and purchase screens all use the "load_shop_view" id, the same id as the
     * store root. The index and title travel as the "item_index" and "inventory_title" extras.
     */
    public void loadProductCategoryWindow(int itemIndex, String title) {
	LocalActivityManager mgr = getLocalActivityManager();
	Intent i = new Intent(this, ProductInventoryWindow.class);
	i.putExtra("item_index", itemIndex);
	i.putExtra("inventory_title", title);

	Window window = mgr.startActivity("load_shop_view", i);

	View windowDecorator = window.getDecorView();

	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }
	    try {
		mContentLayout.addView(windowDecorator);
	    } catch (IllegalStateException e) {
		// one of the silly crashes that has to be handled
	    }
	}
    }

    public void loadProductListWindow(int itemIndex, String title) {
	LocalActivityManager mgr = getLocalActivityManager();
	Intent i = new Intent(this, ProductListWindow.class);
	i.putExtra("item_index", itemIndex);
	i.putExtra("inventory_title", title);

	Window window = mgr.startActivity("load_shop_view", i);

	View windowDecorator = window.getDecorView();

	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }

	    mContentLayout.addView(windowDecorator);
	}
    }

    /**
     * Builds the manager id from the window name, so "MyAvatar" becomes "load_myavatar_view".
     * Screens whose names differ only in letter case therefore share one id.
     */
    public void loadNewWindow(int itemIndex, String title, Class<?> cls, String window_name) {
	LocalActivityManager mgr = getLocalActivityManager();
	String activity_id = "load_" + window_name.toLowerCase() + "_view";
	Intent i = new Intent(this, cls);
	i.putExtra("item_index", itemIndex);
	i.putExtra("inventory_title", title);

	Window window = mgr.startActivity(activity_id, i);

	View windowDecorator = window.getDecorView();

	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }

	    mContentLayout.addView(windowDecorator);
	}
    }

    /**
     * Shows the user's bubbles under its own "load_mybubble_view" id, with the same index and
     * title extras as the shop screens.
     */
    public void loadMyBubbleWindow(int itemIndex, String title) {
	LocalActivityManager mgr = getLocalActivityManager();
	Intent i = new Intent(this, MyBubblesWindow.class);
	i.putExtra("item_index", itemIndex);
	i.putExtra("inventory_title", title);
	Window window = mgr.startActivity("load_mybubble_view", i);

	View windowDecorator = window.getDecorView();

	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }

	    mContentLayout.addView(windowDecorator);
	}
    }

    /**
     * Replaces the frame's content with the friends screen, using no extras.
     */
    public void loadFriendsWindow() {
	LocalActivityManager mgr = getLocalActivityManager();

	Intent i = new Intent(this, FriendsWindow.class);

	Window window = mgr.startActivity("load_friends_view", i);

	View windowDecorator = window.getDecorView();

	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }

	    mContentLayout.addView(windowDecorator);
	}
    }

    /**
     * Replaces the frame's content with the goodies screen, using no extras.
     */
    public void loadGoodiesWindow() {
	LocalActivityManager mgr = getLocalActivityManager();

	Intent i = new Intent(this, GoodiesWindow.class);

	Window window = mgr.startActivity("load_goodies_view", i);

	View windowDecorator = window.getDecorView();

	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }

	    mContentLayout.addView(windowDecorator);
	}
    }

    /**
     * Shows the purchase screen under the shared "load_shop_view" id.
     */
    public void loadPurchaseWindow() {
	LocalActivityManager mgr = getLocalActivityManager();

	Intent i = new Intent(this, PurchaseOrderWindow.class);

	Window window = mgr.startActivity("load_shop_view", i);

	View windowDecorator = window.getDecorView();

	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }

	    mContentLayout.addView(windowDecorator);
	}
    }

    /**
     * Backs the MORE_TAB button and is reached only through selectTab.
     */
    private static void loadSettingsWindow() {
        LocalActivityManager mgr = mActivityGroup.getLocalActivityManager();

        Intent i = new Intent(mActivityGroup, SettingsWindow.class);

        Window window = mgr.startActivity("load_settings_view", i);

        View windowDecorator = window.getDecorView();

        if (windowDecorator != null) {
            if (mContentLayout.getChildCount() > 0) {
                mContentLayout.removeAllViews();
            }

            mContentLayout.addView(windowDecorator);
        }
    }

    /**
     * Starts the offers activity inside the local manager and leaves the frame's content as it is.
     */
    private void loadOffersWindow() {
	LocalActivityManager mgr = getLocalActivityManager();
	Intent i = new Intent(this, TapJoyOffers.class);
	mgr.startActivity("load_offers_view", i);
    }

    /**
     * Embeds the help screen in the frame. openNewActivity opens the same class as a separate
     * activity instead.
     */
    private void loadWebHelpWindow() {
	LocalActivityManager mgr = getLocalActivityManager();
	Intent i = new Intent(this, WebHelpWindow.class);
	Window window = mgr.startActivity("load_web_help_view", i);
	View windowDecorator = window.getDecorView();
	if (windowDecorator != null) {
	    if (mContentLayout.getChildCount() > 0) {
		mContentLayout.removeAllViews();
	    }

	    mContentLayout.addView(windowDecorator);
	}
    }

    /**
     * Back never walks the embedded screens; it always asks whether to quit.
     */
    @Override
    public void onBackPressed() {
        promptToQuit();
    }

    private void promptToQuit() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle("FunChat");
        alertDialogBuilder.setMessage("Do you want to quit?");
        // Confirming logs the exit and records HOME_TAB as the last tab before finishing the
        // group.
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.trackEvent(MainActivityGroup.this, "User exits", 0);
                ApplicationClass.getInstance().mLastTab = HOME_TAB;
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Inbox navigation history. It is created on the first push and set to null by the chat, play
     * and inbox loaders.
     */
    private static ArrayList<HashMap> mWindowStack;

    /**
     * Each entry maps key 0 to the type as text and key 1 to the id. Entries are appended, so the
     * newest is last.
     */
    public void pushInboxWindow(int type, String id) {
	if (mWindowStack == null) {
	    mWindowStack = new ArrayList<HashMap>();
	}
	HashMap<Number, String> windowInfo = new HashMap<Number, String>();
	windowInfo.put(0, String.valueOf(type));
	windowInfo.put(1, id);
	mWindowStack.add(windowInfo);
    }

    /**
     * Removes and returns the newest entry, or null when the stack is missing or empty. For
     * example, after push(100, "a") and push(101, "b"), pops return the "101"/"b" map, then the
     * "100"/"a" map, then null.
     */
    public HashMap<String, String> popInboxWindow() {
	HashMap<String, String> windowInfo = null;

	if (mWindowStack == null || mWindowStack.size() < 1) return windowInfo;

	windowInfo = new HashMap<String, String>();
	windowInfo = mWindowStack.get(mWindowStack.size() - 1);
	mWindowStack.remove(mWindowStack.size() - 1);
	return windowInfo;
    }

    /**
     * Store navigation history, kept in the same way as the inbox stack and reset only by
     * loadShopWindow.
     */
    private static ArrayList<HashMap> mStoreWindowStack;

    public void pushStoreWindow(int type, String id) {
	if (mStoreWindowStack == null) {
	    mStoreWindowStack = new ArrayList<HashMap>();
	}
	HashMap<Number, String> windowInfo = new HashMap<Number, String>();
	windowInfo.put(0, String.valueOf(type));
	windowInfo.put(1, id);
	mStoreWindowStack.add(windowInfo);
    }

    public HashMap<String, String> popStoreWindow() {
	HashMap<String, String> windowInfo = null;

	if (mStoreWindowStack == null || mStoreWindowStack.size() < 1) return windowInfo;

	windowInfo = new HashMap<String, String>();
	windowInfo = mStoreWindowStack.get(mStoreWindowStack.size() - 1);
	mStoreWindowStack.remove(mStoreWindowStack.size() - 1);
	return windowInfo;
    }

    /**
     * Shows a server-sent ban message whose only way out restarts the app at Launch. Both the Exit
     * button and cancelling clear the open flag and call forceLaunch.
     */
    public void listenForBanUserMessage(String title, String text) {
        if (mDialogOpen) return;
        final String message = text;

        // Don't allow more than one dialog to be displayed at the same time
        mDialogOpen = true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivityGroup.mActivityGroup);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        
    	SharedPreferences sharedPrefs = getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
    	// The "force_close" preference is committed before the dialog is built, so it stays set
    	// even when showing the dialog fails.
    	sharedPrefs.edit().putBoolean("force_close", true).commit();

        alertDialogBuilder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
    		MainActivityGroup.mDialogOpen = false;
    		MainActivityGroup.this.forceLaunch();
            }
        });
        
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
        	MainActivityGroup.mDialogOpen = false;
        	MainActivityGroup.this.forceLaunch();
            }
        });
        try {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            // don't care if it fails
            mDialogOpen = false;
        }
    }

    /**
     * Alerts the user to an incoming message unless a dialog is already open or the message
     * belongs to the private chat now open. A blank current chat id never suppresses the alert.
     */
    public static void listenForMessage(String sender, String title, String text, String inboxId, String chatId) {
	if (mDialogOpen) return;

	String userChatId = ApplicationClass.mCurrentPrivateChatId;

	if (userChatId == null) {
	    userChatId = "";
	}

	if (!userChatId.equals("") && userChatId.equals(chatId)) {
	    return;
	}

	if (sender.equals("")) {
	    sender = "FunChat";
	}

	final String message = text;

	mShowCoins = false;

	// Inbox id "-10" keeps the given title and makes View open the shop. Any other id replaces the
	// title with the sender, so an empty sender shows as "FunChat".
	if (inboxId.equals("-10")) {
	    mShowCoins = true;
	} else {
	    title = sender;
	}

	// Don't allow more than one dialog to be displayed at the same time
	mDialogOpen = true;

	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivityGroup);
	alertDialogBuilder.setIcon(R.drawable.icon);
	alertDialogBuilder.setTitle(title);
	alertDialogBuilder.setMessage(message);

	// Both buttons call dialog.cancel(), which runs the cancel listener below; that clears
	// mDialogOpen however the dialog is dismissed. Because no second dialog can open meanwhile,
	// mShowCoins still holds this message's value when View is pressed.
	alertDialogBuilder.setPositiveButton("View", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		if (mShowCoins) {
		    MainActivityGroup.selectTab(SHOP_TAB, false);
		} else {
		    MainActivityGroup.selectTab(CHAT_TAB, false);
		}
	    }
	});

	alertDialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		return;
	    }
	});

	alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
		mDialogOpen = false;
	    }
	});
        try {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            // don't care if it fails
            mDialogOpen = false;
        }
    }

    /**
     * Finishes the group and restarts at Launch, the same step onCreate takes when no subscriber
     * is loaded.
     */
    public void forceLaunch() {
        finish();
        startActivity(new Intent(this, Launch.class));
    }

    /**
     * Does nothing until a group exists. The extra key is prefixed by the package, for example
     * "com.mivanex.funchat.android.extra_serialized_award".
     */
    public static void achievementNotification(String packageName, Award award) {
        if (mActivityGroup != null) {
            // The application's achievement flag is set before the screen starts.
            ApplicationClass.mShowingAchievement = true;
            Intent intent = new Intent(mActivityGroup, AchievementNotification.class);
            // The award is passed as an intent extra, so Award must be Serializable or Parcelable
            // for this putExtra call to compile.
            intent.putExtra(packageName + "." + "extra_serialized_award", award);
            mActivityGroup.startActivity(intent);
        }
    }
}
