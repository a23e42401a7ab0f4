/*
 * Keeps the user's favorite albums in a SQLite table obtained through CacheDbHelper, mirrors that
 * table in an in-memory map keyed by album id, and keeps a separate pending list for a logged-in
 * user that is filled by server sync and by local add and remove. The database field is assigned
 * only in the openVersion callback, so every database method needs openDatabase to have bound
 * first. Loads, inserts, deletes and batch updates run one at a time on a single-thread executor
 * while locked on the database object, then post messages to a Handler that notifies listeners on
 * the thread that built the store. Cache reads return null until loadFromDatabase has finished,
 * and getAlbumList picks the pending list or the cached list depending on login state.
 */
package app.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.remote.AlbumFavoriteUpdater;
import com.britenia.zanplayer.business.remote.FavoriteAlbumLoader;
import com.britenia.zanplayer.utils.log.LogUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton that also receives CacheDbHelper's table lifecycle callbacks for
 * TABLE_NAME.
 */
public class FavoriteAlbumStore implements CacheDbHelper.DbUserListener {
    public static final String TABLE_NAME = "favorite_album_table";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_AUTHOR = "author";

    /**
     * Bits combined into the columns mask read by updateColumns, for example FLAG_TITLE |
     * FLAG_AUTHOR = 5 updates title and author but leaves url untouched.
     */
    public static final int FLAG_TITLE = 1;
    public static final int FLAG_URL = 2;
    public static final int FLAG_AUTHOR = 4;

    public static final int DB_VERSION = 1;

    private static FavoriteAlbumStore instance;
    /**
     * Insertion-ordered, so getAllCached lists albums in the order they were loaded or inserted;
     * code that changes it synchronizes on database.
     */
    private Map<String, ColumnItem> albums;
    /**
     * loadStarted stops a second load from being submitted while one runs, and loaded switches
     * getAllCached and findById over to the in-memory map.
     */
    boolean loadStarted;
    boolean loaded;
    private LinkedList<FavoriteListener> listeners;
    private final Handler uiHandler;
    /**
     * A single worker thread, so submitted database tasks run one at a time in submission order.
     */
    private ExecutorService executor;
    private LoginHelper loginHelper;

    private CacheDbHelper cacheManager;
    private FavoriteAlbumLoader taskSync;
    public interface FavoriteListener {
        void onListChanged();
        void onSyncFailed();
        void onSyncDone();
    }
    private SQLiteDatabase database;
    /**
     * Only the keys matter, since every put stores 0; the key set answers getPendingTask, and
     * pendingTasks holds the ordered items.
     */
    private Map<String, Integer> pendingIds;
    private ArrayList<ColumnItem> pendingTasks;

    public static final int MODE_LOCAL = 1;
    public static final int MODE_REMOTE = 2;

    private Context context;
    /**
     * Returns null only for a null cursor; if reading a column throws, the partly filled item is
     * still returned.
     */
    private ColumnItem parseCursor(Cursor cursor) {
        if(null == cursor) {
            return null;
        }
        ColumnItem item = null;
        try {
            item = new ColumnItem();
            item.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            item.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            if (item.title != null) {
                item.title = URLDecoder.decode(item.title);
            }
            item.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
            if (item.url != null) {
                item.url = URLDecoder.decode(item.url);
            }
            item.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
            if (item.author != null) {
                item.author = URLDecoder.decode(item.author);
            }
        }catch(Exception e) {
            LogUtils.error(Log.getStackTraceString(e));
        }
        return item;
    }

