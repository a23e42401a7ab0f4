/*
 * Loads a short artist card from the same /artist/ArtistInfo endpoint as ArtistInfoLoader, keeping
 * name, image, detail text and album and song counts. loadArtistInfo builds the URL, parseResponse
 * fills a new artist item, and onDataReady passes it to the listener after each cache or network
 * result, whether or not parsing succeeded.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import app.config.UrlConfig;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;

import org.json.JSONObject;

/**
 * 
 * 歌手的信息卡片：名称、头像、作品数
 * 
 * */
public class ArtistBriefLoader extends HttpDataLoader{
	public static interface ArtistBriefListener
	{
		public void onArtistLoaded(ColumnItem artist);
	}
	
	public ArtistBriefListener listener;
	/**
	 * 此处的C(column)为歌手信息
	 * */
	private ColumnItem artist;
	
	public ArtistBriefLoader(Context context) {
		super(context);
	}
	
	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		// errorCode is ignored; artist is still null if no parse has run yet.
		if(listener != null)
			listener.onArtistLoaded(artist);
	}
	


	@Override
	protected boolean parseResponse(byte[] buffer){
		// Reads a subset of ArtistInfoLoader's keys. A missing key stops parsing, and the method
		// returns false.
		try
		{
			String str = new String(buffer,"UTF-8");
			JSONObject json = new JSONObject(str);
			
			// Replaced before any key is read. Only artistId is set here, not id.
			artist = new ColumnItem();
			artist.artistId = StringUtils2.normalize(json.getString("mTingUid"));
			artist.artistName = StringUtils2.normalize(json.getString("mName"));
			
			artist.artistImage = StringUtils2.normalize(json.getString("mImageMiddle"));
			
			artist.artistDetail = StringUtils2.normalize(json.getString("mDetail"));
			artist.albumTotal = json.getInt("mAlbumsTotal");
			artist.songCount = json.getInt("mSongsTotal");

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * artist.artistId
	 * */
	public void loadArtistInfo(String singerId)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(UrlConfig.API_HOST);
		sb.append("/artist/ArtistInfo?uid=");
		// singerId is appended unencoded after uid=.
		sb.append(singerId);

		loadUrl(sb.toString());		
	}
	
	public void setListener(ArtistBriefListener listener) {
		this.listener = listener;
	}
}
