/*
 * Operations a lyric display offers: jump to a play time, take parsed rows, change font size,
 * return its text and report row clicks.
 */
package com.britenia.zanplayer.widget.lrcview;

import java.util.List;

public interface LyricView {
	void seekTo(long time);

	void setLrc(List<LrcRow> rows);

	void setListener(OnRowClickListener onRowClickListener);

	void increaseFontSize();

	void reduceFontSize();

	String getContentLyrics();

	public interface OnRowClickListener {

		void onRowClick(int time, LrcRow lrcRow);
	}
}
