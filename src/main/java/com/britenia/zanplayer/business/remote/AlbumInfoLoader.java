/*
 * Fetches an album's full details and its song list from /album/info on the API host, using
 * HttpDataLoader for caching and network retrieval. loadAlbumInfo builds the URL, parseResponse
 * fills the songs list and a fresh album item from the response, and onDataReady hands both fields
 * to the listener after each cache or network result. Unlike the box album loader, it reads type,
 * language, genre and video count. Publish time, purchase link and download flag are read only
 * when present.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import app.config.UrlConfig;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 专辑资料及其歌曲列表
 * 
 * */
public class AlbumInfoLoader extends HttpDataLoader {
	public static interface AlbumInfoListener {
		public void onAlbumLoaded(ColumnItem column,
				ArrayList<PlayerTask> songs);
	}

	public AlbumInfoListener listener;
	/**
	 * 此处的C(column)为专辑信息
	*/
	private ColumnItem album;
	/**
	 * Reused across loads. It is cleared at the start of each parse but not on failure, so a parse
	 * that fails midway leaves the items added before the failure.
	 */
	private ArrayList<PlayerTask> songs = new ArrayList<PlayerTask>();

	public AlbumInfoLoader(Context context) {
		super(context);
	}

	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		// Called whatever the errorCode is, with the current album and songs fields.
		if (listener != null)
			listener.onAlbumLoaded(album, songs);
	}

	@Override
	protected boolean parseResponse(byte[] buffer) {
		try {
			
			songs.clear();
			String str = new String(buffer, "UTF-8");
			JSONObject json = new JSONObject(str);
			// A response without mItems fails before album is replaced, so the previous album
			// stays untouched.
			JSONArray jsonArray = json.getJSONArray("mItems");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonColumn = (JSONObject) jsonArray.get(i);
				PlayerTask task = new PlayerTask();
				task.mSongOrder = StringUtils2.normalize(jsonColumn.getString("mSongOrder"));
				task.mSongId = StringUtils2.normalize(jsonColumn.getString("mSongId"));

				if (jsonColumn.has("mSongVideoId"))
					task.mVideoId = StringUtils2.normalize(jsonColumn
							.getString("mSongVideoId"));// <如果歌曲有MV，则有MV编号>

				task.mSongName = StringUtils2.normalize(jsonColumn.getString("mTitle"));
				task.mSongAlias = StringUtils2.normalize(jsonColumn.getString("mAlias"));
				task.mAlbumName = StringUtils2.normalize(jsonColumn.getString("mAlbumTitle"));// <专辑名>

				task.mSingerName = StringUtils2.normalize(jsonColumn.getString("mAuthor"));
				task.mAlbumUrl = StringUtils2.normalize(jsonColumn.getString("mPicBig"));

				task.mSongHits = StringUtils2.normalize(jsonColumn.getString("mHits"));

				songs.add(task);
			}

			// Assigned to the field before its keys are read, so if a required key below is
			// missing, the listener receives this partly filled item.
			album = new ColumnItem();

			/*
			 * 专辑信息：mAlbumId,mTitle,mAlbumType,mAlbumLang,mAlbumGenre,mInfo,mAlbumHits
			 * ,mArtistTingUid,mAuthor,mDetail,mPicBig,mAuthorPic
			 * ,mSongsTotal,mArtistVideosTotal,mAlbumFavs,mSustain,mPublishTime/mBuyLink/mNoDown(
			 * 条件字段)
			 */

			album.id = album.albumId = StringUtils2.normalize(json.getString("mAlbumId"));
			album.albumTitle = StringUtils2.normalize(json.getString("mTitle"));

			album.albumType = StringUtils2.normalize(json.getString("mAlbumType"));
			album.albumLang = StringUtils2.normalize(json.getString("mAlbumLang"));
			album.albumGenre = StringUtils2.normalize(json.getString("mAlbumGenre"));
			album.description = StringUtils2.normalize(json.getString("mInfo"));
			album.albumHits = StringUtils2.normalize(json.getString("mAlbumHits"));

			album.artistId = StringUtils2.normalize(json.getString("mArtistTingUid"));
			album.artistName = StringUtils2.normalize(json.getString("mAuthor"));
			album.albumDetail = StringUtils2.normalize(json.getString("mDetail"));

			album.coverUrl = StringUtils2.normalize(json.getString("mPicBig"));
			album.artistImage = StringUtils2.normalize(json.getString("mAuthorPic"));

			// Each getInt and getBoolean key here is required; a missing or non-numeric value
			// throws and the parse returns false.
			album.songCount = json.getInt("mSongsTotal");
			album.videoCount = json.getInt("mArtistVideosTotal");

			album.favCount = json.getInt("mAlbumFavs");
			album.sustain = json.getBoolean("mSustain");

			// Optional keys: when absent, these fields keep the defaults of a new ColumnItem.
			if (json.has("mPublishTime"))
				album.publishTime = StringUtils2.normalize(json.getString("mPublishTime"));

			if (json.has("mBuyLink"))
				album.purchaseUrl = StringUtils2.normalize(json.getString("mBuyLink"));

			if (json.has("mNoDown"))
				album.noDownload = json.getInt("mNoDown");

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 加载指定专辑的资料信息
	 * 
	 * @param albumId
	 *            专辑ID
	 */
	public void loadAlbumInfo(String albumId) {
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(UrlConfig.API_HOST);
		sb.append("/album/info?");
		sb.append("album_id=").append(albumId);
		loadUrl(sb.toString());
	}

	public void setListener(AlbumInfoListener listener) {
		this.listener = listener;
	}
}
