/*
 * Drives one TVK_IMediaPlayer through one PlayerTask at a time and reports progress to the
 * PlayerManager2 singleton as PlayerEvent payloads keyed by song id. init must run before any
 * other call, because it creates the player, the event listener and the SongInfoLoader. prepare
 * opens a local file straight away if the task has one, and always requests song info; the loader
 * callback merges that info, looks for an already downloaded mp3, and otherwise opens the play
 * URL. When a track completes, its cached stream file is either moved into the download directory
 * and registered with DownloadModel, or deleted; stop deletes that cache file too. The methods
 * share state through currentTask and the playing and seeking flags.
 */
package com.britenia.zanplayer.business.player;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.api.TVK_IMediaPlayer;
import com.tencent.qqlive.mediaplayer.api.TVK_MediaPlayerFactory;
import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.remote.SongInfoLoader;
import com.britenia.zanplayer.member.player.event.PlayerEvent;
import com.britenia.zanplayer.utils.StringUtils2;

import app.display.FileDeleter;

import java.io.File;
import java.io.IOException;

public class PlayerManager implements PlayerControl {
    public static final String TAG = "PlayerManager";

    /**
     * Holds the task whose song id tags every dispatched event; most methods return 0 or false
     * while it is null.
     */
    private PlayerTask currentTask = null;
    private Context context = null;
    private TVK_IMediaPlayer player = null;
    private SongInfoLoader taskLoader = null;
    private PlayerManager2 reporter = null;
    private PlayerEventListener listener = null;

    /**
     * Set by prepare and start and cleared by pause, stop and release; isReady reports this flag
     * rather than asking the player.
     */
    private boolean playing = false;
    /**
     * Set by seekTo and cleared whenever a new source is opened; onCompletion deletes the cached
     * file instead of keeping it while this is set.
     */
    private boolean seeking = false;

    @Override
    public boolean isReady() {
        return playing;
    }

    @Override
    public boolean play(PlayerTask task) {
        // Stopping first halts the old track and deletes its cache file before the new task
        // replaces currentTask.
        stop();
        return prepare(task);
    }

    @Override
    public boolean prepare(PlayerTask task) {
        // A null task only clears the playing flag; the player and currentTask are left untouched.
        if (task == null) {
            playing = false;
            return false;
        }
        playing = true;
        if (player.isPlaying()) {
            player.stop();
        }
        if (currentTask != null) {
            currentTask = null;
        }
        currentTask = task;
        // With no local path nothing is opened here; the loader callback later picks a downloaded
        // file or the play URL.
        if (currentTask.mFilePath == null || currentTask.mFilePath.isEmpty()) {
        } else {
            seeking = false;
            player.openMediaPlayerByUrl(this.context, task.mFilePath, task.mSongId, task.mSongName, 0, 0);
        }
        // Info is requested for every task, so the callback runs whether or not a file was already
        // opened above.
        taskLoader.requestSongInfo(currentTask.mSongId);
        return true;
    }

