/*
 * Runs the download queue as an Android service: a bound client gets a DownloadBinder, whose calls
 * all pass to one TaskControllerImpl created in onCreate. onStartCommand records the latest start
 * id and marks the service running. The binder stops the service with that id once the queue is
 * cleared or its last task is removed. onDestroy cancels remaining tasks and drops the controller
 * and binder.
 */
package com.britenia.zanplayer.component.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.utils.log.LogUtils;

/**
 * <p>desc  下载服务.</p>
 */
public class DownloadService extends Service {
    /**
     * Intent extra that selects which binder onBind returns; it is read with -1 as the default, so
     * an intent without it gets no binder.
     */
    public static final String EXTRA_BINDER_TYPE = "extra_binder_type";


    /**
     * 下载绑定标记
     */
    public static final int BINDER_TYPE_DOWNLOAD = 0;


    /**
     * 控制绑定标记
     */
    public static final int BINDER_TYPE_CONTROL = 1;


    /**
     * Static so callers can check whether the service was started without binding to it; set true
     * in onStartCommand and false in onDestroy.
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean running) {
        DownloadService.running = running;
    }

    private TaskController taskController;
    private DownloadBinder binder;

    /**
     * Each method forwards to the service's taskController; the two removal methods also stop the
     * service when the queue ends up empty.
     */
    public class DownloadBinder extends Binder implements TaskController {
        @Override
        public boolean setListener(int taskId, DownloadListener listener) {
            return taskController.setListener(taskId, listener);
        }

        @Override
        public int createTask(AsyncHttpRequest request) {
            return taskController.createTask(request);
        }

        @Override
        public void removeAllTasks() {
            taskController.removeAllTasks();
            // stopSelf with the recorded start id only stops the service if no later start request
            // has arrived, as Android defines for this call.
            DownloadService.this.stopSelf(lastStartId);
            LogUtils.debug("", "Service-->removeAllTask.stopSelf");
        }

        @Override
        public int enqueueTaskAt(AsyncHttpRequest request, String filename, long offset) {
            return taskController.enqueueTaskAt(request, filename, offset);
        }

        @Override
        public int getTaskCount() {
            return taskController.getTaskCount();
        }

        @Override
        public int enqueueTask(AsyncHttpRequest request, String filename) {
            return taskController.enqueueTask(request, filename);
        }

        @Override
        public boolean removeTask(int taskId) {
            boolean result = taskController.removeTask(taskId);
            // The count is read after removal, so removing the last task, with the count going
            // from 1 to 0, stops the service.
            final int count = taskController.getTaskCount();
            if (count == 0) {
                DownloadService.this.stopSelf(lastStartId);
                LogUtils.debug("", "Service-->removeTask.stopSelf");
            }
            return result;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug("", "Service-->onBind");

        if (intent == null) {
            return null;
        }
        // Only BINDER_TYPE_DOWNLOAD yields a binder; BINDER_TYPE_CONTROL, a missing extra or any
        // other value gets null. A new DownloadBinder is made on each matching bind, but all of
        // them share one controller.
        int binderType = intent.getIntExtra(EXTRA_BINDER_TYPE, -1);
        if (binderType == BINDER_TYPE_DOWNLOAD) {
            binder = new DownloadBinder();
            return binder;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate() {
        LogUtils.debug("", "Service-->onCreate");
        super.onCreate();

        taskController = new TaskControllerImpl();
    }

    @Override
    public void onDestroy() {
        LogUtils.debug("", "Service-->onDestroy");
        running = false;

        super.onDestroy();
        taskController.removeAllTasks();
        taskController = null;
        binder = null;
    }

    /**
     * Start id of the most recent onStartCommand, used by the binder's stopSelf calls; it stays 0
     * if the service was only bound and never started.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.debug("", "Service-->onStartCommand");
        running = true;
        lastStartId = startId;

        // Obtains the download model instance with the application context; the returned instance
        // is not kept here.
        DownloadModel.getInstance(getApplicationContext());

        return START_STICKY;
    }
}
