/*
 * Stores download tasks as rows of one SQLite table, reached through the shared CacheDbHelper.
 * Each row is keyed by the task key, and its text fields are URL-encoded. open() binds this object
 * to the helper, and the DbUserListener callbacks receive the SQLiteDatabase, create the table, or
 * rebuild it on a version downgrade. After that, the insert, replace, update, delete and query
 * calls each queue a runnable on one single-thread executor, so they run one at a time in
 * submission order, each holding the database object's lock. Results and completion are reported
 * through RecordsListener and DoneCallback on that executor thread.
 */
package app.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.utils.log.LogUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The database field is assigned only through the openVersion callback, and every data method
 * returns early while it is still null.
 */
public class DownloadInfoTable implements CacheDbHelper.DbUserListener
{
    /**
     * Receives queryAll's result on the executor thread. The list is null and count is 0 when the
     * table is empty or the query failed before the first row was read. Otherwise count equals the
     * list size.
     */
    public interface RecordsListener
    {
        void onRecordsLoaded(final ArrayList<DownloadTask> playrecord,final int count);
    }
    /**
     * Signalled by replaceRecords after its insert loop, even when some rows failed. It is never
     * signalled when replaceRecords returns early.
     */
    public interface DoneCallback
    {
        void onDone();
    }

    /**
     * Returned to the helper from openVersion. onVersionDowngrade rebuilds the table against it,
     * while onVersionUpgrade leaves the table unchanged.
     */
    public static final int DATABASE_VERSION = 1;


    public static final String TABLE_NAME = "download_info_table";


    /**
     * Declared INTEGER PRIMARY KEY, so SQLite assigns it on insert. toContentValues never sets it,
     * and queryAll sorts by it ascending.
     */
    public static final String COLUMN_ID = "id";

    public static final String COLUMN_URL = "url";

    /**
     * Inserts store the URL-encoded task key here. deleteRecords and updateRecords compare this
     * column against taskKey exactly as given, without encoding it.
     */
    public static final String COLUMN_KEY = "key";

    public static final String COLUMN_TOTAL_SIZE = "total_size";

    public static final String COLUMN_DOWNLOADED_SIZE = "downloaded_size";

    public static final String COLUMN_SAVE_FILENAME = "save_filename";

    /**
     * Holds DownloadTask.state. Column int2 below holds trialOnly.
     */
    public static final String COLUMN_INT1 = "int1";

    public static final String COLUMN_SONG_ID = "song_id";

    public static final String COLUMN_ALBUM_URL = "album_url";

    public static final String COLUMN_ALBUM_NAME = "album_name";

    public static final String COLUMN_AUTHOR_NAME = "author_name";

    public static final String COLUMN_INT2 = "int2";

    /**
     * Single-bit masks, ORed together per task, that pick the columns updateRecords writes. Bit
     * 0x2 has no column, and updateRecords handles only these eleven bits.
     */
    public static final int FLAG_URL = 0x1;
    public static final int FLAG_TOTAL_SIZE = 0x04;
    public static final int FLAG_DOWNLOADED_SIZE = 0x08;
    public static final int FLAG_SAVE_FILENAME = 0x10;
    public static final int FLAG_KEY = 0x20;
    public static final int FLAG_INT1 = 0x40;
    public static final int FLAG_SONG_ID = 0x80;
    public static final int FLAG_ALBUM_URL = 0x100;
    public static final int FLAG_ALBUM_NAME = 0x200;
    public static final int FLAG_AUTHOR_NAME = 0x400;
    public static final int FLAG_INT2 = 0x800;

    private Context context;

    /**
     * Shared helper obtained once from CacheDbHelper.getInstance; open() registers this table with
     * it under TABLE_NAME.
     */
    private CacheDbHelper manager;

    /**
     * Null until openVersion assigns it. The same object serves as the lock that every queued
     * operation holds while it touches the database.
     */
    private SQLiteDatabase database;

    /**
     * One worker thread, so queued operations run strictly one after another in the order they
     * were submitted. A query queued after an insert therefore sees that insert's committed rows.
     */
    private ExecutorService executor;