    /**
     * Builds the SET clause from the mask, clearing each handled bit so a comma is added only
     * while bits remain. Example: columns = 3 gives "SET title='…', url='…' WHERE id=?". Both
     * callers hold the database lock.
     */
    private void updateColumns(final ColumnItem node, int columns) {
        if(database == null || node == null) {
            return;
        }

        String sql = new String("UPDATE favorite_album_table SET ");
        int remaining = columns;
        if((remaining & FLAG_TITLE) == FLAG_TITLE) {
            sql += "title=";
            // A null or empty title is stored as ''; URLEncoder turns a single quote into %27, so
            // the encoded value is wrapped in quotes directly.
            sql += node.title != null && node.title.length() > 0 ? "'" + URLEncoder.encode(node.title) + "'" : "''";
            remaining &= ~FLAG_TITLE;
            if (remaining != 0) {
                sql += ", ";
            }
        }
        if((remaining & FLAG_URL) == FLAG_URL) {
            sql += "url=";
            sql += node.url != null && node.url.length() > 0 ? "'" + URLEncoder.encode(node.url) + "'" : "''";
            remaining &= ~FLAG_URL;
            if (remaining != 0) {
                sql += ", ";
            }
        }
        if((remaining & FLAG_AUTHOR) == FLAG_AUTHOR) {
            sql += "author=";
            sql += node.author != null && node.author.length() > 0 ? "'" + URLEncoder.encode(node.author) + "'" : "''";
            remaining &= ~FLAG_AUTHOR;
            if (remaining != 0) {
                sql += ", ";
            }
        }

        sql += " WHERE ";
        sql += "id=?";
        database.execSQL(sql, new Object[]{node.id});

        // Only an album already in the map is changed there, and only the fields selected by the
        // mask.
        if(this.albums.containsKey(node.id)) {
            final ColumnItem existing = this.albums.get(node.id);
            if((columns & FLAG_TITLE) == FLAG_TITLE) {
                existing.title = node.title;
            }
            if((columns & FLAG_URL) == FLAG_URL) {
                existing.url = node.url;
            }
            if((columns & FLAG_AUTHOR) == FLAG_AUTHOR) {
                existing.author = node.author;
            }
        }
    }

    /**
     * id is the TEXT primary key, so a second insert with the same id conflicts.
     */
    private String createTableSql() {
        String sql = new String();
        sql += "CREATE TABLE IF NOT EXISTS ";
        sql += FavoriteAlbumStore.TABLE_NAME;
        sql += "(";
        sql += COLUMN_ID + " TEXT PRIMARY KEY, ";
        sql += COLUMN_TITLE + " TEXT, ";
        sql += COLUMN_URL + " TEXT, ";
        sql += COLUMN_AUTHOR + " TEXT, ";
        sql += "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ";
        sql += "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT";
        sql += ")";

        return sql;
    }

    /**
     * Used only by the upgrade and downgrade callbacks, each of which recreates the table straight
     * after.
     */
    private String dropTableSql() {
        String sql = new String();
        sql += "DROP TABLE ";
        sql += FavoriteAlbumStore.TABLE_NAME;

        return sql;
    }

    /**
     * Null fields are stored as "", so after a reload a null title comes back as an empty string,
     * not null.
     */
    private ContentValues toContentValues(final ColumnItem node) {
        if(null == node) {
            return null;
        }

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, node.id);
        cv.put(COLUMN_TITLE, node.title != null ? URLEncoder.encode(node.title) : "");
        cv.put(COLUMN_URL, node.url != null ? URLEncoder.encode(node.url) : "");
        cv.put(COLUMN_AUTHOR, node.author != null ? URLEncoder.encode(node.author) : "");

