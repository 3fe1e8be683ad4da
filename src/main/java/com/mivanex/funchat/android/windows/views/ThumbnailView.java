/*
 * Shows a remotely loaded image as a button background and shows an activity view in its place
 * until the image arrives. Either the image is present when loadImage returns, or the view,
 * registered as listener, applies it when the loaded message comes in. showActivity keeps the two
 * subviews mutually exclusive.
 */
package com.mivanex.funchat.android.windows.views;

import com.mivanex.funchat.android.nativestubs.Rectangle;
import com.mivanex.funchat.android.nativestubs.UIButton;
import com.mivanex.funchat.android.nativestubs.UIView;
import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.RemoteImage;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;

public class ThumbnailView extends UIView implements MessageListener
{
  public static ThumbnailView replaceProxyInParent(UIView inParent, UIView inProxy, String inURL)
  {
    ThumbnailView thumbnail = new ThumbnailView(inProxy.frame);
    // The proxy is the insertion reference, so it is removed only afterwards; the thumbnail reuses
    // its frame to take its place.
    inParent.insertSubview(thumbnail,inProxy);
    inProxy.removeFromSuperview();
    thumbnail.loadImage(inURL);
    return thumbnail;
  }

  public void setInteraction(boolean hasIteraction, Object inTarget, Object inAction, int inTag)
  {

  }

  public ThumbnailView(Rectangle inFrame)
  {
    super(inFrame);
    mImageButton = new UIButton(bounds);
    addSubview(mImageButton);
    mActivityView = new UIView(bounds);
    addSubview(mActivityView);
    // Since mShowingActivity starts false, this call really hides the button and shows the
    // activity view.
    showActivity(true);

  }

  private UIButton mImageButton;
  private UIView mActivityView;

  public RemoteImage mImage;

  public void loadImage(String inURL)
  {
    mImage = null;
    if(inURL != null)
    {
      // Passing this registers the view to receive the loaded message later.
      mImage = RemoteImage.loadImage(inURL,this,true);
      if(mImage.mImage != null)
      {
        mImageButton.setBackgroundImage(mImage.mImage);
        showActivity(false);
      }
      else
      {
        mImageButton.setBackgroundImage(null);
        showActivity(true);
      }
    }
    else
    {
      showActivity(true);
    }
  }

  @Override
  public void listenToMessage(int inMessage, Object inSource, Object inObject)
  {
    // 2060: the remote image has finished loading
    if(inMessage == MessageIDs.IMAGE_LOADED_MSG)
    {
      mImageButton.setBackgroundImage(mImage.mImage);
      showActivity(false);
    }

  }

  private boolean mShowingActivity = false;
  private void showActivity(boolean beVisible)
  {
    // Skips redundant setHidden calls when the state is unchanged.
    if(mShowingActivity != beVisible)
    {
      mShowingActivity = beVisible;
      mActivityView.setHidden(!beVisible);
      mImageButton.setHidden(beVisible);
    }

  }
}
