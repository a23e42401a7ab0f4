package com.britenia.zanplayer.business.search;

import android.content.Context;

import com.britenia.zanplayer.business.JsBridgeActivity;

import app.config.UrlConfig;

/**
 * The sheet (score) page: JsBridgeActivity's web page on the sheet's page url.
 */
public class SheetWebActivity extends JsBridgeActivity {

    /**
     * For example, sheet 12 opens https://WWW_HOST/tab/12.html titled with the sheet's name.
     */
    public static void start(Context context, String sheetId, String sheetName) {
        start(context, "https://" + UrlConfig.WWW_HOST + "/tab/" + sheetId + ".html", sheetName, null);
    }
}
