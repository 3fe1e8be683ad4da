package com.mivanex.funchat.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.MailTo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mivanex.funchat.android.utils.Analytics;
import com.mivanex.funchat.android.utils.Utils;

/**
 * Shows the page named by EXTRA_URL_TO_LOAD in a WebView. There is an optional header from
 * EXTRA_HEADER_TEXT and a done button that closes the activity.
 */
public class WebHelpWindow extends Activity {

	public static final String EXTRA_URL_TO_LOAD = "url_to_load";
	public static final String EXTRA_HEADER_TEXT = "header_text";
	private static final String TAG = "WebHelpWindow";
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_help_window);
		
		// Set up the done button
		Button doneButton = (Button) findViewById(R.id.web_help_window_done_button);
		Typeface face = Typeface.createFromAsset(getAssets(), "tahomabd.ttf");
		doneButton.setTypeface(face);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				WebHelpWindow.this.finish();
			}
		});
		
		// Pull the URL to load out of the intent and load it w/in the web view
		String urlToLoad = "";
		String headerText = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			urlToLoad = extras.getString(EXTRA_URL_TO_LOAD);
			headerText = extras.getString(EXTRA_HEADER_TEXT);
		}
		
		// If we have header text hook up set it in the control
		if (headerText != null && !headerText.equals("")) {
			// The header is shown only for non-empty text. A missing extra gives null, which keeps
			// the layout's default visibility.
			TextView headerTextView = (TextView) findViewById(R.id.web_help_header_text);
			headerTextView.setVisibility(View.VISIBLE);
			headerTextView.setText(headerText);
		}
		
		// Hook up the web view and render the url
		webView = (WebView) findViewById(R.id.web_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Links are handled by MyWebViewClient instead of leaving the app.
		webView.setWebViewClient(new MyWebViewClient()); 
		webView.loadUrl(urlToLoad);
		Analytics.trackPage(this, null);
	}
	
	
	private class MyWebViewClient extends WebViewClient
    {
    	/**
    	 * Returning true stops the WebView's own handling. Non-mailto links are loaded here so
    	 * they stay in this view. For mailto links, the address is the recipient part before
    	 * any query; "mailto:x" gives "x".
    	 */
    	public boolean shouldOverrideUrlLoading(WebView view, String url)
    	{
    		if (MailTo.isMailTo(url))
    		{
    			sendEmail(MailTo.parse(url).getTo());
    		}
    		else
    		{
    			view.loadUrl(url);
    		}
    				
    		return true;
    	}
    }
	
	 private void sendEmail(String emailAddress)
 	{
 		// set the type to 'email'
         Intent emailIntent = new Intent();
         emailIntent.setAction(android.content.Intent.ACTION_SEND);
         // Only apps that accept this MIME type appear in the chooser.
         emailIntent.setType("text/richtext");
         String[] to = {emailAddress};
         emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
         emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FunChat for Android");

         try 
         {
         	// If no app can send, an alert is shown instead of crashing.
         	startActivity(Intent.createChooser(emailIntent, "Send email"));
         } 
         catch (ActivityNotFoundException e) 
         {
         	Utils.alert(WebHelpWindow.this, "Cannot send email");
         }
 	}
	 
    public boolean onKey(View view, int keyCode, KeyEvent keyevent) 
	{
		boolean returnValue = false;
		
        // Back button doesn't properly go back through web pages - do it manually
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
        {
            webView.goBack();
            returnValue = true;
        } 
        else if (keyCode == KeyEvent.KEYCODE_ENTER) 
        {
        	returnValue = true;
        }

        return returnValue;
    }
	
	/**
	 * Back and D-pad center step back through page history. Back with no history closes the
	 * window. D-pad center with no history, and all other keys, go to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) 
	{
		boolean returnValue = false;
        // Back button doesn't properly go back through web pages - do it manually
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
        {
            webView.goBack();
            returnValue = true;
        } 
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && webView.canGoBack())
        {
            webView.goBack();
            returnValue = true;
        } 
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	finish();
        	
        	returnValue = true;
        }
        else 
        {
            returnValue = super.onKeyDown(keyCode, keyevent);
        }

        return returnValue;
    }
}
