package com.britenia.zanplayer.business.search;

import com.britenia.zanplayer.business.JsBridgeActivity;

/**
 * The video page: JsBridgeActivity's web page, opened through its inherited
 * start(context, url, title, shareImageUrl) on the video's page url.
 */
public class VideoWebActivity extends JsBridgeActivity {
}
