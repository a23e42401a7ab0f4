/*
 * Fetches one filtered page of artists at a time from the API host, builds a ColumnItem for each
 * JSON entry, and shows them in a grid of several cells per adapter row. loadNextPage and
 * applyFilter go through loadPage, which issues an async GET. The HTTP client's callback thread
 * then runs parseResponse, which fills pendingItems under a lock. updateRunnable is posted to the
 * handler, where it merges that page into items, refreshes the view and reports to the listener.
 * idle and pendingRequest track the outstanding request, so a new load cancels one that is still
 * running.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.ExpandableEllipsizeText;
import com.britenia.zanplayer.view.SingleLineAdapter;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import app.config.UrlConfig;
import app.display.AppBootstrap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingerFilterAdapter extends SingleLineAdapter {

    /**
     * onPageLoaded gets the requested page number, whether a full page arrived, and status 0 for
     * success or -1 after a failed request or parse; onItemClick gets the tapped artist's
     * ColumnItem.
     */
    public interface ItemListener {
        void onPageLoaded(int page, boolean hasMore, int status);
        void onItemClick(ColumnItem item);
    }
    public ItemListener listener;

    /**
     * Filled on the HTTP callback thread and emptied on the handler's thread; each access
     * synchronizes on the list itself.
     */
    private ArrayList<ColumnItem> pendingItems = new ArrayList<ColumnItem>();
    /**
     * Accumulates every page shown so far; only updateRunnable appends to it and only applyFilter
     * clears it.
     */
    private ArrayList<ColumnItem> items = new ArrayList<ColumnItem>();
    /**
     * Created without a looper argument, it posts to the thread that constructed the adapter,
     * where list updates must happen.
     */
    private Handler handler = new Handler();

    /**
     * Stays one past the last requested page, so updateRunnable reports page - 1 as the page just
     * loaded.
     */
    private int page = 1;

    FragmentFilterSinger fragment = null;

    /**
     * Added verbatim after "&" in the URL, so callers supply already-encoded query parameters.
     */
    public String filterString = "";

    private boolean hasMore = true;
    private int status = 0;
    // Moves the freshly parsed page into the list and reports the result on the main thread
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Set idle before merging so the next loadPage treats the finished request as done and
            // does not cancel it.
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
     * With idle, marks a request that has not yet delivered, so loadPage can cancel it before
     * sending a new one.
     */
    Future<ByteBufferList> pendingRequest = null;
    boolean idle = true;

    public SingerFilterAdapter(FragmentFilterSinger fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        setupLayout();
    }

    private void setupLayout() {
        setLayoutId(R.layout.listitem_singer_list_row);
        setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3});
        // Spacing of 5 dp scaled by screen density; at density 3.0 that is 15 px.
        setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (5 * AppBootstrap.density));
    }

    private void parseResponse(byte[] result) {
        try {
            String json = new String(result, "UTF-8");
            JSONObject obj = new JSONObject(json);

            JSONArray newItems = obj.getJSONArray("mItems");

            // Compared with the page size of 15 sent in the URL: 15 entries leaves more to fetch,
            // and anything fewer ends paging.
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
                    // The id is read as an int and stored as text; a missing or non-integer field
                    // throws into the catch below.
                    item.artistId = String.valueOf(obj1.getInt("mTingUid"));
                    item.artistName = StringUtils2.normalize(obj1.getString("mName"));
                    item.artistImage = StringUtils2.normalize(obj1.getString("mAvatarSmall"));
                    // The three counts must be integers in the response, or the whole page is
                    // rejected.
                    item.albumTotal = obj1.getInt("mAlbumTotal");
                    item.songCount = obj1.getInt("mSongsTotal");
                    item.videoCount = obj1.getInt("mVideosTotal");

                    item.title = StringUtils2.normalize(item.artistName);
                    pendingItems.add(item);
                }
            }
            // The callback already set status to -1, so only a page that parses completely reports
            // success.
            status = 0;
            handler.post(updateRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            // Discards anything parsed before the error, so a broken page contributes no items
            // while status stays -1.
            synchronized (pendingItems) {
                pendingItems.clear();
            }
            hasMore = false;
            handler.post(updateRunnable);
        }
    }

    private boolean isMultiColumn() {
        return true;
    }

    @Override
    public void bindItemView(View view, int row, final int position) {
        if (view == null || view.getTag() == null)
            return;
        // Converts row and cell to a flat index; with 3 columns, row 1 and cell 2 give 1 * 3 + 2 =
        // 5.
        int itemIndex = row * getColumnCount() + position;
        ViewHolder holder = (ViewHolder) view.getTag();
        if (itemIndex < items.size()) {
            view.setVisibility(View.VISIBLE);
            final ColumnItem item = getItem(itemIndex);
            if (item != null) {
                holder.thumbnail.loadImageWithOptions(item.artistImage, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);
                holder.title.setText(item.title);
                // The layout's subtitle is never used for artists, so it is always hidden.
                holder.subtitle.setVisibility(View.GONE);
            }

            // The listener is checked when tapped, not when bound, so a late setItemListener still
            // receives clicks.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(item);
                }
            });
        } else {
            // Hides unused trailing cells in the final row, for example one cell when 5 items fill
            // 3 columns.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void initItemView(View view) {
        // bindItemView relies on this tag and silently skips views created without it.
        if (view != null) {
            ViewHolder holder = new ViewHolder();
            holder.thumbnail = (TXImageView) view.findViewById(R.id.item_videoicon);
            holder.title = (ExpandableEllipsizeText) view.findViewById(R.id.item_title);
            holder.subtitle = (TextView) view.findViewById(R.id.item_subtitle);
            view.setTag(holder);
        }
    }

    private static class ViewHolder {
        TXImageView thumbnail;
        TextView subtitle;
        ExpandableEllipsizeText title;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (isMultiColumn()) {
            // number of rows, each row holding getColumnCount() items
            int size = items == null ? 0 : items.size();
            count = size / getColumnCount();
            if (size % getColumnCount() > 0)
                count++;
        } else {
            count = items == null ? 0 : items.size();
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        return super.getView(position, convertView, root);
    }

    public void loadPage(final int page) {
        String url = "https://" + UrlConfig.API_HOST + "/artist/filterlist?f=json&size=15&page=" + page + "&" + filterString;

        // Cancels only a request still in flight; once updateRunnable has run, idle is true and
        // nothing is cancelled.
        if (!idle && pendingRequest != null) {
            pendingRequest.cancel();
        }
        idle = false;
        pendingRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse httpResponse, ByteBufferList result) {
                // Defaults to failure: a null or empty body, or a parse error, ends in status -1
                // with no further pages.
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
        // items is never null, and an out-of-range position throws, so indices must stay within
        // the loaded count.
        return items == null ? null : items.get(position);
    }

    void loadNextPage() {
        // Requests the current page, then advances it; starting from 1 it asks for page 1 and
        // leaves page at 2.
        loadPage(page++);
    }

    void applyFilter(final String strFilterString) {
        // A null or empty filter leaves filterString unchanged, so this then just restarts the
        // current filter at page 1.
        if (strFilterString != null && !strFilterString.isEmpty()) {
            filterString = strFilterString;
        }
        items.clear();
        page = 1;
        // The counter ends at 2 while page 1 is requested, matching the state after a first
        // loadNextPage.
        page = page + 1;
        loadPage(page - 1);
    }

    public void setItemListener(ItemListener l) {
        listener = l;
    }
}
