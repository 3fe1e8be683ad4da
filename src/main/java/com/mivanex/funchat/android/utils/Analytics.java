/*
 * Static helpers around the shared GoogleAnalyticsTracker. startWithAccountID starts the tracker
 * with the account id, so it must run first. After that, each track method names the caller by its
 * class without the app's package prefix and sends the hit at once with dispatch.
 */
package com.mivanex.funchat.android.utils;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Analytics
{
  private static final String TAG = "Analytics";
  private static final String UAID = "UA-XXXXXXXX-X";

  public static void startWithAccountID(Context inContext)
  {
    GoogleAnalyticsTracker.getInstance().start(UAID, inContext);
  }

  public static void stop()
  {
	if(GoogleAnalyticsTracker.getInstance() != null)
      GoogleAnalyticsTracker.getInstance().stop();
  }

  public static void trackCustom(Object inObject, String inInfo, int scope)
  {
    String name = stripPackageName(inObject.getClass().getName());
    if (inInfo != null)
    {
      name += "(" + inInfo + ")";
    }

    // The custom variable always uses slot 1, so each call replaces the value set by the previous
    // one.
    GoogleAnalyticsTracker.getInstance().setCustomVar(1, name, inInfo, scope);
    GoogleAnalyticsTracker.getInstance().dispatch();
  }

  public static void trackPage(Object inObject, String inInfo)
  {
    String name = stripPackageName(inObject.getClass().getName());
    if(name == null)
    {
      name = "(unknown)";
    }

    if (inInfo != null)
    {
      name += "(" + inInfo + ")";
    }
    // Page names are paths. For example, class com.mivanex.funchat.android.chat.ChatView with
    // info "x" becomes /chat.ChatView(x).
    name = "/" + name;

    if(GoogleAnalyticsTracker.getInstance() != null)
    {
      try
      {
        GoogleAnalyticsTracker.getInstance().trackPageView(name);
        GoogleAnalyticsTracker.getInstance().dispatch();
      }
      catch (NullPointerException e) {}
    }
  }

  public static void trackEvent(Object inObject, String inEventName, int value)
  {
    String name = stripPackageName(inObject.getClass().getName());
    try
    {
      if(GoogleAnalyticsTracker.getInstance() != null)
      {
        GoogleAnalyticsTracker.getInstance().trackEvent("Events", name, inEventName, value);
        GoogleAnalyticsTracker.getInstance().dispatch();
      }
    }
    catch (NullPointerException e) {}
  }

  private static String stripPackageName(String inName)
  {
    // split takes a regular expression, so each dot matches any character. For
    // com.mivanex.funchat.android.chat.ChatView the pieces are an empty string and chat.ChatView,
    // and the last piece is returned. A name without the prefix comes back whole.
    String[] components = inName.split("com.mivanex.funchat.android.");
    return (components.length > 0) ? components[components.length-1] : inName;
  }
}
