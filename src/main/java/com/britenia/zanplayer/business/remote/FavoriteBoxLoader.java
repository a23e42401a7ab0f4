/*
 * Fetches the signed-in user's favorite boxes from the remote API and delivers them to a listener
 * as ColumnItems. fetchBoxes builds a GET URL from the login values and runs it on the shared
 * AsyncHttpClient. The reply body goes to parseBoxes, which reads the mItems array into a fresh
 * list. Results and errors are posted to handler, so onBoxesLoaded and onError run on the looper
 * of the thread that created the loader. Each fetch produces one callback: onError for no session,
 * an empty body or any parse error, and otherwise the full list.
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

public class FavoriteBoxLoader {
    /**
     * A null value here at delivery time drops the callback without notice.
     */
    public BoxListListener listener;
    
    public interface BoxListListener {
        public void onBoxesLoaded(ArrayList<ColumnItem> result);
        public void onError();
    }

    public void setListener(BoxListListener aListener) {
        listener = aListener;
    }

    /**
     * Uses the constructing thread's Looper, which that thread must have.
     */
    private Handler handler = new Handler();
    /**
     * Replaced on the handler's thread by each successful fetch; onBoxesLoaded receives it.
     */
    private ArrayList<ColumnItem> boxes = new ArrayList<ColumnItem>();

    /**
     * Sends the list held in boxes when it runs, which is set just before by parseBoxes' posted
     * task.
     */
    private Runnable successTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onBoxesLoaded(boxes);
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
     * boxId, boxName, boxCover and addTime are required strings, and boxStatus must be readable by
     * getBoolean. songNum is optional and becomes 0 when absent. Any missing required key or
     * non-object entry fails the whole reply. boxId fills both id and boxId.
     */
    private void parseBoxes(byte[] rawData) {
        try {
            // Built in a new list so that each response replaces the previous one.
            final ArrayList<ColumnItem> parsed = new ArrayList<ColumnItem>();
            String data = new String(rawData, "UTF-8");
            JSONObject jsonRootObject = new JSONObject(data);
            JSONArray array = jsonRootObject.getJSONArray("mItems");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.get(i);

                ColumnItem item = new ColumnItem();

                item.id = item.boxId = StringUtils2.sanitize(obj.getString("boxId"));
                item.boxName = StringUtils2.sanitize(obj.getString("boxName"));
                item.boxCover = StringUtils2.sanitize(obj.getString("boxCover"));
                item.addTime = StringUtils2.sanitize(obj.getString("addTime"));
                item.boxStatus = obj.getBoolean("boxStatus");
                item.songCount = obj.optInt("songNum", 0);
                parsed.add(item);
            }
            // Reached only when every entry parsed; otherwise failureTask runs and boxes keeps
            // the previous list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boxes = parsed;
                    successTask.run();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(failureTask);
        }
    }

    /**
     * Even without a session the listener is told, through a posted onError.
     */
    public void fetchBoxes(Context context) {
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
        sb.append("/fav/boxes");
        sb.append("?token=");
        sb.append(encBduss);
        sb.append("&bduss=");
        sb.append(bduss);
        // Builds /fav/boxes?token=...&bduss=..., with no f=json parameter.
        String reqUrl = sb.toString();
        com.koushikdutta.async.http.AsyncHttpGet request = new com.koushikdutta.async.http.AsyncHttpGet(reqUrl);

        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        // The exception argument is ignored, and onError comes only from a null or empty result.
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
                // parseBoxes posts its own failure, so this catch only prints the trace.
                try {
                    parseBoxes(bytes);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
