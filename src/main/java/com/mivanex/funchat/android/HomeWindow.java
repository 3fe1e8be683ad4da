/*
 * Shows the signed-in user's home screen: avatar, coin balance, name, friend and goodies counts, a
 * default chat bubble with profile text, activity statistics and a grid of awards. Setup runs in
 * onCreate and on configuration changes, where view lookups and click handlers must come before
 * the label updates, and onResume refreshes the labels and starts two background tasks. One task
 * fetches the avatar bitmap and the other re-downloads the user profile; when the profile arrives,
 * it rebuilds the award grid from parallel lists held on the shared window context. Broadcast
 * messages keep the avatar, friend count, goodies count and balance current while the window is
 * open.
 */
package com.mivanex.funchat.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.achievements.Award;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.people.UserInfo;
import com.mivanex.funchat.android.store.products.ProductList;
import com.mivanex.funchat.android.store.products.impl.Bubble;
import com.mivanex.funchat.android.store.products.impl.BubbleModel;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.WindowsAdapter;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.windows.BaseWindow;
import com.mivanex.funchat.android.windows.views.ThumbnailView;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;

/**
 * Window and broadcast listener in one; listenToMessage maps subscriber, friend-list, product and
 * balance messages onto the matching label refresh.
 */
public class HomeWindow extends BaseWindow implements MessageListener {
	protected static final String TAG = "HomeWindow";
	private ImageView mAvatarImage;
	private ThumbnailView mAvatarView;
	private TextView mCoinBalanceLabel;
	private TextView mUserNameLabel;
	private TextView mScoreboardFriendsText;
	private TextView mScoreboardGoodiesText;
	private Subscriber mUser;
	private TextView mBubbleView;
	private TextView mNumFollower;
	private TextView mNumPosts;
	private TextView mNumGamesPlayed;
	private TextView mNumGamesWon;
	private TextView mNumSmashGrams;
	private TextView mNumfavoriteGames;
	private TextView mNumLifeTimeEarnings;
	private GridView mGrid;
	/**
	 * Set true on create and on every pause, and cleared only after GridViewThread has built and
	 * shown the award grid; volatile because it is written from several call sites across the
	 * window's lifecycle.
	 */
	public volatile boolean needToReloadAchievement;

	/**
	 * getListeners must run before the update calls, because it assigns the label fields
	 * (mCoinBalanceLabel, mUserNameLabel, mBubbleView, the scoreboard texts) that they write to;
	 * reversing the order would dereference null fields.
	 */
	private void doLayout() {
		setupFont();
		getListeners();
		updateUserName();
		updateBalance();
		updateFriendsButton();
		updateInventoryButton();
		updateInviteFriends();
		updateActivityInfo();

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeats the whole layout pass, so views are looked up again and click handlers
		// reattached for the current configuration.
		doLayout();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_window);
		mContext = this;

