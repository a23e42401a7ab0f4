/*
 * Fetches the details of one song and maps the JSON reply onto a new PlayerTask, including play
 * and download links and a local lyrics file path. requestSongInfo clears the previous result
 * before calling the inherited loadUrl. parseResponse builds songInfo, and onDataReady hands it to
 * the listener. After a request, songInfo stays null until a parse reaches its construction.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.widget.lrcview.ZanLrcView;

import app.config.UrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongInfoLoader extends HttpDataLoader {
	public static interface SongInfoListener {
		public void onSongInfo(PlayerTask playerTask);
	}
	
	public SongInfoListener listener;
	
	private PlayerTask songInfo;
	
	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		if(listener != null) {
			listener.onSongInfo(songInfo);
		}
	}

	@Override
	protected boolean parseResponse(byte[] bufferData) {
		try {
			String xmlString = new String(bufferData, "UTF-8");
			JSONObject json = new JSONObject(xmlString);
			
			songInfo = new PlayerTask();
			// Optional keys are checked with has, so an absent key leaves the matching PlayerTask
			// field untouched; a present key of the wrong type still throws.
			if (json.has("mPicBig")){
				songInfo.mAlbumUrl = StringUtils2.normalize(json.getString("mPicBig"));
			}
			if (json.has("mSongId")){
				// getInt accepts a number or a numeric string, and String.valueOf turns it back
				// into text, so 123 becomes "123".
				songInfo.mSongId = String.valueOf(json.getInt("mSongId"));
			}
			if (json.has("mAuthorId")) {
				songInfo.mSingerId = StringUtils2.normalize(json.getString("mAuthorId"));
			}
			if (json.has("mAuthor")){
				songInfo.mSingerName = StringUtils2.normalize(json.getString("mAuthor"));
			}
			if (json.has("mLrcLink")){
				songInfo.mLrcLink = StringUtils2.normalize(json.getString("mLrcLink"));
			}
			if (json.has("mTitle")){
				songInfo.mSongName = StringUtils2.normalize(json.getString("mTitle"));
			}
			if (json.has("mAlbumTitle")){
				songInfo.mAlbumName = StringUtils2.normalize(json.getString("mAlbumTitle"));
			}
			if (json.has("mNoDown")){
				songInfo.mNoDown = json.getInt("mNoDown");
			}
			if (json.has("mBuyLink")){
				songInfo.mBuyLink = StringUtils2.normalize(json.getString("mBuyLink"));
			}
			if (json.has("mvideoId")){
				songInfo.mVideoId = StringUtils2.normalize(json.getString("mvideoId"));
			}
			if (json.has("mAlbumId")) {
				songInfo.mAlbumId = String.valueOf(json.getInt("mAlbumId"));
			}
			if (json.has("mSustain")) {
				songInfo.mSustain = json.getBoolean("mSustain");
			}

			// Unlike the fields above, mSongUrls is required and only its first element is read; a
			// missing key or an empty array throws and fails the whole parse.
			JSONArray array = json.getJSONArray("mSongUrls");
			JSONObject songItem = (JSONObject) array.get(0);
			if (songItem != null) {
				songInfo.mPlayUrl = StringUtils2.normalize(songItem.getString("mFileLink"));
				songInfo.mHQDown = StringUtils2.normalize(songItem.getString("mHQDownLink"));
				songInfo.mSQDown = StringUtils2.normalize(songItem.getString("mSQDownLink"));
			}

			// Built from the fields set above: id 123 and title Hello give <lyrics
			// dir>/123.Hello.lrc.
			songInfo.mLrcPath = ZanLrcView.getLyricsDir() + "/" + songInfo.mSongId + "." + songInfo.mSongName + ".lrc";
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public SongInfoLoader(Context ctx) {
		super(ctx);
	}
	
	public void requestSongInfo(String songId) {
		songInfo = null;
		
		String url = "https://" + UrlConfig.API_HOST + "/song/info?song_id=" + songId;
		loadUrl(url);
	}
	
	public void setListener(SongInfoListener listener) {
		this.listener = listener;
	}
}
