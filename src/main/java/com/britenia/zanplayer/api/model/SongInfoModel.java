/*
 * Serializable record describing one song: text metadata, picture links, a lyric link, an integer
 * song id and a list of SongUrl entries. All fields are private and have matching getM/setM
 * accessors that store and return values unchanged, so nothing here checks that the fields agree
 * with each other. The nested SongUrl is also Serializable. The whole record, list included, can
 * therefore go through Java serialization as long as the list implementation itself is
 * serializable.
 */
package com.britenia.zanplayer.api.model;

import java.io.Serializable;
import java.util.List;

public class SongInfoModel implements Serializable {

    private String mAlbumTitle;
    private String mAuthor;
    /**
     * mHits is held as a String, not a number, so any counting or sorting needs an explicit parse
     * by the caller.
     */
    private String mHits;
    /**
     * Stored as an int with no meaning applied here; it is zero when nothing sets it.
     */
    private int mNoDown;
    private String mLrcLink;
    private String mPicBig;
    private String mPicSmall;
    private int mSongId;
    /**
     * Null until set. getMSongUrls returns the same list object, so changes made through it show
     * up in this record.
     */
    private List<SongUrl> mSongUrls;
    private String mText;
    private String mTitle;
    private String mvideoId;

    public String getMAlbumTitle() {
        return mAlbumTitle;
    }

    public String getMAuthor() {
        return mAuthor;
    }

    public String getMHits() {
        return mHits;
    }

    public String getMLrcLink() {
        return mLrcLink;
    }

    public int getMNoDown() {
        return mNoDown;
    }

    public String getMPicBig() {
        return mPicBig;
    }

    public String getMPicSmall() {
        return mPicSmall;
    }

    public int getMSongId() {
        return mSongId;
    }

    public List<SongUrl> getMSongUrls() {
        return mSongUrls;
    }

    public String getMText() {
        return mText;
    }

    public String getMTitle() {
        return mTitle;
    }

    public String getMvideoId() {
        return mvideoId;
    }

    public void setMAlbumTitle(String mAlbumTitle) {
        this.mAlbumTitle = mAlbumTitle;
    }

    public void setMAuthor(String mAuthor) {
        this.mAuthor = mAuthor;
    }

    public void setMHits(String mHits) {
        this.mHits = mHits;
    }

    public void setMLrcLink(String mLrcLink) {
        this.mLrcLink = mLrcLink;
    }

    public void setMNoDown(int mNoDown) {
        this.mNoDown = mNoDown;
    }

    public void setMPicBig(String mPicBig) {
        this.mPicBig = mPicBig;
    }

    public void setMPicSmall(String mPicSmall) {
        this.mPicSmall = mPicSmall;
    }

    public void setMSongId(int mSongId) {
        this.mSongId = mSongId;
    }

    public void setMSongUrls(List<SongUrl> mSongUrls) {
        this.mSongUrls = mSongUrls;
    }

    public void setMText(String mText) {
        this.mText = mText;
    }

    public void setMTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setMvideoId(String mvideoId) {
        this.mvideoId = mvideoId;
    }

    /**
     * Static nested class, so it can be created and deserialized without an outer SongInfoModel;
     * it holds the file details for one entry of mSongUrls.
     */
    public static class SongUrl implements Serializable {
        private String fileBitrate;

        private String fileExt;

        private String auditionUrl;

        /**
         * An int, so sizes above Integer.MAX_VALUE (about 2 GB) cannot be held.
         */
        private int fileSize;

        private String fileLink;

        public String getFileBitrate() {
            return fileBitrate;
        }

        public String getFileExt() {
            return fileExt;
        }

        public String getFileLink() {
            return fileLink;
        }

        public int getFileSize() {
            return fileSize;
        }

        public String getAuditionUrl() {
            return auditionUrl;
        }

        public void setFileBitrate(String fileBitrate) {
            this.fileBitrate = fileBitrate;
        }

        public void setFileExt(String fileExt) {
            this.fileExt = fileExt;
        }

        public void setFileLink(String fileLink) {
            this.fileLink = fileLink;
        }

        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }

        public void setAuditionUrl(String auditionUrl) {
            this.auditionUrl = auditionUrl;
        }
    }
}
