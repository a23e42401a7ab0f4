package com.britenia.zanplayer.member.box;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.UrlConfig;
import app.display.JsonUtils;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.AppUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.model.RefreshState;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.box.BoxAdapter;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.zms.android.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lists the logged-in user's boxes one page at a time. Pulling down reloads from the first page,
 * and pulling up appends the next page.
 */
public class FragmentMyBox extends BaseFragment implements PullToRefreshBase.OnRefreshingListener {

    //自定义PullToRefreshListView
    private PullToRefreshSimpleListView pullListView;
    //当中的listview
    private ListView listView;
    private BoxAdapter boxAdapter;

    private LinearLayout listContainer;//这个view包含listview及pulllist和adapter的包装者
    private View emptyPanel;
    private TextView emptyText;
    private View loadingView;

    private boolean loggedIn;

    private BoxListModel boxList = null;
    private final int loadedMessage = 10001;
    private int pageSize = 10;
    private int offset = 0;
    /**
     * This is cleared once a response has no items or fewer than pageSize items. It is passed to
     * the footer so the footer can tell whether another page exists.
     */
    private boolean hasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_page_my_box, container, false);

        if (layout.findViewById(R.id.ll_base) != null) {
            layout.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        //获取部件
        listContainer = (LinearLayout) layout.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = layout.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView) layout.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("您还没有创建过歌单");
        loadingView = layout.findViewById(R.id.loading_frame);

        ImageButton backBtn = (ImageButton) layout.findViewById(R.id.btn_back);

        backBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                if(FragmentMyBox.this.activityCallback != null){

                    FragmentMyBox.this.activityCallback.goBack();
                }
            }
        });

        TextView titleText = (TextView)layout.findViewById(R.id.textview_title);
        titleText.setText("我创建的歌单");

        //listview的adapter
        boxAdapter = new BoxAdapter(this.getActivity());
        // The adapter's count decides which panel shows. An empty adapter shows the empty panel
        // and hides the list.
        boxAdapter.setListener(new BoxAdapter.BoxListener() {
            @Override
            public void onDataChanged() {
                if (boxAdapter.getCount() == 0) {
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onMoreClick(int position, BoxModel node) {

                Intent intent = new Intent(FragmentMyBox.this.getActivity(), ChangeBoxActivity.class);
                intent.putExtra("boxId",node.boxId);
                intent.putExtra("boxCover",node.boxCover);
                intent.putExtra("boxName",node.boxName);
                intent.putExtra("isPublic",true);
                FragmentMyBox.this.startActivity(intent);
            }

            @Override
            public void onItemClick(BoxModel box) {

                if (FragmentMyBox.this.activityCallback != null) {

                    ColumnItem column = new ColumnItem();
                    // ColumnItem keeps the id and the song count as strings, so both numbers are
                    // concatenated with "".
                    column.boxId = box.boxId + "";
                    column.boxName = box.boxName;
                    column.songCount = box.songNum;
                    column.boxCover = box.boxCover;

                    FragmentMyBox.this.activityCallback.openPage(MainActivity.TYPE_BOX, column);
                }

            }


        });
        //获取外围的包装PullToRefreshListView并设置监听器
        pullListView = (PullToRefreshSimpleListView) layout.findViewById(R.id.listview);
        pullListView.setOnRefreshingListener(this);
        pullListView.setPullToRefreshEnabled(true);
        listView = pullListView.getRefreshableView();
        //外部listview绑定adapter
        listView.setAdapter(boxAdapter);

        //登录检查
        loggedIn = LoginHelper.getInstance(this.getActivity()).hasBduss();

        // Only a logged-in user gets a request. Otherwise the empty panel shows the login prompt
        // instead of the default text.
        if (loggedIn) {

            loadBoxes();
            //显示listview，隐藏提示
            listContainer.setVisibility(View.VISIBLE);
            emptyPanel.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);

        } else {

            loadingView.setVisibility(View.GONE);
            //显示提示，隐藏listview
            emptyText.setText("登录后可创建歌单");
            emptyPanel.setVisibility(View.VISIBLE);
        }


        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A refresh event restarts paging from offset 0, so the response replaces boxList rather than
     * being appended to it.
     */
    @Subscribe
    public void onRefreshEvent(RefreshState state) {

        if (state.isRefresh()) {

            offset = 0;

            loadBoxes();
        }
    }

    /**
     * The network callback posts loadedMessage here, and all view changes after a load happen in
     * this handler. The handler is tied to the looper of the thread that builds the fragment.
     */
    Handler handler = new Handler() {

        public void handleMessage(@NonNull Message msg) {

            super.handleMessage(msg);

            if (msg.what == loadedMessage) {

                // Every reply ends a pull-down refresh, as the filter pages' lists do.
                pullListView.onHeaderRefreshComplete(true, 0);
                // boxList stays null while no response has parsed. In that case only the header and
                // the footer are finished.
                if (boxList != null) {
                    if (boxList.mItems == null || boxList.mItems.size() == 0) {

                        listContainer.setVisibility(View.GONE);
                        emptyPanel.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                        emptyText.setText("您还没有创建过歌单");
                        boxAdapter.setData(null);

                        return;
                    }
                    //如果是第一次加载新数据，记得显示listview
                    listContainer.setVisibility(View.VISIBLE);
                    emptyPanel.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);

                    if (boxAdapter == null) return;

                    boxAdapter.setData(boxList.mItems);
                }
                pullListView.cancelFooterRefreshing();
                pullListView.onFooterRefreshComplete(hasMore, 0);
            }
        }
    };


    /**
     * This does nothing when there is no login. Otherwise it asks for pageSize items from the
     * current offset. For example, with offset 20 the query holds limit=10&offset=20.
     */
    private void loadBoxes() {


        if (!LoginHelper.getInstance(this.getContext()).hasBduss()) {
            //没有登陆则直接返回
            return;
        }

        String boxUrl = "https://" + UrlConfig.API_HOST +
                "/box/userbox?limit=" + pageSize + "&offset=" + offset + "&token=" + LoginHelper.getInstance(this.getContext()).getEncryptedBduss() +
                "&bduss=" + LoginHelper.getInstance(this.getContext()).getBdussOrPlaceholder();

        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(boxUrl), new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse response, String result) {
                // An empty body still posts the message, so the footer refresh is ended.
                if (result == null || result.length() == 0) {
                    handler.sendEmptyMessage(loadedMessage);
                    return;
                }

                try {

                    BoxListModel nextList = (BoxListModel) JsonUtils.fromJson(result, BoxListModel.class);
                    // A short page ends paging. For example, 7 items against a pageSize of 10 sets
                    // hasMore to false.
                    if (nextList == null || nextList.mItems == null ||
                            nextList.mItems.size() == 0 || nextList.mItems.size() < pageSize) {
                        hasMore = false;
                    }
                    // Offset 0 means a fresh load, so the new list replaces the old one. Any other
                    // offset appends to the list already held.
                    if (offset == 0) {

                        boxList = nextList;
                    } else {
                        boxList.mItems.addAll(nextList == null ? null : nextList.mItems);
                    }
                    // The next offset is the total count loaded so far. For example, 10 items plus
                    // 7 gives 17.
                    offset = boxList.mItems.size();
                    handler.sendEmptyMessage(loadedMessage);


                } catch (Exception exx) {

                    // A parse failure is logged, and the loaded message is still posted.
                    exx.printStackTrace();
                    handler.sendEmptyMessage(loadedMessage);
                }
            }
        });
    }

    @Override
    public void onHeaderRefresh() {

        offset = 0;
        hasMore = true;
        // The adapter is emptied before reloading, so the old rows are not shown alongside the
        // first page.
        boxAdapter.setData(null);
        loadBoxes();
    }

    @Override
    public void onFooterRefresh() {

        // The offset is taken from the count already loaded, so a footer pull continues from
        // there.
        if (boxList != null && boxList.mItems != null) {
            offset = boxList.mItems.size();
        } else {

            offset = 0;
        }
        loadBoxes();
    }

}
