/*
 * Generic Serializable search result page: a typed item list in mItems plus the query text, a page
 * total, a count, several type flags and loosely typed Object fields. The accessors store and
 * return values unchanged. T is erased at runtime, so a Gson parse must be given the full
 * parameterized type; otherwise the items arrive as generic maps rather than T.
 */
package com.britenia.zanplayer.api.model.search;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SearchRecommendModel<T> implements Serializable {

    /**
     * Object-typed fields hold whatever structure the parser produces, so callers must cast or
     * inspect them before use.
     */
    private Object mAlbumInfo;
    private Object mArtistInfo;
    private boolean mIsAlbum;
    private boolean mIsArtist;
    private boolean mIsSongList;
    /**
     * The annotation names the same key as the field, which keeps the JSON key fixed even if the
     * field is renamed.
     */
    @SerializedName("mItems")
    private List<T> mItems;
    private Object mOriginalQuery;
    private int mPagesTotal;
    private String mQuery;
    private int mRnNum;
    private Object mRsWords;

    public Object getMAlbumInfo() {
        return mAlbumInfo;
    }

    public Object getMArtistInfo() {
        return mArtistInfo;
    }

    public List<T> getMItems() {
        return mItems;
    }

    public Object getMOriginalQuery() {
        return mOriginalQuery;
    }

    public int getMPagesTotal() {
        return mPagesTotal;
    }

    public String getMQuery() {
        return mQuery;
    }

    public int getMRnNum() {
        return mRnNum;
    }

    public Object getMRsWords() {
        return mRsWords;
    }

    public boolean isMIsAlbum() {
        return mIsAlbum;
    }

    public boolean isMIsArtist() {
        return mIsArtist;
    }

    public boolean isMIsSongList() {
        return mIsSongList;
    }

    public void setMAlbumInfo(Object mAlbumInfo) {
        this.mAlbumInfo = mAlbumInfo;
    }

    public void setMArtistInfo(Object mArtistInfo) {
        this.mArtistInfo = mArtistInfo;
    }

    public void setMIsAlbum(boolean mIsAlbum) {
        this.mIsAlbum = mIsAlbum;
    }

    public void setMIsArtist(boolean mIsArtist) {
        this.mIsArtist = mIsArtist;
    }

    public void setMIsSongList(boolean mIsSongList) {
        this.mIsSongList = mIsSongList;
    }

    public void setMItems(List<T> mItems) {
        this.mItems = mItems;
    }

    public void setMOriginalQuery(Object mOriginalQuery) {
        this.mOriginalQuery = mOriginalQuery;
    }

    public void setMPagesTotal(int mPagesTotal) {
        this.mPagesTotal = mPagesTotal;
    }

    public void setMQuery(String mQuery) {
        this.mQuery = mQuery;
    }

    public void setMRnNum(int mRnNum) {
        this.mRnNum = mRnNum;
    }

    public void setMRsWords(Object mRsWords) {
        this.mRsWords = mRsWords;
    }
}
