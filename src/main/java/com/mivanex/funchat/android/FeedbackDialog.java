/*
 * Shows an error as an activity that is only a dialog, and lets the user close it, read a
 * connection hint, or send a report by email. onCreate reads the error code and message from the
 * launching intent's extras, using "NA" and a connection message when they are missing, and builds
 * a three-button alert. The Send error path builds an ACTION_SEND intent from Utils device details
 * and a full logcat dump, and offers it through a chooser. The static makeOkAlert overload relies
 * on mContext and mThisActivity, which onCreate sets, so it only works after an instance has been
 * created.
 */
package com.mivanex.funchat.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.mivanex.funchat.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FeedbackDialog extends Activity {
	private static final String TAG = "FeedbackDialog";
	
	/**
	 * These are the extra keys that callers put on the intent for the error code and the message
	 * text.
	 */
	public static final String EXTRAS_ERROR_CODE = "extras_error_code";
	public static final String EXTRAS_ERROR_MESSAGE = "extras_error_message";
	
	private static final String FEEDBACK_EMAIL_ADDRESS = "bug-reports@support.example";
	private static final String FEEDBACK_HELP_MESSAGE = "On some devices (i.e., Thunderbolt), you may encounter device connection issues when connected to some Wi-Fi networks. Please try turning off Wi-Fi mode to address this issue.";
	
	/**
	 * Static handles let the static makeOkAlert and doFinish reach the instance that onCreate
	 * stored last.
	 */
	private static FeedbackDialog mThisActivity;
	private static Context mContext;
	private String mErrorCode;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		mThisActivity = this;
		// This default is used when there are no extras or no code extra, and it appears in the
		// report's "Error code" line.
		mErrorCode = "NA";
		
		String errorMessage = "Check your device's connection.";
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mErrorCode = extras.getString(EXTRAS_ERROR_CODE);
			if(mErrorCode == null)
				mErrorCode = "NA";
			
			String bundleData = extras.getString(EXTRAS_ERROR_MESSAGE);
			if(bundleData != null) {
				errorMessage = bundleData;
			} 
		}
		
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setIcon(R.drawable.icon);
			alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
			alertDialogBuilder.setMessage(errorMessage);
 
			// set positive button
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// OK closes both the alert and the activity.
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			
			// set neutral button
			alertDialogBuilder.setNeutralButton("Help", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Passes true, so pressing OK on the help alert also finishes this activity
					// through doFinish.
					makeOkAlert(FEEDBACK_HELP_MESSAGE, true);
				}
			});
 
			// set negative button
			alertDialogBuilder.setNegativeButton("Send error", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The chooser runs as its own activity, so sendFeedback finishes this one right
					// after starting it.
					sendFeedback();
				}
			});
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// Back or a touch outside cancels the alert; finishing here keeps this activity, which
			// has no layout of its own, from staying after the dialog is gone.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finishActivity();
				}
			});
 
			// show it
			alertDialog.show();
		} catch(Exception e) {
			// A failure while building or showing the dialog is only printed, and the activity
			// stays open with nothing shown.
			e.printStackTrace();
		}
		
	}
	
	private void finishActivity() {
		finish();
	}
	
	private void sendFeedback() {
		// The report body is put together before the intent is built: device details from Utils,
		// then the error code, then the output of getLogInfo, which runs on this thread.
		String shareMessage = "The error is: \n" +
			"\n" +
			"\n" +
			"\n" +
			"Here is some info about my mobile device:\n" +
			"Device model: " + Utils.getModel(this) + "\n" +
			"Firmware version: " + Utils.getFirmware() + "\n" +
			"Memory available: " + Utils.getAvailableMemory(this) + "\n" +
			"Internal storage available: " + Utils.getInternalFree() + "\n" +
			"Locale: " + Utils.getCountry() + "\n" +
			"Network enabled: " + Utils.isNetworkConnected(this) + "\n" +
			"Network type: " + Utils.getNetworkType(this) + "\n" +
			"WiFi enabled: " + Utils.getWiFiEnabled(this) + "\n" +
			"\n" +
			"App version: " + Utils.getVersion(this) + "\n" +
			"Build number: " + Utils.getBuildNumber(this) + "\n" +
			"Error code: " + mErrorCode + "\n" +
			"\n" +
			"LOG INFORMATION:\n" + 
			getLogInfo();
		
		String[] email = {FEEDBACK_EMAIL_ADDRESS};
		
		Intent intent= new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/richtext");
		intent.putExtra(Intent.EXTRA_EMAIL, email);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on " + getResources().getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
	
		try {
			// The chooser lists the apps that handle ACTION_SEND, and this activity finishes once
			// it launches. If no app can handle it, a titled alert is shown instead and the
			// activity stays open.
			startActivity(Intent.createChooser(intent, "Send email"));
			finish();
		} catch(ActivityNotFoundException e) {
			makeOkAlert("Error", "Cannot send email");
		}
	}
	
	/**
	 * This is the instance version with a title; its OK button only cancels the alert and leaves
	 * the activity open.
	 */
	public void makeOkAlert(String title, String message) {		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder
			.setMessage(message)
			.setNeutralButton("OK",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog,int id) {
					// if this button is clicked, just close
					// the dialog box and do nothing
					dialog.cancel();
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();	
	}
	
	/**
	 * Runs logcat with -d, so the process prints the current buffer and exits instead of
	 * streaming, which lets the read loop reach end of stream; -v long with *:V includes every tag
	 * at every level. An IOException and any other Exception each add a different marker instead
	 * of failing, and finally closes the reader and destroys the process on every path.
	 */
	private StringBuilder getLogInfo() {
		StringBuilder systemLog = new StringBuilder();
		Process logcatProc = null;
		BufferedReader bufferedReader = null;
		
		try {
			logcatProc = Runtime.getRuntime().exec(new String[]{"logcat","-d", "-v", "long", "*:V" });
		
			bufferedReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
			
			String line = null;
			
			while ((line = bufferedReader.readLine()) != null) {
				systemLog.append(line);
				systemLog.append(System.getProperty("line.separator"));
			}
		} catch (IOException ioe) {
			systemLog.append("LOG NOT AVAILABLE ");
		} catch (Exception e) {
			systemLog.append("LOG NOT AVAILABLE (not enough memory)");
		} finally {
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {}
			}
			if(logcatProc != null)
				logcatProc.destroy();
		}
		
		return systemLog;
	}
	
	/**
	 * Back closes the activity directly.
	 */
	public void onBackPressed() {
		finish();
	}

	/**
	 * Uses the static mContext, so it can be called without an instance; any failure is swallowed
	 * and no alert appears.
	 */
	public static void makeOkAlert(String message, final boolean finishWhenDone) {
		try {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			alertDialogBuilder.setIcon(R.drawable.icon);
			alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
			alertDialogBuilder.setMessage(message);
 
			// set neutral button
			alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(finishWhenDone)
						doFinish();
				}
			});
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();	
		} catch(Exception e) {}
	}
	
	/**
	 * Finishes whichever instance onCreate stored last.
	 */
	private static void doFinish() {
		mThisActivity.finish();
	}
}