    @Override
    public void init(Context context) {
        this.context = context;
        this.player = TVK_MediaPlayerFactory.createMediaPlayer(context);
        this.listener = new PlayerEventListener();
        this.player.setOnErrorListener(this.listener);
        this.player.setOnCompletionListener(this.listener);
        this.player.setOnVideoPreparingListener(this.listener);
        this.player.setOnVideoPreparedListener(this.listener);
        this.player.setOnInfoListener(this.listener);

        this.taskLoader = new SongInfoLoader(this.context);
        this.taskLoader.setFetchAfterCache(false);
        this.taskLoader.setListener(new SongInfoLoader.SongInfoListener() {
            @Override
            public void onSongInfo(PlayerTask task) {
                // A failed lookup still dispatches payload 701 for the current song, but it opens
                // nothing.
                if (task == null) {
                    reporter.dispatchEvent(currentTask.mSongId, PlayerEvent.ofPayload(701,
                            true), 0, 0);
                    return;
                }
                // The loaded fields are merged into currentTask, and the rest of the callback
                // works only on currentTask.
                currentTask.copyData(task);

                if (currentTask.mFilePath == null || currentTask.mFilePath.isEmpty()) {
                    String fullName = null;
                    // The expected download name, for example: with song id 42 and name Song, this
                    // gives downloadDir plus 42_Song.mp3, or downloadDir plus A, a separator and
                    // 42_Song.mp3 when the album is A.
                    if (currentTask.mAlbumName == null || currentTask.mAlbumName.length() <= 0) {
                        fullName = StoragePaths.getDownloadDir() + currentTask.mSongId + "_" + currentTask.mSongName + ".mp3";
                    } else {
                        fullName = StoragePaths.getDownloadDir() + currentTask.mAlbumName + File.separator + currentTask.mSongId + "_" + currentTask.mSongName + ".mp3";
                    }
                    File file = new File(fullName);
                    // The name is built from song and album names, so it is only used if its
                    // canonical form stays under the download directory and it is a readable,
                    // non-empty regular file.
                    if (isInsideDir(StoragePaths.getDownloadDir(), fullName)
                            && file.exists() && file.isFile() && file.canRead() && file.length() > 0) {
                        currentTask.mFilePath = fullName;
                    }

                    reporter.updateTask(currentTask);

                    seeking = false;
                    // This is the fallback to streaming when no matching downloaded file was
                    // found.
                    if (currentTask.mFilePath == null || currentTask.mFilePath.isEmpty()) {
                        player.openMediaPlayerByUrl(context, currentTask.mPlayUrl, currentTask
                                .mSongId, currentTask.mSongName, 0, 0);
                    } else {
                        player.openMediaPlayerByUrl(context, currentTask.mFilePath, currentTask
                                .mSongId, currentTask.mSongName, 0, 0);
                    }
                } else {
                    // The local file was already opened in prepare, so the task is only reported.
                    reporter.updateTask(currentTask);
                }
                reporter.dispatchEvent(currentTask.mSongId, PlayerEvent.ofPayload
                        (701, true), 0, 0);
            }
        });

        this.reporter = PlayerManager2.getInstance(context.getApplicationContext());
    }

    /**
     * Turns player callbacks into reporter events for currentTask.
     */
    private class PlayerEventListener implements TVK_IMediaPlayer.OnVideoPreparingListener,
            TVK_IMediaPlayer.OnVideoPreparedListener, TVK_IMediaPlayer.OnCompletionListener,
            TVK_IMediaPlayer.OnErrorListener, TVK_IMediaPlayer.OnInfoListener, TVK_IMediaPlayer.OnSeekCompleteListener {

        @Override
        public void onCompletion(TVK_IMediaPlayer mpImpl) {
            getCurrentPostion();
            getDuration();

            if (currentTask != null) {
                if (FragmentPageMine.isCacheSaveEnabled()) {
                    // The stream's cache file is named from the play URL, and stop uses the same
                    // name.
                    String fullName = StoragePaths.getCacheDir() + StringUtils2.getFileName(currentTask.mPlayUrl);
                    File file = new File(fullName);
                    if (file.exists() && file.isFile() && file.canRead() && file.length() > 0) {
                        // a seeked or non-downloadable song is not kept
                        if (seeking || currentTask.mNoDown != 0) {
                            FileDeleter.delete(fullName);
                        } else {
                            String saveName = null;
                            String saveDir;
                            if (currentTask.mAlbumName == null || currentTask.mAlbumName.length() <= 0) {
                                saveDir = StoragePaths.getDownloadDir();
                            } else {
                                saveDir = StoragePaths.getDownloadDir() +
                                        currentTask.mAlbumName + File.separator;
                            }
                            String saveFileName = currentTask.mSongId +
                                    "_" + currentTask.mSongName + ".mp3";
                            // Applies the same containment check as the lookup in init before the
                            // cached file is moved.
                            if (isInsideDir(StoragePaths.getDownloadDir(), saveDir + saveFileName)) {
                                saveName = StringUtils2.moveFile(fullName, saveDir, saveFileName);
                            }
                            // A null or empty result means the move did not happen, so the cached
                            // file is deleted.
                            if (saveName != null && saveName.length() > 0) {
                                DownloadTask dTask = new DownloadTask();
                                dTask.filePath = saveName;
                                dTask.url = currentTask.mPlayUrl;
                                dTask.hqDownload = currentTask.mHQDown;
                                dTask.songId = currentTask.mSongId;
                                dTask.taskKey = DownloadTask.computeKey(currentTask.mSongId);
                                dTask.albumUrl = currentTask.mAlbumUrl;
                                dTask.singerName = currentTask.mSingerName;
                                // Both byte counts are set to the moved file's size.
                                dTask.totalBytes = dTask.downloadedBytes = new File(saveName).length();
                                dTask.state = 4;
                                DownloadModel.getInstance(context).addTasks(new DownloadTask[]{dTask});
                            } else {
                                FileDeleter.delete(fullName);
                            }
                        }
                    }
                }
            }

            reporter.dispatchEvent(currentTask.mSongId, PlayerEvent.ofPayload(11, true), 0, 0);
        }

        @Override
        public void onVideoPrepared(TVK_IMediaPlayer mpImpl) {
            // The track starts as soon as it is prepared; start itself also dispatches payload
            // 101, so 101 is sent twice.
            start();
            reporter.dispatchEvent(currentTask .mSongId, PlayerEvent.ofPayload(6, true), 0, 0);
            reporter.dispatchEvent(currentTask .mSongId, PlayerEvent.ofPayload(101, true), 0, 0);
        }

        @Override
        public void onVideoPreparing(TVK_IMediaPlayer mpImpl) {
            reporter.dispatchEvent(currentTask .mSongId, PlayerEvent.ofPayload(5, true), 0, 0);
        }

        @Override
        public boolean onError(TVK_IMediaPlayer mpImpl, int model, int what, int extra, String detailInfo, Object info) {
            // Returns false, reporting the error as not handled.
            return false;
        }

        @Override
        public boolean onInfo(TVK_IMediaPlayer mpImpl, int what, Object extra) {
            return false;
        }

        @Override
        public void onSeekComplete(TVK_IMediaPlayer mpImpl) {

        }
    }

