/*
 * Shows a pull-to-refresh list of filtered videos, with a filter panel as the list header, and
 * routes filter choices, refreshes and paging into the video adapter. Filters travel as
 * "key=value&key=value" strings: buildQuery builds one from the panel's selected ids, and
 * parseQuery splits one back into a map for the panel. A filter passed to applyFilter before the
 * view exists is stored in filterString and applied when onCreateView creates the adapter and
 * panel. Video clicks and the back button are forwarded to the MainPageCallback given at
 * construction, when present.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.zms.android.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FragmentFilterVideos extends Fragment implements PullToRefreshBase.OnRefreshingListener {
    private PullToRefreshSimpleListView refreshListView = null;
    private Handler handler = new Handler();
    private View rootView = null;

    private ListView listView;
    private FilterVideoAdapter adapter;
    /**
     * Holds a filter query that arrived before the adapter and panel were built; it is consumed
     * during onCreateView.
     */
    private String filterString = null;
    private LinearLayout filterLayout;
    /**
     * Type code handed to ListFilterView and passed to callback.openPage for clicked items.
     */
    private int filterType = 6;
    private ListFilterView filterView;
    private MainPageCallback callback = null;

    /**
     * With no callback, video clicks and the back button have no effect.
     */
    public FragmentFilterVideos() {
    }

    public FragmentFilterVideos(MainPageCallback callback) {
        this.callback = callback;
    }

    // Joins the selected filter ids into a "key=value&key=value" query string
    private String buildQuery(final Map<String, String> ids) {
        // Pairs are appended with a trailing "&" that is stripped below, e.g. {x=3, y=4} becomes
        // "x=3&y=4", ordered by the map's iteration; no entries give "".
        String query = "";
        if (!StringUtils2.isEmpty(ids)) {
            Iterator<String> it = ids.keySet().iterator();
            while (it != null && it.hasNext()) {
                String key = it.next();
                query = query + key + "=" + ids.get(key) + "&";
            }
        }

        if (!TextUtils.isEmpty(query)) {
            if (query.endsWith("&")) {
                query = query.substring(0, query.length() - 1);
            }
        }

        return query;
    }

    /**
     * Only pieces that split into exactly two parts on "=" are kept: "x=3&y&z=1=2" gives {x=3},
     * and a later duplicate key overwrites an earlier one. Null or empty input returns an empty
     * map.
     */
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<String, String>(0);
        if (query != null && !query.isEmpty()) {
            String[] tmp = query.split("&");
            for (int i = 0; i < tmp.length; i++) {
                String[] subtmp = tmp[i].split("=");
                if (subtmp.length == 2) {
                    result.put(subtmp[0], subtmp[1]);
                }
            }
        }

        return result;
    }

    private void initFilterView() {
        // Starts the panel from any filter stored before the view existed.
        filterView = new ListFilterView(getActivity(), filterType);
        filterView.resetWithValues(parseQuery(filterString));

        android.widget.AbsListView.LayoutParams fparams = new android.widget.AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        filterView.setLayoutParams(fparams);

        // The header goes in before setAdapter, the order ListView requires on older Android
        // versions.
        listView.addHeaderView(filterView);
        listView.setAdapter(adapter);


        filterView.setFilterViewClickListener(new ListFilterView.FilterViewListener() {
            @Override
            public void onFilterChanged(int filterType,
                                        Map<String, String> filterIds) {
                // A new selection becomes a query string, which reloads the video list.
                if (adapter != null) {
                    adapter.applyFilter(buildQuery(filterIds));
                }
            }

            @Override
            public void onFilterLoaded(int nErrCode) {
                // When the filter options finish loading, an open pull-down refresh is ended.
                refreshListView.onHeaderRefreshComplete(true, 0);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Because the root view is cached, a recreated fragment view reuses the existing list,
        // adapter and panel and skips this setup.
        if (rootView == null) {
            rootView = (View) inflater.inflate(R.layout.fragment_filter_albums, container, false);
            if (rootView.findViewById(R.id.ll_base) != null) {
                // Pushes content below the status bar by padding the base layout by its height.
                rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
            }

            refreshListView = (PullToRefreshSimpleListView) rootView.findViewById(R.id.refresh_listview);
            refreshListView.setOnRefreshingListener(this);
            refreshListView.setPullToRefreshEnabled(true);
            refreshListView.setVisibility(View.VISIBLE);
            listView = refreshListView.getRefreshableView();
            filterLayout = (LinearLayout) rootView.findViewById(R.id.filter_layout);

            // Created before initFilterView, which sets this adapter on the list.
            adapter = new FilterVideoAdapter(this);
            initFilterView();

            adapter.setItemListener(new FilterVideoAdapter.OnVideoActionListener() {

                @Override
                public void onVideoClick(ColumnItem item) {
                    if (item != null && callback != null) {
                        callback.openPage(filterType, item);
                    }
                }

                @Override
                public void onPageLoaded(int nPage, boolean nIsHasNextPage, int nErrCode) {
                    refreshListView.onFooterRefreshComplete(nIsHasNextPage, nErrCode);
                    // Also ends the header refresh, since a pull-down reload reports back through
                    // this same callback.
                    refreshListView.onHeaderRefreshComplete(true, 0);
                }
            });


            ImageButton btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.goBack();
                    }
                }
            });

            TextView titile = (TextView) rootView.findViewById(R.id.textview_title);
            titile.setText("MV");


            // Applies a filter that arrived through applyFilter before the view was built.
            if (filterString != null) {
                adapter.applyFilter(filterString);
            }
        }

        return rootView;
    }

    @Override
    public void onHeaderRefresh() {
        // A pull-down reloads the list with a null filter; if the panel's loadStatus is not 0, the
        // panel is reset with its current selection too.
        adapter.applyFilter(null);
        if (filterView.loadStatus != 0) {
            filterView.resetWithValues(filterView.getgetFilterSelectIds());
        }
    }

    @Override
    public void onFooterRefresh() {
        // A pull-up loads the next page; onPageLoaded ends the footer refresh.
        adapter.loadNextPage();
    }

    public void applyFilter(String filterString) {
        // While the adapter or panel is still null, the string is only stored for onCreateView;
        // otherwise it reloads the list and updates the panel's selection to match.
        if (adapter == null || filterView == null) {
            this.filterString = filterString;
        } else {
            adapter.applyFilter(filterString);
            filterView.updateFilterSelection(parseQuery(filterString), true);
        }
    }
}
