/*
 * Keeps favorite box items in two stores: a local SQLite table mirrored into an in-memory map,
 * and, while the user is logged in (hasBduss), an id map and list filled by a remote loader and
 * changed through remote toggles. The table is bound through CacheDbHelper callbacks, and
 * openVersion hands over the SQLiteDatabase, so most methods check database for null first. Bulk
 * writes and the full load run on a single-thread executor while locking on the database object,
 * then post messages to a Handler that fans out to listeners. getFavorites picks the remote list
 * when logged in and the cached table otherwise.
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
import com.britenia.zanplayer.business.remote.BoxFavoriteUpdater;
import com.britenia.zanplayer.business.remote.FavoriteBoxLoader;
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

public class FavoriteBoxStore implements CacheDbHelper.DbUserListener {
    private static FavoriteBoxStore instance;
    private CacheDbHelper dbManager;
    private SQLiteDatabase database;
    private ExecutorService executor;
    private Context context;
    /**
     * Mirror of the table keyed by id, in insertion order; it is read and written while holding
     * the database lock.
     */
    private Map<String, ColumnItem> nodeCache = new LinkedHashMap<>();
    /**
     * loading blocks a second concurrent load; loaded switches get and getCachedList from SQL
     * queries to this map.
     */
    boolean loading = false;
    boolean loaded = false;

    public static final String TABLE_NAME = "favorite_box_table";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_AUTHOR = "author";

    private LinkedList<FavoriteListener> listeners = new LinkedList<>();
    /**
     * Created with no looper argument, so it runs on the looper of the thread that built the
     * store: what 1 triggers onLoaded and what 2 triggers onChanged for every listener.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    notifyLoaded();
                    break;
                case 2:
                    notifyChanged();
                    break;
            }
        }
    };
    private LoginHelper loginHelper;
    /**
     * Ids of the logged-in user's favorites; only the keys matter (contains uses containsKey), and
     * every value is 0.
     */
    private Map<String, Integer> favoriteIds = new LinkedHashMap<>();
    /**
     * Logged-in favorites, newest first after add; getFavorites hands out this list itself, not a
     * copy.
     */
    private ArrayList<ColumnItem> favoriteList = new ArrayList<>();
    private FavoriteBoxLoader cloudLoader;

    public FavoriteBoxStore(Context context) {
        this.context = context;
        dbManager = CacheDbHelper.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
        // Binds the table before loginHelper is set; database stays null if binding has not called
        // openVersion.
        openDatabase();
        loginHelper = LoginHelper.getInstance(context);
    }

    public static synchronized FavoriteBoxStore getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            } else {
                // Only the application context is kept, and once an instance exists, later context
                // arguments are ignored; with a null context and no instance yet the result is
                // null.
                Context ctx = context.getApplicationContext();
                if (ctx == null) {
                    return null;
                }
                instance = new FavoriteBoxStore(ctx);
            }
        }
        return instance;
    }

    /**
     * Turns the current cursor row into an item, URL-decoding text columns; an error partway is
     * logged and the item is returned filled up to the failing column.
     */
    private ColumnItem readItem(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        ColumnItem ret = null;
        try {
            ret = new ColumnItem();
            ret.id = cursor.getString(cursor.getColumnIndex("id"));
            ret.title = cursor.getString(cursor.getColumnIndex("title"));
            if (ret.title != null) {
                ret.title = URLDecoder.decode(ret.title);
            }
            ret.url = cursor.getString(cursor.getColumnIndex("url"));
            if (ret.url != null) {
                ret.url = URLDecoder.decode(ret.url);
            }
            ret.author = cursor.getString(cursor.getColumnIndex("author"));
            if (ret.author != null) {
                ret.author = URLDecoder.decode(ret.author);
            }
        } catch (Exception e) {
            LogUtils.error(Log.getStackTraceString(e));
        }
        return ret;
    }

    /**
     * Updates only the columns whose bits are set in changes; e.g. changes = FLAG_TITLE |
     * FLAG_AUTHOR = 5 adds the title clause, leaves rest = 4 so a comma follows, skips url, adds
     * the author clause with rest = 0, giving "UPDATE favorite_box_table SET title='…', author='…'
     * WHERE id=?".
     */
    private void updateColumns(ColumnItem node, int changes) {
        if (database == null || node == null) {
            return;
        }

        String query = new String("UPDATE ") + "favorite_box_table" + " SET ";
        // rest drops each handled bit so a comma is added only while more flagged columns remain;
        // changes with none of the three bits leaves an empty SET list, and execSQL then throws to
        // the caller.
        int rest = changes;
        if ((changes & FLAG_TITLE) == FLAG_TITLE) {
            rest &= ~(FLAG_TITLE);
            query += COLUMN_TITLE + "=" +
                    ((node.title != null && node.title.length() > 0) ? "'" + URLEncoder.encode(node.title) + "'" : "''");
            if (rest != 0) {
                query += ", ";
            }
        }

        if ((rest & FLAG_URL) == FLAG_URL) {
            rest &= ~(FLAG_URL);
            query += COLUMN_URL + "=" +
                    ((node.url != null && node.url.length() > 0) ? "'" + URLEncoder.encode(node.url) + "'" : "''");
            if (rest != 0) {
                query += ", ";
            }
        }

        if ((rest & FLAG_AUTHOR) == FLAG_AUTHOR) {
            rest &= ~(FLAG_AUTHOR);
            query += COLUMN_AUTHOR + "=" +
                    ((node.author != null && node.author.length() > 0) ? "'" + URLEncoder.encode(node.author) + "'" : "''");
            if (rest != 0) {
                query += ", ";
            }
        }
        query += " WHERE ";
        query += COLUMN_ID + "=?";
        database.execSQL(query, new Object[]{node.id});
        // The cached copy, which may be a different object from node, gets only the flagged
        // fields; ids not yet cached are written to the table alone.
        if (nodeCache.containsKey(node.id)) {
            ColumnItem saved = nodeCache.get(node.id);
            if ((changes & FLAG_TITLE) == FLAG_TITLE) {
                saved.title = node.title;
            }
            if ((changes & FLAG_URL) == FLAG_URL) {
                saved.url = node.url;
            }
            if ((changes & FLAG_AUTHOR) == FLAG_AUTHOR) {
                saved.author = node.author;
            }
        }
    }

    public static final int DB_VERSION = 1;
    /**
     * Bit flags for updateColumns; combine them with | to update several columns at once.
     */
    public static final int FLAG_TITLE = 0x1;
    public static final int FLAG_URL = 0x2;
    public static final int FLAG_AUTHOR = 0x4;
    public static final int STATE_ADDED = 1;
    public static final int STATE_REMOVED = 2;

    private String createTableSql() {
        String cmd = new String();
        cmd += "CREATE TABLE IF NOT EXISTS ";
        cmd += "favorite_box_table";
        cmd += "(";
        // The id is the primary key, so one row per id.
        cmd += COLUMN_ID + " TEXT PRIMARY KEY, ";
        cmd += COLUMN_TITLE + " TEXT, ";
        cmd += COLUMN_URL + " TEXT, ";
        cmd += COLUMN_AUTHOR + " TEXT, ";
        // The int1–int5 and str1–str5 columns are created but no method here reads or writes them.
        cmd += "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ";
        cmd += "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT)";
        return cmd;
    }

    private String dropTableSql() {
        return new StringBuilder().append("DROP TABLE ").append("favorite_box_table").toString();
    }

    /**
     * Null fields are stored as empty strings, so a null title comes back from readItem as "", not
     * null.
     */
    private ContentValues toContentValues(ColumnItem node) {
        if (node == null) {
            return null;
        }
        ContentValues v = new ContentValues();
        v.put(COLUMN_ID, node.id);
        v.put(COLUMN_TITLE, node.title != null ? URLEncoder.encode(node.title) : "");
        v.put(COLUMN_URL, node.url != null ? URLEncoder.encode(node.url) : "");
        v.put(COLUMN_AUTHOR, node.author != null ? URLEncoder.encode(node.author) : "");
        return v;
    }

    private void notifyChanged() {
        // Listener calls run while holding the listeners lock, so addListener and removeListener
        // from another thread wait until the loop ends.
        synchronized (listeners) {
            Iterator last = listeners.iterator();
            while (last.hasNext()) {
                FavoriteListener listener = (FavoriteListener) last.next();
                if (listener != null) {
                    listener.onChanged();
                }
            }
        }
    }

    private void notifyLoaded() {
        synchronized (listeners) {
            Iterator last = listeners.iterator();
            while (last.hasNext()) {
                FavoriteListener listener = (FavoriteListener) last.next();
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        }
    }

    private void notifyReset() {
        synchronized (listeners) {
            Iterator last = listeners.iterator();
            while (last.hasNext()) {
                FavoriteListener listener = (FavoriteListener) last.next();
                if (listener != null) {
                    listener.onReset();
                }
            }
        }
    }

    /**
     * Returns the first row whose id matches, or null when there is no row, no database, or the
     * query fails; the cursor is closed on the success path.
     */
    private ColumnItem queryItem(String id) {
        if (database == null) {
            return null;
        }
        ColumnItem node = null;
        synchronized (database) {
            try {
                Cursor cursor = database.query(TABLE_NAME, (String[])null, COLUMN_ID + "=?", new String[]{id}, (String)null, (String)null, (String)null);
                if (cursor != null && cursor.moveToFirst()) {
                    node = readItem(cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return node;
    }

    /**
     * Returns false if a database is already held; otherwise true only when bindUser has called
     * openVersion by the time it returns.
     */
    public boolean openDatabase() {
        if (database != null) {
            return false;
        } else {
            dbManager.bindUser(TABLE_NAME, this);
            return database != null;
        }
    }

    /**
     * Returns false with no database or while a load is running; when already loaded it calls
     * onLoaded at once on the caller's thread and returns true.
     */
    public boolean loadFavorites() {
        if (database == null) {
            return false;
        } else if (loaded) {
            notifyLoaded();
            return true;
        } else if (loading) {
            return false;
        } else {
            loading = true;
            executor.submit(new Runnable() {
                public void run() {
                    synchronized (database) {
                        Cursor cursor = null;
                        try {
                            // An empty selection with no arguments reads every row of the table.
                            cursor = database.query(FavoriteBoxStore.TABLE_NAME, null, "", new String[0], null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    ColumnItem node = new ColumnItem();
                                    node.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                                    node.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                                    if (node.title != null) {
                                        node.title = URLDecoder.decode(node.title);
                                    }
                                    node.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                                    if (node.url != null) {
                                        node.url = URLDecoder.decode(node.url);
                                    }
                                    node.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
                                    if (node.author != null) {
                                        node.author = URLDecoder.decode(node.author);
                                    }
                                    // Entries already in the cache, for example from an insertAll
                                    // that ran first, are kept instead of being replaced by the
                                    // row read here.
                                    if (!nodeCache.containsKey(node.id)) {
                                        nodeCache.put(node.id, node);
                                    }
                                } while (cursor.moveToNext());
                            }
                            // loaded is set only when the whole read succeeds; after a failure it
                            // stays false, so a later call can retry.
                            loaded = true;
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    // Runs even when the read failed, so listeners still get onLoaded through
                    // message 1.
                    loading = false;
                    handler.sendEmptyMessageDelayed(1, 0L);
                }
            });
            return true;
        }
    }

    /**
     * Inserts each item in a background task without a transaction; a failing insert is logged and
     * that item is skipped while the rest continue.
     */
    public void insertAll(final ColumnItem[] items, final boolean bNotifyOnDataChange) {
        if (database == null || items == null || items.length <= 0) {
            return;
        }
        executor.submit(new Runnable() {
            public void run() {
                synchronized (database) {
                    ColumnItem[] nodes = items;
                    int count = nodes.length;

                    for(int index = 0; index < count; ++index) {
                        ColumnItem ns = nodes[index];

                        try {
                            if (database.insertWithOnConflict(TABLE_NAME, (String)null, FavoriteBoxStore.this.toContentValues(ns), 0) > 0L) {
                                // The caller's own objects are placed in the cache, so later
                                // changes to them show up in get and getCachedList.
                                nodeCache.put(ns.id, ns);
                            }
                        } catch (Exception e) {
                            LogUtils.error(Log.getStackTraceString(e));
                        }
                    }
                }

                if (bNotifyOnDataChange) {
                    handler.sendEmptyMessageDelayed(2, 0L);
                }

            }
        });
    }

    /**
     * Acts only when logged in: toggles the favorite remotely (false means add here), records the
     * id and puts the item at the front; the local table is not touched and onChanged runs on the
     * caller's thread.
     */
    public void add(ColumnItem task, boolean bNotifyOnDataChange) {
        if (task == null) {
            return;
        }
        if (loginHelper != null && loginHelper.hasBduss()) {
            new BoxFavoriteUpdater().toggleBoxFavorite(context, task.id, false);
            favoriteIds.put(task.id, 0);
            favoriteList.add(0, task);
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }

    /**
     * After a load, answers from the cache alone, so an id missing there gives null; before that,
     * each call queries the table.
     */
    public ColumnItem get(String id) {
        if (loaded) {
            synchronized (database) {
                if (nodeCache.containsKey(id)) {
                    return nodeCache.get(id);
                }
            }
            return null;
        } else {
            return queryItem(id);
        }
    }

    /**
     * Returns a new empty item as a presence marker, not the stored favorite; logged out it always
     * returns null.
     */
    public ColumnItem contains(String id) {
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (favoriteIds.containsKey(id)) {
                return new ColumnItem();
            }
            return null;
        }
        return null;
    }

    public void removeListener(FavoriteListener oldListener) {
        if (oldListener == null) {
            return;
        } else {
            synchronized (listeners) {
                // i tracks the iterator's position so the first listener equal to oldListener can
                // be removed by index.
                int i = 0;
                Iterator last = listeners.iterator();

                while (last.hasNext()) {
                    FavoriteListener listener = (FavoriteListener) last.next();
                    if (listener.equals(oldListener)) {
                        listeners.remove(i);
                        break;
                    }
                    ++i;
                }
            }
        }
    }

    /**
     * Despite the name, deletes each item's row and cache entry in one transaction; an exception
     * rolls back every delete in the batch.
     */
    public void updateItems(final ColumnItem[] items, final boolean bNotifyOnDataChange) {
        if (database == null || items == null || items.length <= 0) {
            return;
        }
        executor.submit(new Runnable() {
            public void run() {
                synchronized (database) {
                    database.beginTransaction();

                    try {
                        ColumnItem[] nodes = items;
                        int count = nodes.length;

                        for(int index = 0; index < count; ++index) {
                            ColumnItem ns = nodes[index];
                            database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{ns.id});
                            nodeCache.remove(ns.id);
                        }

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    } finally {
                        database.endTransaction();
                    }
                }

                if (bNotifyOnDataChange) {
                    handler.sendEmptyMessageDelayed(2, 0L);
                }

            }
        });
    }

    public void remove(ColumnItem task, boolean bNotifyOnDataChange) {
        if (task == null) {
            return;
        }
        // Mirrors add: the remote toggle with true removes the favorite, then the id and the first
        // list item with that id are dropped.
        if (loginHelper != null && loginHelper.hasBduss()) {
            new BoxFavoriteUpdater().toggleBoxFavorite(context, task.id, true);
            favoriteIds.remove(task.id);
            Iterator last = favoriteList.iterator();

            while (last.hasNext()) {
                ColumnItem item = (ColumnItem) last.next();
                if (item.id != null && item.id.equals(task.id)) {
                    // Removing through the list while iterating is only valid because the loop
                    // breaks right after.
                    favoriteList.remove(item);
                    break;
                }
            }
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }

    /**
     * Only while logged in; the loader and its listener are created once and reused for every
     * later refresh.
     */
    public void refreshFromCloud() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (cloudLoader == null) {
                cloudLoader = new FavoriteBoxLoader();
                cloudLoader.setListener(new FavoriteBoxLoader.BoxListListener() {
                    /**
                     * Called when favorite boxes loaded successfully
                     * @param boxes List of favorite boxes
                     */
                    @Override
                    public void onBoxesLoaded(ArrayList<ColumnItem> boxes) {
                        // The id map and list are both replaced with the remote result before
                        // listeners get onReset.
                        favoriteIds.clear();
                        for (ColumnItem item : boxes) {
                            favoriteIds.put(item.id, 0);
                        }
                        favoriteList.clear();
                        favoriteList.addAll(boxes);
                        notifyReset();
                    }

                    /**
                     * Called when loading favorite boxes failed
                     */
                    @Override
                    public void onError() {
                        // Failure also sends onReset, so listeners get an answer either way while
                        // the old list stays unchanged.
                        notifyReset();
                    }
                });
            }
            cloudLoader.fetchBoxes(context);
        }
    }

    /**
     * changes[k] holds the flag mask for items[k], so both arrays must be the same length; null
     * items are skipped and no listener is notified.
     */
    public void updateAll(final ColumnItem[] items, final int[] changes) {
        if (database == null || items == null || items.length <= 0 ||
                changes == null || changes.length != items.length) {
            return;
        }
        executor.submit(new Runnable() {
            public void run() {
                synchronized (database) {
                    database.beginTransaction();

                    try {
                        int i = 0;
                        ColumnItem[] nodes = items;
                        int count = nodes.length;

                        // i advances in the loop header and index in the body, so both move once
                        // per pass and stay equal.
                        for(int index = 0; index < count; ++i) {
                            ColumnItem ns = nodes[index];
                            if (ns != null) {
                                updateColumns(ns, changes[i]);
                            }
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

    @Override
    public void onVersionUpgrade(String tableName, int oldVersion, int newVersion) {
        // An upgrade discards every stored row by dropping and recreating the table.
        database.execSQL(this.dropTableSql());
        database.execSQL(this.createTableSql());
    }

    @Override
    public void onVersionDowngrade(String tableName, int oldVersion, int newVersion) {
        database.execSQL(this.dropTableSql());
        database.execSQL(this.createTableSql());
    }

    @Override
    public int openVersion(SQLiteDatabase db, String tableName) {
        this.database = db;
        return DB_VERSION;
    }

    @Override
    public void onCreateTable(String tableName) {
        database.execSQL(this.createTableSql());
    }

    /**
     * Unlike the batch methods this runs at once on the caller's thread, holding the database
     * lock; SQL errors are logged instead of thrown.
     */
    public void updateNode(final ColumnItem node, final int changes) {
        if (database == null || node == null) {
            return;
        }
        synchronized (database) {
            try {
                updateColumns(node, changes);
            }
            catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * onLoaded comes after loadFavorites, onChanged after writes that ask for notification, and
     * onReset after a cloud refresh succeeds or fails.
     */
    public static interface FavoriteListener {
        void onLoaded();
        void onChanged();
        void onReset();
    }

    public void addListener(FavoriteListener newListener) {
        if (newListener == null) {
            return;
        } else {
            synchronized (listeners) {
                // A listener equal to one already registered is ignored, so each is called once
                // per event.
                Iterator last = listeners.iterator();

                while (last.hasNext()) {
                    FavoriteListener listener = (FavoriteListener) last.next();
                    if (listener.equals(newListener)) {
                        return;
                    }
                }
                listeners.add(newListener);
            }
        }
    }

    /**
     * Returns all locally cached favorite items.
     * @return the cached items, or null before they have been loaded
     */
    public ArrayList<ColumnItem> getCachedList() {
        if (!loaded) {
            return null;
        }
        // Builds a new list in cache insertion order, but the items are the cached objects
        // themselves.
        final ArrayList<ColumnItem> ret = new ArrayList<>();
        synchronized (database) {
            try {
                Iterator<Map.Entry<String, ColumnItem>> iterator = nodeCache.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ColumnItem> entry = iterator.next();
                    ret.add(entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Logged out this can still be null before the load finishes; logged in it is the live list
     * that add, remove and refreshFromCloud change.
     */
    public ArrayList<ColumnItem> getFavorites() {
        if (loginHelper == null || !loginHelper.hasBduss()) {
            return getCachedList();
        }
        return favoriteList;
    }

    public static interface FavoriteResultCallback {
        /**
         * @param boxes Favorite boxes
         * @param code Result code for the request
         */
        void onResult(ArrayList<ColumnItem> boxes, int code);
    }
}
