/*
 * Same shape as RefreshState: a single mutable boolean named refresh, set in the constructor.
 */
package com.britenia.zanplayer.api.model;

public class ReloadState {
    private boolean refresh;

    public ReloadState(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
