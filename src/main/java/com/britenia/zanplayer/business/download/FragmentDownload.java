/*
 * Hosts the download list screen. onCreateView wires the list, the empty panel and the edit,
 * select-all, pause, resume and delete controls, and passes each action to DownloadListPresenter.
 * The presenter in turn calls the show, reset and update methods here to switch between the
 * loading, content and empty views. onResume tells the presenter the manager is ready and onPause
 * releases it. Two buttons build a player playlist directly from the completed download tasks.
 */
package com.britenia.zanplayer.business.download;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.widget.lrcview.ZanLrcView;
import com.zms.android.R;

import com.britenia.zanplayer.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class FragmentDownload extends Fragment {
	private DownloadListPresenter presenter;
	private View contentFrame;
	private View loadingFrame;
	private Button editButton;
	private ListView listView;
	private View emptyPanel;
	private ImageView emptyIcon;
	private TextView emptyTitleText;
	private TextView emptySubtitleText;

	private MainPageCallback callback = null;
	private CheckBox selectAllCheckBox;
	private Button pauseSelectButton;
	private Button startSelectButton;
	private Button deleteSelectButton;
	private View bottomFrame;

	private Handler handler = new Handler();

	/**
	 * The framework recreates fragments with this constructor, which leaves callback null, so the
	 * back button then does nothing.
	 */
	public FragmentDownload() {
	}

	/**
	 * callback receives goBack when the back button is pressed.
	 */
	public FragmentDownload(MainPageCallback cb) {
		callback = cb;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(com.zms.android.R.layout.fragment_page_download, container, false);

		// 在高版本系统上保持和状态栏的间隔
		if (v.findViewById(com.zms.android.R.id.ll_base) != null) {
			// Pushes content below the status bar by its measured height.
			v.findViewById(com.zms.android.R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
		}

		listView = (ListView) v.findViewById(com.zms.android.R.id.lst_download_list);

		emptyPanel = v.findViewById(com.zms.android.R.id.listview_emptypanel);
		emptyIcon = (ImageView) v.findViewById(com.zms.android.R.id.imageview_emptypanel_icon);
		emptyTitleText = (TextView) v.findViewById(com.zms.android.R.id.textview_emptypanel_text1);
		emptySubtitleText = (TextView) v.findViewById(com.zms.android.R.id.textview_emptypanel_text2);
		emptyIcon.setImageResource(com.zms.android.R.drawable.downloadlistempty);
		emptyTitleText.setText(com.zms.android.R.string.text_videolist_empty_download);
		emptySubtitleText.setVisibility(View.GONE);

		// The presenter has to exist before getAdapter is called further down; its onCreate gets
		// the saved state.
		presenter = new DownloadListPresenter(this);
		presenter.onCreate(savedInstanceState);

		ImageButton btnGoback = v.findViewById(R.id.btn_back);
		btnGoback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.goBack();
				}
			}
		});

		TextView textView = v.findViewById(R.id.textview_title);
		textView.setText(getResources().getString(R.string.download_list_activity_title));
		pauseSelectButton = v.findViewById(R.id.btn_pause_select);
		pauseSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.pauseSelectedTasks();
			}
		});
		startSelectButton = v.findViewById(R.id.btn_start_select);
		startSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.resumeSelectedTasks();
			}
		});

		deleteSelectButton = v.findViewById(R.id.btn_delete_select);
		deleteSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.deleteSelectedTasks();
			}
		});

		editButton = (Button) v.findViewById(com.zms.android.R.id.btn_edit_downloadlist);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.toggleEditMode();
			}
		});

		bottomFrame = v.findViewById(com.zms.android.R.id.bottom_frame);
		contentFrame = v.findViewById(com.zms.android.R.id.content_frame);
		loadingFrame = v.findViewById(com.zms.android.R.id.loading_frame);

		final DownloadAdapter adapter = presenter.getAdapter();
		selectAllCheckBox = (CheckBox) v.findViewById(com.zms.android.R.id.chk_btn_select_all);
		// If every row is already selected, this clears the selection; otherwise it selects all
		// rows. Nothing happens for an empty list.
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectAllCheckBox != null && adapter != null && adapter.getCount() != 0) {
					if (adapter.getCount() == adapter.getSelectedCount()) {
						presenter.setSelectable(false);
					} else {
						presenter.setSelectable(true);
					}
				}
			}
		});

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				presenter.inspectItem(pos);
			}
		});

		// Keeps the select-all box in step with row taps: it is checked only when the selected
		// count reaches the row count.
		adapter.setOnSelectionChangedListener(new DownloadAdapter.OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged() {
				if (selectAllCheckBox != null && adapter != null && adapter.getCount() != 0) {
					if (adapter.getCount() > adapter.getSelectedCount()) {
						selectAllCheckBox.setChecked(false);
					} else {
						selectAllCheckBox.setChecked(true);
					}
				}
			}
		});

		Button btnPlay1 = v.findViewById(R.id.checkbox_play);
		btnPlay1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plays all finished downloads: it replaces the playlist with one entry per
				// completed task (named after the file name) and starts the first one.
				final DownloadModel downloadMgr = DownloadModel.getInstance(FragmentDownload.this.getActivity().getApplicationContext());
				if (downloadMgr != null) {
					// 4: 下载完成的任务
					final ArrayList<DownloadTask> tasks = downloadMgr.getTasksByState(4);
					if (tasks != null && (!tasks.isEmpty())) {
						ArrayList<PlayerTask> playerTasks = new ArrayList<PlayerTask>();
						for (DownloadTask task : tasks) {
							PlayerTask playerTask = new PlayerTask();
							playerTask.mSongId = task.songId;
							playerTask.mSongName = task.filePath.substring(task.filePath.lastIndexOf('/') + 1);

							playerTask.mFilePath = task.filePath; // 设置播放本地文件
							playerTasks.add(playerTask);
						}
						if (!playerTasks.isEmpty()) {
							PlayerManager2 playerManager = PlayerManager2.getInstance(FragmentDownload.this.getActivity().getApplicationContext());
							playerManager.replacePlaylist(playerTasks);
							playerManager.playById(playerTasks.get(0).mSongId);
						}
					}
				}
			}
		});

		Button btnPlay2 = v.findViewById(R.id.checkbox_add);
		btnPlay2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the same completed tasks into the playlist with lyrics attached where
				// found, then shows a toast and does not start playback.
				final DownloadModel downloadMgr = DownloadModel.getInstance(FragmentDownload.this.getActivity().getApplicationContext());
				if (downloadMgr != null) {
					// 4: 下载完成的任务
					final ArrayList<DownloadTask> tasks = downloadMgr.getTasksByState(4);
					if (tasks != null && (!tasks.isEmpty())) {
						ArrayList<PlayerTask> playerTasks = new ArrayList<PlayerTask>();
						for (DownloadTask task : tasks) {
							PlayerTask playerTask = new PlayerTask();
							playerTask.mSongId = task.songId;

							playerTask.mSongName = task.filePath.substring(task.filePath.lastIndexOf('/') + 1);
							// For song id 123 and file "123_Hello.mp3", mSongNameL becomes
							// "Hello", the text up to the last '.', and the lyrics path is
							// getLyricsDir() + "/123.Hello.lrc".
							if (playerTask.mSongName.contains(playerTask.mSongId + "_")) {
								// 查找对应的歌词文件
								playerTask.mSongNameL = playerTask.mSongName.substring((playerTask.mSongId + "_").length(), playerTask.mSongName.lastIndexOf('.'));
								String lrcFilePath = ZanLrcView.getLyricsDir() + "/" + playerTask.mSongId + "." + playerTask.mSongNameL + ".lrc";
								File file = new File(lrcFilePath);
								// The lyrics file is used only if it exists and holds more than 50
								// bytes.
								if (file.exists() && file.length() > 50) {
									playerTask.mLrcPath = lrcFilePath;
								}
							}
							playerTask.mFilePath = task.filePath; // 设置播放本地文件
							playerTasks.add(playerTask);
						}
						if (!playerTasks.isEmpty()) {
							PlayerManager2 playerManager = PlayerManager2.getInstance(FragmentDownload.this.getActivity().getApplicationContext());
							playerManager.replacePlaylist(playerTasks);
							ToastUtils.show(FragmentDownload.this.getActivity(), "歌曲已添加到播放列表");
						}
					}
				}
			}
		});

		return v;
	}

	public ListView getListView() {
		return listView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The presenter's resources are dropped on every pause and restored by onManagerReady in
		// onResume.
		presenter.release();
	}

	@Override
	public void onResume() {
		super.onResume();
		presenter.onManagerReady();
	}

	/**
	 * Hides the bottom action bar and unchecks select-all; it does not clear the adapter's
	 * selection.
	 */
	public void resetSelectionUi() {
		bottomFrame.setVisibility(View.GONE);
		selectAllCheckBox.setChecked(false);
	}

	public void setEditButtonText(String text) {
		editButton.setText(text);
	}

	public void showBottomFrame() {
		bottomFrame.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE rather than GONE, so the hidden frame keeps its layout space.
	 */
	public void showContentFrame() {
		loadingFrame.setVisibility(View.INVISIBLE);
		contentFrame.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.VISIBLE); // 编辑按钮
	}

	public void showLoadingFrame() {
		loadingFrame.setVisibility(View.VISIBLE);
		contentFrame.setVisibility(View.INVISIBLE);
		editButton.setVisibility(View.INVISIBLE); // 编辑按钮
	}

	/**
	 * Chooses between the list and the empty panel from the adapter's current count; the caller
	 * runs it after the items change.
	 */
	public void updateEmptyView() {
		if (listView != null && emptyPanel != null) {
			if (presenter.getAdapter().getCount() == 0) {
				listView.setVisibility(View.GONE);
				emptyPanel.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				emptyPanel.setVisibility(View.GONE);
			}
		}
	}
}
