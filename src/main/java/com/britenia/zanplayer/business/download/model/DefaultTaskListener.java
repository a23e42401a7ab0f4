/*
 * A single listener, built lazily from the application context. It ignores progress, and on every
 * error report it sets the task's request id to -1.
 */
package com.britenia.zanplayer.business.download.model;

import android.content.Context;

public class DefaultTaskListener implements TaskListener
{
  private static final String TAG = "d";
  private static DefaultTaskListener sInstance = null;
  private Context appContext;
  
  private DefaultTaskListener(Context context)
  {
    appContext = context.getApplicationContext();
  }
  
  public static DefaultTaskListener getInstance(Context context)
  {
    if (sInstance == null)
    {
      // Before the first instance exists, a null context gives null instead of an instance.
      if (context == null)
        return null;
      synchronized (DefaultTaskListener.class)
      {
        if (sInstance == null) {
          sInstance = new DefaultTaskListener(context);
        }
      }
    }
    return sInstance;
  }
  
  @Override
  public void onTaskProgress(DownloadTask task) {}
  
  @Override
  public void onTaskError(final DownloadTask task, Exception excep)
  {
    task.requestId = -1;
    if (task.state != 4)
    {
    }
  }
}
