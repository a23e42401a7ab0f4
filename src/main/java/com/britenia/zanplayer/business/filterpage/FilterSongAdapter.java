/*
 * Loads a filtered song list from the API in pages of 15 and shows each song as a list row.
 * loadPage starts an asynchronous GET, and its download callback hands the bytes to parseResponse,
 * which fills pendingItems. updateRunnable, posted to handler, then moves those items into items,
 * refreshes the list and reports the loaded page to the listener. applyFilter restarts from page 1
 * and loadNextPage fetches the following page; page holds the next page to request, so the page
 * just loaded is page-1. loadDone and pendingRequest track the request in flight so that a new
 * load cancels an unfinished one.
 */
package com.britenia.zanplayer.business.filterpage;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.SingleLineAdapter;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import app.config.UrlConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterSongAdapter extends SingleLineAdapter {
	/**
	 * Caches a row's child views in the row view's tag, so a recycled convertView skips the
	 * findViewById lookups.
	 */
	public static final class SongHolder {
		public TXImageView image;
		public TextView title;
		public TextView subtitle;
		public TextView threeLine;
		public Button mvButton;
		public int position;
	}

	/**
	 * Holds the parsed items of the latest response until updateRunnable takes them; parseResponse
	 * and updateRunnable both lock on this list.
	 */
	private ArrayList<ColumnItem> pendingItems = new ArrayList<ColumnItem>();
	/**
	 * Rows currently shown; only updateRunnable appends to it and only applyFilter clears it.
	 */
	private ArrayList<ColumnItem> items = new ArrayList<ColumnItem>();//获得数据

	private Handler handler = new Handler();
	/**
	 * Next page to request; loadNextPage and applyFilter pass its current value and then increment
	 * it.
	 */
	private int page = 1;

	FragmentFilterSong fragment = null;
	/**
	 * Extra query parameters appended after '&' to the request URL.
	 */
	public String filterString = "";
	private boolean hasMore = true;
	// 0: page loaded, -1: request failed
	private int loadStatus = 0;

	public interface OnSongActionListener {
		public void onSongClick(ColumnItem item);
		public void onPageLoaded(int page, boolean hasMore, int status);
	}
	public OnSongActionListener listener;

	public FilterSongAdapter(FragmentFilterSong fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
	}

	/**
	 * Posted after a completed request on the success path and on each failure path, so loadDone
	 * is reset and the listener hears of each attempt. It reports page-1 because page was already
	 * incremented when the load began.
	 */
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			loadDone = true;
			synchronized (pendingItems) {
				if (!pendingItems.isEmpty()) {
					items.addAll(pendingItems);
					pendingItems.clear();
				}
			}
			notifyDataSetChanged();
			if (listener != null) {
				listener.onPageLoaded(page-1, hasMore, loadStatus);
			}
		}
	};

	/**
	 * Reuses convertView and its holder when one is given, else inflates a new row; returns null
	 * when position is outside items or the item is null.
	 */
	private View createItemView(final int position, View convertView, ViewGroup parent) {
		SongHolder holder = null;
		View view = null;
		if(position >= 0 && position < items.size()) {
			final ColumnItem item = items.get(position);
			if (item == null) return null;

			if(convertView == null) {
				holder = new SongHolder();
				view = inflater.inflate(R.layout.view_show_template_song, null);
				holder.image = (TXImageView) view.findViewById(R.id.image);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
				holder.threeLine = (TextView) view.findViewById(R.id.threetitle);
				holder.mvButton = (Button) view.findViewById(R.id.button_mv);
				view.setTag(holder);
			}
			else {
				view = convertView;
				holder = (SongHolder) view.getTag();
			}

			holder.position = position;
			if(holder.image != null){
				holder.image.loadImageWithOptions(item.imageUrl, ImageView.ScaleType.CENTER_CROP,
						R.drawable.pic_bkd_default, true);
			}

			// The MV button is shown only for songs with a non-empty videoId; on click it
			// re-checks the id, hiding the button if it is empty and otherwise opening the song's
			// video page in VideoWebActivity.
			if(holder.mvButton != null)
			{
				holder.mvButton.setVisibility(TextUtils.isEmpty(item.videoId)?View.GONE:View.VISIBLE);
				final SongHolder clickHolder = holder;
				holder.mvButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if(item.videoId != null && !item.videoId.isEmpty()) {
							String url = String.format("https://" + UrlConfig.WWW_HOST + "/video/%s.html", item.videoId);
							VideoWebActivity.start(context, url, item.title, "");
						}
						else clickHolder.mvButton.setVisibility(View.GONE);
					}
				});
			}

			holder.title.setText(item.title);
			holder.subtitle.setText(item.albumTitle);
			holder.threeLine.setText(" - "+item.artistName);

			// The listener is replaced on each bind so a recycled row reports its current item,
			// not the one it first showed.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(listener != null) listener.onSongClick(item);
				}
			});
		}
		return view;
	}

	/**
	 * Expects a UTF-8 JSON object whose mItems array holds song objects; a missing key or bad JSON
	 * goes to the catch, which drops the partial page and ends paging. On success it resets
	 * loadStatus to 0, replacing the -1 the download callback set first.
	 */
	private void parseResponse(byte[] rawData) {
		try {
			byte[] xml = rawData;
			String result = new String(xml, "UTF-8");
			JSONObject resultJson = new JSONObject(result);

			JSONArray listjson = resultJson.getJSONArray("mItems");
			// A page shorter than the requested 15 means there are no more. Because page was
			// already incremented, page > 10 stops paging once page 10 has loaded (page is 11
			// then).
			if(listjson.length() < 15) hasMore = false;
			else hasMore = true;
			if(page > 10) hasMore = false;

			// Any items still pending from an earlier response are discarded before the new page
			// is added.
			synchronized (pendingItems) {
				pendingItems.clear();
				for (int i = 0; i < listjson.length(); i++) {
					JSONObject jobj = (JSONObject) listjson.get(i);
					ColumnItem song = new ColumnItem();
					song.songId = String.valueOf(jobj.getInt("mSongId"));
					song.title = StringUtils2.normalize(jobj.getString("mTitle"));
					song.artistName = StringUtils2.normalize(jobj.getString("mAuthor"));
					song.albumTitle = StringUtils2.normalize(jobj.getString("mAlbum"));
					song.imageUrl = StringUtils2.normalize(jobj.getString("mPicBig"));
					song.videoId = StringUtils2.normalize(jobj.getString("mSongVideoId"));
					song.songName = song.title;
					pendingItems.add(song);
				}
			}
			loadStatus = 0;
			handler.post(updateRunnable);
		} catch (Exception e) {
			e.printStackTrace();
			synchronized (pendingItems) {
				pendingItems.clear();
			}
			hasMore = false;
			handler.post(updateRunnable);
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createItemView(position, convertView, parent);
	}

	public void loadPage(int loadpage)
	 {
		// 判定取消之前的任务
		String url = "https://"+UrlConfig.API_HOST+"/song/filterlist?f=json&size=15&page="+loadpage+"&"+filterString;
		// If the previous request has not yet reached updateRunnable, it is cancelled before the
		// new one starts.
		if (!loadDone && pendingRequest != null) {
			pendingRequest.cancel();
		}
		loadDone = false;
		pendingRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList byteBufferList) {
				// Assumes failure up front; parseResponse overwrites both values only when the
				// body parses, so each early return reports status -1 with no more pages.
				loadStatus = -1;
				hasMore = false;
				if (byteBufferList == null) {
					handler.post(updateRunnable);
					return;
				}
				final byte[] rawData = byteBufferList.getAllByteArray();
				if (rawData == null || rawData.length == 0) {
					handler.post(updateRunnable);
				} else {
					try {
						parseResponse(rawData);
					} catch (Exception ex) {
						ex.printStackTrace();
						handler.post(updateRunnable);
					}
				}
			}
		});
	}

	@Override
	public ColumnItem getItem(int position) { // 获取该行对象
		// Indexes items directly, so callers pass a position below getCount().
		return items != null ? items.get(position) : null;
	}

	void loadNextPage() {
		loadPage(page++);
	}

	/**
	 * A null or empty filterStr keeps the previous filterString. The list is cleared and page 1
	 * requested, which leaves page at 2 for loadNextPage.
	 */
	void applyFilter(String filterStr){
		if((filterStr == null) || filterStr.isEmpty()) ;
		else filterString = filterStr;
		items.clear();
		page = 1;
		loadPage(page++);
	}

	public void setItemListener(OnSongActionListener listener) {
		this.listener = listener;
	}
	/**
	 * Handle of the latest request, kept so loadPage can cancel it.
	 */
	Future<ByteBufferList> pendingRequest = null;
	/**
	 * False from loadPage until updateRunnable runs; true means no request is waiting for its
	 * result.
	 */
	boolean loadDone = true;
}
