/*
 * Keeps one shared SQLite database with a registry table, DbUserTable, that stores a version
 * number for each user id. A caller gets the single helper from getInstance and passes a
 * DbUserListener to bindUser. bindUser compares the stored version with the one the listener
 * reports from openVersion, calls one create, upgrade or downgrade callback when they differ, and
 * then records the new version.
 */
package app.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class CacheDbHelper extends SQLiteOpenHelper {
    private static final String dbName = "ZanplayerDB.db";
    public static final int dbVersion = 1;
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one helper and one
     * open database.
     */
    private static CacheDbHelper instance;

    // 说明：本类负责与外部用户建立连接，并记录各用户数据表的版本号
    public static interface DbUserListener {
        // bindUser 时调用，请打开外部用户所需的表，并返回版本号(必须大于0) //
        int openVersion(SQLiteDatabase db, String dbUserId);
        void onCreateTable(String dbUserId);
        void onVersionUpgrade(String dbUserId, int oldVersion, int newVersion);
        void onVersionDowngrade(String dbUserId, int oldVersion, int newVersion);
    }


    private SQLiteDatabase db;

    private CacheDbHelper(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an activity.
        super(context.getApplicationContext(), dbName, null, dbVersion);
        // Opening the database here runs onCreate on first use, so DbUserTable exists before
        // bindUser queries it.
        db = getReadableDatabase();
    }

    public static synchronized CacheDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDbHelper(context);
        }
        return instance;
    }

    // 说明：不提供通用的建表方式，请自行管理用户数据表版本号与升级事务
    public DbUserListener bindUser(String dbUserId, DbUserListener listener) {
        int oldVersion = 0;
        int newVersion = 0;
        Cursor cursor = db.query("DbUserTable", null, "DbUserId=?", new String[]{dbUserId}, null, null, null);
        // A missing row leaves oldVersion at 0, which later selects onCreateTable.
        if (cursor.moveToNext()) {
            oldVersion = cursor.getInt(cursor.getColumnIndex("DbUserVer"));// query version
        }
        cursor.close();
        newVersion = listener.openVersion(db, dbUserId);
        if (newVersion <= 0) {
            throw new RuntimeException("db version must be greater than 0");
        }
        // Example: a stored 1 and a reported 2 call onVersionUpgrade(id, 1, 2) and rewrite the row
        // to 2. Equal versions call nothing and write nothing.
        if (newVersion != oldVersion) { // changed
            if (oldVersion <= 0) {
                listener.onCreateTable(dbUserId);
            } else if (newVersion > oldVersion) {
                listener.onVersionUpgrade(dbUserId, oldVersion, newVersion);
            } else {
                listener.onVersionDowngrade(dbUserId, oldVersion, newVersion);
            }
            ContentValues values = new ContentValues(2);
            values.put("DbUserId", dbUserId);
            values.put("DbUserVer", newVersion);
            // replace overwrites the existing row because DbUserId is the primary key.
            db.replace("DbUserTable", null, values);
        }
        return listener;

    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder createTable = new StringBuilder();
        createTable.append("CREATE TABLE IF NOT EXISTS DbUserTable");
        createTable.append(" (");
        createTable.append("DbUserId TEXT PRIMARY KEY, ");
        createTable.append("DbUserVer INTEGER");
        createTable.append(")");
        db.execSQL(createTable.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
