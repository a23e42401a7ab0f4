/*
 * Loads the logged-in user's songs from the API host's /show/songs endpoint and passes them to a
 * ShowSongsListener as PlayerTask objects. loadShowSongs sends a GET carrying LoginHelper's
 * credentials, and the async callback passes a non-empty body to parseSongs. That method builds a
 * fresh list from the JSON mItems array. Every listener call, onLoaded or onFailed, is posted
 * through a Handler.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.UrlConfig;

public class ShowSongsLoader {

	public interface ShowSongsListener {
		public void onLoaded(ArrayList<PlayerTask> songs);
		public void onFailed();
	}

	public ShowSongsListener listener;

	/**
	 * Uses the Looper of the thread constructing the loader, so that thread must have one.
	 */
	private Handler handler = new Handler();

	/**
	 * Each successful load replaces this with a new list on the handler's thread, so a list
	 * already delivered to the listener is not changed by later loads.
	 */
	private ArrayList<PlayerTask> songs = new ArrayList<PlayerTask>();

	private Runnable successRunnable = new Runnable() {
		public void run() {
			if (listener != null) {
				listener.onLoaded(songs);
			}
		}
	};

	private Runnable failureRunnable = new Runnable() {
		public void run() {
			if (listener != null) {
				listener.onFailed();
			}
		}
	};

	private void parseSongs(byte[] bytes) {
		try {
			// A missing key or non-object item fails the whole response. Items parsed before the
			// error are discarded.
			final ArrayList<PlayerTask> loaded = new ArrayList<PlayerTask>();
			String content = new String(bytes, "UTF-8");
			JSONObject jsonObject = new JSONObject(content);
			JSONArray items = jsonObject.getJSONArray("mItems");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = (JSONObject) items.get(i);
				PlayerTask task = new PlayerTask();
				// Only these five keys are read from each item; other PlayerTask fields keep their
				// defaults.
				task.mSongId = StringUtils2.decode(item.getString("mSongId"));
				task.mSongName = StringUtils2.decode(item.getString("mTitle"));
				task.mAlbumName = StringUtils2.decode(item.getString("mAlbum"));
				task.mSingerName = StringUtils2.decode(item.getString("mArtist"));
				task.mAlbumUrl = StringUtils2.decode(item.getString("mBigThumbnail"));
				loaded.add(task);
			}
			// Swapping the field inside the posted runnable keeps the write and successRunnable's
			// read on one thread, in that order.
			handler.post(new Runnable() {
				public void run() {
					songs = loaded;
					successRunnable.run();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(failureRunnable);
		}
	}

	public void loadShowSongs(Context context) {
		LoginHelper helper = LoginHelper.getInstance(context);
		// A missing login still reports through the handler, so onFailed never runs synchronously
		// inside loadShowSongs.
		if (!helper.hasBduss()) {
			handler.post(failureRunnable);
			return;
		}
		String url = "https://" + UrlConfig.API_HOST + "/show/songs?f=json&" + "token=" + helper.getEncryptedBduss() + "&bduss="
				+ helper.getBdussOrPlaceholder();
		AsyncHttpClient.getDefaultInstance().executeByteBufferList(new com.koushikdutta.async.http.AsyncHttpGet(url),
				new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList result) {
				// The exception argument is not read. A null result or an empty body goes straight
				// to onFailed, and a parse error gets there from parseSongs.
				if (result == null) {
					handler.post(failureRunnable);
					return;
				}
				byte[] bytes = result.getAllByteArray();
				if (bytes == null || bytes.length == 0) {
					handler.post(failureRunnable);
				} else {
					try {
						parseSongs(bytes);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * The listener field is read only when a posted runnable runs, so a listener set after
	 * loadShowSongs still gets that result.
	 */
	public void setListener(ShowSongsListener listener) {
		this.listener = listener;
	}

}
