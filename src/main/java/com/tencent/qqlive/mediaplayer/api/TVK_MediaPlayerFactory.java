/*
 * Each call returns a new MediaPlayerManager, exposed only through the TVK_IMediaPlayer interface.
 */
package com.tencent.qqlive.mediaplayer.api;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.logic.MediaPlayerManager;

public class TVK_MediaPlayerFactory
{
  public static TVK_IMediaPlayer createMediaPlayer(Context context)
  {
    return new MediaPlayerManager(context);
  }
}
