package com.britenia.zanplayer.business.mainpage;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;

/**
 * Requests a main-page screen can make of its implementer: opening pages, going back and setting
 * the player panel's state.
 */
public interface MainPageCallback {

    /**
     * Opens the about page.
     */
    void openAbout();

    /**
     * Goes back, as the back key does.
     */
    void goBack();

    /**
     * Collapses the player panel and opens search on the tab for the type, with the keyword.
     */
    void openSearch(int type, String keyword);

    /**
     * Opens a filter page of the given type (a MainActivity TYPE_* value) with the filter string.
     */
    void openFilter(int columnShowType, String filter);

    /**
     * Opens a new login page.
     */
    void openLogin();

    /**
     * Opens the downloads page.
     */
    void openDownloads();

    /**
     * Sets the player panel's state.
     */
    void setPanelState(SlidingUpPanelLayout.PanelState state);

    void openChooseBox(String songIds);

    void openFavorites(int type);

    void openRadio();

    void openLoginSms();

    void openMyBoxes();

    void openRegister();

    void openMine();

    void openPage(int columnModuleIndex, ColumnItem columnItem);

    void openSongHistory();
}
