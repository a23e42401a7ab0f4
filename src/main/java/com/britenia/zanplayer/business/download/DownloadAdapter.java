/*
 * Shows download tasks as list rows and handles taps on them. getView reuses or inflates a row,
 * stores the row's list index in a ViewHolder and calls bindItemView, which reads that index back
 * to fill the row from the task's state. In edit mode a tap toggles the row's entry in
 * checkedPositions, a sparse map of selected indexes; otherwise a tap pauses, resumes or plays the
 * task through DownloadModel and PlayerManager2. The selection methods read and reset the same map
 * and report changes through OnSelectionChangedListener.
 */
package com.britenia.zanplayer.business.download;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.utils.FileSizeUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

class DownloadAdapter extends BaseAdapter {
	/**
	 * Caches one row's child views; position is the list index the row was last bound to and is
	 * what bindItemView and updateProgressView use to find the task.
	 */
	class ViewHolder {
		public CheckBox checkBox;
		public ProgressBar mode1Progress;

		public TXImageView thumbnail;
		public int position;

		public TextView mode1Title;
		public TextView mode1SecondTitle;
		public TextView mode1RightTitle;
		public View mode1Frame;

		public TextView mode2Title;
		public TextView mode2Subtitle;
		public TextView mode2ThreeTitle;
		public View mode2Frame;
	}

	private Context context;
	private LayoutInflater inflater;
	private LinkedList<DownloadTask> items;

	/**
	 * Selected rows, stored with key and value both equal to the list index; null and empty both
	 * mean nothing is selected.
	 */
	private SparseIntArray checkedPositions;
	private boolean editing;
	OnSelectionChangedListener listener;

	private DownloadModel downloadManager;
	public interface OnSelectionChangedListener {
		public void onSelectionChanged();
	}

	private void notifySelectionChanged() {
		if (null != listener)
			listener.onSelectionChanged();
	}

