/*
 * Keeps the user's favorite songs in one of two stores, chosen by whether loginHelper.hasBduss()
 * is true: a local SQLite table mirrored in the songCache map, or remote lists filled by
 * FavoriteSongsLoader and changed through SongFavorite. Local loads, inserts, deletes and batch
 * updates run on a single-thread executor while holding the database object's monitor, which also
 * guards songCache, so they run one at a time in submission order. Background work reports back by
 * posting messages to a Handler, which then calls each registered Listener. Until openDatabase has
 * led the helper to call openVersion, the local operations return early.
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
import com.britenia.zanplayer.business.remote.FavoriteSongsLoader;
import com.britenia.zanplayer.business.remote.SongFavorite;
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
 * Registers itself with CacheDbHelper as the owner of one table and receives its open, create and
 * version callbacks through the DbUserListener methods.
 */
public class FavoriteSongManager implements CacheDbHelper.DbUserListener {

    public static final String TABLE_NAME = "favorite_song_table";
    /**
     * Returned from openVersion; both onVersionUpgrade and onVersionDowngrade answer a version
     * change by dropping and recreating the table, so stored rows do not survive one handled
     * there.
     */
    public static final int DB_VERSION = 1;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ALBUM_URL = "albumurl";
    public static final String COLUMN_SINGER_NAME = "singername";

    /**
     * Bit values meant to be ORed together for updateTasks and updateTaskFields; for example
     * FLAG_TITLE | FLAG_SINGER_NAME is 5 and rewrites the title and singer columns but leaves the
     * album URL alone.
     */
    public final static int FLAG_TITLE = 1;
    public final static int FLAG_ALBUM_URL = 2;
    public final static int FLAG_SINGER_NAME = 4;

    /**
     * The what codes the executor posts to handler so listener callbacks run on the handler's
     * thread rather than the executor thread.
     */
    public final static int MSG_LOAD_DONE = 1;
    public final static int MSG_DATA_CHANGED = 2;

    private CacheDbHelper dbHelper = null;
    private SQLiteDatabase database = null;
    private ExecutorService executor = null;

    private static FavoriteSongManager sInstance;
    /**
     * Song id to task, in insertion order, mirroring the local table once loaded; read and written
     * only while holding the database monitor.
     */
    private Map<String, PlayerTask> songCache = new LinkedHashMap<String, PlayerTask>();
    /**
     * loading blocks a second concurrent load, and loaded is set only after a load finishes
     * without an exception.
     */
    boolean loading = false;
    boolean loaded = false;
    /**
     * Guarded by synchronizing on the list itself; addListener keeps it free of equal duplicates.
     */
    private LinkedList<Listener> listeners = new LinkedList<Listener>();

