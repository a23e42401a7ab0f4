/*
 * Collects many per-task updates and writes them in periodic batches. queueUpdate merges each
 * update into a map keyed by a value computed from the task's song id: it ORs the flag masks
 * together and copies the flagged fields. A timer started on the first call runs flush, which
 * swaps the map out under the lock and hands its tasks and masks to
 * DownloadInfoTable.updateRecords.
 */
package app.favorites;

import com.britenia.zanplayer.business.download.model.DownloadTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateBatcher
{
    /**
     * Null after each flush until the next queueUpdate. It is guarded by this object's lock.
     */
    private HashMap<String, PendingUpdate> pending;

    private Timer timer;

    private DownloadInfoTable table;

    /**
     * One merged update for a key: the union of all masks queued for it, plus the task whose
     * fields get written.
     */
    private class PendingUpdate
    {
        public int flags;
        public DownloadTask task;
    }

    public UpdateBatcher(DownloadInfoTable table)
    {
        this.table = table;
    }

    /**
     * Runs on the timer thread. Only the swap holds the lock, so queueUpdate can fill a new map
     * while this snapshot is written.
     */
    private void flush()
    {
        HashMap<String, PendingUpdate> copy;

        synchronized(this)
        {
            copy = this.pending;

            this.pending = null;
        }

        if(copy != null && copy.size() > 0)
        {
            DownloadTask[] updatetasks = new DownloadTask[copy.size()];

            int[] updateflags = new int[copy.size()];

            int index = 0;

            Set<Map.Entry<String, PendingUpdate>> entries = copy.entrySet();

            for(Map.Entry<String, PendingUpdate> entry : entries)
            {
                PendingUpdate pu = entry.getValue();

                updatetasks[index] = entry.getValue().task;

                updateflags[index] = pu.flags;

                index++;
            }

            this.table.updateRecords(updatetasks,updateflags);

            copy.clear();
        }
    }

    public synchronized void queueUpdate(DownloadTask task,int nUpdateFlag)
    {
        String key = DownloadTask.computeKey(task.songId);

        if(this.pending == null)
            this.pending = new HashMap<String, PendingUpdate>();

        PendingUpdate pu = this.pending.get(key);

        if(pu == null)
        {
            pu = new PendingUpdate();

            pu.flags = nUpdateFlag;

            // Stores the caller's task object itself, so later merges for the same key change it
            // in place.
            pu.task = task;

            this.pending.put(key,pu);
        }
        else
        {
            // Fields are copied only for the bits set in this call, and a flagged text field must
            // be non-null or new String throws. The key and state fields are never copied, so for
            // those bits the first queued task's values are written.
            pu.flags |= nUpdateFlag;

            if((nUpdateFlag & DownloadInfoTable.FLAG_URL) == DownloadInfoTable.FLAG_URL)
                pu.task.url = new String(task.url);

            if((nUpdateFlag & DownloadInfoTable.FLAG_TOTAL_SIZE) == DownloadInfoTable.FLAG_TOTAL_SIZE)
                pu.task.totalBytes = task.totalBytes;

            if((nUpdateFlag & DownloadInfoTable.FLAG_DOWNLOADED_SIZE) == DownloadInfoTable.FLAG_DOWNLOADED_SIZE)
                pu.task.downloadedBytes = task.downloadedBytes;

            if((nUpdateFlag & DownloadInfoTable.FLAG_SAVE_FILENAME) == DownloadInfoTable.FLAG_SAVE_FILENAME)
                pu.task.filePath = new String(task.filePath);

            if((nUpdateFlag & DownloadInfoTable.FLAG_SONG_ID) == DownloadInfoTable.FLAG_SONG_ID)
                pu.task.songId = new String(task.songId);

            if((nUpdateFlag & DownloadInfoTable.FLAG_ALBUM_URL) == DownloadInfoTable.FLAG_ALBUM_URL)
                pu.task.albumUrl = new String(task.albumUrl);

            if((nUpdateFlag & DownloadInfoTable.FLAG_ALBUM_NAME) == DownloadInfoTable.FLAG_ALBUM_NAME)
                pu.task.albumName = new String(task.albumName);

            if((nUpdateFlag & DownloadInfoTable.FLAG_AUTHOR_NAME) == DownloadInfoTable.FLAG_AUTHOR_NAME)
                pu.task.singerName = new String(task.singerName);

            if((nUpdateFlag & DownloadInfoTable.FLAG_INT2) == DownloadInfoTable.FLAG_INT2)
                pu.task.trialOnly = task.trialOnly;
        }

        if(this.timer == null)
        {
            this.timer = new Timer();

            /*每秒把合并后的更新批量写入数据库*/
            TimerTask tt = new TimerTask()
            {
                @Override
                public void run()
                {
                    flush();
                }
            };

            // The timer is created only once; its first flush runs one second after the first
            // queued update.
            this.timer.schedule(tt,1000,1000);
        }
    }
}
