/*
 * Holds one song's playback data as a Serializable record of public fields, passed between the
 * player classes and the notification code. copyData merges another task into this one: the string
 * fields it handles are overwritten only when the source value is non-null, while the primitive
 * fields are always overwritten. The album-cover LRU cache is transient, so it is absent after
 * deserialization and after construction until initLruCache is called.
 */
package com.britenia.zanplayer.business.player;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.Serializable;

public class PlayerTask implements Serializable {
    private static final String TAG = "PlayerTask";

    public String mSongOrder;

    public String mSongId;
    public String mSingerId;
    public String mSongHits;
    public String mSongName;
    public String mSongAlias;
    public String mSongNameL;
    public String mPlayUrl;
    public String mHQDown;
    public String mSQDown;
    public String mAlbumUrl;
    public String mSingerName;
    public String mLrcLink;
    public String mLrcPath;
    public String mAlbumName;
    public String mFilePath;
    public String mBuyLink;
    public String mVideoId;
    public String mAlbumId;
    public boolean mSustain;
    public long mFileSize;
    public long mDuration;

    public long mPlayPosition;

    public long mNoDown = 0;

    /**
     * Keyed by song id; PlayerService reads the cover bitmap from it and shows a default image
     * when it is null.
     */
    public transient LruCache<String, Bitmap> mAlbumCoverBitmapLruCache;

    public PlayerTask() {}

    /**
     * Because null source strings are skipped, merging a partial task keeps this task's existing
     * values. The boolean and long fields have no null case and are taken from the source,
     * including zeros.
     */
    public void copyData(PlayerTask task) {
        if (task == null) {
            return;
        }
        if (task.mSongOrder != null) {
            this.mSongOrder = task.mSongOrder;
        }
        if (task.mSongId != null) {
            this.mSongId = task.mSongId;
        }
        if (task.mSingerId != null) {
            this.mSingerId = task.mSingerId;
        }
        if (task.mSongHits != null) {
            this.mSongHits = task.mSongHits;
        }
        if (task.mSongName != null) {
            this.mSongName = task.mSongName;
        }
        if (task.mSongAlias != null) {
            this.mSongAlias = task.mSongAlias;
        }
        if (task.mPlayUrl != null) {
            this.mPlayUrl = task.mPlayUrl;
        }
        if (task.mHQDown != null) {
            this.mHQDown = task.mHQDown;
        }
        if (task.mSQDown != null) {
            this.mSQDown = task.mSQDown;
        }
        if (task.mAlbumUrl != null) {
            this.mAlbumUrl = task.mAlbumUrl;
        }
        if (task.mSingerName != null) {
            this.mSingerName = task.mSingerName;
        }
        if (task.mLrcLink != null) {
            this.mLrcLink = task.mLrcLink;
        }
        if (task.mLrcPath != null) {
            this.mLrcPath = task.mLrcPath;
        }
        if (task.mAlbumName != null) {
            this.mAlbumName = task.mAlbumName;
        }
        if (task.mFilePath != null) {
            this.mFilePath = task.mFilePath;
        }
        if (task.mBuyLink != null) {
            this.mBuyLink = task.mBuyLink;
        }
        if (task.mVideoId != null) {
            this.mVideoId = task.mVideoId;
        }
        if (task.mAlbumId != null) {
            this.mAlbumId = task.mAlbumId;
        }
        // The primitive fields, mPlayPosition among them, are copied unconditionally, so a source
        // position of 0 resets this task's position.
        this.mSustain = task.mSustain;
        this.mFileSize = task.mFileSize;
        this.mPlayPosition = task.mPlayPosition;
        this.mDuration = task.mDuration;
        this.mNoDown = task.mNoDown;
    }

    /**
     * Replaces any existing cache. The budget is one eighth of the heap limit in KB; a 256 MB
     * limit gives 262144 KB, so 32768 KB of bitmaps.
     */
    public void initLruCache() {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        mAlbumCoverBitmapLruCache = new LruCache<String, Bitmap>(cacheSize) {

            // Returns KB so that entry sizes use the same unit as the cacheSize passed to the
            // constructor.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // 重写此方法来衡量每张图片的大小，默认返回图片数量。  

                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Delegates to copyData, so a null argument gives a task with all fields at their defaults and
     * no cover cache.
     */
    public PlayerTask(PlayerTask task) {
        copyData(task);
    }
}
