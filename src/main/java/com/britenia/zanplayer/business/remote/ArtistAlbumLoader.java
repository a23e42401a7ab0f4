/*
 * Fetches an artist's album list over HTTP and turns the JSON reply into ColumnItem entries.
 * requestAlbums builds the query URL and hands it to the inherited loadUrl. The response bytes
 * come back through parseResponse, which fills the albums list, and onDataReady passes that same
 * list to the listener. A parse failure returns false and keeps whatever entries were added before
 * the failing element.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import app.config.UrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistAlbumLoader extends HttpDataLoader {
	public static interface AlbumListListener {
		public void onAlbums(ArrayList<ColumnItem> items);
	}

	public AlbumListListener listener;
	
	/**
	 * One list instance serves the loader's whole lifetime: the listener receives this object
	 * itself, and the next parse clears and refills it in place.
	 */
	private ArrayList<ColumnItem> albums = new ArrayList<ColumnItem>();
	
	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		if(listener != null) {
			listener.onAlbums(albums);
		}
	}

	@Override
	protected boolean parseResponse(byte[] bufferData) {
		try {
			albums.clear();
			
			String xmlString = new String(bufferData, "UTF-8");
			JSONObject json = new JSONObject(xmlString);
			JSONArray array = json.getJSONArray("mItems");
			
			int total = array.length();
			for (int i = 0; i < total; i++) {
				JSONObject songListItem = (JSONObject) array.get(i);
				ColumnItem item = new ColumnItem();
				
				item.albumId = StringUtils2.normalize(songListItem.getString("mAlbumId"));
				item.albumTitle = StringUtils2.normalize(songListItem.getString("mTitle"));
				item.artistId = StringUtils2.normalize(songListItem.getString("mArtistTingUid"));
				item.author = StringUtils2.normalize(songListItem.getString("mAuthor"));
				item.imageUrl = StringUtils2.normalize(songListItem.getString("mPicSmall"));
				// A missing or non-numeric mSongsTotal throws, so parseResponse returns false with
				// only the albums read so far.
				item.songCount = songListItem.getInt("mSongsTotal");
				item.publishTime = songListItem.getString("mIssue");
				
				albums.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public ArtistAlbumLoader(Context ctx) {
		super(ctx);
	}
	
	public void requestAlbums(String singerId) {
		// Asks for at most 99 albums from offset 0, with singerId appended as given.
		String url = "https://" + UrlConfig.API_HOST + "/artist/AlbumList?offset=0&limit=99&uid=" + singerId;
		loadUrl(url);
	}
	
	public void setListener(AlbumListListener listener) {
		this.listener = listener;
	}
}
