/*
 * An Activity that shows one non-cancelable alert dialog built from its launch intent's extras and
 * closes itself when the user taps OK. onCreate copies the extras into fields, falling back to a
 * generic message and to the app name for the title, and calls doAlert only when the intent has
 * extras. doAlert shows the dialog only while ApplicationClass.mSubscriber is non-null. When there
 * is no subscriber, or later when OK is tapped, it clears ApplicationClass.mShowingAchievement and
 * finishes the activity.
 */
package com.mivanex.funchat.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.R;

import java.util.List;

public class PhotoStateAlertPopUp extends Activity 
{
    private static final String TAG = "PhotoStateAlertPopUp";
    
    /**
     * Set to this in onCreate; the dialog builder uses it as its context, and the code reads the
     * app_name resource through it.
     */
    protected PhotoStateAlertPopUp mContext;
    private String msg = null;
    private String pid = null;
    private int state = -1;
    private String alert = null;
    private String sound = null;
    private String icon = null;
    private String aid = null;
    private int bal = -1;
    private String inMessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;

        // The dialog shows this default text when the extras carry no "inMessage" string.
        inMessage = "There was a problem.";
        
        // there should be some parameters coming in...
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            String bundleData = extras.getString("inMessage");
            if(bundleData != null)
            {
                inMessage = bundleData;
            }
            
            msg = extras.getString("TEXT");
            pid = extras.getString("PID");
            // The int extras come back as -1 when the key is absent, which matches the fields'
            // initial values.
            state = extras.getInt("STATE", -1);
            alert = extras.getString("ALERT");
            if(alert == null)
                alert = mContext.getResources().getString(R.string.app_name);
            sound = extras.getString("SOUND");
            icon = extras.getString("ICON");
            aid = extras.getString("AID");
            bal = extras.getInt("BAL", -1);
            
            // and display the alert...
            doAlert();
        }
    }
    
    /**
     * With no subscriber it skips the dialog and finishes at once, so the activity is not left
     * open with nothing on screen.
     */
    private void doAlert()
    {
        ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcInfo = am.getRunningAppProcesses();
        for(int i = 0; i < runningProcInfo.size(); i++)
        {
            runningProcInfo.get(i).processName.equals("com.mivanex.funchat.android");
        }

        // show the alert only when a subscriber is present
        if(ApplicationClass.mSubscriber != null)
		{
            try
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            
                alertDialogBuilder.setIcon(R.drawable.icon);
                alertDialogBuilder.setTitle(alert);
                alertDialogBuilder.setMessage(inMessage); 
                alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        dialog.dismiss();
                        // Clearing the shared static flag before finishing records that this alert
                        // is no longer showing.
                        ApplicationClass.mShowingAchievement = false;
                        PhotoStateAlertPopUp.this.finish();
                    }
                }); 
                // The alert is not cancelable, so back cannot dismiss it. The OK handler is
                // therefore, once shown, the only path that resets the flag and finishes the activity.
                alertDialogBuilder.setCancelable(false);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // Returning here keeps the activity alive behind the dialog until OK is pressed.
                return;
            }
            catch(Exception ex) { return; }
        }
        // Reached only when ApplicationClass.mSubscriber is null.
        ApplicationClass.mShowingAchievement = false;
        finish();
    }
}
