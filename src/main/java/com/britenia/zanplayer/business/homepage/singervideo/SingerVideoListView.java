/*
 * Shows a singer's videos as rows built by VideoColumnAdapter inside layout_videos. The
 * constructor asks ArtistVideoListLoader for the first page, and each tap on "more" asks again for
 * the whole list with a count one page larger. Every reply replaces all rows. After each reply,
 * and whenever the owner shows or hides the more button, the view measures itself and stores the
 * result in contentHeight.
 */
package com.britenia.zanplayer.business.homepage.singervideo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.homepage.VideoColumnAdapter;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.remote.ArtistVideoListLoader;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import java.util.ArrayList;

/**
 * Videos tab of the singer page: the singer's videos, VIDEO_PAGE_SIZE more each time "more" is
 * tapped. Tapping a video opens its page.
 */
public class SingerVideoListView extends LinearLayout {

	public static final int VIDEO_PAGE_SIZE = 20;

	/**
	 * Height of the filled tab, read by the singer page to size its ViewPager.
	 */
	public int contentHeight = 0;

	private String singerId;
	/**
	 * The number of videos asked for: 20 at first, then 40, 60 and so on, one page more per tap.
	 */
	private int videoCount = VIDEO_PAGE_SIZE;
	private VideoColumnAdapter adapter;
	private ArtistVideoListLoader loader;
	private LinearLayout videoLayout;
	private Button moreButton;

	/**
	 * listMode is the adapter's VideoColumnAdapter.UiType; 0 gives the video grid.
	 */
	public SingerVideoListView(Context context, String singerId, int listMode, final MainPageCallback callback) {
		super(context);
		this.singerId = singerId;
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_singer_video_list, this);
		videoLayout = (LinearLayout) findViewById(R.id.layout_videos);
		moreButton = (Button) findViewById(R.id.button_more);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				videoCount += VIDEO_PAGE_SIZE;
				loader.loadVideoList(SingerVideoListView.this.singerId, videoCount);
			}
		});

		adapter = new VideoColumnAdapter(context, listMode != 0 ? listMode : VideoColumnAdapter.UiType.TYPE_VIDEO);
		adapter.setClickListener(new VideoColumnAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(ColumnItem item) {
				// Without a callback, a tapped video opens nothing.
				if (callback != null) {
					callback.openPage(MainActivity.TYPE_VIDEO, item);
				}
			}
		});

		loader = new ArtistVideoListLoader(context);
		loader.setListener(new ArtistVideoListLoader.VideoListListener() {
			@Override
			public void onVideoListLoaded(ArrayList<ColumnItem> videos) {
				adapter.setItems(videos);
				// Each reply holds the full list up to videoCount, so the old rows are dropped
				// rather than appended to.
				videoLayout.removeAllViews();
				for (int i = 0; i < adapter.getCount(); i++) {
					// Rows are made fresh with no view to reuse, and any row the adapter returns
					// as null is left out.
					View row = adapter.getView(i, null, videoLayout);
					if (row != null) {
						videoLayout.addView(row);
					}
				}
				contentHeight = measureContentHeight();
			}
		});
		loader.loadVideoList(singerId, videoCount);
	}

	/**
	 * Hiding or showing the button changes the tab's height, so it is measured again.
	 */
	public void updateMoreVisibility(boolean hasMore) {
		moreButton.setVisibility(hasMore ? VISIBLE : GONE);
		contentHeight = measureContentHeight();
	}

	private int measureContentHeight() {
		int width = getResources().getDisplayMetrics().widthPixels;
		// Measured at the full screen width with no height limit, so the result is the height that
		// all rows and the button need, whether or not the view has been laid out yet.
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return getMeasuredHeight();
	}
}
