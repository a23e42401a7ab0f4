package com.britenia.zanplayer.business.homepage.boxdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.zms.android.R;

/**
 * Details page of the box page: the box's name, its author, play count and intro.
 */
public class BoxDetailView extends LinearLayout {

	/**
	 * Height of the filled page, read by the box page to size its ViewPager.
	 */
	public int minHeight = 0;

	private TextView nameText;
	private TextView subtitleText;
	private TextView infoText;
	private TextView introText;

	public BoxDetailView(Context context) {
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

	public void setData(ColumnItem box) {
		if (box == null) {
			return;
		}
		nameText.setText(box.boxName);
		subtitleText.setText(getContext().getString(R.string.detail_box_author, box.artistName));
		infoText.setText(getContext().getString(R.string.detail_box_info, box.songCount, box.boxHits));
		introText.setText(box.description);
		minHeight = measureContentHeight();
	}

	private int measureContentHeight() {
		int width = getResources().getDisplayMetrics().widthPixels;
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return getMeasuredHeight();
	}
}
