/*
 * Serializable bean for one banner entry: a link, a name, a picture URL and an integer type. Each
 * field has a plain getter and setter that store and return the value as given.
 */
package com.britenia.zanplayer.api.model;

import java.io.Serializable;

public class BannerItemModel implements Serializable {

    private String mLink;
    private String mName;
    private String mPicUrl;
    /**
     * Kept as a raw int; no value is given any meaning in this class.
     */
    private int mType;

    public String getLink() {
        return mLink;
    }

    public String getName() {
        return mName;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public int getType() {
        return mType;
    }

    public void setLink(String mLinks) {
        this.mLink = mLinks;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setPicUrl(String mPicUrl) {
        this.mPicUrl = mPicUrl;
    }

    public void setType(int mType) {
        this.mType = mType;
    }
}
