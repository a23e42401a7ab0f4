package com.britenia.zanplayer.business.homepage.singervideo;

import android.content.Context;

import com.britenia.zanplayer.business.homepage.albumdetail.SongListDetailView;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.ArtistSongListLoader;

import java.util.ArrayList;

/**
 * Songs tab of the singer page: loads the singer's songs into the song rows of SongListDetailView,
 * which play a tapped song. Each load is handed on to the page through the request callback.
 */
public class SingerSongListView extends SongListDetailView {

	public interface RequestCallbackListener {
		void onSongsLoaded(ArrayList<PlayerTask> songs);
	}

	/**
	 * Height of all rows (minHeight after each load), read by the singer page to size its ViewPager.
	 */
	public int contentHeight = 0;

	private ArtistSongListLoader loader;
	private RequestCallbackListener requestCallbackListener;

	public SingerSongListView(Context context, String singerId) {
		super(context);
		loader = new ArtistSongListLoader(context);
		loader.setListener(new ArtistSongListLoader.SongListListener() {
			@Override
			public void onSongListLoaded(ArrayList<PlayerTask> songs) {
				setData(songs);
				contentHeight = minHeight;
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
}
