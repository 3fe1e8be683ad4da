/*
 * Shows a settings screen built in code from data fetched from the server. onCreate starts
 * GetSettingsThread, whose background step getSettings parses the response into mSettingCategories
 * (and mServerBuild); on success onPostExecute calls showPresentation, and on failure it shows an
 * alert that closes the activity. showPresentation builds card-style groups: a Gender row and a
 * real-name row, two sound toggles backed by shared preferences, and one group per "Linked
 * Accounts" category. Each row opens an edit window with startActivityForResult, and a
 * non-cancelled result that carries data starts the fetch again, which rebuilds the whole layout.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mivanex.funchat.android.accounts.impl.EmailAccount;
import com.mivanex.funchat.android.settings.SettingCategory;
import com.mivanex.funchat.android.settings.SettingProperty;
import com.mivanex.funchat.android.settings.properties.AccountSetting;
import com.mivanex.funchat.android.settings.properties.ChoiceSetting;
import com.mivanex.funchat.android.settings.properties.StringSetting;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.util.ArrayList;
import java.util.Iterator;

public class SettingDetailWindow extends Activity {
	
	private static final String TAG = "SettingDetailWindow";
	
	private static final Boolean TESTING = false;
	
	public static final int UPDATE_SETTINGS			= 10; 	// request code for setting updates
	
	/**
	 * Keys for the extras put on the intents that open the edit windows.
	 */
	public static final String UPDATE_SETTINGS_ID		= "update_settings_";
	public static final String UPDATE_SETTINGS_NAME 	= "update_settings_name";
	public static final String UPDATE_SETTINGS_KIND 	= "update_settings_kind";
	public static final String UPDATE_SETTINGS_DESC 	= "update_settings_desc";
	public static final String UPDATE_SETTINGS_VALUE	= "update_settings_value";
	
	/**
	 * Row position codes: they choose a row's background drawable, and for a sound toggle TOP
	 * writes the app-sound preference while any other value writes the game-sound one.
	 */
	private static final int TOP    = 100;
	private static final int MIDDLE = 101;
	private static final int BOTTOM = 102; 
		
	private Context mContext;
	
	private ProgressDialog mProgressDialog;
	
	private String mServerBuild;
	
	private String mID;
	private String mName;
	private String mMName;
	private String mDescription;
	
	/**
	 * Fields for the Gender row, set in showPresentation and read by its click listener when the
	 * row is tapped.
	 */
	private String mGenderProID;
	private String mGenderProValue;
	private ArrayList mGenderProItems;
	
	
	private String mRealNameID;
	
	private String mLocationValue;

	/**
	 * Filled by getSettings on the background thread and read by showPresentation on the UI thread
	 * after the task completes; every successful fetch replaces it with a new list.
	 */
	private ArrayList<SettingCategory> mSettingCategories;
	
	/**
	 * One request object is kept so that getStatus can be read after sendGetSettingsRequest
	 * returns.
	 */
	RequestFactoryAndroid mXmlRequest = new RequestFactoryAndroid();

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		
		super.onConfigurationChanged(newConfig);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_window_detail);
		
		Analytics.trackPage(this,null);
		
		mContext = this;
		
		// The screen stays empty until this fetch completes and onPostExecute builds the views.
		GetSettingsThread getSettingsThread = new GetSettingsThread();
		getSettingsThread.execute("");
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Shows the window name as a toast only when the toast_window_name resource is the string
		// "yes".
		if (getResources().getString(R.string.toast_window_name).equals("yes")) {
			
			Toast.makeText(this, "SettingDetailWindow", Toast.LENGTH_SHORT).show();
		
		}
		
		// With no subscriber the screen closes and the Launch activity is started instead.
		if (ApplicationClass.mSubscriber == null) {
			finish();
			startActivity(new Intent(this, Launch.class));
		} 
	}
	
	private void showPresentation() {
		SharedPreferences sharedPrefs = ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
		
		FrameLayout detailView;
		TextView textButtonView;
		
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.setting_window_detail_layout);
		// Clearing first means a rebuild after onActivityResult replaces the old rows instead of
		// appending a second copy.
		mainLayout.removeAllViews();
		
		// The build row is added only when TESTING is true, so with the constant false it is
		// skipped.
		if (TESTING) {
			
			textButtonView = addTextButtonView("Client build "+ Utils.getBuildNumber(this) + "\n"+mServerBuild);

			textButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}	
			});
			
			mainLayout.addView(textButtonView);
			
		}
		
		// First group: any category that holds a "Gender" or "realname" entry adds a row here.
		LinearLayout categoryLayout = addCategoryView();
		mainLayout.addView(categoryLayout);
		
		Iterator<SettingCategory> categories = mSettingCategories.iterator();
		while (categories.hasNext()) {
			SettingCategory setting = categories.next();
			
			// Each category's settingsTable is checked by key, so a category without the key adds
			// no row; the cast below throws ClassCastException if the entry is not a
			// ChoiceSetting.
			if (setting.settingsTable.get("Gender") != null) {
				ChoiceSetting choice = (ChoiceSetting) setting.settingsTable.get("Gender");
				
				mGenderProID = choice.getID();
				mGenderProValue = choice.getValue();
				mGenderProItems = choice.getItems();
				
				// The right label goes through addRightTextView, which cuts long values; for
				// example, "Prefer not to say" plus " >" is 19 characters and shows as "Prefer not
				// to … >".
				detailView = addDetailView(MIDDLE, "Gender", mGenderProValue	+" >",  15);
				// This listener reads the mGenderPro fields when clicked, so it sends the values
				// stored by the last Gender entry found in the loop.
				detailView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
											
						Intent intent = new Intent(mContext, ChoiceSettingWindow.class);
						intent.putExtra(UPDATE_SETTINGS_ID, mGenderProID);
						intent.putExtra(UPDATE_SETTINGS_VALUE, mGenderProItems);
						startActivityForResult(intent, UPDATE_SETTINGS);
					}
				});
				
				categoryLayout.addView(detailView);
			}
			
			if (setting.settingsTable.get("realname") != null) {
				// Kept as a final local so the listener captures this setting directly, unlike the
				// Gender row, which goes through fields.
				final StringSetting realName = (StringSetting) setting.settingsTable.get("realname");
				detailView = addDetailView(MIDDLE, realName.getName(), realName.getValue() + " >", 15);
				detailView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(mContext, StringSettingWindow.class);
						intent.putExtra(UPDATE_SETTINGS_ID, realName.getID());
						intent.putExtra(UPDATE_SETTINGS_NAME, realName.getName());
						intent.putExtra(UPDATE_SETTINGS_VALUE, realName.getValue());
						intent.putExtra(UPDATE_SETTINGS_DESC, realName.getDescription());
						startActivityForResult(intent, UPDATE_SETTINGS);
					}
				});
				categoryLayout.addView(detailView);
			}
		}
		
		// Second group: two sound toggles whose state defaults to on when no preference has been
		// stored yet.
		categoryLayout = addCategoryView();
		mainLayout.addView(categoryLayout);
		
		boolean appsound = sharedPrefs.getBoolean("shared_preferences_app_sound", true);
		// TOP both gives this row the top background and makes its toggle write the app-sound key;
		// BOTTOM below makes the other toggle write the game-sound key.
		detailView = addDetailButtonView(TOP, "Application Sounds", 7, appsound);
		categoryLayout.addView(detailView);
		
		boolean gamesound = sharedPrefs.getBoolean("shared_preferences_game_sound", true);
		detailView = addDetailButtonView(BOTTOM, "Game Sounds", 9, gamesound);
		categoryLayout.addView(detailView);
		
				
		
		ArrayList<EmailAccount> accounts = new ArrayList<EmailAccount>();
		
		for (int i = 0; i < mSettingCategories.size(); i++) {
			SettingCategory category = mSettingCategories.get(i);
			
			// Each category titled "Linked Accounts" gets its own group, with one row per account
			// and an "Add Address" button at the end.
			if (category.mTitle.equals("Linked Accounts")) {
				categoryLayout = addCategoryView();
				mainLayout.addView(categoryLayout);
				
				for (int j =0; j < category.mSettings.size(); j++) {
					SettingProperty oneSetting = category.mSettings.get(j);
					
					// Only AccountSetting entries make rows; getAccount is cast to EmailAccount,
					// so any other account type would throw ClassCastException.
					if (category.mSettings.get(j) instanceof AccountSetting) {
						AccountSetting account = (AccountSetting) oneSetting;
						EmailAccount oneAccount = (EmailAccount) account.getAccount();
						accounts.add(oneAccount);
																														
						// The second line shows the address location, and the right label shows
						// "Unverified >" for an unverified account and ">" for a verified one.
						detailView = addDetailViewTwoLine(MIDDLE, oneAccount.getDescription(), oneAccount.getAddress().getLocation(), oneAccount.isVerified() ? ">" : "Unverified >", 15);
						detailView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// The account is handed over through a static field on
								// ApplicationClass, and the location goes as the ID extra;
								// verification decides which edit window opens.
								ApplicationClass.oneEmailAccount = oneAccount;
								Intent intent = new Intent(mContext, oneAccount.isVerified() ? EditVerifiedEmailAccountWindow.class : EditEmailAccountWindow.class);
								intent.putExtra(UPDATE_SETTINGS_ID, oneAccount.getAddress().getLocation());
								startActivityForResult(intent, UPDATE_SETTINGS);
							}
						});
						categoryLayout.addView(detailView);
					}
				}
				
				textButtonView = addTextButtonView(BOTTOM, "Add Address");
				textButtonView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivityForResult(new Intent(mContext, CreateEmailAccountWindow.class), UPDATE_SETTINGS);
					}
				});
				categoryLayout.addView(textButtonView);
			}
		}
	}
	
	/**
	 * Standalone full-width button with its own margins and the single-button background; here it
	 * is used only for the build row.
	 */
	private TextView addTextButtonView(String label) {
		TextView textView = new TextView(this);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(15, 15, 13, 0);
		textView.setLayoutParams(layoutParams);
		
		textView.setText(label);
		
		textView.setTextColor(getResources().getColor(R.color.settings_text_label_color));
		textView.setTextSize(18);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(11, 21, 11, 25);
		
		textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_single));
		
		return textView;
	}
	
	/**
	 * Variant for a button inside a group: zero margins, the bottom background for BOTTOM, and the
	 * single-frame background for any other position.
	 */
	private TextView addTextButtonView(int position, String label) {
		TextView textView = new TextView(this);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);
		textView.setLayoutParams(layoutParams);
		
		textView.setText(label);
		
		textView.setTextColor(getResources().getColor(R.color.settings_text_label_color));
		textView.setTextSize(18);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(11, 21, 11, 25);
		
		if (position == BOTTOM) {
			
			textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_bottom));
			textView.setPadding(11, 21, 11, 25);
			
		} else {
			textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_frame_single));
		}		
		
		return textView;
	}

	
	/**
	 * Two-line row: the title and the description are joined with a newline in the left label
	 * unless the description is empty, and name goes through addRightTextView's length cut.
	 */
	private FrameLayout addDetailViewTwoLine(int position, String title, String description, String name, int paddingBottom) {
		FrameLayout frameLayout = new FrameLayout(this);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		frameLayout.setLayoutParams(layoutParams);
		
		// The three branches differ only in the background drawable; the padding is the same in
		// each, with the bottom padding taken from the caller.
		if (position == TOP) {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_top));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
			
		} else if (position == BOTTOM) {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_bottom));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
		} else {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_middle));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
		}
		
		if (description.equals("")) {
			frameLayout.addView(addLeftTextView(title));
		} else {
			frameLayout.addView(addLeftTextView(title + "\n" + description));
		}
		
		frameLayout.addView(addRightTextView(name));
		
		return frameLayout;
	}

	
	/**
	 * Empty vertical group with 15-pixel margins on the left, top and right; callers add it to the
	 * main layout and then fill it with rows.
	 */
	private LinearLayout addCategoryView() {
		LinearLayout linearLayout = new LinearLayout(this);
		
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(15, 15, 15, 0);
		linearLayout.setLayoutParams(layoutParams);
		
		return linearLayout;
	}

	/**
	 * One-line row: the left label and the right value are both placed in a FrameLayout and
	 * overlap, held apart only by their gravities.
	 */
	private FrameLayout addDetailView(int position, String leftWording, String rightWording, int paddingBottom) {
		FrameLayout frameLayout = new FrameLayout(this);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		frameLayout.setLayoutParams(layoutParams);
		
		
		if (position == TOP) {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_top));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
		} else if (position == BOTTOM) {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_bottom));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
		} else {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_middle));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
		}
		
		frameLayout.addView(addLeftTextView(leftWording));
		frameLayout.addView(addRightTextView(rightWording));
		
		return frameLayout;
	}
	
	/**
	 * Vertically centred, bold label placed at the left of a row.
	 */
	private TextView addLeftTextView(String label) {
		TextView textView = new TextView(this);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(layoutParams);
		
		textView.setText(label);
		textView.setTextColor(getResources().getColor(R.color.settings_text_label_color));
		textView.setTextSize(18);
		textView.setTypeface(null, Typeface.BOLD);
		
		return textView;
	}
	
	/**
	 * No layout params are set here, so the view takes the frame's defaults, and its RIGHT gravity
	 * puts the text at the right edge.
	 */
	private TextView addRightTextView(String label) {
		TextView textView = new TextView(this);
		
		int len = 15; // longer labels are cut and end with an ellipsis and arrow
		String w = label.trim();
		// The label is trimmed first; with len 15 a 20-character label keeps its first 14
		// characters and gets "… >" added, while 15 characters or fewer are shown whole.
		textView.setText(w.length()>len?w.substring(0, len-1)+"\u2026 >":w);
		textView.setTextSize(18);
		textView.setGravity(Gravity.RIGHT);
		
		return textView;
	}
	
	/**
	 * Row with a label and a toggle; the position is passed on so the toggle knows which
	 * preference it controls.
	 */
	private FrameLayout addDetailButtonView(int position, String leftWording, int paddingBottom, boolean buttonValue) {
		FrameLayout frameLayout = new FrameLayout(this);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		frameLayout.setLayoutParams(layoutParams);
		
		
		if (position == TOP) {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_top));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
		} else if (position == BOTTOM) {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_bottom));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
		} else {
			
			frameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_button_middle));
			frameLayout.setPadding(21, 15, 21, paddingBottom);
			
		}
		
		frameLayout.addView(addLeftTextView(leftWording));
		
		frameLayout.addView(addRightButtonView(buttonValue, position));
		
		return frameLayout;
	}
	
	/**
	 * Toggle aligned to the right of the row, set to the stored value; each click writes the new
	 * state straight to shared preferences.
	 */
	private ToggleButton addRightButtonView(boolean buttonValue, final int pos) {
		ToggleButton toggleButton = new ToggleButton(this);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		layoutParams.gravity = Gravity.RIGHT;
		toggleButton.setLayoutParams(layoutParams);
		
		toggleButton.setChecked(buttonValue);
				
		toggleButton.setOnClickListener(new View.OnClickListener() {

			// The editor is created once, when the listener is made, and reused for every click on
			// this toggle.
			SharedPreferences sharedPrefs = ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefs = sharedPrefs.edit();
			
			
			@Override
			public void onClick(View v) {
				
				// ToggleButton switches its state before onClick runs, so isChecked here is the
				// new value to store.
				if (((ToggleButton) v).isChecked()) {
					
					if (pos == TOP) {
						
						prefs.putBoolean("shared_preferences_app_sound", true);
						
					} else {
						
						prefs.putBoolean("shared_preferences_game_sound", true);
						
					}
				} else {
					
					if (pos == TOP) {
						
						prefs.putBoolean("shared_preferences_app_sound", false);
						
					} else {
						
						prefs.putBoolean("shared_preferences_game_sound", false);
						
					}
				}
				
				// commit writes the change synchronously before onClick returns.
				prefs.commit();
				
			}
			
			
		});
		
		return toggleButton;
	}
	
	
	/**
	 * Indeterminate and not cancelable, so the user can't dismiss it while the fetch runs; it is
	 * kept in the field for hideProgress.
	 */
	private void showProgress(String text) {
		mProgressDialog = ProgressDialog.show(this, "", text, true, false);
	}
	
	/**
	 * The null check covers a call made before any dialog was shown.
	 */
	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	
	/**
	 * Runs on the AsyncTask's background thread and returns "ok" only after the whole response is
	 * parsed; a null response or an "error" status returns "error" and leaves mSettingCategories
	 * as it was.
	 */
	private String getSettings(String text) {
		ApplicationClass.getInstance().getSharedPreferences("shared_preferences_file", Context.MODE_PRIVATE);
		
	
        String result = "error";
        
        // Blocking network call; the status checked next is read from the same request object.
        XMLTag xmlResult = mXmlRequest.sendGetSettingsRequest();
        
        if ((xmlResult != null) && !(mXmlRequest.getStatus().equals("error"))) {
        
	          	//Parse result:
				XMLTag settings = xmlResult.findFirstTagByName("settings", false);
			    ArrayList<XMLTag> categories = settings.getTagsByName("category", false);
				mSettingCategories = new ArrayList<SettingCategory>(categories.size());			
				
				for (XMLTag category: categories) {
					
					SettingCategory settingCategory = new SettingCategory(category);
								
					// The server build string is the name of the "action" setting with its square
					// brackets removed, so "[12]" becomes "12".
					if (settingCategory.mTitle.equals("Build Version")) {
						
						StringSetting setting = (StringSetting) settingCategory.settingsTable.get("action");
						mServerBuild = setting.getName();
						mServerBuild = mServerBuild.replace("[", "");
						mServerBuild = mServerBuild.replace("]", "");
						
					}
					
					if (settingCategory.mTitle.equals("About You")) {
													
					}
					
					if (settingCategory.mTitle.equals("Linked Accounts")) {
	
						ArrayList<XMLTag> emailCategories = category.getTagsByName("property", false);
						
						for (XMLTag emailCategory: emailCategories) {
							
							String verified = emailCategory.getAttribute("verified");
							String location = emailCategory.getAttribute("location");

						}			
					}
			
					// Every category is kept, whatever its title, so showPresentation sees the
					// full list.
					mSettingCategories.add(settingCategory);
				}
				
				result = "ok";
        }
        	
      	return result;
      	
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
			case UPDATE_SETTINGS:
				
				// A cancelled result or one with no data leaves the screen as it is; any other
				// result fetches the settings again and rebuilds the views.
				if ((resultCode == RESULT_CANCELED) || (data == null)) {
					return;
				}
				
				GetSettingsThread getSettingsThread = new GetSettingsThread();
				getSettingsThread.execute("");
				break;

		}
	}

	/**
	 * AsyncTask that wraps getSettings: the progress dialog is shown before the background step
	 * and hidden after it, and the UI is built in onPostExecute on the UI thread.
	 */
	private class GetSettingsThread extends AsyncTask<String, Integer, String> {
		
		private static final String TAG = "GetSettingsThread";
		
		@Override
		protected void onPreExecute() {
			showProgress("Checking settings...");
		}
		
		@Override
		protected String doInBackground(String... args) {
			String text = args[0];
			return getSettings(text);
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideProgress();
			// Only the "ok" string triggers a rebuild; any other result shows an alert whose OK
			// button also finishes this activity.
			if (result.equals("ok")) {
				showPresentation();
			} else {
				showAlert("Check your device's connection.", true);
			}
		}
	}
	
	/**
	 * Shows an alert box with the provided message and an OK button.
	 * 
	 * @param message The message text.
	 * @param finishScreen If true, finishes this activity after the user hits OK.
	 */
	private void showAlert(String message, boolean finishScreen) {
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(com.mivanex.funchat.android.R.drawable.icon);
		alertDialogBuilder.setTitle(Utils.getAppName(this));
		alertDialogBuilder.setMessage(message);

		// Both buttons cancel the dialog; only the finishScreen variant also closes the activity.
		if (finishScreen) {
			alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					SettingDetailWindow.this.finish();
				}
			});
		} else {
			alertDialogBuilder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
		}

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
}
