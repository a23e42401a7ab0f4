/*
 * Implements SearchHistoryDao directly against Room's runtime classes: two adapters prepare the
 * insert and delete statements, and each query maps cursor rows into SearchHistoryModel objects.
 * findByKeywords runs at once on the calling thread, while queryAll hands Room a Callable that
 * reruns whenever table_search_history changes. Each write runs in its own transaction, so a
 * thrown exception ends it without setTransactionSuccessful, the change is rolled back, and the
 * exception leaves the method.
 */
package com.britenia.zanplayer.component.room.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SearchHistoryDaoImpl implements SearchHistoryDao {
    private final RoomDatabase database;

    /**
     * Built once in the constructor and reused for every insert; it binds the id and then
     * search_keywords into the statement from createQuery.
     */
    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    public SearchHistoryDaoImpl(RoomDatabase __db) {
        this.database = __db;
        this.insertionAdapter = new EntityInsertionAdapter<SearchHistoryModel>(__db) {
            @Override
            public String createQuery() {
                // nullif turns a bound id of 0 into NULL, so a model that was never stored gets a
                // generated id, while a nonzero id replaces the row that already has it. The
                // search_keywords index is not unique, so inserting the same keywords twice with
                // id 0 gives two rows.
                return "INSERT OR REPLACE INTO `table_search_history`(`id`,`search_keywords`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SearchHistoryModel value) {
                statement.bindLong(1, value.getId());
                // A null keyword is stored as SQL NULL rather than passed to bindString.
                if (value.getSearchKeywords() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getSearchKeywords());
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<SearchHistoryModel>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `table_search_history` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SearchHistoryModel value) {
                // Only the primary key is bound, so a row is deleted whenever its id matches,
                // whatever its keywords hold.
                statement.bindLong(1, value.getId());
            }
        };
    }

    @Override
    public List<SearchHistoryModel> findByKeywords(String keywords) {
        final String _sql = "SELECT * FROM table_search_history WHERE search_keywords = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // With null keywords the query compares the column with NULL, which matches no row in SQL,
        // so the result is an empty list.
        if (keywords == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, keywords);
        }
        // Runs synchronously on the calling thread.
        final Cursor _cursor = this.database.query(_statement);
        try {
            // Columns are looked up by name, so their order in SELECT * does not matter; a missing
            // column throws.
            final int _cursorIndexOfHistoryId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfSearchKeywords = _cursor.getColumnIndexOrThrow("search_keywords");
            final List<SearchHistoryModel> _result = new ArrayList<SearchHistoryModel>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SearchHistoryModel _item;
                final String _tmpSearchKeywords;
                _tmpSearchKeywords = _cursor.getString(_cursorIndexOfSearchKeywords);
                // The constructor only takes the keywords, so the id is set afterwards from the
                // row.
                _item = new SearchHistoryModel(_tmpSearchKeywords);
                final int _tmpHistoryId;
                _tmpHistoryId = _cursor.getInt(_cursorIndexOfHistoryId);
                _item.setId(_tmpHistoryId);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled statement happen even if mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Flowable<List<SearchHistoryModel>> queryAll() {
        final String _sql = "SELECT * FROM table_search_history ORDER BY id DESC limit 10";
        // Acquired once and shared by every rerun of the Callable below, so it is released in
        // finalize rather than after each query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Room reruns the Callable each time a write invalidates table_search_history and emits
        // the new list, which holds at most the ten rows with the largest id.
        return RxRoom.createFlowable(this.database, new String[]{"table_search_history"}, new Callable<List<SearchHistoryModel>>() {
            @Override
            public List<SearchHistoryModel> call() throws Exception {
                final Cursor _cursor = SearchHistoryDaoImpl.this.database.query(_statement);
                try {
                    final int _cursorIndexOfHistoryId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfSearchKeywords = _cursor.getColumnIndexOrThrow("search_keywords");
                    final List<SearchHistoryModel> _result = new ArrayList<SearchHistoryModel>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final  SearchHistoryModel _item;
                        final  String _tmpSearchKeywords;
                        _tmpSearchKeywords = _cursor.getString(_cursorIndexOfSearchKeywords);
                        _item = new SearchHistoryModel(_tmpSearchKeywords);
                        final  int _tmpHistoryId;
                        _tmpHistoryId = _cursor.getInt(_cursorIndexOfHistoryId);
                        _item.setId(_tmpHistoryId);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public long insert(SearchHistoryModel searchHistoryModel) {
        long _result = 0;
        this.database.beginTransaction();
        try {
            // insertAndReturnId gives the SQLite row id of the new or replaced row.
            _result = this.insertionAdapter.insertAndReturnId(searchHistoryModel);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return _result;
    }

    @Override
    public int delete(SearchHistoryModel searchHistoryModel) {
        this.database.beginTransaction();
        int _result = 0;
        try {
            // handle returns the number of rows deleted, which is 0 when no row has the model's
            // id.
            _result = this.deletionAdapter.handle(searchHistoryModel) + _result;
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return _result;
    }

    @Override
    public int deleteList(List<SearchHistoryModel> historyModels) {
        this.database.beginTransaction();
        int _result = 0;
        try {
            // handleMultiple runs the delete once per model and sums the rows removed; an empty
            // list gives 0.
            _result =this.deletionAdapter.handleMultiple(historyModels) + _result;
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return _result;
    }
}
