package com.britenia.zanplayer.business.homepage.singervideo;

import android.content.Context;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.homepage.DetailInfoView;
import com.zms.android.R;

/**
 * Info tab of the singer page: name, play count, the numbers of songs, albums and videos, and the
 * singer's biography, filled from the artist the singer page loads for singerId.
 */
public class SingerInfoView extends DetailInfoView {

	/**
	 * Height of the filled tab, read by the singer page to size its ViewPager.
	 */
	public int contentHeight = 0;

	public SingerInfoView(Context context, String singerId) {
		super(context);
	}

	public void setData(ColumnItem singer) {
		if (singer == null) {
			return;
		}
		contentHeight = fill(singer.artistName,
				getContext().getString(R.string.detail_singer_hits, singer.artistHits),
				getContext().getString(R.string.detail_singer_info, singer.songCount, singer.albumTotal, singer.videoCount),
				singer.artistDetail);
	}
}
