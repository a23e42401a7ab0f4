/*
 * Shows a pull-to-refresh list of albums under a filter header and turns the user's filter choices
 * into query strings for FilterAlbumAdapter. onCreateView builds the views once, keeps them in
 * rootView, and wires up the adapter, the ListFilterView header and the back button. Album taps
 * and back presses go out through the MainPageCallback. Filters move between the parts as
 * "key=value&key=value" strings: buildFilterString makes them from the header's selection, and
 * parseFilterString turns them back into a map. A filter given to setFilterString before the view
 * exists is stored in pendingFilter and used when onCreateView runs.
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

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.zms.android.R;

import com.britenia.zanplayer.utils.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FragmentFilterAlbums extends Fragment implements PullToRefreshBase.OnRefreshingListener {

	// init argument
	private MainPageCallback callback = null;

	// init controls
	private LinearLayout 		filterLayout;
	private PullToRefreshSimpleListView refreshListView = null;
	private ListFilterView 		filterView;
	private FilterAlbumAdapter	adapter;
	private ListView listView;

	// work object
	private Handler handler = new Handler();

	/**
	 * With the no-argument form, callback stays null, so album taps and the back button do
	 * nothing.
	 */
	public FragmentFilterAlbums() {
		super();
	}
	public FragmentFilterAlbums(MainPageCallback callback) {
		super();
		this.callback = callback;
	}

	/**
	 * Appends each entry as key=value plus "&" in the map's key iteration order, then trims the
	 * last "&". For example, {a=1, b=2} becomes "a=1&b=2&" and then "a=1&b=2". Values are inserted
	 * unescaped, and the result is "" when StringUtils2 reports the map empty.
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
	 * Reverses buildFilterString, and any piece that does not split into exactly two parts is
	 * dropped. For example, "a=1&b=&c=2=3" gives only {a=1}. Null or "" gives an empty map, never
	 * null, and a later duplicate key overwrites an earlier one.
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
		// Because the views are built only once, a repeated call returns the same hierarchy and
		// the filter header is not added to the list a second time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_filter_albums, container, false);
			if (rootView.findViewById(R.id.ll_base) != null) {
				// Pads the top by the status bar height so the content starts below it.
				rootView.findViewById(R.id.ll_base).setPadding( 0, AppUtils.getStatusBarHeight(getActivity() ), 0 , 0 );
			}

			refreshListView = rootView.findViewById(R.id.refresh_listview);
			refreshListView.setOnRefreshingListener(this);
			refreshListView.setPullToRefreshEnabled(true); // true表示开启下拉刷新功能
			refreshListView.setVisibility(View.VISIBLE);
			// listView has to be set here, before initFilterView adds the header and the adapter
			// to it.
			listView = refreshListView.getRefreshableView();

			filterLayout = rootView.findViewById(R.id.filter_layout);
			// The adapter has to exist before initFilterView passes it to setAdapter.
			adapter = new FilterAlbumAdapter(this);
			initFilterView();
			adapter.setAlbumClickListener(new FilterAlbumAdapter.AlbumClickListener() {
				@Override
				public void onAlbumClick(ColumnItem clickAlbum) {
					if (clickAlbum != null && callback != null) {
						callback.openPage(filterType, clickAlbum);
					}
				}

				@Override
				public void onPageLoaded(int currentPage, boolean isHasNextPage, int resultCode) {
					// A finished page load ends both the footer and the header refresh indicators.
					refreshListView.onFooterRefreshComplete(isHasNextPage, resultCode);
					refreshListView.onHeaderRefreshComplete(true, 0);
				}
			});

			ImageButton btn_back = (ImageButton) rootView.findViewById(R.id.btn_back);
			btn_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.goBack();
					}
				}
			});

			TextView textview_title = (TextView) rootView.findViewById(R.id.textview_title);
			textview_title.setText("专辑库");

			// Loads a filter stored by setFilterString before the views existed; initFilterView
			// has already put the same string into the header's selection.
			if (pendingFilter != null) {
				adapter.applyFilter(pendingFilter);
			}
		}
		return rootView;
	}

	@Override
	public void onHeaderRefresh() {
		// A pull-down reloads the list with a null filter. When loadStatus is non-zero, the header
		// also re-applies its current selection through resetWithValues.
		adapter.applyFilter(null);
		if (filterView.loadStatus != 0) {
			Map<String, String> m4filter = filterView.getgetFilterSelectIds();
			filterView.resetWithValues(m4filter);
		}
	}
	@Override
	public void onFooterRefresh() {
		// A footer refresh asks the adapter for the next page.
		adapter.loadNextPage();
	}

	private String pendingFilter = null;
	private int filterType = 1; //专辑
	private void initFilterView() {
		// The same filterType goes to ListFilterView and to callback.openPage.
		filterView = new ListFilterView(getActivity(), filterType);
		Map<String, String> m4filter = parseFilterString(pendingFilter);
		filterView.resetWithValues(m4filter);

		AbsListView.LayoutParams params =
				new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		filterView.setLayoutParams(params);
		// The header is added before setAdapter, which is the order older ListView versions
		// require.
		listView.addHeaderView(filterView);
		listView.setAdapter(adapter);

		filterView.setFilterViewClickListener(new ListFilterView.FilterViewListener() {
			@Override
			public void onFilterLoaded(int resultCode) {
				// Finishing the filter load also stops the header refresh indicator, whatever
				// resultCode is.
				refreshListView.onHeaderRefreshComplete(true, 0);
			}

			@Override
			public void onFilterChanged(int idFilterType, Map<String, String> m4filter) {
				if (adapter != null) {
					// Each selection change rebuilds the whole query string from the map and
					// reloads the adapter with it.
					final String strFilterString = buildFilterString(m4filter);
					adapter.applyFilter(strFilterString);
				}
			}
		});
	}

	/**
	 * If the views exist, the filter is applied at once and the header selection is updated to
	 * match. Otherwise it is only stored, for onCreateView to use.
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
