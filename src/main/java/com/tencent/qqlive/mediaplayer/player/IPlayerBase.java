package com.tencent.qqlive.mediaplayer.player;

/**
 * One play on one player. Implementations post their events as messages to the Handler they are
 * created with: 0 completion, 1 seek complete, 2 prepared, codes from 1000 up errors, the others
 * info. Positions and durations are in milliseconds.
 */
public interface IPlayerBase {
    /**
     * The ordinal is sent as arg2 of error messages, so the order is kept.
     */
    enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STARTED_SEEKING,
        PAUSED_SEEKING,
        STOPPED
    }

    public void OpenPlayerByURL(String url, String[] bakUrl, int playerType, int avFormat,
            long startPostionMilsec, long skipEndMilsec, boolean isOnlyAudio) throws Exception;
    public void Start() throws Exception;
    public void Pause() throws Exception;
    public void Resume() throws Exception;
    public void Stop() throws Exception;
    public void SeekTo(int Msec, int mode) throws Exception;
    public void DealDisplaySurfaceView() throws Exception;

    public long GetCurrentPostion();
    public long GetDuration();
    public int GetPlayedTime();
    public int getBufferPercent();
    public long getPlayerBufferLen();
    public int getPlayingSliceNO();

    public boolean isPlaying();
    public boolean isPauseing();
    public boolean isSwitchingView();

    public int getViewID();
    public int getVideoWidth();
    public int getVideoHeight();
    public void setScaleParam(int offetX, int offetY, float scale);
    public void setXYaxis(int Xaxis);

    public void isForcedToShutdownHardwareAcceleration(boolean value);
    public int getPlayerDescriptionId();
    public int getLastErrNO();
    public int getPlayerErrorCode();
    public int getFirstTryDecoderMode();
    public int getLastTryDecoderMode();
    public int getStrategyReturnCode();
    public void setExtraDownloadInfo(int getvInfoTime, int getKeyTime, int statusAysc,
            int getFirstTsTime, int getM3u8Time, int bufPercent);
    public void setExtraParameters(int iParamKey, String strParamValue);

    public String[] getAudioTrackList();
    public boolean setCurrentAudioTrack(int trackId);
    public String[] getSubtitleList();
    public boolean setCurrentSubtitle(int idx);
    public boolean setExternalSubtitlePath(String filepath, String encode, int subid);
    public String getCurrentSubText();
}
