package com.britenia.zanplayer.business.homepage.boxdetail;

import android.content.Context;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.homepage.DetailInfoView;
import com.zms.android.R;

/**
 * Details page of the box page: the box's name, its author, play count and intro.
 */
public class BoxDetailView extends DetailInfoView {

	/**
	 * Height of the filled page, read by the box page to size its ViewPager.
	 */
	public int minHeight = 0;

	public BoxDetailView(Context context) {
		super(context);
	}

	public void setData(ColumnItem box) {
		if (box == null) {
			return;
		}
		minHeight = fill(box.boxName,
				getContext().getString(R.string.detail_box_author, box.artistName),
				getContext().getString(R.string.detail_box_info, box.songCount, box.boxHits),
				box.description);
	}
}
