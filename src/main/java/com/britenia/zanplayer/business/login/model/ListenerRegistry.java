/*
 * Keeps an ordered list of LoginListener objects, rejecting duplicates by equals, and passes each
 * login event to every registered listener in the order they were added. Every access locks the
 * list, so listeners can be added, removed and notified from different threads.
 */
package com.britenia.zanplayer.business.login.model;

import java.util.LinkedList;

/**
 * 管理LoginListener并向其分发事件
 */
class ListenerRegistry {
	private LinkedList<LoginListener> listeners;

	ListenerRegistry() {
		this.listeners = new LinkedList<LoginListener>();
	}

	public boolean addListener(LoginListener listener) {
		if (listener != null) {
			synchronized (this.listeners) {
				for (LoginListener l : this.listeners) {
					if (l.equals(listener)) {
						return false;
					}
				}
				this.listeners.add(listener); // 添加listener到listeners中
			}
		}
		return true;
	}

	public void fireEvent(int event) {
		dispatchEvent(event, -1, null);
	}

	/**
	 * The int is passed to onEvent as its type argument, and the extra is null.
	 */
	public void fireEventWithParam(int event, int eventExtra) {
		dispatchEvent(event, eventExtra, null);
	}

	public void dispatchEvent(int event, int eventType, Object eventExtra) {
		synchronized (listeners) {
			// Iterating a copy lets a listener add or remove listeners from inside onEvent on this
			// thread without a ConcurrentModificationException; such changes take effect from the
			// next dispatch.
			for (LoginListener listener : new LinkedList<LoginListener>(listeners)) {
				if (listener != null)
					listener.onEvent(event, eventType, eventExtra);
			}
		}
	}

	public synchronized boolean removeListener(LoginListener dst) {
		if (dst != null) {
			synchronized (listeners) {
				for (int i = 0; i < listeners.size(); i++) {
					if (listeners.get(i).equals(dst)) {
						listeners.remove(i);
						return true;
					}
				}
			}
		}
		return false;
	}
}
