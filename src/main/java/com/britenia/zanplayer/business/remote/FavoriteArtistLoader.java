/*
 * Loads the signed-in user's favorite artists from the remote API and passes them to a listener as
 * ColumnItems. fetchArtists builds a GET URL from the login values, and the AsyncHttpClient
 * callback feeds the body to parseArtists. parseArtists fills a new list from the mItems array.
 * Outcomes are posted to handler so that onArtistsLoaded or onError runs on the creating thread's
 * looper. Each call ends in exactly one of the two: no session, an empty body or any parse error
 * gives onError, and a fully parsed reply gives the list.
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

public class FavoriteArtistLoader {
    /**
     * Read when each posted task runs; if it is null at that moment, the result is lost.
     */
    public ArtistListListener listener;
    
    public interface ArtistListListener {
        public void onArtistsLoaded(ArrayList<ColumnItem> result);
        public void onError();
    }

    public void setListener(ArtistListListener aListener) {
        listener = aListener;
    }

    /**
     * Ties callbacks to the Looper of the thread that constructs the loader.
     */
    private Handler handler = new Handler();
    /**
     * Holds the most recently delivered list; each fetch builds a new one and it is assigned on
     * the handler's thread.
     */
    private ArrayList<ColumnItem> artists = new ArrayList<ColumnItem>();

    /**
     * Delivers whatever artists holds when it runs. The posted task in parseArtists assigns the
     * new list first and then calls this directly.
     */
    private Runnable successTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onArtistsLoaded(artists);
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
     * mArtistId, mArtist, mBigThumbnail and mInfo are required strings, and an entry missing any
     * of them fails the whole reply with onError. mAlbumTotal is optional and defaults to 0, so an
     * entry without it yields albumTotal 0. mArtistId fills both id and artistId.
     */
    private void parseArtists(byte[] rawData) {
        try {
            // Parsed into a fresh list so that a response replaces the previous list.
            final ArrayList<ColumnItem> parsed = new ArrayList<ColumnItem>();
            String data = new String(rawData, "UTF-8");
            JSONObject jsonRootObject = new JSONObject(data);
            JSONArray array = jsonRootObject.getJSONArray("mItems");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.get(i);

                ColumnItem item = new ColumnItem();

                item.id = item.artistId = StringUtils2.sanitize(obj.getString("mArtistId"));
                item.artistName = StringUtils2.sanitize(obj.getString("mArtist"));
                item.artistImage = StringUtils2.sanitize(obj.getString("mBigThumbnail"));
                item.description = StringUtils2.sanitize(obj.getString("mInfo"));
                item.albumTotal = obj.optInt("mAlbumTotal", 0);
                parsed.add(item);
            }
            // Posted only when every entry parsed; on failure the entries read before it are
            // dropped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    artists = parsed;
                    successTask.run();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(failureTask);
        }
    }

    /**
     * No session still yields an onError, posted rather than called directly.
     */
    public void fetchArtists(Context context) {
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
        sb.append("/fav/artists");
        sb.append("?token=");
        sb.append(encBduss);
        sb.append("&bduss=");
        sb.append(bduss);
        // The request URL is /fav/artists?token=...&bduss=..., without the f=json parameter that
        // the album loader adds.
        String reqUrl = sb.toString();
        com.koushikdutta.async.http.AsyncHttpGet request = new com.koushikdutta.async.http.AsyncHttpGet(reqUrl);

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        // e is not examined; a null or empty result is what triggers onError here.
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
                // Parse failures are already reported inside parseArtists, so this handler only
                // logs.
                try {
                    parseArtists(bytes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
