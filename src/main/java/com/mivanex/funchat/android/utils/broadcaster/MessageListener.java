package com.mivanex.funchat.android.utils.broadcaster;

/**
 * Receives app messages: inMessage is an id of utils/MessageIDs, inSource the sender and inObject
 * the payload, which may be null.
 */
public interface MessageListener {
	public void listenToMessage(int inMessage, Object inSource, Object inObject);
}
