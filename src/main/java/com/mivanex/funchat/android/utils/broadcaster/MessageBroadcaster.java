package com.mivanex.funchat.android.utils.broadcaster;

import java.util.ArrayList;

/**
 * Passes each message on to all registered listeners.
 */
public class MessageBroadcaster {
	private ArrayList<MessageListener> mListeners;

	public MessageBroadcaster(int inCapacity) {
		mListeners = new ArrayList<MessageListener>(inCapacity);
	}

	public synchronized void addListener(MessageListener inListener) {
		mListeners.add(inListener);
	}

	public synchronized void removeListener(MessageListener inListener) {
		mListeners.remove(inListener);
	}

	public synchronized void removeAllListeners() {
		mListeners.clear();
	}

	public synchronized int numListeners() {
		return mListeners.size();
	}

	/**
	 * Works on a copy of the list, so listeners may add or remove listeners while notified.
	 */
	public void notifyListeners(int inMessage, Object inSource, Object inObject) {
		ArrayList<MessageListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<MessageListener>(mListeners);
		}
		for (MessageListener listener : listeners) {
			listener.listenToMessage(inMessage, inSource, inObject);
		}
	}
}
