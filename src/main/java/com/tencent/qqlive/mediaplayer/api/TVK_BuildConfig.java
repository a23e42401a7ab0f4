/*
 * Holds one static debug flag, off by default, which setDebugEnable sets and isDebugMode reads.
 */
package com.tencent.qqlive.mediaplayer.api;

public final class TVK_BuildConfig
{
  private static boolean isDebug = false;
  
  public static boolean isDebugMode()
  {
    return isDebug;
  }
  
  public static void setDebugEnable(boolean isDebugFlag)
  {
    isDebug = isDebugFlag;
  }
}
