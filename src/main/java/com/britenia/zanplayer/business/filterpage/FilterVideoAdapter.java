/*
 * Loads a filtered video list from the API in pages of 14 and lays the videos out as a grid,
 * several per list row, through SingleLineAdapter. loadPage's download callback passes the bytes
 * to parseResponse, which fills pendingItems. updateRunnable, posted to handler, appends those
 * items to items, refreshes the list and reports page-1 to the listener. getCount counts rows
 * rather than videos, and bindItemView maps each row and slot back to an index in items.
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

public class FilterVideoAdapter extends SingleLineAdapter {
	public interface OnVideoActionListener {
		public void onVideoClick(ColumnItem item);
		public void onPageLoaded(int page, boolean hasMore, int status);
	}
	/**
	 * Stored in each grid cell's tag by initItemView and read back by bindItemView.
	 */
	private static class VideoHolder {
		TXImageView image;
		TextView hits;
		TextView duration;
		TextView subtitle;

		ExpandableEllipsizeText title;
	}

	/**
	 * Parsed items of the latest response; parseResponse fills it and updateRunnable drains it,
	 * both under a lock on this list.
	 */
	private ArrayList<ColumnItem> pendingItems = new ArrayList<ColumnItem>();
	/**
	 * Videos currently shown; only updateRunnable appends to it and only applyFilter clears it.
	 */
	private ArrayList<ColumnItem> items = new ArrayList<ColumnItem>();//获得数据

	private Handler handler = new Handler();
	/**
	 * Next page to request; it is incremented after each request is started.
	 */
	private int page = 1;

	FragmentFilterVideos fragment = null;
	public String filterString = "";
	private boolean hasMore = true;
	// 0: page loaded, -1: request failed
	private int loadStatus = 0;

	public OnVideoActionListener listener;

	public FilterVideoAdapter(FragmentFilterVideos fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
		setupLayout();
	}

	/**
	 * Posted once a request completes, on success and on each failure path, so loadDone is reset
	 * and the listener hears of each attempt; page-1 is the page that was just requested.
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
	 * Expects a UTF-8 JSON object whose mItems array holds video objects; any missing key or bad
	 * JSON drops the partial page and ends paging, while success resets loadStatus to 0.
	 */
	private void parseResponse(byte[] rawData) {
		try {
			byte[] xml = rawData;
			String result = new String(xml, "UTF-8");
			JSONObject resultJson = new JSONObject(result);

			JSONArray listjson = resultJson.getJSONArray("mItems");
			// Fewer items than the requested 14 marks the last page; unlike the song list, there
			// is no cap on the page number.
			if(listjson.length() < 14) hasMore = false;
			else hasMore = true;

			synchronized (pendingItems) {
				pendingItems.clear();
				for (int i = 0; i < listjson.length(); i++) {
					JSONObject jobj = (JSONObject) listjson.get(i);
					ColumnItem video = new ColumnItem();
					video.videoId = String.valueOf(jobj.getInt("mVideoId"));
					video.videoHits = StringUtils2.normalize(jobj.getString("mVideoHits"));
					video.videoDuration = StringUtils2.normalize(jobj.getString("mDuration"));
					video.videoTitle = StringUtils2.normalize(jobj.getString("mTitle"));
					video.author = StringUtils2.normalize(jobj.getString("mAuthor"));
					video.videoCover = StringUtils2.normalize(jobj.getString("mPicBig"));
					video.displayName = video.videoTitle;
					pendingItems.add(video);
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

	private boolean isGridLayout() {
		return true;
	}

	/**
	 * Each row uses listitem_list_row_video with two item slots, itemLayout1 and itemLayout2; the
	 * second setLayoutMode argument is 5 scaled by AppBootstrap.density, e.g. 15 when density is
	 * 3.0.
	 */
	private void setupLayout() {
		setLayoutId(R.layout.listitem_list_row_video);
		setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2});
		setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
				(int)(AppBootstrap.density * 5.0F));
	}

	@Override
	public void bindItemView(View itemView, int rowPos, int itemPos) {
		// Skips views that initItemView has not tagged with a VideoHolder.
		if (itemView == null || itemView.getTag() == null) return;
		// Converts the row and slot to an index in items; with 2 columns, row 3 slot 1 gives 3*2+1
		// = 7.
		int pos = rowPos*getColumnCount()+itemPos;
		VideoHolder holder = (VideoHolder) itemView.getTag();

		// Slots past the last item, such as the empty slot of a partly filled final row, are
		// hidden.
		if (pos < items.size()) {
			itemView.setVisibility(View.VISIBLE);
			final ColumnItem item = getItem(pos);
			if (item != null) {

				holder.image.loadImageWithOptions(item.videoCover, ImageView.ScaleType.CENTER_CROP,
						R.drawable.bg_empty_video, true);

				holder.title.setText(item.videoTitle);
				holder.hits.setText(item.videoHits);
				holder.duration.setText(item.videoDuration);
				holder.subtitle.setText(item.author);
				holder.subtitle.setVisibility(View.VISIBLE);
			}
			// The listener is replaced on each bind so a recycled cell reports the item it now
			// shows.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null) listener.onVideoClick(item);
				}
			});
		} else {
			itemView.setVisibility(View.GONE);
		}
	}

	@Override
	public void initItemView(View itemView) {
		if (itemView != null) {

			VideoHolder holder = new VideoHolder();

			holder.image = (TXImageView) itemView.findViewById(R.id.item_icon);
			holder.hits = (TextView) itemView.findViewById(R.id.video_hits);
			holder.duration = (TextView) itemView.findViewById(R.id.duration);

			holder.title = (ExpandableEllipsizeText) itemView.findViewById(R.id.item_title);
			holder.subtitle = (TextView) itemView.findViewById(R.id.item_subtitle);

			itemView.setTag(holder);
		}
	}

	@Override
	public int getCount() {
		if (isGridLayout()) {
			int count = items != null ? items.size() : 0;
			count = count / getColumnCount();

			if ((items.size() % getColumnCount()) > 0) {
				count++;
			}
			return count;
		}
		return items != null ? items.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	/**
	 * Builds the request from a fixed size of 14, the given page number and filterString.
	 */
	public void loadPage(int loadpage)
	{
		// 判定取消之前的任务
		String url = "https://"+UrlConfig.API_HOST+"/video/filterlist?f=json&size=14&page="+loadpage+"&"+filterString;
		// An unfinished earlier request is cancelled before the new one starts.
		if (!loadDone && pendingRequest != null) {
			pendingRequest.cancel();
		}
		loadDone = false;
		pendingRequest = AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url), new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList byteBufferList) {
				// Assumes failure first; only a successful parse in parseResponse sets loadStatus
				// back to 0 and recomputes hasMore.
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
		return items != null ? items.get(position) : null;
	}

	void loadNextPage() {
		loadPage(page++);
	}

	/**
	 * A null or empty filterStr keeps the previous filter; the grid is cleared and page 1
	 * requested, leaving page at 2.
	 */
	void applyFilter(String filterStr){
		if((filterStr == null) || filterStr.isEmpty()) ;
		else filterString = filterStr;
		items.clear();
		page = 1;
		loadPage(page++);
	}

	public void setItemListener(OnVideoActionListener listener) {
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
