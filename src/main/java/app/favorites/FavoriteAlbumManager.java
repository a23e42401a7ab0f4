/*
 * Holds an in-memory copy of the signed-in user's remote favorite albums and keeps it in step with
 * the server; the public queries return null or nothing while hasBduss() is false. loadFavorites
 * asks FavoriteBoxLoader for the list, and its callback replaces both the id map and the ordered
 * album list before calling onLoaded on every listener, also on error. addFavorite and
 * removeFavorite send the change through BoxSongUpdater and then patch the local copy at once,
 * without waiting for a reply. Listeners are called directly on the thread that triggers the
 * notification.
 */
package app.favorites;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.remote.BoxSongUpdater;
import com.britenia.zanplayer.business.remote.FavoriteBoxLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps the signed-in user's remote favorite albums and notifies listeners.
 */
public class FavoriteAlbumManager {
    public static final int MSG_NOTIFY_LOADED = 1;
    public static final int MSG_NOTIFY_CHANGED = 2;

    /**
     * Single shared manager, created lazily by getInstance.
     */
    private static FavoriteAlbumManager instance = null;

    private Context context;
    
    private LinkedList<AlbumListener> listeners = new LinkedList<AlbumListener>();
    
    /**
     * Only MSG_NOTIFY_CHANGED is dispatched; any other code, MSG_NOTIFY_LOADED included, is
     * ignored. Built with no Looper argument, it binds to the Looper of the thread that constructs
     * the manager.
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
    
    /**
     * Returns null without creating anything when the context or its application context is null;
     * otherwise the first call builds the instance from the application context, and later calls
     * ignore their argument.
     */
    public static synchronized FavoriteAlbumManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            context = context.getApplicationContext();
            if (context == null) {
                return null;
            }
            instance = new FavoriteAlbumManager(context);
        }
        return instance;
    }
    
    public interface AlbumListener {
        public void onLoaded();        
        public void onChanged();
    }

    /**
     * Keyed by albumId for fast membership tests in isFavorite; every value put is 0 and carries
     * no meaning.
     */
    private Map<String, Integer> favoriteIds = new LinkedHashMap<String, Integer>();
    /**
     * Same albums in display order, with local adds placed at index 0. getFavoriteAlbums hands out
     * this live list.
     */
    private ArrayList<ColumnItem> favoriteAlbums = new ArrayList<ColumnItem>();
    private FavoriteBoxLoader albumLoader;
    private LoginHelper loginHelper;
    
    public FavoriteAlbumManager(Context c) {
        context = c;
        loginHelper = LoginHelper.getInstance(c);
    }
    
    /**
     * Does nothing when no user is signed in. The loader and its listener are created once and
     * reused, so later calls only issue new fetches.
     */
    public void loadFavorites() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (null == albumLoader) {
                albumLoader = new FavoriteBoxLoader();
                albumLoader.setListener(new FavoriteBoxLoader.BoxListListener() {
                    @Override
                    public void onBoxesLoaded(ArrayList<ColumnItem> tasks) {
                        // A successful load replaces both collections wholesale with the fetched
                        // list, so local adds or removals not in that list are dropped.
                        favoriteIds.clear();
                        for(ColumnItem task : tasks) {
                            favoriteIds.put(task.albumId, 0);
                        }
                        favoriteAlbums.clear();
                        favoriteAlbums.addAll(tasks);
                        notifyLoaded();
                    }
                    @Override
                    public void onError() {
                        // Listeners still get onLoaded on failure, with the previous data left in
                        // place.
                        notifyLoaded();
                    }
                });
            }
            albumLoader.fetchBoxes(context);
        }
    }
    
    public void addFavorite(ColumnItem task, final boolean bNotifyOnDataChange) {
        if (task == null) {
            return;
        }

        if (loginHelper != null && loginHelper.hasBduss()) {
            BoxSongUpdater u = new BoxSongUpdater();
            // The flag is false here and true in removeFavorite; the local copy is changed right
            // after the request is issued.
            u.toggleBoxSong(context, task.albumId, false);
            
            // put returns null only for an id not yet present, so re-adding an album keeps a
            // single list entry at its old position.
            if (favoriteIds.put(task.albumId, 0) == null) {
                favoriteAlbums.add(0, task);
            }
            // Listeners run on the calling thread, not through the handler.
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }
    
    public void removeFavorite(ColumnItem task, final boolean bNotifyOnDataChange) {
        if (task == null) {
            return;
        }

        if (loginHelper != null && loginHelper.hasBduss()) {
            BoxSongUpdater u = new BoxSongUpdater();
            u.toggleBoxSong(context, task.albumId, true);
            
            // Only the first list entry with a matching albumId is removed; breaking right after
            // the removal stops the for-each before it touches the changed list again.
            favoriteIds.remove(task.albumId);
            for (ColumnItem one : favoriteAlbums) {
                if (one.albumId != null && one.albumId.equals(task.albumId)) {
                    favoriteAlbums.remove(one);
                    break;
                }
            }
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }
    
    // Returns an empty placeholder item when the album is among the remote favorites
    public ColumnItem isFavorite(String id) {
        // Only membership is checked; the returned item has no fields set, so it is useful only
        // for a null test.
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (favoriteIds.containsKey(id)) {
                ColumnItem task = new ColumnItem();
                
                return task;
            }
        }
        return null;
    }
    
    public ArrayList<ColumnItem> getFavoriteAlbums() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            // The live list is returned, so changes made by the caller change this manager's
            // state.
            return favoriteAlbums;
        }
        return null;
    }
    
    /**
     * A listener equal to one already registered is ignored, so each is notified once per event.
     */
    public void addListener(AlbumListener newListener) {
        if (newListener != null) {
            synchronized (listeners) {
                for (AlbumListener listener : listeners) {
                    if (listener.equals(newListener)) {
                        return;
                    }
                }
                listeners.add(newListener);                
            }            
        }
    }

    public void removeListener(AlbumListener oldListener) {
        if (oldListener != null) {
            synchronized (listeners) {
                int i = 0;
                for (AlbumListener listener : listeners) {
                    if (listener.equals(oldListener)) {                        
                        // Removing by index and returning at once keeps the iterator from being
                        // used after the list changes.
                        listeners.remove(i);
                        return;
                    }
                    i++;
                }
            }
        }
    }
    
    /**
     * The listeners lock is held for the whole loop, so add or remove calls from other threads
     * wait until every callback returns.
     */
    private void notifyChanged() {
        synchronized (listeners) {
            for (AlbumListener listener : listeners) {
                if (null != listener) listener.onChanged();
            }
        }
    }
    
    private void notifyLoaded() {
        synchronized (listeners) {
            for (AlbumListener listener : listeners) {
                if (null != listener) listener.onLoaded();
            }
        }
    }
    
}
