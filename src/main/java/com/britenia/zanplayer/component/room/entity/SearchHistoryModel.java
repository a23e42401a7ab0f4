package com.britenia.zanplayer.component.room.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "table_search_history", indices = {
        @Index("search_keywords")
})
public class SearchHistoryModel {

    // Stays 0 until the row is stored; the DAO binds 0 as NULL so SQLite generates the id, and
    // sets the id on models it reads back.
    @PrimaryKey(autoGenerate = true)
    private int id;

    @ColumnInfo(name= "search_keywords")
    private String searchKeywords;

    public SearchHistoryModel(String searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    public int getId() {
        return id;
    }

    public String getSearchKeywords() {
        return searchKeywords;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSearchKeywords(String searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

}
