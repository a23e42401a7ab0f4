/*
 * Shared integer constants for av format codes and the FFmpeg rotation metadata key.
 */
package com.tencent.qqlive.mediaplayer.logic;

public class PlayerCommonEnum
{
    public static final int PLAYER_AV_FORMAT_UNKNOW         = 0;

    public static final int PLAYER_AV_FORMAT_VOD_WHOLE_MP4  = 6;

    public static final int FFMPEG_METADATA_KEY_ROTATION     = 1;
}
