/*
 * Callback receiving a player event id, its buffered position and duration.
 */
package com.britenia.zanplayer.business.player;

public interface PlayerStateListener {
    void onPlayerEvent(int eventId, int what, long bufferedPos, long duration);
}
