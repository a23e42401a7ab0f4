package com.britenia.zanplayer.business.search;

import com.britenia.zanplayer.business.JsBridgeActivity;

/**
 * The site's H5 pages (banners, about, agreements): JsBridgeActivity's web page, opened through its
 * inherited start(context, url, title, shareImageUrl).
 */
public class H5WebActivity extends JsBridgeActivity {
}
