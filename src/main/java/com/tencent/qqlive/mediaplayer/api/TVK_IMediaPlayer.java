package com.tencent.qqlive.mediaplayer.api;

import android.content.Context;

/**
 * The media player that PlayerManager drives. Positions and durations are in milliseconds, and
 * the listeners are called on the main thread.
 */
public interface TVK_IMediaPlayer
{
  interface OnVideoPreparingListener
  {
    void onVideoPreparing(TVK_IMediaPlayer mpImpl);
  }

  interface OnVideoPreparedListener
  {
    void onVideoPrepared(TVK_IMediaPlayer mpImpl);
  }

  interface OnCompletionListener
  {
    void onCompletion(TVK_IMediaPlayer mpImpl);
  }

  /**
   * model is the reporting module, what the player's error code, extra the play position when the
   * error happened, detailInfo the full code as built by PlayerStrategy.getErrorCode.
   */
  interface OnErrorListener
  {
    boolean onError(TVK_IMediaPlayer mpImpl, int model, int what, int extra, String detailInfo, Object info);
  }

  interface OnInfoListener
  {
    boolean onInfo(TVK_IMediaPlayer mpImpl, int what, Object extra);
  }

  interface OnSeekCompleteListener
  {
    void onSeekComplete(TVK_IMediaPlayer mpImpl);
  }

  /**
   * Stops any earlier play and opens url, a local path or a network address, on a new player.
   * Its start is reported through OnVideoPreparingListener, its end through OnVideoPreparedListener.
   */
  void openMediaPlayerByUrl(Context context, String url, String vid, String title, long startPositionMilsec, long skipEndMilsec);

  /**
   * Starts a prepared play, or resumes a paused one.
   */
  void start();

  void pause();

  void stop();

  void release();

  void seekTo(int positionMilsec);

  boolean isPlaying();

  int getBufferPercent();

  long getCurrentPostion();

  long getDuration();

  void setOnVideoPreparingListener(OnVideoPreparingListener listener);

  void setOnVideoPreparedListener(OnVideoPreparedListener listener);

  void setOnCompletionListener(OnCompletionListener listener);

  void setOnErrorListener(OnErrorListener listener);

  void setOnInfoListener(OnInfoListener listener);
}
