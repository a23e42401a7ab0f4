/*
 * Loads the first page of an artist's songs from /artist/SongList and hands the list to the
 * listener through HttpDataLoader. loadSongList always requests offset 0 with a limit of 50, and
 * this class never requests a later page.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import app.config.UrlConfig;

import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 歌手的歌曲列表
 * */
public class ArtistSongListLoader extends HttpDataLoader {
	public static interface SongListListener {
		public void onSongListLoaded(ArrayList<PlayerTask> songs);
	}

	public SongListListener listener;

	/**
	 * Shared across the cache and network results of a load; the listener receives this same
	 * instance each time.
	 */
	private ArrayList<PlayerTask> songs = new ArrayList<PlayerTask>();

	public ArtistSongListLoader(Context context) {
		super(context);
	}

	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		if (listener != null)
			listener.onSongListLoaded(songs);
	}

	@Override
	protected boolean parseResponse(byte[] buffer) {
		try {
			// Cleared before parsing but not in the catch, so a failing item leaves the songs
			// parsed before it in the list.
			songs.clear();

			String str = new String(buffer, "UTF-8");
			JSONObject json = new JSONObject(str);
			JSONArray jsonArray = json.getJSONArray("mItems");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonColumn = (JSONObject) jsonArray.get(i);
				PlayerTask task = new PlayerTask();
				// Unlike the album loaders, this one does not read mAlbumTitle, so mAlbumName
				// stays unset.
				task.mSongOrder = StringUtils2.normalize(jsonColumn.getString("mSongOrder"));
				task.mSongId = StringUtils2.normalize(jsonColumn.getString("mSongId"));
				task.mSongName = StringUtils2.normalize(jsonColumn.getString("mTitle"));

				task.mSongAlias = StringUtils2.normalize(jsonColumn.getString("mAlias"));

				task.mSingerName = StringUtils2.normalize(jsonColumn.getString("mAuthor"));
				task.mSongHits = StringUtils2.normalize(jsonColumn.getString("mHits"));

				task.mAlbumUrl = StringUtils2.normalize(jsonColumn.getString("mPicBig"));

				if (jsonColumn.has("mSongVideoId"))
					task.mVideoId = StringUtils2.normalize(jsonColumn
							.getString("mSongVideoId"));// <如果歌曲有MV，则有MV编号>

				songs.add(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void loadSongList(String singerId) {

		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(UrlConfig.API_HOST);
		// offset and limit are fixed and singerId is appended unencoded; for example, 42 gives
		// .../artist/SongList?offset=0&limit=50&uid=42.
		sb.append("/artist/SongList?offset=0&limit=");
		sb.append(50);
		sb.append("&uid=");
		sb.append(singerId);

		loadUrl(sb.toString());
	}

	public void setListener(SongListListener listener) {
		this.listener = listener;
	}
}
