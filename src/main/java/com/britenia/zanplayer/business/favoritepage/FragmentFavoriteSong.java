/*
 * Shows the user's favorite songs, with play, add-to-playlist and download actions that cover the
 * whole favorites list, tabs to the other favorite categories, and a multi-select mode for
 * deleting entries. onCreateView builds a SongListAdapter and registers a listener with the shared
 * FavoriteSongManager. It then either starts a remote load behind a loading frame or shows the
 * manager's tasks at once; either way the data reaches the adapter through showSongs. The
 * adapter's callbacks update the footer labels and choose which of the list, play control bar,
 * empty panel and loading frame is visible. The download action builds a save path for each song
 * and checks it with isInsideDir before creating a task.
 */
package com.britenia.zanplayer.business.favoritepage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.box.SongListAdapter;
import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.ToastUtils;
import com.zms.android.R;

import com.britenia.zanplayer.utils.AppUtils;
import app.favorites.FavoriteSongManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FragmentFavoriteSong extends Fragment {

    /**
     * The play, add and download bar is shown and hidden together with the list, so its actions
     * can be reached only while songs are listed.
     */
    private LinearLayout playControl;
    private View emptyPanel;
    private TextView emptyText;
    private LinearLayout bottomBar;
    private View loadingFrame;

    private ListView listView;
    private SongListAdapter songAdapter;
    private FavoriteSongManager songLoader;
    private FavoriteSongManager.Listener songListener;
    /**
     * Read once in onCreateView to choose between a remote load and showing the local list right
     * away. It is not read again later.
     */
    private boolean loggedIn;

    private Button editButton;
    private Button selectAllButton;
    private Button deleteButton;

    private Button songSearchButton;
    private Button albumSearchButton;
    private Button singerSearchButton;
    private Button boxSearchButton;

    private MainPageCallback mainPageCallback = null;

    /**
     * Removes each listed song from the manager's favorites, then deletes the adapter's selected
     * rows. A null or empty list does nothing. Each PlayerTask passed to removeFavorite carries
     * only mSongId. If songLoader is null, the manager is skipped but the rows are still removed.
     * Call this only after onCreateView, because songAdapter and editButton are created there.
     */
    public void deleteSelectedSongs(ArrayList<String> vecSongId) {
        if (vecSongId != null && vecSongId.size() > 0) {
            for (String songId : vecSongId) {
                PlayerTask task = new PlayerTask();
                task.mSongId = songId;
                if (songLoader != null) {
                    songLoader.removeFavorite(task, false);
                }
            }

            songAdapter.deleteSelected();
            editButton.setText(songAdapter.isEditMode() ? "完成" : "多选");
        }
    }

    public FragmentFavoriteSong() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Calls that arrive before the adapter exists are ignored. A null list is passed to the
     * adapter as null.
     */
    public void showSongs(ArrayList<PlayerTask> arrData) {
        if (songAdapter == null) {
            return;
        }
        if (arrData == null) {
            songAdapter.setSongs(null);
        } else {
            songAdapter.setSongs(arrData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_favorite_song, container, false);

        if (view.findViewById(R.id.ll_base) != null) {
            // Adds top padding equal to the status bar height; skipped when the layout has no
            // ll_base view.
            view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        playControl = (LinearLayout) view.findViewById(R.id.ll_playcontrol);
        emptyPanel = view.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView) view.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("你还没有收藏过任何歌曲");
        bottomBar = (LinearLayout) view.findViewById(R.id.relativelayout_bottom);

        // header search buttons
        songSearchButton = (Button) view.findViewById(R.id.song_search_result);
        albumSearchButton = (Button) view.findViewById(R.id.album_search_result);
        singerSearchButton = (Button) view.findViewById(R.id.singer_search_result);
        boxSearchButton = (Button) view.findViewById(R.id.box_search_result);
        // The song tab is the current page, so it is marked selected and gets no click listener.
        songSearchButton.setSelected(true);

        // Tab indices passed to openFavorites are 0 for albums, 2 for singers and 3 for boxes;
        // each click first calls goBack.
        albumSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                    mainPageCallback.openFavorites(0);
                }
            }
        });
        singerSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                    mainPageCallback.openFavorites(2);
                }
            }
        });
        boxSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                    mainPageCallback.openFavorites(3);
                }
            }
        });

        loadingFrame = view.findViewById(R.id.loading_frame);

        // back button
        ImageButton backButton = (ImageButton) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                }
            }
        });

        editButton = (Button) view.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored on an empty list, so edit mode needs at least one row.
                if (songAdapter != null && songAdapter.getCount() > 0) {
                    setEditMode(!songAdapter.isEditMode());
                }
            }
        });

        TextView titleText = (TextView) view.findViewById(R.id.textview_title);
        titleText.setText("我的收藏");

        // footer buttons
        selectAllButton = (Button) view.findViewById(R.id.chk_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songAdapter.toggleSelectAll();
                songAdapter.notifyDataSetChanged();
            }
        });
        deleteButton = (Button) view.findViewById(R.id.chk_delete_select);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedSongs(songAdapter.getSelectedIds());
            }
        });

        songAdapter = new SongListAdapter(getActivity());
        songAdapter.setListener(new SongListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(PlayerTask task) {
                // A null task is ignored. Otherwise the song is handed to the player through
                // addTaskWithArtist and then started by its id.
                if (task != null) {
                    PlayerManager2 manager = PlayerManager2.getInstance(getActivity().getApplicationContext());
                    manager.addTaskWithArtist(
                            task.mSongId, task.mSongName, task.mAlbumId,
                            null, task.mAlbumUrl, task.mSingerName);
                    manager.playById(task.mSongId);
                }
            }

            @Override
            public void onSelectionChanged() {
                // With nothing selected, the delete button is grey with its plain label. Otherwise
                // it turns green and shows the count; for example, 2 selected gives 删除(2). The
                // select-all label follows isAllSelected.
                int selectedCount = songAdapter.getSelectedCount();
                if (selectedCount == 0) {
                    deleteButton.setTextColor(0xFF333333);
                    deleteButton.setText("删除");
                    selectAllButton.setText(R.string.text_select_all);
                } else {
                    deleteButton.setTextColor(getResources().getColor(R.color.main_green_color));
                    deleteButton.setText("删除(" + selectedCount + ")");
                    selectAllButton.setText(songAdapter.isAllSelected() ? "取消全选" : "全选");
                }
            }

            @Override
            public void onListChanged() {
                // An empty list turns edit mode off, which clears the selection and hides the
                // bottom bar. It also hides the play control bar and the edit button, so edit mode
                // cannot restart until songs return.
                if (songAdapter.getCount() == 0) {
                    setEditMode(false);
                    emptyPanel.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    playControl.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                } else {
                    emptyPanel.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    playControl.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });

        Button btnPlay = (Button) view.findViewById(R.id.checkbox_play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the player's whole playlist with every favorite, not only the selected
                // ones, and starts the first song. An empty list shows a toast instead.
                ArrayList<PlayerTask> tasks = songLoader.getFavoriteTasks();
                if (!tasks.isEmpty()) {
                    PlayerManager2 mgr = PlayerManager2.getInstance(getActivity().getApplicationContext());
                    mgr.replacePlaylist(tasks);
                    mgr.playById(tasks.get(0).mSongId);
                } else {
                    ToastUtils.showToast(getActivity(), "暂无收藏");
                }
            }
        });

        Button btnAdd = (Button) view.findViewById(R.id.checkbox_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the playlist the same way as the play button but does not start
                // playback, then shows a confirmation toast.
                ArrayList<PlayerTask> tasks = songLoader.getFavoriteTasks();
                if (!tasks.isEmpty()) {
                    PlayerManager2 mgr = PlayerManager2.getInstance(getActivity().getApplicationContext());
                    mgr.replacePlaylist(tasks);
                    ToastUtils.showToast(getActivity(), "歌曲已添加到播放列表");
                } else {
                    ToastUtils.showToast(getActivity(), "暂无收藏");
                }
            }
        });

        Button btnDownload = (Button) view.findViewById(R.id.checkbox_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queues a download for every favorite. For example, a song with id 42 named Rain
                // and no album goes to the download dir plus 42_Rain, with an empty singer. With
                // album Blue, it goes to the download dir plus Blue/42_Rain. Null tasks are
                // skipped, and so is any path that resolves outside the download dir. The
                // confirmation toast is shown even if every song was skipped.
                ArrayList<PlayerTask> tasks = songLoader.getFavoriteTasks();
                if (!tasks.isEmpty()) {
                    DownloadModel model = DownloadModel.getInstance(ZanplayerApplication.getInstance());
                    for (PlayerTask task : tasks) {
                        if (task != null) {
                            // The path is built by plain concatenation, so any separator between
                            // the directory and the file name must come from the returned string.
                            String downloadDir = StoragePaths.getDownloadDir();
                            if (task.mAlbumName == null || task.mAlbumName.isEmpty()) {
                                String savePath = downloadDir + task.mSongId + "_" + task.mSongName;
                                if (!isInsideDir(downloadDir, savePath)) {
                                    continue;
                                }
                                model.createTask(task.mPlayUrl, task.mSongId,
                                        savePath,
                                        task.mAlbumUrl, "", task.mNoDown);
                            } else {
                                String savePath = downloadDir + task.mAlbumName + "/" + task.mSongId + "_" + task.mSongName;
                                if (!isInsideDir(downloadDir, savePath)) {
                                    continue;
                                }
                                model.createTask(task.mPlayUrl, task.mSongId,
                                        savePath,
                                        task.mAlbumUrl, task.mSingerName, task.mNoDown);
                            }
                        }
                    }
                    ToastUtils.showToast(getActivity(), "已添加到下载列表");
                } else {
                    ToastUtils.showToast(getActivity(), "暂无收藏");
                }
            }
        });

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(songAdapter);

        loggedIn = LoginHelper.getInstance(getActivity()).hasBduss();

        songLoader = FavoriteSongManager.getInstance(getActivity());
        // onFavoritesChanged shows the list and play control bar, hides the empty and loading
        // panels, and refreshes the songs. onDataChanged only refreshes the songs and leaves panel
        // visibility as it is.
        songListener = new FavoriteSongManager.Listener() {
            @Override
            public void onFavoritesChanged() {
                listView.setVisibility(View.VISIBLE);
                playControl.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                showSongs(songLoader.getFavoriteTasks());
            }

            @Override
            public void onLoadDone() {
            }

            @Override
            public void onDataChanged() {
                showSongs(songLoader.getFavoriteTasks());
            }
        };
        // The listener is registered before the remote load below starts, so a completed load is
        // not missed.
        songLoader.addListener(songListener);

        // When logged in, only the loading frame stays visible until onFavoritesChanged reveals
        // the list. Otherwise the manager's current tasks are shown at once.
        if (loggedIn) {
            songLoader.loadRemoteFavorites();
            listView.setVisibility(View.GONE);
            playControl.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
        } else {
            showSongs(songLoader.getFavoriteTasks());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onCreateView, so manager events no longer touch this
        // fragment's destroyed views.
        songLoader.removeListener(songListener);
    }

    /**
     * Returns true only when path, after canonical resolution of . and .. segments, lies strictly
     * below baseDir. The separator is appended before the prefix test, so /sd/dl2/a.mp3 does not
     * match base /sd/dl, and the base itself fails as well. A song name such as ../x resolves
     * above the directory and fails. A null baseDir is treated as an empty path, and an
     * IOException returns false, so that song is skipped.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A request for the mode already set returns at once, so repeated false calls from
     * onListChanged do not clear the selection again. Leaving edit mode clears the selection
     * before switching off, and the list is redrawn in both cases.
     */
    public void setEditMode(boolean bIsEdit) {
        if (songAdapter.isEditMode() == bIsEdit) {
            return;
        }
        if (bIsEdit) {
            songAdapter.setEditMode(true);
            //show bottom control
            bottomBar.setVisibility(View.VISIBLE);
            editButton.setText("取消");
        } else {
            songAdapter.clearSelection();
            songAdapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            editButton.setText("多选");
        }

        songAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof MainPageCallback) {
            mainPageCallback = (MainPageCallback) activity;
        }
    }
}
