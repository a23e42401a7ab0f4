/*
 * Keeps download tasks in a key-indexed map and an ordered queue, stores them through
 * DownloadInfoTable with batched updates, and runs them through a bound DownloadService. Stored
 * records are queried at construction and merged by onRecordsLoaded. scheduleTasks does nothing
 * until loaded is set. It then promotes state-1 tasks to state 0 while runningCount is below
 * maxConcurrent, and prepareTask fetches a play URL if one is missing, asks for storage permission
 * and calls startDownload. TaskDownloadCallback turns service events into record updates and
 * main-thread listener calls, frees the slot and reschedules.
 */
package com.britenia.zanplayer.business.download.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.hujiang.permissiondispatcher.PermissionItem;
import com.hujiang.permissiondispatcher.CheckPermission;
import com.hujiang.permissiondispatcher.PermissionListener;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.SongInfoLoader;
import com.britenia.zanplayer.component.download.DownloadListener;
import com.britenia.zanplayer.component.download.DownloadService;
import com.britenia.zanplayer.component.download.SpeedCalculator;
import com.britenia.zanplayer.component.download.TaskController;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.utils.UrlUtils;
import com.britenia.zanplayer.utils.log.LogUtils;

import app.display.NetworkUtils;
import app.favorites.DownloadInfoTable;
import app.favorites.UpdateBatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DownloadModel implements DownloadInfoTable.RecordsListener
{
    private static final int DEFAULT_MAX_TASKS = 3;

    private static DownloadModel sInstance = null;
    private DownloadInfoTable taskDatabase;
    private int maxConcurrent = DEFAULT_MAX_TASKS;
    /**
     * Every known task, keyed by taskKey, the hex MD5 key from DownloadTask.computeKey. getTask
     * and each put lock this map, and scheduleTasks holds the same lock while it walks the queue.
     */
    private HashMap<String, DownloadTask> taskMap = new HashMap();
    /**
     * The order in which scheduleTasks starts tasks, and the same list that getTasks hands out.
     * Stored records join it only in the runnable posted by onRecordsLoaded.
     */
    private LinkedList<DownloadTask> taskQueue = new LinkedList();
    TaskController downloadBinder;
    /**
     * The number of state-0 tasks holding a slot. Pausing, removing, a URL or start failure and
     * every finished request give one back. At zero, scheduleTasks unbinds the service.
     */
    int runningCount;
    /**
     * Set on the main handler once stored records are queued. Before that, scheduleTasks returns
     * at once and prepareTask parks tasks in state 0.
     */
    private boolean loaded;
    ListenerList listeners = new ListenerList();
    private Context appContext;
    UpdateBatcher recordStore;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance. Listener calls and the queueing of loaded records run there.
     */
    Handler mainHandler;
    private ServiceConnection serviceConnection;
    /**
     * True from the moment a bind is requested until onServiceConnected runs or bindService fails,
     * so a second bind is not started meanwhile.
     */
    private boolean serviceBinding;

    /**
     * loaded is still false when the constructor calls this, so the table is always opened and
     * queried here; the results arrive through onRecordsLoaded on this object.
     */
    private void initDatabase()
    {
        if (!loaded)
        {
            taskDatabase.open();
            taskDatabase.queryAll(this);
        }
    }

    private void startDownloadService()
    {
        if (DownloadService.isRunning())
            return;
        Intent downloadServiceIntent = new Intent();
        downloadServiceIntent.setClass(appContext, DownloadService.class);
        appContext.startService(downloadServiceIntent);
    }

    /**
     * Creates at most one connection at a time. If a binder is already held, or a connection is
     * still pending, it returns without binding again.
     */
    private void bindDownloadService()
    {
        if (downloadBinder != null)
            return;
        if (serviceConnection == null)
        {
            serviceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName arg0, IBinder binder)
                {
                    serviceBinding = false;
                    if ((binder != null) && ((binder instanceof DownloadService.DownloadBinder)))
                        downloadBinder = ((DownloadService.DownloadBinder)binder);
                    // Tasks parked in state 0 while there was no binder are picked up here,
                    // because scheduleTasks retries state-0 tasks that have no request id.
                    scheduleTasks();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0)
                {
                }
            };
            Intent intent = new Intent();
            intent.putExtra("extra_binder_type", 0);
            intent.setClass(appContext, DownloadService.class);
            // Flag 1 is Context.BIND_AUTO_CREATE. If the bind is refused, the connection is
            // dropped and serviceBinding is cleared, so a later scheduleTasks can try again.
            if (!appContext.bindService(intent, serviceConnection, 1))
            {
                serviceConnection = null;
                serviceBinding = false;
            }
        }
    }

    private DownloadModel(Context appContext)
    {
        this.appContext = appContext;
        taskDatabase = new DownloadInfoTable(appContext);
        mainHandler = new Handler();
        recordStore = new UpdateBatcher(taskDatabase);
        initDatabase();
        addListener(DownloadErrorListener.getInstance(appContext));
        addListener(DefaultTaskListener.getInstance(appContext));
    }

    /**
     * Synchronized so only one model is built, and the model keeps the application context. Later
     * calls return the existing instance whatever context they pass.
     */
    public static synchronized DownloadModel getInstance(Context context)
    {
        if (sInstance == null)
        {
            if (context == null)
                return null;
            context = context.getApplicationContext();
            if (context == null)
                return null;
            LogUtils.info("DownloadModel.getSingleInstance-->appcontext=" + context);
            sInstance = new DownloadModel(context);
        }
        return sInstance;
    }

    /**
     * Tasks whose key is already mapped are skipped. The rest are mapped, inserted into the table
     * and appended to the queue with their state unchanged, and nothing is scheduled.
     */
    public void addTasks(final DownloadTask[] tasks)
    {
        for (DownloadTask mtask : tasks)
            if (getTask(mtask.taskKey, false) == null)
            {
                synchronized (taskMap)
                {
                    taskMap.put(mtask.taskKey, mtask);
                }
                taskDatabase.insertRecords(new DownloadTask[]{mtask});
                taskQueue.add(mtask);
            }
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public boolean containsTask(String strSongId)
    {
        if ((strSongId == null) || (strSongId.length() <= 0))
            return false;
        String taskKey = DownloadTask.computeKey(strSongId);
        return getTask(taskKey, false) != null;
    }

    /**
     * Only tasks in state 0 or 1 are paused: any service request is cancelled and the state
     * becomes 2. The result is true for any non-empty list, even when no task changed.
     */
    public boolean pauseTasks(ArrayList<String> taskKeys)
    {
        if ((taskKeys == null) || (taskKeys.size() <= 0))
            return false;
        boolean changed = false;
        for (String taskKey : taskKeys)
        {
            DownloadTask task = getTask(taskKey, false);
            if ((task == null) || (!task.isQueued()))
                continue;
            if (task.requestId >= 0)
            {
                if (downloadBinder != null)
                    downloadBinder.removeTask(task.requestId);
                task.requestId = -1;
            }
            int nOldState = task.state;
            task.state = 2;
            // Only a state-0 task held a running slot, so pausing a state-1 task frees nothing and
            // needs no reschedule.
            if (nOldState == 0)
            {
                runningCount -= 1;
                changed = true;
            }
            task.speedTracker = null;
        }
        if (changed)
            scheduleTasks();
        return true;
    }

    /**
     * Collects finished (state 4) tasks whose file is gone and removes them without deleting
     * files. Tasks in other states are kept.
     */
    public void removeMissingFiles()
    {
        ArrayList tasks = new ArrayList();
        for (Map.Entry entry : taskMap.entrySet())
        {
            String filePath = ((DownloadTask)entry.getValue()).filePath;
            File downloadedFile = new File(filePath);
            boolean bExists = downloadedFile.exists();
            if ((!bExists) && (((DownloadTask)entry.getValue()).state == 4))
                tasks.add(entry.getKey());
        }
        removeTasks(tasks, false);
    }

    public void removeListener(TaskListener oldListener)
    {
        listeners.removeListener(oldListener);
    }

    /**
     * Each found task leaves the map, has its request cancelled, may have its file deleted, is
     * marked 5 and is dropped from the table and the queue. Unknown keys are skipped.
     */
    public void removeTasks(ArrayList<String> taskKeys, boolean bDeleteFile)
    {
        if ((taskKeys == null) || (taskKeys.size() <= 0))
            return;
        boolean changed = false;
        for (String taskKey : taskKeys)
        {
            DownloadTask task = getTask(taskKey, true);
            if (task == null)
                continue;
            task.speedTracker = null;
            if (task.requestId >= 0)
            {
                if (downloadBinder != null)
                    downloadBinder.removeTask(task.requestId);
                task.requestId = -1;
            }
            if (bDeleteFile)
            {
                File file = new File(task.filePath);
                file.delete();
            }
            // The old state is read before it is overwritten with 5, so a running task still gives
            // back its slot.
            if (task.state == 0)
            {
                runningCount -= 1;
                changed = true;
            }
            task.state = 5;
            taskDatabase.deleteRecords(new DownloadTask[]{task});
            int index = 0;
            // Removes the first queue entry with the same key. The loop breaks right after
            // remove(index), so the iterator never advances past the change to the list.
            for (DownloadTask mtask : taskQueue)
            {
                if ((mtask != null) && (mtask.taskKey != null) && (task.taskKey != null) && (mtask.taskKey.compareTo(task.taskKey) == 0))
                {
                    taskQueue.remove(index);
                    break;
                }
                index++;
            }
        }
        if (changed)
            scheduleTasks();
    }

    /**
     * Tasks already in state 0 or 1 are left alone, and so are finished ones. Any other state
     * becomes 1 and waits for scheduleTasks. Returns true for any non-empty list.
     */
    public boolean resumeTasks(ArrayList<String> taskKeys)
    {
        boolean changed = false;
        if ((taskKeys == null) || (taskKeys.size() <= 0))
            return false;
        for (String taskKey : taskKeys)
        {
            DownloadTask task = getTask(taskKey, false);
            if ((task == null) || (task.isQueued()))
                continue;
            if ((task.state != 4) && (task.state != 0))
            {
                task.state = 1;
                changed = true;
            }
        }
        if (changed)
            scheduleTasks();
        return true;
    }

    /**
     * Lowering the cap stops no running task; it only limits how many state-1 tasks scheduleTasks
     * promotes next.
     */
    public void setMaxConcurrent(int nMaxCount)
    {
        maxConcurrent = nMaxCount;
        scheduleTasks();
    }

    /**
     * An empty file name gives null, and an existing task with the same key is returned unchanged.
     * A new task saves to the name plus ".tmp", so "song" becomes "song.tmp" and is renamed
     * "song.mp3" on completion. When noDown is 1 the task fails at once with state 3; otherwise it
     * enters state 1 and scheduling runs.
     */
    public DownloadTask createTask(String strUrl, String strSongId, String strSaveFilename, String albumUrl, String authorName,long noDown)
    {
        if ((strSaveFilename == null) || (strSaveFilename.length() <= 0))
            return null;
        String songId = DownloadTask.computeKey(strSongId);
        DownloadTask oldTask = getTask(songId, false);
        if (oldTask != null)
            return oldTask;
        DownloadTask task = new DownloadTask();
        task.filePath = (new String(strSaveFilename) + ".tmp");
        task.url = strUrl;
        task.songId = strSongId;
        task.taskKey = songId;
        task.albumUrl = albumUrl;
        task.singerName = authorName;
        task.trialOnly = noDown;
        synchronized (taskMap)
        {
            taskMap.put(task.taskKey, task);
        }
        taskDatabase.insertRecords(new DownloadTask[]{task});
        taskQueue.add(task);
        if(task.trialOnly == 1){
            task.state = 3;
            task.errorMessage = "下载失败，因版权限制该歌曲仅提供免费试听";
            listeners.onTaskError(task,null);
        }else {
            task.state = 1;
            scheduleTasks();
        }
        return task;
    }

    public void updateRecords(LinkedList<DownloadTask> updatedTasks, int nUpdates)
    {
        if ((updatedTasks == null) || (nUpdates == 0))
            return;
        for (DownloadTask task : updatedTasks)
        {
            recordStore.queueUpdate(task, nUpdates);
        }
    }

    /**
     * Trial-only unfinished records, and finished records whose file is gone, are deleted from the
     * table but stay in the list. For the other unfinished records, one with no file restarts from
     * byte 0 in state 1, while one whose stored bytes reach a positive total is marked 4.
     */
    @Override
    public void onRecordsLoaded(final ArrayList<DownloadTask> records, int nRecordCount)
    {
        if ((records != null) && (nRecordCount > 0))
        {
            for (int index = 0; index < nRecordCount && index < records.size();index++)
            {
                DownloadTask task = (DownloadTask)records.get(index);
                if (task == null)
                    continue;
                File file = new File(task.filePath);
                if(task.trialOnly == 1 && task.state != 4){
                    taskDatabase.deleteRecords(new DownloadTask[]{task});
                    continue;
                }

                if (task.state == 4)
                {
                    if(!file.exists()){
                        taskDatabase.deleteRecords(new DownloadTask[]{task});
                        continue;
                    }
                }
                else
                {
                    if (!file.exists())
                    {
                        // Example: total 5000 and downloaded 5000 but no file at filePath. ".tmp"
                        // is appended to the path, the bytes reset to 0, and the check below gives
                        // state 1.
                        if ((task.downloadedBytes >= task.totalBytes) && (task.totalBytes > 0L))
                            task.filePath = (task.filePath + ".tmp");
                        task.downloadedBytes = 0L;
                    }
                    if ((task.downloadedBytes >= task.totalBytes) && (task.totalBytes > 0L))
                        task.state = 4;
                    else
                        task.state = 1;
                }
                if (task.taskKey == null)
                    continue;
                DownloadTask destTask = null;
                synchronized (taskMap)
                {
                    destTask = taskMap.get(task.taskKey);
                }
                // A task already added in memory takes over the stored progress instead of being queued twice
                if (destTask != null)
                {
                    // Dropping the record keeps it out of the queue append below. Stepping index
                    // and nRecordCount back keeps the loop on the element that slid into this
                    // slot.
                    records.remove(index);
                    index--;
                    nRecordCount--;
                    destTask.filePath = task.filePath;
                    destTask.downloadedBytes = task.downloadedBytes;
                    destTask.totalBytes = task.totalBytes;
                    if ((destTask.downloadedBytes >= destTask.totalBytes) && (task.totalBytes > 0L))
                        destTask.state = 4;
                }
                else
                {
                    synchronized (taskMap)
                    {
                        taskMap.put(task.taskKey, task);
                    }
                }
            }
        }
        final int recordCount = nRecordCount;
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Counts tasks in state 0 or 1 in the existing queue and in the loaded records.
                // The service is started and bound only if there is at least one; scheduling then
                // runs from onServiceConnected.
                int ac = 0;
                for (DownloadTask task1 : taskQueue)
                {
                    if ((task1 != null) && (task1.isQueued()))
                        ac++;
                }
                if ((records != null) && (recordCount > 0))
                    for (final DownloadTask task : records)
                    {
                        if (task == null)
                            continue;
                        if (task.isQueued())
                            ac++;
                        File downloadedFile = new File(task.filePath);
                        boolean bExists = downloadedFile.exists();
                        // Repeats the deletion tests from the loop above, because deleted records
                        // were skipped with continue but are still in the list.
                        if (((task.state == 4) && (!bExists)) || (task.trialOnly == 1 && task.state != 4))
                        {

                        }
                        else
                        {
                            taskQueue.add(task);
                        }
                    }
                loaded = true;
                if ((ac > 0) && (!serviceBinding))
                {
                    startDownloadService();
                    serviceBinding = true;
                    bindDownloadService();
                }
            }
        });
    }

    public void addListener(TaskListener newListener)
    {
        listeners.addListener(newListener);
    }

    /**
     * Returns the live queue itself, so changes made by the caller affect scheduling.
     */
    public LinkedList<DownloadTask> getTasks()
    {
        return taskQueue;
    }

    public int getMaxConcurrent()
    {
        return maxConcurrent;
    }

    /**
     * Lookup or removal is a single step under the map lock. Removal is how removeTasks takes a
     * task out of the map.
     */
    public DownloadTask getTask(String strTaskKey, boolean bRemove)
    {
        synchronized (taskMap)
        {
            if (bRemove)
                return taskMap.remove(strTaskKey);
            else
                return taskMap.get(strTaskKey);
        }
    }

    public ArrayList<DownloadTask> getTasksByState(int nState)
    {
        ArrayList tasks = new ArrayList();
        for (DownloadTask task : taskQueue)
        {
            if ((task != null) && (task.state == nState))
            {
                tasks.add(task);
            }
        }
        return tasks;
    }

    private void requestStoragePermission(final DownloadTask task)
    {
        // permissionGranted() starts the download; permissionDenied() leaves the task as it is.
        CheckPermission.instance(appContext).check(new PermissionItem("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"), new PermissionListener()
        {
            @Override
            public void permissionGranted()
            {
                startDownload(task);
            }

            @Override
            public void permissionDenied()
            {
            }
        });
    }

    /**
     * Without a binder nothing happens and the task stays in state 0. A trial-only task fails here
     * and frees its running slot. Otherwise the request resumes at downloadedBytes: for example,
     * 1024 bytes already fetched gives the Range value "bytes=1024-", and the same offset is passed to
     * the service.
     */
    private void startDownload(final DownloadTask task)
    {
        AsyncHttpRequest request;
        if (downloadBinder == null)
            return;
        if(task.trialOnly == 1){
            task.state = 3;
            task.errorMessage = "下载失败，版权歌曲仅提供试听";
            listeners.onTaskError(task,null);
            runningCount -= 1;
            scheduleTasks();
        }else{
            request = new AsyncHttpGet(UrlUtils.encodeUrl(task.url, "UTF-8"));
            request.setHeader("Range", "bytes=" + task.downloadedBytes + "-");
            // The returned request id ties later service callbacks to this task, and
            // TaskDownloadCallback ignores events that carry another id.
            task.requestId = downloadBinder.enqueueTaskAt(request, task.filePath, task.downloadedBytes);
            if (task.speedTracker == null)
                task.speedTracker = new SpeedCalculator();
            task.speedTracker.reset();
            downloadBinder.setListener(task.requestId, new TaskDownloadCallback(this, task));
        }
    }

    /**
     * Without a binder, or before loading, the task is parked in state 0 with no request id and
     * scheduleTasks retries it later. A task with a URL goes to the permission check; one without
     * fetches its play URL first.
     */
    private void prepareTask(final DownloadTask task)
    {
        if ((downloadBinder == null) || (!isLoaded()))
        {
            task.state = 0;
            return;
        }
        if ((task.url != null) && (task.url.length() > 0))
            requestStoragePermission(task);
        else
            fetchPlayUrl(task);
    }

    /**
     * Runs only when isUrlExpired holds: there is no fetcher, or the fetcher was created over 20
     * seconds ago. A repeat call while a younger fetch is pending does nothing.
     */
    public void fetchPlayUrl(final DownloadTask task)
    {
        if(task.isUrlExpired())
        {
            task.createFetcher(appContext);
            task.urlFetcher.setUseCache(false);
            task.urlFetcher.setListener(new SongInfoLoader.SongInfoListener()
            {
                @Override
                public void onSongInfo(PlayerTask song)
                {
                    task.urlFetcher = null;
                    // A missing play URL fails the task with state 3, notifies listeners, frees
                    // its slot and reschedules.
                    if ((song == null) || (song.mPlayUrl == null) || (song.mPlayUrl.length() <= 0))
                    {
                        task.state = 3;
                        listeners.onTaskError(task, null);
                        runningCount -= 1;
                        scheduleTasks();
                        task.urlFetcher = null;
                        return;
                    }
                    task.url = song.mPlayUrl;
                    task.hqDownload = song.mHQDown;
                    task.singerName = song.mSingerName;
                    task.albumName = song.mAlbumName;
                    task.albumUrl = song.mAlbumUrl;
                    task.trialOnly = song.mNoDown;

                    recordStore.queueUpdate(task, 3841);
                    if ((downloadBinder != null) && (isLoaded()))
                    {
                        requestStoragePermission(task);
                    }
                    else
                    {
                        task.state = 0;
                    }
                    task.urlFetcher = null;
                }
            });
            task.urlFetcher.requestSongInfo(task.songId);
        }
    }

    /**
     * Returns at once before loading. It also returns, with a toast, when the network is not Wi-Fi
     * and mobile data is not allowed. Example: with maxConcurrent 3, runningCount 2 and three
     * state-1 tasks, the first becomes state 0 and the count rises to 3, while the others stay 1.
     */
    final void scheduleTasks()
    {
        if(!loaded)
            return;
        if(!NetworkUtils.getNetworkType(appContext).equals("wifi") && !FragmentPageMine.isMobileDataAllowed()){
            ToastUtils.show(appContext,"您已设置不使用移动数据，已停止下载");
            return;
        }
        if ((downloadBinder == null) && (!serviceBinding))
        {
            startDownloadService();
            serviceBinding = true;
            bindDownloadService();
        }
        synchronized (taskMap)
        {
            for (DownloadTask task : taskQueue)
            {
                if (task == null)
                    continue;
                // State-0 tasks without a request, whether parked earlier or waiting on a URL
                // fetch, are prepared again; fetchPlayUrl skips one whose fetch is under 20
                // seconds old.
                if ((task.state == 0) && (task.requestId <= 0))
                {
                    prepareTask(task);
                }else if ((runningCount < maxConcurrent) && (task.state == 1))
                {
                    task.state = 0;
                    runningCount += 1;
                    prepareTask(task);
                }
            }
        }
        // Nothing is downloading any more, so the service is released
        if (runningCount <= 0)
        {
            if (serviceConnection != null && appContext != null)
            {
                appContext.unbindService(serviceConnection);
            }
            serviceConnection = null;
            downloadBinder = null;
            serviceBinding = false;
        }
    }

    /**
     * One instance per started request, bound to its task. Each callback first compares the task's
     * current requestId, so events from a request whose id was reset to -1 are ignored.
     */
    class TaskDownloadCallback implements DownloadListener
    {
        final DownloadModel model;
        final DownloadTask task;

        TaskDownloadCallback(DownloadModel mdl, DownloadTask task){
            this.model = mdl;
            this.task = task;
        }

        @Override
        public void onProgress(int nTaskID, long lDownloadedBytes, long lTotalBytes)
        {
            if (this.task.requestId != nTaskID)
                return;
            this.task.totalBytes = lTotalBytes;
            // Only forward progress is recorded: the new count is queued for the table, and a
            // progress notice is posted to the main handler.
            if (lDownloadedBytes > this.task.downloadedBytes)
            {
                this.task.downloadedBytes = lDownloadedBytes;
                model.recordStore.queueUpdate(this.task, 12);
                model.mainHandler.post(new DownloadModel.TaskDownloadCallback.ProgressRunnable());
            }
        }

        /**
         * A transfer whose bytes reach a positive total is renamed from "a.tmp" to "a.mp3", with
         * state 4 and record flag 88 instead of 8. ErrorRunnable is then posted for success and
         * failure alike.
         */
        @Override
        public void onComplete(int nTaskID, final Exception excep, long lDownloadedBytes, byte[] arg3)
        {
            if (this.task.requestId != nTaskID)
                return;
            int nFlag = 8;
            this.task.downloadedBytes = lDownloadedBytes;
            if ((this.task.downloadedBytes >= this.task.totalBytes) && (this.task.totalBytes > 0L))
            {
                // A finished download drops its ".tmp" suffix and becomes an ".mp3" file
                int extpos = this.task.filePath.lastIndexOf(".tmp");
                if (extpos >= 0)
                {
                    File tmpFile = new File(this.task.filePath);
                    DownloadTask localDownloadTask = this.task;
                    localDownloadTask.filePath = (localDownloadTask.filePath.substring(0, extpos) + ".mp3");
                    tmpFile.renameTo(new File(this.task.filePath));
                    // Set before ErrorRunnable is constructed, because its finished field captures
                    // the state at that moment.
                    this.task.state = 4;
                    nFlag = 88;
                }
            }
            model.recordStore.queueUpdate(this.task, nFlag);
            model.mainHandler.post(new DownloadModel.TaskDownloadCallback.ErrorRunnable(excep));
        }

        class ProgressRunnable implements Runnable
        {
            @Override
            public void run()
            {
                model.listeners.onTaskProgress(task);
            }
        }

        /**
         * Runs on the main handler. requestId and finished are captured when onComplete creates
         * it, then compared with the task when it runs.
         */
        class ErrorRunnable implements Runnable
        {
            final Exception exception;
            final int requestId = task.requestId;
            final boolean finished = task.state == 4;

            ErrorRunnable(Exception excep)
            {
                this.exception = excep;
            }

            @Override
            public void run()
            {
                // A changed id means pauseTasks or removeTasks reset it meanwhile. For an
                // unfinished task they already freed the slot, so nothing more is done.
                if (task.requestId != requestId)
                {
                    // A task removed after it finished here still held its running slot.
                    if (finished)
                    {
                        runningCount -= 1;
                        model.scheduleTasks();
                    }
                    return;
                }
                if (model.downloadBinder != null)
                    model.downloadBinder.removeTask(task.requestId);
                task.requestId = -1;
                // The state ends at 3 unless the bytes reached a positive total: 5000 of 5000
                // gives 4, and 3000 of 5000 stays 3. Listeners get onTaskError in both cases.
                task.state = 3;
                if ((task.downloadedBytes >= task.totalBytes) && (task.totalBytes > 0L))
                    task.state = 4;
                model.listeners.onTaskError(task, exception);
                runningCount -= 1;
                model.scheduleTasks();
            }
        }
    }

}
