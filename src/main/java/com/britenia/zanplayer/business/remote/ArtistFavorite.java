/*
 * Asks the API host to favorite or unfavorite an artist for the logged-in user and passes the
 * server's mErrorCode to a listener. setArtistFavorite builds a GET URL from LoginHelper's
 * credentials. The async callback maps a null or empty body to -1 or parses the JSON, and the code
 * is posted through a Handler. syncArtistFavorites replays each artist cached by
 * FavoriteSingerManager through setArtistFavorite, then deletes the cache when logged in and
 * connected.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import app.config.UrlConfig;
import app.display.NetworkUtils;
import app.favorites.FavoriteSingerManager;

public class ArtistFavorite {

	public interface ArtistFavoriteListener {
		public void onResult(long errorCode);
	}

	private long errorCode;

	public ArtistFavoriteListener listener;

	/**
	 * Built with the no-argument constructor, so it uses the Looper of the thread that creates
	 * this object, and listener calls run there.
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
	 * On a body that is not JSON with a numeric mErrorCode, the field keeps its old value, which
	 * is 0 on a fresh instance.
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

	public void setArtistFavorite(Context context, String artistId, boolean cancel) {
		LoginHelper helper = LoginHelper.getInstance(context);
		// With no login nothing is sent and no callback is posted.
		if (!helper.hasBduss()) {
			return;
		}
		String songUrl = "https://" + UrlConfig.API_HOST + "/fav/artist?" + "token=" + helper.getEncryptedBduss() + "&bduss="
				+ helper.getBdussOrPlaceholder() + "&artistId=" + artistId;
		// cancel adds action=cancel; otherwise action=2 is sent.
		if (cancel) {
			songUrl += "&action=cancel";
		} else {
			songUrl += "&action=2";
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

	// Sends every locally stored favorite artist to the server
	public void syncArtistFavorites(Context context) {
		FavoriteSingerManager manager = FavoriteSingerManager.getInstance(context);
		ArrayList<ColumnItem> collectedTasks = manager.getCachedSingers();
		// setArtistFavorite checks the login on each call, so without one this loop sends nothing.
		for (ColumnItem item : collectedTasks) {
			setArtistFavorite(context, item.artistId, false);
		}
		// Each cached artist gets its own async request. The local copies are deleted while
		// logged in and connected, without waiting for any response.
		if (LoginHelper.getInstance(context).hasBduss() && NetworkUtils.isConnected(context)) {
			ColumnItem[] array = collectedTasks.toArray(new ColumnItem[] {});
			manager.deleteSingers(array, false);
		}
	}

	public void setListener(ArtistFavoriteListener listener) {
		this.listener = listener;
	}

}
