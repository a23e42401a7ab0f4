/*
 * Pages album search results into a grid adapter, driven by a filter query string. loadPage sends
 * an asynchronous GET for one page of 15. Its callback parses the JSON into the albumItems staging
 * list, holding that list's lock. It then posts updateRunnable to the handler, which appends the
 * staged items to displayedItems, refreshes the grid and reports the page to the listener.
 * applyFilter clears the grid and restarts at page 1, and loadNextPage requests the following
 * page.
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
import app.config.UrlConfig;
import app.display.AppBootstrap;
import com.zms.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 筛选项专辑列表适配器
 */
public class FilterAlbumAdapter extends SingleLineAdapter {
    /**
     * Receives album taps and a report after each page completes, successfully or not; it may be
     * null.
     */
    public AlbumClickListener listener;

    /**
     * Staging list written by the network callback and drained by updateRunnable; both sides lock
     * on this list.
     */
    private ArrayList<ColumnItem> albumItems = new ArrayList<>();
    /**
     * Items the grid shows. It grows only when updateRunnable appends a page and is emptied only
     * by applyFilter.
     */
    private ArrayList<ColumnItem> displayedItems = new ArrayList<>();
    /**
     * A no-argument Handler binds to the looper of the thread that builds the adapter, so
     * updateRunnable and notifyDataSetChanged run there.
     */
    private Handler handler = new Handler();

    /**
     * Number of the next page to request. updateRunnable reports page - 1, which is the page just
     * loaded once loadNextPage or applyFilter has advanced it.
     */
    private int page = 1;
    FragmentFilterAlbums fragment = null;
    /**
     * Appended verbatim after "&" in the request URL, so it must already be in query-string form.
     */
    public String filterString = "";

    /**
     * Cleared when a page returns fewer than 15 items or fails. The load status that follows
     * starts at -1 in every callback and is set to 0 only after a page parses.
     */
    private boolean hasMore = true;
    // 加载状态，-1：失败  0:成功
    private int loadStatus = 0;

    /**
     * Marks the adapter idle first, so the next loadPage will not cancel anything.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            isIdle = true;
            // 更新页面
            synchronized (albumItems) {
                // An empty page, or a failed one, leaves the items already shown unchanged.
                if (!albumItems.isEmpty()) {
                    displayedItems.addAll(albumItems);
                    albumItems.clear();
                }
            }
            notifyDataSetChanged();
            if (listener != null) {
                listener.onPageLoaded(page - 1, hasMore, loadStatus);
            }
        }
    };
    /**
     * Kept so that loadPage can cancel a request that is still in flight before it starts another.
     */
    Future<ByteBufferList> pendingRequest = null;

    /**
     * False from loadPage until updateRunnable runs.
     */
    boolean isIdle = true;

    public FilterAlbumAdapter(FragmentFilterAlbums fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        initView();
    }

