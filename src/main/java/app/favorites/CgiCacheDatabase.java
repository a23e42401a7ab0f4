/*
 * Caches CacheEntry rows in cgi_cache_table, one row per MD5 key, and keeps an in-memory set of
 * stored keys so that lookups for absent keys can answer without a query. The constructor binds to
 * the shared CacheDbHelper, whose bindUser calls back openVersion to hand over the database and
 * then creates or rebuilds the table, and only after that starts loading keys. Inserts, deletes,
 * batch updates, key loading and lookups run on one background thread, and each holds the database
 * object as a lock. updateEntry runs on the caller's thread under the same lock. Text fields are
 * URL-encoded on write and decoded on read.
 */
package app.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.britenia.zanplayer.utils.log.LogUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CgiCacheDatabase implements CacheDbHelper.DbUserListener {
    public static final int VERSION = 1;
    public static final String TABLE_NAME      = "cgi_cache_table";
    public static final String COLUMN_MD5      = "md5";
    public static final String COLUMN_URL      = "url";
    public static final String COLUMN_JSON     = "json";
    public static final String COLUMN_CREATE_TIME = "create_time";

    /**
     * Bit flags for updateFields and updateEntries, combined with OR; for example FLAG_URL |
     * FLAG_CREATE_TIME is 5.
     */
    public static final int FLAG_URL            = 1;
    public static final int FLAG_JSON           = 2;
    public static final int FLAG_CREATE_TIME    = 4;

    /**
     * Set only by openVersion during attach. Every public method returns early while it is null.
     */
    private SQLiteDatabase db;
    private CacheDbHelper helper;
    /**
     * A single thread, so queued work runs in submission order; a lookup submitted after an insert
     * sees that insert's row.
     */
    private ExecutorService executor;

    private static CgiCacheDatabase instance;
    /**
     * Used as an ordered set of stored MD5 keys, with every value 0. It is filled by loadKeys and
     * insertEntries and trimmed by deleteEntries.
     */
    private Map<String, Integer> md5Keys = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    /**
     * Set by the background key load. Until then isKnown answers false and getEntry always queries
     * the table.
     */
    volatile boolean loaded = false;

    public static interface ResultCallback {
        void onResult(CacheEntry entry);
    }

    public CgiCacheDatabase(Context context) {
        helper = CacheDbHelper.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
        // attach must run first, because loadKeys returns false and queues nothing while db is
        // null.
        attach();
        loadKeys();
    }

    private void updateFields(final CacheEntry entry, int updateFlags) {
        if (db == null || entry == null) {
            return;
        }
        String sql = new String("UPDATE ") + TABLE_NAME + " SET ";

        // Each selected column appends one assignment. The bit is then cleared, and a comma is
        // added only if higher bits remain. Example: flags 5 builds url='<encoded>',
        // create_time=<ms> with no trailing comma.
        if((updateFlags & FLAG_URL) == FLAG_URL) {
            // Values are URL-encoded, which readEntry undoes. Null or empty text is written as an
            // empty string.
            sql += COLUMN_URL + "=" + ((entry.url == null || entry.url.length() <= 0) ? "''" : ("'" + URLEncoder.encode(entry.url) + "'"));
            if((updateFlags = updateFlags & ~FLAG_URL) != 0) {
                sql += ", ";
            }
        }

        if((updateFlags & FLAG_JSON) == FLAG_JSON) {
            sql += COLUMN_JSON + "=" + ((entry.json == null || entry.json.length() <= 0) ? "''" : ("'" + URLEncoder.encode(entry.json) + "'"));
            if((updateFlags = updateFlags & ~FLAG_JSON) != 0) {
                sql += ", ";
            }
        }

        if((updateFlags & FLAG_CREATE_TIME) == FLAG_CREATE_TIME) {
            sql += COLUMN_CREATE_TIME + "=" + Long.toString(entry.createTime);
            if((updateFlags = updateFlags & ~FLAG_CREATE_TIME) != 0) {
                sql += ", ";
            }
        }

        sql += " WHERE ";
        sql += COLUMN_MD5 + "=?";
        // The key is bound as an argument. If no row has that md5, nothing changes and no row is
        // added.
        db.execSQL(sql, new Object[]{entry.md5});
    }

    private String createTableSql() {
        String s = "";
        s += "CREATE TABLE IF NOT EXISTS ";
        s += TABLE_NAME;                            s += "(";
        s += COLUMN_MD5 + " TEXT PRIMARY KEY, ";
        s += COLUMN_URL + " TEXT, ";
        s += COLUMN_JSON + " TEXT, ";
        s += COLUMN_CREATE_TIME + " INTEGER, ";
        s += "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ";
        s += "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT";
        s += ")";
        return s;
    }

    private String dropTableSql() {
        return "DROP TABLE " + TABLE_NAME;
    }

    /**
     * A null url or json becomes an empty string, so a later read returns "" rather than null for
     * that field.
     */
    private ContentValues toContentValues(CacheEntry node) {
        if (node == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_MD5,  node.md5);
        values.put(COLUMN_URL,  node.url != null ? URLEncoder.encode(node.url) : "");
        values.put(COLUMN_JSON, node.json != null ? URLEncoder.encode(node.json) : "");
        values.put(COLUMN_CREATE_TIME, node.createTime);
        return values;
    }


    /**
     * Queues a scan of stored keys, newest create_time first, into md5Keys. It returns true once
     * the work is queued, not once it finishes.
     */
    private boolean loadKeys() {
        if (db == null) {
            return false;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (db) {
                    Cursor cursor = null;
                    try {
                        String selection = "";
                        String[] selectionArgs = {};
                        String sortOrder = COLUMN_CREATE_TIME + " DESC";
                        cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, sortOrder, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            final int maxLoadCount = 300;
                            int readCount = 0;
                            // The loop continues while readCount is at most 300, so up to 301 of
                            // the newest keys are added.
                            do {
                                String md5 = cursor.getString(cursor.getColumnIndex(COLUMN_MD5));
                                if (!md5Keys.containsKey(md5)) {
                                    md5Keys.put(md5, 0);
                                }
                                readCount += 1;
                            } while (readCount <= maxLoadCount && cursor.moveToNext());
                        }
                        // Reached only when the query succeeds; after an exception, loaded stays
                        // false.
                        loaded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        });
        return true;
    }

    public static synchronized CgiCacheDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CgiCacheDatabase(context);
        }
        return instance;
    }

    /**
     * Reads the row at the cursor's current position. A column error is logged and a partly filled
     * entry is returned, not null.
     */
    private CacheEntry readEntry(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        CacheEntry entry = null;
        try {
            entry = new CacheEntry();
            entry.md5 = cursor.getString(cursor.getColumnIndex(COLUMN_MD5));
            entry.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
            entry.json = cursor.getString(cursor.getColumnIndex(COLUMN_JSON));
            entry.createTime = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATE_TIME));
            if (entry.url != null) {
                entry.url = URLDecoder.decode(entry.url);
            }
            if (entry.json != null) {
                entry.json = URLDecoder.decode(entry.json);
            }
        } catch (Exception e) {
            LogUtils.error(android.util.Log.getStackTraceString(e));
        }
        return entry;
    }

     ///////////////////////////////////////////////////////////////////////////////////////////////
    // DbUserListener //
    @Override
    public int openVersion(SQLiteDatabase db, String id) {
        // Keeps the handle that CacheDbHelper passes in. Returning VERSION lets bindUser decide
        // whether to create or rebuild the table.
        this.db = db;
        return VERSION;
    }

    @Override
    public void onCreateTable(String id) {
        db.execSQL(createTableSql());
    }

    @Override
    public void onVersionUpgrade(String id, int oldVersion, int newVersion) {
        // Any version change drops and recreates the table, so all cached rows are lost. The
        // in-memory keys are loaded only after this step.
        db.execSQL(dropTableSql());
        db.execSQL(createTableSql());
    }

    @Override
    public void onVersionDowngrade(String id, int oldVersion, int newVersion) {
        db.execSQL(dropTableSql());
        db.execSQL(createTableSql());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void updateEntry(final CacheEntry entry, final int updateFlags) {
        if (db == null || entry == null) {
            return;
        }
        // Runs synchronously on the caller's thread, unlike the batch methods, and may wait while
        // queued background work holds the lock.
        synchronized (db) {
            try {
                updateFields(entry, updateFlags);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    public boolean attach() {
        // A second call returns false without rebinding, because db is already set.
        if (db != null) {
            return false;
        }
        helper.bindUser(TABLE_NAME, this);
        // True only if bindUser reached openVersion, which sets db.
        return (db != null);
    }

    public void insertEntries(final CacheEntry[] entries) {
        if (db == null || entries == null || entries.length <= 0) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (db) {
                    for (CacheEntry entry : entries) {
                        try {
                            // With CONFLICT_NONE, a duplicate md5 fails the primary key. The
                            // exception is logged, the stored row is kept, and the key set is not
                            // changed for that entry.
                            long rowId = db.insertWithOnConflict(TABLE_NAME, null, toContentValues(entry), SQLiteDatabase.CONFLICT_NONE);
                            if (rowId > 0) {
                                md5Keys.put(entry.md5, 0);
                            }
                        } catch (Exception e) {
                            LogUtils.error(android.util.Log.getStackTraceString(e));
                        }
                    }
                }
            }
        });
    }

    public boolean isKnown(final String md5) {
        // Before the key load finishes, this is false even for stored keys.
        return (loaded && md5Keys.containsKey(md5));
    }

    public boolean getEntry(final String md5, final ResultCallback callback) {
        if (db == null || callback == null || md5 == null || md5.length() == 0) {
            return false;
        }
        // When keys are loaded, an unknown key gets null at once on the caller's thread and the
        // method returns false. Otherwise the query runs in the background.
        if (loaded && !md5Keys.containsKey(md5)) {
            callback.onResult(null);
            return false;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CacheEntry entry = null;
                synchronized (db) {
                    try {
                        String where = COLUMN_MD5 + "=?";
                        String[] whereArgs = {md5};
                        Cursor cursor = db.query(TABLE_NAME, null, where, whereArgs, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            entry = readEntry(cursor);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Called on the executor thread after the lock is released. entry is null when no
                // row matches or the query fails.
                callback.onResult(entry);
            }
        });
        return true;
    }



    public void deleteEntries(final CacheEntry[] entries) {
        if (db == null || entries == null || entries.length <= 0) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (db) {
                    // All deletes share one transaction, so a failure such as a null entry rolls
                    // back every delete. Keys removed before the failure stay removed from
                    // md5Keys.
                    db.beginTransaction();
                    try {
                        for (CacheEntry entry : entries) {
                            String where = (COLUMN_MD5 + "=?");
                            String[] whereArgs = {entry.md5};
                            db.delete(TABLE_NAME, where, whereArgs);
                            md5Keys.remove(entry.md5);
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        });
    }

    public void updateEntries(final CacheEntry[] entries, final int[] updateFlags) {
        if (db == null || entries == null || entries.length <= 0 ||
            updateFlags == null || updateFlags.length != entries.length) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (db) {
                    db.beginTransaction();
                    try {
                        int i = 0;
                        for (CacheEntry entry : entries) {
                            // Null entries are skipped but still advance i, so each flag stays
                            // paired with the entry at the same index.
                            if (entry == null) {
                                i += 1;
                                continue;
                            }
                            updateFields(entry, updateFlags[i]);
                            i += 1;
                        }
                        // Reached only if no update threw; otherwise endTransaction rolls back
                        // every update in the batch.
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        });
    }

}
