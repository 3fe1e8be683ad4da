package com.mivanex.funchat.android.utils.network;

import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.broadcaster.MessageListener;

/**
 * SocketConnection for the game engines, whose listener is a MessageListener but no
 * PresenceEngine.
 */
public class SocketConnectionForGames extends SocketConnection {

    private SocketListener mListener;

    public SocketConnectionForGames(String inURL, int inPort, SocketListener inListener) {
        super(inURL, inPort, inListener);
        mListener = inListener;
    }

    /**
     * Tells the listener with 2003 once per connection, as SocketConnection does.
     */
    @Override
    public void disconnect() {
        boolean wasConnected = mConnected;
        mConnected = false;
        super.disconnect();
        if (wasConnected) {
            ((MessageListener) mListener).listenToMessage(MessageIDs.SOCKET_DISCONNECTED_MSG, this, null);
        }
    }

    /**
     * Returns null once the connection is dead, which ends the game engines' read loop.
     */
    @Override
    public String readString() {
        String result = super.readString();
        return mConnected ? result : null;
    }
}