		// Keeps the soft keyboard hidden whenever this window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Every update method reads ApplicationClass.mSubscriber without a null check, so without
		// a subscriber the window closes itself and sends the user to Launch instead.
		if(ApplicationClass.mSubscriber!=null) {
			mAvatarImage = (ImageView) findViewById(R.id.home_window_avatar);
			doLayout();
			needToReloadAchievement = true;
			// Obtains the Tapjoy instance for this application context; onDestroy finalizes the
			// same instance and doShowOffersAction shows offers through it.
			TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
			Analytics.trackPage(this, null);
		} else {
			super.finish();
			Intent launchWindow = new Intent(this,Launch.class); 
			startActivity(launchWindow);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 10 closes this window; a bubble picked for request 1001 becomes the default,
		// which onResume then shows.
		if (requestCode == 10) {
			
			finish();
			
		} else if (requestCode == 1001 && resultCode == MyBubblesWindow.BUBBLE_PICKED) {
			// The picked bubble's id comes back in the "bubble_id" extra and is looked up in the
			// subscriber's inventory; the result is cast to Bubble.
			ApplicationClass.mSubscriber.setDefaultBubble((Bubble) ApplicationClass.mSubscriber.mInventory.findProductByID(data.getStringExtra("bubble_id")));
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// A debug aid: when the string resource reads exactly "yes", a toast names this window
		// each time it resumes.
		if(getResources().getString(R.string.toast_window_name).equals("yes")){
			Toast.makeText(this, "HomeWindow",Toast.LENGTH_SHORT).show();
		}
		FrameLayout mainTabLayout = (FrameLayout) this.findViewById(R.id.main_tab_layout);
		// onPause may have hidden this layout, so it is made visible again on every resume.
		mainTabLayout.setVisibility(View.VISIBLE);
		if (ApplicationClass.mSubscriber!=null){
			GetBitmapThread task1 = new GetBitmapThread();
			// Arguments are position, URL and kind; kind "avatar" makes GetBitmapThread publish
			// the bitmap to mAvatarImage, and position 0 is parsed but not used on that path.
			String[] args = {String.valueOf(0),ApplicationClass.mSubscriber.mAvatarURL,"avatar"};
			task1.execute(args);
			updateUserName();
			updateBalance();
			updateBubble();
			updateFriendsButton();
			updateInventoryButton();
			updateInviteFriends();
			
			GetUserThread getUserTask = new GetUserThread();
			// GetUserThread ignores its arguments; the single empty string only satisfies execute.
			String str[]= {""};
			getUserTask.execute(str);
			
		}else {
			super.finish();
			Intent loginWindow = new Intent(this,Launch.class); 
			startActivity(loginWindow);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// While an achievement is being shown the tab layout stays visible; otherwise it is hidden
		// until onResume shows it again.
		if(!ApplicationClass.mShowingAchievement)
		{
			FrameLayout mainTabLayout = (FrameLayout) this.findViewById(R.id.main_tab_layout);
			mainTabLayout.setVisibility(View.INVISIBLE);
		}
		needToReloadAchievement = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TapjoyConnect.getTapjoyConnectInstance(getApplicationContext()).finalize();
	}
	protected void doShowOffersAction() {
		Analytics.trackEvent(this, "offers selected", 0);
		// Opens the Tapjoy offer wall keyed by the subscriber's mID.
		TapjoyConnect.getTapjoyConnectInstance(this).showOffers(this, ApplicationClass.mSubscriber.mID);
	}

	/**
	 * Looks up the labels used by the update methods, applies the bold Tahoma asset font and wires
	 * click handlers for avatar, bubble, friends, goodies, offers and the two tabs.
	 */
	private void getListeners() {


		mCoinBalanceLabel = (TextView) findViewById(R.id.home_coin_balance_text);

		mUserNameLabel = (TextView) findViewById(R.id.home_scoreboard_user_name_text);
		mUserNameLabel.setTypeface(Typeface.createFromAsset(getAssets(),"tahomabd.ttf"));

		ImageView avatarButton = (ImageView) findViewById(R.id.home_window_avatar);
		avatarButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				doAvatarAction();
			}

		});
		
		
		mBubbleView = (TextView) findViewById(R.id.home_window_bubble);
		mBubbleView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectBubble();
			}

		});



		FrameLayout friendsButton = (FrameLayout) findViewById(R.id.home_friends_layout);
		friendsButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				doFriendsButton();	

			}
		});
		TextView friendsLabel = (TextView) findViewById(R.id.home_friends_label);
		friendsLabel.setTypeface(Typeface.createFromAsset(getAssets(),"tahomabd.ttf"));
		mScoreboardFriendsText = (TextView) findViewById(R.id.home_friends_text);

		FrameLayout inventoryButton = (FrameLayout) findViewById(R.id.home_goodies_layout);
		inventoryButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				doInventoryButton();	

			}
		});
		TextView inventoryLabel = (TextView) findViewById(R.id.home_goodies_label);
		inventoryLabel.setTypeface(Typeface.createFromAsset(getAssets(),"tahomabd.ttf"));
		mScoreboardGoodiesText = (TextView) findViewById(R.id.home_goodies_text);

		// When MainActivityGroup reports it is in the foreground the offers button is wired and
		// labelled with the app's currency label, for example "<free coins text> Coins! >>";
		// otherwise the offers row and footer are hidden and a title bar is shown instead.
		if(MainActivityGroup.mInForeground){
			FrameLayout offersButton = (FrameLayout) findViewById(R.id.home_offer_layout);
			offersButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {

					doShowOffersAction();	

				}
			});
			TextView showOffersLabel = (TextView) findViewById(R.id.home_show_offers_text);
			showOffersLabel.setText(getResources().getString(R.string.show_free_coins_text_label) + " " + ApplicationClass.getInstance().mCurrencyLabel + "! >>" );
		}else {
			((FrameLayout) findViewById(R.id.home_offer_layout)).setVisibility(View.GONE);
			((FrameLayout) findViewById(R.id.home_window_footer_layout)).setVisibility(View.GONE);

			FrameLayout mainTabTitleLayout = (FrameLayout) this.findViewById(R.id.home_window_title_layout);
			mainTabTitleLayout.setVisibility(View.VISIBLE);

		}

		// Each tab is drawn as a pair of buttons, one for its selected look and one for its
		// deselected look, and only one of each pair is visible at a time.
		final  Button activityTabSelected = (Button)findViewById(R.id.home_window_activity_selected);
		final  Button activityTabDeSelected = (Button)findViewById(R.id.home_window_activity_deselected);
		final  Button achievementTabSelected = (Button)findViewById(R.id.home_window_achievement_selected);
		final  Button achievementTabDeSelected = (Button)findViewById(R.id.home_window_achievement_deselected);
		final FrameLayout activityLayout = (FrameLayout) findViewById(R.id.home_window_activity_layout);
		final FrameLayout achievementsLayout = (FrameLayout) findViewById(R.id.home_window_achievement_layout);
		
		// Only the deselected button of each tab has a click handler, so tapping the tab that is
		// already selected does nothing.
		activityTabDeSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activityTabSelected.setVisibility(View.VISIBLE);
				activityTabDeSelected.setVisibility(View.GONE);
				achievementTabDeSelected.setVisibility(View.VISIBLE);
				achievementTabSelected.setVisibility(View.GONE);
				activityLayout.setVisibility(View.VISIBLE);
				// The inactive panel becomes INVISIBLE rather than GONE, so it keeps its layout
				// space and the two panels overlap in the same frame.
				achievementsLayout.setVisibility(View.INVISIBLE);
			}
		});
		achievementTabDeSelected.setOnClickListener(new View.OnClickListener() {
			@Override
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
	
	/**
	 * Starts a GridViewThread; its single argument is read into a local url that no later step
	 * uses.
	 */
	private void reloadAchievementView(){
		GridViewThread task1 = new GridViewThread();
		String[] args = {""};
		task1.execute(args);
	}
	private void setupFont() {	  
	}

	protected void doFriendsButton() {

		Intent friendsWindow = new Intent(this, FriendsWindow.class); 
		startActivity(friendsWindow);

	}

	/**
	 * The avatar list and the request origin are handed to ChangeAvatarWindow through static
	 * fields on ApplicationClass rather than intent extras, so they must be set before the
	 * activity starts.
	 */
	protected void doAvatarAction()	{
		ProductList avatarList = ApplicationClass.mSubscriber.mInventory.getProductListByKind("avatar");
		ApplicationClass.setCurrentProductList(avatarList);
		ApplicationClass.avatar_request_type = ChangeAvatarWindow.FROM_HOME_WINDOW;
		Intent getInventoryIntent = new Intent(this, ChangeAvatarWindow.class); 
		startActivity(getInventoryIntent);	      		
		overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);	
	}

	private void selectBubble() {
		Intent getInventoryIntent = new Intent(this, MyBubblesWindow.class);
		getInventoryIntent.putExtra(MyBubblesWindow.BUBBLE_REQUEST_TYPE, MyBubblesWindow.PICK_BUBBLE);
		getInventoryIntent.putExtra("inventory_title", "My Bubbles");
		// Request code 1001 is the one onActivityResult checks to adopt the picked bubble as
		// default.
		startActivityForResult(getInventoryIntent, 1001);
		overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.hold);	  
		Analytics.trackEvent(this, "bubble bin", 0);
	}


	protected void doInventoryButton() {

		Intent goodiesWindow = new Intent(this, GoodiesWindow.class); 
		startActivity(goodiesWindow);

	}
	protected void doReloadAction(){

	}
	/**
	 * Static, so it touches only global state: it clears the shared recipient list and asks the
	 * activity group to open screen 7.
	 */
	protected  static void doComposeButton() {
		ApplicationClass.getInstance().mRecipientList = null;
		MainActivityGroup.getInstance().openNewActivity(7);

	}

	private void updateBalance() {

		mCoinBalanceLabel.setText(ApplicationClass.mSubscriber.mBalance.mTotalFormatted);

	}

	private void updateUserName() {

		mUserNameLabel.setText(ApplicationClass.mSubscriber.mUserName);

	}
	/**
	 * Builds the drawable name from the bubble's resource id, so mResourceID 12 gives "bubble_12";
	 * when no such drawable exists it falls back to bubble_61.
	 */
	private void updateBubble(){
		Bubble bubble = ApplicationClass.mSubscriber.getDefaultBubble();
		String inName = "bubble_" + bubble.mResourceID;
		Drawable background = getDrawableFromFolder(inName);
		if ( background == null){
			background = this.getResources().getDrawable(R.drawable.bubble_61);
		}
		mBubbleView.setBackgroundDrawable(background);
		BubbleModel model = ApplicationClass.getInstance().mBubbleManifest.getModelByID( bubble.mID);
		// The font colour comes from the bubble manifest entry with the same id, and
		// Color.parseColor throws IllegalArgumentException if mFontColor is not a colour string it
		// understands.
		mBubbleView.setTextColor(Color.parseColor(model.mFontColor));

	}
	/**
	 * Resolves a drawable by name in the fixed package; getIdentifier returns 0 for an unknown
	 * name, and this method then returns null so the caller can choose a fallback.
	 */
	private Drawable getDrawableFromFolder(String inName){
	
		String	packageName = "com.mivanex.funchat.android";
		Context context = ApplicationClass.getInstance().getApplicationContext();
		Resources	resources = context.getResources();
		Drawable drawable = null;
		int resId = resources.getIdentifier(inName, "drawable", packageName);		
		if (resId > 0){
			drawable = getResources().getDrawable(resId);			
		}
		return drawable;
	}

	/**
	 * Fills the bubble text and the activity counters from the subscriber's current UserInfo;
	 * GetUserThread calls it again after a fresh profile is stored.
	 */
	private void updateActivityInfo(){
		mUser = ApplicationClass.mSubscriber;
		// Only the string "1" counts as male; any other value, including an empty one, is shown as
		// "Female".
		String gender = mUser.mUserInfo.mGender.equals("1") ? "Male" : "Female"; 
		// With gender "1", age 30, join date "Jan 2010" and device "Android" the text reads "Male
		// 30", "Member Since Jan 2010", "Android User" on three lines.
		String bubbleInfo = gender + " " + mUser.mUserInfo.mAge + "\n" +
		"Member Since " + mUser.mUserInfo.mJointDate + "\n" +
		mUser.mUserInfo.mDeviceName + " User";
		mBubbleView.setText(bubbleInfo);
		mBubbleView.setVisibility(View.VISIBLE);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.bubble_progress_bar);
		// The bubble's spinner is hidden as soon as the text is in place.
		progressBar.setVisibility(View.GONE);
		
		int numPosts = ApplicationClass.mSubscriber.mUserInfo.mNumPosts;
		int numFollowers = ApplicationClass.mSubscriber.mUserInfo.mNumFollowers;
		int numGamesPlayed = ApplicationClass.mSubscriber.mUserInfo.mNumGames;
		int numGamesWon = ApplicationClass.mSubscriber.mUserInfo.mNumWins;
		int numSmashGrams = ApplicationClass.mSubscriber.mUserInfo.mNumSmashes;
		int numFungoldEarnings = ApplicationClass.mSubscriber.mUserInfo.mNumEarnings;
		
		
		mNumFollower = (TextView) findViewById(R.id.home_window_activity_follower_num_text);
		mNumFollower.setText(Integer.toString(numFollowers));
		mNumPosts = (TextView) findViewById(R.id.home_window_activity_post_num_text);
		mNumPosts.setText(Integer.toString(numPosts));
		mNumGamesPlayed = (TextView) findViewById(R.id.home_window_activity_Gameplayed_num_text);
		mNumGamesPlayed.setText(Integer.toString(numGamesPlayed));
		mNumGamesWon = (TextView) findViewById(R.id.home_window_activity_gamewon_num_text);
		mNumGamesWon.setText(Integer.toString(numGamesWon));
		mNumSmashGrams = (TextView) findViewById(R.id.home_window_activity_smashgram_num_text);
		mNumSmashGrams.setText(Integer.toString(numSmashGrams));
		mNumfavoriteGames = (TextView) findViewById(R.id.home_window_activity_favoritegames_num_text);
		// The favourite game is shown as the raw string, while every other counter is converted
		// from an int.
		mNumfavoriteGames.setText(ApplicationClass.mSubscriber.mUserInfo.mFavoriteGame);
		mNumLifeTimeEarnings = (TextView) findViewById(R.id.home_window_activity_fungold_earnings_num_text);
		mNumLifeTimeEarnings.setText(Integer.toString(numFungoldEarnings));
		
		
			

	}
	
	private void updateFriendsButton() {
		String numFriends;
		// With no friend list loaded, the label keeps whatever text it already had.
		if (ApplicationClass.mSubscriber.mFriends != null){
			numFriends =  Integer.toString(ApplicationClass.mSubscriber.mFriends.size());
			mScoreboardFriendsText.setText(numFriends);
		}
	}
	private void updateInventoryButton() {
		String numProducts;
		numProducts =  Integer.toString(ApplicationClass.mSubscriber.mInventory.countProducts());
		mScoreboardGoodiesText.setText(numProducts);

	}
	private void updateInviteFriends() {


		
	}
	/**
	 * Runs only for the four kinds of change listed; any other message id is ignored.
	 */
	public void listenToMessage(int inMessage, Object caller,Object source){
		switch (inMessage){


		case MessageIDs.SUBSCRIBER_CHANGED_AVATAR_MSG:
			GetBitmapThread avatarTask = new GetBitmapThread();
			String[] avatarArgs = {String.valueOf(0),ApplicationClass.mSubscriber.mAvatarURL,"avatar"};
			avatarTask.execute(avatarArgs);
			break;

		case MessageIDs.ADDED_USER_MSG:
		case MessageIDs.REMOVED_USER_MSG:
		case MessageIDs.REPLACED_USERS_MSG:
			updateFriendsButton();

			break;

		case MessageIDs.PRODUCT_ADDED_MSG:
		case MessageIDs.PRODUCT_REMOVED_MSG:
		case MessageIDs.PRODUCT_LIST_REMOVED_ALL_MSG:
			updateInventoryButton();

			break;
		case MessageIDs.BALANCE_CHANGED_MSG:
			updateBalance();
			break;

		}
	}
	@Override
	public void onBackPressed() {
		// Inside the foreground activity group the user is asked before the app quits; otherwise
		// this window simply closes.
		if(MainActivityGroup.mInForeground){
			promptToQuit();
		}else {
			finish();
		}

	}




	/**
	 * Downloads one bitmap in the background; kind "avatar" sends it to the UI thread through
	 * publishProgress, and kind "achievements" stores it at the given position in the window
	 * context's bitmap list.
	 */
	private class GetBitmapThread extends AsyncTask<String, Bitmap, String> {
		private static final String TAG = "GetBitmapThread";


		@Override
		protected String doInBackground(String... request) {

			int position = Integer.parseInt(request[0]);
			String imageURL = request[1];
			String kind = request[2];
			// Stays "error" when the download yields no bitmap; only the avatar path switches it
			// to "ok".
			String status = "error";
			Bitmap bm = null;	
			BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(imageURL);
			bm = bitMapFromUrl.getBitmap();
			if(bm != null){
				if(kind.equals("avatar")){
					publishProgress(bm);
					status = "ok";
				}
				if(kind.equals("achievements")){
					updateBitmapValue(position, bm);
				}
			}

			return status;
		}

		@Override
		protected void onPostExecute(String responseString) {
			boolean success = responseString.equals("error") ? false : true;
			if (success){

			}
		}
		@Override
		protected void onProgressUpdate(Bitmap... progress) {
			// Runs on the UI thread, so setting the image view here is allowed even though the
			// bitmap was fetched off it.
			mAvatarImage.setImageBitmap(progress[0]);
		}

		/**
		 * Synchronized on this task object; it replaces the slot in place, so the list keeps its
		 * length.
		 */
		private synchronized void updateBitmapValue(int position, Bitmap bitmap) {

			mContext.getBitmapAdapterList().set(position, bitmap);

		}
	}
	
	/**
	 * Fetches the subscriber's profile by mUserID off the UI thread; any exception is printed and
	 * turns into a null result, which onPostExecute ignores.
	 */
	private class GetUserThread extends AsyncTask<String, Integer, XMLTag > {
		private final String TAG = "GetUserThread_HOMEWINDOW";
		private RequestFactoryAndroid mRequest;
		@Override
		protected void onPreExecute()	{
			

		}

		@Override
		protected XMLTag doInBackground(String... str)		{
			XMLTag inTag = null;

			try {
				mRequest = new RequestFactoryAndroid("-1");
				inTag = mRequest.sendGetUserRequest(ApplicationClass.mSubscriber.mUserID);

			}		catch (Exception e)		{
				e.printStackTrace();

			}
			return inTag;
		}

		@Override
		protected void onPostExecute(XMLTag inTag)		{	
		
			if(inTag != null){
				// Both a response tag and an "ok" status from the request factory are needed
				// before the "user" tag is parsed.
				if(mRequest.getStatus().equals("ok")){
					XMLTag userTag = inTag.findFirstTagByName("user",false );			
					UserInfo userInfo = new UserInfo(userTag);
					if(userInfo != null){
						// The new UserInfo is stored before the grid reload starts, because
						// GridViewThread reads its awards from
						// ApplicationClass.mSubscriber.mUserInfo.
						ApplicationClass.mSubscriber.setUserInfo(userInfo);
						reloadAchievementView();
						updateActivityInfo();				
					}
				}
			}
		}
	
	}
	
	
