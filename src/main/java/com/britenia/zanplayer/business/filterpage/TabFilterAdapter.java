/*
 * Fetches one filtered page of sheets at a time from the API host, converts each JSON entry into a
 * ColumnItem, and lists them one per row with a locally inflated row layout. loadNextPage and
 * applyFilter call loadPage, which sends an async GET. Its callback runs parseResponse on the HTTP
 * client's thread, and parseResponse fills pendingItems under a lock. updateRunnable is then
 * posted to the handler to append that page to items, notify the adapter and report to the
 * listener. idle and pendingRequest let a new load cancel one still in flight.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.SingleLineAdapter;
import com.zms.android.R;

import app.config.UrlConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabFilterAdapter extends SingleLineAdapter {

    /**
     * onPageLoaded reports the requested page, whether a full page was returned, and status 0 or
     * -1 for success or failure; onItemClick passes the tapped sheet's ColumnItem.
     */
    public interface ItemListener {
        void onPageLoaded(int page, boolean hasMore, int status);
        void onItemClick(ColumnItem item);
    }
    public ItemListener listener;

    /**
     * Shared between the HTTP callback thread, which fills it, and the handler's thread, which
     * drains it; both lock on the list.
     */
    private ArrayList<ColumnItem> pendingItems = new ArrayList<ColumnItem>();
    /**
     * All sheets loaded so far; updateRunnable appends pages and applyFilter empties it.
     */
    private ArrayList<ColumnItem> items = new ArrayList<ColumnItem>();
    /**
     * Bound to the constructing thread's looper, so adapter notifications run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Kept one past the last requested page, hence page - 1 in the report.
     */
    private int page = 1;

    FragmentFilterSheet fragment = null;

    /**
     * Inserted directly after "&" in the URL and must already be encoded query text.
     */
    public String filterString = "";

    private boolean hasMore = true;
    private int status = 0;
    // Moves the freshly parsed page into the list and reports the result on the main thread
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Set first so a subsequent loadPage sees no outstanding request to cancel.
            idle = true;
            synchronized (pendingItems) {
                if (!pendingItems.isEmpty()) {
                    items.addAll(pendingItems);
                    pendingItems.clear();
                }
            }
            notifyDataSetChanged();
            if (listener != null)
                listener.onPageLoaded(page - 1, hasMore, status);
        }
    };
    /**
     * Paired with idle to cancel an unfinished request when a new page is asked for.
     */
    Future<ByteBufferList> pendingRequest = null;
    boolean idle = true;

    public TabFilterAdapter(FragmentFilterSheet fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    private void parseResponse(byte[] result) {
        try {
            String json = new String(result, "UTF-8");
            JSONObject obj = new JSONObject(json);

            JSONArray newItems = obj.getJSONArray("mItems");

            // 15 is the page size sent in the URL; a full page of 15 may be followed by more, and
            // 14 or fewer is the last.
            if (newItems.length() < 15)
                hasMore = false;
            else
                hasMore = true;

            synchronized (pendingItems) {
                pendingItems.clear();
                ColumnItem item;
                for (int i = 0; i < newItems.length(); i++) {
                    JSONObject obj1 = (JSONObject) newItems.get(i);
                    item = new ColumnItem();
                    // mTabId must be an integer; any missing field or wrong type aborts the whole
                    // page via the catch.
                    item.sheetId = String.valueOf(obj1.getInt("mTabId"));
                    item.sheetName = StringUtils2.normalize(obj1.getString("mTabName"));
                    item.sheetTags = StringUtils2.normalize(obj1.getString("mTags"));
                    item.songbookName = StringUtils2.normalize(obj1.getString("mSongbook"));
                    item.artistName = StringUtils2.normalize(obj1.getString("mArtistName"));

                    item.title = item.sheetName;
                    pendingItems.add(item);
                }
            }
            // Overrides the -1 set by the callback only when every entry parsed.
            status = 0;
            handler.post(updateRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            // Throws away partially parsed entries so nothing from a bad response is shown; status
            // remains -1.
            synchronized (pendingItems) {
                pendingItems.clear();
            }
            hasMore = false;
            handler.post(updateRunnable);
        }
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        // Out-of-range positions return no view.
        if (position < 0 || position >= items.size())
            return null;
        ViewHolder viewHolder;
        final ColumnItem item = items.get(position);
        if (item == null)
            return null;

        View view = null;
        // Inflates a row only when none can be recycled; a recycled view already carries its
        // holder as the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.listitem_search_song_list, null);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.subtitle = (TextView) view.findViewById(R.id.subtitle);
            viewHolder.threeTitle = (TextView) view.findViewById(R.id.threetitle);
            viewHolder.gap = (TextView) view.findViewById(R.id.gap2);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.position = position;

        viewHolder.title.setText(item.sheetName);
        // The shared song-list layout has extra text fields unused for sheets; they are cleared so
        // a recycled row shows no leftover text.
        viewHolder.subtitle.setText("");
        viewHolder.threeTitle.setText("");
        viewHolder.gap.setText("");

        // Rebound on every call so a recycled row reports its current item, read from the listener
        // at click time.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(item);
            }
        });
        return view;
    }

    public static final class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView threeTitle;
        public TextView gap;
        public int position;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        return createView(position, convertView, root);
    }

    public void loadPage(final int page) {
        String url = "https://" + UrlConfig.API_HOST + "/tab/filterlist?f=json&size=15&page=" + page + "&" + filterString;

        // Cancels only a request still outstanding, leaving one response at a time to fill
        // pendingItems.
        if (!idle && pendingRequest != null) {
            pendingRequest.cancel();
        }
        idle = false;
        pendingRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse httpResponse, ByteBufferList result) {
                // Defaults to failure, so a null or empty body or a parse error reports status -1
                // and stops paging.
                status = -1;
                hasMore = false;
                if (result == null) {
                    handler.post(updateRunnable);
                } else {
                    byte[] data = result.getAllByteArray();
                    if (data == null || data.length == 0) {
                        handler.post(updateRunnable);
                        return;
                    }
                    try {
                        parseResponse(data);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        handler.post(updateRunnable);
                    }
                }
            }
        });
    }

    @Override
    public ColumnItem getItem(int position) {
        // items is never null; an index beyond its size throws.
        return items == null ? null : items.get(position);
    }

    void loadNextPage() {
        // Post-increment loads the current page and moves on; page 1 is requested and page becomes
        // 2.
        loadPage(page++);
    }

    void applyFilter(final String strFilterString) {
        // Null or empty input keeps the existing filter and only restarts loading from page 1.
        if (strFilterString != null && !strFilterString.isEmpty()) {
            filterString = strFilterString;
        }
        items.clear();
        page = 1;
        // Page ends at 2 while page 1 is requested, the same as after a first loadNextPage.
        page = page + 1;
        loadPage(page - 1);
    }

    public void setItemListener(ItemListener l) {
        listener = l;
    }
}
