/*
 * Keeps a game room's presence connection to the chat socket server. start() runs run() on a new
 * thread, which opens the socket, queues a login and a room request, arms a one-shot heartbeat
 * timer and starts an AsyncTask that reads from the server. Each incoming line is parsed into an
 * XML tag and passed through listenToMessage to the GameWindow given at construction, using the
 * tag's id attribute as the message number. Every path that sees traffic refreshes mLastInputTime,
 * and the heartbeat disconnects once that time is 90 seconds old.
 */
package com.mivanex.funchat.android.utils;

import android.os.AsyncTask;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.GameWindow;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.SocketConnectionForGames;
import com.mivanex.funchat.android.utils.network.SocketListener;
import com.mivanex.funchat.android.utils.network.URL;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.utils.xml.XMLTagFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;

public class PresenceEngineForGames implements Runnable, MessageListener, SocketListener{
	
	private static final String TAG = "PresenceEngineForGames";
	
	// in seconds
	public static final int HEARTBEAT_INTERVAL_SECONDS = 10;
		
	//Date format
	public static final String DATE_FORMAT_NOW = "HH:mm:ss";
	
	// in seconds, if no activity is received, then terminate
	private static final double HEARTBEAT_TIMEOUT = HEARTBEAT_INTERVAL_SECONDS*9;
	
	private boolean mIsRunning = false;
	/**
	 * Static handle to the most recently constructed engine; each constructor call overwrites it.
	 */
	public static PresenceEngineForGames mContext;
	
	private Thread mThread;

	/**
	 * Time in seconds of the last activity seen, set by run(), socket connect events,
	 * listenToMessage and each batch read from the server; HeartbeatTimer compares it with
	 * HEARTBEAT_TIMEOUT.
	 */
	private double mLastInputTime;
	
	private Timer mHeartbeatTimer;
	private String mRoomID;
	
	private SocketConnectionForGames mSocket;
	private ArrayList<String> mMessageQueue;

	private ListenToServerThread mListenToServerThread;
	private boolean mListenForServer;
	/**
	 * Stored as Object; listenToMessage forwards only to a GameWindow and ignores any other type.
	 */
	private Object mMessageListener;
	private boolean mOutputIdle;
	
	public PresenceEngineForGames(String inRoomID, Object inMessageListener){
		mRoomID = inRoomID;
		mMessageQueue = new ArrayList<String>(10);
		mMessageListener = inMessageListener;	
		mContext = this;
	}
	
	public void init(){
	}
	
	public void start(){
		mThread = new Thread(this);
		mThread.start();	
	}
	
	@Override
	public void run() {	
		
		try {
			
			mSocket = new SocketConnectionForGames(Utils.getString("socket-url"),
					Utils.getInteger("socket-port"), this);
			
			// A failed createSocket leaves mSocket null, which leads to disconnect() below, so the
			// GameWindow still receives SOCKET_DISCONNECTED_MSG.
			if (mSocket.createSocket() == false) {
				mSocket = null;
			}

			if (mSocket != null) {
				listenToMessage(MessageIDs.SOCKET_CONNECTED_MSG, this, null);

				mIsRunning = true;
				mOutputIdle = true;
				mMessageQueue.clear();
				
				Subscriber subscriber = ApplicationClass.mSubscriber;

				URL url = createRequest("login");
				
				url.addString("sid", subscriber.mUserID);
				url.addString("name", subscriber.mUserName);
				url.addString("avatar", subscriber.getDefaultAvatar().mImageURL);

					
				url.addString("aid", Utils.getString("app-id"));

				String request = url.toString();

				privateSendMessage(request);
				
				String roomReq = createRequest("room").toString();
				privateSendMessage(roomReq);

				// The inactivity clock starts here, so the first heartbeat check measures from
				// login rather than from construction.
				mLastInputTime = Utils.currentSeconds();
				
				// Start the heartbeat timer
				mHeartbeatTimer = new Timer();
				mHeartbeatTimer.schedule(new HeartbeatTimer(), HEARTBEAT_INTERVAL_SECONDS*1000);
			
				mListenForServer=true;
				mListenToServerThread = new ListenToServerThread();
				mListenToServerThread.execute("");
				
				
			}
			else{
				//notify GameWindow that socket connection failed
				disconnect();
			}	
		} 
		catch (Exception e) {
			e.printStackTrace();
			mIsRunning = false;
		}

	}
	
	/**
	 * Only clears the flags: the reader stops after its next read and the heartbeat stops
	 * rescheduling, but the socket stays open; the return is always false.
	 */
	public boolean forceStop(){
		
		mIsRunning=false;
		mListenForServer=false;
		
		return mIsRunning;
	}
	
