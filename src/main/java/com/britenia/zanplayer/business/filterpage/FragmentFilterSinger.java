/*
 * Shows a pull-to-refresh list backed by SingerFilterAdapter, headed by a ListFilterView whose
 * choices narrow the list. As a BaseFragment, it sends item taps and back presses through the
 * inherited activityCallback. onCreateView builds and wires the views once and caches them in
 * rootView. Filter choices are carried as "key=value&key=value" strings made by buildFilterString
 * and split by parseFilterString. A string from setFilterString that arrives before the view is
 * built waits in pendingFilter.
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

import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.zms.android.R;

import com.britenia.zanplayer.utils.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FragmentFilterSinger extends BaseFragment implements PullToRefreshBase.OnRefreshingListener {

	// init controls
	private LinearLayout 		filterLayout;
	private PullToRefreshSimpleListView refreshListView = null;
	private ListFilterView 		filterView;
	private SingerFilterAdapter adapter;
	private ListView listView;

	// work object
	private Handler handler = new Handler();

	/**
	 * Writes each entry as key=value with a trailing "&", in key iteration order, and removes the
	 * last "&". For example, {p=2, q=9} gives "p=2&q=9". There is no escaping, and an empty map
	 * per StringUtils2 gives "".
	 */
	private String buildFilterString(final Map<String,String> filterMap) {
		String strReturn = "";
		if (!StringUtils2.isEmpty(filterMap)) {
			Iterator<String> iKey = filterMap.keySet().iterator();
			while (iKey != null && iKey.hasNext()) {
				String skey = iKey.next();
				String sval = filterMap.get(skey);
				strReturn += skey + "=" + sval + "&";
			}
		}
		if (!TextUtils.isEmpty(strReturn)) {
			if (strReturn.endsWith("&")) {
				strReturn = strReturn.substring(0, strReturn.length()-1);
			}
		}
		return strReturn;
	}

	/**
	 * Reverses buildFilterString, skipping any piece that does not split into exactly two parts on
	 * "=". For example, "p=2&q&r=1=1" gives {p=2}. The result is never null, even for null input.
	 */
	public static Map<String,String> parseFilterString(String sfilter) {
		Map<String, String> filterMap = new HashMap<>(0);
		if (sfilter != null && !sfilter.isEmpty()) {
			String[] filterItems = sfilter.split("&");
			for (int k = 0; k < filterItems.length; ++k) {
				String filterItem = filterItems[k];
				String[] filterKV = filterItem.split("=");
				if (filterKV.length == 2) {
					filterMap.put(filterKV[0], filterKV[1]);
				}
			}
		}
		return filterMap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private View rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
											 Bundle savedInstanceState) {
		// Since the views are built once, a later call returns rootView without adding the header
		// to the list again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_filter_singer, container, false);
			if (rootView.findViewById(R.id.ll_base) != null) {
				// Status-bar-height top padding places the content below the bar.
				rootView.findViewById(R.id.ll_base).setPadding( 0, AppUtils.getStatusBarHeight(getActivity() ), 0 , 0 );
			}

			refreshListView = rootView.findViewById(R.id.refresh_listview);
			refreshListView.setOnRefreshingListener(this);
			refreshListView.setPullToRefreshEnabled(true); // true表示开启下拉刷新功能
			refreshListView.setVisibility(View.VISIBLE);
			// listView is needed by initFilterView, so it is obtained first.
			listView = refreshListView.getRefreshableView();

			filterLayout = rootView.findViewById(R.id.filter_layout);
			// initFilterView passes the adapter to setAdapter, so the adapter is created before
			// it.
			adapter = new SingerFilterAdapter(this);
			initFilterView();
			adapter.setItemListener(new SingerFilterAdapter.ItemListener() {
				@Override
				public void onItemClick(ColumnItem clickItem) {
					// activityCallback comes from BaseFragment; if it is null, taps do nothing.
					if (clickItem != null && activityCallback != null) {
						activityCallback.openPage(filterType, clickItem);
					}
				}

				@Override
				public void onPageLoaded(int currentPage, boolean isHasNextPage, int resultCode) {
					// A loaded page completes both the footer and the header refresh.
					refreshListView.onFooterRefreshComplete(isHasNextPage, resultCode);
					refreshListView.onHeaderRefreshComplete(true, 0);
				}
			});

			ImageButton btn_back = (ImageButton) rootView.findViewById(R.id.btn_back);
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activityCallback != null) {
						activityCallback.goBack();
					}
				}
			});

			TextView textview_title = (TextView) rootView.findViewById(R.id.textview_title);
			textview_title.setText("歌手库");

			// Loads a filter that was stored before the view existed; initFilterView already set
			// the header to it.
			if (pendingFilter != null) {
				adapter.applyFilter(pendingFilter);
			}
		}
		return rootView;
	}

	@Override
	public void onHeaderRefresh() {
		// Pulling down reloads with a null filter, and when loadStatus is non-zero the header's
		// current selection is passed back into resetWithValues.
		adapter.applyFilter(null);
		if (filterView.loadStatus != 0) {
			Map<String, String> m4filter = filterView.getgetFilterSelectIds();
			filterView.resetWithValues(m4filter);
		}
	}
	@Override
	public void onFooterRefresh() {
		// Loads the next page when a footer refresh starts.
		adapter.loadNextPage();
	}

	private String pendingFilter = null;
	private int filterType = 3; //歌手库
	private void initFilterView() {
		// filterType is shared with activityCallback.openPage for tapped items.
		filterView = new ListFilterView(getActivity(), filterType);
		Map<String, String> m4filter = parseFilterString(pendingFilter);
		filterView.resetWithValues(m4filter);

		AbsListView.LayoutParams params =
				new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		filterView.setLayoutParams(params);
		// addHeaderView runs before setAdapter, the order older ListView versions need.
		listView.addHeaderView(filterView);
		listView.setAdapter(adapter);

		filterView.setFilterViewClickListener(new ListFilterView.FilterViewListener() {
			@Override
			public void onFilterLoaded(int resultCode) {
				// Once the filter options load, the header refresh indicator is stopped for any
				// resultCode.
				refreshListView.onHeaderRefreshComplete(true, 0);
			}

			@Override
			public void onFilterChanged(int idFilterType, Map<String, String> m4filter) {
				if (adapter != null) {
					// Each selection change reloads the list with a query built from the full
					// selection.
					final String strFilterString = buildFilterString(m4filter);
					adapter.applyFilter(strFilterString);
				}
			}
		});
	}

	/**
	 * Takes effect at once only after onCreateView has built adapter and filterView; earlier calls
	 * just save the string in pendingFilter.
	 */
	public void setFilterString(String strFilterString) {
		if (adapter != null && filterView != null) {
			adapter.applyFilter(strFilterString);
			Map<String, String> m4filter = parseFilterString(strFilterString);
			filterView.updateFilterSelection(m4filter, true);
		} else {
			pendingFilter = strFilterString;
		}
	}
}
