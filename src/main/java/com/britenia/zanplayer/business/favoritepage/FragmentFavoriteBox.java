/*
 * Shows the logged-in user's favorite boxes, fetched page by page from the server, in a
 * pull-to-refresh list that supports deleting several at once. loadBoxes requests one page on the
 * HTTP client's callback, merges it into boxListModel, updates page and hasMore, and posts
 * MSG_LOAD_BOXES. The handler then updates the panels and the adapter and ends the refresh
 * animations. A header refresh restarts from page 1, and a footer refresh requests the next page.
 * Deleting goes through a confirmation dialog, sends one cancel request per selected id and
 * removes the rows locally. Logged-out users see only the empty panel with a login prompt.
 */
package com.britenia.zanplayer.business.favoritepage;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.box.BoxAdapter;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.zms.android.R;

import app.favorites.FavoriteBoxStore;
import app.display.JsonUtils;
import com.britenia.zanplayer.utils.AppUtils;
import app.config.UrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentFavoriteBox extends BaseFragment implements PullToRefreshBase.OnRefreshingListener
{
    private ListView listView;
    private PullToRefreshSimpleListView refreshListView;
    private LinearLayout listContainer;
    private View emptyPanel;
    private TextView emptyText;
    private View loadingFrame;
    private Button editButton;
    private Button songSearchButton;
    private Button albumSearchButton;
    private Button singerSearchButton;
    private Button boxSearchButton;
    private Button selectAllButton;
    private Button deleteButton;
    private BoxAdapter boxAdapter;
    private LinearLayout bottomBar;
    /**
     * Holds the items of every page loaded so far. A page-1 reply replaces it and later pages
     * append to its mItems. It is written in the HTTP callback and read in the handler.
     */
    private BoxListModel boxListModel = null;
    private boolean loggedIn;
    private FavoriteBoxStore placeholderLoader;
    /**
     * Message codes that select the handler branch: a finished page load, or a box cancel the
     * server answered.
     */
    private final int MSG_LOAD_BOXES = 10001;
    private final int MSG_DELETE_DONE = 10002;
    /**
     * Sent as the request limit and compared with the total number of items loaded so far to
     * decide hasMore.
     */
    private int pageSize = 10;

    /**
     * Number of the next page to request. It starts at 1, advances after each parsed reply and is
     * reset by onHeaderRefresh.
     */
    private int page = 1;
    /**
     * Turns false once a response brings no items or leaves fewer than pageSize in total. The
     * footer reads it through onFooterRefreshComplete.
     */
    private boolean hasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View eqDebounceDelay = inflater.inflate(R.layout.fragment_page_favorite_box, container, false);
        if (eqDebounceDelay.findViewById(R.id.ll_base) != null) {
            int arrOutRect = AppUtils.getStatusBarHeight(getActivity());
            eqDebounceDelay.findViewById(R.id.ll_base).setPadding(0, arrOutRect, 0, 0);
        }
        listContainer = (LinearLayout) eqDebounceDelay.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = eqDebounceDelay.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView) eqDebounceDelay.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("您还没有收藏过歌单");

        bottomBar = (LinearLayout) eqDebounceDelay.findViewById(R.id.relativelayout_bottom);
        loadingFrame = eqDebounceDelay.findViewById(R.id.loading_frame);

        songSearchButton = (Button) eqDebounceDelay.findViewById(R.id.song_search_result);
        albumSearchButton = (Button) eqDebounceDelay.findViewById(R.id.album_search_result);
        singerSearchButton = (Button) eqDebounceDelay.findViewById(R.id.singer_search_result);
        boxSearchButton = (Button) eqDebounceDelay.findViewById(R.id.box_search_result);
        // Marks the box tab as the current one, because this page lists boxes.
        boxSearchButton.setSelected(true);
        songSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                // Same pattern as the album page: leave this page, then open favorites at the tab
                // index, here 1 for songs.
                if (activityCallback != null)
                {
                    activityCallback.goBack();
                    activityCallback.openFavorites(1);
                }

            }
        });
        albumSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                if (activityCallback != null)
                {
                    activityCallback.goBack();
                    activityCallback.openFavorites(0);
                }

            }
        });
        singerSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                if (activityCallback != null)
                {
                    activityCallback.goBack();
                    activityCallback.openFavorites(2);
                }

            }
        });

        editButton = (Button) eqDebounceDelay.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                // Edit mode toggles only when the adapter has rows.
                if (boxAdapter == null || boxAdapter.getCount() <= 0)
                {
                    return;
                }
                setEditMode(!boxAdapter.isEditMode());
            }
        });

        ImageButton btnBack = (ImageButton) eqDebounceDelay.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                if (activityCallback != null)
                {
                    activityCallback.goBack();
                }
            }
        });

        selectAllButton = (Button) eqDebounceDelay.findViewById(R.id.chk_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                boxAdapter.toggleSelectAll();
                boxAdapter.notifyDataSetChanged();
            }
        });
        deleteButton = (Button) eqDebounceDelay.findViewById(R.id.chk_delete_select);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                // Only opens the confirmation dialog; nothing is deleted until the user confirms.
                confirmDeleteBoxes(boxAdapter.getSelectedBoxIds());
            }
        });

        TextView textview_title = (TextView) eqDebounceDelay.findViewById(R.id.textview_title);
        textview_title.setText("我的收藏");

        boxAdapter = new BoxAdapter(getActivity());
        // Hides the per-row more button, which matches the empty onMoreClick below.
        boxAdapter.moreButtonHidden = true;
        boxAdapter.setListener(new BoxAdapter.BoxListener()
        {
            @Override
            public void onMoreClick(int snTimedQueue, BoxModel arrColItem)
            {

            }

            @Override
            public void onSelectionChanged()
            {
                int n = boxAdapter.getSelectedCount();
                if (n == 0)
                {
                    deleteButton.setTextColor(0xFF333333);
                    deleteButton.setText("删除");
                    selectAllButton.setText(R.string.text_select_all);
                } else
                {
                    deleteButton.setTextColor(getResources().getColor(R.color.main_green_color));

                    deleteButton.setText("删除(" + n + ")");

                    selectAllButton.setText(boxAdapter.isAllSelected() ? "取消全选" : "全选");
                }

                // Unlike the album page, this callback redraws the rows itself after every
                // selection change.
                boxAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDataChanged()
            {
                // Unlike the album page, an empty list here leaves edit mode and the edit button
                // as they are and only switches panels.
                if (boxAdapter.getCount() == 0)
                {
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                } else
                {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemClick(BoxModel arrColItem)
            {
                if (activityCallback != null)
                {
                    ColumnItem item = new ColumnItem();
                    // Numeric BoxModel fields become strings by concatenation, so boxId 42 becomes
                    // "42". The box page receives only these four fields.
                    item.boxId = "" + arrColItem.boxId;
                    item.boxName = arrColItem.boxName;
                    item.songCount = arrColItem.songNum;
                    item.boxCover = arrColItem.boxCover;
                    activityCallback.openPage(MainActivity.TYPE_BOX, item);
                }
            }
        });

        // The pull-to-refresh wrapper reports header and footer pulls to this fragment through
        // onHeaderRefresh and onFooterRefresh. The footer is made visible so further pages can be
        // requested.
        refreshListView = (PullToRefreshSimpleListView) eqDebounceDelay.findViewById(R.id.listview);
        refreshListView.setOnRefreshingListener(this);
        refreshListView.setPullToRefreshEnabled(true);
        refreshListView.setPullToRefreshFooterVisibility(View.VISIBLE);
        refreshListView.setVisibility(View.VISIBLE);

        // The adapter goes on the inner ListView, not on the wrapper.
        listView = refreshListView.getRefreshableView();
        listView.setAdapter(boxAdapter);
        loggedIn = LoginHelper.getInstance(getActivity()).hasBduss();
        // When logged in, the first page is requested and the loading frame stays up until the
        // handler processes MSG_LOAD_BOXES.
        if (loggedIn)
        {
            loadBoxes();
            listContainer.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
        } else
        {
            loadingFrame.setVisibility(View.GONE);
            // When logged out, no request is made; the empty panel shows the login prompt instead
            // of the default empty text.
            emptyText.setText("登录后可收藏歌单");
            emptyPanel.setVisibility(View.VISIBLE);
        }
        return eqDebounceDelay;
    }

    /**
     * Sends the cancel requests and removes the selected rows locally without waiting for replies.
     * If cancelBoxes returns early because the user is not logged in, the rows are still removed
     * from the adapter.
     */
    public void deleteSelectedBoxes(ArrayList<Integer> vecBoxId)
    {
        if (boxAdapter == null)
        {
            return;
        }
        if (vecBoxId == null || vecBoxId.size() <= 0)
        {
            return;
        }
        cancelBoxes(vecBoxId);
        boxAdapter.removeSelected();

        editButton.setText("完成");
    }

    /**
     * Calls made before the adapter exists are ignored. Null and non-null lists both go to setData
     * unchanged.
     */
    public void setBoxData(ArrayList<BoxModel> arrData)
    {
        if (boxAdapter == null)
        {
            return;
        }
        if (arrData == null)
        {
            boxAdapter.setData(null);
        } else
        {
            boxAdapter.setData(arrData);
        }
    }

    // Applies network results on the UI thread
    private Handler handler = new Handler()
    {

        @Override
        public void handleMessage(@NonNull Message msg)
        {
            super.handleMessage(msg);
            // MSG_LOAD_BOXES reads the model as loadBoxes last left it. An empty item list shows
            // the empty panel, clears the adapter and ends both refresh animations before
            // returning. A null model skips the panel and adapter updates but still ends the
            // animations.
            switch (msg.what)
            {
                case MSG_LOAD_BOXES:
                    if (boxListModel != null)
                    {
                        if (boxListModel.mItems == null || boxListModel.mItems.size() == 0)
                        {
                            listContainer.setVisibility(View.GONE);
                            emptyPanel.setVisibility(View.VISIBLE);
                            loadingFrame.setVisibility(View.GONE);
                            emptyText.setText("你还没有收藏过任何歌单");
                            boxAdapter.setData(null);
                            refreshListView.onRefreshComplete();
                            refreshListView.onFooterRefreshComplete(hasMore, 0);
                            return;
                        }
                        listContainer.setVisibility(View.VISIBLE);
                        emptyPanel.setVisibility(View.GONE);
                        loadingFrame.setVisibility(View.GONE);
                        if (boxAdapter == null)
                        {
                            return;
                        }
                        // The adapter receives the whole accumulated list, so each reply redraws
                        // every page loaded so far.
                        boxAdapter.setData(boxListModel.mItems);
                    }
                    refreshListView.onRefreshComplete();
                    // hasMore tells the footer whether another page can be requested.
                    refreshListView.onFooterRefreshComplete(hasMore, 0);
                    break;
                case MSG_DELETE_DONE:
                    // Posted once for each cancel request that got a non-empty reply, so deleting
                    // three boxes can show up to three toasts.
                    ToastUtils.show(getContext(), "删除成功", 1);
                    break;
            }
        }
    };

    private void loadBoxes()
    {
        // Without login nothing is requested and no message is posted.
        if (!LoginHelper.getInstance(getContext()).hasBduss())
        {
            return;
        }
        // With page 2 and pageSize 10 the query carries limit=10&page=2, followed by the token and
        // bduss values from LoginHelper.
        String sUrl = "https://" + UrlConfig.API_HOST + "/fav/boxes?limit="
                + pageSize + "&page=" + page + "&token="
                + LoginHelper.getInstance(getContext()).getEncryptedBduss()
                + "&bduss=" + LoginHelper.getInstance(getContext()).getBdussOrPlaceholder();

        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(sUrl), new AsyncHttpClient.StringCallback()
        {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String response)
            {
                // A failed or empty response changes neither page nor hasMore. It only posts a
                // message so the refresh animations end.
                if (response == null || response.length() == 0)
                {
                    handler.sendEmptyMessage(MSG_LOAD_BOXES);
                    return;
                }
                try
                {
                    BoxListModel model = JsonUtils.fromJson(response, BoxListModel.class);
                    // A reply with no items marks the end of the list.
                    if (model == null || model.mItems == null || model.mItems.size() == 0)
                        hasMore = false;
                    // Page 1 replaces the whole model. A later page appends its items to the
                    // accumulated list.
                    if(page==1)
                        boxListModel = model;
                    else if (model != null && model.mItems != null)
                         boxListModel.mItems.addAll(model.mItems);

                    // Counts the accumulated total, not this reply. If page 1 returns 10 items, 10
                    // is not below 10 and hasMore stays true. If page 2 then adds 4, the total of
                    // 14 still keeps it true, and only a later empty reply clears it through the
                    // earlier check.
                    if (boxListModel == null || boxListModel.mItems == null || boxListModel.mItems.size() < pageSize)
                        hasMore = false;
                    // The page advances only after a successful parse, so the next footer refresh
                    // asks for the following page.
                    page++;
                    handler.sendEmptyMessage(MSG_LOAD_BOXES);
                } catch (Exception e2)
                {
                    // A parse failure is only printed. Page and hasMore stay as they were and no
                    // message is posted.
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * An id of 0 is skipped. Any other id becomes a /fav/box request with action=cancel, the boxId
     * and f=json, built by UrlConfig.buildUrl. A non-empty reply posts MSG_DELETE_DONE without
     * being parsed.
     */
    private void cancelBox(int nBoxID)
    {
        if (nBoxID == 0)
        {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "cancel");
        params.put("boxId", nBoxID);
        params.put("f", "json");
        AsyncHttpGet arrRequest = new AsyncHttpGet(UrlConfig.buildUrl(getContext(), "/fav/box", params));
        AsyncHttpClient.getDefaultInstance().executeString(arrRequest, new AsyncHttpClient.StringCallback()
        {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String response)
            {
                if (response == null || response.length() == 0)
                {
                    return;
                }
                handler.sendEmptyMessage(MSG_DELETE_DONE);
            }
        });
    }

    /**
     * Requires login and a non-empty list, then issues one cancel request per id in list order.
     */
    private void cancelBoxes(ArrayList<Integer> vecBoxId)
    {
        if (!LoginHelper.getInstance(getContext()).hasBduss())
        {
            return;
        }
        if (vecBoxId == null || vecBoxId.size() == 0)
        {
            return;
        }

        for (int i = 0; i < vecBoxId.size(); i++)
        {
            cancelBox(vecBoxId.get(i));
        }
    }

    /**
     * An empty selection shows a toast and opens no dialog. Otherwise the dialog shows the count,
     * for example 3 in "这3个". When the user confirms, the ids are read from the adapter again
     * rather than taken from this argument.
     */
    private void confirmDeleteBoxes(final ArrayList arrBoxModel)
    {
        if (arrBoxModel == null || arrBoxModel.size() == 0)
        {
            ToastUtils.show(getContext(), "请选择要删除的歌单", 1);
            return;
        }
        CommonDialog dialog = new CommonDialog(getActivity(), "删除歌单", "确定要删除这" + arrBoxModel.size() + "个收藏的歌单吗？", "确定", "取消");
        dialog.setCallback(new CommonDialog.ButtonCallback()
        {
            @Override
            public boolean onButtonClick(Dialog dialog, int nWhich)
            {
                // Button index 0 is the confirm button; any other button only closes the dialog
                // without deleting.
                if (nWhich == 0)
                {
                    loadingFrame.setVisibility(View.VISIBLE);
                    deleteSelectedBoxes(boxAdapter.getSelectedBoxIds());
                }
                return true;
            }
        });
        dialog.show();
    }

    @Override
    public void onHeaderRefresh()
    {
        // Resets paging to page 1, restores hasMore and empties the adapter before reloading. The
        // page-1 reply then replaces boxListModel.
        page = 1;
        hasMore = true;
        boxAdapter.setData(null);
        loadBoxes();
    }

    @Override
    public void onFooterRefresh()
    {
        // With nothing loaded yet, paging restarts from page 1. Otherwise page already names the
        // next page, since loadBoxes advanced it after the last reply.
        if (boxListModel == null || boxListModel.mItems == null)
            page = 1;
        loadBoxes();
    }

    /**
     * Does nothing when already in the requested mode. Leaving edit mode clears the selection
     * before switching it off, and notifyDataSetChanged redraws the rows in both cases.
     */
    public void setEditMode(boolean bIsEdit)
    {
        if (boxAdapter.isEditMode() == bIsEdit)
        {
            return;
        }

        if (bIsEdit)
        {
            boxAdapter.setEditMode(true);
            bottomBar.setVisibility(View.VISIBLE);
            editButton.setText("取消");
        } else
        {
            boxAdapter.clearSelection();
            boxAdapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            editButton.setText("多选");
        }

        boxAdapter.notifyDataSetChanged();
    }
}
