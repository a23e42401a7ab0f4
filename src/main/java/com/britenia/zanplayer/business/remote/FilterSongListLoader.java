/*
 * Fetches one page of a filtered song list from the API host and passes it to a listener as
 * ColumnItem objects. loadFilterList builds the URL from a page value and a caller-supplied query
 * fragment, and the async callback rejects an empty body. parseSongList maps mItems into a new
 * list. Success and failure reach the listener through a Handler, and no login is required here.
 */
package com.britenia.zanplayer.business.remote;

import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.UrlConfig;

public class FilterSongListLoader {

	public interface FilterSongListListener {
		public void onSuccess(ArrayList<ColumnItem> columnSongs, boolean hasMore);
		public void onFailure();
	}

	public FilterSongListListener listener;

	/**
	 * Uses the Looper of the thread that constructs the loader, and every listener call runs on
	 * it.
	 */
	private Handler handler = new Handler();

	/**
	 * Replaced with a new list on each parse; each onSuccess gets the list of its own parse.
	 */
	private ArrayList<ColumnItem> columnSongs = new ArrayList<ColumnItem>();

	private boolean hasMore = true;

	private Runnable failureRunnable = new Runnable() {
		public void run() {
			if (listener != null) {
				listener.onFailure();
			}
		}
	};

	private void parseSongList(byte[] bytes) {
		try {
			final ArrayList<ColumnItem> parsed = new ArrayList<ColumnItem>();
			String content = new String(bytes, "UTF-8");
			JSONObject jsonObject = new JSONObject(content);
			JSONArray items = jsonObject.getJSONArray("mItems");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.get(i);
				ColumnItem columnItem = new ColumnItem();
				// getInt requires a numeric mSongId, which is then stored as text, so 1024 becomes
				// "1024".
				columnItem.songId = String.valueOf(item.getInt("mSongId"));
				columnItem.title = StringUtils2.decode(item.getString("mTitle"));
				columnItem.author = StringUtils2.decode(item.getString("mAuthor"));
				columnItem.albumTitle = StringUtils2.decode(item.getString("mAlbum"));
				columnItem.songName = columnItem.title;
				parsed.add(columnItem);
			}
			columnSongs = parsed;
			handler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.onSuccess(parsed, hasMore);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while reading, such as a missing mItems, an item that is not an object
			// or a missing key, posts onFailure and delivers none of the page.
			handler.post(failureRunnable);
		}
	}

	public void loadFilterList(String page, String filterParams) {
		// The page size is fixed at 15. page and filterParams are inserted as given, so
		// filterParams must already be a query fragment, such as key=value pairs joined by '&'.
		String songlistRequestURL = "https://" + UrlConfig.API_HOST + "/song/filterlist?f=json&size=15&page="
				+ page + "&" + filterParams;
		AsyncHttpClient.getDefaultInstance().executeByteBufferList(new com.koushikdutta.async.http.AsyncHttpGet(songlistRequestURL),
				new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList result) {
				// A null result or an empty body posts onFailure; the exception argument is not
				// read.
				if (result == null) {
					handler.post(failureRunnable);
					return;
				}
				byte[] bytes = result.getAllByteArray();
				if (bytes == null || bytes.length == 0) {
					handler.post(failureRunnable);
				} else {
					try {
						parseSongList(bytes);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	public void setListener(FilterSongListListener listener) {
		this.listener = listener;
	}

}
