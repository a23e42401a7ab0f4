/*
 * Tracks liked songs in one of two stores, chosen by LoginHelper.hasBduss(). When that is true,
 * likedIds and likedTasks hold the server list loaded by loadRemote and patched by addLike and
 * removeLike, and each of those also sends a ShowSongFavorite request. When it is false, songs
 * live in the like_song_table SQLite table and in a cachedTasks map mirrored from it.
 * loadFromDatabase, insertTasks, deleteTasks and updateTasks queue jobs on one single-thread
 * executor and lock on the database object, which only the openVersion callback assigns.
 * Completion is posted through the Handler, so listener callbacks run on the thread that created
 * the manager.
 */
package app.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.ShowSongFavorite;
import com.britenia.zanplayer.business.remote.ShowSongsLoader;
import com.britenia.zanplayer.utils.log.LogUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LikeSongManager implements CacheDbHelper.DbUserListener {
    public static final String TABLE_NAME = "like_song_table";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_TITLE = "title";

    public static final String COLUMN_ALBUM_URL = "albumurl";

    public static final String COLUMN_SINGER_NAME = "singername";

    public static final int DB_VERSION = 1;

    /**
     * Bit flags for updateFields and updateTasks; OR them to pick columns. For example, FLAG_TITLE
     * | FLAG_SINGER_NAME = 0x05 rewrites the title and singer name.
     */
    public static final int FLAG_TITLE = 0x01;

    public static final int FLAG_ALBUM_URL = 0x02;

    public static final int FLAG_SINGER_NAME = 0x04;

    private static LikeSongManager instance;

    private CacheDbHelper dbHelper;

	private SQLiteDatabase database;

    private Context context;

    /**
     * Mirror of table rows keyed by song id, in insertion order. loadFromDatabase and insertTasks
     * fill it, deleteTasks trims it and updateColumns patches it, all while holding the database
     * lock.
     */
    private Map<String, PlayerTask> cachedTasks = new LinkedHashMap();

    /**
     * Set when a database load is queued and cleared only if that load throws, which blocks a
     * second concurrent load.
     */
    boolean loading = false;

    /**
     * Becomes true once every row has been read; it switches getTask and collectCachedTasks over
     * to cachedTasks.
     */
    boolean loaded = false;

    /**
     * A single worker thread, so queued database jobs never overlap and run in the order they were
     * submitted.
     */
    private ExecutorService executor;

    private LinkedList<LikeSongListener> listeners = new LinkedList<LikeSongListener>();

    public static final int MSG_NOTIFY_CHANGED = 1;

    public static final int MSG_NOTIFY_REFRESHED = 2;

    /**
     * Bound to the Looper of the thread that built the manager; background jobs post here so that
     * listeners are called on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_NOTIFY_CHANGED:
                notifyRefreshed();
                break;

            case MSG_NOTIFY_REFRESHED:
                notifyChanged();
                break;
            default:
                break;
            }
        }
    };

    private ShowSongsLoader remoteLoader;

    private LoginHelper loginHelper;

    /**
     * Used as a set of liked song ids; every value put here is 0.
     */
    private Map<String, Integer> likedIds = new LinkedHashMap<String, Integer>();

    private ArrayList<PlayerTask> likedTasks = new ArrayList<PlayerTask>();

    public interface LikeSongListener {
        public void onChanged();
        public void onRefreshed();
        public void onLoaded();
    }

    public interface LikeSongResultCallback {
        public void onResult(ArrayList<PlayerTask> results, int resultCode);
    }

    /**
     * The order matters: dbHelper must exist before openDatabase binds this object, and the
     * executor must exist before any load or write is queued.
     */
    public LikeSongManager(Context context) {
        this.context = context;
        this.dbHelper = CacheDbHelper.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
        openDatabase();
        loginHelper = LoginHelper.getInstance(context);
    }

    public static synchronized LikeSongManager getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return null;
            }
            instance = new LikeSongManager(appContext);
        }

        return instance;
    }

    /**
     * When logged in, returns the live remote list; otherwise returns a snapshot of the cache,
     * which is null until loadFromDatabase has finished.
     */
    public ArrayList<PlayerTask> getLikedTasks() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            return likedTasks;
        } else {
            return collectCachedTasks();
        }
    }

    /**
     * Returns false when the database is already open. Otherwise database is assigned only inside
     * the openVersion callback, so true means that binding through CacheDbHelper led to that
     * callback.
     */
    public boolean openDatabase() {
        if (database != null) {
            return false;
        }

        dbHelper.bindUser(TABLE_NAME, this);
        return database != null;
    }

    /**
     * Has three outcomes. If already loaded, it fires onRefreshed at once and returns true. If a
     * load is in flight, it returns false without queuing another. Otherwise it queues one read
     * job and returns true, and completion is signalled later through the handler.
     */
    public boolean loadFromDatabase() {
        if (database == null) {
            return false;
        }

        if (loaded) {
            notifyRefreshed();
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
                        // An empty selection with no arguments adds no WHERE clause, so every row
                        // is read.
                        cursor = database.query(TABLE_NAME, null, "", 
                                new String[] {}, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                PlayerTask task = new PlayerTask();
                                
                                task.mSongId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));

                                task.mSongName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));;
                                if (task.mSongName != null) {
                                    // Text columns are stored URL-encoded by toContentValues and
                                    // updateColumns, so they are decoded here; for example, a
                                    // stored title "A+B" becomes "A B".
                                    task.mSongName = URLDecoder.decode(task.mSongName);
                                }

                                task.mAlbumUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_URL));;
                                if (task.mAlbumUrl != null) {
                                    task.mAlbumUrl = URLDecoder.decode(task.mAlbumUrl);
                                }

                                task.mSingerName = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME));;
                                if (task.mSingerName != null) {
                                    task.mSingerName = URLDecoder.decode(task.mSingerName);
                                }

                                // An entry that is already cached, such as one put there by an
                                // earlier insertTasks job, is kept rather than replaced by the row
                                // read here.
                                if (!cachedTasks.containsKey(task.mSongId)) {
                                    cachedTasks.put(task.mSongId, task);
                                }
                            } while (cursor.moveToNext());
                        }

                        loaded = true;
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Resetting loading lets a later call retry, while loaded stays false.
                        loading = false;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Posted whether or not the read succeeded, and only after the lock has been
                // released.
                handler.sendEmptyMessageDelayed(MSG_NOTIFY_CHANGED, 0);
            }

        });
        return true;
    }

    /**
     * Runs later on the executor, and the cache is updated for a task only when its row insert
     * succeeds.
     */
    public void insertTasks(final PlayerTask[] tasks, final boolean notify) {
        if (database == null || tasks == null || tasks.length <= 0) {
            return;
        }
        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {
                    for (PlayerTask task : tasks) {
                        try {
                            // A task whose id already exists is not inserted and is not put into
                            // the cache; exceptions are caught per task, so the remaining tasks
                            // are still tried.
                            if (database.insertWithOnConflict(TABLE_NAME, null, toContentValues(task), 
                                            SQLiteDatabase.CONFLICT_NONE) > 0) {
                                cachedTasks.put(task.mSongId, task);
                            }
                        } catch (Exception e) {
                            LogUtils.error(Log.getStackTraceString(e));
                        }
                    }
                } // synchronized

                if (notify) {
                    handler.sendEmptyMessageDelayed(MSG_NOTIFY_REFRESHED, 0);
                }
            }
        });
    }

    /**
     * Only changes the remote-side collections; the SQLite table and cachedTasks are untouched,
     * and nothing happens when hasBduss() is false.
     */
    public void addLike(PlayerTask task, boolean bNotifyOnDataChange) {
        if (task == null) {
            return;
        }
        
        if (loginHelper != null && loginHelper.hasBduss()) {
            new ShowSongFavorite().setShowSongFavorite(context, task.mSongId, false);
            likedIds.put(task.mSongId, 0);
            likedTasks.add(0, task);
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }

    /**
     * Picks a source based on state. When logged in, a new empty PlayerTask only marks that songId
     * is liked. When logged out before the cache is loaded, the table is queried directly on the
     * calling thread. After loading, the cached object itself is returned.
     */
    public PlayerTask getTask(String songId) {
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (likedIds.containsKey(songId)) {
                return new PlayerTask();
            } else {
                return null;
            }
        }
        if (!loaded) {
            return queryTaskById(songId);
        }

        synchronized (database) {
            if (cachedTasks.containsKey(songId)) {
                return cachedTasks.get(songId);
            }
        }

        return null;
    }

    /**
     * A synchronous single-row lookup by primary key; returns null when the database is not open,
     * when no row matches, or when the query throws.
     */
    private PlayerTask queryTaskById(String songId) {
        if (database == null) {
            return null;
        }
        PlayerTask result = null;
        synchronized (database) {
            try {
                Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ID + "=?",
                        new String[] {songId}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        result = readTask(cursor);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Works like the logged-in branch of getTask: the returned object is only a marker, and the
     * method returns null whenever hasBduss() is false.
     */
    public PlayerTask findLikedTask(String songId) {
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (likedIds.containsKey(songId)) {
                return new PlayerTask();
            }
        }
        return null;
    }
    public void removeListener(LikeSongListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                int i = 0;
                // Removes by the counted index and returns immediately, so the iterator is not
                // used after the list has changed.
                for (LikeSongListener item : listeners) {
                    if (item.equals(listener)) {
                        listeners.remove(i);
                        return;
                    }
                    i++;
                }
            }
        }
    }

    public void deleteTasks(final PlayerTask[] tasks, final boolean notify) {
        if (database == null || tasks == null || tasks.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {
                    // All deletes share one transaction; if any of them throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls back every row
                    // in the batch.
                    database.beginTransaction();
                    try {
                        for (PlayerTask task : tasks) {
                            database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { task.mSongId });
                            cachedTasks.remove(task.mSongId);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    } finally {
                        database.endTransaction();
                    }
                } // synchronized
                // Posted only when notify is true, after the lock has been released.
                if (notify) {
                    handler.sendEmptyMessageDelayed(MSG_NOTIFY_REFRESHED, 0);
                }
            }
        });
    }

    public void removeLike(PlayerTask task, boolean bNotifyOnDataChange) {
        if (task == null) {
            return;
        }
        
        if (loginHelper != null && loginHelper.hasBduss()) {
            new ShowSongFavorite().setShowSongFavorite(context, task.mSongId, true);
            likedIds.remove(task.mSongId);
            // Only the first entry with a matching id is removed; the break ends the loop right
            // after the removal, so the iterator is not advanced over the changed list.
            for (PlayerTask item : likedTasks) {
                if (item.mSongId != null && item.mSongId.equals(task.mSongId)) {
                    likedTasks.remove(item);
                    break;
                }
            }
                
            if (bNotifyOnDataChange) {
                notifyChanged();
            }
        }
    }

    public void loadRemote() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            // The loader and its listener are created once; each call starts a new fetch that
            // reports to the same listener.
            if (remoteLoader == null) {
                remoteLoader = new ShowSongsLoader();
                remoteLoader.setListener(new ShowSongsLoader.ShowSongsListener() {

                    @Override
                    public void onLoaded(ArrayList<PlayerTask> results) {
                        // Success replaces likedIds and likedTasks entirely with the server
                        // results.
                        likedIds.clear();
                        for (PlayerTask item : results) {
                            likedIds.put(item.mSongId, 0);
                        }
                        likedTasks.clear();
                        likedTasks.addAll(results);
                        notifyLoaded();
                    }

                    @Override
                    public void onFailed() {
                        // Failure keeps the old collections but still fires onLoaded so listeners
                        // can stop waiting.
                        notifyLoaded();
                    }
                    
                });
            }

            remoteLoader.loadShowSongs(context);
        }
    }

    /**
     * tasks and flags are parallel arrays and must have the same non-zero length, or the call does
     * nothing. All updates run in one transaction on the executor, and no listener is notified.
     */
    public void updateTasks(final PlayerTask[] tasks, final int[] flags) {
        if (database == null || tasks == null || tasks.length <= 0
            || flags == null || flags.length != tasks.length) {
            return;
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        int index = 0;
                        for (PlayerTask task : tasks) {
                            // index still advances past a null task so that flags stay aligned;
                            // for example, tasks {a, null, c} with flags {1, 2, 4} updates a with
                            // 1 and c with 4.
                            if (task == null) {    // 跳过空task
                                ++index;
                                continue;
                            }
                            
                            updateColumns(task, flags[index]);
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
     * Any version change discards the stored rows, because the table is dropped and recreated
     * empty.
     */
    @Override
    public void onVersionUpgrade(String newUser, int oldVersion, int newVersion) {
        database.execSQL(dropTableSql());
        database.execSQL(createTableSql());
    }

    @Override
    public void onVersionDowngrade(String newUser, int oldVersion,
            int newVersion) {
        database.execSQL(dropTableSql());
        database.execSQL(createTableSql());
    }

    /**
     * Receives the opened database; storing it here is what makes openDatabase report success, and
     * most database-backed methods check for it before doing anything.
     */
    @Override
    public int openVersion(SQLiteDatabase database, String user) {
        this.database = database;
        return DB_VERSION;
    }

    @Override
    public void onCreateTable(String user) {
        database.execSQL(createTableSql());
    }

    private String createTableSql() {
        String sql = new String();
        sql += "CREATE TABLE IF ";
        sql += "NOT EXISTS ";
        sql += TABLE_NAME;
        sql += "(";
        // id is the primary key, so a second insert with the same song id does not add a row in
        // insertTasks.
        sql += COLUMN_ID + " TEXT PRIMARY KEY, ";

        sql += COLUMN_TITLE + " TEXT, ";
        sql += COLUMN_ALBUM_URL + " TEXT, ";
        sql += COLUMN_SINGER_NAME + " TEXT, ";

        // The int1 to int5 and str1 to str5 columns are neither written by toContentValues nor
        // read by readTask.
        sql += "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ";
        sql += "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT)";
        
        return sql;
    }

    private String dropTableSql() {
        String sql = new StringBuilder()
                .append("DROP TABLE ")
                .append(TABLE_NAME)
                .toString();
        return sql;
    }

    /**
     * 按flag更新字段
     * flag为本类中FLAG_...的按位组合
     */
    public void updateFields(PlayerTask task, int flag) {
        if (database == null || task == null) {
            return;
        }
        // Runs synchronously on the calling thread, unlike updateTasks, but takes the same
        // database lock.
        synchronized (database) {
            try {
                updateColumns(task, flag);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    private void updateColumns(PlayerTask task, int flag) {
        if (database == null || task == null) {
            return;
        }

        // Builds the SET list one flag at a time. For flag 0x05, the title part is added and its
        // bit cleared, leaving 0x04, so a comma follows; the album part is skipped; the singer
        // part is added with nothing after it. The result is UPDATE like_song_table SET title='…',
        // singername='…' WHERE id=?.
        String sql = new String("UPDATE ");
        sql += TABLE_NAME;
        sql += " SET ";

        boolean fieldTitle = ((flag & FLAG_TITLE) == FLAG_TITLE) ? true : false;
        if (fieldTitle) {
            sql += COLUMN_TITLE + "=";
            // Values are URL-encoded before being quoted, which turns a single quote into %27; a
            // null or empty field is written as ''.
            sql += (task.mSongName != null && task.mSongName.length() > 0) ? "'" + URLEncoder.encode(task.mSongName) + "'" : "''";
            flag &= ~FLAG_TITLE;
            sql += (flag != 0) ? ", " : "";
        }

        boolean fieldAlbumUrl = ((flag & FLAG_ALBUM_URL) == FLAG_ALBUM_URL) ? true : false;
        if (fieldAlbumUrl) {
            sql += COLUMN_ALBUM_URL + "=";
            sql += (task.mAlbumUrl != null && task.mAlbumUrl.length() > 0) ? "'" + URLEncoder.encode(task.mAlbumUrl) + "'" : "''";
            flag &= ~FLAG_ALBUM_URL;
            sql += (flag != 0) ? ", " : "";
        }

        boolean fieldSingerName = ((flag & FLAG_SINGER_NAME) == FLAG_SINGER_NAME) ? true : false;
        if (fieldSingerName) {
            sql += COLUMN_SINGER_NAME + "=";
            sql += (task.mSingerName != null && task.mSingerName.length() > 0) ? "'" + URLEncoder.encode(task.mSingerName) + "'" : "''";
            sql += ((flag & ~FLAG_SINGER_NAME) != 0) ? ", " : "";
        }
        
        sql += " WHERE ";
        sql += COLUMN_ID + "=?";

        // Only the id is bound as a parameter; the field values are already written into sql.
        database.execSQL(sql, new Object[] { task.mSongId });

        // Each updated field is also copied into the cached entry.
        if (cachedTasks.containsKey(task.mSongId)) {
            PlayerTask cachedTask = cachedTasks.get(task.mSongId);
            if (fieldTitle) {
                cachedTask.mSongName = task.mSongName;
            }
            if (fieldAlbumUrl) {
                cachedTask.mAlbumUrl = task.mAlbumUrl;
            }
            if (fieldSingerName) {
                cachedTask.mSingerName = task.mSingerName;
            }
        }
    }

    /**
     * Reads the row at the cursor's current position and decodes it the same way loadFromDatabase
     * does; on an error, the partly filled task is still returned.
     */
    private PlayerTask readTask(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        PlayerTask task = null;
        try {
            task = new PlayerTask();
            
            task.mSongId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));

            task.mSongName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));;
            if (task.mSongName != null) {
                task.mSongName = URLDecoder.decode(task.mSongName);
            }

            task.mAlbumUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_URL));;
            if (task.mAlbumUrl != null) {
                task.mAlbumUrl = URLDecoder.decode(task.mAlbumUrl);
            }

            task.mSingerName = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME));;
            if (task.mSingerName != null) {
                task.mSingerName = URLDecoder.decode(task.mSingerName);
            }

        } catch (Exception e) {
            LogUtils.error(Log.getStackTraceString(e));
        }
        return task;
    }

    private ContentValues toContentValues(PlayerTask task) {
        if (task == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, task.mSongId);

        // Null text fields are stored as empty strings, so after a round trip a null name comes
        // back as "".
        values.put(COLUMN_TITLE, (task.mSongName != null) ? URLEncoder.encode(task.mSongName) : "");
        values.put(COLUMN_ALBUM_URL, (task.mAlbumUrl != null) ? URLEncoder.encode(task.mAlbumUrl) : "");
        values.put(COLUMN_SINGER_NAME, (task.mSingerName != null) ? URLEncoder.encode(task.mSingerName) : "");

        return values;
    }

    /**
     * Duplicates by equals() are ignored.
     */
    public void addListener(LikeSongListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                for (LikeSongListener item : listeners) {
                    if (item.equals(listener)) {
                        return;
                    }
                }
                listeners.add(listener);
            }
        }
    }

    private void notifyChanged() {
        // Listeners are called on the current thread while the listeners lock is held; null
        // entries are skipped.
        synchronized (listeners) {
            for (LikeSongListener item : listeners) {
                if (item != null) {
                    item.onChanged();
                }
            }
        }
    }

    private void notifyRefreshed() {
        synchronized (listeners) {
            for (LikeSongListener item : listeners) {
                if (item != null) {
                    item.onRefreshed();
                }
            }
        }
    }
    
    private void notifyLoaded() {
        synchronized (listeners) {
            for (LikeSongListener item : listeners) {
                if (item != null) {
                    item.onLoaded();
                }
            }
        }
    }

    /**
     * Returns null until the database load has finished; otherwise returns a new list in cache
     * insertion order. The list itself can be changed freely, but the PlayerTask objects in it are
     * the cached ones.
     */
    public ArrayList<PlayerTask> collectCachedTasks() {
        if (!loaded) {
            return null;
        }
        ArrayList<PlayerTask> result = new ArrayList<PlayerTask>();
        // Read under the database lock because executor jobs change cachedTasks while holding that
        // lock.
        synchronized (database) {
            try {
                Iterator iterator = cachedTasks.entrySet().iterator();
                while (iterator.hasNext()) {
                    HashMap.Entry<String, PlayerTask> entry = (HashMap.Entry<String, PlayerTask>) iterator.next();
                    result.add(entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
