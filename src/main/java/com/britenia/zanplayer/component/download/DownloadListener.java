package com.britenia.zanplayer.component.download;

/**
 * <p>desc  下载状态回调.</p>
 */
public interface DownloadListener {

    /**
     * 进度回调.
     *
     * @param taskId     任务Id.
     * @param downloaded 已下载.
     * @param total      总长度.
     */
    void onProgress(int taskId, long downloaded, long total);

    /**
     * 完成回调.
     *
     * @param taskId   任务Id.
     * @param e        异常.
     * @param length   成功时为接收字节数.
     * @param response 响应.
     */
    void onComplete(int taskId, Exception e, long length, byte[] response);
}
