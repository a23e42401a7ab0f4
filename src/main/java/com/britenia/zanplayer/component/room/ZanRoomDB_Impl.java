/*
 * Concrete Room database that defines the search-history schema and connects it to SQLite.
 * createOpenHelper builds a RoomOpenHelper whose delegate creates or drops the table, forwards
 * onCreate and onOpen to registered callbacks, and checks the table against the expected columns
 * and index. The two hash strings passed with it let RoomOpenHelper compare the schema against the
 * one recorded in the database. createInvalidationTracker watches the single table, clearAllTables
 * empties it, and searchHistoryDao hands out one lazily created DAO.
 */
package com.britenia.zanplayer.component.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.britenia.zanplayer.component.room.dao.SearchHistoryDao;
import com.britenia.zanplayer.component.room.dao.SearchHistoryDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class ZanRoomDB_Impl extends ZanRoomDB {
    public ZanRoomDB_Impl() {
    }

    /**
     * volatile so the double-checked creation in searchHistoryDao publishes a fully built DAO to
     * other threads.
     */
    private volatile SearchHistoryDao _searchHistoryDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Version 1 here matches the @Database version declared in ZanRoomDB.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Columns: an autoincrementing, non-null id and nullable search_keywords text,
                // plus a non-unique index on search_keywords.
                db.execSQL("CREATE TABLE IF NOT EXISTS `table_search_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `search_keywords` TEXT)");
                db.execSQL("CREATE  INDEX `index_table_search_history_search_keywords` ON `table_search_history` (`search_keywords`)");
                // Records the same identity hash passed to RoomOpenHelper below, so a later open
                // can compare the two.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"025965f43acd053bdfdf817b35f54275\")");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Only the search-history table is dropped; room_master_table is left in place.
                db.execSQL("DROP TABLE IF EXISTS `table_search_history`");
            }

            @Override
            protected void onCreate(@NonNull final SupportSQLiteDatabase db) {
                List<? extends RoomDatabase.Callback> list = mCallbacks;
                if (list != null)  {

                    for (RoomDatabase.Callback _cb : mCallbacks)  {
                    _cb.onCreate(db);
                }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // The handle is stored and the invalidation tracker set up before user callbacks
                // run, so callbacks see a ready database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> list = mCallbacks;
                if (list != null)  {

                    for (RoomDatabase.Callback _cb : mCallbacks)  {
                    _cb.onOpen(db);
                }
                }
            }

            @Override
            protected void validateMigration(@NonNull final SupportSQLiteDatabase db) {
                // Expected: id is INTEGER, non-null, primary-key position 1; search_keywords is
                // TEXT, nullable, outside the key; no foreign keys; one non-unique index.
                final HashMap<String, TableInfo.Column> _columnsTableSearchHistory = new HashMap<String, TableInfo.Column>(2);
                _columnsTableSearchHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsTableSearchHistory.put("search_keywords", new TableInfo.Column("search_keywords", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTableSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTableSearchHistory = new HashSet<TableInfo.Index>(1);
                _indicesTableSearchHistory.add(new TableInfo.Index("index_table_search_history_search_keywords", false, Arrays.asList("search_keywords")));
                final TableInfo _infoTableSearchHistory = new TableInfo("table_search_history", _columnsTableSearchHistory, _foreignKeysTableSearchHistory, _indicesTableSearchHistory);
                final TableInfo _existingTableSearchHistory = TableInfo.read(db, "table_search_history");
                // Any difference fails the open, with both table descriptions in the message,
                // instead of running on a mismatched table.
                if (!_infoTableSearchHistory.equals(_existingTableSearchHistory)) {
                    throw new IllegalStateException("Migration didn't properly handle table_search_history(com.britenia.zanplayer.component.room.entity.SearchHistoryModel).\n"
                            + " Expected:\n" + _infoTableSearchHistory + "\n"
                            + " Found:\n" + _existingTableSearchHistory);
                }
            }
        }, "025965f43acd053bdfdf817b35f54275", "40f65c7ec5d04a1f241e9e4f417ffafd");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
          .name(config.name)
          .callback(_openCallback)
          .build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // Only table_search_history is tracked, so observers hear of changes to that table alone.
        return new InvalidationTracker(this, "table_search_history");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `table_search_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint and, when no outer transaction is
            // open, VACUUM reclaim the space of the deleted rows.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public SearchHistoryDao searchHistoryDao() {
        // Fast path without a lock; the synchronized block checks again so racing threads still
        // create only one DAO.
        if (_searchHistoryDao != null) {
            return _searchHistoryDao;
        } else {
            synchronized(this) {
                if(_searchHistoryDao == null) {
                    _searchHistoryDao = new SearchHistoryDaoImpl(this);
                }
                return _searchHistoryDao;
            }
        }
    }
}
