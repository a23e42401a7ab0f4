/*
 * Playback contract used by PlayerManager: call init with a Context, then play or prepare a
 * PlayerTask, then control playback and release.
 */
package com.britenia.zanplayer.business.player;

import android.content.Context;

interface PlayerControl {
    boolean isReady();
    boolean play(PlayerTask task);
    boolean prepare(PlayerTask task);
    void init(Context context);
    long getBufferedDuration();
    int getBufferPercent();
    long getCurrentPostion();
    long getDuration();
    boolean isPlaying();
    boolean seekTo(long postionMilsec);
    boolean pause();
    int release();
    boolean start();
    boolean stop();
}