/**
 * Gathers the subscriber's awards off the UI thread and, back on the UI thread, rebuilds the grid
 * data lists and installs a fresh adapter.
 */
private class GridViewThread extends AsyncTask<String, Integer, String> {

		private String TAG =  "GridViewThread";

		private UserInfo mUserInfo;
		private ArrayList<Award> mAwards;
		private MyAchievementsWindowAdapter mAdapter;
		@Override
		protected String doInBackground(String... request) {
			String url = "";
			String status = "error";

			url = request[0];

			// Either a missing subscriber or missing profile ends the task with "error", and then
			// onPostExecute leaves the grid and the reload flag as they were.
			if(ApplicationClass.mSubscriber==null)
				return status;

			mUserInfo= ApplicationClass.mSubscriber.mUserInfo;

			if(mUserInfo == null)
				return status;

			mAwards = mUserInfo.getAwards();

			for(int i=0;i<mAwards.size();i++)

			{
				Award award = mAwards.get(i);
				award.getImage();

			}
			status = "ok";
			return status;
		}

		/**
		 * Rebuilds five parallel lists on the window context, with slot 0 kept empty for the
		 * "Collect More" cell, so award i lives at position i + 1; three awards give lists of
		 * length four.
		 */
		private String buildAdapter(String url) {
			mContext.setBitmapAdapterList(new ArrayList<Bitmap>());
			mContext.setThreadBusyList(new ArrayList<Boolean>());
			mContext.setImages(new ArrayList<String>());
			mContext.setNames(new ArrayList<String>());
			mContext.setDescriptions(new ArrayList<String>());
			mContext.getBitmapAdapterList().add(null);
			mContext.getThreadBusyList().add(false);
			mContext.getImages().add(null);
			mContext.getNames().add(null);
			mContext.getDescriptions().add(null);
			for(int i=0;i<mAwards.size();i++){
				mContext.getBitmapAdapterList().add(null);
				mContext.getThreadBusyList().add(false);
				Award award = mAwards.get(i);
				mContext.getImages().add(award.getImage());
				mContext.getNames().add(award.getName());
				mContext.getDescriptions().add(award.getDescription());
			}
			// The adapter is created after the lists are filled, because its fields capture the
			// list objects current at construction time.
			mAdapter = new MyAchievementsWindowAdapter(mContext,"MyAchievementsWindowAdapter");

			return "ok";
		}

