/*
 * Marks or unmarks a song as a favorite on the API host's /fav/song endpoint and reports the
 * server's mErrorCode to a listener. setSongFavorite builds a GET from LoginHelper's credentials
 * and adds action=cancel only when cancelling. The async callback turns a null or empty body into
 * -1 or parses the JSON code, and the result is posted through a Handler. syncSongFavorites pushes
 * each song cached by FavoriteSongManager through setSongFavorite and deletes those entries when
 * connected and logged in.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerTask;

import java.util.ArrayList;

import org.json.JSONObject;

import app.config.UrlConfig;
import app.display.NetworkUtils;
import app.favorites.FavoriteSongManager;

public class SongFavorite {

	public interface SongFavoriteListener {
		public void onResult(long errorCode);
	}

	/**
	 * Shared by every request of this instance and written from the HTTP callback;
	 * callbackRunnable reads whatever it holds when it runs.
	 */
	private long errorCode;

	public SongFavoriteListener listener;

	/**
	 * Bound to the Looper of the thread that constructs this object, and listener calls arrive
	 * there.
	 */
	private Handler handler = new Handler();

	private Runnable callbackRunnable = new Runnable() {
		public void run() {
			if (listener != null) {
				listener.onResult(errorCode);
			}
		}
	};

	/**
	 * If the body is not JSON with a numeric mErrorCode, errorCode is left as it was, such as 0 on
	 * a fresh instance.
	 */
	private void parseErrorCode(byte[] bytes) {
		try {
			String content = new String(bytes, "UTF-8");
			JSONObject jsonObject = new JSONObject(content);
			errorCode = jsonObject.getLong("mErrorCode");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSongFavorite(Context context, String songId, boolean cancel) {
		LoginHelper helper = LoginHelper.getInstance(context);
		// With no login there is no request and no callback.
		if (!helper.hasBduss()) {
			return;
		}
		String songUrl = "https://" + UrlConfig.API_HOST + "/fav/song?f=json&" + "token=" + helper.getEncryptedBduss() + "&bduss="
				+ helper.getBdussOrPlaceholder() + "&songId=" + songId;
		if (cancel) {
			songUrl += "&action=cancel";
		}
		AsyncHttpClient.getDefaultInstance().executeByteBufferList(new com.koushikdutta.async.http.AsyncHttpGet(songUrl),
				new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList result) {
				// A null or empty body reports -1.
				if (result == null) {
					errorCode = -1;
					handler.post(callbackRunnable);
					return;
				}
				byte[] bytes = result.getAllByteArray();
				if (bytes == null || bytes.length == 0) {
					errorCode = -1;
					handler.post(callbackRunnable);
				} else {
					try {
						parseErrorCode(bytes);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// Each request reports its own code, which the shared field may no longer hold.
					final long code = errorCode;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onResult(code);
							}
						}
					});
				}
			}
		});
	}

	// Sends every locally stored favorite song to the server
	public void syncSongFavorites(Context context) {
		FavoriteSongManager manager = FavoriteSongManager.getInstance(context);
		ArrayList<PlayerTask> collectedTasks = manager.getCachedTasks();
		// setSongFavorite checks the login on every call, so without one no request leaves this
		// loop.
		for (PlayerTask task : collectedTasks) {
			setSongFavorite(context, task.mSongId, false);
		}
		// Each cached song gets its own async request. The local copies are deleted while
		// connected and logged in, without waiting for responses.
		if (NetworkUtils.isConnected(context) && LoginHelper.getInstance(context).hasBduss()) {
			PlayerTask[] array = collectedTasks.toArray(new PlayerTask[] {});
			manager.deleteTasks(array, false);
		}
	}

	public void setListener(SongFavoriteListener listener) {
		this.listener = listener;
	}

}
