/*
 * Serializable container for a banner list: the list of items plus an integer width and height,
 * stored and returned as given.
 */
package com.britenia.zanplayer.api.model;

import java.io.Serializable;
import java.util.List;

public class BannerListModel implements Serializable {
    private int mHeight;
    /**
     * getItems returns this same list object. It stays null until setItems is called, because no
     * list is created here.
     */
    private List<BannerItemModel> mItems;
    private int mWidth;

    public int getHeight() {
        return mHeight;
    }

    public List<BannerItemModel> getItems() {
        return mItems;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public void setItems(List<BannerItemModel> mItems) {
        this.mItems = mItems;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }
}