    /**
     * Created with no Looper argument, so it runs handleMessage on the Looper of the thread that
     * constructs the manager, which therefore needs one.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DONE:
                    notifyOnLoadDone();
                    break;
                case MSG_DATA_CHANGED:
                    notifyOnChange();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns null only while no instance exists and the context or its application context is
     * null; once created, the argument is ignored and the same instance is returned.
     */
    public static synchronized FavoriteSongManager getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                return null;
            }
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return null;
            }
            sInstance = new FavoriteSongManager(appContext);
        }
        return sInstance;
    }

    public interface Listener {
        void onDataChanged();

        void onLoadDone();

        void onFavoritesChanged();
    }

    public FavoriteSongManager(Context context) {
        dbHelper = CacheDbHelper.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
        // openDatabase uses only dbHelper, so it can run before loginHelper and context are
        // assigned.
        openDatabase();
        loginHelper = LoginHelper.getInstance(context);
        this.context = context;
    }

    public interface FavoritesCallback {
        void onResult(ArrayList<PlayerTask> songs, int total);
    }

    // remote favorites
    private Map<String, Integer> favoriteIds = new LinkedHashMap<String, Integer>();
    /**
     * Newest first, since addFavorite inserts at index 0; favoriteIds holds the same ids with
     * every value 0, used only for fast membership tests.
     */
    private ArrayList<PlayerTask> favoriteTasks = new ArrayList<PlayerTask>();
    private FavoriteSongsLoader remoteLoader;

    private LoginHelper loginHelper;

    private Context context; // application context

    /**
     * 打开数据库,创建Table
     *
     * @return true if opened db successfully, false otherwise
     */
    public boolean openDatabase() {
        // An already open database also returns false, so false here does not by itself mean the
        // table is unusable.
        if (database != null) {
            return false;
        }
        // database is assigned only in openVersion, so the check below tells whether the helper
        // called back into openVersion while binding.
        dbHelper.bindUser(TABLE_NAME, this);
        if (database != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 将所有收藏歌曲读到缓存中
     *
     * @return true if started loading or loaded already, false if unable to start loading.
     */
    public boolean loadFromDatabase() {
        if (database == null) {
            return false;
        }
        // Already loaded: listeners are told at once, on the caller's thread, with no database
        // work.
        if (loaded) {
            // no need to load anymore, just inform listeners about this
            notifyOnLoadDone();
            return true;
        }
        // A load is already running, so this returns false, but its listeners will still receive
        // onLoadDone when that load posts MSG_LOAD_DONE.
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
                        // An empty selection with no arguments selects every row.
                        String whereClauses = "";
                        cursor = database.query(TABLE_NAME, null, whereClauses,
                                new String[0], null, null, null, null);
                        if (cursor != null && (cursor.moveToFirst())) {
                            do {
                                PlayerTask song = new PlayerTask();
                                song.mSongId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                                String songName = cursor.getString(cursor
                                        .getColumnIndex(COLUMN_TITLE));
                                song.mSongName = songName;
                                // Values are stored URL-encoded by taskToValues and updateTask, so
                                // decoding restores the text; for example a stored "A+B" becomes
                                // "A B".
                                if (songName != null) {
                                    song.mSongName = URLDecoder
                                            .decode(songName);
                                }
                                String albumUrl = cursor.getString(cursor
                                        .getColumnIndex(COLUMN_ALBUM_URL));
                                song.mAlbumUrl = albumUrl;
                                if (albumUrl != null) {
                                    song.mAlbumUrl = URLDecoder
                                            .decode(albumUrl);
                                }
                                String singerName = cursor.getString(cursor
                                        .getColumnIndex(COLUMN_SINGER_NAME));
                                song.mSingerName = singerName;
                                if (singerName != null) {
                                    song.mSingerName = URLDecoder
                                            .decode(singerName);
                                }
                                // An entry already in the cache wins over the row read here.
                                if (!songCache.containsKey(song.mSongId)) {
                                    songCache.put(song.mSongId, song);
                                }
                            } while (cursor.moveToNext());
                        }
                        // Not reached when the query throws; loading is still reset and
                        // MSG_LOAD_DONE still posted, so listeners get onLoadDone with loaded
                        // false and a later call tries again.
                        loaded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                loading = false;
                handler.sendEmptyMessageDelayed(MSG_LOAD_DONE, 0);
            }
        });
        return true;
    }

    /**
     * 缓存本地的收藏歌曲
     *
     * @return null if the local favorites are not loaded yet
     */
    public ArrayList<PlayerTask> getCachedTasks() {
        // null before the first load finishes, but an empty list once loaded with no rows, so
        // callers can tell "not ready" from "none".
        ArrayList<PlayerTask> results = null;
        if (!loaded) {
            return results;
        }
        results = new ArrayList<PlayerTask>();

        // The list is a copy of the cache's values, so callers may change it freely, though the
        // PlayerTask objects are the same ones the cache holds.
        synchronized (database) {
            try {
                Iterator<Entry<String, PlayerTask>> iterator = songCache.entrySet()
                        .iterator();
                while (iterator.hasNext()) {
                    Entry<String, PlayerTask> entry = iterator.next();
                    results.add(entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * When logged in this returns the live favoriteTasks list itself, not a copy; otherwise the
     * snapshot from getCachedTasks, which may be null.
     */
    public ArrayList<PlayerTask> getFavoriteTasks() {
        if (loginHelper!=null && loginHelper.hasBduss())
            return favoriteTasks;
        else
            return getCachedTasks();
    }

    /**
     * 收藏歌曲
     */
    public void insertTasks(final PlayerTask[] tasks, final boolean notifyOnDataChange) {
        if (database == null || tasks == null || tasks.length <= 0) {
            return;
        }
        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {
                    for (PlayerTask task : tasks) {
                        try {
                            // A duplicate id breaks the PRIMARY KEY on id, so that row is not
                            // added and the cache is left unchanged, whether this call reports it
                            // with -1 or with an exception caught below.
                            long result = database.insertWithOnConflict(TABLE_NAME, null,
                                    taskToValues(task),
                                    SQLiteDatabase.CONFLICT_NONE);
                            if (result > 0) {
                                songCache.put(task.mSongId, task);
                            }
                        } catch (Exception e) {
                            LogUtils.error(Log.getStackTraceString(e));
                        }
                    }
                }
                // Posted after the lock is released, so listeners that read back through
                // getCachedTasks do not wait on this work.
                if (notifyOnDataChange) {
                    handler.sendEmptyMessageDelayed(MSG_DATA_CHANGED, 0);
                }
            }
        });
    }

    public void addFavorite(PlayerTask f_node, final boolean f_notifyOnDataChange) {
        if (f_node == null) {
            return;
        }
        // Does nothing when not logged in; the local store changes only through insertTasks, and
        // here the local lists are updated at once without waiting for the remote call.
        if (loginHelper!=null && loginHelper.hasBduss()) {
            (new SongFavorite()).setSongFavorite(context, f_node.mSongId, false);
            favoriteIds.put(f_node.mSongId, 0);
            favoriteTasks.add(0, f_node);
            if (f_notifyOnDataChange) {
                // Called directly, so listeners run on the caller's thread rather than through
                // handler.
                notifyOnChange();
            }
        }
    }

    /**
     * 判断音乐是否收藏过
     *
     * @param id 歌曲id
     */
    public PlayerTask getFavorite(String id) {
        if (loginHelper==null || !loginHelper.hasBduss()) {
            // Not logged in: after loading, the answer comes from the cache; before that,
            // queryTaskById reads the table on the calling thread and may wait for executor work
            // holding the lock.
            if (loaded) {
                synchronized (database) {
                    if (songCache.containsKey(id)) {
                        return songCache.get(id);
                    }
                    return null;
                }
            }
            return queryTaskById(id);
        } else {
            if (favoriteIds.containsKey(id)) {
                // A blank PlayerTask only marks that the id is a remote favorite; none of its
                // fields are filled, so callers should test it only for null.
                return new PlayerTask();
            }
        }
        return null;
    }

    public PlayerTask getRemoteFavorite(String id) {
        // The same as the logged-in branch of getFavorite, and null whenever not logged in.
        if (loginHelper==null || !loginHelper.hasBduss())
            return null;
        else if (favoriteIds.containsKey(id))
            return new PlayerTask();
        else
            return null;
    }

    /**
     * 删除收藏歌曲
     */
    public void deleteTasks(final PlayerTask[] tasks, final boolean notifyOnDataChange) {
        if (database == null || tasks == null || tasks.length <= 0) {
            return;
        }
        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {
                    // All deletes in one call commit together; when a delete throws,
                    // endTransaction without setTransactionSuccessful rolls back the deleted rows.
                    database.beginTransaction();
                    try {
                        for (PlayerTask task : tasks) {
                            database.delete(TABLE_NAME, COLUMN_ID + "=?",
                                    new String[]{
                                            task.mSongId
                                    });
                            songCache.remove(task.mSongId);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    } finally {
                        database.endTransaction();
                    }
                }
                if (notifyOnDataChange) {
                    handler.sendEmptyMessageDelayed(MSG_DATA_CHANGED, 0);
                }
            }
        });
    }

    public void removeFavorite(PlayerTask f_node, final boolean f_notifyOnDataChange) {
        if (f_node == null) {
            return;
        }
        if (loginHelper!=null && loginHelper.hasBduss()) {
            (new SongFavorite()).setSongFavorite(context, f_node.mSongId, true);
            favoriteIds.remove(f_node.mSongId);
            // Removes only the first matching task; the break is needed because removing inside
            // the for-each would make the next iteration throw ConcurrentModificationException.
            for (PlayerTask task : favoriteTasks) {
                if (task.mSongId!=null && task.mSongId.equals(f_node.mSongId)) {
                    favoriteTasks.remove(task);
                    break;
                }
            }
            if (f_notifyOnDataChange) {
                notifyOnChange();
            }
        }
    }

    public void loadRemoteFavorites() {
        if (loginHelper==null || !loginHelper.hasBduss()) {
            return;
        }
        // The loader and its listener are created once and reused on later calls.
        if (remoteLoader==null) {
            remoteLoader = new FavoriteSongsLoader();
            remoteLoader.setListener(new FavoriteSongsLoader.FavoriteSongsListener() {
                @Override
                public void onLoaded(ArrayList<PlayerTask> f_tasks) {
                    // A successful load replaces both remote collections wholesale, so they always
                    // reflect the latest server list.
                    favoriteIds.clear();
                    for (PlayerTask task : f_tasks) {
                        favoriteIds.put(task.mSongId, 0);
                    }
                    favoriteTasks.clear();
                    favoriteTasks.addAll(f_tasks);
                    notifyOnFavoritesChanged();
                }

                @Override
                public void onFailed() {
                    // Listeners are told even on failure so they can stop waiting; the previous
                    // remote lists are kept.
                    notifyOnFavoritesChanged();
                }
            });
        }
        remoteLoader.loadFavoriteSongs(context);
    }

    public void updateTasks(final PlayerTask[] tasks, final int[] flags) {
        // flags is parallel to tasks, with flags[i] choosing the fields written for tasks[i], so
        // the two lengths must match or nothing happens.
        if (database == null || tasks == null || tasks.length <= 0 || flags == null
                || flags.length != tasks.length) {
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
                            // index still advances for a null task to keep the arrays aligned;
                            // with tasks {a, null, b} and flags {1, 2, 4}, a gets its title and b
                            // its singer name.
                            if (task == null) {
                                index++;
                                continue;
                            }
                            updateTask(task, flags[index]);
                            index++;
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
    public void onVersionUpgrade(String dbUserId, int oldVersion, int newVersion) {
        database.execSQL(getDropTableSql());
        database.execSQL(getCreateTableSql());
    }

    @Override
    public void onVersionDowngrade(String dbUserId, int oldVersion, int newVersion) {
        database.execSQL(getDropTableSql());
        database.execSQL(getCreateTableSql());
    }

    @Override
    public int openVersion(final SQLiteDatabase db, String dbUserId) {
        // The only place database is set; openDatabase depends on this happening during bindUser.
        database = db;
        return DB_VERSION;
    }

    @Override
    public void onCreateTable(String dbUserId) {
        database.execSQL(getCreateTableSql());
    }

    public void updateTaskFields(final PlayerTask f_node, final int f_flag) {
        // Unlike updateTasks, this runs on the calling thread, with no transaction and no listener
        // notice, blocking while executor work holds the lock.
        if (database == null || f_node == null) {
            return;
        }
        synchronized (database) {
            int flags = f_flag;
            try {
                updateTask(f_node, flags);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * Uses equals, so a listener already registered, or one equal to it, is ignored.
     */
    public void addListener(Listener newListener) {
        if (newListener == null) {
            return;
        }
        synchronized (listeners) {
            for (Listener listener : listeners) {
                if (listener.equals(newListener)) {
                    return;
                }
            }
            listeners.add(newListener);
        }
    }

    /**
     * Removes the first equal listener; the break stops iteration right after the removal so the
     * for-each never resumes on a changed list.
     */
    public void removeListener(Listener oldListener) {
        if (oldListener == null) {
            return;
        }
        synchronized (listeners) {
            int index = 0;
            for (Listener listener : listeners) {
                if (listener.equals(oldListener)) {
                    listeners.remove(index);
                    break;
                }
                index++;
            }
        }
    }

    /* DATABASE OPERATIONS */
    private ContentValues taskToValues(PlayerTask task) {
        if (task == null) {
            return null;
        }
        // Null fields are stored as empty strings rather than NULL, so after a reload they come
        // back as "" instead of null.
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, task.mSongId);
        values.put(COLUMN_TITLE, task.mSongName != null ? URLEncoder.encode(task.mSongName) : "");
        values.put(COLUMN_ALBUM_URL, task.mAlbumUrl != null ? URLEncoder.encode(task.mAlbumUrl) : "");
        values.put(COLUMN_SINGER_NAME, task.mSingerName != null ? URLEncoder.encode(task.mSingerName) : "");
        return values;
    }

    /**
     * Reads the cursor's current row; if a column read throws, the partly filled task is returned,
     * not null.
     */
    private PlayerTask cursorToTask(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        PlayerTask task = null;
        try {
            task = new PlayerTask();
            task.mSongId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));

            String songName = cursor.getString(
                    cursor.getColumnIndex(COLUMN_TITLE));
            task.mSongName = songName;
            if (songName != null) {
                task.mSongName = URLDecoder.decode(songName);
            }

            String albumUrl = cursor.getString(
                    cursor.getColumnIndex(COLUMN_ALBUM_URL));
            task.mAlbumUrl = albumUrl;
            if (albumUrl != null) {
                task.mAlbumUrl = URLDecoder.decode(albumUrl);
            }

            String singerName = cursor.getString(
                    cursor.getColumnIndex(COLUMN_SINGER_NAME));
            task.mSingerName = singerName;
            if (singerName != null) {
                task.mSingerName = URLDecoder.decode(singerName);
            }
        } catch (Exception e) {
            LogUtils.error(Log.getStackTraceString(e));
        }
        return task;
    }

    private String getCreateTableSql() {
        String sql = new String();
        sql += "CREATE TABLE IF NOT EXISTS ";
        sql += TABLE_NAME;
        sql += "(";
        // id is the primary key, which is what makes insertTasks reject a second row for the same
        // song.
        sql += COLUMN_ID + " TEXT PRIMARY KEY, ";
        sql += COLUMN_TITLE + " TEXT, ";
        sql += COLUMN_ALBUM_URL + " TEXT, ";
        sql += COLUMN_SINGER_NAME + " TEXT, ";
        sql += "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ";
        sql += "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT)";
        return sql;
    }

    private String getDropTableSql() {
        return "DROP TABLE " + TABLE_NAME;
    }

    private void updateTask(final PlayerTask f_node, final int f_flag) {
        int flags = f_flag;
        if (database == null || f_node == null) {
            return;
        }
        // Builds the SET clause from the set flag bits; each bit is cleared once written, and ", "
        // is added only when bits remain, so flags 3 gives "title='X', albumurl='Y'".
        String sql = new String("UPDATE favorite_song_table SET ");
        if ((flags & FLAG_TITLE) == FLAG_TITLE) {
            sql += COLUMN_TITLE + "="
                    + (f_node.mSongName != null && f_node.mSongName.length() > 0 ? ("'"
                    + URLEncoder.encode(f_node.mSongName) + "'")
                    : "''");
            flags &= (~FLAG_TITLE);
            if (flags != 0) {
                sql += ", ";
            }
        }
        if ((flags & FLAG_ALBUM_URL) == FLAG_ALBUM_URL) {
            sql += COLUMN_ALBUM_URL
                    + "="
                    + (f_node.mAlbumUrl != null && f_node.mAlbumUrl.length() > 0 ? ("'"
                    + URLEncoder.encode(f_node.mAlbumUrl) + "'")
                    : "''");
            flags &= (~FLAG_ALBUM_URL);
            if (flags != 0) {
                sql += ", ";
            }
        }
        if ((flags & FLAG_SINGER_NAME) == FLAG_SINGER_NAME) {
            sql += COLUMN_SINGER_NAME
                    + "="
                    + (f_node.mSingerName != null && f_node.mSingerName.length() > 0 ? ("'"
                    + URLEncoder.encode(f_node.mSingerName) + "'")
                    : "''");
            flags &= (~FLAG_SINGER_NAME);
            if (flags != 0) {
                sql += ", ";
            }
        }
        sql += " WHERE ";
        sql += "id" + "=?";
        // Only the id is bound as a parameter; the field values are already in the SQL text.
        database.execSQL(sql, new Object[]{f_node.mSongId});
        // The flagged fields are copied into the cached entry; f_flag is used because flags has been
        // cleared bit by bit above.
        if (songCache.containsKey(f_node.mSongId)) {
            // The cache gets the raw values, so a null name stays null in memory even though the
            // row now holds an empty string.
            PlayerTask task = songCache.get(f_node.mSongId);

            if ((f_flag & FLAG_TITLE) == FLAG_TITLE) {
                task.mSongName = f_node.mSongName;
            }
            if ((f_flag & FLAG_ALBUM_URL) == FLAG_ALBUM_URL) {
                task.mAlbumUrl = f_node.mAlbumUrl;
            }
            if ((f_flag & FLAG_SINGER_NAME) == FLAG_SINGER_NAME) {
                task.mSingerName = f_node.mSingerName;
            }
        }
    }

    /**
     * Runs on the calling thread and returns null when the database is not open, no row matches,
     * or the query throws.
     */
    private PlayerTask queryTaskById(String f_strId) {
        PlayerTask task = null;
        Cursor cursor = null;
        if (database == null) {
            return null;
        }
        synchronized (database) {
            try {
                cursor = database.query(TABLE_NAME, null, "id=?", new String[]{
                        f_strId
                }, null,
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    task = cursorToTask(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return task;
    }

    /**
     * Runs on whichever thread calls it; a callback must not add or remove listeners, since that
     * changes the list during iteration and the LinkedList iterator then throws
     * ConcurrentModificationException.
     */
    private void notifyOnChange() {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }
    }

    /**
     * Reached both from handler after a background load and directly from loadFromDatabase when
     * already loaded.
     */
    private void notifyOnLoadDone() {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                if (listener != null) {
                    listener.onLoadDone();
                }
            }
        }
    }

    /**
     * Called from the remote loader's listener on success and failure alike.
     */
    private void notifyOnFavoritesChanged() {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                if (listener != null) {
                    listener.onFavoritesChanged();
                }
            }
        }
    }
}
