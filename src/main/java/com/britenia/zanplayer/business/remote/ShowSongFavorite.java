/*
 * Sends a request to the API host's /show/song endpoint for a song, adding action=cancel when
 * cancelling, and reports the server's mErrorCode to a listener. setShowSongFavorite builds the
 * GET from LoginHelper's credentials. The async callback maps a null or empty body to -1 or parses
 * the JSON code, then posts the result through a Handler. syncShowSongFavorites pushes each song
 * cached by LikeSongManager through setShowSongFavorite and clears those entries when logged in
 * and connected.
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
import app.favorites.LikeSongManager;

public class ShowSongFavorite {

	public interface ShowSongFavoriteListener {
		public void onResult(long errorCode);
	}

	/**
	 * Written from the HTTP callback of any pending request of this instance; callbackRunnable
	 * reads it when it runs.
	 */
	private long errorCode;

	public ShowSongFavoriteListener listener;

	/**
	 * The no-argument constructor binds to the creating thread's Looper, and listener calls run on
	 * that thread.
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
	 * A body without a numeric mErrorCode leaves errorCode as it was, for example 0 on a new
	 * instance or -1 after an earlier empty response.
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

	public void setShowSongFavorite(Context context, String songId, boolean cancel) {
		LoginHelper helper = LoginHelper.getInstance(context);
		// Without a login the call sends nothing and never calls the listener.
		if (!helper.hasBduss()) {
			return;
		}
		String songUrl = "https://" + UrlConfig.API_HOST + "/show/song?f=json&" + "token=" + helper.getEncryptedBduss() + "&bduss="
				+ helper.getBdussOrPlaceholder() + "&songId=" + songId;
		// Without cancel, no action parameter is added at all.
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

	// Sends every locally stored liked song to the server
	public void syncShowSongFavorites(Context context) {
		LikeSongManager likeManager = LikeSongManager.getInstance(context);
		ArrayList<PlayerTask> collectedTasks = likeManager.collectCachedTasks();
		for (PlayerTask task : collectedTasks) {
			setShowSongFavorite(context, task.mSongId, false);
		}
		// Each cached liked song gets its own async request. The local copies are deleted while
		// logged in and connected, without waiting for responses.
		if (LoginHelper.getInstance(context).hasBduss() && NetworkUtils.isConnected(context)) {
			PlayerTask[] array = collectedTasks.toArray(new PlayerTask[] {});
			likeManager.deleteTasks(array, false);
		}
	}

	public void setListener(ShowSongFavoriteListener listener) {
		this.listener = listener;
	}

}
