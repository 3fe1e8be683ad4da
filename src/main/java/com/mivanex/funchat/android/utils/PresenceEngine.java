/*
 * Keeps one socket connection to the chat server for a room. It sends login, room, heartbeat,
 * chat, challenge and game requests, and passes each line the server sends to the window given to
 * the constructor. start() runs run() on a new thread, which opens the socket, queues the login
 * and room requests, arms the heartbeat and starts the first read. Each read is a single
 * AsyncTask, and when it finishes, ListenTimer starts the next one 500 ms later for as long as
 * mListenForServer stays true. Outgoing lines pass through a synchronized FIFO queue.
 * mLastInputTime is shared by the readers, the listener callbacks and the heartbeat, which
 * disconnects after 90 seconds with no input.
 */
package com.mivanex.funchat.android.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.ChatWindow;
import com.mivanex.funchat.android.ChatWindowP2W;
import com.mivanex.funchat.android.GameWindow;
import com.mivanex.funchat.android.P2W;
import com.mivanex.funchat.android.people.Subscriber;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;
import com.mivanex.funchat.android.utils.network.SocketConnection;
import com.mivanex.funchat.android.utils.network.SocketListener;
import com.mivanex.funchat.android.utils.network.URL;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.utils.xml.XMLTagFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PresenceEngine implements MessageListener,  SocketListener, Runnable {
	private static final String TAG = "PresenceEngine";

    public static final String DATE_FORMAT_NOW = "HH:mm:ss";
	
	private java.util.Timer mHeartbeatTimer;
	public static final int HEARTBEAT_INTERVAL_SECONDS 	= 10;
	/**
	 * Evaluates to 90 seconds, and HeartbeatTimer compares it against Utils.currentSeconds() minus
	 * mLastInputTime.
	 */
	private static final double HEARTBEAT_TIMEOUT 			= HEARTBEAT_INTERVAL_SECONDS * 9; // 9*10 seconds.
	/**
	 * Refreshed on connect, on every forwarded message and on every published read, and it is the
	 * only value the heartbeat timeout looks at.
	 */
	private double mLastInputTime;
	private double mLastOutputTime;
	/**
	 * True while no flush is running, and privateSendMessage only starts a flush when it is true;
	 * otherwise lines wait in the queue until SOCKET_HAS_SPACE_MSG.
	 */
	private boolean mOutputIdle;
	
	private boolean mIsRunning = false;
	private String mRoomID;
	private SocketConnection mSocket;
	
	/**
	 * Each entry already ends in CRLF and is sent head first, so requests reach the socket in the
	 * order they were queued.
	 */
	private ArrayList<String>			mMessageQueue;
	// windows
	private Object						mMessageListener;
	private Thread mThread;

    private java.util.Timer mListenTimer;
    private ListenToServerThread mListenToServerThread;
    /**
     * Read by onPostExecute to decide whether another read is scheduled; stop, forceStop,
     * disconnect and onCancelled all clear it.
     */
    private boolean mListenForServer;
    /**
     * Callbacks reach the window only if it is a ChatWindow, ChatWindowP2W or GameWindow, so any
     * other object receives nothing.
     */
    public PresenceEngine(String roomID, Object messageListenerWindow) {
		mRoomID = roomID;
		mMessageQueue = new ArrayList<String>(10);
		mMessageListener = messageListenerWindow;
	}
	
	/**
	 * Empty; all setup happens in run().
	 */
	public void init() {
	}
    public void start() {
        // the thread is the actual class,
        // so it can call 'this.run'
        mThread = new Thread(this);
        mThread.start();
    }
	/**
	 * Nothing connects until this runs; setup happens once, and the heartbeat timer and read tasks
	 * keep the connection alive after this method returns.
	 */
	@Override
	public void run() {
		try {
			// Host and port come from the socket-url and socket-port string lookups, and this
			// engine registers as the socket's listener.
			mSocket = new  SocketConnection(Utils.getString("socket-url"), Utils.getInteger("socket-port"), (SocketListener)this);
			// A failed connect leaves mSocket null, so the else branch calls disconnect(), which
			// tells the window SOCKET_DISCONNECTED_MSG.
			if (mSocket.createSocket() == false) {
				mSocket = null;
			}
			
			// if we have a socket, continue processing, else fail 
			if (mSocket != null) {
				// The listener is notified on the UI thread, as its handler sets up views, and before
				// any reply reaches it; mIsRunning is set before any request is queued.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listenToMessage(MessageIDs.SOCKET_CONNECTED_MSG, PresenceEngine.this, null);
					}
				});
				
				mIsRunning = true;
				mOutputIdle = true;
				// Drops anything queued before the connection existed, so login is the first line
				// sent.
				mMessageQueue.clear();
				
				Subscriber user = ApplicationClass.mSubscriber;
				
				// Login carries the subscriber's id, name, default avatar URL and app id, and it
				// is queued before the room request, so the server sees it first.
				URL url = createRequest("login");
				url.addString("sid", user.mUserID);
				url.addString("name", user.mUserName);
				url.addString("avatar", user.getDefaultAvatar().mImageURL);
				url.addString("aid", Utils.getString("app-id"));
				privateSendMessage(url.toString());
				
				url = createRequest("room");
				privateSendMessage(url.toString());
				
				// Starts the 90 second timeout from connect time rather than from construction.
				mLastInputTime = Utils.currentSeconds();
				mHeartbeatTimer = new java.util.Timer();
    			// This is a one-shot schedule; HeartbeatTimer creates the next timer each time it
    			// fires.
    			mHeartbeatTimer.schedule(new HeartbeatTimer(), HEARTBEAT_INTERVAL_SECONDS * 1000);

                mListenForServer = true;
                mListenToServerThread = new  ListenToServerThread();
                // Only one read is issued here; later reads are chained from onPostExecute through
                // ListenTimer.
                mListenToServerThread.execute("");
			}
			else
				disconnect();
		}
		
		catch (Exception e) {
			// A failure only clears mIsRunning, so the window is not sent a disconnect message on
			// this path.
			e.printStackTrace();
			mIsRunning = false;
		}
	}
	
	/**
	 * Clears only the two flags, so the socket, timers and thread stay in place; it always returns
	 * false.
	 */
	public boolean forceStop() {
		mIsRunning = false;
        mListenForServer = false;
		return mIsRunning;
	}

	/**
	 * The flags are cleared first, so a heartbeat that fires later does not reschedule and a
	 * finished read does not schedule another.
	 */
	public void stop() {
		mIsRunning = false;
        mListenForServer = false;
		if (mHeartbeatTimer != null) {
			mHeartbeatTimer.cancel();
			mHeartbeatTimer = null;
		}
		
		if (mSocket != null) {
			mSocket.disconnect();
			mSocket = null;
		}

        if (mListenToServerThread != null) {
            // mSocket is already null at this point, so onCancelled finds no socket to disconnect.
            mListenToServerThread.cancel(true);
            mListenToServerThread = null;
        }
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}
	
	/**
	 * Every request built here starts with the message name and the room id.
	 */
	private URL createRequest(String inMessage) {
		URL url = new URL();
		url.addString("message", inMessage);
		url.addString("room", mRoomID);
		return url;
	}
	
	/**
	 * Queues a challenge to the given user for the given game and tier.
	 */
	public void sendChallengeToUserMsg(String inUserID, String inGameID, String inTierID) {
		URL url = createRequest("challenge");
		url.addString("user", inUserID);
		url.addString("gameid", inGameID);
		url.addString("tierid", inTierID);
		privateSendMessage(url.toString());
	}

    /**
     * Sends the local user's answer to a challenge as a boolean.
     */
    public void sendChallengeAcceptedMsg(boolean inAccepted) {
        URL url = createRequest("challengereply");
        url.addBoolean("accepted", inAccepted);
        privateSendMessage(url.toString());
    }
	
	public void sendChatMsg(String inText, String inBubbleID, String inImage, String inImageHD) {
		URL url = createRequest("message");
		url.addString("room", mRoomID);
		url.addString("text", inText);
		url.addString("bubble", inBubbleID);
		url.addString("image", inImage);
		url.addString("imagehd", inImageHD);
		privateSendMessage(url.toString());
	}

	/**
	 * The string is queued as given, without the message and room fields that createRequest adds.
	 */
	public void sendGameMsg(String inMessage) {
		privateSendMessage(inMessage);
	}
	
	/**
	 * Synchronized together with privateSendQueuedMessage, so a flush and an append never
	 * interleave. A line appended during a busy period waits for the next flush.
	 */
	public synchronized void privateSendMessage(String inMessage) {
		String s = inMessage + "\r\n";
		mMessageQueue.add(s);

		if (mOutputIdle == true) {
			mOutputIdle = false;
			privateSendQueuedMessage(); 
		}
	}

	/**
	 * Needs mSocket to be set. It sends and removes index 0 until the queue is empty, then marks
	 * output idle again.
	 */
	public synchronized void privateSendQueuedMessage() {
		while (mMessageQueue.size() > 0) {
			mSocket.sendData(mMessageQueue.get(0));
			mMessageQueue.remove(0);
		}
		mLastOutputTime = Utils.currentSeconds();
		mOutputIdle = true; 
	}
	
	/**
	 * Callback from SocketConnection with a socket state code.
	 */
	@SuppressWarnings("null")
	public void listenToSocketMessage(SocketConnection inSocket, int inMessage) {
		switch (inMessage) {
			case MessageIDs.SOCKET_CONNECTED_MSG:
				// A connect notice counts as input, so the heartbeat timeout restarts.
				mLastInputTime = Utils.currentSeconds();
				listenToMessage(MessageIDs.SOCKET_CONNECTED_MSG, this, null);
				break;

			case MessageIDs.SOCKET_DISCONNECTED_MSG:
				listenToMessage(MessageIDs.SOCKET_DISCONNECTED_MSG, this, null);
				break;
			 
			// A queued backlog is flushed here; with nothing queued, output is simply marked idle
			// again.
			case MessageIDs.SOCKET_HAS_SPACE_MSG: {
				// flush any messages queued while output was busy
				if (mMessageQueue.size() > 0) { 
					privateSendQueuedMessage();
				}
				else{
					mOutputIdle = true;
				}
			} break;
			
			case MessageIDs.SOCKET_HAS_DATA_MSG: {
				InputStream inputStream = null; // It is not being instantiated 
				if (inputStream != null) {
					BufferedReader inputReader =  new BufferedReader(new InputStreamReader(inputStream));
					try {
						String data;
			        	while ((data = inputReader.readLine()) != null) {
			        		XMLTag xml = XMLTagFactory.parse(data);
			        		if (xml != null) {
			        			int message = xml.getAttributeInt("id");
			        			listenToMessage(message, this, xml);
							}
			        	}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} break;
		}  
	}
	  
	// inMessage = the message constant sent from source to alert the listener
	public void listenToMessage(int inMessage, Object inSource, Object inObject, String UserText) {
		// Used for parsed server lines and carries the decoded text separately. Each call
		// refreshes mLastInputTime before dispatching on the window's type.
		mLastInputTime = Utils.currentSeconds();
		
		if (mMessageListener instanceof ChatWindow) { 
			ChatWindow win = (ChatWindow)mMessageListener;	win.listenToMessage(inMessage, this, inObject, UserText);
		}
		if (mMessageListener instanceof ChatWindowP2W) {
			ChatWindowP2W win = (ChatWindowP2W)mMessageListener;	win.listenToMessage(inMessage, this, inObject, UserText);
		}
		else if (mMessageListener instanceof GameWindow) {
			// GameWindow gets the three-argument call, so it never receives the cut-out text.
			GameWindow win = (GameWindow)mMessageListener;	win.listenToMessage(inMessage, this, inObject);
		}
	}

	/**
	 * Overload for raw sockets, which this engine ignores.
	 */
	@Override
	public void listenToSocketMessage(Socket inSocket, int inMessage) {
	}
	
	/**
	 * Application activation and connection-state messages are dropped without refreshing the
	 * input time. Every other id refreshes it and is forwarded to the window by type.
	 */
	@Override
	public void listenToMessage(int inMessage, Object inSource, Object inObject) {
		switch (inMessage) {
			case MessageIDs.APPLICATION_ACTIVATED_MSG:
			case MessageIDs.APPLICATION_DEACTIVATED_MSG:
			case MessageIDs.CONNECTION_STATE_CHANGED_MSG: 
				// ignored
				break;

			default: {
		 		
		 		mLastInputTime = Utils.currentSeconds();

		 		if (mMessageListener instanceof ChatWindow) {
		 			ChatWindow win = (ChatWindow)mMessageListener;	win.listenToMessage(inMessage, this, inObject);
		 		}
		 		else if (mMessageListener instanceof ChatWindowP2W) {
		 			ChatWindowP2W win = (ChatWindowP2W)mMessageListener;	win.listenToMessage(inMessage, this, inObject);
		 		}

		 		else if (mMessageListener instanceof GameWindow) {
		    		GameWindow win = (GameWindow)mMessageListener;	win.listenToMessage(inMessage, this, inObject);
		 		}
	 		} break;
		}
	}
	
	/*
	 Disconnects when no input arrived within HEARTBEAT_TIMEOUT, otherwise sends a heartbeat
	 and reschedules itself
	 */
	class HeartbeatTimer extends java.util.TimerTask {
	    /**
	     * Each tick cancels and discards its own Timer, and a fresh Timer is created only when the
	     * next tick is scheduled.
	     */
	    public void run() {
	    	if (mHeartbeatTimer != null) {
	    		mHeartbeatTimer.cancel(); 
	    		mHeartbeatTimer = null;
	    	}
	    	
	    	double time = Utils.currentSeconds();
	    	
	    	// HEARTBEAT_TIMEOUT is 90 s, checked every 10 s, measured from the last input.
	    	if (time - mLastInputTime >= HEARTBEAT_TIMEOUT)
	    	{
	    		// No input for 90 seconds or more ends the session and notifies the window.
	    		disconnect();
	    	}
	    	else {	

	    		
	    		// Once mIsRunning is false, no heartbeat is sent and the chain of timers ends.
	    		if (mIsRunning) {
                    URL url = createRequest("heartbeat");
                    privateSendMessage(url.toString());

	    			mHeartbeatTimer = new java.util.Timer();
	    			mHeartbeatTimer.schedule(new HeartbeatTimer(), HEARTBEAT_INTERVAL_SECONDS * 1000);
	    		}
	    	}
	    }
	}
	
	//Disconnects the PresenceEngine and notifies the listener
	public void disconnect() {
        // Unlike stop(), this keeps the mSocket reference and does not cancel the heartbeat timer
        // or the read task.
        mListenForServer = false;
		if (mSocket != null)
			mSocket.disconnect();
		
		mIsRunning = false;
		// Passes through the three-argument listenToMessage, so the window gets
		// SOCKET_DISCONNECTED_MSG.
		listenToMessage(MessageIDs.SOCKET_DISCONNECTED_MSG, this, null);
	}
	
	//HH:mm:ss - Returns the current time as hours, minutes and seconds
	 public static String getCurrentTime(){
			// Formats with the default time zone and locale; for 2:05:09 PM it returns "14:05:09".
			Calendar cal = Calendar.getInstance();
		    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		    return sdf.format(cal.getTime());
	 } 

	/**
	 * These four getters delegate to the socket, so they are only usable while mSocket is set; a
	 * failed connect and stop() both clear it.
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

	/**
	 * Fires once on a java.util.Timer thread, cancels its own timer and starts the next single
	 * read task.
	 */
	class ListenTimer extends java.util.TimerTask {
		public void run() {
			if (mListenTimer != null) {
				mListenTimer.cancel();
				mListenTimer = null;
			}
			mListenToServerThread = new  ListenToServerThread();
			mListenToServerThread.execute("");
		}
	}

    /**
     * Each instance does exactly one readString() call. Parsing and dispatch happen in
     * onProgressUpdate, and the next read is chained from onPostExecute.
     */
    private class  ListenToServerThread extends AsyncTask<String, String, String> {

        private final static String TAG = "ListenToServerThread";
        private String mSocketMessage;
		/**
		 * Marks the attribute that follows text in a server line; " bubble=" by default and "
		 * image=" for the static server.
		 */
		private String MESSAGE_PARSE_TOKEN = " bubble=";

        @Override
        protected void onCancelled() {
            // Cancelling ends the read chain and disconnects any socket still held.
            mListenForServer = false;
            if (mSocket != null) {
                mSocket.disconnect();
            }
        }

        @Override
        protected String doInBackground(String... dummy) {

			if (P2W.usingStaticServer()) {
				MESSAGE_PARSE_TOKEN = " image=";
			}

			// With no socket, the result stays "error", so onPostExecute schedules no further
			// read.
			mSocketMessage = "error";
            if (mSocket != null) {
				// Runs on the background thread, and the returned status also decides in
				// onPostExecute whether reading continues.
				mSocketMessage = mSocket.readString();
                // Only non-empty strings other than "error" are published for parsing.
                if (mSocketMessage != null && !mSocketMessage.equals("") && !mSocketMessage.equals("error")) {
                    publishProgress(mSocketMessage);
                }
            }
            return mSocketMessage;
        }

        @Override
        protected void onProgressUpdate(String... messageFromServer) {
            // Any received data counts as input for the heartbeat timeout.
            mLastInputTime = Utils.currentSeconds();
            String inData = messageFromServer[0];
            String NEW_LINE_JAVA = System.getProperty("line.separator");
            // One read may hold several lines, and each one is handled separately.
            String msgChunks[] = inData.split(NEW_LINE_JAVA);

            if (msgChunks.length > 0) {
                for (int num = 0; num < msgChunks.length; num++) {

                    inData = msgChunks[num];
                    // Only lines containing both '/' and '>' are treated as tags; anything else is
                    // skipped.
                    if (inData.contains("/") && inData.contains(">") && inData != null) {

                        String newInData = "";
                        String text = "";
						boolean messageFromAdmin = false;
						int adminMsgId = MessageIDs.SERVERMSG_USER_ENTERED_ROOM_MSG;

                        // An id 106 line without the parse token is rewritten to the
                        // user-entered-room id and flagged as admin, which skips text extraction,
                        // so its text stays "".
                        if (inData.contains("id=\"106\"") && !inData.contains(MESSAGE_PARSE_TOKEN) ) {
                            inData = inData.replace("id=\"106\"", "id=\"" + adminMsgId + "\"");
                            messageFromAdmin = true;
                        }

                        // Cuts the text attribute out of the line so it can be passed separately.
                        // For example, `<m id="5" text="a&amp;b" bubble="2"/>` gives the XML `<m
                        // id="5"  bubble="2"/>` and the text "a&b". This relies on text appearing
                        // right before the parse token.
                        String chunks[] = inData.split("text=\"");
                        // Empty when the line has no text attribute, and then the line is parsed
                        // unchanged.
                        String moreChunks[] = chunks.length >= 2 ? chunks[1].split(MESSAGE_PARSE_TOKEN) : new String[0];
                        // Text is cut out only when the token follows it, the value is not empty
                        // and the line is not an admin line.
                        if (moreChunks.length >= 2 && moreChunks[0].length() > 0 && !messageFromAdmin) {
                            newInData = chunks[0];

                            newInData += MESSAGE_PARSE_TOKEN + moreChunks[1];
                            // Drops the closing quote, so `a&amp;b"` becomes `a&amp;b`.
                            text = moreChunks[0].substring(0, moreChunks[0].length() - 1);

                            // Decodes the five XML named entities before numeric references are
                            // handled.
                            text = text.replace("&amp;", "&");
                            text = text.replace("&apos;", "'");
                            text = text.replace("&gt;", ">");
                            text = text.replace("&lt;", "<");
                            text = text.replace("&quot;", "\"");

                            // Leading and trailing spaces are removed, and a value that is only
                            // spaces skips decoding and stays as the raw text.
                            String source = text.trim();

                            String dest = "";

                            // decode numeric character references (&#NNN;)
                            if (source.length() > 0) {
                                String temp = "";
                                String tempDecimal = "";
                                boolean lookingForPound = false;
                                boolean lookingForDecimal = false;
                                boolean lookingForSemiColon = false;

                                // Turns numeric references into characters, so "&#65;" becomes
                                // "A". The first non-digit after the digits ends the number and is
                                // consumed. A '&' that is not followed by '#' is kept in dest.
                                for (int i = 0; i < source.length(); i++) {

                                    String thisChar = source.substring(i, i + 1);

                                    boolean thisIsADecimal = false;
                                    try {
                                        // A one-character string parses only if it is a digit,
                                        // which marks it as part of a reference number.
                                        Integer.parseInt(thisChar);
                                        thisIsADecimal = true;
                                    } catch (NumberFormatException nfe) {
                                        //Do nothing
                                    }

                                    if (thisChar.equals("&") && !lookingForPound) {
                                        lookingForPound = true;
                                        lookingForSemiColon = false;
                                        temp += thisChar;
                                    } else if (lookingForPound && thisChar.equals("#")) {
                                        lookingForPound = false;
                                        lookingForDecimal = true;
                                    } else if (lookingForDecimal && thisIsADecimal) {
                                        tempDecimal += thisChar;
                                    } else if (lookingForDecimal && !thisIsADecimal) {
                                        lookingForDecimal = false;
                                        // A terminator other than ';' sets lookingForSemiColon, so
                                        // a ';' right after it is also dropped; for example,
                                        // "&#65x;b" gives "Ab".
                                        lookingForSemiColon = !thisChar.equals(";");
                                        if (tempDecimal.length() > 0) {
                                            try {
                                                // For example, "9731" becomes the single character
                                                // with that code point. A value that is out of
                                                // range, or too long for an int, throws an
                                                // IllegalArgumentException and is kept as "&#" plus
                                                // its digits.
                                                dest += new String(Character.toChars(Integer.parseInt(tempDecimal)));
                                            } catch (IllegalArgumentException e) {
                                                dest += "&#" + tempDecimal;
                                            }
                                        }
                                        tempDecimal = "";
                                    } else if (lookingForSemiColon && thisChar.equals(";")) {
                                        //Do nothing
                                        lookingForSemiColon = false;
                                    } else {
                                        // Restores an '&' that was not followed by '#', so "a&b"
                                        // stays "a&b".
                                        if (lookingForPound) {
                                            dest += "&";
                                        }
                                        lookingForSemiColon = false;
                                        dest += thisChar;
                                        lookingForPound = false;
                                        lookingForDecimal = false;
                                        tempDecimal = "";
                                    }

                                }

                                // Restores an '&' at the very end of the text.
                                if (lookingForPound) {
                                    dest += "&";
                                }

                                text = dest;
                            }

                        }

						// The rewritten line is used only when text was cut out; otherwise the
						// original line is parsed.
						if (!newInData.equals("")) {
							inData = newInData;
						}
						XMLTag xml = XMLTagFactory.parse(inData);
						if (xml != null)
                        {
                            int message = xml.getAttributeInt("id");
                            // Sends the parsed tag with its id and the decoded text, which is ""
                            // when nothing was cut out.
                            listenToMessage(message, this, xml, text);
                        }

                    }
                }
            }
        }

        /**
         * While listening, any status other than null or "error" starts the next single read 500 ms
         * later. A null or "error" status, or a cleared listen flag, ends the listen chain.
         */
        protected void onPostExecute(String status) {
            // Both branches schedule the same 500 ms ListenTimer, so "timeout" and data statuses
            // continue the chain the same way.
            if(mListenForServer && status != null && !status.equals("error")){
                if(status.equals("timeout")){
                    mListenTimer = new java.util.Timer();
                    mListenTimer.schedule(new ListenTimer(), 500);
                }else{
                    mListenTimer = new java.util.Timer();
                    mListenTimer.schedule(new ListenTimer(), 500);
                }
            }
        }

    }
}
