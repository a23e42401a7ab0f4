package com.britenia.zanplayer.business.mainpage;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;

/**
 * Requests a main-page screen can make of its implementer: navigation, messages, loading state,
 * player and data refresh.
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
     * show common toast
     */
    void showToast(int type, String message);

    /**
     * Takes the same type and message pair as showToast.
     */
    void showError(int type, String message);

    /**
     * show loading
     */
    void showLoading();

    /**
     * hidden loading
     */
    void dismissDialog();

    /**
     * when panel state changed
     */
    void setPanelState(SlidingUpPanelLayout.PanelState previousState);

    void showMessage(String message);

    void selectTab(int index);

    void reloadData();

    void updateUserInfo();

    void pauseMusic();

    void hidePlayer();

    void clearCache();

    void openPage(int columnModuleIndex, ColumnItem columnItem);

    void refreshAll();
}
