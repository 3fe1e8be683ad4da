package com.mivanex.funchat.android.utils.network;

import java.net.Socket;

/**
 * Receives socket events: 2002 connected, 2003 disconnected, 2004 has space, 2005 has data.
 */
public interface SocketListener {
	void listenToSocketMessage(Socket inSocket, int inMessage);
}
