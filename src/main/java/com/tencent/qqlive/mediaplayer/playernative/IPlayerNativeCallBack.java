package com.tencent.qqlive.mediaplayer.playernative;

/**
 * Called by the native player: events by id with their data, compressed audio to decode, and
 * decoded PCM to render.
 */
public interface IPlayerNativeCallBack {
    void onEvent(int eventID, byte[] data, long param1, long param2);

    int onAudioStreamData(byte[] audioStreamData, int streamOffset, int audioStreamSize, long timestamp, int streamFlag, int context);

    void onAudioData(byte[] pcm);
}