	/**
	 * Clears the flags first so the reader loop and heartbeat stop rescheduling, then releases the
	 * timer, socket, reader task and thread, nulling each so a repeat call does nothing.
	 */
	public void stop() {
		mIsRunning = false;
		mListenForServer = false;
			
		if(mHeartbeatTimer!=null){
			mHeartbeatTimer.cancel();
			mHeartbeatTimer=null;
		}
		
		
		if(mSocket != null){
			if(mSocket!=null){
				mSocket.disconnect();
				mSocket=null;
			}
		}
		
		if (mListenToServerThread != null) {
			mListenToServerThread.cancel(true);
			mListenToServerThread = null;	
		}
		
		if(mThread!=null){
			mThread.interrupt();
			mThread=null;
		}

	}
	
	private URL createRequest(String inMessage) {
		URL url = new URL();
		url.addString("message", inMessage);
		url.addString("room", mRoomID);
		return url;
	}

	public void sendChatMsg(String inText, String inBubbleID, String inImage, String inImageHD, String inRoomID) {
		
		mRoomID = inRoomID;
		URL url = createRequest("message");
		url.addString("text", inText);
		url.addString("bubble", inBubbleID);	
		url.addString("image", inImage);	
		url.addString("imagehd", inImageHD);	
		
		String request = url.toString();
		privateSendMessage(request);
	}
	
	public void sendGameMsg(String inMessage) {
		
		privateSendMessage(inMessage);
	}
	
	/**
	 * Appends CRLF and queues the line; if output is idle it clears the flag and drains at once.
	 * Needs a non-null mSocket.
	 */
	public synchronized void privateSendMessage(String inMessage) {
		String msg = inMessage + "\r\n";
		
		mMessageQueue.add(msg);
		if (mOutputIdle) {
			mOutputIdle = false;
			privateSendQueuedMessage();
		}
	}
	
	/**
	 * Sends and removes the queue head until the queue is empty, then marks output idle; the
	 * shared lock makes a concurrent privateSendMessage wait.
	 */
	public synchronized void privateSendQueuedMessage() {

		while (mMessageQueue.size() > 0) {
			mSocket.sendData(mMessageQueue.get(0));
			mMessageQueue.remove(0);
		}
		mOutputIdle = true;	
	}
	
