/*
 * Declares the Room queries for saved search keywords: a synchronous lookup by exact keywords, a
 * Flowable of the newest ten rows, an insert that replaces a row with the same id, and single and
 * batch deletes matched by id.
 */
package com.britenia.zanplayer.component.room.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;

import io.reactivex.Flowable;

import java.util.List;

@Dao
public interface SearchHistoryDao {
    @Query("SELECT * FROM table_search_history WHERE search_keywords = :keywords")
    List<SearchHistoryModel> findByKeywords(String keywords);

    @Query("SELECT * FROM table_search_history ORDER BY id DESC limit 10")
    Flowable<List<SearchHistoryModel>> queryAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(SearchHistoryModel searchHistoryModel);

    @Delete
    int delete(SearchHistoryModel searchHistoryModel);

    @Delete
    int deleteList(List<SearchHistoryModel> historyModels);
}
