/*
 * A home-page column widget. setupColumn inflates a header with title, more, change, play and add
 * buttons, stores the column id and display type, chooses which buttons show, and calls
 * loadColumnData. loadColumnData maps the column id to a request URL, filter params and title,
 * then hands the URL to one reused FavoriteColumnLoader. The loader's callback copies the results
 * into showNodes and lazily adds a ShowsModuleView to the container frame, while the page-module
 * id skips the request and adds a PageModuleView instead. The play and add buttons turn the shows
 * view's current items into PlayerTask lists for PlayerManager2.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.FavoriteColumnLoader;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.ToastUtils;
import com.zms.android.R;

import app.config.UrlConfig;
import app.display.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ColumnModuleLoader, so callers drive it through loadModule, loadModuleWithUrl and
 * release; one of the first two must run before release or loadColumnData can work.
 */
public class ColumnTemplateView extends FrameLayout implements ColumnModuleLoader{
	public static final String TAG = "ColumnTemplateView";
	/**
	 * Column ids, received as the id argument of loadModule and kept in columnType. Each one
	 * selects the request URL, title, grid numbers and header buttons below, and an id with no
	 * case in those switches, such as TYPE_NONE, passes through them untouched.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_RECOMMEND_ALBUM = 1;// 推荐专辑
	public static final int TYPE_HOT_ALBUM = 2;// 热门专辑
	public static final int TYPE_NEW_ALBUM = 3;// 最新专辑
	public static final int TYPE_ENGLISH_ALBUM = 4;// 英语专辑
	public static final int TYPE_SORTED_ALBUM = 5;
	public static final int TYPE_RECOMMEND_SONG = 6;// 推荐歌曲
	public static final int TYPE_HOT_SONG = 7;// 热门歌曲
	public static final int TYPE_NEW_SONG = 8;// 最新歌曲
	public static final int TYPE_SONG_CHART = 9;// 歌曲推荐榜
	public static final int TYPE_RECOMMEND_ARTIST = 10;// 推荐歌手
	public static final int TYPE_HOT_ARTIST = 11;// 热门歌手
	public static final int TYPE_NEW_ARTIST = 12;// 新晋歌手
	public static final int TYPE_UNUSED_13 = 13;
	public static final int TYPE_NEW_SCORE = 14;// 最新歌谱
	public static final int TYPE_RECOMMEND_VIDEO = 15;// 推荐视频
	public static final int TYPE_NEW_VIDEO = 16;// 最新视频
	public static final int TYPE_HOT_VIDEO = 17;// 热门视频
	public static final int TYPE_MV_SCENE = 18;// MV&现场
	public static final int TYPE_PAGE_MODULE = 19;// 复合模板，列表模板
	public static final int TYPE_DAILY_PLAYLIST = 20;// 每日歌单
	public static final int TYPE_NEW_PLAYLIST = 21;// 最新歌单
	public static final int TYPE_SELECTED_PLAYLIST = 22;// 精选歌单
	/**
	 * Display-type values, received as the type argument of loadModule and kept in showType; they
	 * are passed unchanged to buildGrid, loadColumns and openFilter.
	 */
	public static final int SHOW_LIST_NONE = 0;
	public static final int SHOW_LIST_ONE = 1;
	public static final int SHOW_LIST_TWO = 2;
	public static final int SHOW_LIST_THREE = 3;
	public static final int SHOW_LIST_FOUR = 4;
	public static final int SHOW_LIST_FIVE = 5;
	public static final int SHOW_LIST_SIX = 6;
	public static final int SHOW_LIST_SEVEN = 7;
	private TextView titleView;
	private RelativeLayout titleLayout;
	private Button moreButton;
	private Button playButton;
	private Button addButton;
	private Button changeButton;
	MainPageCallback listener;
	private FavoriteColumnLoader dataLoader;
	/**
	 * Latest list delivered by the loader. The change button re-feeds it to the shows view, and
	 * release reloads only while it is empty.
	 */
	private ArrayList<ColumnItem> showNodes = new ArrayList<ColumnItem>();
	/**
	 * Set only in setupColumn and only when the supplied context is a MainActivity; the inflater,
	 * loader, child views and toasts all read this field rather than the View's own context.
	 */
	private Context context = null;
	private ShowsModuleView showsView = null;
	private PageModuleView pageView = null;
	@SuppressWarnings("unused")
	private Handler handler = new Handler();
	/**
	 * Column id from setupColumn; this default applies only until setupColumn runs.
	 */
	private int columnType = TYPE_RECOMMEND_ALBUM;
	/**
	 * Filter query string for the current column, set by loadColumnData for filter-list ids and
	 * handed to openFilter when more is tapped; the recommend and daily ids leave it unchanged.
	 */
	private String params = null;
	/**
	 * Set only by loadModuleWithUrl and passed to PageModuleView.init; stays null when only
	 * loadModule is used.
	 */
	private String url = null;
	/**
	 * Forwarded as the second argument of setShows when loaded data arrives; set through
	 * setChangeDate, whereas the change button always passes true.
	 */
	private boolean isChange = false;
	private int showType = SHOW_LIST_NONE;