    /**
     * Runs on the HTTP callback thread. Example: with 15 entries in mItems, hasMore stays true;
     * with 7 it becomes false, matching size=15 in the URL.
     */
    private void parseAlbumJson(byte[] result) {
        String response;
        try {
            response = new String(result, "UTF-8");
            JSONObject j = new JSONObject(response);
            JSONArray jArray = j.getJSONArray("mItems");
            if (jArray.length() < 15) {
                hasMore = false;
            } else {
                hasMore = true;
            }
            //保存数据
            synchronized (albumItems) {
                // Drops any leftovers so that only this page is staged.
                albumItems.clear();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jobject = (JSONObject) jArray.get(i);
                    ColumnItem item = new ColumnItem();
                    // The id is read as an int and stored as a string.
                    item.albumId = String.valueOf(jobject.getInt("mAlbumId"));
                    item.title = StringUtils2.toNonNullString(jobject.getString("mTitle"));
                    item.author = StringUtils2.toNonNullString(jobject.getString("mAuthor"));
                    item.coverUrl = StringUtils2.toNonNullString(jobject.getString("mPicSmall"));
                    item.albumTitle = item.title;
                    albumItems.add(item);
                }
            }
            loadStatus = 0;//成功
            // 更新页面
            handler.post(updateRunnable);
        } catch (Exception e) {
            // Any parse failure stages nothing and stops paging. loadStatus keeps the -1 the
            // callback set.
            e.printStackTrace();
            synchronized (albumItems) {
                albumItems.clear();
            }
            hasMore = false;
            handler.post(updateRunnable);
        }
    }

    private void initView() {
        setLayoutId(R.layout.listitem_albums_list_row);
        int[] itemIds = {R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3};
        setItemIds(itemIds);
        // Converts 5 dp to pixels. For example, at density 2.0 this gives 10 px.
        int marginV = (int) (5 * AppBootstrap.density);
        setLayoutMode(-2, marginV);
    }

    @Override
    public void bindItemView(View convertView, int position, int index) {
        if (convertView == null || convertView.getTag() == null) {
            return;
        }
        // Flattens the row and cell into a list index. With 3 columns, row 2 at cell 1 maps to
        // item 7.
        final int item_posi = position * this.getColumnCount() + index;
        AlbumViewHolder viewHolder = (AlbumViewHolder) convertView.getTag();
        // Cells past the end of the list in the last row are hidden, not left blank.
        if (item_posi < displayedItems.size()) {
            //显示布局
            convertView.setVisibility(View.VISIBLE);
            // 获取到每一个viewholder对象，为每一个view对象设置数据和点击事件
            ColumnItem item = getItem(item_posi);
            if (item != null) {
                // cover view
                viewHolder.cover.loadImageWithOptions(item.coverUrl,
                        ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);

                //title view
                viewHolder.title.setText(item.title);
                // subtitle view
                viewHolder.subtitle.setText(item.author);
                viewHolder.subtitle.setVisibility(View.VISIBLE);
            }

            // The listener is rebound on every bind, so a recycled cell always opens its current
            // item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAlbumClick(item);
                    }
                }
            });


        } else {
            //隐藏布局
            convertView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initItemView(View convertView) {
        if (convertView == null) {
            return;
        }
        AlbumViewHolder viewHolder = new AlbumViewHolder();
        viewHolder.cover = (TXImageView) convertView.findViewById(R.id.item_videoicon);
        viewHolder.title = (ExpandableEllipsizeText) convertView.findViewById(R.id.item_title);
        viewHolder.subtitle = (TextView) convertView.findViewById(R.id.item_subtitle);
        convertView.setTag(viewHolder);
    }

    @Override
    public int getCount() {
        if (isGridMode()) {
            int count = 0;
            if (displayedItems != null) {
                count = displayedItems.size();
            }
            // Grid rows are the ceiling of items divided by columns. For 7 items in 3 columns,
            // that is 2 plus 1, giving 3.
            int groupCount = count / getColumnCount();
            if (count % getColumnCount() > 0) {
                groupCount++;
            }
            return groupCount;
        } else {
            int count = 0;
            if (displayedItems != null) {
                count = displayedItems.size();
            }
            return count;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    /**
     * 开启异步加载网络数据，更新item情况，然后通过UI线程更新页面<br/>
     * 加载专辑列表
     * 根据每页的数量和参数
     */
    public void loadPage(final int page) {
        // Page size is fixed at 15, the same threshold parseAlbumJson uses for hasMore.
        String url = "https://" + UrlConfig.API_HOST + "/album/filterlist?f=json&size=15&page=" + page + "&" + filterString;
        // A request issued while another is pending cancels the earlier one, so only the newest
        // page is delivered.
        if (!isIdle && pendingRequest != null) {
            pendingRequest.cancel();
        }
        isIdle = false;
        //开始异步请求，完成后回调处理数据
        pendingRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url),new AsyncHttpClient.DownloadCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList result) {
                // Failure values are set first. parseAlbumJson replaces them only when the body
                // parses, and every early return still posts updateRunnable so the listener always
                // hears back.
                loadStatus = -1;
                hasMore = false;
                if (result == null) {
                    handler.post(updateRunnable);
                    return;
                }
                byte[] bs = result.getAllByteArray();
                if (bs == null || bs.length == 0) {
                    handler.post(updateRunnable);
                    return;
                }
                try {
                    parseAlbumJson(bs); // 解析json数据
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // 更新页面
                    handler.post(updateRunnable);
                }

            }
        });
    }

    private boolean isGridMode() {
        // 目前固定以grid形式展示
        return true;
    }

    void loadNextPage() {
        // Post-increment requests the current page and then advances. After applyFilter, page is
        // 2, so this fetches page 2 and leaves 3.
        loadPage(page++);
    }

    @Override
    public ColumnItem getItem(int position) {
        if (displayedItems != null) {
            return displayedItems.get(position);
        } else {
            return null;
        }
    }

    /**
     * 应用新的筛选条件
     */
    void applyFilter(final String strFilterString) {
        //加载数据前重绘制本地参数数据
        if (strFilterString != null && !strFilterString.isEmpty()) {
            // A null or empty argument keeps the previous filterString.
            filterString = strFilterString;
        }
        // Clears the grid at once. The old items disappear at the next notifyDataSetChanged, which
        // updateRunnable issues when page 1 arrives.
        displayedItems.clear();
        page = 1;
        // Page 1 is loaded directly, so the counter is moved to 2 for loadNextPage, and
        // updateRunnable reports 2 - 1 = 1.
        page++;
        loadPage(1);
    }

    public void setAlbumClickListener(AlbumClickListener listener) {
        this.listener = listener;
    }

    public interface AlbumClickListener {
        public void onAlbumClick(ColumnItem item);
        /**
         * page_ is the page just loaded. status is 0 on success and -1 on failure, and hasMore is
         * false after a short page or a failure.
         */
        public void onPageLoaded(int page_, boolean hasMore, int status);
    }

    private static class AlbumViewHolder {
        TXImageView cover;
        TextView title;
        TextView subtitle;
    }
}
