/*
 * Contract for turning lyric text into a list of timed rows.
 */
package com.britenia.zanplayer.widget.lrcview;

import java.util.List;

/**
 * 解析歌词
 */
public interface LyricParser {
	public List<LrcRow> parse(String lyric);
}
