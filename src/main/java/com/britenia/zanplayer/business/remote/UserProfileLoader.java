/*
 * Loads the signed-in user's basic profile with a single uncached GET that carries the token,
 * bduss and uid from LoginHelper. loadProfile returns at once when hasBduss() is false. Otherwise
 * the download callback passes the body to parseProfile, which builds a ColumnItem and posts
 * notifyTask, so the listener receives the profile on the handler's thread. Every completed
 * request posts notifyTask once, whether or not it succeeded.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;
import android.os.Handler;

import app.config.UrlConfig;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.utils.StringUtils2;

import org.json.JSONObject;

/**
 * <用户基本资料的查询，必须携带BDUSS，未登录时不发起请求>
 * 
 * */
public class UserProfileLoader {
	/**
	 * Created with the constructing thread's Looper, so the listener is called on that thread.
	 */
	private Handler handler = new Handler();

	public static interface UserProfileListener {
		public void onProfileLoaded(ColumnItem user);
	}

	public UserProfileListener listener;

	/**
	 * Holds the last successfully parsed profile and is null before one; failed requests notify
	 * with this value.
	 */
	private ColumnItem profile;

	private void parseProfile(byte[] buffer) {
		try {
			// 解析用户资料，完成后通知监听者
			String str = new String(buffer, "UTF-8");
			JSONObject json = new JSONObject(str);

			ColumnItem profile = new ColumnItem();
			profile.avatarUrl = StringUtils2.normalize(json.getString("mAvatarBig"));
			profile.artistCount = json.getInt("mArtistNum");
			// email and phone are stored as returned, without normalize.
			profile.email = json.getString("mEmail");
			profile.phone = json.getString("mPhone");
			profile.fansCount = json.getInt("mFansNum");
			profile.boxCount = json.getInt("mBoxNum");
			profile.wechatBound = json.getBoolean("mBindWechat");
			// Stored only after every key parses, so a missing key keeps the previous profile.
			this.profile = profile;

			handler.post(notifyTask);
		} catch (Exception e) {
			e.printStackTrace();
			handler.post(notifyTask);
		}
	}

	public void loadProfile(Context context) {
		LoginHelper loginHelper = 
				LoginHelper.getInstance(context);

		boolean exists = loginHelper.hasBduss();
		// Without a stored bduss, no request is sent and the listener is never called.
		if (!exists)
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(UrlConfig.API_HOST);
		sb.append("/profile/baseInfo?token=");
		sb.append(loginHelper.getEncryptedBduss());
		sb.append("&bduss=");
		sb.append(loginHelper.getBdussOrPlaceholder());
		sb.append("&uid=");
		sb.append(loginHelper.getUid());

		String url = sb.toString();

		AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url),
				new AsyncHttpClient.DownloadCallback() {

					@Override
					public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList bb) {
						if (bb == null) {
							handler.post(notifyTask);
							return;
						}

						byte[] body = bb.getAllByteArray();
						if (body == null || body.length == 0) {
							handler.post(notifyTask);
							return;
						}

						try {
							parseProfile(body);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						return;
					}

				});
	}

	public void setListener(UserProfileListener listener) {
		this.listener = listener;
	}

	private Runnable notifyTask = new Runnable() {
		@Override
		public void run() {
			if (listener != null)
				listener.onProfileLoaded(profile);
		}
	};
}