    public DownloadInfoTable(final Context context)
    {
        super();

        this.context = context;

        this.manager = CacheDbHelper.getInstance(context);

        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns false if a database is already held. Otherwise it binds to the helper and returns
     * true only if openVersion assigned the database during bindUser; if not, the data methods
     * stay inert.
     */
    public boolean open()
    {
        if(this.database != null)
            return false;

        this.manager.bindUser(DownloadInfoTable.TABLE_NAME,this);

        return this.database != null;
    }

    /**
     * Converts a task to insert values. Text fields are URL-encoded with the one-argument encoder,
     * which uses the platform default charset, and a null text field becomes an empty string.
     * Numbers go in unchanged, and the id column is left for SQLite to fill.
     */
    private ContentValues toContentValues(final DownloadTask playrecord)
    {
        if(playrecord == null)
            return null;

        ContentValues downloadvalues = new ContentValues();

        downloadvalues.put(DownloadInfoTable.COLUMN_KEY,playrecord.taskKey != null ? URLEncoder.encode(playrecord.taskKey) : "");

        downloadvalues.put(DownloadInfoTable.COLUMN_URL,playrecord.url != null ? URLEncoder.encode(playrecord.url) : "");

        downloadvalues.put(DownloadInfoTable.COLUMN_SAVE_FILENAME,playrecord.filePath != null ? URLEncoder.encode(playrecord.filePath) : "");

        downloadvalues.put(DownloadInfoTable.COLUMN_DOWNLOADED_SIZE,playrecord.downloadedBytes);

        downloadvalues.put(DownloadInfoTable.COLUMN_TOTAL_SIZE,playrecord.totalBytes);

        downloadvalues.put(DownloadInfoTable.COLUMN_INT1,playrecord.state);

        downloadvalues.put(DownloadInfoTable.COLUMN_SONG_ID,playrecord.songId != null ? URLEncoder.encode(playrecord.songId) : "");

        downloadvalues.put(DownloadInfoTable.COLUMN_ALBUM_URL,playrecord.albumUrl != null ? URLEncoder.encode(playrecord.albumUrl) : "");

        downloadvalues.put(DownloadInfoTable.COLUMN_ALBUM_NAME,playrecord.albumName != null ? URLEncoder.encode(playrecord.albumName) : "");

        downloadvalues.put(DownloadInfoTable.COLUMN_AUTHOR_NAME,playrecord.singerName != null ? URLEncoder.encode(playrecord.singerName) : "");

        downloadvalues.put(DownloadInfoTable.COLUMN_INT2,playrecord.trialOnly);

        return downloadvalues;
    }

    /**
     * IF NOT EXISTS lets onCreateTable run against a table that already exists without error.
     */
    private String buildCreateTableSql()
    {
        String sql = new String();

        sql += "CREATE TABLE IF NOT EXISTS ";

        sql += DownloadInfoTable.TABLE_NAME;

        sql += "(";
        sql += DownloadInfoTable.COLUMN_ID + " INTEGER PRIMARY KEY, ";
        sql += DownloadInfoTable.COLUMN_TOTAL_SIZE + " INTEGER, ";
        sql += DownloadInfoTable.COLUMN_DOWNLOADED_SIZE + " INTEGER, ";
        sql += DownloadInfoTable.COLUMN_KEY + " TEXT, ";
        sql += DownloadInfoTable.COLUMN_URL + " TEXT, ";
        sql += DownloadInfoTable.COLUMN_SAVE_FILENAME + " TEXT, ";
        sql += DownloadInfoTable.COLUMN_SONG_ID + " TEXT, ";
        sql += DownloadInfoTable.COLUMN_ALBUM_URL + " TEXT, ";
        sql += DownloadInfoTable.COLUMN_ALBUM_NAME + " TEXT, ";
        sql += DownloadInfoTable.COLUMN_AUTHOR_NAME + " TEXT, ";
        sql += DownloadInfoTable.COLUMN_INT1 + " INTEGER, ";
        sql += DownloadInfoTable.COLUMN_INT2 + " INTEGER, ";
        // Columns int3 to int5 and str1 to str5 are created here but no method in this class reads
        // or writes them.
        sql += "int3 INTEGER, ";
        sql += "int4 INTEGER, ";
        sql += "int5 INTEGER, ";
        sql += "str1 TEXT, ";
        sql += "str2 TEXT, ";
        sql += "str3 TEXT, ";
        sql += "str4 TEXT, ";
        sql += "str5 TEXT";
        sql += ")";

        return sql;
    }

    /**
     * Without IF EXISTS, SQLite raises an error when the table is absent.
     */
    private String buildDropTableSql()
    {
        String sql = new String();

        sql += "DROP TABLE ";

        sql += DownloadInfoTable.TABLE_NAME;

        return sql;
    }

    /**
     * With the version fixed at 1, the stored table is kept exactly as it is.
     */
    @Override
    public void onVersionUpgrade(String userid, int oldversion, int newversion)
    {

    }

    /**
     * Drops and then recreates the table, so every stored download row is lost and the schema
     * matches this class again.
     */
    @Override
    public void onVersionDowngrade(String userid, int oldversion, int newversion)
    {
        final String SQL1 = this.buildDropTableSql();

        database.execSQL(SQL1);

        final String SQL2 = this.buildCreateTableSql();

        database.execSQL(SQL2);
    }

    /**
     * This is the only assignment of database. open() checks the field afterwards to learn whether
     * the bind succeeded.
     */
    @Override
    public int openVersion(SQLiteDatabase db,String userid)
    {
        this.database = db;

        return DATABASE_VERSION;
    }

    /**
     * Depends on openVersion having set database first, because execSQL is called on that field.
     */
    @Override
    public void onCreateTable(String userid)
    {
        final String SQL = this.buildCreateTableSql();

        this.database.execSQL(SQL);
    }


    /**
     * Inserts every task as a new row on the executor, without a transaction, so each row commits
     * on its own. Because the only unique column is the auto-assigned id, a task whose key is
     * already stored gets a second row. doneCallback must be non-null; it is called after the lock
     * is released and is skipped on the early returns.
     */
    public void replaceRecords(final DownloadTask[] playdownload,final DoneCallback doneCallback)
    {
        if(this.database == null)
            return;

        if(playdownload == null || playdownload.length <= 0)
            return;

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                synchronized(database)
                {
                    for (DownloadTask downloadTask : playdownload) {
                        try {
                            // A failing row is logged and the loop continues with the next task,
                            // so the rows that succeeded stay stored.
                            database.insertWithOnConflict(DownloadInfoTable.TABLE_NAME, null, toContentValues(downloadTask), SQLiteDatabase.CONFLICT_NONE);
                        }catch (Exception e)
                        {
                            LogUtils.error(Log.getStackTraceString(e));
                        }
                    }
                }

                doneCallback.onDone();
            }
        };

