/*
 * Keeps favorite singers in two places: a remote list for a signed-in user, handled through
 * FavoriteArtistLoader and ArtistFavorite, and a local SQLite table mirrored in an in-memory cache
 * for use without sign-in. The table receives its database from CacheDbHelper through the
 * DbUserListener callbacks after openDatabase, which the constructor calls, binds it. Bulk
 * updates, loads, inserts and deletes run on one single-thread executor, each under a lock on the
 * database object, and report back through a Handler that calls listeners on its Looper thread.
 * getSingers picks the remote list when hasBduss() is true and a copy of the local cache
 * otherwise.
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
import com.britenia.zanplayer.business.remote.ArtistFavorite;
import com.britenia.zanplayer.business.remote.FavoriteArtistLoader;
import com.britenia.zanplayer.utils.log.LogUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A database manager to provide utility methods for 'favorite_singer_table' table.
 */
public class FavoriteSingerManager implements CacheDbHelper.DbUserListener {
    public static final String TABLE_NAME = "favorite_singer_table";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ALBUM_TOTAL = "album_total";

    /**
     * Bit flags picking which columns updateSinger and updateSingers write; combine them with |,
     * so FLAG_TITLE | FLAG_ALBUM_TOTAL is 5.
     */
    public static final int FLAG_TITLE = 1 << 0;
    public static final int FLAG_URL = 1 << 1;
    public static final int FLAG_ALBUM_TOTAL = 1 << 2;
    
    public static final int MSG_NOTIFY_INITIALIZED = 1;    
    public static final int MSG_NOTIFY_CHANGED = 2;
    
    /**
     * Equals MSG_NOTIFY_INITIALIZED, so when loadAll posts it the handler dispatches it to
     * notifyInitialized.
     */
    public static final int MSG_NOTIFY_LOADED = 1;    

    private static FavoriteSingerManager instance = null;

    /**
     * A CacheDb manager to manage all database operations.
     */
    private CacheDbHelper dbManager;

    /**
     * Local mirror of the table keyed by id in insertion order; filled by loadAll and
     * insertSingers, patched by updateColumns, trimmed by deleteSingers, and read or written only
     * while the database lock is held.
     */
    private Map<String, ColumnItem> cachedSingers = new LinkedHashMap<String, ColumnItem>();
    private SQLiteDatabase database;
    private Context context;

    /**
     * One worker thread, so submitted tasks run one at a time in submission order; an update
     * queued after an insert sees the inserted row.
     */
    private ExecutorService executor;
    /**
     * loading marks a loadAll task queued, running or done, and loaded a completed read; both are
     * volatile because the worker writes them and other threads read them.
     */
    volatile boolean loading = false;
    volatile boolean loaded = false;

    private LinkedList<SingerListener> listeners = new LinkedList<SingerListener>();

    /**
     * Created with no Looper argument, so messages are handled on the thread that built the
     * manager; value 1 reaches notifyInitialized and value 2 notifyChanged.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_NOTIFY_INITIALIZED:
                notifyInitialized();
                break;
            case MSG_NOTIFY_CHANGED:
                notifyChanged();
                break;
            default:
                break;
            }
        }
    };

    public static synchronized FavoriteSingerManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            context = context.getApplicationContext();
            if (context == null) {
                return null;
            }
            instance = new FavoriteSingerManager(context);
        }
        return instance;
    }
    
    public interface SingerLoadCallback {
        public void onSingersReady(ArrayList<ColumnItem> singerList, int cookieId);
    }
    
    /**
     * Remote favorites: favoriteIds holds ids for membership tests with meaningless 0 values,
     * favoriteList the items in display order.
     */
    private Map<String, Integer> favoriteIds = new LinkedHashMap<String, Integer>();
    private ArrayList<ColumnItem> favoriteList = new ArrayList<ColumnItem>();
    // remote favorite loader
    private FavoriteArtistLoader loader;
    private LoginHelper loginHelper; 
    
    /**
     * dbManager must be set before openDatabase, which calls bindUser on it.
     */
    public FavoriteSingerManager(Context c) {
        context = c;
        dbManager = CacheDbHelper.getInstance(c);
        executor = Executors.newSingleThreadExecutor();

        openDatabase();

        loginHelper = LoginHelper.getInstance(c);
    }
    
