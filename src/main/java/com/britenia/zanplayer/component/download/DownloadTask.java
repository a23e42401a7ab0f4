/*
 * Holds one queued request with its mode, target file and resume offset, plus the listener and
 * future that TaskControllerImpl sets when it starts the task.
 */
package com.britenia.zanplayer.component.download;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpRequest;

/**
 * <p>desc  下载任务.</p>
 */
class DownloadTask {
    static final int TYPE_SIMPLE = 0; // 简单下载模式

    static final int TYPE_RESUMABLE = 1; // 断点续传模式
    int type = TYPE_SIMPLE;    // 任务类型

    AsyncHttpRequest request;

    long offset;

    String filename;

    DownloadListener listener;

    Future<?> future;
}
