/*
 * Pushes changes to the user's saved song lists to the server and reports the server's error code
 * through a listener. modifySongList sends one GET per box through the async HTTP client. Its
 * completion callback either posts -1 for an empty reply or lets parseErrorCode read mErrorCode
 * and post it, so every listener call runs on the handler's thread. syncAllSongLists walks the
 * locally cached boxes, calls modifySongList for each, and then updates the store.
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

import app.config.UrlConfig;
import app.display.NetworkUtils;
import app.favorites.FavoriteAlbumStore;

import org.json.JSONObject;

// 同步歌单
public class SongListUpdater {
	public static interface ErrorCodeListener {
		public void onResult(long errorCode);
	}

	public ErrorCodeListener listener;

	private long errorCode;
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates this object, so
	 * construction needs a Looper thread and all results are delivered there.
	 */
	private Handler handler = new Handler();

	/**
	 * Reads errorCode when it runs, not when it is posted, so it reports whatever value the field
	 * holds at that moment.
	 */
	private Runnable callbackRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onResult(errorCode);
			}
		}
	};

	private void parseErrorCode(byte[] bufferData) {
		try {
			String name = new String(bufferData, "UTF-8");
			JSONObject json = new JSONObject(name);
			// Each callback carries the code parsed for its own request; the field keeps the last one.
			final long code = json.getLong("mErrorCode");
			errorCode = code;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onResult(code);
					}
				}
			});
		} catch (Exception e) {
			// A body that is not JSON or lacks mErrorCode is only logged, and no listener call
			// follows.
			e.printStackTrace();
		}
	}

	// 逐个提交本地收藏的歌单，联网时再整体同步
	public void syncAllSongLists(Context ctx) {
		FavoriteAlbumStore store = FavoriteAlbumStore.getInstance(ctx);
		final ArrayList<ColumnItem> favoriteBoxes = store.getAllCached();

		for (ColumnItem albumItem : favoriteBoxes) {
			modifySongList(ctx, albumItem.boxId, false);
		}

		// The bulk sync runs only when logged in and connected, but the per-box requests above are
		// sent either way.
		if (LoginHelper.getInstance(ctx).hasBduss() && NetworkUtils.isConnected(ctx)) {
			store.updateItems(favoriteBoxes.toArray(new ColumnItem[0]), false);
		}
	}

	public void modifySongList(Context ctx, String albumId, boolean bCancelFavorite) {
		LoginHelper loginHlp = LoginHelper.getInstance(ctx);
		// When hasBduss reports false, no request is made and the listener is never called for
		// this box.
		if (!loginHlp.hasBduss()) {
			return;
		}

		String url = "https://" + UrlConfig.API_HOST + "/box/songlist?token=" + loginHlp.getEncryptedBduss() + "&bduss=" + loginHlp.getBdussOrPlaceholder() + "&boxId=" + albumId;
		if (bCancelFavorite) { // 取消喜欢
			url += "&action=del";
		}

		AsyncHttpClient.getDefaultInstance().executeByteBufferList(new com.koushikdutta.async.http.AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList bufferList) {
				// With no body the listener still fires, carrying -1.
				if (bufferList == null) {
					errorCode = -1;
					handler.post(callbackRunnable);
					return;
				}

				byte[] bufferData = bufferList.getAllByteArray();
				if (bufferData == null || bufferData.length == 0) {
					errorCode = -1;
					handler.post(callbackRunnable);
					return;
				}
				try {
					parseErrorCode(bufferData);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void setListener(ErrorCodeListener listener) {
		this.listener = listener;
	}
}