        // The array is read when the runnable runs, not now, so any change made to these tasks
        // before then is what gets stored.
        executor.submit(runnable);
    }


    /**
     * Inserts all tasks in one transaction on the executor. SQLiteDatabase.insert reports a failed
     * row by returning -1 instead of throwing, so that row is skipped while the rest still commit.
     * An exception thrown inside the loop rolls back the whole batch.
     */
    public void insertRecords(final DownloadTask[] playdownload)
    {
        if(this.database == null)
            return;

        if(playdownload == null || playdownload.length <= 0)
            return;

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                synchronized(database)
                {
                    database.beginTransaction();

                    try
                    {
                        for(DownloadTask downloadTask : playdownload)
                        {
                            long count = database.insert(DownloadInfoTable.TABLE_NAME,null,toContentValues(downloadTask));

                            // The logged value is the new row id, or -1 when that insert failed.
                            LogUtils.debug("[TEST]","[insertRecord]count=" + count);
                        }


                        // Without this call, endTransaction rolls back every insert in the batch.
                        database.setTransactionSuccessful();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        database.endTransaction();
                    }
                }
            }
        };

        this.executor.submit(runnable);
    }



    /**
     * Returns false at once when no database is held or listener is null. Otherwise it returns
     * true and delivers the rows later, on the executor thread. A failure partway through is only
     * printed, and the listener still receives the rows built before it, with a matching count.
     */
    public boolean queryAll(final RecordsListener listener)
    {
        if(this.database == null || listener == null)
            return false;

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                int count = 0;

                ArrayList<DownloadTask> reports = null;

                synchronized(database)
                {
                    Cursor cursor = null;

                    try
                    {
                        // With no selection this reads every row, ordered by ascending id.
                        cursor = database.query(DownloadInfoTable.TABLE_NAME,null,null,null,null,null,DownloadInfoTable.COLUMN_ID + " ASC",null);

                        if(cursor != null && cursor.moveToFirst())
                        {
                            // The list is presized from the cursor's row count. Because count is
                            // the insert position, it ends equal to reports.size().
                            reports = new ArrayList<>(cursor.getCount());

                            do
                            {
                                DownloadTask report = new DownloadTask();

                                // taskKey is left in its stored, URL-encoded form, since it is not
                                // among the fields decoded below.
                                report.taskKey = cursor.getString(cursor.getColumnIndex(DownloadInfoTable.COLUMN_KEY));

                                report.url = cursor.getString(cursor.getColumnIndex(DownloadInfoTable.COLUMN_URL));

                                report.filePath = cursor.getString(cursor.getColumnIndex(DownloadInfoTable.COLUMN_SAVE_FILENAME));

                                report.downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadInfoTable.COLUMN_DOWNLOADED_SIZE));

                                report.totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadInfoTable.COLUMN_TOTAL_SIZE));

                                report.songId = cursor.getString(cursor.getColumnIndex(DownloadInfoTable.COLUMN_SONG_ID));

                                // state is stored as INTEGER, so it is read as a long and narrowed
                                // to int.
                                report.state = (int)cursor.getLong(cursor.getColumnIndex(DownloadInfoTable.COLUMN_INT1));

                                report.albumUrl = cursor.getString(cursor.getColumnIndex(DownloadInfoTable.COLUMN_ALBUM_URL));

                                report.albumName = cursor.getString(cursor.getColumnIndex(DownloadInfoTable.COLUMN_ALBUM_NAME));

                                report.singerName = cursor.getString(cursor.getColumnIndex(DownloadInfoTable.COLUMN_AUTHOR_NAME));

                                report.trialOnly = cursor.getLong(cursor.getColumnIndex(DownloadInfoTable.COLUMN_INT2));

                                // This overrides the stored int1 with the finished state
                                // whenever the sizes match and are known.
                                if(report.downloadedBytes == report.totalBytes && report.totalBytes > 0)
                                    report.state = 4;

                                // Reverses the encoding done in toContentValues. A field that was
                                // null on insert was stored as an empty string, which decodes to
                                // itself, so it comes back as an empty string rather than null.
                                if(report.url != null)
                                    report.url = URLDecoder.decode(report.url);

                                if(report.filePath != null)
                                    report.filePath = URLDecoder.decode(report.filePath);

                                if(report.songId != null)
                                    report.songId = URLDecoder.decode(report.songId);

                                if(report.albumUrl != null)
                                    report.albumUrl = URLDecoder.decode(report.albumUrl);

                                if(report.albumName != null)
                                    report.albumName = URLDecoder.decode(report.albumName);

                                if(report.singerName != null)
                                    report.singerName = URLDecoder.decode(report.singerName);

                                reports.add(count++,report);
                            }
                            while(cursor.moveToNext());
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if(cursor != null)
                            cursor.close();
                    }
                }

                // Called after the cursor is closed and the lock is released. Any table call the
                // listener makes is queued behind this runnable on the same executor.
                listener.onRecordsLoaded(reports,count);
            }
        };

        this.executor.submit(runnable);

        return true;
    }

    /**
     * In one transaction, deletes every row whose key column equals a task's taskKey as given. A
     * key with no matching row deletes nothing, and any exception, such as a null taskKey that
     * cannot be bound, rolls back the whole batch.
     */
    public void deleteRecords(final DownloadTask[] playdownload)
    {
        if(this.database == null)
            return;

        if(playdownload == null || playdownload.length <= 0)
            return;

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                synchronized(database)
                {
                    database.beginTransaction();

                    try
                    {
                        for(DownloadTask downloadTask : playdownload)
                        {
                            database.delete(DownloadInfoTable.TABLE_NAME,DownloadInfoTable.COLUMN_KEY + "=?",new String[]{downloadTask.taskKey});
                        }

                        database.setTransactionSuccessful();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        database.endTransaction();
                    }
                }
            }
        };

        this.executor.submit(runnable);
    }

    /**
     * Updates chosen columns of existing rows, matched by key, in one transaction. flags must run
     * parallel to playrecords, one mask per task, or nothing is queued. Each task gets its own
     * UPDATE built from its mask: text values are URL-encoded and inlined in quotes, numbers are
     * inlined as decimals, and the key is bound as a parameter.
     */
    public void updateRecords(final DownloadTask[] playrecords,final int[] flags)
    {
        if(this.database == null)
            return;

        if(playrecords == null || playrecords.length <= 0 || flags == null || flags.length != playrecords.length)
            return;

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                synchronized(database)
                {
                    database.beginTransaction();

                    try
                    {
                        int i = 0;

                        for(DownloadTask playrecord : playrecords)
                        {
                            // Null text fields are first removed from the mask, so a flagged but
                            // null field is skipped rather than written. A mask left at zero skips
                            // the task entirely.
                            int flag = dropNullTextFlags(playrecord,flags[i++]);

                            if(flag == 0)
                                continue;

                            /*key 不经过编码，以绑定参数传入*/
                            ArrayList<Object> bindArgs = new ArrayList<>();

                            String sql = new String();

                            sql += "UPDATE ";

                            sql += DownloadInfoTable.TABLE_NAME;

                            sql += " SET ";

                            // Each block appends one column, clears its bit, and adds a separator
                            // only if bits remain, so the last column gets none. Example: mask
                            // 0x05 with totalBytes 2048 yields SET url='encoded url',
                            // total_size=2048 WHERE key=?.
                            if((flag & DownloadInfoTable.FLAG_URL) == DownloadInfoTable.FLAG_URL)
                            {
                                if(playrecord.url != null)
                                {
                                    sql += DownloadInfoTable.COLUMN_URL;

                                    sql += "=";

                                    String stmp = URLEncoder.encode(playrecord.url);

                                    sql += "'" + stmp + "'";

                                    flag &= ~DownloadInfoTable.FLAG_URL;

                                    if(flag != 0)
                                        sql += ", ";
                                }
                            }

                            // This placeholder comes before the WHERE placeholder, so bindArgs
                            // holds the new key first and the matching key second. Both are
                            // playrecord.taskKey.
                            if((flag & DownloadInfoTable.FLAG_KEY) == DownloadInfoTable.FLAG_KEY)
                            {
                                sql += DownloadInfoTable.COLUMN_KEY;

                                sql += "=?";

                                bindArgs.add(playrecord.taskKey);

                                flag &= ~DownloadInfoTable.FLAG_KEY;

                                if(flag != 0)
                                    sql += ", ";
                            }

                            if((flag & DownloadInfoTable.FLAG_TOTAL_SIZE) == DownloadInfoTable.FLAG_TOTAL_SIZE)
                            {
                                sql += DownloadInfoTable.COLUMN_TOTAL_SIZE;

                                sql += "=";

                                String stmp = Long.toString(playrecord.totalBytes);

                                sql += stmp;

                                flag &= ~DownloadInfoTable.FLAG_TOTAL_SIZE;

                                if(flag != 0)
                                    sql += ", ";
                            }

                            if((flag & DownloadInfoTable.FLAG_DOWNLOADED_SIZE) == DownloadInfoTable.FLAG_DOWNLOADED_SIZE)
                            {
                                sql += DownloadInfoTable.COLUMN_DOWNLOADED_SIZE;

                                sql += "=";

                                String stmp = Long.toString(playrecord.downloadedBytes);

                                sql += stmp;

                                flag &= ~DownloadInfoTable.FLAG_DOWNLOADED_SIZE;

                                if(flag != 0)
                                    sql += ", ";
                            }

                            if((flag & DownloadInfoTable.FLAG_SAVE_FILENAME) == DownloadInfoTable.FLAG_SAVE_FILENAME)
                            {
                                if(playrecord.filePath != null)
                                {
                                    sql += DownloadInfoTable.COLUMN_SAVE_FILENAME;

                                    sql += "=";

                                    String stmp = URLEncoder.encode(playrecord.filePath);

                                    sql += "'" + stmp + "'";

                                    flag &= ~DownloadInfoTable.FLAG_SAVE_FILENAME;

                                    if(flag != 0)
                                        sql += ", ";
                                }
                            }

                            if((flag & DownloadInfoTable.FLAG_INT1) == DownloadInfoTable.FLAG_INT1)
                            {
                                sql += DownloadInfoTable.COLUMN_INT1;

                                sql += "=";

                                // state is an int and is widened to long only for formatting.
                                String stmp = Long.toString(playrecord.state);

                                sql += stmp;

                                flag &= ~DownloadInfoTable.FLAG_INT1;

                                if(flag != 0)
                                    sql += ", ";
                            }

                            if((flag & DownloadInfoTable.FLAG_SONG_ID) == DownloadInfoTable.FLAG_SONG_ID)
                            {
                                if(playrecord.songId != null)
                                {
                                    sql += DownloadInfoTable.COLUMN_SONG_ID;

                                    sql += "=";

                                    String stmp = URLEncoder.encode(playrecord.songId);

                                    sql += "'" + stmp + "'";

                                    flag &= ~DownloadInfoTable.FLAG_SONG_ID;

                                    if(flag != 0)
                                        sql += ", ";
                                }
                            }

                            if((flag & DownloadInfoTable.FLAG_ALBUM_URL) == DownloadInfoTable.FLAG_ALBUM_URL)
                            {
                                if(playrecord.albumUrl != null)
                                {
                                    sql += DownloadInfoTable.COLUMN_ALBUM_URL;

                                    sql += "=";

                                    String stmp = URLEncoder.encode(playrecord.albumUrl);

                                    sql += "'" + stmp + "'";

                                    flag &= ~DownloadInfoTable.FLAG_ALBUM_URL;

                                    if(flag != 0)
                                        sql += ", ";
                                }
                            }

                            if((flag & DownloadInfoTable.FLAG_ALBUM_NAME) == DownloadInfoTable.FLAG_ALBUM_NAME)
                            {
                                if(playrecord.albumName != null)
                                {
                                    sql += DownloadInfoTable.COLUMN_ALBUM_NAME;

                                    sql += "=";

                                    String stmp = URLEncoder.encode(playrecord.albumName);

                                    sql += "'" + stmp + "'";

                                    flag &= ~DownloadInfoTable.FLAG_ALBUM_NAME;

                                    if(flag != 0)
                                        sql += ", ";
                                }
                            }

                            if((flag & DownloadInfoTable.FLAG_AUTHOR_NAME) == DownloadInfoTable.FLAG_AUTHOR_NAME)
                            {
                                if(playrecord.singerName != null)
                                {
                                    sql += DownloadInfoTable.COLUMN_AUTHOR_NAME;

                                    sql += "=";

                                    String stmp = URLEncoder.encode(playrecord.singerName);

                                    sql += "'" + stmp + "'";

                                    flag &= ~DownloadInfoTable.FLAG_AUTHOR_NAME;

                                    if(flag != 0)
                                        sql += ", ";
                                }
                            }

                            if((flag & DownloadInfoTable.FLAG_INT2) == DownloadInfoTable.FLAG_INT2)
                            {
                                sql += DownloadInfoTable.COLUMN_INT2;

                                sql += "=";

                                String stmp = Long.toString(playrecord.trialOnly);

                                sql += stmp;

                                flag &= ~DownloadInfoTable.FLAG_INT2;

                                if(flag != 0)
                                    sql += ", ";
                            }

                            // Only the eleven defined FLAG_ bits may be set. Any other bit keeps
                            // flag nonzero after the last block, leaving a trailing separator that
                            // makes execSQL throw and rolls back the batch.
                            sql += " WHERE ";

                            sql += DownloadInfoTable.COLUMN_KEY;

                            sql += "=?";

                            bindArgs.add(playrecord.taskKey);

                            // A key that matches no row updates nothing and raises no error.
                            database.execSQL(sql,bindArgs.toArray());
                        }

                        // Reached only if every statement ran; otherwise endTransaction discards
                        // all updates in this batch.
                        database.setTransactionSuccessful();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        database.endTransaction();
                    }
                }
            }
        };

        this.executor.submit(runnable);
    }

    /**
     * Clears the bits of the six text fields that are null and leaves the numeric and key bits
     * untouched. Example: mask 0x101 (url plus album url) with albumUrl null returns 0x001.
     */
    private static int dropNullTextFlags(final DownloadTask playrecord,int flag)
    {
        if(playrecord.url == null)
            flag &= ~DownloadInfoTable.FLAG_URL;

        if(playrecord.filePath == null)
            flag &= ~DownloadInfoTable.FLAG_SAVE_FILENAME;

        if(playrecord.songId == null)
            flag &= ~DownloadInfoTable.FLAG_SONG_ID;

        if(playrecord.albumUrl == null)
            flag &= ~DownloadInfoTable.FLAG_ALBUM_URL;

        if(playrecord.albumName == null)
            flag &= ~DownloadInfoTable.FLAG_ALBUM_NAME;

        if(playrecord.singerName == null)
            flag &= ~DownloadInfoTable.FLAG_AUTHOR_NAME;

        return flag;
    }

}
