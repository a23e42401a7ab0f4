/*
 * Builds the "mine" tab: a profile header with account name, avatar and three counts, shortcut
 * rows, and a ListView of at most ten of the user's boxes. LoginHelper.hasBduss decides between
 * showing logged-out placeholders and loading the profile through UserProfileLoader plus the box
 * list over HTTP. A LoginListener switches the screen when a login or logout message arrives. The
 * HTTP callback stores the parsed BoxListModel in a field and sends a message, and the view is
 * then updated in the Handler's handleMessage. EventBus events also reload: RefreshState reloads
 * the box list and the profile, while ReloadState reloads the profile only.
 */
package com.britenia.zanplayer.business.mainpage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.model.RefreshState;
import com.britenia.zanplayer.api.model.ReloadState;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.box.BoxAdapter;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.login.model.LoginListener;
import com.britenia.zanplayer.business.remote.UserProfileLoader;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.box.ChangeBoxActivity;
import com.britenia.zanplayer.member.profile.ProfileActivity;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import app.config.UrlConfig;
import app.display.JsonUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * "我的" 分页
 */
public class FragmentPageMine extends BaseFragment implements View.OnClickListener, LifecycleObserver {

    private int pageType = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registration lasts from onCreate until onDestroy, which is longer than the view lives.
        // The Subscribe methods can therefore fire whenever the fragment exists.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_mine, container, false);
        profileLayout = view.findViewById(R.id.ll_profile);
        loginLayout = view.findViewById(R.id.ll_login);
        accountName = view.findViewById(R.id.textview_accountname);
        downloadLayout = view.findViewById(R.id.ll_mydownload);
        favoriteLayout = view.findViewById(R.id.ll_myfavorite);
        historyLayout = view.findViewById(R.id.ll_myhistory);
        favArtistText = view.findViewById(R.id.textview_favartistnum);
        fansText = view.findViewById(R.id.textview_myfansnum);
        boxCountText = view.findViewById(R.id.textview_boxcount);
        moreText = view.findViewById(R.id.textview_more);
        avatar = view.findViewById(R.id.tximage_avatar);
        profileLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        moreText.setOnClickListener(this);

