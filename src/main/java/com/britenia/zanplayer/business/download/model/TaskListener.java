/*
 * Callbacks that DownloadModel uses to report a task's progress and its errors.
 */
package com.britenia.zanplayer.business.download.model;

public abstract interface TaskListener
{
  public abstract void onTaskProgress(DownloadTask downloadTask);
  
  public abstract void onTaskError(DownloadTask downloadTask, Exception exception);
}
