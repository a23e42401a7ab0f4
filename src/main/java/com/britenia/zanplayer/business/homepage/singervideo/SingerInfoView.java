package com.britenia.zanplayer.business.homepage.singervideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.zms.android.R;

/**
 * Info tab of the singer page: name, play count, the numbers of songs, albums and videos, and the
 * singer's biography, filled from the artist the singer page loads for singerId.
 */
public class SingerInfoView extends LinearLayout {

	/**
	 * Height of the filled tab, read by the singer page to size its ViewPager.
	 */
	public int contentHeight = 0;

	private TextView nameText;
	private TextView subtitleText;
	private TextView infoText;
	private TextView introText;

	public SingerInfoView(Context context, String singerId) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_detail_info, this);
		nameText = (TextView) findViewById(R.id.textview_detail_name);
		subtitleText = (TextView) findViewById(R.id.textview_detail_subtitle);
		infoText = (TextView) findViewById(R.id.textview_detail_info);
		introText = (TextView) findViewById(R.id.textview_detail_intro);
	}

	public void setName(String name) {
		nameText.setText(name);
	}

	public void setData(ColumnItem singer) {
		if (singer == null) {
			return;
		}
		nameText.setText(singer.artistName);
		subtitleText.setText(getContext().getString(R.string.detail_singer_hits, singer.artistHits));
		infoText.setText(getContext().getString(R.string.detail_singer_info, singer.songCount, singer.albumTotal, singer.videoCount));
		introText.setText(singer.artistDetail);
		contentHeight = measureContentHeight();
	}

	private int measureContentHeight() {
		int width = getResources().getDisplayMetrics().widthPixels;
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return getMeasuredHeight();
	}
}