		@Override
		protected void onPostExecute(String responseString) {

			boolean success = responseString.equals("ok") ? true : false;
			if (success){

				buildAdapter("");
				showAdapter();
				needToReloadAchievement = false;
			}

		}

		private void showAdapter() {
			mGrid = (GridView) HomeWindow.this.findViewById(R.id.home_window_achievement_Grid);
			mGrid.setAdapter(mAdapter);
		}

		private class MyAchievementsWindowAdapter  extends WindowsAdapter {
			private String TAG = "MyAchievementsWindowAdapter";
			/**
			 * These hold the bitmap and busy lists that existed when the adapter was built; a
			 * later buildAdapter installs new lists on the context without changing these
			 * references.
			 */
			private final List<Bitmap> mOwnBitmaps = mContext.getBitmapAdapterList();
			private final List<Boolean> mOwnBusy = mContext.getThreadBusyList();
			public MyAchievementsWindowAdapter(BaseWindow inContext,String inName) 	{
				super(inContext,inName);


			}

			/**
			 * set() replaces the entry in place. The list keeps its length, also for a reader on
			 * the UI thread, so every other position still points at its own award.
			 */
			protected synchronized void updateThreadList( int position, boolean status){
				mOwnBusy.set(position,status);
			}

			private synchronized void updateBitmapValue(int position, Bitmap bitmap) {

				mOwnBitmaps.set(position, bitmap);

			}