	public void listenToSocketMessage(SocketConnectionForGames inSocket, int inMessage) {
		Object data;
		int messageId_Int;

		switch (inMessage) {
			case MessageIDs.SOCKET_CONNECTED_MSG:
				
				mLastInputTime = Utils.currentSeconds();
				
				listenToMessage(MessageIDs.SOCKET_CONNECTED_MSG, this, null);
				break;
	
			case MessageIDs.SOCKET_DISCONNECTED_MSG:
				listenToMessage(MessageIDs.SOCKET_DISCONNECTED_MSG, this, null);
				break;
	
			case MessageIDs.SOCKET_HAS_SPACE_MSG:
	
				synchronized (this) {
					if (mMessageQueue.size() > 0) {
						privateSendQueuedMessage();
					}
					else {
						mOutputIdle = true;
					}
				}
				break;
	
			case MessageIDs.SOCKET_HAS_DATA_MSG:
				InputStream input;
				
				input = null;
				if (input != null) {
	
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					try {
	
						String xml = reader.readLine();
	
						while (xml != null) {
								XMLTag tag = XMLTagFactory.parse(xml);
	
								if (tag != null) {
									Integer id = tag.getAttributeInt("id");
									messageId_Int = id.intValue();
									data = tag;
									listenToMessage(messageId_Int, this, data);
								}
								
								xml = reader.readLine();	
								
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	
				break;
		}
	
	}
	
	@Override
	public void listenToSocketMessage(Socket inSocket, int inMessage) {
	}
	
	@Override
	public void listenToMessage(int inMessage, Object inSource, Object inData) {
	
		switch (inMessage) {
			case MessageIDs.APPLICATION_ACTIVATED_MSG:
			case MessageIDs.APPLICATION_DEACTIVATED_MSG:
			case MessageIDs.CONNECTION_STATE_CHANGED_MSG:
				return;
		}
	
		mLastInputTime = Utils.currentSeconds();
		
		if (mMessageListener instanceof GameWindow) {
			((GameWindow)mMessageListener).listenToMessage(inMessage, this, inData);
		}
	}
	
	/**
	 * Ends the read loop, closes the socket and reports SOCKET_DISCONNECTED_MSG, but leaves
	 * mSocket set and the timer alive; a pending heartbeat then sees mIsRunning false and does not
	 * reschedule.
	 */
	public void disconnect(){
		mListenForServer=false;
		if(mSocket!=null)
			mSocket.disconnect();
		mIsRunning = false;
		listenToMessage(MessageIDs.SOCKET_DISCONNECTED_MSG, this, null);
	}
	
	public static String getCurrentTime(){
		Calendar cal = Calendar.getInstance();
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
	    return sdf.format(cal.getTime());
	}
	
	/**
	 * These getters call mSocket directly, so they need a socket created by run() and not yet
	 * cleared by stop().
	 */
	public String getSocketId(){
		return mSocket.getSocketId();
	}
	
	public String getSocketStatus(){
		return mSocket.getSocketStatus();
	}
	
	public String getSocketIsConnected(){
		return mSocket.getSocketIsConnected();
	}
	
	public String getSocketIsOpen(){
		return mSocket.getSocketIsOpen();
	}
	
	private class ListenToServerThread extends AsyncTask<String, String, String> {
		private static final String TAG = "ListenToServerThread";
		private int mTestCounter=0;
		
	    @Override
	    protected void onCancelled() {
	 
	        mListenForServer=false;
	        
	        if(mSocket!=null)
	    		mSocket.disconnect();
	        
	    }
	 
	    @Override
	    protected String doInBackground(String... values) {
	    	
	    	String inMessage = "error";
	 
	        while(mListenForServer){
	        	inMessage = mSocket.readString();
				
				if(inMessage==null){
					// server not responding, stop listening
					mListenForServer = false;
				}
				else{
					if(!inMessage.equals("")){
						publishProgress(inMessage);
					}
				}
				
				
	        }
	        
	        return inMessage;
	    }		
	 
	    @Override
	    protected void onPostExecute(String inMessage) {
	    	if(inMessage !=null){	    		
	    		if(mTestCounter <=10){
	    			if(inMessage.equals("error")){
			    		
			    	}
			    	else{
			    		if(inMessage.equals("timeout")){
			    			
					    	mListenToServerThread = new ListenToServerThread();
							mListenToServerThread.execute("");
			    		}
						else{
							mListenToServerThread = new ListenToServerThread();
							mListenToServerThread.execute("");
						}
			    	}
	    		}
	    		
	    	
	    	}
	    	
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... inValues) {
	    	
	    	mLastInputTime = Utils.currentSeconds();
	    	String data = inValues[0];
	    	
	    	String NEW_LINE_JAVA = System.getProperty("line.separator");
			String[] msgChunks=data.split(NEW_LINE_JAVA);
			if (msgChunks.length > 0) {
				
				for(int num = 0; num < msgChunks.length; num++){
					data=msgChunks[num];
					
					// Only lines containing both "/" and ">" and no "&#" are parsed; all other
					// lines are dropped.
					if(data.contains("/") && data.contains(">")){
						
						if(!data.contains("&#")){
							
							// For message id 106, splits on spaces and URL-encodes each avatar
							// value. Example: token avatar="a/b" splits on =" into avatar and
							// a/b", loses its last character to give a/b, and is rebuilt as
							// avatar="a%2Fb".
							if(data.contains("<message id=\"106\" ")){
									String[] personsChunk;
									String personChunk;
									
									String[] personsArray;
									String personTmpData;
									
									int countChunk;
									
									//split the message by spaces and URL-encode the avatar value
									personsChunk=data.split(" ");
									data="";
									
									for(countChunk=0; countChunk< personsChunk.length; countChunk++){
										personChunk=personsChunk[countChunk];
										
										if(personChunk.contains("avatar=")){ 
											
											personsArray=personChunk.split("=\"");
											personTmpData= personsArray[1].substring(0, personsArray[1].length()-1);
											
											    
											try {
												personTmpData = URLEncoder.encode(personTmpData, "UTF-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											
											personChunk = personsArray[0] + "=\"" + personTmpData + "\"";
										}
										
										data +=personChunk + " ";
									}
								
							}
							
							if(data!=null){
								// parse may return null; only parsed tags are forwarded, with the
								// tag itself as the data.
								XMLTag tag = XMLTagFactory.parse(data);
	
								if (tag != null) {
									Integer id = tag.getAttributeInt("id");
									int messageId_Int = id.intValue();
									Object dataObj = tag;
									
									listenToMessage(messageId_Int, this, dataObj);
								}
							}
						}
						
					}
				}
			}	    	
	    	
	    	
	    }
	}
	
	// Timer class to periodically send a heartbeat
	// message to the server
	class HeartbeatTimer extends java.util.TimerTask {
		/**
		 * Cancels the Timer that fired this task and, while the engine is running, schedules a
		 * fresh one, so heartbeats are spaced about ten seconds apart.
		 */
		@Override
		public void run() {

			// Cancel the heartbeat timer
			if (mHeartbeatTimer != null) {
				mHeartbeatTimer.cancel();
				mHeartbeatTimer = null;
			}

			// If server hasnt respond after a number of heartbeats, presume
			// death and exit
			double curTicks = Utils.currentSeconds();

			// HEARTBEAT_TIMEOUT is 10*9 = 90 seconds. The mark compared here is the time of the
			// last input.
			if ( (curTicks - mLastInputTime) >= HEARTBEAT_TIMEOUT) {
				// Example: last input at 100 s and a check at 195 s gives 95 >= 90, so the engine
				// disconnects and no further heartbeat is scheduled.
				disconnect();
			}
			else {
				if (mIsRunning == true) {

					// Write and send a heartbeat message
					URL url = createRequest("heartbeat");
					privateSendMessage(url.toString());

					// Restart the timer
					mHeartbeatTimer = new Timer();
					mHeartbeatTimer.schedule(new HeartbeatTimer(), HEARTBEAT_INTERVAL_SECONDS*1000);
				}
			}
		}
	}
}
