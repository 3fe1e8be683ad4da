/*
 * Shows another user's profile, or the signed-in subscriber's own, and lets the subscriber chat
 * with that user, send a gift or prank, add or remove them as a friend, and block or unblock them.
 * onCreate builds the view from the subscriber and selected user held on ApplicationClass. Each
 * onResume rebuilds that global user and starts GetUserThread, which fetches the full user, fills
 * the statistics through updateActivityInfo and then starts GridViewThread to list achievements,
 * whose adapter downloads award images one position at a time. Block and friend actions run as
 * AsyncTasks behind a progress dialog that their onPostExecute or onPause dismisses, and most
 * handlers read the global user at the moment they run rather than the mUser field.
 */
package com.mivanex.funchat.android;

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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.addresses.impl.UserAddress;
import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.people.User;
import com.mivanex.funchat.android.people.UserFactory;
import com.mivanex.funchat.android.people.UserInfo;
import com.mivanex.funchat.android.store.Store;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleModel;
import com.mivanex.funchat.android.utils.AlertPopup;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.WindowsAdapter;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.BaseWindow;

import java.util.ArrayList;

/**
 * A screen that displays a user's profile.
 */
public class UserWindow extends BaseWindow {
    private static final String TAG = "UserWindow";
    /**
     * Taken from ApplicationClass in onCreate and used for the own-profile check and the local
     * friend list, so friend changes made here update the same list other screens read.
     */
    private Subscriber mSubscriber;
    /**
     * Snapshot of the global user taken in onCreate and re-read in updateActivityInfo; between
     * onResume and the end of GetUserThread the global user is a newer object than this field.
     */
    private User mUser;
    /**
     * Holds the dialog from the most recent showProgress call; it stays null until the first call,
     * which is why hideProgressLocal checks for null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * These statistic views are looked up and filled only in updateActivityInfo, so they stay null
     * until a GetUserThread request succeeds.
     */
    private TextView mNumPosts;
    private TextView mNumFollower;
    private TextView mNumGamesPlayed;
    private TextView mNumGamesWon;
    private TextView mNumSmashGrams;
    private TextView mNumfavoriteGames;
    private TextView mNumLifeTimeEarnings;
    private TextView mScoreboardFriendsText;
    private TextView mScoreboardGoodiesText;
    /**
     * Shows the user's bubble image as its background and, once GetUserThread finishes, a short
     * gender, age, join date and device text.
     */
    private TextView mBubbleView;

    /**
     * Only one of the block and unblock buttons is visible at a time, swapped by
     * showBlockUserImage and hideBlockUserImage; both share the same click logic, so the visible
     * one does not change what a click does.
     */
    private Button blockFriend;
    private Button unBlockFriend;
    private ImageView blockedImag;
    private ImageView userImage;
    private ImageView friendCheckMark;
    private Button chatwithme_button;
    private Button giftme_button;
    private Button prankme_button;
    private Button friendme_button;
    private TextView userName;
    public static final String FRIENDME_TEXT = "Friend Me!";
    public static final String DEFRIENDME_TEXT = "Defriend Me";

    /**
     * Assigned in showAdapter once the achievement adapter is built.
     */
    private GridView mGrid;

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both the subscriber and the selected user come from global state on ApplicationClass,
        // and the setup below reads them without further null checks, so either being null sends
        // the app back to Launch.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_window);

        if (ApplicationClass.mSubscriber == null || ApplicationClass.getInstance().mUser == null) {
            // Close and restart.
            finish();
            startActivity(new Intent(this, Launch.class));
        } else {
            // mContext is this window and is used by listeners and inner tasks both as a Context
            // and as the BaseWindow that holds the achievement lists.
            mContext = this;
            mSubscriber = ApplicationClass.mSubscriber;
            mUser = ApplicationClass.getInstance().mUser;

            LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.user_window_buttons_layout);
            TextView myProfileView = (TextView) findViewById(R.id.user_window_my_profile_view);

            // Equal names mean the subscriber is viewing their own profile, so the action buttons
            // are removed from layout and the "my profile" view takes their place.
            if (mSubscriber.mUserName.equals(mUser.mName)) {
                buttonsLayout.setVisibility(View.GONE);
                myProfileView.setVisibility(View.VISIBLE);
            } else {
                buttonsLayout.setVisibility(View.VISIBLE);
                myProfileView.setVisibility(View.GONE);
            }

            blockedImag = (ImageView) findViewById(R.id.user_window_Blocked_image);
            chatwithme_button = (Button) findViewById(R.id.profile_chat_button);
            giftme_button = (Button) findViewById(R.id.profile_gift_button);
            prankme_button = (Button) findViewById(R.id.profile_prank_button);
            friendme_button = (Button) findViewById(R.id.profile_friend_button);
            mBubbleView = (TextView) findViewById(R.id.user_window_bubble);
            friendCheckMark = (ImageView) findViewById(R.id.profile_friend_checkmark_image);
            int numPost = mUser.mNumPosts;
            int numFollowers = mUser.mNumFollowers;

