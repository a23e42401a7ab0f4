/*
 * Sends one songlist request per box for the signed-in user to the remote API and reports the
 * reply's mErrorCode to a listener. toggleBoxSong builds a GET to /box/songlist from the login
 * values and runs it on the shared AsyncHttpClient. The download callback parses the JSON reply
 * and hands the code to handler, so the listener runs on the looper of the thread that created the
 * updater. syncBoxSongs replays the items cached in FavoriteAlbumStore through the same request
 * and then writes them back. One errorCode field is shared by every request in flight.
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

public class BoxSongUpdater {
    /**
     * Set directly or through setListener. When it is null at delivery time, the result is
     * discarded.
     */
    public BoxSongListener listener;
    
    /**
     * errorCode carries mErrorCode from the reply, or -1 when no body came back.
     */
    public interface BoxSongListener {
        public void onResult(long errorCode);
    }

    public void setListener(BoxSongListener aListener) {
        listener = aListener;
    }
    
    /**
     * Captures the Looper of the constructing thread, which must have one. onResult is delivered
     * on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The last parsed mErrorCode, or -1 after a missing reply, left unchanged when a response
     * cannot be parsed.
     */
    private long errorCode;

    /**
     * Uses errorCode as it stands when run. It is posted only after errorCode has been set to -1
     * for an empty reply.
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
     * Turns the UTF-8 bytes into a JSONObject and stores its mErrorCode long. Any parse error or
     * missing key is printed and swallowed. For example, {"mErrorCode":5} sets errorCode to 5.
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
     * Without a login session this does nothing, and no onResult follows. Unlike the favorite
     * updaters, the URL has no f=json, and the cancel flag appends action=del. id is placed in the
     * boxId parameter as given.
     */
    public void toggleBoxSong(Context context, String id, boolean cancel) {
        LoginHelper loginHelper = LoginHelper.getInstance(context);
        if (!loginHelper.hasBduss()) {
            return;
        }
        String encBduss = loginHelper.getEncryptedBduss();
        String bduss = loginHelper.getBdussOrPlaceholder();
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(UrlConfig.API_HOST);
        sb.append("/box/songlist");
        sb.append("?token=");
        sb.append(encBduss);
        sb.append("&bduss=");
        sb.append(bduss);
        sb.append("&boxId=");
        sb.append(id);
        if (cancel) {
            sb.append("&action=del");
        }
        // For id 3 with cancel true, the URL ends in
        // /box/songlist?token=...&bduss=...&boxId=3&action=del.
        String reqUrl = sb.toString();
        com.koushikdutta.async.http.AsyncHttpGet request = new com.koushikdutta.async.http.AsyncHttpGet(reqUrl);

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        // e is never inspected; a failed request is seen only as a null or empty result.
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
                // When parsing fails, the value reported is the one left in errorCode by an
                // earlier request.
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
     * Reads the items cached in FavoriteAlbumStore and sends each one's albumId as the id, with
     * cancel false. The requests run at once and answer in any order. Nothing is sent for an empty
     * cache or without a session.
     */
    public void syncBoxSongs(Context context) {
        FavoriteAlbumStore favStore = FavoriteAlbumStore.getInstance(context);
        ArrayList<ColumnItem> savedFavs = favStore.getAllCached();
        for (ColumnItem fav : savedFavs) {
            toggleBoxSong(context, fav.albumId, false);
        }
        // updateItems runs whenever logged in with a network, whatever the requests return.
        if (LoginHelper.getInstance(context).hasBduss() && NetworkUtils.isNetworkAvailable(context)) {
            // The cached items are handed back as an array, with false passed through.
            favStore.updateItems(savedFavs.toArray(new ColumnItem[0]), false);
        }
    }

}
