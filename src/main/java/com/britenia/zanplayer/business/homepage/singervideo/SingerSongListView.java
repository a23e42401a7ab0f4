package com.britenia.zanplayer.business.homepage.singervideo;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.britenia.zanplayer.business.homepage.SongListAdapter;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.ArtistSongListLoader;

import java.util.ArrayList;

/**
 * Songs tab of the singer page: loads the singer's songs, shows one row each and plays a tapped
 * song. Each load is handed on to the page through the request callback.
 */
public class SingerSongListView extends LinearLayout {

	public interface RequestCallbackListener {
		void onSongsLoaded(ArrayList<PlayerTask> songs);
	}

	/**
	 * Height of all rows, read by the singer page to size its ViewPager.
	 */
	public int contentHeight = 0;

	private SongListAdapter adapter;
	private ArtistSongListLoader loader;
	private RequestCallbackListener requestCallbackListener;

	public SingerSongListView(Context context, String singerId) {
		super(context);
		setOrientation(VERTICAL);
		adapter = new SongListAdapter(context);
		adapter.setClickListener(new SongListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(PlayerTask item) {
				ArrayList<PlayerTask> tasks = new ArrayList<PlayerTask>();
				tasks.add(item);
				PlayerManager2 manager = PlayerManager2.getInstance(getContext().getApplicationContext());
				manager.replacePlaylist(tasks);
				manager.playById(item.mSongId);
			}
		});

		loader = new ArtistSongListLoader(context);
		loader.setListener(new ArtistSongListLoader.SongListListener() {
			@Override
			public void onSongListLoaded(ArrayList<PlayerTask> songs) {
				adapter.setSongs(songs);
				removeAllViews();
				for (int i = 0; i < adapter.getCount(); i++) {
					View row = adapter.getView(i, null, SingerSongListView.this);
					if (row != null) {
						addView(row);
					}
				}
				contentHeight = measureContentHeight();
				if (requestCallbackListener != null) {
					requestCallbackListener.onSongsLoaded(songs);
				}
			}
		});
		loader.loadSongList(singerId);
	}

	public void setRequestCallbackListener(RequestCallbackListener listener) {
		requestCallbackListener = listener;
	}

	private int measureContentHeight() {
		int width = getResources().getDisplayMetrics().widthPixels;
		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return getMeasuredHeight();
	}
}
