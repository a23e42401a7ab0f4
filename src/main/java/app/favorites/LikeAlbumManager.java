/*
 * Keeps a process-wide, in-memory record of the user's liked albums and tells registered listeners
 * when it changes. loadAlbums fetches the full list through UserBoxLoader and replaces both the id
 * map and the ordered list before firing onLoaded. addLike and removeLike send a SongListUpdater
 * request, patch the same two collections at once, and can fire onChanged. Each read and write
 * checks LoginHelper.hasBduss(), so nothing is stored or returned while that is false.
 */
package app.favorites;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.remote.SongListUpdater;
import com.britenia.zanplayer.business.remote.UserBoxLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class LikeAlbumManager {

    /**
     * Created lazily by getInstance and bound to the application context, so it is not tied to any
     * single Activity.
     */
    private static LikeAlbumManager instance;

    private Context context;

    private UserBoxLoader albumLoader;

    private LinkedList<AlbumListener> listeners = new LinkedList<AlbumListener>();

    public static final int MSG_NOTIFY_LOADED = 1;

    public static final int MSG_NOTIFY_CHANGED = 2;

    /**
     * Bound to the Looper of the thread that constructs the manager; MSG_NOTIFY_CHANGED becomes a
     * notifyChanged call on that thread, and any other message code is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_NOTIFY_CHANGED:
                notifyChanged();
                break;
            default:
                break;
            }
        }
    };

    private LoginHelper loginHelper;

    /**
     * Used as a set for quick membership tests: every value put here is 0. addLike, removeLike and
     * the load callback keep it in step with likedAlbums.
     */
    private Map<String, Integer> likedAlbumIds = new LinkedHashMap<String, Integer>();

    /**
     * Ordered list handed out by getLikedAlbums; new likes go to index 0, and loaded results keep
     * the order the loader delivered.
     */
    private ArrayList<ColumnItem> likedAlbums = new ArrayList<ColumnItem>();

    public interface AlbumListener {
        public void onChanged();
        public void onLoaded();
    }
    
    public LikeAlbumManager(Context context) {
        this.context = context;
        loginHelper = LoginHelper.getInstance(context);
    }

    /**
     * Returns null without caching anything when context or its application context is null, so a
     * later call with a usable context can still create the instance.
     */
    public static synchronized LikeAlbumManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return null;
            }
            instance = new LikeAlbumManager(appContext);
        }

        return instance;
    }

    /**
     * Duplicates are rejected by equals(), so a listener registered twice is still called once per
     * event.
     */
    public void addListener(AlbumListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                for (AlbumListener item : listeners) {
                    if (item.equals(listener)) {
                        return;
                    }
                }
                listeners.add(listener);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes; returns null rather
     * than an empty list when hasBduss() is false.
     */
    public ArrayList<ColumnItem> getLikedAlbums() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            return likedAlbums;
        } else {
            return null;
        }
    }

    /**
     * Sends the server request and updates local state at once. Adding the same albumId twice
     * keeps one list entry and one key.
     */
    public void addLike(ColumnItem item, boolean bNotifyOnDataChange) {
        if (item == null) {
            return;
        }
        
        if (loginHelper != null && loginHelper.hasBduss()) {
            new SongListUpdater().modifySongList(context, item.albumId, false);
            if (likedAlbumIds.put(item.albumId, 0) == null) {
                likedAlbums.add(0, item);
            }
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }

    /**
     * The returned ColumnItem is newly created and empty, so callers can only use it as a non-null
     * marker that albumId is liked.
     */
    public ColumnItem findLikedAlbum(String albumId) {
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (likedAlbumIds.containsKey(albumId)) {
                return new ColumnItem();
            }
        }
        return null;
    }

    public void removeListener(AlbumListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                int i = 0;
                // Removes by the counted position and returns at once, so the iterator is never
                // advanced after the list has changed.
                for (AlbumListener item : listeners) {
                    if (item.equals(listener)) {
                        listeners.remove(i);
                        return;
                    }
                    i++;
                }
            }
        }
    }

    public void removeLike(ColumnItem item, boolean bNotifyOnDataChange) {
        if (item == null) {
            return;
        }
        
        if (loginHelper != null && loginHelper.hasBduss()) {
            new SongListUpdater().modifySongList(context, item.albumId, true);
            likedAlbumIds.remove(item.albumId);
            // Only the first entry with a matching id is removed; the break ends iteration right
            // after the removal.
            for (ColumnItem tmpItem : likedAlbums) {
                if (tmpItem.albumId != null && tmpItem.albumId.equals(item.albumId)) {
                    likedAlbums.remove(tmpItem);
                    break;
                }
            }
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }

    public void loadAlbums() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            // The loader and its listener are created once and reused; each later call only starts
            // another load.
            if (albumLoader == null) {
                albumLoader = new UserBoxLoader();
                albumLoader.setListener(new UserBoxLoader.UserBoxListener() {

                    @Override
                    public void onBoxesLoaded(ArrayList<ColumnItem> results) {
                        // A successful load replaces both collections wholesale, dropping any
                        // local adds or removes that are not in results.
                        likedAlbumIds.clear();
                        for (ColumnItem item : results) {
                            likedAlbumIds.put(item.albumId, 0);
                        }
                        likedAlbums.clear();
                        likedAlbums.addAll(results);
                        notifyLoaded();
                    }

                    @Override
                    public void onLoadFailed() {
                        // Failure still fires onLoaded so waiting listeners can stop; the previous
                        // collections are left unchanged.
                        notifyLoaded();
                    }
                    
                });
            }

            albumLoader.loadUserBoxes(context);
        }
    }

    private void notifyChanged() {
        // Callbacks run on the calling thread while the listeners lock is held; null entries are
        // skipped.
        synchronized (listeners) {
            for (AlbumListener item : listeners) {
                if (item != null) {
                    item.onChanged();
                }
            }
        }
    }

    private void notifyLoaded() {
        synchronized (listeners) {
            for (AlbumListener item : listeners) {
                if (item != null) {
                    item.onLoaded();
                }
            }
        }
    }
}
