/*
 * Logs every non-null exception reported through the task listener callbacks and ignores progress,
 * through a single process-wide instance.
 */
package com.britenia.zanplayer.business.download.model;

import android.content.Context;

import com.britenia.zanplayer.utils.log.LogUtils;

public class DownloadErrorListener implements TaskListener {
    private static DownloadErrorListener instance;
    private Context appContext;


    /**
     * Returns an existing instance without locking. Otherwise it needs a non-null context,
     * returning null without one, and checks again inside a class lock before creating the
     * instance.
     */
    public static DownloadErrorListener getInstance(Context context) {
        if (instance != null)
            return instance;
        if (context == null)
            return null;
        synchronized (DownloadErrorListener.class) {
            if (instance != null)
                return instance;
            instance = new DownloadErrorListener(context);
        }
        return instance;
    }

    private DownloadErrorListener(Context context) {
        // Keeps the application context rather than the context passed in.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void onTaskProgress(DownloadTask task) {
    }

    @Override
    public void onTaskError(DownloadTask target_task, Exception e) {
        if (e == null)
            return;
        LogUtils.error(e);
    }
}
