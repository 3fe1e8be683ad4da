package com.mivanex.funchat.android.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mivanex.funchat.android.R;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;

/**
* Responsible for showing a alert popup.
*
*/
public class AlertPopup extends Activity implements TimerTask
{
  private static final int BUTTON_OK = 10;
  private int[] mMessages = new int[20];
  private int mNumButtons;

  private int mAutoDismissIndex;
  private Timer mTimer;
  private MessageListener mListener;
  private Object mObject;

  private String TAG = "AlertPopup";

  @Override
  /**
   * Called when the activity first starts.
   */
  protected void onCreate(Bundle inBundle)
  {
    super.onCreate(inBundle);
    String inMessage = "There was a problem.";
    // Show the app icon on the left of the title bar
    requestWindowFeature(Window.FEATURE_LEFT_ICON);
    // Must follow requestWindowFeature, since Android rejects feature requests once content is
    // set. The icon can only be set after the feature is requested.
    setContentView(R.layout.alert_popup);
    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
		   R.drawable.icon);
    // Extras may be absent, or may lack the message. In either case the default text stays.
    Bundle inBasket = this.getIntent().getExtras();

    if (inBasket != null) {
    	String str = inBasket.getString("inMessage");
    	if(str != null)
    		inMessage = str;
    }
    // Set the message based on the message text
    TextView messageView = (TextView) findViewById(R.id.alert_popup_message_text);
    messageView.setText(inMessage);

    Button okButton = (Button) findViewById(R.id.alert_popup_ok_button);

    // On OK button, return BUTTON_OK
    okButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View inView)
      {
    	// The starting activity receives result code 10 (BUTTON_OK).
    	AlertPopup.this.setResult(BUTTON_OK);
    	AlertPopup.this.finish();
      }
    });
  }

  /**
   * After inSeconds the timer calls timerTask, which notifies the listener with the button at
   * inIndex.
   */
  public void setAutoDismiss(float inSeconds, int inIndex)
  {
    mAutoDismissIndex = inIndex;
    mTimer = new Timer(inSeconds, this, null, false);
    mTimer.start();
  }

  /**
   * Add a button.
   * @param inMessage
   * 		Title to display on button
   * @param inMessageID
   * 		ID of message to be sent to listener when button is selected
   */
  public void addButton(String inMessage, int inMessageID)
  {
    // At most 20 buttons fit, because mMessages is fixed at that size.
    mMessages[mNumButtons] = inMessageID;
    mNumButtons++;
  }

  /**
   * Show the popup.
   */
  public void showSelf()
  {
  }

  public void timerTask(Timer inTimer, Object inContext)
  {
	  notifyListener(mAutoDismissIndex);
  }

  public void clickedButtonAtIndex(int inButtonIndex)
  {
	// Stop the timer first so auto-dismiss cannot send a second message after the click.
	if (mTimer != null)
	  mTimer.stop();
    notifyListener(inButtonIndex);
  }

  /**
   * Sends the message registered for the given button to the listener.
   */
  public void notifyListener(int inButtonIndex)
  {
   if(mListener != null)
   {
	// Calls with no listener or an out-of-range index are dropped silently.
	if((inButtonIndex >= 0) && (inButtonIndex < mNumButtons))
	{
  	  mListener.listenToMessage(mMessages[inButtonIndex], this, mObject);
	}
   }
  }

}
