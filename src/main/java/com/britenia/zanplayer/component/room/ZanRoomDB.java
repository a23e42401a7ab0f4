/*
 * Room database for the SearchHistoryModel table at schema version 1, built lazily as one shared
 * instance whose DAO is reached through searchHistoryDao.
 */
package com.britenia.zanplayer.component.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.britenia.zanplayer.component.room.dao.SearchHistoryDao;
import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;

@Database(entities = {SearchHistoryModel.class}, version = 1)
public abstract class ZanRoomDB extends RoomDatabase {

    private static final Object lock = new Object();

    private static ZanRoomDB instance;

    /**
     * 获取 Room 数据库实例
     */
    public static ZanRoomDB getInstance(Context context) {
        // The lock stops concurrent first calls from building two databases. The application
        // context keeps the singleton from holding the caller's own context.
        synchronized (lock) {
            if (instance == null) {
                ZanRoomDB.instance = Room.databaseBuilder(context.getApplicationContext(), ZanRoomDB.class, "zan_room.db").build();
            }
            return instance;
        }
    }

    /**
     * Room 支持使用 SearchHistoryDao 进行数据库访问
     */
    public abstract SearchHistoryDao searchHistoryDao();
}
