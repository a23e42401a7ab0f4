/*
 * Loads the user's saved song boxes from the server and reports them, or a failure, through a
 * listener on the handler's thread. loadUserBoxes checks hasBduss, sends the request with the
 * async HTTP client, and its completion callback passes non-empty bodies to parseUserBoxes. That
 * method parses into a fresh list and posts a runnable that swaps the list into songBoxes and then
 * calls successRunnable. A false hasBduss, an empty reply or a parse error posts failureRunnable
 * instead.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import app.config.UrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

// 获取用户喜欢的专辑列表
public class UserBoxLoader {
	public static interface UserBoxListener {
		public void onBoxesLoaded(ArrayList<ColumnItem> boxes);

		public void onLoadFailed();
	}

	public UserBoxListener listener;

	/**
	 * Bound to the Looper of the creating thread, so both the success and the failure callbacks
	 * run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Replaced on the handler's thread by each successful load; the listener receives this list.
	 */
	private ArrayList<ColumnItem> songBoxes = new ArrayList<>();
	/**
	 * Reads songBoxes at run time, so it must run after the swap; parseUserBoxes ensures this by
	 * calling it inside the same posted runnable.
	 */
	private Runnable successRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onBoxesLoaded(songBoxes);
			}
		}
	};
	private Runnable failureRunnable = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onLoadFailed();
			}
		}
	};

	private void parseUserBoxes(byte[] xmlData) {
		try {
			// Built in a new list, so a parse that fails partway keeps the previous boxes, and
			// failure is reported.
			final ArrayList<ColumnItem> parsed = new ArrayList<>();

			String xmlString = new String(xmlData, "UTF-8");
			JSONObject json = new JSONObject(xmlString);
			JSONArray array = json.getJSONArray("mItems");

			int total = array.length();
			for (int i = 0; i < total; i++) {
				JSONObject songListItem = (JSONObject) array.get(i);

				ColumnItem box = new ColumnItem();
				box.boxId = StringUtils2.normalize(songListItem.getString("boxId"));
				box.boxName = StringUtils2.normalize(songListItem.getString("boxName"));
				box.boxCover = StringUtils2.normalize(songListItem.getString("boxCover"));
				box.addTime = StringUtils2.normalize(songListItem.getString("addTime"));
				// boxStatus is required and a missing one aborts the whole list, while a missing
				// songNum only falls back to 0.
				box.boxStatus = songListItem.getBoolean("boxStatus");
				box.songCount = songListItem.optInt("songNum", 0);

				parsed.add(box);
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					songBoxes = parsed;
					successRunnable.run();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(failureRunnable);
		}
	}

	public void loadUserBoxes(Context ctx) {
		LoginHelper loginHlp = LoginHelper.getInstance(ctx);
		if (!loginHlp.hasBduss()) {
			// Failure is posted rather than called directly, so the listener is not invoked inside
			// this call even when no request is sent.
			handler.post(failureRunnable);
			return;
		}

		String url = "https://" + UrlConfig.API_HOST + "/box/userbox?f=json&limit=100&offset=0&token=" + loginHlp.getEncryptedBduss() + "&bduss=" + loginHlp.getBdussOrPlaceholder();

		AsyncHttpClient.getDefaultInstance().executeByteBufferList(new com.koushikdutta.async.http.AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, ByteBufferList bufferList) {
				// Each completed request leads to exactly one posted runnable: a null buffer, an
				// empty body, a parse error or a successful parse.
				if (bufferList == null) {
					handler.post(failureRunnable);
					return;
				}

				byte[] bufferData = bufferList.getAllByteArray();
				if (bufferData == null || bufferData.length == 0) {
					handler.post(failureRunnable);
					return;
				}
				try {
					parseUserBoxes(bufferData);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void setListener(UserBoxListener listener) {
		this.listener = listener;
	}
}
