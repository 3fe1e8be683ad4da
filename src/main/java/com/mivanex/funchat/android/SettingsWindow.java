/*
 * Shows the settings and help menu, where each row opens a detail activity, an in-app web window
 * or an external store search. On create and on resume it finishes and returns to Launch when the
 * application has no subscriber; otherwise onResume refreshes the coin balance. Builds whose app
 * name starts with DEV, GS or RC also show a free-coins form and an unregister button. The
 * free-coins button runs a background task that calls the server with the subscriber ID and the
 * typed amount. When MainActivityGroup is in the foreground at creation, an offers row and a
 * balance label are wired up. Back asks before quitting.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SettingsWindow extends Activity {
	protected static final String TAG = "SettingsWindow";
	private static final boolean SHOW_TEST_REFERRAL_BUTTON = false;
	private Context mContext;
	private TextView mCoinBalanceLabel;
	/**
	 * Set only inside GetFreeCoinsThread, copied from ApplicationClass.mSubscriber just before the
	 * request URL is built.
	 */
	private Subscriber mSubscriber; 

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_window_more);
		mContext = this;
		// finish() only schedules the activity's end, so getListeners and page tracking below
		// still run in this case.
		if (ApplicationClass.getInstance().mSubscriber == null) {
			finish();
			Intent intent = new Intent(this, Launch.class);
			startActivity(intent);			
		}
		getListeners();
		Analytics.trackPage(this, null);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A string resource equal to "yes" turns on a toast naming the window, so the current
		// screen can be identified on the device.
		boolean showToast = getResources().getString(R.string.toast_window_name).equals("yes");
		if (showToast) {
			Toast.makeText(this, "SettingsWindow", Toast.LENGTH_LONG).show();								
		}
		FrameLayout tabBar = (FrameLayout) findViewById(R.id.main_tab_layout);
		// The tab bar is made visible here and hidden again in onPause, so its visibility follows
		// whether this window is in front.
		tabBar.setVisibility(View.VISIBLE);
		if (ApplicationClass.mSubscriber == null) {
			finish();
			Intent intent = new Intent(this, Launch.class);
			startActivity(intent);			
		} else
			updateBalance();
	}

	protected void onPause() {
		super.onPause();
		// While an achievement is being shown, the tab bar is left visible through the pause.
		if (!ApplicationClass.mShowingAchievement) {
			FrameLayout tabBar = (FrameLayout) findViewById(R.id.main_tab_layout);
			tabBar.setVisibility(View.INVISIBLE);			
		}
	}
	
	//-----------------------------------------------------------------------
	private void getListeners() {
		//FREE COINZ BLOCK
		if (getResources().getString(R.string.app_name).startsWith("DEV") || 
				getResources().getString(R.string.app_name).startsWith("GS") || 
				getResources().getString(R.string.app_name).startsWith("RC")) {
			// Reached only in builds whose app_name starts with DEV, GS or RC; other builds never
			// show the free-coins form or the unregister button.
			LinearLayout freeCoinsLayout = (LinearLayout) findViewById(R.id.free_coins_layout_dev);
			freeCoinsLayout.setVisibility(View.VISIBLE);
			EditText coinsNum = (EditText) findViewById(R.id.settings_detail_coins_number_dev);
			// The button is wired only when the layout holds the amount field, because the
			// background task reads that field again by ID.
			if (coinsNum != null) {
				Button freeCoinsButton = (Button) findViewById(R.id.settings_detail_coins_button_layout_dev);
				freeCoinsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GetFreeCoinsThread getFreeCoinsThread = new GetFreeCoinsThread();
						// The empty-string argument is ignored; doInBackground reads the amount
						// from the EditText itself.
						getFreeCoinsThread.execute(new String[]{""});
					}
				});
			}
			Button unregisterButton = (Button) findViewById(R.id.settings_detail_unregister_button);
			unregisterButton.setVisibility(View.VISIBLE);
			unregisterButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the saved subscriber ID held by the application class and closes this
					// window.
					ApplicationClass.getInstance().clearSubscriberID();
					finish();
				}
				
			});

		}
		
		// Each menu row is a LinearLayout whose click handler opens one destination.
		LinearLayout settingsLayout = (LinearLayout) findViewById(R.id.settings_window_settings_layout);
		settingsLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doSettings();
			}
		});
		
		LinearLayout settingsLayout1 = (LinearLayout) findViewById(R.id.settings_window_fun_stuff_layout);
		settingsLayout1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Goes through the system ACTION_VIEW handler, so a device with no app for the
				// market scheme gets the alert text instead.
				launchWebBrowser("market://search?q=pub:ExamplePublisher", "Cannot open the Android Market.");
			}
		});
		
		LinearLayout settingsLayout2 = (LinearLayout) findViewById(R.id.settings_window_faq_layout);
		settingsLayout2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Help pages open inside the app's WebHelpWindow rather than in an external
				// browser.
				launchWebWindow("http://m.apps.chatservice.example/help/faq");
			}
		});
		
		LinearLayout settingsLayout3 = (LinearLayout) findViewById(R.id.settings_window_chat_rules_layout);
		settingsLayout3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				launchWebWindow("http://m.apps.chatservice.example/help/community");
			}
		});
		
		LinearLayout settingsLayout4 = (LinearLayout) findViewById(R.id.settings_window_terms_layout);
		settingsLayout4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				launchWebWindow("http://m.apps.chatservice.example/help/terms");
			}
		});
		
		LinearLayout settingsLayout5 = (LinearLayout) findViewById(R.id.settings_window_privacy_layout);
		settingsLayout5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				launchWebWindow("http://m.apps.chatservice.example/help/privacy");
			}
		});
		
		LinearLayout settingsLayout6 = (LinearLayout) findViewById(R.id.settings_window_about_layout);
		settingsLayout6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				launchInfoPage();
			}
		});
		

		//COINZ WIZZ
		if (MainActivityGroup.mInForeground) {
			// Built only when MainActivityGroup.mInForeground is true at creation; otherwise
			// mCoinBalanceLabel stays null and updateBalance has nothing to update.
			FrameLayout showOffersLabel = (FrameLayout) findViewById(R.id.free_coins_layout);
			showOffersLabel.setVisibility(View.VISIBLE);
			showOffersLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doShowOffersAction();
				}
			});
			mCoinBalanceLabel = (TextView) findViewById(R.id.store_coin_balance_text);
			TextView showOffersAction = (TextView) findViewById(R.id.store_show_offers_text);
			// Joins the resource label, the application's currency label and a suffix; with a
			// currency label of "Coins" the text ends in "Coins! >>".
			showOffersAction.setText(getResources().getString(R.string.show_free_coins_text_label)+" "+ApplicationClass.getInstance().mCurrencyLabel+"! >>");
		}
	}
		

	private void doSettings() {
		Intent intent = new Intent(this, SettingDetailWindow.class);
		startActivity(intent);
	}

	private void launchInfoPage() {
		// The info page URL comes from Utils.getWebInfoPage and is shown in the same in-app web
		// window as the help pages.
		launchWebWindow(Utils.getWebInfoPage(this));
	}

	
	private void launchWebBrowser(String url, String errorMessage) {
		// Opens the URL in whichever activity the system picks for it.
		Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(intentWeb);
		} catch (ActivityNotFoundException nfe) {
			// ActivityNotFoundException means no installed app handles the URL, so the caller's
			// message is shown in an OK dialog.
			makeOkAlert("FunChat", errorMessage);
		}
	}
	
	private void launchWebWindow(String url) {
		Intent intent = new Intent(this, WebHelpWindow.class);
		// The URL travels to WebHelpWindow as the "url_to_load" extra.
		intent.putExtra("url_to_load", url);
		startActivity(intent);
	}
	
	//-----------------------------------------------------------------------
	public void onBackPressed() {
		// Back never leaves at once; the activity ends only if the user confirms in the dialog.
		promptToQuit();
	}
	
	private void promptToQuit() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		alertDialogBuilder.setIcon(R.drawable.icon);
		alertDialogBuilder.setTitle("FunChat");
		alertDialogBuilder.setMessage("Do you want to quit?");
		alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	  
			public void onClick(DialogInterface dialog, int id) {
				Analytics.trackEvent(this, "User exits", 0);
				// Inside the listener this resolves to the enclosing activity's finish().
				finish();
			}
		});
		
		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
       
			public void onClick(DialogInterface dialog, int id) {
				// Choosing No just dismisses the dialog and stays on this screen.
				dialog.cancel();
			}
		});
 
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		// show it
		alertDialog.show();
	}

	/**
	 * A single-button dialog with the given title and message; OK only closes it.
	 */
	public void makeOkAlert(String inTitle, String inMessage) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(inTitle);
		alertDialogBuilder.setMessage(inMessage);
		alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
        
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
 
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
 
		// show it
		alertDialog.show();
		
	}
	
	//---------------------------------------------------------------------------------------
	private void updateBalance() {
		// The label exists only when the offers block was built in getListeners.
		if (mCoinBalanceLabel != null)
			this.mCoinBalanceLabel.setText("" + ApplicationClass.mSubscriber.mBalance.toString());						
	}	
	
	protected void doShowOffersAction() {
		Analytics.trackEvent(SettingsWindow.this, "offers selected", 0);
		// The offer wall is opened for the current subscriber's ID so that earned currency is
		// credited to that account.
		TapjoyConnect.getTapjoyConnectInstance(this).showOffers(this, ApplicationClass.mSubscriber.mID);
	}
	private class GetFreeCoinsThread extends AsyncTask<String, Integer, String> {
		protected static final String TAG = "GetFreeCoinsThread";

		@Override
		protected String doInBackground(String... params) {
			String status = "error";
			// The URL is the server-url setting plus the crediting path, the subscriber ID and the
			// typed amount; with ID "42" and "100" typed it ends
			// "TapJoyCreditUser.xml?snuid=42&currency=100". Neither value is URL-encoded.
			String tapurl = Utils.getString("server-url") + "TapJoyCreditUser.xml?snuid=";
			EditText coinsNum = (EditText) findViewById(R.id.settings_detail_coins_number_dev);
			String numCoins = coinsNum.getText().toString();
			mSubscriber = ApplicationClass.mSubscriber;
			tapurl += mSubscriber.mID + "&currency=" + numCoins;
			
		    try {
				URL url = new URL(tapurl); // point URL
			    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection(); //make URL connection            
			    try {
			        // Asking for the response code makes the request go out; the code itself is
			        // discarded, and the finally block disconnects even when reading it throws.
			        httpConnection.getResponseCode();
			    } finally {
			        httpConnection.disconnect();
			    }
			    
			    // Reached whenever any HTTP response arrives, including non-2xx codes, so "ok"
			    // only means the server answered.
			    status = "ok";
			} catch (MalformedURLException e) {
			    e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    return status;
		}
		@Override
		protected void onPostExecute(String status) {
			status.equals("ok");
		}
	}
	
}
