/*
 * Downloads the signed-in user's favorite albums from the remote API and delivers them to a
 * listener as ColumnItems. fetchAlbums builds a GET URL from the login values and runs it on the
 * shared AsyncHttpClient. parseAlbums reads the mItems array of the reply into a new list. Every
 * outcome is posted to handler, so both onAlbumsLoaded and onError run on the looper of the thread
 * that created the loader. Each call reports exactly one of the two: success only when the whole
 * reply parses, and onError for no session, an empty body or any parse error.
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

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.UrlConfig;

public class FavoriteAlbumLoader {
    /**
     * Checked for null by each posted task when it runs; a null listener makes results and errors
     * vanish.
     */
    public AlbumListListener listener;
    
    public interface AlbumListListener {
        public void onAlbumsLoaded(ArrayList<ColumnItem> result);
        public void onError();
    }

    public void setListener(AlbumListListener aListener) {
        listener = aListener;
    }

    /**
     * Bound to the Looper of the constructing thread, which must therefore have one.
     */
    private Handler handler = new Handler();
    /**
     * Replaced on the handler's thread by each successful fetch; onAlbumsLoaded receives this instance.
     */
    private ArrayList<ColumnItem> albums = new ArrayList<ColumnItem>();

    /**
     * Passes the current albums reference, so it must run after the assignment in parseAlbums'
     * posted task, which calls it directly.
     */
    private Runnable successTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAlbumsLoaded(albums);
            }
        }
    };
    
    private Runnable failureTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError();
            }
        }
    };

    /**
     * Each mItems entry must be an object with mAlbumId, mAlbum, mArtistUid, mArtist and
     * mBigThumbnail, each read with getString and passed through sanitize. mAlbumId fills both id
     * and albumId, so an entry with mAlbumId "7" yields id "7" and albumId "7". An empty mItems
     * array is a success with an empty list.
     */
    private void parseAlbums(byte[] rawData) {
        try {
            // A fresh list per response, so that each response replaces the last one without
            // touching a list already delivered.
            final ArrayList<ColumnItem> parsed = new ArrayList<ColumnItem>();
            String data = new String(rawData, "UTF-8");
            JSONObject jsonRootObject = new JSONObject(data);
            JSONArray array = jsonRootObject.getJSONArray("mItems");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject)array.get(i);

                ColumnItem item = new ColumnItem();

                item.id = item.albumId = StringUtils2.sanitize(obj.getString("mAlbumId"));
                item.albumTitle = StringUtils2.sanitize(obj.getString("mAlbum"));
                item.artistId = StringUtils2.sanitize(obj.getString("mArtistUid"));
                item.artistName = StringUtils2.sanitize(obj.getString("mArtist"));
                item.coverUrl = StringUtils2.sanitize(obj.getString("mBigThumbnail"));
                
                parsed.add(item);
            }
            // Posted only after every entry parses. A missing key or a non-object entry posts
            // failureTask instead, and albums then keeps the previous result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    albums = parsed;
                    successTask.run();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(failureTask);
        }
    }

    /**
     * Without a session, onError is still posted asynchronously, so callers always get a callback.
     */
    public void fetchAlbums(Context context) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        if (!loginHelper.hasBduss()) {
            handler.post(failureTask);
            return;
        }
        String encBduss = loginHelper.getEncryptedBduss();
        String bduss = loginHelper.getBdussOrPlaceholder();
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(UrlConfig.API_HOST);
        sb.append("/fav/albums");
        sb.append("?f=json");
        sb.append("&token=");
        sb.append(encBduss);
        sb.append("&bduss=");
        sb.append(bduss);
        // The URL ends in /fav/albums?f=json&token=...&bduss=..., with no paging parameters.
        String reqUrl = sb.toString();
        com.koushikdutta.async.http.AsyncHttpGet request = new com.koushikdutta.async.http.AsyncHttpGet(reqUrl);

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        // The exception argument e is not consulted; only a null or empty result leads to onError
        // here.
        client.executeByteBufferList(request, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList result) {
                if (result == null) {
                    handler.post(failureTask);
                    return;
                }
                byte[] bytes = result.getAllByteArray();
                if (bytes == null || bytes.length == 0) {
                    handler.post(failureTask);
                    return;
                }
                // parseAlbums already turns its own failures into onError, so this catch only
                // prints.
                try {
                    parseAlbums(bytes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
