/*
 * Callback for batch thumbnail loads, reporting a result code from the constants below and a
 * completion percentage.
 */
package com.britenia.zanplayer.component.imagecache;

/**
 * 加载回调监听器
 */
public interface ProgressListener 
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_EMPTY = -1;
	public static final int RESULT_ERROR = -2;
	public static final int RESULT_CANCELLED = -3;
	
	public void onProgress(int resultCode, int percent);
}