	/**
	 * None of the constructors inflate the layout, so the header views stay null until setupColumn
	 * runs.
	 */
	public ColumnTemplateView(Context context) {
		super(context);
	}

	public ColumnTemplateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColumnTemplateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * Reloads only when the network is available and nothing has been loaded yet, e.g. after an
	 * earlier request returned an empty list; a populated column is left as is.
	 */
	@Override
	public void release(){
		if(!NetworkUtils.isNetworkAvailable(context))return;
		if (showNodes == null || showNodes.isEmpty()) {
			loadColumnData();
		}
	}

	
	/**
	 * Same as loadModuleWithUrl but leaves url untouched, so a page-module column gets whatever
	 * url was last set, or null.
	 */
	@Override
	public void loadModule(Context context,MainPageCallback callback,final int id, final int type) {
		setupColumn(context,callback,id,type);
	}

	
	@Override
	public void loadModuleWithUrl(Context context,MainPageCallback callback,final int id,final int type,final String url) {
		// url must be stored before setupColumn, because setupColumn ends in loadColumnData, which
		// may build the page module from it at once.
		this.url = url;
		setupColumn(context,callback,id,type);
	}

	/**
	 * Builds the page view at most once; later calls return true without adding another child, and
	 * every call returns true.
	 */
	public boolean addPageModule() {
		if (pageView != null){
			return true;
		}
		pageView = new PageModuleView(this.context);
		pageView.init(context,listener,url);
		// The container comes from the layout inflated in setupColumn, so this must run after it.
		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.framelayout_container);
		mainLayout.addView(pageView);
		return true;
	}

	/**
	 * Creates and attaches the shows view only on the first call. The switch passes showType plus
	 * a pair of numbers fixed per column group to buildGrid: TYPE_NEW_PLAYLIST gets 4 and 3, and
	 * every song list gets 10 and 1. Ids with no case, such as TYPE_PAGE_MODULE or TYPE_NONE,
	 * still get a shows view attached, but without buildGrid.
	 */
	public boolean addShowsModule() {
		if (showsView != null){
			return true;
		}
		showsView = new ShowsModuleView(context);
		switch (columnType) {
		case TYPE_RECOMMEND_ALBUM:
		case TYPE_SORTED_ALBUM:
		case TYPE_HOT_ALBUM:
		case TYPE_NEW_ALBUM:
		case TYPE_ENGLISH_ALBUM:
		case TYPE_RECOMMEND_ARTIST:
		case TYPE_HOT_ARTIST:
		case TYPE_NEW_ARTIST:
		case TYPE_SELECTED_PLAYLIST:
			showsView.buildGrid(context,listener,showType,2,3);
			break;
		case TYPE_RECOMMEND_SONG:
		case TYPE_HOT_SONG:
		case TYPE_NEW_SONG:
		case TYPE_SONG_CHART:
		case TYPE_NEW_SCORE:
			showsView.buildGrid(context,listener,showType,10,1);
			break;
		case TYPE_NEW_PLAYLIST:
			showsView.buildGrid(context,listener,showType,4,3);
			break;
		case TYPE_DAILY_PLAYLIST:
			showsView.buildGrid(context,listener,showType,1,3);
			break;
		case TYPE_RECOMMEND_VIDEO:
		case TYPE_HOT_VIDEO:
		case TYPE_MV_SCENE:
			showsView.buildGrid(context,listener,showType,2,2);
			break;
		case TYPE_NEW_VIDEO:
			showsView.buildGrid(context,listener,showType,4,2);
			break;
		}
		
		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.framelayout_container);
		mainLayout.addView(showsView);
		return true;
	}

	/**
	 * Argument order matters: id becomes columnType and type becomes showType. Each call inflates
	 * view_column_template into this frame, replaces the button listeners and then triggers a
	 * load.
	 */
	public void setupColumn(Context context,MainPageCallback callback,final int id, final int type) {
		showType = type;
		columnType = id;
		listener = callback;
		if (context instanceof MainActivity) {
			this.context = (MainActivity) context;
		}
		// Inflating with this as root attaches the template directly, so the later findViewById
		// calls on this locate the header buttons.
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.view_column_template, this);
		titleLayout = (RelativeLayout) view.findViewById(R.id.framelayout_title);
		titleView = (TextView) view.findViewById(R.id.textview_title);
		moreButton = (Button) findViewById(R.id.textview_more);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (listener!=null) {
					// params is read at click time, so it reflects the last loadColumnData; type
					// is the display type captured when the listener was set.
					listener.openFilter(type, params);
				}
			}
		});
		
		// 播放按钮
		playButton = (Button) findViewById(R.id.checkbox_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Songs come from the shows view's own list, not from showNodes, so the button
				// does nothing until data has arrived and the view exists.
				if (showsView == null)return;
				List<ColumnItem> nodes = showsView.getListShowNodes();
				if (nodes!=null && !nodes.isEmpty()) {
					ArrayList<PlayerTask> taskList = new ArrayList<PlayerTask>();
					// Each item maps field by field to a PlayerTask, and order is kept, so the
					// first item is the one played.
					for (ColumnItem column : nodes) {
						PlayerTask task = new PlayerTask();
						task.mSongId = column.songId;
						task.mSongName = column.songName;
						task.mSingerName = column.artistName;
						task.mAlbumId = column.albumId;
						task.mAlbumUrl = column.imageUrl;
						taskList.add(task);
					}
					if (!taskList.isEmpty()) {
						PlayerManager2 mp = PlayerManager2.getInstance(ColumnTemplateView.this.context.getApplicationContext());
						// The whole playlist is replaced and playback starts at the first task's
						// song id; items A, B, C give a playlist A, B, C starting at A.
						mp.replacePlaylist(taskList);
						mp.playById(taskList.get(0).mSongId);
					}
				}
			}
		});
		
		// 添加到播放列表按钮
		addButton = (Button) findViewById(R.id.checkbox_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Same conversion as the play button; this one also calls replacePlaylist but
				// starts no playback and shows a toast instead.
				if (showsView == null)return;
				List<ColumnItem> nodes = showsView.getListShowNodes();
				if (nodes!=null && !nodes.isEmpty()) {
					ArrayList<PlayerTask> taskList = new ArrayList<PlayerTask>();
					for (ColumnItem column : nodes) {
						PlayerTask task = new PlayerTask();
						task.mSongId = column.songId;
						task.mSongName = column.songName;
						task.mSingerName = column.artistName;
						task.mAlbumId = column.albumId;
						task.mAlbumUrl = column.imageUrl;
						taskList.add(task);
					}
					if (!taskList.isEmpty()) {
						PlayerManager2 mp = PlayerManager2.getInstance(ColumnTemplateView.this.context.getApplicationContext());
						mp.replacePlaylist(taskList);
						ToastUtils.showToast(ColumnTemplateView.this.context, "歌曲已添加到播放列表");
					}
				}
			}
		});
		
		// 刷新按钮
		changeButton = (Button) findViewById(R.id.btn_change);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Re-sends the stored list with true as the change flag, regardless of isChange.
				if (showsView!=null) {
					showsView.setShows(showNodes, true);
				}
			}
		});

		// Only the four song-list ids show play and add. The page-module id hides the whole header
		// instead, and ids without a case keep the layout's own visibility.
		switch (columnType) {
		case TYPE_RECOMMEND_ALBUM:
		case TYPE_RECOMMEND_VIDEO:
		case TYPE_HOT_ALBUM:
		case TYPE_NEW_ALBUM:
		case TYPE_ENGLISH_ALBUM:
		case TYPE_SORTED_ALBUM:
		case TYPE_RECOMMEND_ARTIST:
		case TYPE_HOT_ARTIST:
		case TYPE_NEW_ARTIST:
		case TYPE_MV_SCENE:
		case TYPE_NEW_SCORE:
		case TYPE_NEW_VIDEO:
		case TYPE_HOT_VIDEO:
		case TYPE_DAILY_PLAYLIST:
		case TYPE_NEW_PLAYLIST:
		case TYPE_SELECTED_PLAYLIST:
			playButton.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			break;
		case TYPE_RECOMMEND_SONG:
		case TYPE_HOT_SONG:
		case TYPE_NEW_SONG:
		case TYPE_SONG_CHART:
			playButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.VISIBLE);
			break;
		case TYPE_PAGE_MODULE:
			titleLayout.setVisibility(View.GONE);
			break;
		}
		// Five ids, the four recommend ids plus daily playlist, swap more for change; every other
		// id, page module included, shows more and hides change.
		if (columnType==TYPE_RECOMMEND_ALBUM || columnType==TYPE_RECOMMEND_SONG || columnType==TYPE_RECOMMEND_ARTIST || columnType==TYPE_DAILY_PLAYLIST || columnType==TYPE_RECOMMEND_VIDEO) {
			changeButton.setVisibility(View.VISIBLE);
			moreButton.setVisibility(View.GONE);
		}else{
			changeButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.VISIBLE);
		}
		loadColumnData();
	}
	
	/**
	 * These persist between calls: an id with no case in loadColumnData's switch reuses the
	 * previous URL and title, which start empty.
	 */
	String requestUrl = "";
	String title = "";
	/**
	 * Page-module columns return after adding the page view, so no request, title or loader is
	 * involved. Other ids build requestUrl from UrlConfig.API_HOST. Filter-list ids also set
	 * params and append it as the query tail: TYPE_HOT_SONG gives the song filterlist path with
	 * size=10 and page=1 followed by sort=1&genre=0&initial=0&type=0&tempo=0&lang=0.
	 */
	public void loadColumnData() {
		if (columnType == TYPE_PAGE_MODULE) {
			addPageModule();
			return;
		}
		switch (columnType) {
		case TYPE_DAILY_PLAYLIST:
			requestUrl = "https://"+UrlConfig.API_HOST+"/plaza/recbox";
			title = "每日歌单";
			break;
		case TYPE_MV_SCENE:
			params = "sort=0&type=1703";
			requestUrl = "https://"+UrlConfig.API_HOST+"/video/filterlist?f=json&size=10&page=1&" + params;
			title = "MV&现场";
			break;
		case TYPE_NEW_ALBUM:
			params = "type=0&lang=0&genre=0&initial=0&sort=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/album/filterlist?f=json&size=6&page=1&" + params;
			title = "最新专辑";
			break;
		case TYPE_ENGLISH_ALBUM:
			params = "type=0&lang=307&genre=0&initial=0&sort=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/album/filterlist?f=json&size=6&page=1&" + params;
			title = "英语专辑";
			break;
		case TYPE_SORTED_ALBUM:
			params = "type=0&lang=0&genre=0&initial=0&sort=5";
			requestUrl = "https://"+UrlConfig.API_HOST+"/album/filterlist?f=json&size=6&page=1&" + params;
			title = "推荐专辑";
			break;
		case TYPE_NEW_PLAYLIST:
			params = "sort=0&genre=0&occase=0&lang=0&genre=0&mood=0&scene=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/box/boxlist?size=12&page=1&" + params;
			title = "最新歌单";
			break;
		case TYPE_SELECTED_PLAYLIST:
			params = "sort=0&genre=0&occase=0&lang=0&genre=0&mood=0&scene=0&isshow=1";
			requestUrl = "https://"+UrlConfig.API_HOST+"/box/boxlist?size=12&page=1&" + params;
			title = "精选歌单";
			break;
		case TYPE_HOT_SONG:
			params = "sort=1&genre=0&initial=0&type=0&tempo=0&lang=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/song/filterlist?f=json&size=10&page=1&" + params;
			title = "热门歌曲";
			break;
		case TYPE_HOT_ALBUM:
			params = "type=0&lang=0&genre=0&initial=0&sort=1";
			requestUrl = "https://"+UrlConfig.API_HOST+"/album/filterlist?f=json&size=6&page=1&" + params;
			title = "热门专辑";
			break;
		case TYPE_HOT_ARTIST:
			params = "sort=2&area=0&gender=0&initial=0&type=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/artist/filterlist?f=json&size=6&page=1&" + params;
			title = "热门歌手";
			break;
		case TYPE_NEW_ARTIST:
			params = "sort=1&area=0&gender=0&initial=0&type=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/artist/filterlist?f=json&size=6&page=1&" + params;
			title = "新晋歌手";
			break;
		case TYPE_NEW_SONG:
			params = "sort=0&genre=0&initial=0&type=0&tempo=0&lang=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/song/filterlist?f=json&size=10&page=1&" + params;
			title = "最新歌曲";
			break;
		case TYPE_RECOMMEND_ALBUM:
			requestUrl = "https://"+UrlConfig.API_HOST+"/plaza/RecommendAlbum?limit=24";
			title = "推荐专辑";
			break;
		case TYPE_NEW_SCORE:
			params = "sort=0&instru=0&initial=0&type=0&tune=0&signal=0&format=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/tab/filterlist?f=json&size=10&page=1&" + params;
			title = "最新歌谱";
			break;
		case TYPE_NEW_VIDEO:
			params = "sort=0&type=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/video/filterlist?f=json&size=10&page=1&" + params;
			title = "最新视频";
			break;
		case TYPE_HOT_VIDEO:
			params = "sort=1&type=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/video/filterlist?f=json&size=10&page=1&" + params;
			title = "热门视频";
			break;
		case TYPE_SONG_CHART:
			params = "sort=6&genre=0&initial=0&type=0&tempo=0&lang=0";
			requestUrl = "https://"+UrlConfig.API_HOST+"/song/filterlist?f=json&size=10&page=1&" + params;
			title = "歌曲推荐榜";
			break;
		case TYPE_RECOMMEND_ARTIST:
			requestUrl = "https://"+UrlConfig.API_HOST+"/artist/listrec?f=json&order=1&offset=0&limit=70";
			title = "推荐歌手";
			break;
		case TYPE_RECOMMEND_SONG:
			requestUrl = "https://"+UrlConfig.API_HOST+"/billboard/list?f=json&type=1&offset=0&size=30";
			title = "推荐歌曲";
			break;
		case TYPE_RECOMMEND_VIDEO:
			requestUrl = "https://"+UrlConfig.API_HOST+"/plaza/RecommendVideo?limit=20";
			title = "推荐视频";
			break;
		}

		// titleView exists only after setupColumn, so this method must not run earlier.
		titleView.setText(title);

		// The loader and its listener are created once and reused; every later call only issues a
		// new loadColumns request.
		if (dataLoader == null) {
			dataLoader = new FavoriteColumnLoader(context);
			dataLoader.setListener(new FavoriteColumnLoader.FavoriteColumnListener() {
				@Override
				public void onColumnsLoaded(ArrayList<ColumnItem>showNodes) {
					// The listener's parameter shadows the field, hence the qualified name; the
					// field is cleared and refilled so it mirrors the latest response.
					ColumnTemplateView.this.showNodes.clear();
					ColumnTemplateView.this.showNodes.addAll(showNodes);
					// The shows view is created only once a non-empty list arrives, so an empty
					// result leaves the column without content and lets release retry.
					if (showNodes!=null&&!showNodes.isEmpty()) {
						addShowsModule();
						if (showsView!=null) {
							showsView.setShows(showNodes, isChange);
						}
					}
				}
			});
		}
		// showType goes along with the URL, and the results come back through onColumnsLoaded.
		dataLoader.loadColumns(showType, requestUrl);
	}

	/**
	 * Takes effect on the next loaded response, not on data already shown.
	 */
	public void setChangeDate(boolean bIsChange) {
		isChange = bIsChange;
	}

}