        return cv;
    }

    /**
     * Runs each non-null listener's onListChanged while holding the listeners lock, on whatever
     * thread calls it.
     */
    private void notifyDataChanged() {
        Iterator<FavoriteListener> props;
        synchronized(listeners) {
            for(props = listeners.iterator(); props.hasNext(); ) {
                final FavoriteListener listener = props.next();
                if(listener != null) {
                    listener.onListChanged();
                }
            }
        }
    }

    /**
     * Called on the handler thread after each background load, or directly when loadFromDatabase
     * finds the data already loaded.
     */
    private void notifyDataLoaded() {
        Iterator<FavoriteListener> props;
        synchronized(listeners) {
            for(props = listeners.iterator(); props.hasNext(); ) {
                final FavoriteListener listener = props.next();
                if(listener != null) {
                    listener.onSyncFailed();
                }
            }
        }
    }

    /**
     * Used by both syncRemote outcomes, success and error.
     */
    private void notifyDataCleared() {
        Iterator<FavoriteListener> props;
        synchronized(listeners) {
            for(props = listeners.iterator(); props.hasNext(); ) {
                final FavoriteListener listener = props.next();
                if(listener != null) {
                    listener.onSyncDone();
                }
            }
        }
    }

    public FavoriteAlbumStore(Context context) {
        this.albums = new LinkedHashMap<>();
        this.loadStarted = false;
        this.loaded = false;
        this.listeners = new LinkedList<>();

        this.context = context;
        // cacheManager must be set before openDatabase below, because binding goes through it.
        cacheManager = CacheDbHelper.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
        // Built without a Looper argument, so it posts to the thread that built the store, which
        // must have a Looper. Message 1 maps to onSyncFailed and 2 to onListChanged.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        notifyDataLoaded();
                        break;
                    case 2:
                        notifyDataChanged();
                        break;
                }
            }
        };

        openDatabase();
        loginHelper = LoginHelper.getInstance(context);

        pendingIds = new LinkedHashMap<>();
        pendingTasks = new ArrayList<>();
    }

    /**
     * Keeps the application context so the singleton does not hold an Activity. Returns null when
     * the first call has no context, and later calls ignore their argument.
     */
    public static synchronized FavoriteAlbumStore getInstance(Context context) {
        if(instance == null) {
            if (context == null) {
                return null;
            }

            context = context.getApplicationContext();
            if (context == null) {
                return null;
            }

            instance = new FavoriteAlbumStore(context);
        }
        return instance;
    }

    /**
     * Reads a single row directly on the calling thread, and returns null when no row matches or
     * the query throws.
     */
    private ColumnItem queryById(String id) {
        if (database == null) {
            return null;
        }

        ColumnItem item = null;
        synchronized (database) {
            try {
                final String columns[] = null;
                final String selection = "id=?";
                final String[] selectionArgs = new String[]{
                        id
                };
                final String groupBy = null;
                final String having = null;
                final String orderBy = null;

                //query to get the cursor
                Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);
                if (cursor == null || !cursor.moveToFirst()) {
                    //no items
                } else {
                    item = parseCursor(cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return item;
    }

    /**
     * Returns false both when already open and when binding did not supply a database, so false
     * alone does not mean failure.
     */
    public boolean openDatabase() {
        if(database != null) {
            return false;
        }

        cacheManager.bindUser(FavoriteAlbumStore.TABLE_NAME, this);

        if(database != null) {
            return true;
        }

        return false;
    }

    /**
     * There are three cases: already loaded notifies at once and returns true, a load in progress
     * returns false, and otherwise the load is submitted and true is returned.
     */
    public boolean loadFromDatabase() {
        if (database == null) {
            return false;
        }

        if(loaded) {
            notifyDataLoaded();
            return true;
        }

        if(loadStarted) {
            return false;
        }
        loadStarted = true;


        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    Cursor cursor = null;
                    try {
                        String columns[] = null;
                        // An empty selection with no arguments reads the whole table.
                        String selection = "";
                        String[] selectionArgs = new String[]{};
                        String groupBy = null;
                        String having = null;
                        String orderBy = null;

                        //query to get the cursor
                        cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, null);
                        if (cursor == null || !cursor.moveToFirst()) {
                            //no items
                        } else {
                            do {
                                final ColumnItem item = new ColumnItem();
                                item.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                                item.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                                if (item.title != null) {
                                    item.title = URLDecoder.decode(item.title);
                                }
                                item.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                                if (item.url != null) {
                                    item.url = URLDecoder.decode(item.url);
                                }
                                item.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
                                if (item.author != null) {
                                    item.author = URLDecoder.decode(item.author);
                                }

                                // Albums put in the map before the load finished keep their
                                // existing object, and the stored row is skipped.
                                if(!albums.containsKey(item.id)) {
                                    albums.put(item.id, item);
                                }

                            } while (cursor.moveToNext());
                        }
                        // Set only when the query completes. After an exception loaded stays false,
                        // so a later call loads again.
                        loaded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Cleared after the lock is released, whether or not the query succeeded.
                loadStarted = false;

                // Message 1 is sent after both success and failure, so listeners cannot tell from
                // it whether loaded became true.
                uiHandler.sendEmptyMessageDelayed(1, 0);
            }
        });

        return true;
    }

    /**
     * @return all the cached tasks
     */
    public ArrayList<ColumnItem> getAllCached() {
        // Returns a new list each call, but it holds the same ColumnItem objects as the map.
        if(!loaded) {
            return null;
        }

        final ArrayList<ColumnItem> tasks = new ArrayList<>();

        synchronized (database) {
            try {
                final Iterator it = albums.entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry item = (Map.Entry) it.next();
                    tasks.add((ColumnItem)item.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return tasks;
    }

    /**
     * Inserts on the executor; a row that fails to insert, for example a duplicate id, is logged
     * and left out of the map while the loop goes on.
     */
    public void insertAll(final ColumnItem items[], final boolean notify) {
        if (database == null || items == null || items.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    for (ColumnItem item : items) {
                        try {
                            final ContentValues values = toContentValues(item);
                            final String nullColumnHack = null;
                            long index = database.insertWithOnConflict(TABLE_NAME, nullColumnHack, values, SQLiteDatabase.CONFLICT_NONE);
                            // Positive row ids mean the insert succeeded, and only then is the map
                            // updated.
                            if(index > 0) {
                                albums.put(item.id, item);
                            }
                        } catch (Exception e) {
                            LogUtils.error(Log.getStackTraceString(e));
                        }
                    }
                }

                if (notify) {
                    uiHandler.sendEmptyMessageDelayed(2, 0);
                }
            }
        });
    }

    /**
     * Deletes each item's row and its map entry; the database deletes are committed together only
     * if the whole loop finishes.
     */
    public void updateItems(final ColumnItem items[], final boolean notify) {
        if(database == null || items == null || items.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        for (ColumnItem item : items) {
                            database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{item.id});
                            albums.remove(item.id);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    } finally {
                        database.endTransaction();
                    }
                }

                if (notify) {
                    uiHandler.sendEmptyMessageDelayed(2, 0);
                }
            }
        });
    }

    /**
     * columns[i] is the mask for items[i], and a length mismatch makes the call do nothing; no
     * listener message is sent afterwards.
     */
    public void updateAll(final ColumnItem items[], final int columns[]) {
        if (database == null || items == null || items.length <= 0 ||
            columns == null || columns.length != items.length) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        int index = 0;
                        for (ColumnItem item : items) {
                            // The index still advances past a null item to keep the pairing, for
                            // example items {a, null, b} with masks {1, 4, 2} update b's url.
                            if (item == null) {
                                ++index;
                                continue;
                            }

                            updateColumns(item, columns[index]);
                            ++index;
                        }

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * A listener equal to one already registered is ignored.
     */
    public void addListener(FavoriteListener newListener) {
        if(newListener == null) {
            return;
        }

        synchronized (listeners) {
            Iterator<FavoriteListener> props;
            for (props = listeners.iterator(); props.hasNext(); ) {
                final FavoriteListener listener = props.next();
                if(listener.equals(newListener)) {
                    return;
                }
            }
            listeners.add(newListener);
        }
    }

    public void removeListener(FavoriteListener oldListener) {
        if(oldListener == null) {
            return;
        }

        Iterator<FavoriteListener> props;
        synchronized(listeners) {
            int i = 0;
            for(props = listeners.iterator(); props.hasNext(); ) {
                final FavoriteListener listener = props.next();
                if(listener.equals(oldListener)) {
                    // Removes by position and returns at once, so the iterator is not used after
                    // the list changes.
                    listeners.remove(i);
                    return;
                }

                ++i;
            }
        }
    }


    /**
     * Once loaded, only the map is consulted and a missing id returns null; before that it reads
     * the database on the calling thread.
     */
    public ColumnItem findById(String id) {
        if(loaded) {
            synchronized (database) {
                if (albums.containsKey(id)) {
                    return albums.get(id);
                }else {
                    return null;
                }
            }
        }

        return queryById(id);
    }

    /**
     * Runs on the caller's thread, unlike updateAll, but takes the same lock, so it never
     * interleaves with executor tasks.
     */
    public void updateNode(final ColumnItem node, int columns) {
        if(database == null || node == null) {
            return;
        }

        synchronized (database) {
            try {
                updateColumns(node, columns);
            }catch(Exception e) {
                LogUtils.error(e);
            }
        }

    }

    @Override
    public void onVersionUpgrade(String dbUserId, int oldVersion, int newVersion) {
        // Upgrade and downgrade both drop the table and recreate it empty, so stored favorites are
        // discarded.
        database.execSQL(dropTableSql());
        database.execSQL(createTableSql());

    }

    @Override
    public void onVersionDowngrade(String dbUserId, int oldVersion, int newVersion) {
        database.execSQL(dropTableSql());
        database.execSQL(createTableSql());

    }

    @Override
    public int openVersion(SQLiteDatabase db, String dbUserId) {
        // The only assignment of database, and the version reported back is 1.
        database = db;
        return 1;
    }

    @Override
    public void onCreateTable(String dbUserId) {
        database.execSQL(createTableSql());
    }

    /**
     * Only for a logged-in user. It sends the remote toggle with false and adds the album to the
     * pending list, not the table. Listeners are notified on the caller's thread.
     */
    public void addFavorite(ColumnItem item, boolean notify) {
        if(item == null) {
            return;
        }

        if(loginHelper == null || !loginHelper.hasBduss()) {
            return;
        }

        final AlbumFavoriteUpdater updater = new AlbumFavoriteUpdater();
        updater.toggleAlbumFavorite(context, item.id, false);
        // put returns null only for a new id, so a repeated add does not duplicate the item, and a
        // new one goes first.
        if (pendingIds.put(item.id, 0) == null) {
            pendingTasks.add(0, item);
        }
        if (notify) {
            notifyDataChanged();
        }
    }

    public void removeFavorite(ColumnItem item, boolean notify) {
        if(item == null) {
            return;
        }

        if(loginHelper == null || !loginHelper.hasBduss()) {
            return;
        }

        final AlbumFavoriteUpdater updater = new AlbumFavoriteUpdater();
        // Here the toggle flag is true, the opposite of addFavorite.
        updater.toggleAlbumFavorite(context, item.id, true);
        pendingIds.remove(item.id);
        for(ColumnItem itemSrc : pendingTasks) {
            if (itemSrc.id != null && itemSrc.id.equals(item.id)) {
                pendingTasks.remove(itemSrc);
                // Stopping right after the removal keeps the for-each loop from advancing over a
                // changed list, which would throw ConcurrentModificationException.
                break;
            }
        }

        if (notify) {
            notifyDataChanged();
        }
    }

    /**
     * The loader is created once and reused. On success the pending set is replaced with the
     * server list. Both success and error end in onSyncDone.
     */
    public void syncRemote() {
        if(loginHelper == null || !loginHelper.hasBduss()) {
            return;
        }

        if(null == taskSync) {
            taskSync = new FavoriteAlbumLoader();
            taskSync.setListener(new FavoriteAlbumLoader.AlbumListListener() {
                @Override
                public void onAlbumsLoaded(ArrayList<ColumnItem> tasks) {
                    // The id set is rebuilt from the server list so that getPendingTask agrees
                    // with pendingTasks.
                    pendingIds.clear();
                    for (ColumnItem item : tasks) {
                        pendingIds.put(item.id, 0);
                    }
                    pendingTasks.clear();
                    pendingTasks.addAll(tasks);

                    notifyDataCleared();
                }

                @Override
                public void onError() {
                    notifyDataCleared();
                }
            });
        }
        taskSync.fetchAlbums(context);
    }

    /**
     * When logged out it returns the cached copy, or null before loading. When logged in it
     * returns the live pendingTasks list, so callers see later changes.
     */
    public ArrayList<ColumnItem> getAlbumList() {
        if(loginHelper == null || !loginHelper.hasBduss()) {
            return getAllCached();
        }

        return pendingTasks;
    }

    /**
     * A match returns a new empty ColumnItem as a marker, not the stored album, so only its
     * non-null result carries meaning.
     */
    public ColumnItem getPendingTask(String id) {
        if(loginHelper == null || !loginHelper.hasBduss()) {
            return null;
        }

        if(pendingIds.containsKey(id)) {
            return new ColumnItem();
        }
        else {
            return null;
        }
    }

    public interface AlbumListCallback {
        void onAlbumList(ArrayList<ColumnItem> albums, int code);
    }

}
