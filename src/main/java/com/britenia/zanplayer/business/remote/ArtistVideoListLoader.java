/*
 * Loads an artist's MV list from /artist/VideoList and gives each entry to the listener as a
 * ColumnItem with id, title, cover, duration and hit count. loadVideoList sets the page size from
 * its argument. HttpDataLoader supplies the cached and network bodies, and parseResponse rebuilds
 * the shared videos list each time.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import app.config.UrlConfig;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌手的MV列表
 * 
 * */
public class ArtistVideoListLoader extends HttpDataLoader {
	public static interface VideoListListener {
		public void onVideoListLoaded(ArrayList<ColumnItem> videos);
	}

	public VideoListListener listener;

	private ArrayList<ColumnItem> videos = new ArrayList<ColumnItem>();

	public ArtistVideoListLoader(Context context) {
		super(context);
	}

	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		if (listener != null)
			listener.onVideoListLoaded(videos);
	}

	@Override
	protected boolean parseResponse(byte[] buffer) {
		try {
			// Not cleared again on failure, so an item missing any of the five keys leaves the
			// earlier items in the list.
			videos.clear();

			String str = new String(buffer, "UTF-8");
			JSONObject json = new JSONObject(str);
			JSONArray jsonArray = json.getJSONArray("mItems");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonColumn = (JSONObject) jsonArray.get(i);

				ColumnItem video = new ColumnItem();

				// These item keys have no m prefix, unlike the song lists, and all five are
				// required.
				video.videoId = StringUtils2.normalize(jsonColumn.getString("videoId"));

				video.videoTitle = StringUtils2.normalize(jsonColumn.getString("videoName"));

				video.videoCover = StringUtils2.normalize(jsonColumn.getString("videoCover"));
				video.videoDuration = StringUtils2.normalize(jsonColumn.getString("duration"));
				video.videoHits = StringUtils2.normalize(jsonColumn.getString("videoHits"));

				videos.add(video);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void loadVideoList(String singerId, int videoCounts) {
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(UrlConfig.API_HOST);
		// Always starts at offset 0; for example, loadVideoList("7", 30) requests
		// ...VideoList?offset=0&limit=30&artistid=7.
		sb.append("/artist/VideoList?offset=0&limit=");
		sb.append(videoCounts);
		sb.append("&artistid=");
		sb.append(singerId);

		loadUrl(sb.toString());
	}

	public void setListener(VideoListListener listener) {
		this.listener = listener;
	}
}