        /**
         * 登录状态，收藏歌单列表的显示与隐藏
         */
        listContainer = (LinearLayout) view.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = (View) view.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView) view.findViewById(R.id.textview_emptypanel_text1);
        // Starts with the logged-out hint. A login message or an empty box list replaces it with
        // the "none created" text.
        emptyText.setText("登录后可创建歌单");
        loadingFrame = view.findViewById(R.id.loading_frame);

        boxAdapter = new BoxAdapter(getActivity());
        boxAdapter.setListener(new BoxAdapter.BoxListener() {
            @Override
            public void onDataChanged() {
                // Chooses panels from the adapter's row count. Zero rows show the empty panel; one
                // or more show the list. The loading frame is hidden in both cases.
                if (boxAdapter.getCount() == 0) {
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                } else {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onItemClick(BoxModel boxItem) {
                // 打开歌单专辑，开启子页面歌单
                if (activityCallback != null) {
                    ColumnItem item = new ColumnItem();
                    // String concatenation yields the text form of boxId, because ColumnItem
                    // carries the id as a string.
                    item.boxId = "" + boxItem.boxId;
                    item.boxName = boxItem.boxName;
                    item.boxCover = boxItem.boxCover;
                    item.songCount = boxItem.songNum;
                    activityCallback.openPage(MainActivity.TYPE_BOX, item);
                }
            }

            @Override
            public void onMoreClick(int position, BoxModel node) {

                //处理我的box列表，点击"MORE"进入box编辑页面的逻辑
                Intent intent = new Intent(getActivity(), ChangeBoxActivity.class);
                // Passes the box's id, cover and name to the edit screen under these keys.
                // isPublic is always sent as true from this list.
                intent.putExtra("boxId", node.boxId);
                intent.putExtra("boxCover", node.boxCover);
                intent.putExtra("boxName", node.boxName);
                intent.putExtra("isPublic", true);
                startActivity(intent);
            }
        });
        listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(boxAdapter);

        profileLoader = new UserProfileLoader();
        profileLoader.setListener(new UserProfileLoader.UserProfileListener() {
            @Override
            public void onProfileLoaded(ColumnItem item) {
                if (item != null) {
                    if (!TextUtils.isEmpty(item.avatarUrl)) {
                        // Appending the current time gives each load a different URL. A cache
                        // keyed by URL then misses, so a changed avatar is shown.
                        avatar.loadImage(item.avatarUrl + "?t=" + System.currentTimeMillis(),
                                R.drawable.profile_avatar);
                    }
                    // Concatenating with "" makes the counts text. Passing an int to
                    // TextView.setText would be treated as a resource id instead.
                    favArtistText.setText("" + item.artistCount);
                    fansText.setText("" + item.fansCount);
                    boxCountText.setText("" + item.boxCount);
                }
            }
        });

        loginHelper = LoginHelper.getInstance(getActivity());
        // Logged in: shows the stored name and starts the profile request. The box list is
        // requested at the end of onCreateView. Logged out: shows placeholders, and that later
        // loadBoxList call returns without a request.
        if (loginHelper.hasBduss()) {
            accountName.setText(loginHelper.getUname());
            profileLoader.loadProfile(getActivity());
        } else {
            accountName.setText("登录/注册");
            avatar.loadImage("null", R.drawable.profile_avatar);
            listContainer.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.VISIBLE);
            loadingFrame.setVisibility(View.GONE);
        }
        loginListener = new LoginListener() {
            @Override
            public void onEvent(int messageId, int msgCode, Object params) {
                // 11: 登录成功，13: 退出登录
                if (messageId == 11 && msgCode == 300) {
                    // On login the list container is shown at once, before the box list response
                    // arrives. handleMessage later sets the final panel state from the loaded
                    // data.
                    accountName.setText(loginHelper.getUname());
                    profileLoader.loadProfile(getActivity());
                    loadBoxList();
                    emptyText.setText("您还没有创建过歌单");
                    listContainer.setVisibility(View.VISIBLE);
                    emptyPanel.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                } else if(messageId == 13) {
                    // Logout resets the header and counts to their defaults and shows the
                    // logged-out hint in the empty panel.
                    accountName.setText("登录/注册");
                    avatar.loadImage("null", R.drawable.profile_avatar);
                    favArtistText.setText("0");
                    fansText.setText("0");
                    boxCountText.setText("0");
                    emptyText.setText("登录后可创建歌单");
                    listContainer.setVisibility(View.GONE);
                    emptyPanel.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                }
            }
        };
        // Added for each created view and removed in onDestroyView, so a recreated view does not
        // leave an older listener attached.
        loginHelper.addListener(loginListener);
        loadBoxList();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loginHelper.removeListener(loginListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onRefreshEvent(RefreshState refreshState) {
        // Only a RefreshState with isRefresh true acts. The profileLoader null check covers events
        // that arrive before onCreateView has created it.
        if (refreshState.isRefresh()) {
            loadBoxList();
            if (profileLoader != null) {
                profileLoader.loadProfile(getActivity());
            }
        }
    }

    @Subscribe
    public void onReloadEvent(ReloadState reloadState) {
        // Unlike a refresh, a reload refreshes only the profile header and leaves the box list as
        // it is.
        if (reloadState.isRefresh()) {
            if (profileLoader != null) {
                profileLoader.loadProfile(getActivity());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private LinearLayout profileLayout;
    private LinearLayout loginLayout;
    private TextView accountName = null;
    private LinearLayout downloadLayout;
    private LinearLayout favoriteLayout;
    private LinearLayout historyLayout;
    private TextView moreText = null;
    private LoginHelper loginHelper;
    private LoginListener loginListener;

    // 收藏的歌手，粉丝，歌单个数显示
    private TextView favArtistText = null;
    private TextView fansText = null;
    private TextView boxCountText = null;

    /**
     * 登录状态，收藏歌单列表的显示与隐藏
     */
    private LinearLayout listContainer;     // 歌单List的容器
    private ListView listView;
    private BoxAdapter boxAdapter;
    private View emptyPanel;
    private TextView emptyText; // 空 页面文字提示
    private View loadingFrame;

    private TXImageView avatar = null;
    private UserProfileLoader profileLoader = null;


    /**
     * Returns false when the preference is missing or no SharedPreferences is available, so mobile
     * data stays off by default.
     */
    public static boolean isMobileDataAllowed() {
        SharedPreferences setting = AppUtils.getPreferences();
        if (setting != null) {
            return setting.getBoolean("isopen3g", false);
        }
        return false;
    }

    public static void setMobileDataAllowed(boolean isOpen) {
        try {
            // The key must match the one read in isMobileDataAllowed. If getPreferences() returns null,
            // the exception is caught and printed and nothing is stored. commit() writes
            // synchronously.
            SharedPreferences.Editor editor = AppUtils.getPreferences().edit();
            editor.putBoolean("isopen3g", isOpen);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true both when the key is missing and when preferences are unavailable.
     */
    public static boolean isCacheSaveEnabled() {
        SharedPreferences setting = AppUtils.getPreferences();
        if (setting != null) {
            return setting.getBoolean("isautocache", true);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each shortcut is routed through activityCallback. While the callback is null, a click on
        // these rows does nothing.
        switch (view.getId()) {
            case R.id.ll_myfavorite:
               if (activityCallback != null){
                   activityCallback.openFavorites(1);
               }

                break;
            case R.id.ll_mydownload:
                if (activityCallback != null){
                    activityCallback.openDownloads();
                }

                break;
            case R.id.ll_myhistory:
                if(activityCallback != null){
                    activityCallback.openSongHistory();
                }

                break;
            case R.id.ll_login:
            // Both ids share one branch. Logged out calls openLogin; logged in, or with
            // loginHelper not yet set, opens ProfileActivity.
            case R.id.ll_profile:
                if (loginHelper != null && !loginHelper.hasBduss()) {
                    if (activityCallback != null){
                        activityCallback.openLogin();
                    }
                } else {
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                }
                break;
            case R.id.textview_more:
                if(activityCallback != null){
                    activityCallback.openMyBoxes();
                }

                break;
        }
    }


    //加载歌单列表
    private void loadBoxList(){
        // Without a login token no request is made, and the panels keep whatever state the caller
        // set.
        if(!LoginHelper.getInstance(getContext()).hasBduss()) {
            return;
        }

        // Requests the current user's boxes with no extra query parameters and receives the
        // response as a string.
        AsyncHttpGet req = new AsyncHttpGet(UrlConfig.buildUrl(getContext(), "/box/userbox", null));
        AsyncHttpClient.getDefaultInstance().executeString(req, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse src, String res) {
                // A null or empty body ends here with no message sent, which includes a failed
                // request. The screen keeps its current panels.
                if(res == null || res.length() == 0) {
                    return;
                }

                try {
                    // On a parse error the exception is printed and no message is sent. boxList
                    // keeps its previous value.
                    boxList = (BoxListModel) JsonUtils.fromJson(res, BoxListModel.class);
                    // Hands control to the Handler so that views are touched only in
                    // handleMessage.
                    handler.sendEmptyMessage(msgLoadBoxes);
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Message code that handleMessage checks before acting on boxList.
     */
    private final int msgLoadBoxes = 10001;
    private BoxListModel boxList;
    /**
     * A Handler built without a Looper binds to the thread that creates the fragment.
     * handleMessage therefore runs on that thread.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == msgLoadBoxes) {
                if(boxList == null) {
                    return;
                }

                // An empty list hides both the list and the empty panel, shows the loading frame
                // and clears the adapter's data.
                if(boxList.mItems == null || boxList.mItems.size() == 0) {
                    listContainer.setVisibility(View.GONE);
                    emptyPanel.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.VISIBLE);
                    emptyText.setText("您还没有创建过歌单");
                    boxAdapter.setData(null);
                    return;
                }

                listContainer.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                if (boxAdapter != null) {
                    // 最多只显示10个歌单
                    if (boxList.mItems.size() > 10){
                        ArrayList<BoxModel> temp = new ArrayList<BoxModel>();
                        for (int i = 0; i < 10; i++){
                            temp.add(boxList.mItems.get(i));
                        }
                        boxList.mItems.clear();
                        boxList.mItems.addAll(temp);
                    }
                    boxAdapter.setData(boxList.mItems);
                }
            }
        }
    };
}
