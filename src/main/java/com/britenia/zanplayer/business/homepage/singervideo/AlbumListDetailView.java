package com.britenia.zanplayer.business.homepage.singervideo;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.homepage.FragmentHomeSinger;
import com.britenia.zanplayer.business.homepage.SongColumnAdapter;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.remote.ArtistAlbumLoader;
import com.britenia.zanplayer.main.MainActivity;

import java.util.ArrayList;

/**
 * Albums tab of the singer page: the singer's albums as a grid of covers with title and release
 * date. Tapping one opens its album page.
 */
public class AlbumListDetailView extends LinearLayout {

	/**
	 * Height of all rows, read by the singer page to size its ViewPager.
	 */
	public int contentHeight = 0;

	private SongColumnAdapter adapter;
	private ArtistAlbumLoader loader;

	public AlbumListDetailView(Context context, String singerId, final MainPageCallback callback,
			final FragmentHomeSinger.OnContentChangedListener contentChangedListener) {
		super(context);
		setOrientation(VERTICAL);
		adapter = new SongColumnAdapter(context, SongColumnAdapter.UiType.TYPE_IMAGE);
		adapter.setClickListener(new SongColumnAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(ColumnItem item) {
				if (callback != null) {
					callback.openPage(MainActivity.TYPE_ALBUM, item);
				}
			}
		});

		loader = new ArtistAlbumLoader(context);
		loader.setListener(new ArtistAlbumLoader.AlbumListListener() {
			@Override
			public void onAlbums(ArrayList<ColumnItem> items) {
				// The image cells show subtitle as the title line and tagline below it.
				for (ColumnItem item : items) {
					item.subtitle = item.albumTitle;
					item.tagline = item.publishTime;
				}
				adapter.setItems(items);
				removeAllViews();
				for (int i = 0; i < adapter.getCount(); i++) {
					View row = adapter.getView(i, null, AlbumListDetailView.this);
					if (row != null) {
						addView(row);
					}
				}
				contentHeight = measureContentHeight();
				if (contentChangedListener != null) {
					contentChangedListener.onContentChanged();
				}
			}
		});
		loader.requestAlbums(singerId);
	}

	private int measureContentHeight() {
		int width = getResources().getDisplayMetrics().widthPixels;
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return getMeasuredHeight();
	}
}
