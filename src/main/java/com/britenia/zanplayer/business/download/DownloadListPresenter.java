/*
 * Drives the download list screen: it waits for the shared download model to finish loading, fills
 * the adapter from its task list, keeps visible rows current, and applies edit-mode actions
 * (select, delete, pause, resume) to the tasks the adapter reports as selected. Loading is polled
 * every 100 ms until the model reports ready. Then the presenter registers itself as a task
 * listener and starts a one-second loop that updates progress on the visible rows. On that ready
 * pass it also walks two storage folders for existing mp3 files and adds them as tasks, unless a
 * flag kept in shared preferences is already set. release() unregisters the listener and stops
 * both delayed loops.
 */
package com.britenia.zanplayer.business.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.download.model.TaskListener;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.ToastUtils;
import com.zms.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;

class DownloadListPresenter implements TaskListener {
    /**
     * Static, so it is shared by every presenter. It is set when a scan begins and is never
     * cleared in this class, so after one scan no other presenter in the process starts one.
     */
    static boolean scanning;
    /**
     * Interval for polling the model until it reports loaded.
     */
    private static final int POLL_DELAY_MS = 100;
    /**
     * Interval between progress refreshes of the visible rows.
     */
    private static final int SCAN_DELAY_MS = 1000; // 1s
    private boolean editMode;
    private DownloadModel manager;
    private FragmentDownload fragment;
    private DownloadAdapter adapter;
    /**
     * Per-instance guard, checked alongside the static and persisted flags, so one presenter scans
     * at most once.
     */
    private boolean scanStarted = false;
    /**
     * A Handler built with no looper argument binds to the constructing thread's looper, so both
     * polling loops run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * The fragment must already be attached, because getActivity() is dereferenced to reach the
     * application context.
     */
    public DownloadListPresenter(FragmentDownload fd) {
        fragment = fd;
        manager = DownloadModel.getInstance(fd
                .getActivity()
                .getApplicationContext());
    }

    protected void onCreate(Bundle savedInstanceState) {

    }

    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Without this call, the model keeps a reference to this presenter and the two
     * self-rescheduling runnables keep firing against the fragment.
     */
    void release() {
        manager.removeListener(this);
        handler.removeCallbacks(waitReadyRunnable);
        handler.removeCallbacks(refreshVisibleRunnable);
    }

