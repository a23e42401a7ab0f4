package com.tencent.qqlive.mediaplayer.api;

/**
 * What PlayerStrategy.selectPlayer is told about a play. The play type is 4 for a local file and 5
 * for an external url.
 */
public class TVK_PlayerVideoInfo
{
  private int playType;
  private String vid;

  public TVK_PlayerVideoInfo(int playType, String vid)
  {
    this.playType = playType;
    this.vid = vid;
  }

  public int getPlayType()
  {
    return playType;
  }

  public String getVid()
  {
    return vid;
  }
}
