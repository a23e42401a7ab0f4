// Stand-in for the native (JNI) player library, which no machine here has: it reports itself unavailable, so the system player is used.
package com.tencent.qqlive.mediaplayer.playernative;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.screenshot.IPlayerImageCapture;

/**
 * GetPlayerInstance always returns null, the answer of a device whose native library does not
 * load, so no instance exists and the instance members are never reached. They answer as a failed
 * native call would: a negative code, zero, false or null, and no callback is ever made.
 */
public class PlayerNative {

    private static final int ERROR = -1;

    private PlayerNative() {
    }

    public static PlayerNative GetPlayerInstance(Context context) {
        return null;
    }

    public static boolean isCanTryHwDec() {
        return false;
    }

    public int InitPlayer(IPlayerNativeCallBack callback, int avFormat, boolean isOnlyAudio) {
        return ERROR;
    }

    public int unInitPlayer(int playerID) {
        return ERROR;
    }

    public void updateCallBack(int playerID, IPlayerNativeCallBack callback) {
    }

    public int setDataSource(int playerID, String url, String[] backupUrl, int playerType) {
        return ERROR;
    }

    public int setStartAndEndPosition(int playerID, long startMilsec, long endMilsec) {
        return ERROR;
    }

    public int setBufferSize(int playerID, int size) {
        return ERROR;
    }

    public int setTcpTimeoutAndRetry(int playerID, int timeout, int retry) {
        return ERROR;
    }

    public int setExtraParameters(int playerID, int key, int value, long extra) {
        return ERROR;
    }

    public int setExtraDownloadInfo(int playerID, int getmKeyValTime, int getKeyTime, int asyInfoTime,
            int getFirstTsTime, int getm3u8Time, int comm) {
        return ERROR;
    }

    public int prepareAsync(int playerID) {
        return ERROR;
    }

    public int start(int playerID) {
        return ERROR;
    }

    public int pause(int playerID) {
        return ERROR;
    }

    public int resume(int playerID) {
        return ERROR;
    }

    public int seekTo(int playerID, int position, int mode) {
        return ERROR;
    }

    public int stop(int playerID) {
        return ERROR;
    }

    public long getCurrentPosition(int playerID) {
        return 0L;
    }

    public long getDuration(int playerID) {
        return 0L;
    }

    public long getPlayerBufferLen(int playerID) {
        return 0L;
    }

    public int getPlayingSliceNO(int playerID) {
        return 0;
    }

    public int getLastErrNO(int playerID) {
        return 0;
    }

    public int getIntParam(int playerID, int key) {
        return 0;
    }

    public long getLongParam(int playerID, int key) {
        return 0L;
    }

    public byte[] getUserData(int playerID, int type) {
        return null;
    }

    public int getAudioSampleRate(int playerID) {
        return 0;
    }

    public int onAudioFrameOutput(int playerID, long presentationTimeUs, int context) {
        return ERROR;
    }

    public String[] getAudioTrackList(int playerID) {
        return null;
    }

    public boolean setCurrentAudioTrack(int playerID, int index) {
        return false;
    }

    public String[] getSubtitleList(int playerID) {
        return null;
    }

    public boolean setCurrentSubtitle(int playerID, int index) {
        return false;
    }

    public boolean setExternalSubtitlePath(int playerID, String path, String encodeType, int subtitleID) {
        return false;
    }

    public int InitImageCapture(IPlayerImageCapture.CaptureMediaImageListener listener, String url, int avFormat) {
        return ERROR;
    }

    public int captureImage(int captureID, long position, int width, int height, String path, int searchRange) {
        return ERROR;
    }

    public int stopCaptureImageByID(int captureID) {
        return ERROR;
    }

    public long openFFmpegMetadataRetriever(String url) {
        return 0L;
    }

    public String extractFFmpegMetadata(long retriever, int key) {
        return null;
    }

    public void closeFFmpegMetadataRetriever(long retriever) {
    }
}
