/*
 * Mutable holder for one boolean refresh flag, set in the constructor and changeable through
 * setRefresh.
 */
package com.britenia.zanplayer.api.model;

public class RefreshState {

    private boolean refresh;

    public RefreshState(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }
}
