/*
 * Adds a setter through which an EventHandler is handed its EventDispatcher.
 */
package com.britenia.zanplayer.member.player.event;

public interface DispatcherAwareHandler extends EventHandler {
	void setDispatcher(EventDispatcher dispatcher);
}
