/*
 * Shows a dialog that the back key cannot close; its message, up to two button labels, an action
 * code per button and a URL all come from the starting intent's extras. onCreate stores the extras
 * and calls doAlert. doAlert kills the whole process when ApplicationClass.mSubscriber is null and
 * otherwise builds the dialog. Each button dismisses the dialog and passes its action code to
 * launchUserMessageResponse, which closes this activity, opens the URL in a browser, or relaunches
 * the app.
 */
package com.mivanex.funchat.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.MainActivityGroup;
import com.mivanex.funchat.android.R;

/**
* Responsible for showing a alert popup in which the alert/popup invokes an action
* after a user clicks button depending on the button clicked.
*
*/
public class ForceExitAlertPopUp extends Activity {

	private String 				inMessage;
	private String 				btn1;
	private String 				btn2;
	private int    				mAct1, mAct2;
	private String              mActionURL;
	protected ForceExitAlertPopUp mContext;
	
	private static final String TAG = "ForceExitAlertPopUp";
	
	@Override
	  protected void onCreate(Bundle inBundle) {
		  super.onCreate(inBundle);
		  mContext = this;
		  
		  inMessage = "There was a problem.";
		       Bundle  inBasket = this.getIntent().getExtras();

		       if (inBasket != null) {
		    	   String str = inBasket.getString("inMessage");
		    	   if(str != null)
		    		   inMessage = str;

		    	   btn1 = inBasket.getString("BTN1");
		           btn2 = inBasket.getString("BTN2");
		           // A missing action code becomes -1, which matches no case in
		           // launchUserMessageResponse, so that button only dismisses the dialog.
		           mAct1 = inBasket.getInt("ACT1", -1);
		           mAct2 = inBasket.getInt("ACT2", -1);
		           mActionURL = inBasket.getString("URL");
		           doAlert();
 		    	}
	  }
   private void doAlert() {
	 // With no subscriber the process is killed outright; with a subscriber but no button label at
	 // all, no dialog is shown and the activity is left as it is.
	 if((btn1 == null && btn2 == null) || ApplicationClass.mSubscriber == null) {
		 if(ApplicationClass.mSubscriber == null) {
			 finish();
			 int pid = android.os.Process.myPid();
		     android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
			 android.os.Process.killProcess(android.os.Process.myPid());
		 }
		 return;
	 }
	 try {
	 
       AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
       alertDialogBuilder.setIcon(R.drawable.icon);
       alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.app_name));
       alertDialogBuilder.setMessage(inMessage);

       if(btn1 != null) {
       alertDialogBuilder.setPositiveButton(btn1,
                      new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							 dialog.dismiss();
							 launchUserMessageResponse(mAct1);
						}});
       }
       if(btn2 != null) {
       alertDialogBuilder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
      	public void onClick(DialogInterface dialog,int which) {
			 dialog.dismiss();
			 launchUserMessageResponse(mAct2);
			}});
       }
       // Back cannot dismiss the dialog, so the user has to pick one of the buttons.
       alertDialogBuilder.setCancelable(false);
       
       AlertDialog alertDialog = alertDialogBuilder.create();
       alertDialog.show();
   }
	 catch(Exception ex) {}
  }
  private void launchUserMessageResponse(int inAction) {
	  switch(inAction) {
      case 0: // Close
  	    finish();
  		break;
      case 1: // Launch URL on Browser
  	    launchWebBrowser(mActionURL, "Unable to open new window.");
  		finish();
  		break;
      case 2: // Relaunch
    	  // If the main activity group is in front, it relaunches itself and this activity is not
    	  // finished here.
    	  if(MainActivityGroup.mInForeground) {
    		  MainActivityGroup.getInstance().forceLaunch();
    		  return;
    	  }
    	  if(ApplicationClass.mSubscriber != null) {
  	        SharedPreferences sharedPrefs = getSharedPreferences(
	 	 "shared_preferences_file", MODE_PRIVATE);
  	        // commit writes the flag synchronously, so it is stored before System.exit ends the
  	        // process.
  	        sharedPrefs.edit().putBoolean("force_close", true).commit();
    		finish();
    		ApplicationClass.mSubscriber = null;
    		System.exit(0);
    	  }
    	  break;
     }
   }
  
  @Override
  protected void onPause() {
     super.onPause();
  }
  @Override
  protected void onDestroy() {
     super.onDestroy();
  }
  
  private void launchWebBrowser(String inUrl, String inMessage) {
	     try {
	       // Any failure to start the viewer, such as a malformed or missing URL or no app to
	       // handle it, shows the given message as a toast instead.
	       Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(inUrl));
	       startActivity(intent);
	     } catch (Exception ex) {
	       Toast.makeText(this, inMessage, Toast.LENGTH_LONG).show();
	     }
  }
}
