/*
 * Turns a JSON list under mItems into ColumnItems and hands the list to a listener. Which fields
 * get filled depends on the column type given to loadColumns. As a subclass of HttpDataLoader,
 * loadColumns records the type and calls loadUrl, and the class supplies the parseResponse and
 * onDataReady overrides. One columns list lives for the life of the loader: each parse clears and
 * refills it, and each delivery passes that same instance.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteColumnLoader extends HttpDataLoader {
    /**
     * The same instance is given to every onColumnsLoaded call. A listener that keeps it will see
     * it cleared and refilled by later parses.
     */
    private ArrayList<ColumnItem> columns = new ArrayList<ColumnItem>();
    public FavoriteColumnListener listener;
    /**
     * 0 until loadColumns sets it. Values outside 1 to 6, including 0, fall to the default case,
     * which adds one empty ColumnItem per entry.
     */
    private int columnType = 0;
    
    public interface FavoriteColumnListener {
        void onColumnsLoaded(ArrayList<ColumnItem> data);
    }

    public void setListener(FavoriteColumnListener aListener) {
        listener = aListener;
    }

    public FavoriteColumnLoader(Context context) {
        super(context);
    }
    
    @Override
    protected void onDataReady(boolean fromCache, int errorCode) {
        if (listener != null) {
            listener.onColumnsLoaded(columns);
        }
    }

    @Override
    protected boolean parseResponse(byte[] rawData) {
        try {
            columns.clear();
            String data = new String(rawData, "UTF-8");
            JSONObject jsonRootObject = new JSONObject(data);
            JSONArray array = jsonRootObject.getJSONArray("mItems");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject)array.get(i);
                ColumnItem item = new ColumnItem();
                // Per the case labels, 1 is album, 2 song, 3 artist, 4 box, 5 tab and 6 video.
                // Within a case, every getString or getInt key is required, and one missing key
                // fails the whole response.
                switch (columnType) {
                case 1: // album
                    item.albumId = StringUtils2.sanitize(obj.getString("mAlbumId"));
                    item.albumTitle = StringUtils2.sanitize(obj.getString("mTitle"));
                    item.artistName = StringUtils2.sanitize(obj.getString("mAuthor"));
                    item.imageUrl = StringUtils2.sanitize(obj.getString("mPicSmall"));
                    break;
                case 2: // song
                    item.songId = StringUtils2.sanitize(obj.getString("mSongId"));
                    item.songName = StringUtils2.sanitize(obj.getString("mTitle"));
                    item.artistName = StringUtils2.sanitize(obj.getString("mAuthor"));
                    item.videoId = StringUtils2.sanitize(obj.getString("mSongVideoId"));
                    item.songFeat = StringUtils2.sanitize(obj.getString("mFeat"));
                    // The album title is taken from mAlbum first, then from mAlbumTitle. For an
                    // entry with only mAlbumTitle "Live", albumTitle becomes "Live". With neither
                    // key, albumTitle keeps ColumnItem's initial value.
                    if (obj.has("mAlbum"))
                        item.albumTitle = StringUtils2.sanitize(obj.getString("mAlbum"));
                    else if (obj.has("mAlbumTitle"))
                        item.albumTitle = StringUtils2.sanitize(obj.getString("mAlbumTitle"));
                    item.imageUrl = StringUtils2.sanitize(obj.getString("mPicSmall"));
                    break;
                case 3: // artist
                    item.artistId = StringUtils2.sanitize(obj.getString("mTingUid"));
                    item.artistName = StringUtils2.sanitize(obj.getString("mName"));
                    // getInt fails on a missing key, so an artist entry without any one of the
                    // three totals fails the whole parse.
                    item.albumTotal = obj.getInt("mAlbumTotal");
                    item.songCount = obj.getInt("mSongsTotal");
                    item.videoCount = obj.getInt("mVideosTotal");
                    item.imageUrl = StringUtils2.sanitize(obj.getString("mAvatarSmall"));
                    break;
                case 4: // box
                    item.boxId = StringUtils2.sanitize(obj.getString("boxId"));
                    item.boxName = StringUtils2.sanitize(obj.getString("boxName"));
                    item.boxHits = StringUtils2.sanitize(obj.getString("boxHits"));
                    item.imageUrl = StringUtils2.sanitize(obj.getString("boxCover"));
                    break;
                case 5: // tab
                    item.sheetId = StringUtils2.sanitize(obj.getString("mTabId"));
                    item.sheetName = StringUtils2.sanitize(obj.getString("mTitle"));
                    // Tab entries carry no picture key, so imageUrl is set to an empty string
                    // instead.
                    item.imageUrl = "";
                    break;
                case 6: // video
                    item.videoId = StringUtils2.sanitize(obj.getString("mVideoId"));
                    item.videoTitle = StringUtils2.sanitize(obj.getString("mTitle"));
                    item.videoHits = StringUtils2.sanitize(obj.getString("mVideoHits"));
                    item.videoDuration = StringUtils2.sanitize(obj.getString("mDuration"));
                    item.artistName = StringUtils2.sanitize(obj.getString("mAuthor"));
                    item.imageUrl = StringUtils2.sanitize(obj.getString("mPicBig"));
                    break;
                default:
                    break;
                }
                columns.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Stores the type in the field that parseResponse switches on. It is set before loadUrl so
     * that it is already in place for this load.
     */
    public void loadColumns(int type, String url) {
        columnType  = type;
        loadUrl(url);
    }
}