    /**
     * Selects or clears every row at once. It does nothing before the adapter has been created.
     */
    void setSelectable(boolean selectable) {
        if (adapter != null) {
            adapter.selectAll(selectable);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips edit mode and swaps the button label between its edit and done strings. Leaving edit
     * mode resets the selection UI, and entering it shows the bottom frame. The adapter is told
     * the new mode last, so its rows redraw in that mode.
     */
    void toggleEditMode() {
        if (editMode) {
            editMode = false;
            fragment.resetSelectionUi();
            fragment.setEditButtonText(fragment
                    .getResources()
                    .getString(R.string.download_list_activity_edit_text));
        } else {
            editMode = true;
            fragment.showBottomFrame();
            fragment.setEditButtonText(fragment
                    .getResources()
                    .getString(R.string.download_list_activity_done_text));
        }
        if (adapter != null) {
            adapter.setEditing(editMode);
            adapter.notifyDataSetChanged();
        }
    }

    void inspectItem(int position) {
        Object item = getAdapter().getItem(position);
        if (item instanceof DownloadTask) {
            DownloadTask t = (DownloadTask) item;
            int task_state = t.state;
        }
    }

    /**
     * Removes each selected task from the model by its key and then reloads the list. A null
     * selection from the adapter only shows a please-select toast.
     */
    void deleteSelectedTasks() {
        LinkedList<DownloadTask> selected_tasks = getAdapter().getSelectedTasks();
        if (selected_tasks == null) {
            ToastUtils.show(fragment.getActivity(),
                    R.string.text_please_select_task,
                    Toast.LENGTH_SHORT);
            return;
        }
        ArrayList<String> file_keys = new ArrayList<String>();
        for (DownloadTask task : selected_tasks) {
            file_keys.add(task.taskKey);
        }
        manager.removeTasks(file_keys, true);
        refreshAdapter();
    }

    /**
     * Pauses only the selected tasks that are queued and skips the rest silently. If none qualify,
     * the model is given an empty list.
     */
    void pauseSelectedTasks() {
        LinkedList<DownloadTask> selected_tasks = getAdapter().getSelectedTasks();
        if (selected_tasks == null) {
            ToastUtils.show(fragment.getActivity(),
                    R.string.text_please_select_task,
                    Toast.LENGTH_SHORT);
            return;
        }
        Iterator<DownloadTask> it = selected_tasks.iterator();
        ArrayList<String> file_keys = new ArrayList<String>();
        while (it.hasNext()) {
            DownloadTask task = it.next();
            if (task.isQueued())
                file_keys.add(task.taskKey);
        }
        manager.pauseTasks(file_keys);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resumes only the selected tasks that are not queued and still unfinished, so tasks already
     * queued or complete are left alone.
     */
    void resumeSelectedTasks() {
        LinkedList<DownloadTask> selected_tasks = getAdapter().getSelectedTasks();
        if (selected_tasks == null) {
            ToastUtils.show(fragment.getActivity(),
                    R.string.text_please_select_task,
                    Toast.LENGTH_SHORT);
            return;
        }
        Iterator<DownloadTask> it = selected_tasks.iterator();
        ArrayList<String> file_keys = new ArrayList<String>();
        while (it.hasNext()) {
            DownloadTask task = it.next();
            if (!task.isQueued() && task.isUnfinished())
                file_keys.add(task.taskKey);
        }
        manager.resumeTasks(file_keys);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * If the model has not loaded yet, this shows the loading frame and arms waitReadyRunnable,
     * which calls back here once loading ends.
     */
    void onManagerReady() {
        if (manager.isLoaded()) {
            manager.removeMissingFiles();
            refreshAdapter();
            fragment.showContentFrame();
            // The listener is added only after the first fill, so error callbacks arrive with the
            // adapter already populated.
            manager.addListener(this);
            // Starts the one-second progress loop, which reschedules itself until release()
            // removes it.
            handler.postDelayed(refreshVisibleRunnable, SCAN_DELAY_MS);
            // 刷新可见区内的状态

            ListView list_view = fragment.getListView();
            if (list_view.getChildCount() > 0) {
                DownloadAdapter adapter = getAdapter();
                int first_pos = list_view.getFirstVisiblePosition();
                int last_pos = list_view.getLastVisiblePosition();
                // Visible positions map to child indexes by subtracting the first visible
                // position, so positions 5..8 are children 0..3.
                for (int i = first_pos; i <= last_pos; ++i) {
                    View child = list_view.getChildAt(i - first_pos);
                    adapter.refreshItemView(child);
                }
            }


            // The scan runs after the model's own list is shown, and startScan reloads the adapter
            // again if it found any files.
            startScan();
        } else {
            fragment.showLoadingFrame();
            handler.postDelayed(waitReadyRunnable, POLL_DELAY_MS);
        }
    }

    /**
     * Replaces the adapter's items with the model's current task list, then lets the fragment show
     * or hide its empty view.
     */
    void refreshAdapter() {
        DownloadAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.setItems(manager.getTasks());
            adapter.notifyDataSetChanged();
        }
        fragment.updateEmptyView();
    }

    /**
     * Creates the adapter on first use, so this method never returns null.
     */
    DownloadAdapter getAdapter() {
        if (adapter == null) {
            adapter = new DownloadAdapter(fragment.getActivity());
        }
        return adapter;
    }

    /**
     * Polls isLoaded every 100 ms, and once it is true hands over to onManagerReady without
     * posting itself again.
     */
    private Runnable waitReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (!manager.isLoaded()) {
                handler.postDelayed(waitReadyRunnable, POLL_DELAY_MS);
            } else {
                onManagerReady();
            }
        }
    };


    /**
     * While no rows are laid out, it just waits another second. Otherwise it updates the progress
     * of each visible row and reschedules, so only on-screen rows are touched.
     */
    private Runnable refreshVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            ListView list_view = fragment.getListView();
            if (list_view.getChildCount() <= 0) {
                handler.postDelayed(refreshVisibleRunnable, SCAN_DELAY_MS);
                return;
            }
            // 刷新可见区内的状态
            DownloadAdapter adapter = getAdapter();
            int first_pos = list_view.getFirstVisiblePosition();
            int last_pos = list_view.getLastVisiblePosition();
            for (int i = first_pos; i <= last_pos; ++i) {
                View child = list_view.getChildAt(i - first_pos);
                adapter.updateProgressView(child);
            }
            handler.postDelayed(refreshVisibleRunnable, SCAN_DELAY_MS);
        }
    };

    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            ListView list_view = fragment.getListView();
            if (list_view.getChildCount() <= 0) {
                return;
            }
            DownloadAdapter adapter = getAdapter();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Redraws the single row for the task if it lies in the visible range. findTaskPosition is
     * given that range, and only a non-negative result is turned into a child index.
     */
    private void updateTaskView(DownloadTask task) {
        ListView list_view = fragment.getListView();
        DownloadAdapter adapter = getAdapter();
        int first_pos = list_view.getFirstVisiblePosition();
        int last_pos = list_view.getLastVisiblePosition();
        int pos = adapter.findTaskPosition(first_pos, last_pos, task);
        if (pos >= 0) {
            View child = list_view.getChildAt(pos - first_pos);
            adapter.refreshItemView(child);
        }
    }

    /**
     * Progress callbacks are ignored here, because the one-second loop updates progress instead.
     */
    @Override
    public void onTaskProgress(DownloadTask task) {
    }

    /**
     * Redraws the failed task's row, then reloads the whole list from the model.
     */
    @Override
    public void onTaskError(DownloadTask target_task, Exception e) {
        updateTaskView(target_task);
        refreshAdapter();
    }

    /**
     * All three guards must pass: no scan running in the process, none started by this presenter,
     * and the persisted flag unset. The flag is written before the folders are walked, so a walk
     * that throws still leaves it set.
     */
    public void startScan() {
        if (!scanning && !scanStarted && !isScanned()) {
            scanning = true;
            scanStarted = true;
            markScanned();
            ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
            // 先检索默认下载文件夹
            scanDirectory(StoragePaths.getDownloadDir(), tasks);
            // 再检索兼容路径下的下载目录
            scanDirectory(StoragePaths.getBriteniaDownloadDir(), tasks);

            // Found tasks are added to the model in one batch, and the list reloads only when
            // something was found.
            if (!tasks.isEmpty() && manager != null) {
                manager.addTasks(tasks.toArray(new DownloadTask[0]));
                refreshAdapter();
            }
        }
    }

    /**
     * Recursively collects mp3 files under rootDir into tasks, depth first. A missing, unreadable
     * or empty directory adds nothing, since listFiles then returns null or an empty array.
     */
    public void scanDirectory(String rootDir,
                              ArrayList<DownloadTask> tasks) {
        File dir = new File(rootDir);
        if (dir.listFiles() == null
                || dir.listFiles().length <= 0) {
            return;
        }
        for (File file : dir.listFiles()) {
            if (file == null) {
                continue;
            }
            if (file.isDirectory()) {
                scanDirectory(file.getAbsolutePath(), tasks);
            } else if (file.isFile() && file.exists()) {
                String filepath = file.getAbsolutePath();
                // Takes the text after the last dot. A path with no dot gives lastIndexOf -1 and
                // so the whole path, which is never "mp3". The match ignores case, so song.MP3
                // counts.
                String extension_name = filepath.substring(
                        filepath.lastIndexOf(".") + 1,
                        filepath.length());

                if (extension_name.toLowerCase().equals("mp3")) {
                    // A file found on disk is recorded with state 4 and with its size as both its
                    // total and its downloaded bytes.
                    DownloadTask task = new DownloadTask();
                    task.filePath = filepath;
                    // The full path is the fallback song id when the file name has no usable
                    // numeric prefix.
                    task.songId = filepath;
                    task.state = 4;
                    task.totalBytes = file.length();
                    task.downloadedBytes = file.length();
                    String filename = file.getName();
                    // A name like 123_Title.mp3 gives id 123. A name like 0_Title.mp3, or a prefix
                    // too large for an int, fails isPositiveInt and keeps the path as the id.
                    if (filename != null && filename.contains("_")) {
                        String id = filename.substring(0,
                                filename.indexOf('_'));
                        if (id != null
                                && Pattern
                                .compile("[0-9]+")
                                .matcher(id)
                                .matches()
                                && isPositiveInt(id))
                            task.songId = id;
                    }

                    // The last segment of the parent folder becomes the album name unless that
                    // folder is named download in any case. So .../download/Hymns/a.mp3 gives
                    // Hymns, while .../zanplayer/Download/a.mp3 gives no album name.
                    String dirname = file.getParent();
                    if (dirname != null && !dirname.isEmpty()) {
                        String albumname = dirname.substring(dirname
                                .lastIndexOf('/') + 1);
                        if (albumname != null
                                && !albumname.isEmpty()
                                && !albumname
                                .equalsIgnoreCase("download"))
                            task.albumName = albumname;
                    }

                    // Keyed by the song id, as every download is, so a file already listed is not added twice.
                    task.taskKey = DownloadTask.computeKey(task.songId);
                    tasks.add(task);
                }
            }
        }
    }

    /**
     * True only for a decimal string that fits an int and is above zero. Overflow or non-numeric
     * text gives false.
     */
    private static boolean isPositiveInt(String s) {
        try {
            return Integer.parseInt(s) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the persisted scan flag, which is false when never set. If the preferences cannot be
     * read, it logs and returns true, so the scan is skipped rather than repeated.
     */
    public boolean isScanned() {
        boolean scaned = true;
        try {
            SharedPreferences prefs = AppUtils.getPrefsByName(
                    "DownloadScan_xml",
                    Context.MODE_PRIVATE);
            scaned = prefs.getBoolean("isscaned", false);
        } catch (Exception e) {
            Log.e("FragmentDownload", e.toString());
        }

        return scaned;
    }

    /**
     * commit writes the flag synchronously, so it is stored before the scan starts. Any failure is
     * only logged.
     */
    public void markScanned() {
        try {
            SharedPreferences prefs = AppUtils.getPrefsByName(
                    "DownloadScan_xml",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isscaned", true);
            editor.commit();
        } catch (Exception e) {
            Log.e("FragmentDownload", e.toString());
        }
    }
}
