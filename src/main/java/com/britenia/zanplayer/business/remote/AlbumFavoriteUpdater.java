/*
 * Sends a favorite request for one album from the signed-in user to the remote API and reports the
 * server's mErrorCode to a listener. toggleAlbumFavorite builds a GET URL from the login values
 * and runs it on the shared AsyncHttpClient. The download callback parses the JSON reply and
 * passes the outcome to handler, so the listener is called on the looper of the thread that
 * created the updater. syncAlbumFavorites replays every locally cached favorite through the same
 * request and then writes the cache back to its store. The errorCode field is shared by all
 * requests in flight on one instance.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;

import java.util.ArrayList;

import org.json.JSONObject;

import app.config.UrlConfig;
import app.display.NetworkUtils;
import app.favorites.FavoriteAlbumStore;

public class AlbumFavoriteUpdater {
    /**
     * Public, and also set through setListener. Both delivery paths check it for null when the
     * posted task runs, so with no listener every result is dropped.
     */
    public AlbumFavoriteListener listener;
    
    /**
     * errorCode is the parsed mErrorCode of the reply, or -1 when the reply had no body.
     */
    public interface AlbumFavoriteListener {
        public void onResult(long errorCode);
    }

    public void setListener(AlbumFavoriteListener aListener) {
        listener = aListener;
    }
    
    /**
     * A Handler built with no argument binds to the Looper of the constructing thread. The updater
     * must therefore be created on a thread that has one, and onResult runs there rather than on
     * the HTTP client's thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the last parsed mErrorCode, or -1 after a missing reply, and keeps its earlier value
     * when a response cannot be parsed.
     */
    private long errorCode;

    /**
     * Reads errorCode when it runs, not when it is posted. Only the empty-reply paths post it, and
     * they set the field to -1 just before.
     */
    private Runnable callback = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onResult(errorCode);
            }
        }
    };
    
    /**
     * Decodes the bytes as UTF-8, reads mErrorCode as a long and stores it in errorCode. Malformed
     * JSON or a missing key is printed and swallowed, so no exception leaves this method. For
     * example, {"mErrorCode":22000} sets errorCode to 22000.
     */
    private void parseErrorCode(byte[] rawData) {
        try {
            String data = new String(rawData, "UTF-8");
            JSONObject jsonRootObject = new JSONObject(data);
            errorCode = jsonRootObject.getLong("mErrorCode");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns with no request and no onResult call when LoginHelper reports no session, so callers
     * hear nothing in that case. The cancel flag only decides whether action=cancel is appended.
     * Every value goes into the URL exactly as given.
     */
    public void toggleAlbumFavorite(Context context, String albumId, boolean cancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        if (!loginHelper.hasBduss()) {
            return;
        }
        String encBduss = loginHelper.getEncryptedBduss();
        String bduss = loginHelper.getBdussOrPlaceholder();
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(UrlConfig.API_HOST);
        sb.append("/fav/album");
        sb.append("?f=json");
        sb.append("&token=");
        sb.append(encBduss);
        sb.append("&bduss=");
        sb.append(bduss);
        sb.append("&albumId=");
        sb.append(albumId);
        if (cancel) {
            sb.append("&action=cancel");
        }
        // For albumId 42 with cancel true, the URL ends in
        // /fav/album?f=json&token=...&bduss=...&albumId=42&action=cancel.
        String reqUrl = sb.toString();
        com.koushikdutta.async.http.AsyncHttpGet request = new com.koushikdutta.async.http.AsyncHttpGet(reqUrl);

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        // The exception argument e is not read here. A failed request shows up only as a null or
        // empty result.
        client.executeByteBufferList(request, new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList result) {
                // A missing or empty body posts the callback with -1.
                if (result == null) {
                    errorCode = -1;
                    handler.post(callback);
                    return;
                }
                byte[] bytes = result.getAllByteArray();
                if (bytes == null || bytes.length == 0) {
                    errorCode = -1;
                    handler.post(callback);
                    return;
                }
                // When parsing fails, errorCode keeps whatever value the last request left in it,
                // and that value is reported.
                try {
                    parseErrorCode(bytes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Each request reports its own code, which the shared field may no longer hold.
                final long code = errorCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResult(code);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends one add request (cancel false) per cached favorite. All requests start together, and
     * each answer calls onResult once, in any order. An empty cache sends nothing, and without a
     * session toggleAlbumFavorite sends nothing either.
     */
    public void syncAlbumFavorites(Context context) {
        FavoriteAlbumStore favStore = FavoriteAlbumStore.getInstance(context);
        ArrayList<ColumnItem> savedFavs = favStore.getAllCached();
        for (ColumnItem fav : savedFavs) {
            toggleAlbumFavorite(context, fav.albumId, false);
        }
        // updateItems depends only on being logged in with a network, not on the requests having
        // finished.
        if (LoginHelper.getInstance(context).hasBduss() && NetworkUtils.isNetworkAvailable(context)) {
            // The cached items are passed back as an array, with false forwarded unchanged.
            favStore.updateItems(savedFavs.toArray(new ColumnItem[0]), false);
        }
    }
}