    /**
     * Does nothing without a signed-in user; the loader and its listener are built once, and each
     * call issues a new fetch whose result replaces both remote collections and triggers onLoaded,
     * also on error.
     */
    public void loadFavorites() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (null == loader) {
                loader = new FavoriteArtistLoader();
                loader.setListener(new FavoriteArtistLoader.ArtistListListener() {
                    @Override
                    public void onArtistsLoaded(ArrayList<ColumnItem> tasks) {
                        favoriteIds.clear();
                        for(ColumnItem task : tasks) {
                            favoriteIds.put(task.id, 0);
                        }
                        favoriteList.clear();
                        favoriteList.addAll(tasks);
                        notifyLoaded();
                    }
                    @Override
                    public void onError() {
                        notifyLoaded();
                    }
                });
            }
            loader.fetchArtists(context);
        }
    }

    /**
     * favoriteList gets the item at index 0 on every call, even when its id is already listed,
     * while favoriteIds keeps one key per id.
     */
    public void addFavorite(ColumnItem task, final boolean bNotifyOnDataChange) {
        if (task == null) {
            return;
        }

        if (loginHelper != null && loginHelper.hasBduss()) {
            ArtistFavorite j = new ArtistFavorite();
            // false is passed here and true in removeFavorite; the local lists change right after
            // the request is issued.
            j.setArtistFavorite(context, task.id, false);
            
            favoriteIds.put(task.id, 0);
            favoriteList.add(0, task);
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
            ArtistFavorite j = new ArtistFavorite();
            j.setArtistFavorite(context, task.id, true);
            
            favoriteIds.remove(task.id);
            // Only the first entry with a matching id is removed, and the break ends the for-each
            // before it touches the changed list.
            for (ColumnItem one : favoriteList) {
                if (one.id != null && one.id.equals(task.id)) {
                    favoriteList.remove(one);
                    break;
                }
            }
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }
   
    // Returns an empty placeholder item when the singer is among the remote favorites
    public ColumnItem isFavorite(String singerId) {
        // Only membership is checked; the returned item has no fields set.
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (favoriteIds.containsKey(singerId)) {
                ColumnItem task = new ColumnItem();
                
                return task;
            }
        }
        return null;
    }
    
    /**
     * Listeners equal to one already registered are ignored.
     */
    public void addListener(SingerListener newListener) {
        if (newListener != null) {
            synchronized (listeners) {
                for (SingerListener listener : listeners) {
                    if (listener.equals(newListener)) {
                        return;
                    }
                }
                listeners.add(newListener);                
            }            
        }
    }

    public void removeListener(SingerListener oldListener) {
        if (oldListener != null) {
            synchronized (listeners) {
                int i = 0;
                for (SingerListener listener : listeners) {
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
     * Each notify method holds the listeners lock for its whole loop, so registration from other
     * threads waits until every callback returns.
     */
    private void notifyChanged() {
        synchronized (listeners) {
            for (SingerListener listener : listeners) {
                if (null != listener) listener.onChanged();
            }
        }
    }

    private void notifyInitialized() {
        synchronized (listeners) {
            for (SingerListener listener : listeners) {
                if (null != listener) listener.onInitialized();
            }
        }
    }
    
    private void notifyLoaded() {
        synchronized (listeners) {
            for (SingerListener listener : listeners) {
                if (null != listener) listener.onLoaded();
            }
        }
    }

    /**
     * Both version changes drop and recreate the table, losing every stored row; cachedSingers is
     * not touched here.
     */
    @Override
    public void onVersionUpgrade(String dbUserId, int oldVersion,
            int newVersion) {
        database.execSQL(buildDropTableSql());
        database.execSQL(buildCreateTableSql());
    }

    @Override
    public void onVersionDowngrade(String dbUserId, int oldVersion,
            int newVersion) {
        database.execSQL(buildDropTableSql());
        database.execSQL(buildCreateTableSql());
    }

    /**
     * Stores the shared database handed over by CacheDbHelper; openDatabase reports success only
     * if this has run by the time bindUser returns. The version reported is always 1.
     */
    @Override
    public int openVersion(SQLiteDatabase db, String dbUserId) {
        database = db;
        return 1;
    }

    @Override
    public void onCreateTable(String dbUserId) {
        // Relies on openVersion having stored the database first.
        database.execSQL(buildCreateTableSql());
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless; the int1 to int5 and str1 to str5 columns are
     * never read or written by this class.
     */
    private String buildCreateTableSql() {
        String sql = new String();

        sql += "CREATE TABLE IF NOT EXISTS ";
        sql += TABLE_NAME;
        sql += "(";
        sql += COLUMN_ID + " TEXT PRIMARY KEY, ";
        sql += COLUMN_TITLE + " TEXT, ";
        sql += COLUMN_URL + " TEXT, ";
        sql += COLUMN_ALBUM_TOTAL  + " INTEGER, ";
        sql += "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ";
        sql += "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT)";

        return sql;
    }

    /**
     * Without IF EXISTS, SQLite makes execSQL throw when the table is absent.
     */
    private String buildDropTableSql() {
        String sql = new String();
        sql += "DROP TABLE ";
        sql += TABLE_NAME;
        return sql;
    }

    /**
     * Builds one UPDATE for the columns chosen by mask and then mirrors them into the cached item.
     * Callers must hold the database lock; both updateSinger and the updateSingers task do.
     */
    private void updateColumns(final ColumnItem node, final int mask) {
        if (database == null || node == null) {
            return;
        }

        int remainMask = mask;
        String sql = new String();
        sql += "UPDATE ";
        sql += TABLE_NAME;
        sql += " SET ";

        if ((remainMask & FLAG_TITLE) == FLAG_TITLE) {
            sql += COLUMN_TITLE + "=";
            // Text goes in as a quoted literal after URL-encoding, which turns an apostrophe into
            // %27 and a space into +; null or empty text becomes ''. readSingerFromCursor and
            // loadAll decode it back.
            sql += node.title != null && node.title.length() > 0 ? "'"
                    + URLEncoder.encode(node.title) + "'" : "''";

            // Clearing each handled bit lets the code add a comma only when a later flag is still
            // set. With mask 5, remainMask is 4 after the title, so ", " is added; the URL is
            // skipped; after album_total it is 0, and the SET list ends there.
            remainMask &= ~FLAG_TITLE;
            if (remainMask != 0) {
                sql += ", ";
            }
        }

        if ((remainMask & FLAG_URL) == FLAG_URL) {
            sql += COLUMN_URL + "=";
            sql += node.url != null && node.url.length() > 0 ? "'" + URLEncoder.encode(node.url)
                    + "'" : "''";

            remainMask &= ~FLAG_URL;
            if (remainMask != 0) {
                sql += ", ";
            }
        }
        
        if ((remainMask & FLAG_ALBUM_TOTAL) == FLAG_ALBUM_TOTAL) {
            sql += COLUMN_ALBUM_TOTAL + "=";
            // Written as a bare number, unquoted.
            sql += Long.toString(node.albumTotal);

            remainMask &= ~FLAG_ALBUM_TOTAL;
            if (remainMask != 0) {
                sql += ", ";
            }
        }

        sql += " WHERE ";
        sql += COLUMN_ID + "=?";
        // The id is a bound argument; a missing row just leaves zero rows changed.
        database.execSQL(sql, new Object[] { node.id });

        // Only the masked fields are copied into the cached object in place; ids not in the cache
        // are not added.
        if (cachedSingers.containsKey(node.id)) {
            ColumnItem liked = cachedSingers.get(node.id);
            if ((mask & FLAG_TITLE) == FLAG_TITLE)
                liked.title = node.title;
            if ((mask & FLAG_URL) == FLAG_URL)
                liked.url = node.url;
            if ((mask & FLAG_ALBUM_TOTAL) == FLAG_ALBUM_TOTAL)
                liked.albumTotal = node.albumTotal;
        }
    }

    /**
     * Updates the given singers on the worker thread in one transaction.
     * 
     * @param nodes
     *            : The singers to update; null entries are skipped.
     * @param masks
     *            : The column mask for each singer, same length as nodes.
     */
    public void updateSingers(final ColumnItem[] nodes, final int[] masks) {
        // Mismatched array lengths make the whole call a no-op. The work is queued, so nothing has
        // changed yet when this returns.
        if (database == null || nodes == null || nodes.length <= 0 || masks == null
                || masks.length != nodes.length) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    // All rows share one transaction: an exception skips setTransactionSuccessful,
                    // so endTransaction rolls back every row, while cached objects already patched
                    // by updateColumns keep their new values.
                    database.beginTransaction();
                    int i = 0;
                    try {
                        for (ColumnItem node : nodes) {
                            if (node == null) {
                                // i advances for skipped nulls too, so masks[i] stays paired with
                                // nodes[i].
                                ++i;
                                continue;
                            }

                            updateColumns(node, masks[i++]);
                        }

                        database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        LogUtils.error(ex);
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        });
    }
    
    /**
     * Updates the columns selected by the mask for one singer.
     * 
     * @param node
     * @param mask
     *            : The user defined column mask.
     */
    public void updateSinger(final ColumnItem node, final int mask) {
        // Runs on the calling thread, unlike updateSingers, and may wait for the database lock
        // while a worker task holds it.
        if (database == null || node == null) {
            return;
        }

        synchronized (database) {
            try {
                updateColumns(node, mask);
            } catch (Exception ex) {
                LogUtils.error(ex);
            }
        }        
    }

    /**
     * Encodes title and url the same way updateColumns does, with null becoming an empty string;
     * only the four named columns are set.
     */
    private ContentValues toContentValues(ColumnItem node) {
        if (node == null) {
            return null;
        }

        ContentValues val = new ContentValues();
        val.put(COLUMN_ID, node.id);
        val.put(COLUMN_TITLE, node.title != null ? URLEncoder.encode(node.title) : "");
        val.put(COLUMN_URL, node.url != null ? URLEncoder.encode(node.url) : "");
        val.put(COLUMN_ALBUM_TOTAL, node.albumTotal);
        return val;
    }

    /**
     * If a column read throws, the exception is logged and the partly filled item is still
     * returned.
     */
    private ColumnItem readSingerFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        ColumnItem singer = null;
        try {
            singer = new ColumnItem();
            singer.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));

            singer.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            if (singer.title != null) {
                singer.title = URLDecoder.decode(singer.title);
            }

            singer.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
            if (singer.url != null) {
                singer.url = URLDecoder.decode(singer.url);
            }

            singer.albumTotal = cursor.getInt(cursor.getColumnIndex(COLUMN_ALBUM_TOTAL));
        } catch (Exception e) {
            LogUtils.error(Log.getStackTraceString(e));
        }
        return singer;
    }

    /**
     * Reads straight from the table, for getFavorite before the cache is loaded; returns null when
     * there is no database, no matching row or an error.
     */
    private ColumnItem queryById(String singerId) {
        if(null == database) return null;
        
        Cursor cursor = null;
        try {
            synchronized (database) {
                cursor = database.query(TABLE_NAME, null, COLUMN_ID + "=?",
                        new String[] { singerId }, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    return readSingerFromCursor(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
    
    /**
     * Returns false when a database is already set, so true means the database was bound by this
     * call.
     */
    public boolean openDatabase() {
        if (database != null) {
            return false;
        }

        dbManager.bindUser(TABLE_NAME, this);
        return database != null;
    }
    
    /**
     * Three outcomes: once loaded, listeners get onInitialized at once on the calling thread and
     * true is returned; while a read is queued or running, false is returned; otherwise a
     * background read of the whole table is queued and true returned.
     */
    public boolean loadAll() {
        if (database == null) {
            return false;
        }
        // cached already!
        if (loaded) {
            notifyInitialized();
            return true;
        } 
        if (loading) {
            return false;
        }
        loading = true;
        
        executor.submit(new Runnable() {                
            @Override
            public void run() {                
                synchronized (database) {
                    Cursor cursor = null;
                    try {
                        // An empty selection with no arguments reads every row.
                        cursor = database.query(TABLE_NAME, null, "",
                                new String[] {}, null, null, null, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                ColumnItem singer = new ColumnItem();
                                singer.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));

                                singer.title = cursor.getString(cursor
                                        .getColumnIndex(COLUMN_TITLE));
                                if (singer.title != null) {
                                    singer.title = URLDecoder.decode(singer.title);
                                }

                                singer.albumTotal = cursor
                                        .getInt(cursor.getColumnIndex(COLUMN_ALBUM_TOTAL));
                                
                                singer.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                                if (singer.url != null) {
                                    singer.url = URLDecoder.decode(singer.url);
                                }
                                
                                // Ids already cached, such as those added by an insertSingers task
                                // that ran earlier, keep their existing object.
                                if (!cachedSingers.containsKey(singer.id)) {                                    
                                    cachedSingers.put(singer.id, singer);
                                }
                            } while (cursor.moveToNext());
                        }
                        loaded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure loaded stays false and loading is cleared so a later loadAll
                        // can retry; rows cached before the error stay cached.
                        loading = false;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Posted after failures as well; the handler turns it into onInitialized on its
                // Looper thread.
                handler.sendEmptyMessageDelayed(MSG_NOTIFY_LOADED, 0);
            }
        });
        return true;
    }

    /**
     * Returns null until loadAll has completed; otherwise a new list of the cached items, so
     * changing the list leaves the map alone, though the items themselves are shared.
     */
    public ArrayList<ColumnItem> getCachedSingers() {
        if (!loaded) {            
            return null;
        }

        ArrayList<ColumnItem> singers = new ArrayList<ColumnItem>();
        synchronized (database) {
            try {
                Iterator<Entry<String, ColumnItem>>它 = cachedSingers.entrySet()
                        .iterator();
                while (它.hasNext()) {
                    Map.Entry<String, ColumnItem> pair = (Map.Entry<String, ColumnItem>) 它
                            .next();
                    singers.add(pair.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return singers;
    }
    
	/**
	 * A signed-in user gets the live remote list; others get a copy of the local cache, or null
	 * before it is loaded.
	 */
	public ArrayList<ColumnItem> getSingers() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            return favoriteList;
        }
        return getCachedSingers();
    }
	
    /**
     * A null element throws inside the transaction, which is then rolled back, while cache entries
     * removed before it stay removed.
     */
    public void deleteSingers(final ColumnItem[] singers, final boolean notify) {
        if (database == null || null == singers || singers.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        for (ColumnItem singer : singers) {
                            database.delete(TABLE_NAME, COLUMN_ID + "=?",
                                    new String[] { singer.id });
                            cachedSingers.remove(singer.id);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception ex) {
                        LogUtils.error(ex);
                    } finally {
                        database.endTransaction();
                    }
                }

                // Posted whether or not the transaction committed.
                if (notify) {
                    handler.sendEmptyMessageDelayed(MSG_NOTIFY_CHANGED, 0);
                }
            }
        });
    }

    /**
     * Rows are inserted one by one without a transaction; a failing row is logged and the
     * remaining rows are still tried.
     */
    public void insertSingers(final ColumnItem[] singers, final boolean notify) {
        if (database == null || null == singers || singers.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    for (ColumnItem one : singers) {
                        try {                            
                            // With CONFLICT_NONE an id already stored fails the insert, which then
                            // returns -1, so only new rows, with positive row ids, enter the
                            // cache.
                            long status = database.insertWithOnConflict(TABLE_NAME, null,
                                                toContentValues(one),
                                                SQLiteDatabase.CONFLICT_NONE);
                            if (status > 0) {
                                cachedSingers.put(one.id, one);
                            }
                        } catch (Exception ex) {
                            LogUtils.error(Log.getStackTraceString(ex));
                        }
                    }
                }

                if (notify) {
                    handler.sendEmptyMessageDelayed(MSG_NOTIFY_CHANGED, 0);
                }
            }
        });
    }

    /**
     * Before loading completes it queries the table directly; once loaded it uses only the cache
     * and returns null for ids not in it.
     */
    public ColumnItem getFavorite(String singerId) {
        if (loaded) {
            synchronized (database) {
                if (cachedSingers.containsKey(singerId)) {
                    return cachedSingers.get(singerId);
                }
            }
        } else {
            return queryById(singerId);
        }

        return null;
    }

    /**
     * onLoaded comes only from the remote loader callbacks, while the local loadAll result arrives
     * as onInitialized.
     */
    public interface SingerListener {
        public void onLoaded();
        
        public void onChanged();
        
        public void onInitialized();
    }
    
}