			/**
			 * Position 0 always renders the "Collect More" cell that opens AwardChooserWindow;
			 * position n renders award n - 1, so position 2 shows the second award.
			 */
			public View getView(final int awardPos, View convertView, ViewGroup parent) {			
				ViewHolder holder = new ViewHolder();

				View cell_view = null;
				if(awardPos==0)
				{
					ImageView moreAwardBtn= new ImageView(mContext);
					moreAwardBtn.setImageResource(R.drawable.awardmore);

					cell_view = mInflater.inflate(R.layout.myachievement_window_more_item, null);
					holder.image = (ImageView) cell_view.findViewById(R.id.myachievements_window_more_item_image);
					holder.name = (TextView) cell_view.findViewById(R.id.myachievements_window_more_item_name);


					holder.image.setImageResource(R.drawable.awardmore);
					holder.name.setText("Collect More");

					holder.image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent awardChooserWindowIntent = new Intent(mContext,AwardChooserWindow.class);
							mContext.startActivity(awardChooserWindowIntent);
						}

					});
				}
				else
				{
					cell_view = mInflater.inflate(R.layout.myachievements_window_item, null);
					holder.image = (ImageView) cell_view.findViewById(R.id.myachievements_window_item_image);
					holder.name = (TextView) cell_view.findViewById(R.id.myachievements_window_item_name);
					holder.name.setText(mNames.get(awardPos));
					LinearLayout awardWindowItem = (LinearLayout) cell_view.findViewById(R.id.myachievements_window_item_linearlayout);


					// A download starts only when the slot has no bitmap and is not already marked
					// busy, so repeated redraws of the same cell do not start duplicate downloads.
					if((mContext.getBitmapAdapterList().get(awardPos)==null)&&(!mThreadBusyList.get(awardPos)))
					{
						updateThreadList(awardPos,true);
						GetBitmapThread task1 = new GetBitmapThread();
						String thumbUrl = mImages.get(awardPos);
						String[] args = {String.valueOf(awardPos),thumbUrl,"achievements"};
						task1.execute(args);


					}

					// The click handler that opens AwardWindow with the award's image, name and
					// description is attached only once that award's bitmap has loaded.
					if((awardPos < mContext.getBitmapAdapterList().size())&&(mContext.getBitmapAdapterList().get(awardPos)!= null)){
						holder.image.setImageBitmap(mContext.getBitmapAdapterList().get(awardPos));

						awardWindowItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent awardWindowIntent = new Intent(mContext,AwardWindow.class);
								awardWindowIntent.putExtra("award_image", mContext.getImages().get(awardPos));
								awardWindowIntent.putExtra("award_name", mContext.getNames().get(awardPos));
								awardWindowIntent.putExtra("award_desc", mContext.getDescriptions().get(awardPos));
								mContext.startActivity(awardWindowIntent);
							}
						});
					}
				}
				return cell_view;
			}

			/**
			 * Downloads one award thumbnail; on success the result is the position as a string,
			 * otherwise "error".
			 */
			private class GetBitmapThread extends AsyncTask<String, Integer, String> {
				private static final String TAG = "GetBitmapThread";

				@Override
				protected String doInBackground(String... request) {

					int position = Integer.parseInt(request[0]);
					String imageURL = request[1];
					String kind = request[2];
					String status = "error";
					Bitmap bm = null;	
					BitmapFromUrl bitMapFromUrl = new BitmapFromUrl(imageURL);
					bm = bitMapFromUrl.getBitmap();
					if(bm != null){
						status = String.valueOf(position);
						if(kind.equals("achievements")){
							updateBitmapValue(position, bm);
						}

					}
					// The busy flag is cleared whether or not the download worked, so a failed
					// thumbnail is requested again the next time its cell is drawn.
					if(kind.equals("achievements")){
						updateThreadList(position,false);
					}


					return status;
				}

				@Override
				protected void onPostExecute(String responseString) {
					boolean success = responseString.equals("error") ? false : true;
					// Any result other than "error", including "0", counts as success and makes
					// the grid redraw, so getView picks up the stored bitmap.
					if (success){
						updateList();
					}
				}
				public void updateList(){
					mAdapter.notifyDataSetChanged();
				}

			}

		}

	}


}
