package app.common.core.ui;

import android.content.pm.ApplicationInfo;

import com.britenia.zanplayer.base.ZanplayerApplication;

/**
 * 界面尺寸常量
 */
public class DisplayConstants {

    /**
     * Scroll offset in pixels after which a home page header starts to turn opaque.
     */
    public static final int SCROLL_THRESHOLD = 100;

    /**
     * Header alpha is (scroll - SCROLL_THRESHOLD) * SCROLL_FACTOR / (SCROLL_THRESHOLD * density),
     * so it is opaque SCROLL_THRESHOLD / SCROLL_FACTOR dp past the threshold.
     */
    public static final int SCROLL_FACTOR = 1;

    /**
     * Gap in pixels between the items of one row.
     */
    public static final int ITEM_SPACING = 20;

    /**
     * Gap in pixels between the poster columns of the search results.
     */
    public static final int POSTER_HEIGHT = 10;

    /**
     * True for a debuggable build of the app.
     */
    public static boolean isDebugEnabled() {
        ZanplayerApplication app = ZanplayerApplication.getInstance();
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