	public DownloadAdapter(Context c) {
		context = c;
		inflater = LayoutInflater.from(context);
		downloadManager = DownloadModel.getInstance(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		if (null == items)
			return 0;
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		if (null == items || i < 0 || i >= items.size()) {
			return null;
		} else {
			return items.get(i);
		}
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Finds the task through the index stored in the view's tag, so getView must set
	 * holder.position first. It returns quietly on a missing holder or an index outside the
	 * current list.
	 */
	private void bindItemView(View view) {
		if (null == items)
			return;

		ViewHolder holder = (ViewHolder) view.getTag();
		if (null == holder)
			return;
		if (holder.position < 0 || holder.position >= items.size())
			return;

		DownloadTask item = items.get(holder.position);
		if (null == item)
			return;

		if (editing) {
			holder.checkBox.setVisibility(View.VISIBLE);
			if (null != checkedPositions) {
				// A missing key returns the default -1, so any stored index (always at least 0)
				// means checked.
				if (checkedPositions.get(holder.position, -1) >= 0) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			} else {
				holder.checkBox.setChecked(false);
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
			holder.checkBox.setChecked(false);
		}

		holder.thumbnail.loadImageWithOptions(item.albumUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.empty_music_list, true);

		// 4: 下载完成
		if (item.state == 4) {
			holder.mode1Frame.setVisibility(View.GONE);
			holder.mode2Frame.setVisibility(View.VISIBLE);

			// With no '/' in the path, lastIndexOf gives -1 and the whole path becomes the title.
			int firstSlash_index = item.filePath.lastIndexOf('/');
			holder.mode2Title.setText(item.filePath.substring(firstSlash_index + 1));

			if (null != item.singerName && item.singerName.length() > 0) {
				holder.mode2Subtitle.setText(item.singerName);
			} else {
				holder.mode2Subtitle.setText("未知歌手");
			}

			// Bytes over 1024*1024 with two decimals, so 5242880 bytes shows "5.00M".
			holder.mode2ThreeTitle.setText(String.format("%.2fM", ((float) ((double) item.totalBytes / (1024 * 1024)))));
		} else {
			holder.mode1Frame.setVisibility(View.VISIBLE);
			holder.mode2Frame.setVisibility(View.GONE);

			holder.mode1RightTitle.setText(String.format("%.2fM", ((float) ((double) item.totalBytes / (1024 * 1024)))));
			int firstSlash_index = item.filePath.lastIndexOf('/');
			holder.mode1Title.setText(item.filePath.substring(firstSlash_index + 1));
			if (null != holder.mode1Progress) {
				if (item.totalBytes > 0) {
					// Multiplying by 100L keeps the product in long arithmetic before dividing;
					// 2500000 of 10000000 bytes gives 25 on the 0..100 bar.
					holder.mode1Progress.setProgress((int)(item.downloadedBytes * 100L / item.totalBytes));
				} else {
					holder.mode1Progress.setProgress(0);
				}
			}

			// State 0 shows a live speed in whole KB/S; states 1 to 3 show the wait, pause and
			// stop texts from resources.
			if (item.state == 0) {
				if (null != item.speedTracker) {
					long speed = (long) item.speedTracker.calculateSpeed(item.downloadedBytes);
					holder.mode1SecondTitle.setText(speed + "KB/S");
				} else {
					holder.mode1SecondTitle.setText("0KB/S");
				}
			} else if (item.state == 1) {
				holder.mode1SecondTitle.setText(context.getResources().getString(R.string.download_list_activity_wait_state_text));
			} else if (item.state == 2) {
				holder.mode1SecondTitle.setText(context.getResources().getString(R.string.download_list_activity_pause_state_text));
			} else if (item.state == 3) {
				String stopState = new String(context.getResources().getString(R.string.download_list_activity_stop_state_text));
				// A stopped task with an error message gets it appended after a dash.
				if (null != item.errorMessage) {
					stopState += "-";
					stopState += item.errorMessage;
				}
				holder.mode1SecondTitle.setText(stopState);
			} else {
				holder.mode1SecondTitle.setText("");
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == items)
			return null;
		if (inflater == null)
			return null;
		if (position < 0 || position >= items.size())
			return null;

		final DownloadTask item = items.get(position);
		if (null == item)
			return null;

		View view;
		ViewHolder holder;
		if (null == convertView) {
			holder = new ViewHolder();
			// Inflated with no parent; setMax(100) matches the percentage that bindItemView
			// writes.
			view = inflater.inflate(R.layout.item_listview_download, null);

			holder.checkBox = (CheckBox) view.findViewById(R.id.chk_box_select_item);
			holder.thumbnail = (TXImageView) view.findViewById(R.id.image);

			holder.mode1Frame = (View)view.findViewById(R.id.frame_mode1);
			holder.mode1Title = (TextView) view.findViewById(R.id.item_mode1_title);
			holder.mode1SecondTitle = (TextView) view.findViewById(R.id.item_mode1_second_title);
			holder.mode1RightTitle = (TextView) view.findViewById(R.id.item_mode1_right_title);
			holder.mode1Progress = (ProgressBar) view.findViewById(R.id.item_mode1_download_progress);
			holder.mode1Progress.setMax(100);

			holder.mode2Frame = (View)view.findViewById(R.id.frame_mode2);
			holder.mode2Title = (TextView) view.findViewById(R.id.item_mode2_text_title);
			holder.mode2Subtitle = (TextView) view.findViewById(R.id.item_mode2_text_subtitle);
			holder.mode2ThreeTitle = (TextView) view.findViewById(R.id.item_mode2_text_threetitle);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		if (item.state == 4) {
			holder.mode1Frame.setVisibility(View.GONE);
			holder.mode2Frame.setVisibility(View.VISIBLE);
		} else {
			holder.mode1Frame.setVisibility(View.VISIBLE);
			holder.mode2Frame.setVisibility(View.GONE);
		}

		// Must precede bindItemView, which reads the index from the holder rather than taking it
		// as an argument.
		holder.position = position;
		bindItemView(view);

		// The listener is replaced on every bind so that it captures this call's position, not the
		// one from when the row was first inflated.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (editing) {
					if (view == null) {
						return;
					}
					ViewHolder holder = (ViewHolder) view.getTag();
					if (null == holder) {
						return;
					}
					if (null == holder.checkBox) {
						return;
					}

					// Made lazily because clearSelection sets the map back to null.
					if (null == checkedPositions) {
						checkedPositions = new SparseIntArray();
					}

					if (holder.checkBox.isChecked()) {
						holder.checkBox.setChecked(false);
						if (null != checkedPositions)
							checkedPositions.delete(position);
					} else {
						holder.checkBox.setChecked(true);
						if (null != checkedPositions)
							checkedPositions.put(position, position);
					}
					notifySelectionChanged();
				} else {
					// Taps outside edit mode are ignored until DownloadModel reports it has
					// loaded.
					if (downloadManager.isLoaded() == false) {
						return;
					}
					DownloadTask item = (DownloadTask)getItem(position);
					if (item == null) {
						return;
					}

					if (item.state == 0 || item.state == 1) {
						ArrayList<String> taskKeys = new ArrayList<String>();
						taskKeys.add(item.taskKey);
						downloadManager.pauseTasks(taskKeys);
						bindItemView(view);
					} else if (item.state == 2) {
						ArrayList<String> taskKeys = new ArrayList<String>();
						taskKeys.add(item.taskKey);
						downloadManager.resumeTasks(taskKeys);
						bindItemView(view);
					} else if (item.state == 3) {
						// A stopped task marked trial-only is not resumed; the user gets a toast
						// instead.
						if (item.trialOnly == 1L) {
							ToastUtils.show(context, "本歌曲只提供试听，暂时无法下载");
						} else {
							ArrayList<String> taskKeys = new ArrayList<String>();
							taskKeys.add(item.taskKey);
							downloadManager.resumeTasks(taskKeys);
							bindItemView(view);
						}
					} else if (item.state == 4) {
						final PlayerManager2 playerManager = PlayerManager2.getInstance(context.getApplicationContext());

						int firstSlash_index = item.filePath.lastIndexOf('/');
						final String songName = item.filePath.substring(firstSlash_index + 1);
						// Queues the local file under the song id, then starts that song.
						playerManager.addTaskWithCover(item.songId, songName, "", item.filePath, item.albumUrl);
						playerManager.playById(item.songId);
					}
				}
			}
		});
		return view;
	}

	/**
	 * Sets the map to null, which every reader treats as no selection.
	 */
	public void clearSelection() {
		if (null != checkedPositions) {
			checkedPositions.clear();
		}
		checkedPositions = null;
	}

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Counts entries with non-negative values; since only indexes are stored, this equals the
	 * number of selected rows.
	 */
	public int getSelectedCount() {
		if (null == checkedPositions || 0 == checkedPositions.size())
			return 0;

		int count = 0;
		int i = 0;
		while (i != checkedPositions.size()) {
			if (checkedPositions.valueAt(i) >= 0)
				++count;
			++i;
		}
		return count;
	}

	/**
	 * Returns null rather than an empty list when nothing is selected. Tasks come in ascending
	 * index order, and indexes past the current list end are skipped.
	 */
	public LinkedList<DownloadTask> getSelectedTasks() {
		if (null == checkedPositions || 0 >= checkedPositions.size())
			return null;

		LinkedList<DownloadTask> itemList = new LinkedList<DownloadTask>();
		for (int i = 0; i < checkedPositions.size(); ++i) {
			int position = checkedPositions.valueAt(i);
			if (position < items.size()) {
				itemList.add(items.get(position));
			}
		}
		return itemList;
	}

	/**
	 * Searches the inclusive range nBegin..nEnd using equals, and returns -1 when either bound is
	 * at or past the list size. For example, 2 and 4 checks indexes 2, 3 and 4.
	 */
	public int findTaskPosition(int nBegin, int nEnd, DownloadTask task) {
		if (null == items || nBegin >= items.size() || nEnd >= items.size())
			return -1;

		ListIterator iter = items.listIterator(nBegin);
		for (int i = nBegin; i <= nEnd; ++i) {
			if (iter.hasNext()) {
				if (task.equals(iter.next())) {
					return i;
				}
			} else {
				break;
			}
		}
		return -1;
	}

	/**
	 * Matches by taskKey, so a different DownloadTask object with the same key is found.
	 */
	public int indexOfTask(DownloadTask task) {
		if (null == task || null == items)
			return -1;

		int index = 0;
		for (DownloadTask item : items) {
			if (task.taskKey.compareTo(item.taskKey) == 0)
				return index;
			++index;
		}
		return -1;
	}

	/**
	 * Selecting puts every index in the map. Deselecting leaves an empty non-null map, so
	 * getSelectedCount returns 0 either way.
	 */
	public void selectAll(boolean selected) {
		if (selected) {
			if (null == checkedPositions && null != items) {
				checkedPositions = new SparseIntArray(items.size());
			}
			if (null != checkedPositions) {
				for (int i = 0; i < items.size(); ++i) {
					checkedPositions.put(i, i);
				}
			}
		} else {
			if (null != checkedPositions) {
				checkedPositions.clear();
			} else {
				checkedPositions = new SparseIntArray(0);
			}
		}
		notifySelectionChanged();
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener l) {
		listener = l;
	}

	/**
	 * Only sets the flag; rows change when the list is redrawn.
	 */
	public void setEditing(boolean edit) {
		editing = edit;
	}

	public void setItems(LinkedList<DownloadTask> downloadItems) {
		this.items = downloadItems;
	}

	public void refreshItemView(View view) {
		bindItemView(view);
	}

	/**
	 * A lighter refresh for periodic updates. It touches only rows whose task is downloading
	 * (state 0), and formats speed through FileSizeUtils instead of plain KB/S.
	 */
	public void updateProgressView(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (null == holder)
			return;
		if (holder.position < 0 || holder.position >= items.size())
			return;

		DownloadTask item = items.get(holder.position);
		if (null == item)
			return;

		if (item.state != 0) // 只做下载的进度刷新
			return;

		if (null != holder.mode1Progress) {
			if (item.totalBytes > 0) {
				holder.mode1Progress.setProgress((int)(item.downloadedBytes * 100L / item.totalBytes));
			} else {
				holder.mode1Progress.setProgress(0);
			}
		}
		if (null != item.speedTracker) {
			holder.mode1SecondTitle.setText(FileSizeUtils.formatSize((long) item.speedTracker.calculateSpeed(item.downloadedBytes), true) + "/S");
		} else {
			holder.mode1SecondTitle.setText("0KB/S");
		}
	}
}
