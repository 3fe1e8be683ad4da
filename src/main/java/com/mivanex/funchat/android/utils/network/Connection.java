package com.mivanex.funchat.android.utils.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.apache.http.client.HttpClient;

// A class for simple WWW queries. The content is sent as binary POST data, the
// ContentType must contain the correct MIME type. An application issues a new
// Connection instance which is processed a a separate thread. The listener is
// notified about the raw data received from the server.

public class Connection implements Runnable
{
	public static final String CONTENT_TYPE_IMAGE_JPEG 	= "image/jpeg";
	public static final String CONTENT_TYPE_AUDIO_ILBC 	= "audio/iLBC";

    public  static final int CONNECTION_ABORTED 		= -666;

    private static final String TAG 					= "Connection";
    private static final int CONNECTION_TIMEOUT 		= 5000;    
    
    private HttpURLConnection httpConnection = null;
    private HttpClient httpclient;
    private String contentType;
    private int contentLength;
    private byte[] mContent;

    private String mURL;
    private int mResponseCode;
    private int mRequestID;
    private boolean mIsPOST;
    private byte contentFromServer[] ;
    private ConnectionListener mListener;
    private URLConnection connection;
    private Object mUserData;
    
    // Query without content
    public Connection(String inURL, int inRequestID, ConnectionListener inListener)
    {
        mURL = inURL;
        mRequestID = inRequestID;
        mListener = inListener;
        // 502 is the code reported when no response is read.
        mResponseCode = 502;
    }
    // POST query for raw byte data
    public Connection(String inURL, int inRequestID, ConnectionListener inListener, byte[] inContent,  int inContentLength, String inContentType)
    {
        mURL = inURL;
        mRequestID = inRequestID;
        mListener = inListener;
        mResponseCode = 502;
        mIsPOST = true;
        contentType = inContentType;
        contentLength = inContentLength;
        mContent = inContent;
    }
    // POST query for raw byte data without a listener
    public Connection(String inURL, int inRequestID, byte[] inContent,  int inContentLength, String inContentType)
    {
        mURL = inURL;
        mRequestID = inRequestID;
        mResponseCode = 502;
        mIsPOST = true;
        contentType = inContentType;
        contentLength = inContentLength;
        mContent = inContent;
    }
    public void commit()
    {
        // Each call starts a new thread running run().
        Thread t = new Thread(this);
        t.start();
    }
    public void cancel()
    {
        // This only suppresses the listener call. Because run() overwrites the code when a
        // response arrives, it takes effect only if set after that point or if no response is
        // read.
        mResponseCode = CONNECTION_ABORTED;
    }
    public int getRequestID()
    {
        return mRequestID;
    }
    public String getURL()
    {
        return mURL;
    }
    public Object getUserData()
    {
        return mUserData;
    }
    // Arbitrary data kept with the connection for the caller.
    public void setUserData(Object inData)
    {
        mUserData = inData;
    }
    // Only checks that this is a POST query; the header is not added.
    public void addHeader(String inName, String inValue)
    {
        assert (mIsPOST);
    }
    // Idle function (will be called from a separate thread), reads out the inputstream from the server and calls
    // the listener
    public void run()
    {
        // Only "ok" is checked later, and the other values are not passed on.
        String status = "error";
        InputStream readServer = null;
        
        try {
        	
        	URL url =  new URL(mURL);

			 connection = url.openConnection();
			 httpConnection = (HttpURLConnection)connection;
			 		    
			 // Every request is sent as a POST with the content type, length and body given to the
			 // constructor.
			 connection.setDoOutput(true);

			 httpConnection.setDoOutput(true);
			 httpConnection.setConnectTimeout(10000);
			 httpConnection.setReadTimeout(10000);

			 httpConnection.setRequestMethod("POST");
		     httpConnection.setRequestProperty("Content-Type",contentType);
		     httpConnection.setRequestProperty("Content-Length", Integer.toString(contentLength));			 
			 
			 DataOutputStream  wr = new DataOutputStream(httpConnection.getOutputStream());
			 if (mContent != null) wr.write(mContent);
        	
        	mResponseCode = httpConnection.getResponseCode();
        	  
        	  // The body is read only for a 200 response. Other codes reach the listener with null
        	  // data.
        	  if (mResponseCode == HttpURLConnection.HTTP_OK){
        		  readServer = httpConnection.getInputStream();
        		  ByteArrayOutputStream ous = new ByteArrayOutputStream(); 

        		  // The stream is read one byte at a time until read() returns -1.
        		  int ch = readServer.read(); 
        		  while ( ch > -1 ) { 
        		   ous.write(ch); 
        		   ch = readServer.read();
        		  }  
        		  ous.flush();
        		  contentFromServer =  ous.toByteArray();
        		  status = "ok"; 
        	  }
       
        } catch(MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
        	status = "network error";            
            e.printStackTrace();
        }  catch(SocketTimeoutException e) {
            e.printStackTrace();      
            status = "network delay";
        } catch(SocketException e) {
            e.printStackTrace();
            status = "network error";
           
        }  catch (UnknownHostException e) {
        	status = "network error";            
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) { // any other exception
            e.printStackTrace();
        }        finally {
        	// Data is null unless a 200 response was read in full.
        	if (!status.equals("ok")){
        		contentFromServer = null;
        	}
    		
        	
            if (readServer != null)
            {
                try { readServer.close(); } catch (Throwable e) {}
            }
            if(httpConnection != null){
            	httpConnection.disconnect();
            }
            // The listener runs on this worker thread for every outcome, including exceptions.
            if ((mResponseCode != CONNECTION_ABORTED) && (mListener != null))
            {
                mListener.listenToResponse(this, mRequestID, mResponseCode, contentFromServer);
            }
        }
    }
    
}