    /**
     * Canonical paths resolve ".." segments and links. The trailing separator keeps a sibling such
     * as /dl2/x from matching a base of /dl. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public long getBufferedDuration() {
        return 0;
    }

    @Override
    public int getBufferPercent() {
        if (currentTask == null) {
            return 0;
        } else if (player != null) {
            return player.getBufferPercent();
        }
        return 0;
    }

    @Override
    public long getCurrentPostion() {
        if (currentTask == null) {
            return 0;
        } else if (player != null) {
            return player.getCurrentPostion();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (currentTask == null) {
            return 0;
        } else if (player != null) {
            return player.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (currentTask == null) {
            return false;
        } else if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public boolean seekTo(long postionMilsec) {
        if (currentTask == null) {
            return false;
        }
        seeking = true;
        if (player != null) {
            // The position is narrowed to int, so values beyond Integer.MAX_VALUE milliseconds do
            // not survive the cast.
            player.seekTo((int)postionMilsec);
        }
        return true;
    }

    @Override
    public boolean pause() {
        // The flag is cleared even when no task is loaded.
        playing = false;
        if (currentTask == null) {
            return false;
        } else if (player != null) {
            player.pause();
        }
        reporter.dispatchEvent(currentTask .mSongId, PlayerEvent.ofPayload(102, true), 0, 0);
        return true;
    }

    @Override
    public int release() {
        playing = false;
        if (currentTask == null) {
            return 0;
        } else if (player != null) {
            player.release();
        }
        return 0;
    }

    @Override
    public boolean start() {
        // The flag is set before the null check, so it becomes true even when there is nothing to
        // start.
        playing = true;
        if (currentTask == null) {
            return false;
        } else if (player != null) {
            player.start();
        }
        reporter.dispatchEvent(currentTask .mSongId, PlayerEvent.ofPayload(101, true), 0, 0);
        return true;
    }

    @Override
    public boolean stop() {
        playing = false;
        if (currentTask == null) {
            return false;
        } else if (player != null) {
            player.pause();
            player.stop();
        }
        if (currentTask != null) {
            // Deleting the cache file here means that only onCompletion can keep a streamed file
            // as a download.
            String fullName = StoragePaths.getCacheDir() + StringUtils2.getFileName(currentTask.mPlayUrl);
            File file = new File(fullName);
            if (file.exists() && file.isFile() && file.canRead() && file.length() > 0) {
                FileDeleter.delete(fullName);
            }
        }
        return true;
    }
}
