/*
 * Loads an artist's full profile from /artist/ArtistInfo and passes it to the listener through
 * HttpDataLoader's cache-then-network flow. parseResponse builds a new artist item with follower,
 * hit and total counts. It also derives hasMore by comparing the video total with
 * SingerVideoListView's page size.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import app.config.UrlConfig;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.homepage.singervideo.SingerVideoListView;
import com.britenia.zanplayer.utils.StringUtils2;

import org.json.JSONObject;

/**
 * 
 * 歌手的资料和个人信息：歌手的名称、简介、粉丝数等
 * 
 * */
public class ArtistInfoLoader extends HttpDataLoader{
	public static interface ArtistInfoListener
	{
		public void onArtistLoaded(ColumnItem artist);
	}
	
	public ArtistInfoListener listener;
	/**
	 * 此处的C(column)为歌手信息
	 * */
	private ColumnItem artist;
	
	public ArtistInfoLoader(Context context) {
		super(context);
	}
	
	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		if(listener != null)
			listener.onArtistLoaded(artist);
	}
	

	@Override
	protected boolean parseResponse(byte[] buffer){
		try
		{
			String str = new String(buffer,"UTF-8");
			JSONObject json = new JSONObject(str);
			
			// The field is replaced before the keys are read, so a missing key leaves a partly
			// filled item, which onDataReady still passes on.
			artist = new ColumnItem();
			// Both id and artistId take mTingUid, unlike ArtistBriefLoader, which sets only
			// artistId.
			artist.id = artist.artistId = StringUtils2.normalize(json.getString("mTingUid"));
			artist.artistName = StringUtils2.normalize(json.getString("mName"));
			
			artist.followers = StringUtils2.normalize(json.getString("mFollowers"));
			artist.artistImage = StringUtils2.normalize(json.getString("mImageMiddle"));
			
			artist.artistHits = StringUtils2.normalize(json.getString("mHits"));
			
			artist.artistDetail = StringUtils2.normalize(json.getString("mDetail"));
			artist.albumTotal = json.getInt("mAlbumsTotal");
			artist.songCount = json.getInt("mSongsTotal");
			
			artist.videoCount = json.getInt("mVideosTotal");
			// True only when the total exceeds one page: with a page size of 10, 11 videos give
			// true and 10 give false.
			artist.hasMore = artist.videoCount > SingerVideoListView.VIDEO_PAGE_SIZE;
			
			artist.sustain = json.getBoolean("mSustain");

		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 此处的Id为ColumnItem.artistId
	 * */
	public void loadArtistInfo(String singerId)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("https://");
		sb.append(UrlConfig.API_HOST);
		sb.append("/artist/ArtistInfo?uid=");
		sb.append(singerId);

		loadUrl(sb.toString());		
	}
	
	public void setListener(ArtistInfoListener listener) {
		this.listener = listener;
	}
}
