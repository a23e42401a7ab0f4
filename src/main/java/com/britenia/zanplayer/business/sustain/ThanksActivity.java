package com.britenia.zanplayer.business.sustain;

import android.content.Context;
import android.content.Intent;

import com.britenia.zanplayer.business.JsBridgeActivity;

/**
 * The sustain (tip) page: JsBridgeActivity's web page on the url that
 * ZanplayerApplication.openSustainPage builds with the order key.
 */
public class ThanksActivity extends JsBridgeActivity {

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, ThanksActivity.class);
        intent.putExtra(URL_EXTRA, url);
        intent.putExtra(TITLE_EXTRA, "赞赏支持");
        return intent;
    }
}
