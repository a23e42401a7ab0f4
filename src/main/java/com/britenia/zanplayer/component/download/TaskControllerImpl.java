/*
 * Keeps download tasks in a SparseArray keyed by ids from a class-wide counter. createTask
 * registers an in-memory download, and enqueueTask or enqueueTaskAt a resumable file download, but
 * nothing is sent until setListener attaches a listener and calls startTask. Request callbacks
 * reach the listener only while the task's future is non-null and not cancelled, and the listener
 * is cleared right after onComplete. removeTask and removeAllTasks take tasks out of the map and
 * cancel their futures.
 */
package com.britenia.zanplayer.component.download;

import android.util.SparseArray;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.concurrent.ExecutionException;

/**
 * <p>desc  下载任务控制器接口实现.</p>
 */
public class TaskControllerImpl implements TaskController {
    /**
     * Shared by all instances and changed only under the class lock in allocateTaskId.
     */
    private static Integer nextTaskId = 0;

    private SparseArray<DownloadTask> tasks;

    public TaskControllerImpl() {
        tasks = new SparseArray<>();
    }

    private int allocateTaskId(DownloadTask task) {
        int taskId;

        /*
         * must guarantee id uniqueness
         */
        synchronized (TaskControllerImpl.class) {
            nextTaskId++;

            // Ids start at 1; when the increment overflows past Integer.MAX_VALUE to a negative
            // value, numbering restarts at 1, so no issued id is negative and -1 stays free as the
            // rejection value.
            if (nextTaskId < 0) {
                nextTaskId = 1;
            }

            taskId = nextTaskId.intValue();

        }

        synchronized (tasks) {
            tasks.put(taskId, task);
        }

        return taskId;
    }

    /**
     * Cancels the request and, if get then yields an AsyncHttpResponse, closes it. Clearing the
     * future afterwards makes any late callback of this task return early.
     */
    private void cancelTask(DownloadTask task) {
        if (task == null) {
            return;
        }

        if (task.future == null) {
            return;
        }

        try {
            task.future.cancel(true);
            Object resp = task.future.get();
            if (resp != null) {
                if (resp instanceof AsyncHttpResponse) {
                    AsyncHttpResponse r = (AsyncHttpResponse) resp;
                    r.close();
                }
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (ExecutionException ee) {
            ee.printStackTrace();
        }

        task.future = null;
    }

    private Future<?> startTask(final int taskId, final DownloadTask task) {

        AsyncHttpClient client;
        synchronized (this) {
            client = AsyncHttpClient.getDefaultInstance();
        }

        if (task.type == DownloadTask.TYPE_SIMPLE) {
            return client.executeByteBufferList(task.request, new AsyncHttpClient.DownloadCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList body) {
                    // A result for a removed or cancelled task is dropped here, since cancelTask
                    // clears or cancels the future.
                    if (task.future == null || task.future.isCancelled()) {
                        return;
                    }
                    byte[] data = null;
                    long length = 0;
                    // On an error or a null body the listener gets length 0 and null data;
                    // otherwise it gets the whole body as bytes.
                    if (e == null && body != null) {
                        length = body.remaining();
                        data = body.getAllByteArray();
                    }

                    if (task.listener != null) {
                        task.listener.onComplete(taskId, e, length, data);
                        // Cleared so that a later callback on this task reports nothing more.
                        task.listener = null;
                    }
                }
            });
        } else {
            // Resumable download.
            return new ResumableDownload(task.request,
                    task.offset, task.filename).start(new com.koushikdutta.async.http.callback.RequestCallback<Long>() {
                @Override
                public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
                    if (task.future == null || task.future.isCancelled()) {
                        return;
                    }
                    if (task.listener != null) {
                        task.listener.onProgress(taskId, downloaded, total);
                    }
                }

                @Override
                public void onConnect(AsyncHttpResponse response) {
                }

                @Override
                public void onCompleted(Exception e, AsyncHttpResponse response, Long result) {
                    if (task.future == null || task.future.isCancelled()) {
                        return;
                    }
                    if (task.listener != null) {
                        // Resumable tasks pass no bytes; result is the final file position,
                        // counted from the start of the file rather than from the offset.
                        task.listener.onComplete(taskId, e, result, null);
                        task.listener = null;
                    }
                }
            });
        }
    }

    @Override
    public int enqueueTask(AsyncHttpRequest request, String filename) {
        return enqueueTaskAt(request, filename, 0);
    }

    @Override
    public boolean removeTask(int taskId) {
        final DownloadTask task;
        synchronized (tasks) {
            task = tasks.get(taskId);
            if (task == null) {
                return false;
            }
            tasks.delete(taskId);
        }
        cancelTask(task);
        return true;
    }

    @Override
    public int getTaskCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    @Override
    public int createTask(AsyncHttpRequest request) {
        // A null request is rejected with -1, which allocateTaskId never issues.
        if (request == null) {
            return -1;
        }
        DownloadTask task = new DownloadTask();
        task.type = DownloadTask.TYPE_SIMPLE;
        task.request = request;

        return allocateTaskId(task);
    }

    @Override
    public void removeAllTasks() {
        synchronized (tasks) {
            int count = tasks.size();
            // Cancels each task while holding the map lock, then empties the map.
            for (int i = 0; i < count; i++) {
                cancelTask(tasks.valueAt(i));
            }
            tasks.clear();
        }
    }

    @Override
    public boolean setListener(final int taskId, DownloadListener listener) {
        // Negative ids are rejected at once, since every issued id is positive.
        if (taskId < 0 || listener == null) {
            return false;
        }

        final DownloadTask task;
        synchronized (tasks) {
            task = tasks.get(taskId);
        }
        if (task == null) {
            return false;
        }

        task.listener = listener;
        // A placeholder future is set before starting, so a callback that runs during startTask
        // finds a non-null, uncancelled future and is not dropped; startTask's return value then
        // replaces it.
        task.future = new SimpleFuture<Object>();
        task.future = startTask(taskId, task);

        // Returns false when startTask yields no future.
        return (task.future != null);
    }

    @Override
    public int enqueueTaskAt(AsyncHttpRequest request, String filename, long offset) {
        if (request == null) {
            return -1;
        }

        DownloadTask task = new DownloadTask();
        task.type = DownloadTask.TYPE_RESUMABLE;
        task.request = request;
        // enqueueTask passes an offset of 0, giving a resumable download written from the start of
        // the file.
        task.offset = offset;
        task.filename = new String(filename);

        return allocateTaskId(task);
    }
}
