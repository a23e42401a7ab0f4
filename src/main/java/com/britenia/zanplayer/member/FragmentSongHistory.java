/*
 * Shows the signed-in user's recently played songs in a list backed by SongHistoryAdapter.
 * onCreateView inflates the layout and wires the back button, the adapter and the clear button,
 * then loads history only when LoginHelper reports a bduss. loadHistory reads the list from
 * PlayLogger and posts MSG_LOAD, and the handler switches the visible panels and hands the list to
 * the adapter. The adapter's onDataChanged callback then picks the empty panel or the list by its
 * row count. Tapping a row queues and plays that song through PlayerManager2; the clear button
 * asks for confirmation before wiping the stored history.
 */
package com.britenia.zanplayer.member;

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
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.ToastUtils;
import com.zms.android.R;

import app.display.PlayLogger;
import com.britenia.zanplayer.utils.AppUtils;

import java.util.ArrayList;

public class FragmentSongHistory extends BaseFragment {

    private View emptyPanel;
    private LinearLayout listContainer;
    private ListView songListView;
    private SongHistoryAdapter songAdapter;
    /**
     * After MSG_LOAD the adapter keeps this same list object, so a later setSongs(null) empties
     * this list too.
     */
    private ArrayList<SongModel> historyList = null;
    private Button clearButton;
    /**
     * Read once in onCreateView and not refreshed if the login state changes while the view
     * exists.
     */
    private boolean loggedIn;
    private TextView emptyText;

    public FragmentSongHistory() {
    }

    /**
     * The back button calls goBack on this callback only when it is non-null.
     */
    public FragmentSongHistory(MainPageCallback mainPageCallback) {
        super();
        activityCallback = mainPageCallback;
    }

    /**
     * Without a bduss this returns before posting, so the views keep the state onCreateView gave
     * them. The read runs on the calling thread, and the view update waits for the handler.
     */
    private void loadHistory() {
        if (!LoginHelper.getInstance(getContext()).hasBduss()) {
            return;
        }
        historyList = PlayLogger.getSongHistory(getContext(), LoginHelper.getInstance(getContext()).getEncryptedBduss());
        handler.sendEmptyMessage(MSG_LOAD);
    }

    private void showClearConfirm() {
        // The callback's index follows the button labels, so index 0 is the first of the two
        // buttons passed here.
        CommonDialog dialog = new CommonDialog(getActivity(), "清空播放记录", "记录清空后不可再恢复，确定要清空吗？", "确定", "取消");
        dialog.setCallback(new CommonDialog.ButtonCallback() {
            @Override
            public boolean onButtonClick(Dialog dialog, int index) {
                if (index == 0) {
                    // Emptying the adapter fires onDataChanged, which shows the empty panel
                    // because the count is now 0.
                    PlayLogger.clearSongHistory(getContext(), LoginHelper.getInstance(getContext()).getEncryptedBduss());
                    songAdapter.setSongs(null);
                }
                return true;
            }
        });
        dialog.show();
    }

    private final int MSG_LOAD = 10001;
    private int pageSize = 10;
    private int pageIndex = 0;
    private boolean hasMore = true;
    private final int MSG_CLEARED = 10002;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. A
     * MSG_LOAD posted during onCreateView runs after it returns, so this handler has the last word
     * on panel visibility.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD:
                    // This branch hides both panels, but setSongs(null) then triggers
                    // onDataChanged with a count of 0, which shows the empty panel again.
                    if (historyList == null || historyList.size() == 0) {
                        listContainer.setVisibility(View.GONE);
                        emptyPanel.setVisibility(View.GONE);
                        emptyText.setText("您还没有播放过任何歌曲");
                        songAdapter.setSongs(null);
                        break;
                    }
                    listContainer.setVisibility(View.VISIBLE);
                    emptyPanel.setVisibility(View.GONE);
                    if (songAdapter == null) {
                        break;
                    }
                    // The adapter stores this reference, and its onDataChanged callback sets
                    // visibility again from the new count.
                    songAdapter.setSongs(historyList);
                    break;
                case MSG_CLEARED:
                    ToastUtils.show(getContext(), "删除成功", Toast.LENGTH_LONG);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View body = inflater.inflate(R.layout.fragment_page_songhistory, container, false);

        // leave room for the status bar
        if (body.findViewById(R.id.ll_base) != null) {
            body.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        clearButton = (Button) body.findViewById(R.id.btn_clear);
        listContainer = body.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = body.findViewById(R.id.listview_emptypanel);

        emptyText = body.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("您还没有播放过任何歌曲");
        ImageButton btnBack = (ImageButton) body.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activityCallback != null) {
                    activityCallback.goBack();
                }
            }
        });
        TextView textTitle = (TextView) body.findViewById(R.id.textview_title);
        textTitle.setText("最近播放");

        // The adapter must exist before loadHistory runs, because the handler calls setSongs on
        // it.
        songAdapter = new SongHistoryAdapter(getActivity());
        songAdapter.setListener(new SongHistoryAdapter.ItemListener() {
            @Override
            public void onSongClick(SongModel song) {
                if (song != null) {
                    ColumnItem item = new ColumnItem();
                    // The id is the decimal string of songId (songId 42 gives "42"). The same
                    // string is passed to addTaskWithArtist and playById, so the queued entry is
                    // the one that plays.
                    item.id = song.songId + "";
                    item.songName = song.songName;
                    item.coverUrl = song.albumCover;
                    item.artistName = song.artistName;

                    PlayerManager2 playerManager = PlayerManager2.getInstance(getActivity().getApplicationContext());
                    playerManager.addTaskWithArtist(item.id, item.songName, null, null, item.coverUrl, item.artistName);
                    playerManager.playById(item.id);
                }
            }

            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onDataChanged() {
                // This is the single place that chooses between the empty panel and the list after
                // any data change in the adapter.
                if (songAdapter.getCount() == 0) {
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                } else {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        songListView = (ListView) body.findViewById(R.id.listview);
        songListView.setAdapter(songAdapter);
        // When logged out, nothing is loaded and the empty panel shows the login prompt instead.
        loggedIn = LoginHelper.getInstance(getActivity()).hasBduss();
        if (loggedIn) {
            loadHistory();
            listContainer.setVisibility(View.VISIBLE);
            emptyPanel.setVisibility(View.GONE);
        } else {
            emptyText.setText("登录后可查看播放记录");
            emptyPanel.setVisibility(View.VISIBLE);
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the history is cleared, historyList is that same emptied object, so later
                // taps stop here without showing the dialog.
                if (historyList == null || historyList.size() == 0) {
                    return;
                }
                showClearConfirm();
            }
        });
        return body;
    }

}
