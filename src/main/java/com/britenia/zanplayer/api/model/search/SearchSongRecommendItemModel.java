/*
 * Serializable song suggestion item holding the album id and title, author, file link, song id and
 * title. The accessors drop the m prefix, but a field-based parser such as Gson reads keys named
 * after the m-prefixed fields, not after the accessors.
 */
package com.britenia.zanplayer.api.model.search;

import java.io.Serializable;

public class SearchSongRecommendItemModel implements Serializable {
    private int mAlbumId;
    private String mAlbumTitle;
    private String mAuthor;
    private String mFileLink;
    private int mSongId;
    private String mTitle;

    public int getAlbumId() {
        return mAlbumId;
    }

    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getFileLink() {
        return mFileLink;
    }

    public int getSongId() {
        return mSongId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setAlbumId(int mAlbumId) {
        this.mAlbumId = mAlbumId;
    }

    public void setAlbumTitle(String mAlbumTitle) {
        this.mAlbumTitle = mAlbumTitle;
    }

    public void setAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public void setFileLink(String mFileLink) {
        this.mFileLink = mFileLink;
    }

    public void setSongId(int mSongId) {
        this.mSongId = mSongId;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }
}
