/*
 * Downloads the radio category tree and flattens it into one ColumnItem whose items list holds
 * group headers, each followed by its channels. requestCategories starts the load through the
 * inherited loadUrl. parseResponse rebuilds category from the JSON, and onDataReady passes it to
 * the listener.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import app.config.UrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioCategoryLoader extends HttpDataLoader {
	public static interface CategoryListener {
		public void onCategories(ColumnItem item);
	}

	public CategoryListener listener;
	
	/**
	 * Null until the first parse reaches its construction; each parse then replaces it with a new
	 * object instead of clearing the old one.
	 */
	private ColumnItem category;
	
	@Override
	protected void onDataReady(boolean bIsCache, int errorCode) {
		if(listener != null) {
			listener.onCategories(category);
		}
	}

	@Override
	protected boolean parseResponse(byte[] bufferData) {
		// A parse error partway keeps the groups and entries read so far, and false is returned.
		try {
			String xmlString = new String(bufferData, "UTF-8");
			JSONObject json = new JSONObject(xmlString);
			
			// For two groups holding 3 and 2 channels, items ends up as header, 3 entries, header,
			// 2 entries: seven elements in all.
			category = new ColumnItem();
			category.items = new ArrayList<ColumnItem>();
			
			JSONArray array = json.getJSONArray("mItems");
			int total = array.length();
			for (int i = 0; i < total; i++) {
				JSONObject categoryItem = (JSONObject) array.get(i);
				
				ColumnItem group = new ColumnItem();
				group.title = StringUtils2.normalize(categoryItem.getString("mTitle"));
				group.type = 1; // group
				
				category.items.add(group);
				
				// mCid decides which keys a child reads: 1 uses mThumb and mChannelId, 3 uses
				// mAvatar and mArtistId, and any other value yields an entry with only channelType
				// and type set.
				int cid = categoryItem.getInt("mCid");
				JSONArray subArray = categoryItem.getJSONArray("mItems");
				int subTotal = subArray.length();
				for (int j = 0; j < subTotal; j++) {
					JSONObject subItem = (JSONObject) subArray.get(j);
					ColumnItem item = new ColumnItem();
					
					item.channelType = cid;
					item.type = 2; // item
					
					if (cid == 1) {
						item.title = StringUtils2.normalize(subItem.getString("mName"));
						item.imageUrl = StringUtils2.normalize(subItem.getString("mThumb"));
						item.channelId = StringUtils2.normalize(subItem.getString("mChannelId"));
					} else if (cid == 3) {
						item.title = StringUtils2.normalize(subItem.getString("mName"));
						item.imageUrl = StringUtils2.normalize(subItem.getString("mAvatar"));
						item.channelId = StringUtils2.normalize(subItem.getString("mArtistId"));
					}
					
					category.items.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public RadioCategoryLoader(Context ctx) {
		super(ctx);
	}
	
	public void requestCategories() {
		String url = "https://" + UrlConfig.API_HOST + "/radio/categories?f=json";
		loadUrl(url);
	}

	public void setListener(CategoryListener listener) {
		this.listener = listener;
	}
}
