/*
 * Backs a search results screen for one fixed result type: it fetches pages of JSON from the
 * search API and shows them either as single rows (song, sheet, lyric, singer) or as grid rows of
 * cells (album, video). startSearch resets the state, bumps a sequence number and requests page 1,
 * and loadNextPage requests each later page. requestPage posts every response to the handler,
 * where stale sequences are dropped, parseResponse appends items and refreshRunnable notifies the
 * view and the listener. getView picks a row builder by type, while grid rows go through
 * SingleLineAdapter with initItemView and bindItemView per cell. The keyword given to setKeyword
 * drives highlighting separately from the query text.
 */
package com.britenia.zanplayer.business.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.ExpandableEllipsizeText;
import com.britenia.zanplayer.view.SingleLineAdapter;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;
import app.common.core.ui.DisplayConstants;
import app.config.UrlConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultAdapter extends SingleLineAdapter {

	private LayoutInflater inflater4;
	/**
	 * Holds items from every page loaded so far; startSearch clears it and a non-empty setItems
	 * list replaces it.
	 */
	private ArrayList<ColumnItem> items = new ArrayList<>();
	/**
	 * Query text sent to the server; separate from keyword, which only drives highlighting.
	 */
	private String searchWord = "";
	/**
	 * Next page number to request; callers use its value before the post-increment.
	 */
	private int pageNo = 1;
	private Handler handler = new Handler();
	/**
	 * Reported to the listener; stays true until a parsed response says otherwise.
	 */
	private boolean hasMore = true;
	/**
	 * -1 after a response that could not be read, 0 once parseResponse has read the page counts.
	 */
	private int loadState = 0;
	/**
	 * Generation counter: each startSearch bumps it and requestPage captures it, so responses from
	 * an earlier search are ignored.
	 */
	private int searchSeq = 0;
	private int searchType = SearchType.SONG; // 1=song 2=album 3=singer 4=sheet 5=video 6=lyric
	private String keyword;
	public ResultListener listener;

	/**
	 * searchType is assigned only here, so the grid layout set up below holds for the adapter's
	 * whole life.
	 */
	public SearchResultAdapter(Context context, int searchType) {
		super(context);
		inflater4 = LayoutInflater.from(context);
		this.searchType = searchType;
		if (isGridMode())
			configureRowLayout();
	}

	private void configureRowLayout() {
		if (!isGridMode())
			return;
		// Video rows use two cell slots; the other branches use three slots with a singer-specific
		// or a generic row layout.
		if (searchType == SearchType.VIDEO) {
			setLayoutId(R.layout.listitem_list_row_video);
			setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2});
		} else if (searchType == SearchType.SINGER) {
			setLayoutId(R.layout.listitem_list_row_singer);
			setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3});
		} else {
			setLayoutId(R.layout.listitem_list_row);
			setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3});
		}
		// Row width wraps its content while the height is fixed to the poster height.
		setLayoutMode(
				ViewGroup.LayoutParams.WRAP_CONTENT, DisplayConstants.POSTER_HEIGHT);
	}

	/**
	 * 正则转义特殊字符
	 * @param keyword 关键字
	 */
	private String escapeRegex(String keyword) {
		// Null or empty input is returned unchanged.
		if (!TextUtils.isEmpty(keyword)) {
			// Backslash comes first so the backslashes added for later characters are not escaped
			// again; for example "a.b" becomes "a\.b" rather than "a\\.b".
			String[] specialArr = new String[]{"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
			for (String str : specialArr) {
				if (keyword.contains(str))
					keyword = keyword.replace(str, "\\" + str);
			}
			return keyword;
		}
		return keyword;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Grid types are built by SingleLineAdapter; the rest are single rows chosen by type, with
		// song and sheet sharing getSongView.
		if (isGridMode())
			return super.getView(position, convertView, parent);
		View view;
		if (searchType == SearchType.SINGER)
			view = getSingerView(position, convertView, parent);
		else if (searchType == SearchType.LYRIC)
			view = getLyricView(position, convertView, parent);
		else view = getSongView(position, convertView, parent);
		return view;
	}

	private View getSongView(final int position, View convertView, ViewGroup parent) {
		RowViewHolder holder;
		// Out-of-range positions and null entries yield no view.
		if (position < 0 || position >= items.size())
			return null;
		final ColumnItem item = items.get(position);
		if (item == null)
			return null;
		if (convertView == null) {
			holder = new RowViewHolder();
			// The layout is chosen only when a new view is inflated, and recycled views keep
			// theirs; this holds because searchType never changes.
			if (searchType == SearchType.SHEET)
				convertView = inflater4.inflate(R.layout.listitem_search_sheet_list, null);
			else convertView = inflater4.inflate(R.layout.listitem_search_song_list, null);
			holder.titleView = convertView.findViewById(R.id.title);
			holder.subtitleView = convertView.findViewById(R.id.subtitle);
			holder.threeTitleView = convertView.findViewById(R.id.threetitle);
			holder.gapView = convertView.findViewById(R.id.gap2);

			convertView.setTag(holder);
		} else {
			holder = (RowViewHolder) convertView.getTag();
		}
		holder.position = position;
		if (searchType == SearchType.SONG) {
			// Clearing before append drops the text and spans left by a recycled view.
			holder.titleView.setText("");
			holder.titleView.append(highlightKeyword(item.songName, keyword));

			holder.gapView.setVisibility(View.VISIBLE);
			holder.subtitleView.setText(item.albumTitle);
			holder.threeTitleView.setText(item.artistName);
		} else if (searchType == SearchType.SHEET) {
			holder.titleView.setText("");
			holder.titleView.append(highlightKeyword(item.sheetName, keyword));
			// Sheets hide the gap view that song rows show.
			holder.gapView.setVisibility(View.GONE);

			String string = "Tags:" + item.sheetTags;
			holder.subtitleView.setText(string);
			holder.threeTitleView.setText(item.songbookName + item.artistName);
		}
		// The listener is rebound on every call, so a recycled row reports its current item and
		// not the one it first showed.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(item);
			}
		});
		return convertView;
	}

	private View getLyricView(final int position, View convertView, ViewGroup parent) {
		RowViewHolder holder;
		if (position < 0 || position >= items.size())
			return null;
		final ColumnItem item = items.get(position);
		if (item == null)
			return null;
		if (convertView == null) {
			holder = new RowViewHolder();
			convertView = inflater4.inflate(R.layout.listitem_search_lyric_list, null);
			holder.titleView = convertView.findViewById(R.id.title);
			holder.subtitleView = convertView.findViewById(R.id.subtitle);
			holder.threeTitleView = convertView.findViewById(R.id.threetitle);
			holder.gapView = convertView.findViewById(R.id.gap2);
			holder.lyricView = convertView.findViewById(R.id.lyric);
			convertView.setTag(holder);
		} else {
			holder = (RowViewHolder) convertView.getTag();
		}
		// Only the lyric excerpt is highlighted; the title here is plain text.
		holder.titleView.setText(item.songName);
		holder.gapView.setVisibility(View.VISIBLE);
		holder.subtitleView.setText(item.albumTitle);
		holder.threeTitleView.setText(item.artistName);
		holder.lyricView.setText("");
		holder.lyricView.append(highlightKeyword(item.lyricText, keyword));

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(item);
			}
		});
		return convertView;
	}

	private View getSingerView(final int position, View convertView, ViewGroup parent) {
		SingerViewHolder holder;
		if (position < 0 || position >= items.size())
			return null;
		final ColumnItem item = items.get(position);
		if (item == null)
			return null;
		if (convertView == null) {
			convertView = inflater4.inflate(R.layout.listitem_search_singer_list, null);
			holder = new SingerViewHolder();
			holder.avatarView = convertView.findViewById(R.id.avatar);
			holder.titleView = convertView.findViewById(R.id.title);
			holder.subtitleView = convertView.findViewById(R.id.subtitle);
			convertView.setTag(holder);
		} else {
			holder = (SingerViewHolder) convertView.getTag();
		}
		// The avatar uses a round placeholder while it loads.
		holder.avatarView.loadImageWithOptions(item.artistImage, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);
		holder.titleView.setText("");
		holder.titleView.append(highlightKeyword(item.artistName, keyword));
		// Song and album totals fill the formatted subtitle; both are 0 when the response lacked
		// them, because parseResponse reads them with optInt.
		holder.subtitleView.setText(
				context.getResources().getString(R.string.search_singer_info_format, item.songCount, item.albumTotal)
		);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(item);
			}
		});
		return convertView;
	}

	private boolean isGridMode() {
		// Only album and video results use the multi-column grid.
		return searchType == SearchType.ALBUM || searchType == SearchType.VIDEO;
	}

	@Override public int getCount() {
		// 返回列表项的总数,每列不止一个时，需要换算一下:)
		if (isGridMode()) {
			// For example, 7 items in 3 columns give 7/3 = 2 full rows, plus 1 for the remainder,
			// so 3 rows.
			int size = items != null ? items.size() : 0;
			int count = size / getColumnCount();
			if (size % getColumnCount() > 0) {
				count++;
			}
			return count;
		} else {
			return items != null ? items.size() : 0;
		}
	}

	@Override
	public long getItemId(int position) {
		// position表示第几行（或者表格）
		return position;
	}

	/**
	 * Shared by song, sheet and lyric rows; lyricView is looked up only for the lyric layout.
	 */
	public static final class RowViewHolder {
		public TextView titleView, subtitleView, threeTitleView, lyricView, gapView;
		public int position;
	}

	private SpannableString highlightKeyword(String originStr, String keyword) {
		SpannableString spannableString = new SpannableString(originStr);
		// Both strings are escaped so the substring test compares them in the same form; the
		// escaped keyword is then compiled and matched against the unescaped text, so a keyword
		// "a+" becomes "a\+" and colours only the literal "a+" in "a+b", once for every
		// occurrence.
		keyword = escapeRegex(keyword);
		String baseStr = escapeRegex(originStr);
		if (baseStr.contains(keyword)) {
			if (!TextUtils.isEmpty(keyword)) {
				try {
					Pattern p = Pattern.compile(keyword);
					Matcher m = p.matcher(spannableString);
					while (m.find()) {
						int start = m.start();
						int end = m.end();
						ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF0088ff"));
						spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				} catch (Exception e) {
				}
			}
		}
		return spannableString;
	}

	private static class SingerViewHolder {
		public TXImageView avatarView;
		public TextView titleView, subtitleView;
	}

	/**
	 * Holder for every grid cell, albums as well as videos; initItemView creates it and
	 * bindItemView reads it.
	 */
	private static class VideoViewHolder {
		public TXImageView coverView;
		public ExpandableEllipsizeText titleView;
		public TextView subtitleView, hitsView, durationView;
	}

	/**
	 * Form-encodes as UTF-8, so a space becomes '+'; if the encoding is reported unsupported, the
	 * raw query is used.
	 */
	private String encodeQuery(String query) {
		try {
			return URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return query;
		}
	}

	/**
	 * Each type maps to its own search endpoint with 14 results per page; an unrecognised type
	 * yields an empty string.
	 */
	private String getUrl(int searchType, int pageNo) {
		String url = "";
		if (searchType == SearchType.SONG) {
			url = "https://" + UrlConfig.API_HOST + "/search/song" +
					"?f=json" + "&page_no=" + pageNo + "&page_size=" + 14 +
					"&q=" + encodeQuery(searchWord);
		} else if (searchType == SearchType.LYRIC) {
			url = "https://" + UrlConfig.API_HOST + "/search/lyric" +
					"?f=json" + "&page_no=" + pageNo + "&page_size=" + 14 +
					"&q=" + encodeQuery(searchWord);
		} else if (searchType == SearchType.ALBUM) {
			url = "https://" + UrlConfig.API_HOST + "/search/album" +
					"?f=json" + "&page_no=" + pageNo + "&page_size=" + 14 +
					"&q=" + encodeQuery(searchWord);
		} else if (searchType == SearchType.SINGER) {
			url = "https://" + UrlConfig.API_HOST + "/search/singer" +
					"?f=json" + "&page_no=" + pageNo + "&page_size=" + 14 +
					"&q=" + encodeQuery(searchWord);
		} else if (searchType == SearchType.SHEET) {
			url =
					"https://" + UrlConfig.API_HOST + "/search/sheet?f=json" +
							"&page_no=" + pageNo + "&page_size=" + 14 +
							"&q=" + encodeQuery(searchWord);
		} else if (searchType == SearchType.VIDEO) {
			url = "https://" + UrlConfig.API_HOST + "/search/video" +
					"?f=json" + "&page_no=" + pageNo + "&page_size=" + 14 +
					"&q=" + encodeQuery(searchWord);
		}
		return url;
	}

	/**
	 * The response for this page is appended to items rather than replacing them.
	 */
	public void requestPage(final int pageNo) {
		final String url = getUrl(searchType, pageNo);
		final com.koushikdutta.async.http.AsyncHttpGet req = new com.koushikdutta.async.http.AsyncHttpGet(url);
		// Captured now and compared once the response is handled; a startSearch in between makes
		// this response stale.
		final int seq = searchSeq;
		AsyncHttpClient.getDefaultInstance().executeByteBufferList(req, new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse resp, ByteBufferList buffer) {
				// The state starts at -1 and only becomes 0 once parseResponse reads the page
				// counts. Empty, missing or unparsable responses are therefore reported as -1.
				// The callback may run off the main thread. The work is posted to the
				// handler, which was created on the constructing thread's looper.
				final byte[] aByte = buffer == null ? null : buffer.getAllByteArray();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A stale response is dropped without touching the list or notifying the
						// listener.
						if (seq != searchSeq)
							return;
						loadState = -1;
						if (aByte != null && aByte.length > 0)
							parseResponse(aByte);
						refreshRunnable.run();
					}
				});
			}
		});
	}

	@Override
	public ColumnItem getItem(int position) {
		// position表示第几行（或者表格）
		if (items != null)
			return items.get(position);
		return null;
	}

	/**
	 * A null or empty list is ignored, so this cannot clear the results; later pages are appended
	 * to the list passed in.
	 */
	public void setItems(ArrayList<ColumnItem> arrData) {
		if (arrData != null && !arrData.isEmpty()) {
			items = arrData;
			notifyDataSetChanged();
		}
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public void bindItemView(View view, final int row, final int col) {
		if (view == null || view.getTag() == null)
			return;

		// Cells are counted row by row: with 3 columns, row 2 col 1 maps to item 7.
		int index = row * getColumnCount() + col;
		// The tag comes from initItemView; views without a tag were already skipped above.
		VideoViewHolder holder = (VideoViewHolder) view.getTag();
		if (index < items.size()) {
			final ColumnItem item = getItem(index);
			if (item == null) return;
			view.setVisibility(View.VISIBLE);

			if (searchType == SearchType.ALBUM) {
				holder.coverView.loadImageWithOptions(
						item.coverUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
				holder.titleView.setText(item.albumTitle);
				holder.subtitleView.setText(item.artistName);
				holder.subtitleView.setVisibility(View.VISIBLE);
			} else if (searchType == SearchType.SINGER) {
				holder.coverView.loadImageWithOptions(
						item.artistImage, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);
				holder.titleView.setText(item.artistName);
				holder.subtitleView.setVisibility(View.GONE);
			} else if (searchType == SearchType.VIDEO) {
				holder.coverView.loadImageWithOptions(
						item.videoCover, ImageView.ScaleType.CENTER_CROP, R.drawable.bg_empty_video, true);
				holder.titleView.setText(item.videoTitle);
				holder.titleView.setMaxLines(2);
				holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
				holder.subtitleView.setText(item.artistName);
				holder.hitsView.setText(item.videoHits);
				holder.durationView.setText(item.videoDuration);
				holder.subtitleView.setMaxLines(1);
				holder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
				holder.subtitleView.setVisibility(View.VISIBLE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onItemClick(item);
				}
			});
		} else {
			// Cells past the last item in a partial final row are hidden.
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void initItemView(View view) {
		if (view == null) {
			return;
		}
		VideoViewHolder holder = new VideoViewHolder();
		holder.coverView = view.findViewById(R.id.item_icon);
		holder.titleView = view.findViewById(R.id.item_title);
		holder.subtitleView = view.findViewById(R.id.item_subtitle);
		holder.hitsView = view.findViewById(R.id.video_hits);
		holder.durationView = view.findViewById(R.id.duration);

		view.setTag(holder);
	}

	private void parseResponse(byte[] aByte) {
		try {
			String str = new String(aByte, "UTF-8");
			JSONObject jsonObject = new JSONObject(str);
			// A missing mItems or mRnNum jumps to the outer catch, leaving loadState at -1 and
			// hasMore unchanged.
			JSONArray list = jsonObject.getJSONArray("mItems");
			int rnNum = jsonObject.getInt("mRnNum");
			// hasMore is true when mRnNum is at least 14, the page size in the request: 14 gives
			// true, 13 gives false.
			hasMore = rnNum > 13;
			loadState = 0;
			for (int i = 0; i < list.length(); i++) {
				// Each entry is parsed on its own, so a malformed entry is skipped and the rest
				// are still added.
				try {
				JSONObject songInfo = (JSONObject) list.get(i);
				ColumnItem item = new ColumnItem();
				if (searchType == SearchType.SONG) {
					item.songId = String.valueOf(songInfo.getInt("mSongId"));
					item.songName = StringUtils2.normalize(songInfo.getString("mTitle"));
					item.artistName = StringUtils2.normalize(songInfo.getString("mAuthor"));
					item.albumTitle = StringUtils2.normalize(songInfo.getString("mAlbumTitle"));
				} else if (searchType == SearchType.ALBUM) {
					item.albumId = String.valueOf(songInfo.getInt("mAlbumId"));
					item.albumTitle = StringUtils2.normalize(songInfo.getString("mTitle"));
					item.artistId = String.valueOf(songInfo.getInt("mArtistId"));
					item.artistName = StringUtils2.normalize(songInfo.getString("mAuthor"));
					item.coverUrl = StringUtils2.normalize(songInfo.getString("mPicBig"));
				} else if (searchType == SearchType.SINGER) {
					item.artistId = String.valueOf(songInfo.getInt("mArtistId"));
					item.artistName = StringUtils2.normalize(songInfo.getString("mName"));
					item.artistImage = StringUtils2.normalize(songInfo.getString("mAvatarMiddle"));
					item.songCount = songInfo.optInt("mSongsTotal");
					item.albumTotal = songInfo.optInt("mAlbumsTotal");
				} else if (searchType == SearchType.SHEET) {
					item.sheetId = String.valueOf(songInfo.getInt("mTabId"));
					item.sheetName = StringUtils2.normalize(songInfo.getString("mTabName"));
					item.sheetTags = StringUtils2.normalize(songInfo.getString("mTags"));
					item.songbookName = StringUtils2.normalize(songInfo.getString("mSongbook"));
					item.artistName = StringUtils2.normalize(songInfo.getString("mArtistName"));
				} else if (searchType == SearchType.VIDEO) {
					// Video fields are stored as returned, without normalize.
					item.videoId = String.valueOf(songInfo.getInt("videoId"));
					item.videoHits = songInfo.getString("videoHits");
					item.videoDuration = songInfo.getString("duration");
					item.videoTitle = songInfo.getString("videoName");
					item.videoCover = songInfo.getString("videoCover");
					item.artistName = songInfo.getString("artistName");
					item.courseId = songInfo.optString("courseId");
				} else if (searchType == SearchType.LYRIC) {
					item.songId = String.valueOf(songInfo.getInt("mSongId"));
					item.songName = StringUtils2.normalize(songInfo.getString("mTitle"));
					item.artistName = StringUtils2.normalize(songInfo.getString("mAuthor"));
					item.albumTitle = StringUtils2.normalize(songInfo.getString("mAlbumTitle"));
					item.lyricText = StringUtils2.normalize(songInfo.getString("mText"));
				}
				items.add(item);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the handler after every current response, whether or not it parsed, so the listener
	 * always sees the final loadState.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
			if (listener != null)
				listener.onLoadStateChanged(hasMore, loadState);
		}
	};

	void loadNextPage() {
		// Requests the current page, then advances it: after startSearch has requested page 1, the
		// first call here requests page 2.
		requestPage(pageNo++);
	}

	void startSearch(final String strSearchString) {
		// An empty query bumps the sequence so any response still in flight is dropped, then
		// clears the list; no request is sent and the listener gets no callback.
		if (strSearchString == null || strSearchString.length() == 0) {
			searchWord = "";
			pageNo = 1;
			searchSeq++;
			items.clear();
			notifyDataSetChanged();
			return;
		}

		searchWord = strSearchString;
		items.clear();
		pageNo = 1;
		searchSeq++;
		// Requests page 1 and leaves pageNo at 2 for loadNextPage.
		requestPage(pageNo++);
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	public interface ResultListener {
		void onLoadStateChanged(boolean hasMoreData, int loadState);

		void onItemClick(ColumnItem item);
	}

	public static class SearchType {
		public final static int SONG = 1;
		public final static int ALBUM = 2;
		public final static int SINGER = 3;
		public final static int SHEET = 4;
		public final static int VIDEO = 5;
		public final static int LYRIC = 6;
	}
}
