/*
 * Runs the search page: a keyword box, six result-type tabs, a debounced song-suggestion list, a
 * stored search history and a pull-to-refresh result list. Typed text goes through the
 * TextWatcher, which either schedules a suggestion request or shows the history panel. A search
 * starts from the button, the keyboard's search action, a suggestion or a history chip, and is
 * handed to the current SearchResultAdapter. selectTab builds that adapter, so it must run (from
 * onResume) before any search reaches resultAdapter. Database work runs on the io scheduler, and
 * UI updates come back on the main thread.
 */
package com.britenia.zanplayer.business.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.zanplayer.api.model.search.SearchRecommendModel;
import com.britenia.zanplayer.api.model.search.SearchSongRecommendItemModel;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.component.room.ZanRoomDB;
import com.britenia.zanplayer.component.room.dao.SearchHistoryDao;
import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.zms.android.R;

import common.base.ui.util.KeyboardUtils;

import app.config.SongApi;
import app.config.UrlConfig;
import app.network.ssl.RetrofitFactory;
import app.display.AppBootstrap;
import com.britenia.zanplayer.utils.AppUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 搜索
 * 包含：上部搜索框、底部搜索历史、搜索提示，中间搜索结果
 * 搜索提示需要在关键字条件变化时，及时调用接口更新数据
 */
public class FragmentSearch extends BaseFragment implements PullToRefreshBase.OnRefreshingListener {


    /**
     * 搜索的类型
     */
    public static final int TYPE_SONG = 1;
    /**
     * Together with TYPE_SONG, these values choose the highlighted tab, the mode passed to
     * SearchResultAdapter and what a result click does; suggestions are only requested while
     * currentType is TYPE_SONG.
     */
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_SINGER = 3;
    public static final int TYPE_PLAYLIST = 4;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_LYRIC = 6;

    /**
     * Argument keys read in onCreateView: TYPE_KEY gives the starting tab and KEYWORD_KEY
     * pre-fills the input box.
     */
    public static final String TYPE_KEY = "type";
    public static final String KEYWORD_KEY = "str_key";
    /**
     * Its pull-down and pull-up gestures arrive in onHeaderRefresh and onFooterRefresh; listView
     * is the list view it wraps.
     */
    private PullToRefreshSimpleListView refreshLayout = null;
    private ListView listView;
    private SearchResultAdapter resultAdapter;
    private EditText keywordInput;
    private Button songTab;
    private Button albumTab;
    private Button singerTab;
    private Button playlistTab;
    private Button videoTab;
    private Button lyricTab;
    private ImageButton clearButton;
    private View emptyPanel;
    private ImageView emptyIcon;
    private TextView emptyText1;
    private TextView emptyText2;
    private View loadingBar;
    private LinearLayout rootLayout;

    /**
     * 推荐内容的面板和列表
     */
    // 推荐Panel
    private View recommendPanel;
    // 推荐提示
    private TextView recommendTip;
    // 推荐数据列表
    private RecyclerView recommendList;
    /**
     * Built around the same recommendItems instance, so loadRecommend refills that list in place
     * and then calls notifyDataSetChanged instead of handing over a new list.
     */
    private SongRecommendAdapter recommendAdapter;
    //推荐内容集合
    private List<SearchSongRecommendItemModel> recommendItems = new ArrayList<>();
    // 等待中或进行中的推荐请求
    private Disposable recommendDisposable;

    /**
     *  搜索历史的面板和列表
     */
    private View historyPanel;
    private View clearHistoryButton;
    private RecyclerView historyList;
    // 记录历史集合
    private List<SearchHistoryModel> historyItems = new ArrayList<>();
    /**
     * Shares the historyItems instance; loadHistory and the long-click handler change the list and
     * then notify this adapter.
     */
    private SearchHistoryAdapter historyAdapter;
    /**
     * Holds the suggestion timers and requests and the history query, so onDestroy can cancel them
     * all at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set from the arguments and from every selectTab call; the text watcher and loadRecommend
     * check it so suggestions only appear for song searches.
     */
    int currentType = TYPE_SONG; // 当前搜索的类型

