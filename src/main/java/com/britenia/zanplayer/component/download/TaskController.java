package com.britenia.zanplayer.component.download;

import com.koushikdutta.async.http.AsyncHttpRequest;

/**
 * <p>desc  下载任务控制接口.</p>
 */
public interface TaskController {

    /**
     * 获取当前队列中的任务数。
     *
     * @return 任务数（非负数)。
     */
    int getTaskCount();

    /**
     * 创建下载任务并加入到任务队列.
     *
     * @param request 请求.
     * @return 任务Id.
     */
    int createTask(AsyncHttpRequest request);

    /**
     * 加入下载任务.
     *
     * @param request  请求.
     * @param filename 下载保存的文件名
     * @return 任务Id.
     */
    int enqueueTask(AsyncHttpRequest request, String filename);

    /**
     * 从指定偏移位置加入断点续传下载任务.
     *
     * @param request  请求.
     * @param filename 下载保存的文件名
     * @param offset   起始偏移位置
     * @return 任务Id.
     */
    int enqueueTaskAt(AsyncHttpRequest request, String filename, long offset);

    /**
     * 删除正在下载或已经下载完的任务.
     * <p>
     * 注: 不保证任务完成回调的.
     *
     * @param taskId 任务Id.
     * @return 若taskId未找到则为false，否则为true.
     */
    boolean removeTask(int taskId);

    /**
     * 清除下载任务队列.
     */
    void removeAllTasks();

    /**
     * 设置下载状态监听.
     *
     * @param taskId   任务Id.
     * @param listener 状态回调监听.
     * @return 是否成功设置.
     */
    boolean setListener(int taskId, DownloadListener listener);
}
