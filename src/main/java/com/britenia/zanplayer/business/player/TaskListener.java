/*
 * Callback receiving a PlayerEvent for a PlayerTask, with buffer time and duration.
 */
package com.britenia.zanplayer.business.player;

import com.britenia.zanplayer.member.player.event.PlayerEvent;

public interface TaskListener {
    void onTaskEvent(PlayerTask task, PlayerEvent event, long bufferTime, long duration);
}
