/*
 * A one-method callback that receives a PlayerEvent and returns a boolean result.
 */
package com.britenia.zanplayer.member.player.event;

public interface EventHandler {
	public abstract boolean handle(PlayerEvent message);
}
