/*
 * Loads the song list of a radio channel or an artist channel and converts each JSON entry into a
 * PlayerTask that carries only its song id and title. requestChannelSongs picks the endpoint by
 * channel type and calls the inherited loadUrl. parseResponse fills the tasks list, and
 * onDataReady hands that list to the listener.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import app.config.UrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

// 获取电台频道的歌曲列表
public class ChannelSongLoader extends HttpDataLoader {
	public static interface ChannelSongListener {
		public void onChannelSongs(ArrayList<PlayerTask> tasks);
	}

	public ChannelSongListener listener;
	
	/**
	 * The listener gets this list by reference, and each parse clears it first, so a list held
	 * from an earlier callback is emptied and refilled.
	 */
	private ArrayList<PlayerTask> tasks = new ArrayList<PlayerTask>();
	
	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		if(listener != null) {
			listener.onChannelSongs(tasks);
		}
	}

	@Override
	protected boolean parseResponse(byte[] bufferData) {
		try {
			tasks.clear();
			
			String xmlString = new String(bufferData, "UTF-8");
			JSONObject json = new JSONObject(xmlString);
			JSONArray array = json.getJSONArray("mItems");
			
			int total = array.length();
			for (int i = 0; i < total; i++) {
				JSONObject songListItem = (JSONObject) array.get(i);
				PlayerTask task = new PlayerTask();
				
				// Each entry needs both mSongId and mSongTitle; one missing key throws, and the
				// parse returns false with only the tasks added before it.
				task.mSongId = StringUtils2.normalize(songListItem.getString("mSongId"));
				task.mSongName = StringUtils2.normalize(songListItem.getString("mSongTitle"));
				
				tasks.add(task);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public ChannelSongLoader(Context ctx) {
		super(ctx);
	}
	
	// channelId：根据mRadioChannelType确定，是频道ID或歌手ID
	public void requestChannelSongs(int mRadioChannelType, String channelId) {
		// url和请求的加载类型有关。
		String url = "";

		// 1代表频道，3代表歌手频道
		if (mRadioChannelType == 1) {
			url = "https://" + UrlConfig.API_HOST + "/radio/ChannelSong?f=json&offset=0&limit=200&channelid=" + channelId;
		} else if (mRadioChannelType == 3) {
			url = "https://" + UrlConfig.API_HOST + "/radio/ArtistChannelSong?f=json&offset=0&limit=200&artistid=" + channelId;
		}

		loadUrl(url);
	}
	
	public void setListener(ChannelSongListener listener) {
		this.listener = listener;
	}
}
