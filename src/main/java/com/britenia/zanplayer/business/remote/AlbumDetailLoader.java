/*
 * Fetches a box album's details and song list from the /box/asalbum endpoint through
 * HttpDataLoader. loadAlbumDetail builds the URL and hands it to loadUrl. The base class then runs
 * parseResponse on the cached and/or network body and calls onDataReady after each result, which
 * passes the album and songs fields to the listener. Both fields are reused across loads, so the
 * listener receives this loader's own list instance each time.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import app.config.UrlConfig;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 歌单专辑(/box/asalbum)的资料及其歌曲列表
 * 
 * */
public class AlbumDetailLoader extends HttpDataLoader {
	public static interface AlbumDetailListener {
		public void onAlbumDetailLoaded(ColumnItem column,
				ArrayList<PlayerTask> songs);
	}

	/**
	 * Public, and also settable through setListener; when null, results are dropped.
	 */
	public AlbumDetailListener listener;

	/**
	 * 此处的C(column)为专辑信息
	 * */

	private ColumnItem album;

	/**
	 * Filled in response order on each parse; the same instance is handed to the listener on every
	 * callback.
	 */
	private ArrayList<PlayerTask> songs = new ArrayList<PlayerTask>();

	public AlbumDetailLoader(Context context) {
		super(context);
	}

	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		// bIsCache and errorCode are not passed on, so the listener is also called after a failure
		// with whatever the fields hold: after a failed parse, album is the last successfully
		// parsed item (null before any) and songs is empty.
		if (listener != null)
			listener.onAlbumDetailLoaded(album, songs);
	}

	@Override
	protected boolean parseResponse(byte[] buffer) {
		try {
			// The songs list is reused and cleared here. It is cleared again if parsing fails.
			songs.clear();

			String str = new String(buffer, "UTF-8");

			JSONObject json = new JSONObject(str);
			// mItems is required; without it getJSONArray throws and the catch returns false.
			JSONArray jsonArray = json.getJSONArray("mItems");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonColumn = (JSONObject) jsonArray.get(i);
				PlayerTask task = new PlayerTask();
				task.mSongId = StringUtils2.normalize(jsonColumn.getString("mSongId"));
				task.mSongOrder = StringUtils2.normalize(jsonColumn.getString("mSongOrder"));
				task.mSongHits = StringUtils2.normalize(jsonColumn.getString("mHits"));
				task.mSongName = StringUtils2.normalize(jsonColumn.getString("mTitle"));
				task.mSongAlias = StringUtils2.normalize(jsonColumn.getString("mAlias"));
				task.mAlbumName = StringUtils2
						.normalize(jsonColumn.getString("mAlbumTitle"));
				task.mAlbumUrl = StringUtils2.normalize(jsonColumn.getString("mPicBig"));
				task.mSingerName = StringUtils2.normalize(jsonColumn.getString("mAuthor"));
				// mSongVideoId is the only optional item key; every other item key must be present
				// or the whole parse fails.
				if (jsonColumn.has("mSongVideoId"))
					task.mVideoId = StringUtils2.normalize(jsonColumn
							.getString("mSongVideoId"));
				songs.add(task);
			}

			// Built in a local and stored in the field only after all album keys parse, so a
			// missing key leaves the previous album in place.
			ColumnItem album = new ColumnItem();
			
			album.id = album.boxId = StringUtils2.normalize(json.getString("mAlbumId"));
			album.boxName = StringUtils2.normalize(json.getString("mTitle"));
			
			
			album.boxHits = StringUtils2.normalize(json.getString("mHits"));
			
			album.artistId = StringUtils2.normalize(json.getString("mArtistTingUid"));
			
			// getBoolean and getInt throw when a value is missing or cannot be read as that type,
			// which fails the whole parse.
			album.boxIsPublic = json.getBoolean("mIsPublic");
			
			album.artistName = StringUtils2.normalize(json.getString("mAuthor"));
			album.description = StringUtils2.normalize(json.getString("mInfo"));
			
			album.boxCover = StringUtils2.normalize(json.getString("mPicBig"));
			album.artistImage = StringUtils2.normalize(json.getString("mAuthorCover"));
			
			album.songCount = json.getInt("mSongsTotal");
			
			album.favorited = json.getBoolean("mFavStatus");
			
			album.favCount = json.getInt("mFavs");
			this.album = album;
			

		} catch (Exception e) {
			e.printStackTrace();
			songs.clear();
			return false;
		}
		return true;
	}

	/**
	 * 获取指定专辑的歌曲列表
	 * 
	 * @param albumId
	 *            专辑ID
	 */
	public void loadAlbumDetail(String albumId) {

		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("id", albumId);
		// loadUrl hashes the resulting URL into the cache key, so identical URLs share one cache
		// entry.
		String url = UrlConfig.buildUrl(getContext(),"/box/asalbum", params);
		loadUrl(url);
	}

	public void setListener(AlbumDetailListener listener) {
		this.listener = listener;
	}
}