    private String initialKeyword;//第一次加载的搜索值
    /**
     * Turned off while a suggestion or history entry writes its text into the box, so that
     * setText's synchronous afterTextChanged does not start a new suggestion request for text that
     * is already being searched.
     */
    private boolean recommendEnabled = true;
    /**
     * Debounce window in milliseconds between the last keystroke and the suggestion request.
     */
    private final int SEARCH_DELAY_MS = 300;
    // 当前结果列表对应的类型
    int currentTabType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Wires every view and listener but does not create resultAdapter; onResume's selectTab does
     * that. Buttons that use resultAdapter therefore depend on onResume having run first.
     */
    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_search, container, false);
        // 修复布局
        rootLayout = view.findViewById(R.id.ll_base);
        if (rootLayout != null){
            rootLayout.setPadding(0,AppUtils.getStatusBarHeight(getActivity()),0,0);
            // Height is the status bar plus 50 dp, and the same status bar height is used as top
            // padding. For example, a 72 px status bar at density 3.0 gives 72 + 150 = 222 px,
            // with the content sitting in the bottom 150 px.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getStatusBarHeight(getActivity())+ (int)(AppBootstrap.density * 50.0F));
            rootLayout.setLayoutParams(param);
        }

        //获取路由传的值
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing type gives 0, which matches no tab constant; selectTab(0) then clears
            // every tab highlight and leaves currentTabType unchanged.
            currentType = bundle.getInt(TYPE_KEY, 0);
            initialKeyword = bundle.getString(KEYWORD_KEY);
        }
        loadingBar = view.findViewById(R.id.search_loading_bar);
        emptyPanel = view.findViewById(R.id.listview_emptypanel);
        emptyIcon = view.findViewById(R.id.imageview_emptypanel_icon);
        emptyText1 = view.findViewById(R.id.textview_emptypanel_text1);
        emptyText2 = view.findViewById(R.id.textview_emptypanel_text2);
        emptyIcon.setImageResource(R.drawable.empty_music_list);
        emptyText1.setText("请输入歌曲、专辑、歌手、歌谱或视频名称进行搜索");
        emptyText2.setVisibility(View.GONE);

        //可下拉刷新的listView
        refreshLayout = view.findViewById(R.id.refresh_listview);
        // This fragment is the refresh listener, so the gestures end up in onHeaderRefresh and
        // onFooterRefresh below.
        refreshLayout.setOnRefreshingListener(this);
        refreshLayout.setPullToRefreshEnabled(true);
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setHeaderMode(1);
        //返回按钮
        ImageButton btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before goBack while the input still has focus, because
                // hideKeyboard does nothing without focus.
                hideKeyboard();
                if (activityCallback != null){
                    activityCallback.goBack();
                }
            }
        });
        // 搜索按钮
        Button searchBtn = view.findViewById(R.id.btnSearch);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the raw text, while the keyboard's search action trims it first, so " abc "
                // is searched differently by the two paths.
                String key = keywordInput.getText().toString();
                search(key);
            }
        });

        // 搜索输入框
        keywordInput = view.findViewById(R.id.search_key_word);
        //输入框 回车 事件
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
                //按下回车键后执行逻辑
                if (arg1 == EditorInfo.IME_ACTION_SEARCH) {
                    String key = keywordInput.getText().toString().trim();
                    search(key);
                    hideKeyboard();
                }
                // Returning false lets the system go on with its default handling of the action
                // after the search.
                return false;
            }
        });

        //当前的搜索值
        if (initialKeyword != null && initialKeyword.length() > 0) {
            // Set before the TextWatcher is attached, so the pre-filled keyword does not trigger a
            // suggestion request or hide the history panel through the watcher.
            keywordInput.setText(initialKeyword);
        }
        //输入框的监听事假
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 输入框内搜索提示内容，只有搜歌曲时才进行
                if (currentType == TYPE_SONG && recommendEnabled && s.length() > 0){
                    // 使用定时器对请求进行防抖，只发送最后一次输入的请求
                    cancelRecommend();
                    // Debounce: each change disposes the pending timer and starts a new one. For
                    // example, typing "a" then "ab" within 300 ms cancels the timer for "a", and
                    // only "ab" is requested 300 ms after the last keystroke.
                    final String keyword = s.toString();
                    // The tip updates at once with the current text, even though the list below it
                    // refreshes only when the timer fires.
                    recommendTip.setText(getString(R.string.search_recommend_tip_format, keyword));
                    recommendDisposable = Observable.timer(SEARCH_DELAY_MS, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long aLong) {
                                    loadRecommend(keyword);
                                }
                            });
                    // Stored in disposables as well as recommendDisposable, so cancelRecommend can
                    // remove it later and onDestroy disposes it if it is still pending.
                    disposables.add(recommendDisposable);
                }else {
                    // Reached for empty text, for any non-song type, or while recommendEnabled is
                    // false; each case drops a pending request and closes the suggestion panel.
                    cancelRecommend();
                    hideRecommendPanel();
                }
                // 显示搜索历史内容
                if (s.length() <= 0 && historyItems.size()!=0){
                    // History shows only when the box is empty and at least one entry has loaded;
                    // any text hides it.
                    showHistoryPanel();
                }else {
                    hideHistoryPanel();
                }
            }
        });
        // 搜索结果集
        listView = refreshLayout.getRefreshableView();

        // 搜索分类项的点击事件
        // 歌曲
        songTab = view.findViewById(R.id.song_search_result);
        // Each tab button only calls selectTab with its constant; the adapter swap and the
        // re-search happen there.
        songTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TYPE_SONG);
            }
        });
        // 专辑
        albumTab = view.findViewById(R.id.album_search_result);
        albumTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TYPE_ALBUM);
            }
        });
        // 歌手
        singerTab = view.findViewById(R.id.singer_search_result);
        singerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TYPE_SINGER);
            }
        });
        // 歌单
        playlistTab = view.findViewById(R.id.sheet_search_result);
        playlistTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TYPE_PLAYLIST);
            }
        });
        // 视频
        videoTab = view.findViewById(R.id.video_search_result);
        videoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TYPE_VIDEO);
            }
        });
        // 歌谱
        lyricTab = view.findViewById(R.id.lyric_search_result);
        lyricTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(TYPE_LYRIC);
            }
        });

        // 清除输入框内容
        clearButton = view.findViewById(R.id.imageButtonClearText);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text runs the watcher, which cancels suggestions and reopens the
                // history panel if it has entries, before the adapter gets an empty keyword.
                keywordInput.setText("");
                resultAdapter.startSearch("");
            }
        });

        // 弹框键盘
        Observable.timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // Delayed 500 ms so the keyboard opens after the new view has been laid
                        // out and can take input.
                        KeyboardUtils.showKeyboard(keywordInput);
                    }
                });

        // ----------------------------------------------- 处理建议搜索的歌曲
        // 处理建议搜索的歌曲
        recommendPanel = view.findViewById(R.id.search_recommend_panel);
        recommendTip = view.findViewById(R.id.search_recommend_tip);
        recommendList = view.findViewById(R.id.search_recommend_list);
        // 设置适配器
        recommendAdapter = new SongRecommendAdapter(recommendItems);
        // The list starts empty; it is filled only by loadRecommend.
        recommendList.setAdapter(recommendAdapter);
        // 使用线性布局控制器
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recommendList.setLayoutManager(layoutManager);
        // 设置点击事件
        recommendAdapter.setOnItemClickListener(new SongRecommendAdapter.OnRecommendClickListener() {
            @Override
            public void onItemClick(int position, SearchSongRecommendItemModel model) {
                // The flag is cleared around setText so the watcher skips a new suggestion
                // request, and set back right after, because afterTextChanged runs inside setText.
                recommendEnabled = false;
                keywordInput.setText(model.getTitle());
                keywordInput.setSelection(keywordInput.getText().length());
                // 执行搜索
                search(model.getTitle());
                recommendEnabled = true;
            }
        });

        // ----------------------------------------------- 处理搜索历史
        // 处理搜索历史
        historyPanel = view.findViewById(R.id.search_history_panel);
        clearHistoryButton = view.findViewById(R.id.btn_clear_history);
        historyList = view.findViewById(R.id.search_history_list);
        // 设置适配器
        historyAdapter = new SearchHistoryAdapter(historyItems);
        historyList.setAdapter(historyAdapter);
        // 横向线性布局显示
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Horizontal, so history entries scroll sideways as a single row.
        historyList.setLayoutManager(historyLayoutManager);
        // 清空历史记录
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current historyItems to saveHistoryList, which deletes those rows
                // from the database.
                saveHistoryList();
            }
        });
        // 历史记录的点击事件
        historyAdapter.setItemClickListener(new SearchHistoryAdapter.HistoryItemClickListener() {
            @Override
            public void onItemClick(int position, SearchHistoryModel model) {
                recommendEnabled = false;
                keywordInput.setText(model.getSearchKeywords());
                keywordInput.setSelection(keywordInput.getText().length());
                // 执行搜索
                search(model.getSearchKeywords());
                recommendEnabled = true;
            }

            @Override
            public void onItemLongClick(int position, SearchHistoryModel model) {
                // The in-memory list and the adapter update at once; the database row is deleted
                // afterwards on the io thread.
                historyItems.remove(position);
                historyAdapter.notifyItemRemoved(position);
                deleteHistoryItem(model);
            }
        });

        // 加载历史数据
        loadHistory();
        // Decides the starting history state: hidden when a keyword came in through the arguments,
        // shown otherwise. loadHistory hides the panel again if the database turns out to be
        // empty.
        if (initialKeyword != null && initialKeyword.length() > 0){
            // 如果初始携带了关键词，隐藏历史
            hideHistoryPanel();
        }else {
            // 如果初始未携带关键词，显示历史
            showHistoryPanel();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels the pending suggestion timer or request and the history query; the one-shot
        // database writes are not part of this container.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * 从数据库中删除历史记录集合中的全部数据
     */
    private void saveHistoryList(){
        // Runs on the io scheduler and hands every entry in historyItems to deleteList; with an
        // empty list the database is not touched.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                if (historyItems.size() > 0){
                    ZanRoomDB.getInstance(getContext()).searchHistoryDao().deleteList(historyItems);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * 删除单条历史记录
     */
    private void deleteHistoryItem(final SearchHistoryModel model){
        // Deletes this single row off the main thread; the caller has already removed it from the
        // list and the adapter.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                ZanRoomDB.getInstance(getContext()).searchHistoryDao().delete(model);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * 点击执行搜索
     */
    private void search(String keywords) {
        // 关键词执行搜索
        resultAdapter.startSearch(keywords);
        // Starts the adapter's search, then hides the keyboard, suggestions and history, and shows
        // loadingBar. loadingBar stays visible until the adapter calls onLoadStateChanged. Every
        // search, including an empty one from the button, goes to saveKeyword.
        resultAdapter.setKeyword(keywords);
        // 隐藏键盘
        hideKeyboard();
        // 隐藏推荐面板
        cancelRecommend();
        hideRecommendPanel();
        // 隐藏历史面板
        hideHistoryPanel();
        // 显示加载中
        loadingBar.setVisibility(View.VISIBLE);
        // 保存历史记录
        saveKeyword(keywords);
    }

    private void hideHistoryPanel() {
        // Only changes visibility when the panel is currently shown, so calling it several times
        // is harmless.
        if (historyPanel.getVisibility() == View.VISIBLE){
            historyPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 加载历史数据
     */
    @SuppressLint("CheckResult")
    private void loadHistory(){
        // Queries on the io thread and replaces historyItems on the main thread. The subscription
        // is kept in disposables so it is cancelled in onDestroy.
        disposables.add(ZanRoomDB.getInstance(getContext()).searchHistoryDao()
                .queryAll()
                .subscribeOn(Schedulers.io()) // 子线程执行查询
                .observeOn(AndroidSchedulers.mainThread()) // 主线程执行更新
                .subscribe(new Consumer<List<SearchHistoryModel>>() {
                    @Override
                    public void accept(List<SearchHistoryModel> historyModels) throws Exception {
                        // A non-empty result replaces the whole list rather than appending, so
                        // repeated emissions never duplicate entries.
                        if (historyModels != null && historyModels.size() > 0){
                            historyItems.clear();
                            historyItems.addAll(historyModels);
                            historyAdapter.notifyDataSetChanged();
                        } else {
                            // A null or empty result clears the list and hides the panel,
                            // overriding the showHistoryPanel call made in onCreateView.
                            historyItems.clear();
                            historyAdapter.notifyDataSetChanged();
                            hideHistoryPanel();
                        }
                    }
                }));
    }

    private void cancelRecommend(){
        // CompositeDisposable.remove also disposes what it removes, so this stops a pending timer
        // or an in-flight request. Clearing the field makes a second call a no-op.
        if (recommendDisposable != null){
            disposables.remove(recommendDisposable);
            recommendDisposable = null;
        }
    }

    private void loadRecommend(final String keyword){
        // Cancelling first makes sure only the newest keyword's request can fill the list, so a
        // slower earlier response cannot overwrite it.
        cancelRecommend();
        // Asks for the first page of 20 suggestions for the keyword; the new subscription becomes
        // recommendDisposable so the next keystroke can cancel it.
        disposables.add(recommendDisposable = RetrofitFactory.create(SongApi.class)
                .searchRecommend(1,20, keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SearchRecommendModel<SearchSongRecommendItemModel>>() {
                    @Override
                    public void accept(SearchRecommendModel<SearchSongRecommendItemModel> result) throws Exception {
                        // 接口返回结果时，确保仍处于歌曲搜索类型
                        if (currentType == TYPE_SONG && result != null && result.getMItems() != null){
                            // The type is checked again because the user may have switched tabs
                            // while the request was in flight; a result for a non-song type only
                            // closes the panel.
                            recommendItems.clear();
                            recommendItems.addAll(result.getMItems());
                            recommendAdapter.setKeyword(keyword);
                            recommendAdapter.notifyDataSetChanged();
                            recommendList.scrollToPosition(0);
                            showRecommendPanel();
                        }else {
                            // A null result or null item list closes the panel and leaves the old
                            // items in the adapter.
                            hideRecommendPanel();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network or parsing errors are swallowed here; the panel simply closes.
                        hideRecommendPanel();
                    }
                }));
    }

    /**
     * 隐藏建议搜索的曲目Pane
     */
    private void hideRecommendPanel(){
        // Same visibility guard as hideHistoryPanel, so repeated calls are harmless.
        if (recommendPanel.getVisibility() == View.VISIBLE){
            recommendPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 保存关键字
     */
    private void saveKeyword(final String keyword) {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                // Runs on the io scheduler. Rows that findByKeywords returns for this keyword are
                // deleted before a new row is inserted, so repeating a search replaces the old row
                // instead of adding a copy.
                SearchHistoryDao dao  = ZanRoomDB.getInstance(getContext()).searchHistoryDao();
                if (dao != null){
                    // 1. 查询关键字是否已经存在，存在则删除
                    List<SearchHistoryModel> models = dao.findByKeywords(keyword);
                    if (models != null && models.size() > 0){
                        dao.deleteList(models);
                    }
                    // 2. 重新插入最新关键字数据
                    dao.insert(new SearchHistoryModel(keyword));
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    private void selectTab(int index) {
        // Clears all six highlights and then sets only the one that matches. An index outside 1 to
        // 6 leaves every tab unhighlighted and currentTabType at its previous value.
        currentType = index;
        songTab.setSelected(false);
        albumTab.setSelected(false);
        singerTab.setSelected(false);
        playlistTab.setSelected(false);
        videoTab.setSelected(false);
        lyricTab.setSelected(false);

        if (index == TYPE_SONG) {
            songTab.setSelected(true);
            currentTabType = TYPE_SONG;
        } else if (index == TYPE_ALBUM) {
            albumTab.setSelected(true);
            currentTabType = TYPE_ALBUM;
        } else if (index == TYPE_SINGER) {
            singerTab.setSelected(true);
            currentTabType = TYPE_SINGER;
        } else if (index == TYPE_PLAYLIST) {
            playlistTab.setSelected(true);
            currentTabType = TYPE_PLAYLIST;
        } else if (index == TYPE_VIDEO) {
            videoTab.setSelected(true);
            currentTabType = TYPE_VIDEO;
        } else if (index == TYPE_LYRIC) {
            lyricTab.setSelected(true);
            currentTabType = TYPE_LYRIC;
        }
        // 切换连接列表
        listView.setAdapter(null);
        // 切换结果适配器
        resultAdapter = new SearchResultAdapter(getActivity(), currentTabType);
        // The empty panel appears whenever the new adapter has no rows, including before any
        // search has run.
        listView.setAdapter(resultAdapter);
        listView.setEmptyView(emptyPanel);
        resultAdapter.setListener(new SearchResultAdapter.ResultListener() {
            @Override
            public void onItemClick(ColumnItem node) {
                // Every branch below needs activityCallback or a node, so clicks are ignored
                // before the fragment is attached to a callback.
                if (node == null || activityCallback == null) return;
                if (currentTabType == TYPE_SONG || currentTabType == TYPE_LYRIC) {
                    // 播放歌曲
                    PlayerManager2 pm = PlayerManager2.getInstance(getActivity().getApplicationContext());
                    // Song and lyric results both queue the song with its artist and cover in the
                    // shared PlayerManager2 and then start it by id.
                    pm.addTaskWithArtist(node.songId, node.songName, node.albumId, null, node.coverUrl, node.artistName);
                    pm.playById(node.songId);
                } else if (currentTabType == TYPE_ALBUM) {
                    activityCallback.openPage(MainActivity.TYPE_ALBUM, node);
                } else if (currentTabType == TYPE_SINGER) {
                    activityCallback.openPage(MainActivity.TYPE_SINGER, node);
                } else if (currentTabType == TYPE_PLAYLIST) {
                    activityCallback.openPage(MainActivity.TYPE_SHEET, node);
                }else if (currentTabType == TYPE_VIDEO) {
                    String playUrl = "";
                    if (!TextUtils.isEmpty(node.courseId) && !"0".equals(node.courseId)) {
                        // A course id other than empty or "0" selects the course player. For
                        // example, course 12 and video 34 give /course/player/12.html?v=34;
                        // otherwise the URL is /video/34.html.
                        playUrl = String.format("https://" + UrlConfig.WWW_HOST + "/course/player/%s.html?v=%s", node.courseId, node.videoId);
                    } else {
                        playUrl = "https://" + UrlConfig.WWW_HOST + "/video/" + node.videoId + ".html";
                    }
                    VideoWebActivity.start(getActivity(), playUrl, node.videoTitle, node.videoCover);
                }
            }

            @Override
            public void onLoadStateChanged(boolean hasNext, int errorCode) {
                // The adapter's load callback ends the footer refresh and hides the loading bar
                // that search showed.
                refreshLayout.onFooterRefreshComplete(hasNext, errorCode);
                loadingBar.setVisibility(View.GONE);
                // With no rows, the empty panel's text is changed to quote the keyword currently
                // in the box.
                if (resultAdapter.getCount() == 0){
                    String keyword = keywordInput.getText().toString();
                    emptyText1.setText("很抱歉，没有找到与‘" + keyword + "’相关的结果");
                }
            }
        });

        String key = keywordInput.getText().toString();
        // Re-runs the box's current text on the new adapter, so switching tabs (or resuming)
        // searches the same keyword in the new type; an empty box starts no search.
        if (key != null && key.length() > 0) {
            resultAdapter.startSearch(key);
            resultAdapter.setKeyword(key);
        }
    }

    /**
     * 显示历史记录的Panel
     */
    private void showHistoryPanel(){
        // Shows the panel only if it is not already visible.
        if (historyPanel.getVisibility() != View.VISIBLE){
            historyPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示歌曲建议的Panel
     */
    private void showRecommendPanel(){
        // Called only after a successful song suggestion response.
        if (recommendPanel.getVisibility() != View.VISIBLE){
            recommendPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the tab and its adapter each time the fragment resumes, which also repeats the
        // current search.
        selectTab(currentType);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Does nothing when the input has no focus.
        if (keywordInput.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onHeaderRefresh() {
        // Pull-down hands null to the adapter's startSearch.
        resultAdapter.startSearch(null);
    }

    @Override
    public void onFooterRefresh() {
        // Pull-up asks the adapter for the next page; the footer is completed in
        // onLoadStateChanged.
        resultAdapter.loadNextPage();
    }
}
