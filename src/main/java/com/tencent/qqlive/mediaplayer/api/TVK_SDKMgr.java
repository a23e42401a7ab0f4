package com.tencent.qqlive.mediaplayer.api;

public class TVK_SDKMgr
{
  /**
   * Receives the player's log lines, one method per level; LogUtil.setOnLogLisener installs it.
   */
  public interface OnLogListener
  {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
  }
}
