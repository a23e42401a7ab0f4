/*
 * Fetches one filtered page of boxes at a time from the API host, turns each JSON entry into a
 * ColumnItem, and shows the results in a grid where each adapter row holds several cells.
 * loadNextPage and applyFilter go through loadPage, which sends an async GET. Its callback runs
 * parseResponse on the HTTP client's thread, and parseResponse fills pendingItems under a lock.
 * updateRunnable is then posted to the handler, which merges the page into items, refreshes the
 * list and reports the result to the listener. idle and pendingRequest track the request in
 * flight, so starting a new load cancels one that has not finished.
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

public class BoxFilterAdapter extends SingleLineAdapter {

    /**
     * onPageLoaded receives the page just requested, whether it came back full, and a status of 0
     * on success or -1 on a failed request or parse; onItemClick receives the ColumnItem behind
     * the tapped cell.
     */
    public interface ItemListener {
        void onPageLoaded(int page, boolean hasMore, int status);
        void onItemClick(ColumnItem item);
    }
    public ItemListener listener;

    /**
     * Written on the HTTP callback thread and drained on the handler's thread, so every access
     * locks on this list.
     */
    private ArrayList<ColumnItem> pendingItems = new ArrayList<ColumnItem>();
    /**
     * Holds all pages loaded so far; parseResponse never touches it directly, only updateRunnable
     * appends and applyFilter clears.
     */
    private ArrayList<ColumnItem> items = new ArrayList<ColumnItem>();
    /**
     * A no-argument Handler binds to the looper of the thread that builds the adapter, so
     * updateRunnable and the adapter notification run there.
     */
    private Handler handler = new Handler();

    /**
     * Always one ahead of the last page requested, which is why updateRunnable reports page - 1.
     */
    private int page = 1;

    FragmentFilterBoxes fragment = null;

    /**
     * Appended as-is after "&" in the request URL, so it must already be a valid, encoded query
     * fragment.
     */
    public String filterString = "";

    private boolean hasMore = true;
    private int status = 0;
    // Moves the freshly parsed page into the list and reports the result on the main thread
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Marked idle before anything else, so a later loadPage does not cancel a request that
            // has already completed.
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
     * Together with idle, lets loadPage cancel a still-running request before it starts another.
     */
    Future<ByteBufferList> pendingRequest = null;
    boolean idle = true;

    public BoxFilterAdapter(FragmentFilterBoxes fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        setupLayout();
    }

    private void setupLayout() {
        setLayoutId(R.layout.listitem_boxes_list_row);
        setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3});
        // Cell spacing is 5 dp converted to pixels; with a density of 2.0 it becomes 10 px.
        setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (5 * AppBootstrap.density));
    }

    private void parseResponse(byte[] result) {
        try {
            String json = new String(result, "UTF-8");
            JSONObject obj = new JSONObject(json);

            JSONArray newItems = obj.getJSONArray("mItems");

            // The threshold matches size=15 in the URL: 15 entries means another page may exist,
            // and 14 marks the last page.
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
                    // getInt requires a numeric boxId, and a missing or non-numeric value throws
                    // into the catch below.
                    item.boxId = String.valueOf(obj1.getInt("boxId"));
                    item.boxName = StringUtils2.normalize(obj1.getString("boxName"));
                    item.boxHits = StringUtils2.normalize(obj1.getString("boxHits"));
                    item.boxCover = StringUtils2.normalize(obj1.getString("boxCover"));

                    item.title = item.boxName;
                    pendingItems.add(item);
                }
            }
            // The callback sets status to -1 first, and only a full successful parse resets it to
            // 0.
            status = 0;
            handler.post(updateRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            // Drops any entries parsed before the failure, so a bad response adds nothing; status
            // stays -1 from the callback.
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
        // Maps a grid cell to a list index; with 3 columns, row 2 and cell 1 give 2 * 3 + 1 = 7.
        int itemIndex = row * getColumnCount() + position;
        ViewHolder holder = (ViewHolder) view.getTag();
        if (itemIndex < items.size()) {
            view.setVisibility(View.VISIBLE);
            final ColumnItem item = getItem(itemIndex);
            if (item != null) {
                holder.thumbnail.loadImageWithOptions(item.boxCover, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
                holder.title.setText(item.boxName);
                holder.hits.setText(item.boxHits);
            }

            // The listener is read at click time, so it can be set after binding.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(item);
                }
            });
        } else {
            // Cells past the end of the list in the last row are hidden, for example two cells
            // when 7 items fill 3 columns.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void initItemView(View view) {
        // The holder is stored as the tag, and bindItemView skips any view that lacks one.
        if (view != null) {
            ViewHolder holder = new ViewHolder();
            holder.thumbnail = (TXImageView) view.findViewById(R.id.item_videoicon);
            holder.hits = (TextView) view.findViewById(R.id.box_hits);
            holder.title = (ExpandableEllipsizeText) view.findViewById(R.id.item_title);
            view.setTag(holder);
        }
    }

    private static class ViewHolder {
        TXImageView thumbnail;
        TextView hits;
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
        String url = "https://" + UrlConfig.API_HOST + "/box/boxlist?size=15&page=" + page + "&" + filterString;

        // Cancels only while a previous load is still in flight, so a single response feeds
        // pendingItems at a time.
        if (!idle && pendingRequest != null) {
            pendingRequest.cancel();
        }
        idle = false;
        pendingRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse httpResponse, ByteBufferList result) {
                // Assumes failure up front; a null or empty body, or a parse error, reports status
                // -1 and no further pages.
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
        // items is never null here, and an index past its end throws, so callers keep within
        // getCount's rows.
        return items == null ? null : items.get(position);
    }

    void loadNextPage() {
        // Post-increment requests the current page and advances the counter; page 1 is loaded and
        // page becomes 2.
        loadPage(page++);
    }

    void applyFilter(final String strFilterString) {
        // A null or empty argument keeps the previous filter, so calling this with nothing reloads
        // the current filter from page 1.
        if (strFilterString != null && !strFilterString.isEmpty()) {
            filterString = strFilterString;
        }
        items.clear();
        page = 1;
        // Leaves page at 2 while requesting page 1, the same state loadNextPage would leave after
        // its first call.
        page = page + 1;
        loadPage(page - 1);
    }

    public void setItemListener(ItemListener l) {
        listener = l;
    }
}
