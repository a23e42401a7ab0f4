/*
 * Routes PlayerEvent objects to registered EventHandler instances, either to all of them or to one
 * handler.
 */
package com.britenia.zanplayer.member.player.event;

public interface EventDispatcher {
	boolean dispatch(PlayerEvent event);

	void register(EventHandler handler);

	void unregister(EventHandler handler);

	boolean dispatchTo(DispatcherAwareHandler dispatcherAwareHandler, PlayerEvent event);
}