            Bubble bubble = mUser.getBubble();
            Drawable bubbleDrawable = null;
            // Final copy so the anonymous click listener below can capture the bubble.
            final Bubble theBubble = bubble;

            if (bubble != null) {
                // The drawable name is built from the manifest model's resource id; for example,
                // mResourceID 7 gives "bubble_7".
                String bubbleName = "bubble_" + ApplicationClass.getInstance().mBubbleManifest.getModelByID(bubble.mID).mResourceID;
                bubbleDrawable = getDrawableFromFolder(bubbleName);
            }
            // Falls back to the bubble_61 drawable when the user has no bubble or when
            // getDrawableFromFolder found no drawable of the built name.
            if (bubbleDrawable == null) {
                bubbleDrawable = getResources().getDrawable(R.drawable.bubble_61);
            }

            mBubbleView.setBackgroundDrawable(bubbleDrawable);

            // The font color comes from the manifest model's mFontColor string; Color.parseColor
            // throws IllegalArgumentException if that string is not a color it recognises.
            if (bubble != null) {
                BubbleModel model = ApplicationClass.getInstance().mBubbleManifest.getModelByID(bubble.mID);
                mBubbleView.setTextColor(Color.parseColor(model.mFontColor));
            }

            mBubbleView.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // A user with no bubble shows the default one, which offers nothing to buy.
                    if (theBubble == null) return;
                    // Stored globally before either branch so the purchase window opened below can
                    // read the chosen product from ApplicationClass.
                    ApplicationClass.getInstance().mProduct = theBubble;
                    if (theBubble.isOwned()) {
                        Intent i = new Intent(mContext, AlertPopup.class);
                        i.putExtra("inMessage", "You already own this item.");
                        startActivityForResult(i, 10);
                        return;
                    }
                    Intent i = new Intent(mContext, PurchaseOrderWindow.class);
                    i.putExtra("item_index", -2);
                    startActivityForResult(i, 0);
                }
            });

            // Starts hidden; onResume then shows or hides it from the user's mBlocked value.
            blockedImag.setVisibility(View.INVISIBLE);
            blockFriend = (Button) findViewById(R.id.profile_block_button);
            unBlockFriend = (Button) findViewById(R.id.profile_unblock_button);

            // The gate order is canBeBlocked first, then the current mBlocked value of the global
            // user, read at click time, picks between the block prompt and the unblock prompt.
            blockFriend.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    if (!ApplicationClass.getInstance().mUser.canBeBlocked()) {
                        Utils.alert(mContext, "This user can not be blocked.");
                    } else if (!ApplicationClass.getInstance().mUser.mBlocked) {
                        blockingPopUp();
                    } else {
                        unBlockPopUp();
                    }
                }
            });

            // Same logic as the block button, so a click on either button toggles the block state
            // the same way.
            unBlockFriend.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    if (!ApplicationClass.getInstance().mUser.canBeBlocked()) {
                        Utils.alert(mContext, "This user can not be blocked.");
                    } else if (!ApplicationClass.getInstance().mUser.mBlocked) {
                        blockingPopUp();
                    } else {
                        unBlockPopUp();
                    }
                }
            });


            userImage = (ImageView)mContext.findViewById(R.id.user_window_user_image);
            Bitmap bitmap;
            // Uses mSenderImage when the user has no mImageURL, otherwise mImageURL; the bitmap is
            // fetched right here before being set on the image view.
            if (ApplicationClass.getInstance().mUser.mImageURL == null) {
                BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(ApplicationClass.getInstance().mUser.mSenderImage);
                bitmap = bitMapFromUrl.getBitmap();
            } else {
                BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(ApplicationClass.getInstance().mUser.mImageURL);
                bitmap = bitMapFromUrl.getBitmap();
            }
            userImage.setImageBitmap(bitmap);
            userName = (TextView) findViewById(R.id.user_window_user_name_text);
            userName.setText(ApplicationClass.getInstance().mUser.mName);
            userName.setTypeface(Typeface.createFromAsset(getAssets(), "tahomabd.ttf"));
            // Must run after the four action buttons are looked up above, since setListeners
            // attaches handlers to those fields.
            setListeners();
            Analytics.trackPage(this, null);
        }
    }

    private void setListeners() {
        // Each of the four action buttons does nothing while the global user is blocked;
        // showBlockUserImage only dims them, so this check is what disables them.
        chatwithme_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!ApplicationClass.getInstance().mUser.mBlocked) {
                    composeMessage();
                }
            }
        });
        giftme_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!ApplicationClass.getInstance().mUser.mBlocked) {
                    // Records the profile user as the target before opening StoreWindow with
                    // full_screen and pass_user set.
                    ApplicationClass.getInstance().setSelectedUser(mUser);
                    Intent intent = new Intent(mContext, StoreWindow.class);
                    intent.putExtra("full_screen" , true);
                    intent.putExtra("pass_user", true);
                    mContext.startActivity(intent);
                }
            }
        });
        prankme_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!ApplicationClass.getInstance().mUser.mBlocked) {
                    Store store = ApplicationClass.getInstance().mStore;

                    // The prank list becomes the current product list, and isProductInventory
                    // picks the window: false opens ProductListWindow, true opens
                    // ProductInventoryWindow, both with the same extras and the list's name as
                    // title.
                    ProductList pranks = store.getPranks();
                    ApplicationClass.setCurrentProductList(pranks);

                    ApplicationClass.getInstance().setSelectedUser(mUser);

                    if (!pranks.isProductInventory()) {
                        Intent i = new Intent(mContext, ProductListWindow.class);
                        i.putExtra("full_screen", true);
                        i.putExtra("pass_user", true);
                        i.putExtra("inventory_title", pranks.mName);
                        mContext.startActivity(i);
                    }
                    else {
                        Intent i = new Intent(mContext, ProductInventoryWindow.class);
                        i.putExtra("full_screen", true);
                        i.putExtra("pass_user", true);
                        i.putExtra("inventory_title", pranks.mName);
                        mContext.startActivity(i);
                    }
                }
            }
        });
        friendme_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!ApplicationClass.getInstance().mUser.mBlocked) {
                    doAddFriendAction();
                }
            }
        });

        // Each tab has a selected and a deselected button; only the deselected ones get listeners,
        // and a click swaps both pairs and shows that tab's layout while the other turns
        // INVISIBLE, keeping its space in the layout.
        final FrameLayout activityLayout = (FrameLayout)findViewById(R.id.home_window_activity_layout);
        final FrameLayout achievementsLayout = (FrameLayout)findViewById(R.id.home_window_achievement_layout);
        final Button activityTabSelected = (Button)findViewById(R.id.home_window_activity_selected);
        final Button activityTabDeSelected = (Button)findViewById(R.id.home_window_activity_deselected);
        final Button achievementTabSelected = (Button)findViewById(R.id.home_window_achievement_selected);
        final Button achievementTabDeSelected = (Button)findViewById(R.id.home_window_achievement_deselected);

        activityTabDeSelected.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activityTabSelected.setVisibility(View.VISIBLE);
                activityTabDeSelected.setVisibility(View.GONE);
                achievementTabDeSelected.setVisibility(View.VISIBLE);
                achievementTabSelected.setVisibility(View.GONE);
                activityLayout.setVisibility(View.VISIBLE);
                achievementsLayout.setVisibility(View.INVISIBLE);
            }
        });

        achievementTabDeSelected.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                activityTabSelected.setVisibility(View.GONE);
                activityTabDeSelected.setVisibility(View.VISIBLE);
                achievementTabDeSelected.setVisibility(View.GONE);
                achievementTabSelected.setVisibility(View.VISIBLE);
                activityLayout.setVisibility(View.INVISIBLE);
                achievementsLayout.setVisibility(View.VISIBLE);
            }
        });
    }
    private void updateActivityInfo() {
        // Re-reads the global user so the mUser field, which composeMessage, the gift button and
        // GridViewThread use, points at the user GetUserThread just fetched; it touches views, so
        // it must run on the UI thread.
        this.mUser = ApplicationClass.getInstance().mUser;
        // A null or "0" age becomes an empty string, and this changes the shared info object
        // itself, not just what is shown.
        if (mUser.mInfo.mAge == null || mUser.mInfo.mAge.equals("0")) {
            mUser.mInfo.mAge = "";
        }

        // Gender "1" gives Male and any other value gives Female; for example gender "2" with age
        // "0" yields a first line of "Female " because the age was blanked above.
        String gradient = "Male";
        if (!mUser.mInfo.mGender.equals("1")) {
            gradient = "Female";
        }

        mBubbleView.setText(gradient + " " + mUser.mInfo.mAge + "\n" +
                "Member Since " + mUser.mInfo.mJointDate + "\n" +
                mUser.mInfo.mDeviceName + " User");

        // The bubble text replaces the progress bar once the fetched info is in place.
        mBubbleView.setVisibility(View.VISIBLE);
        ProgressBar bar = (ProgressBar) findViewById(R.id.bubble_progress_bar);
        bar.setVisibility(View.GONE);
        int post = mUser.mInfo.mNumPosts;
        int followers = mUser.mInfo.mNumFollowers;
        int gamePlayed = mUser.mInfo.mNumGames;
        int gameWon = mUser.mInfo.mNumWins;
        int smashgrams = mUser.mInfo.mNumSmashes;
        int fungoldEarnings = mUser.mInfo.mNumEarnings;
        int numFriends = mUser.mInfo.mNumFriends;
        int numGoodies = mUser.mInfo.mNumAssets;

        // Views are looked up again on every call, so a repeated load only overwrites the same
        // texts; the favourite game is a string and is set directly.
        mNumFollower = (TextView)findViewById(R.id.home_window_activity_follower_num_text);
        mNumFollower.setText(Integer.toString(followers));
        mNumPosts = (TextView)findViewById(R.id.home_window_activity_post_num_text);
        mNumPosts.setText(Integer.toString(post));
        mNumGamesPlayed = (TextView)findViewById(R.id.home_window_activity_Gameplayed_num_text);
        mNumGamesPlayed.setText(Integer.toString(gamePlayed));
        mNumGamesWon = (TextView)findViewById(R.id.home_window_activity_gamewon_num_text);
        mNumGamesWon.setText(Integer.toString(gameWon));
        mNumSmashGrams = (TextView)findViewById(R.id.home_window_activity_smashgram_num_text);
        mNumSmashGrams.setText(Integer.toString(smashgrams));
        mNumfavoriteGames = (TextView)findViewById(R.id.home_window_activity_favoritegames_num_text);
        mNumfavoriteGames.setText(mUser.mInfo.mFavoriteGame);
        mNumLifeTimeEarnings = (TextView)findViewById(R.id.home_window_activity_fungold_earnings_num_text);
        mNumLifeTimeEarnings.setText(Integer.toString(fungoldEarnings));

        mScoreboardFriendsText = (TextView)findViewById(R.id.home_friends_text);
        mScoreboardFriendsText.setText(Integer.toString(numFriends));
        mScoreboardGoodiesText = (TextView)findViewById(R.id.home_goodies_text);
        mScoreboardGoodiesText.setText(Integer.toString(numGoodies));
    }
    /**
     * Fetches the full record of the user whose id is in the mUser field and, on success, replaces
     * the global user and refreshes every part of the screen from it.
     */
    private class GetUserThread extends AsyncTask<String, Integer, XMLTag>
    {
        private RequestFactoryAndroid mRequest;

        @Override
        protected XMLTag doInBackground(String... unused) {
            XMLTag inTag = null;
            try {
                // Any exception from building or sending the request is swallowed and leaves inTag
                // null, which onPostExecute treats as a failure.
                mRequest = new RequestFactoryAndroid("-1");
                inTag = mRequest.sendGetUserRequest(mUser.mID);
            } catch (Exception e) {}
            return inTag;
        }

        @Override
        protected void onPostExecute(XMLTag inTag) {
            // The inTag null test must come first: if the constructor threw, mRequest is still
            // null and only the short-circuit keeps getStatus from being called on it. A failure
            // changes nothing on screen.
            if (inTag == null || (! mRequest.getStatus().equals("ok"))) {
                // Error.
            }
            else {
                XMLTag user_tag = inTag.findFirstTagByName("user", false);

                // The user and its info are both built from the first "user" tag; the new user
                // replaces the global one before the block indicator is synced to it.
                User user = UserFactory.getInstance().createUserWithTag(user_tag);
                ApplicationClass.getInstance().mUser = user;

                if (!ApplicationClass.getInstance().mUser.mBlocked) {
                    hideBlockUserImage();
                } else {
                    showBlockUserImage();
                }
                UserInfo userInfo = new UserInfo(inTag.findFirstTagByName("user", false));
                if (userInfo!=null) {
                    ApplicationClass.getInstance().mUser.setUserInfo(userInfo);
                    // updateActivityInfo has to run before reloadAchievementView because it points
                    // the mUser field at the new user, whose mInfo GridViewThread reads for the
                    // awards.
                    updateActivityInfo();
                    reloadAchievementView();
                }
            }
        }
    }
    private void reloadAchievementView() {
        // A new task is made on each call because an AsyncTask instance can only be executed once.
        UserWindow.GridViewThread gridViewThread = new UserWindow.GridViewThread();
        gridViewThread.execute("");
    }
    /**
     * Reads the awards from the current user's info in the background, rebuilds the parallel lists
     * on the window and creates the adapter, then attaches it to the grid on the UI thread.
     */
    private class GridViewThread extends AsyncTask<String, Integer, String> 
    {
        private String TAG = "GridViewThread";
        private UserInfo mUserInfo;
        private ArrayList<Award> mAwards;
        private MyAchievementsWindowAdapter mAdapter;

        @Override
        protected String doInBackground(String... args)
        {
            // Stays "error" when mUser or its info is null, and onPostExecute then leaves the grid
            // untouched.
            String status = "error";
            String request = args[0];
            if (mUser != null) {
                mUserInfo = mUser.mInfo;
                if (mUserInfo != null) {
                    mAwards = mUserInfo.getAwards();
                    for (int i = 0; i < mAwards.size();i++) {
                        Award award = mAwards.get(i);
                        award.getImage();
                    }
                    status = buildAdapter(request);
                }
            }

            return status;
        }

        /**
         * Fills the per-award lists and creates the adapter.
         */
        private String buildAdapter(String request) 
        {
            // All five lists are replaced and then filled in step, so index i of each refers to
            // award i; a null bitmap slot with a false busy flag means that image has not been
            // requested yet.
            mContext.setBitmapAdapterList(new ArrayList<Bitmap>());
            mContext.setThreadBusyList(new ArrayList<Boolean>());
            mContext.setImages(new ArrayList<String>());
            mContext.setNames(new ArrayList<String>());
            mContext.setDescriptions( new ArrayList<String>());

            for (int listID = 0 ; listID < mAwards.size(); listID++) {
                mContext.getBitmapAdapterList().add(null);
                mContext.getThreadBusyList().add(Boolean.valueOf(false));
                Award award = mAwards.get(listID);
                mContext.getImages().add(award.getImage());
                mContext.getNames().add(award.getName());
                mContext.getDescriptions().add(award.getDescription());
            }
            // Created only after the lists are complete, since getView indexes into them by
            // position.
            mAdapter = new MyAchievementsWindowAdapter(mContext, "MyAchievementsWindowAdapter");
            return "ok";
        }

        /**
         * (non-Javadoc)
         *
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(String status) 
        {
            // Only buildAdapter returns "ok", so the adapter is attached only when there was an
            // info object to read.
            if (status.equals("ok"))
            {
                showAdapter();
            }
        }

        private void showAdapter() 
        {
            // Runs on the UI thread from onPostExecute, so touching the grid here is allowed.
            mGrid = (GridView)findViewById(R.id.home_window_achievement_Grid);
            mGrid.setAdapter(mAdapter);
        }

        private class MyAchievementsWindowAdapter extends WindowsAdapter 
        {
            private String TAG = "MyAchievementsWindowAdapter";
            /**
             * The tag string is passed through to WindowsAdapter unchanged.
             */
            public MyAchievementsWindowAdapter(BaseWindow context, String tag) 
            {
                super(context, tag);
            }

            /**
             * set() keeps the list size (also for a reader on the UI thread) and the other
             * positions unchanged. The method is synchronized because background downloads and the
             * UI thread both write these lists.
             */
            protected synchronized void updateThreadList(int position, boolean value)
            {
                mContext.getThreadBusyList().set(position, Boolean.valueOf(value));
            }

            /**
             * Synchronized on the adapter like updateThreadList, so a bitmap write and a busy-flag
             * write never run at the same time.
             */
            private synchronized void updateBitmapValue(int position, Bitmap value)
            {
                mContext.getBitmapAdapterList().set(position, value);
            }

            /**
             * (non-Javadoc)
             *
             * @see BaseAdapter#getView(int, View, ViewGroup)
             */
            public View getView(final int position, View convertView, ViewGroup parent)
            {
                // A fresh item view is inflated on every call and convertView is ignored, so no
                // image or listener carries over from another position.
                final int awardPos = position;
                ViewHolder holder;
                convertView = mInflater.inflate(R.layout.myachievements_window_item, null);

                holder = new ViewHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.myachievements_window_item_image);
                holder.name = (TextView)convertView.findViewById(R.id.myachievements_window_item_name);
                holder.name.setText(mNames.get(position));

                LinearLayout itemLayout = (LinearLayout)convertView.findViewById(R.id.myachievements_window_item_linearlayout);
                // A download starts only when the position has no bitmap and is not already being
                // fetched; marking it busy before execute keeps repeated getView calls for the
                // same position from starting a second download.
                if (mContext.getBitmapAdapterList().get(position) == null && ! mThreadBusyList.get(position))
                {
                    updateThreadList(position, true);

                    GetBitmapThread getBitmapThread = new GetBitmapThread();
                    String bitmapURL = mImages.get(position);
                    // Arguments travel as strings: the position, the image URL, and the
                    // "achievements" type that tells GetBitmapThread to write into these lists.
                    String[] args = {String.valueOf(position), bitmapURL, "achievements"};
                    getBitmapThread.execute(args);
                }

                // The tap target is wired only once the bitmap has loaded; until then the item
                // shows its name but opens nothing, and a tap then passes the award's image URL,
                // name and description to AwardWindow.
                if (position < mContext.getBitmapAdapterList().size() && mContext.getBitmapAdapterList().get(position) != null) {
                    holder.image.setImageBitmap(mContext.getBitmapAdapterList().get(position));
                    itemLayout.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(mContext,AwardWindow.class);
                            i.putExtra("award_image", mContext.getImages().get(awardPos));
                            i.putExtra("award_name", mContext.getNames().get(awardPos));
                            i.putExtra("award_desc", mContext.getDescriptions().get(awardPos));
                            mContext.startActivity(i);
                        }
                    });
                }

                return convertView;
            }

            /**
             * GetBitmapThread
             */
            private class GetBitmapThread extends AsyncTask<String, Integer, String> 
            {
                private static final String TAG = "GetBitmapThread";

                protected String doInBackground(String... args) 
                {
                    // The busy flag is cleared whether or not the download worked, so a failure
                    // leaves the slot null and not busy; for example a null bitmap at position 3
                    // returns "error" and the next getView for position 3 tries again.
                    int position = Integer.parseInt(args[0]);
                    String bitmapURL = args[1];
                    String type = args[2];
                    String status = "error";
                    Bitmap bitmap = null;

                    BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(bitmapURL);
                    bitmap = bitMapFromUrl.getBitmap();

                    if (bitmap != null) 
                    {
                        status = String.valueOf(position);
                        if (type.equals("achievements")) {
                            updateBitmapValue(position, bitmap);
                        }
                    }
                    if (type.equals("achievements")) {
                        updateThreadList(position, false);
                    }
                    
                    return status;
                }

                /**
                 * (non-Javadoc)
                 *
                 * @see AsyncTask#onPostExecute(Object)
                 */
                @Override
                protected void onPostExecute(String status) 
                {
                    // A successful download returns its position as text, so anything but "error"
                    // redraws the grid, where getView now finds the bitmap and adds the click
                    // listener.
                    if (!status.equals("error")) 
                    {
                        updateList();
                    }
                }

                /**
                 * updateList
                 */
                public void updateList() 
                {
                    // mAdapter is the adapter built by the enclosing GridViewThread, the one set
                    // on the grid.
                    mAdapter.notifyDataSetChanged();
                }
            }   // end GetBitmapThread
        }   // end MyAchievementsWindowAdapter
    }   // end GridViewThread

    /**
     * (non-Javadoc)
     *
     * @see BaseWindow#onResume()
     */
    @Override
    protected void onResume() {
        // Runs after onCreate and every time the window returns, so the profile is refreshed on
        // each visit; without a subscriber the window just closes.
        super.onResume();
        if (ApplicationClass.mSubscriber == null) {
            SharedPreferences mSettings = getSharedPreferences("shared_preferences_file", MODE_PRIVATE);
            mSettings.getBoolean("force_close", false);
            finish();
            return;
        } else {
            User user = ApplicationClass.getInstance().mUser;
            // Rebuilds the global user from its id, name and image URL before the full fetch, and
            // the block indicator is synced to this rebuilt user at once.
            ApplicationClass.getInstance().mUser = UserFactory.getInstance().createUserWithID(user.mID, user.mName, user.mImageURL);

            if (ApplicationClass.getInstance().mUser.mBlocked) {
                showBlockUserImage();
            } else {
                hideBlockUserImage();
            }

            // The check mark reflects whether the subscriber's local friend list holds a user with
            // this id.
            User friendUser = mSubscriber.mFriends.findUserByID(ApplicationClass.getInstance().mUser.mID);
            if (friendUser == null) {
                friendCheckMark.setVisibility(View.GONE);
            } else {
                friendCheckMark.setVisibility(View.VISIBLE);
            }
            GetUserThread getUserThread = new GetUserThread();
            getUserThread.execute("");
        }
    }
    @Override
    protected void onPause() {
        // Dismisses any progress dialog so none stays up on a window that is no longer in front.
        super.onPause();
        hideProgressLocal();
    }

    @Override
    protected void doReloadAction() {
    }

    /**
     * Compose a message.
     */
    private void composeMessage() {
        // The global recipient list is cleared first and then rebuilt with a single recipient made
        // from the mUser field's id, name and image URL.
        ApplicationClass.getInstance().mRecipientList = null;
        Intent i = new Intent(this, ComposeWindow.class);
        int smsType = 13;
        i.putExtra("chat_type", smsType);

        final UserAddress address = new UserAddress(mUser.mID);

        Recipient recipient = new Recipient(address, mUser.mName, "", mUser.mImageURL);
        ApplicationClass.getInstance().mRecipientList = new RecipientList(100);
        ApplicationClass.getInstance().mRecipientList.addRecipient(recipient);
        // The subscriber's default bubble is passed as its id and its resource id in string form;
        // the compose window slides up from the bottom while this one holds.
        Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
        i.putExtra("bubble_id", bubble.mID);
        i.putExtra("bubble_resource_id", String.valueOf(bubble.mResourceID));
        startActivityForResult(i, 101);
        overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);
    }

    /**
     * Confirms a block; Yes shows a progress dialog and sends a block request with true, and No
     * only cancels the dialog.
     */
    private void blockingPopUp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle("Block User");
        alertDialogBuilder.setMessage("If you block this user then you will not see any messages they post. Are you sure you want to block them?");

        alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                showProgress("In progress...");
                SendBlockRequestThread sendBlockRequestThread = new SendBlockRequestThread();
                sendBlockRequestThread.execute(new Boolean(true));
            }
        });

        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // show alert
        alertDialog.show();
    }

    /**
     * An AlphaAnimation from 0.5 to 0.5 with fillAfter holds the action buttons at half opacity
     * after its 10 ms run, marking them as blocked; then the unblock button replaces the block
     * button.
     */
    private void showBlockUserImage() {
        AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
        alpha.setDuration(10);
        alpha.setFillAfter(true);

        chatwithme_button.setAnimation(alpha);
        friendme_button.setAnimation(alpha);
        prankme_button.setAnimation(alpha);
        giftme_button.setAnimation(alpha);
        chatwithme_button.startAnimation(alpha);

        blockedImag.setVisibility(View.VISIBLE);
        unBlockFriend.setVisibility(View.VISIBLE);
        blockFriend.setVisibility(View.INVISIBLE);
    }

    /**
     * Confirms an unblock; Yes sends the same request type with false, so both prompts share
     * SendBlockRequestThread.
     */
    private void unBlockPopUp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle("Unblock User");
        alertDialogBuilder.setMessage("You are currently blocking this user. Are you sure you want to unblock them?");

        alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                showProgress("In progress...");
                SendBlockRequestThread sendBlockRequestThread = new SendBlockRequestThread();
                sendBlockRequestThread.execute(new Boolean(false));
            }
        });

        alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // show alert
        alertDialog.show();
    }

    /**
     * The 1.0 to 1.0 animation returns the buttons to full opacity, undoing showBlockUserImage,
     * and the block button comes back in place of the unblock button.
     */
    private void hideBlockUserImage() {
        AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
        alpha.setDuration(10);
        alpha.setFillAfter(true);

        chatwithme_button.setAnimation(alpha);
        friendme_button.setAnimation(alpha);
        prankme_button.setAnimation(alpha);
        giftme_button.setAnimation(alpha);
        chatwithme_button.startAnimation(alpha);

        blockedImag.setVisibility(View.INVISIBLE);
        unBlockFriend.setVisibility(View.INVISIBLE);
        blockFriend.setVisibility(View.VISIBLE);
    }

    /**
     * Show the progress locally.
     */
    @Override
    protected void showProgress(String s) {
        // Indeterminate and not cancelable, so the user cannot close it; only hideProgressLocal
        // removes it.
        mProgressDialog = ProgressDialog.show(this, "", s, true, false);
    }

    /**
     * Hide the progress.
     */
    private void hideProgressLocal() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void doAddFriendAction() {
        // Toggles friendship: with no friend list, or no entry for this id, an add request is
        // sent; otherwise a remove request is sent. The progress dialog is shown first and each
        // task's onPostExecute dismisses it.
        showProgress("Please wait...");
        if (mSubscriber.mFriends == null || mSubscriber.mFriends.findUserByID(ApplicationClass.getInstance().mUser.mID) == null) {
            SendAddFriendRequestThread sendRequestThread = new SendAddFriendRequestThread();
            String[] args = {""};
            sendRequestThread.execute(args);
        } else {
            User user = mSubscriber.mFriends.findUserByID(ApplicationClass.getInstance().mUser.mID);
            String[] args = {ApplicationClass.getInstance().mUser.mID};
            SendRequestThread sendRequestThread = new SendRequestThread();
            sendRequestThread.execute(args);
        }
    }

    /**
     * Resolves a drawable by name in the fixed package through the application's resources and
     * loads it with this window's resources.
     */
    private Drawable getDrawableFromFolder(String inName) {
        String packageName = "com.mivanex.funchat.android";
        Context appInstance = ApplicationClass.getInstance().getApplicationContext();
        Resources appResources = appInstance.getResources();
        Drawable drawable = null;

        int resourceId = appResources.getIdentifier(inName, "drawable", packageName);
        // getIdentifier returns 0 when no drawable has that name, so the method then returns null
        // and the caller uses its default bubble.
        if (resourceId > 0) {
            drawable = getResources().getDrawable(resourceId);
        }

        return drawable;
    }

    /**
     * Sends an add-friend request for the global user's id and, on success, records that user in
     * the subscriber's local friend list.
     */
    private class SendAddFriendRequestThread extends AsyncTask<String, Integer, String> 
    {
        private static final String TAG = "SendAddFriendRequestThread";
        protected String doInBackground(String... args) 
        {
            // Becomes "ok" only when a reply arrived and the request's status is "ok".
            String status = "error";

            RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);
            // send the request
            XMLTag outTag = request.sendAddFriendRequest(ApplicationClass.getInstance().mUser.mID);
            // A reply with an error tag counts as a failure.
            if (outTag != null && request.getStatus().equals("ok")) {
                status = "ok";
            } else {
                // Error.
            }
            return status;
        }

        /**
         * (non-Javadoc)
         *
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(String status) 
        {
            // On success the check mark shows and the user is added to the local list and sorted;
            // any Throwable from that local update is swallowed, so the success toast still
            // appears.
            hideProgressLocal();
            if (status.equals("ok")) {
                friendCheckMark.setVisibility(View.VISIBLE);
                try {
                    if (mSubscriber.mFriends != null) {
                        mSubscriber.mFriends.addUser(ApplicationClass.getInstance().mUser);
                        mSubscriber.mFriends.sortUserList();
                    }
                } catch (Throwable e) {
                }
                Toast toast = Toast.makeText(mContext, "Friend added.", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast.makeText(mContext, "Unable to add friend", Toast.LENGTH_LONG).show();
            }
        }
    }   // end SendAddFriendRequestThread

    /**
     * Sends a block request when given true and an unblock request when given false, for the
     * global user's id.
     */
    private class SendBlockRequestThread extends AsyncTask<Boolean, Integer, XMLTag> 
    {
        private static final String TAG = "SendBlockRequestThread";

        /**
         * Created when the task is constructed so that onPostExecute can read the status of the
         * same request that doInBackground sent.
         */
        RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);

        protected XMLTag doInBackground(Boolean... args) 
        {
            Boolean beBlocked = args[0];
            // send the request
            XMLTag outTag = request.sendBlockUserRequest(ApplicationClass.getInstance().mUser.mID, beBlocked);
            return outTag;
        }

        /**
         * (non-Javadoc)
         *
         * @see AsyncTask#onProgressUpdate(Object[])
         */
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
        }

        /**
         * (non-Javadoc)
         *
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(XMLTag outTag) 
        {
            // On "ok" the local mBlocked value is flipped rather than read back from the reply,
            // and the buttons and RESULT_OK follow it; "error" shows the msg attribute of the
            // first error tag, and any other status shows a connection message.
            hideProgressLocal();
            if(request.getStatus().equals("ok") ) {
                ApplicationClass.getInstance().mUser.mBlocked = !ApplicationClass.getInstance().mUser.mBlocked;
                if (ApplicationClass.getInstance().mUser.mBlocked) {
                    showBlockUserImage();
                } else {
                    hideBlockUserImage();
                }
                mContext.setResult(RESULT_OK);
            }
            else if(request.getStatus().equals("error"))
            {
                XMLTag error = outTag.findFirstTagByName("error", false);
                String errorMsg = error.getAttribute("msg")+"\n";
                promptToQuit(errorMsg);
            }
            else
            {
                String errorMsg = "Check your device connection.";
                promptToQuit(errorMsg);
            }
        }
        /**
         * Shows the message in an alert titled Error whose OK button only dismisses it, leaving
         * the window open.
         */
        private void promptToQuit(String msg) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setIcon(R.drawable.icon);
            alertDialogBuilder.setTitle("Error");
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // if this button is clicked
                }
            });

            // show message
            AlertDialog alertDialog = alertDialogBuilder.create();
            // show alert
            alertDialog.show();
        }
    }   // end SendBlockRequestThread

    /**
     * Sends a remove-friend request for the global user's id; its arguments are not read.
     */
    private class SendRequestThread extends AsyncTask<String, Integer, String> 
    {
        private static final String TAG = "SendRequestThread";
        protected String doInBackground(String... args) 
        {
            // Becomes "ok" only when a reply arrived and the request's status is "ok".
            String status = "error";

            RequestFactoryAndroid request = new RequestFactoryAndroid(mContext);
            // send the request
            XMLTag outTag = request.sendRemoveFriendRequest(ApplicationClass.getInstance().mUser.mID);
            // A reply with an error tag counts as a failure.
            if (outTag != null && request.getStatus().equals("ok")) {
                status = "ok";
            } else {
                // Error.
            }
            return status;
        }

        /**
         * (non-Javadoc)
         *
         * @see AsyncTask#onProgressUpdate(Object[])
         */
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
        }

        /**
         * (non-Javadoc)
         *
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(String status) 
        {
            // On success the check mark is hidden when the user was found in the local friend list
            // and shown otherwise, and that user is then removed from the list before the toast.
            hideProgressLocal();
            if (status.equals("ok")) {
                User user = mSubscriber.mFriends.findUserByID(ApplicationClass.getInstance().mUser.mID);
                if(user != null) {
                    friendCheckMark.setVisibility(View.GONE);
                } else {
                    friendCheckMark.setVisibility(View.VISIBLE);
                }
                mSubscriber.mFriends.removeUser(user);
                Toast toast = Toast.makeText(mContext, "Friend removed.", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast.makeText(mContext, "Unable to remove friend", Toast.LENGTH_LONG).show();
            }
        }
    }   // end SendRequestThread
}
