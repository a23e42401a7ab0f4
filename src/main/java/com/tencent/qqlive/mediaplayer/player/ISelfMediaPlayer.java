/*
 * Defines the operations of a self-developed media player: playback control, decoder setup and
 * type, error and position queries, seeking, video size and scaling, buffering and slice info, and
 * audio track and subtitle selection. Events come back through the nested callback as an event ID,
 * an optional byte payload and two long parameters. The constants are implicitly public static
 * final and group init results, decoder types, error codes and strategy codes.
 */
package com.tencent.qqlive.mediaplayer.player;

public interface ISelfMediaPlayer {
	/**
	 * SoftWareDecMediaPlayer forwards engine events to this callback, passing the byte payload
	 * only for some IDs and null otherwise.
	 */
	interface ISelfMediaPlayerCallBack{
		public void onEvent(int nEventID, byte[] pDescription, long lParam1,long lParam2);
	}
	
    /**
     * Every init code is negative, which keeps it apart from non-negative results such as the 1
     * returned by the software player's initDecoder.
     */
    static int INIT_CODE_UNKNOWN = -1;
    static int INIT_CODE_CLASS_NOT_FOUND = -2;
    static int INIT_CODE_SELECT_VIEW_FAILED = -3;
    static int INIT_CODE_UNSUPPORT_FORMAT = -4;
    static int INIT_CODE_FAILED_CREATE_VIDEO = -5;
    static int INIT_CODE_FAILED_CREATE_AUDIO = -6;
    static int INIT_CODE_NOT_HD = -7;    

    /**
     * SoftWareDecMediaPlayer.getDecType returns DECODER_TYPE_SOFTWARE_DEC, and 0 stands for an
     * unknown decoder.
     */
    static int DECODER_TYPE_UNKNOWN = 0;
    static int DECODER_TYPE_SOFTWARE_DEC = 1;
    static int DECODER_TYPE_OMX_HW_DEC = 2;
    static int DECODER_TYPE_STAGEFRIGHT_HW_DEC = 3;
    static int DECODER_TYPE_MEDIACODEC_HW_DEC = 4;

    static int HA_ERROR_NULL = 0;
    static int HA_ERROR_UNKNOWN = 1;
    static int HA_ERROR_FAILED_INIT = 2;
    static int HA_ERROR_DECODER_GENERAL = 3;
    static int HA_ERROR_MEMORY = 4;
    static int HA_ERROR_ILLEGAL_STATE = 5;
    static int HA_ERROR_ILLEGAL_ARGUMENT = 6;
    static int HA_ERROR_UNSUPPORTED_OPERATION = 7;
    static int HA_ERROR_INPUT_BUFFER_TIMEOUT = 8;
    static int HA_ERROR_OUTPUT_BUFFER_TIMEOUT = 9;
    static int HA_ERROR_UNSUPPORTED_OS = 10;
    static int HA_ERROR_AUDIO_RENDERING = 11;
    
    /**
     * 0x2710 is 10000 in decimal, well beyond the 0 to 11 range of the other HA_ERROR codes.
     */
    static int HA_ERROR_STAGEFRIGHT_BASE = 0x2710;
    /**
     * The strategy codes are declared out of numeric order, and each value from 0 through 9 is
     * used exactly once.
     */
    static int HA_STRATEGY_ACCE_GET_THUMB = 6;
    static int HA_STRATEGY_AD_FORBIDDEN  = 2;
    static int HA_STRATEGY_CONFIG_CLOSE =  3;
    static int HA_STRATEGY_USER_CLOSE = 4;          //user close hw dec
    static int HA_STRATEGY_UNSUPPORTED_OS = 5;
    static int HA_STRATEGY_GENERAL = 1;
    static int HA_STRATEGY_LIVE_STREAMING = 7;
    static int HA_STRATEGY_REACH_MAX_ERR= 8;
    static int HA_STRATEGY_OS_VER_MISMATCH = 9;
    static int HA_STRATEGY_NULL = 0;
    
    static int EV_PLAYER_START_RENDER = 101;
    
    public void Start() throws Exception;
    public void Pause() throws Exception;
    public void Resume() throws Exception;
    public void Stop() throws Exception;
    
    public int initDecoder();
    public int getDecType();
    
    public int getLastErrNO();
    
    public long GetDuration();
    public long GetCurrentPostion();
    public void SeekTo(int nPos,int nMode) throws Exception;
    public boolean isPlaying();
    public boolean isPauseing() ;
    
    public int getViewID();

    public int getVideoWidth();
    public int getVideoHeight();

    public void setScaleParam(int xOffset, int yOffset, float xScale);
    public void setXYaxis(int xyaxis);
    
    public long getPlayerBufferLen();
    public int getPlayingSliceNO();
    
    //audio track switching and external subtitles
    public String[] getAudioTrackList();
    public boolean setCurrentAudioTrack(int nAudioIndex);
    
    public boolean setExternalSubtitlePath(String url, String pcSubName, int encode);
    public String[] getSubtitleList();
    public boolean setCurrentSubtitle(int nSubIndex);
    public String getCurrentSubText();
}
