/*
 * Backs a list of playlists whose rows show a cover, a name, a song count and a more button, with
 * a checkbox shown only in edit mode. Rows come from setData and are bound in getView. Row clicks
 * toggle selection in edit mode and otherwise go to the listener, while the more button reports
 * the row's position and playlist. Selection is a list of integer playlist ids, in which 0 counts
 * as no id, plus an allSelected flag that the select methods keep in step. removeSelected drops
 * the matching rows and then clears the selection.
 */
package com.britenia.zanplayer.business.box;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import java.util.ArrayList;

// 播放清单。
public class BoxAdapter extends BaseAdapter {
	private LayoutInflater inflater; // 布局填充器。
	private ArrayList<BoxModel> boxes = new ArrayList<BoxModel>(); // 数据集合。
	/**
	 * Holds boxed ids; 0 is never stored because select ignores it.
	 */
	private ArrayList<Integer> selectedIds = new ArrayList<Integer>(); // 选中的集合。
	
	private boolean editMode; // 是否是编辑模式。
	public BoxListener listener; // ListView 监听。
	
	private boolean allSelected = false; // 全部选中标记。
	
	/**
	 * Read in getView, so a change shows only on rows bound afterwards.
	 */
	public boolean moreButtonHidden = false; // more 按钮是否关闭。
	
	public interface BoxListener {
		public void onDataChanged(); // 数据改变。
		public void onMoreClick(int index, BoxModel box); // more 点击回调。
		public void onItemClick(BoxModel box); // item 点击回调。
		public void onSelectionChanged(); // 选中项改变。
	}
	
	private void notifyDataChanged() {
		if (listener != null) {
			listener.onDataChanged();
		}
	}
	
	private void notifySelectionChanged() {
		if (listener != null) {
			listener.onSelectionChanged();
		}
	}
	
	public BoxAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Removes by index, because remove(id) with an int argument would pick the remove-by-position
	 * overload. Clears allSelected and fires both callbacks.
	 */
	private void deselect(int id) {
		if (id == 0) {
			return;
		}
		
		if (selectedIds != null && selectedIds.contains(id)) {
			selectedIds.remove(selectedIds.indexOf(id));
		}
		
		allSelected = false;
		
		notifySelectionChanged();
		notifyDataChanged();
	}
	
	public boolean isAllSelected() {
		return allSelected;
	}
	
	/**
	 * Only adding an id can set allSelected, which happens when the id count equals the row count,
	 * such as the second id on two rows.
	 */
	public void select(int id) {
		if (id == 0) {
			return;
		}
		
		if (!selectedIds.contains(id)) {
			selectedIds.add(id);
		}
		
		if (selectedIds != null && boxes != null && boxes.size() > 0 && selectedIds.size() == boxes.size()) {
			allSelected = true;
		}
		
		notifySelectionChanged();
	}
	
	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public int getCount() {
		return boxes == null ? 0 : boxes.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (position < 0 || position >= boxes.size()) {
			return null;
		}
		
		final BoxModel box = boxes.get(position);
		if (box == null) {
			return null;
		}
		
		View contentView = null;
		BoxViewHolder holder = null;
		
		if (convertView == null) {
			holder = new BoxViewHolder();
			contentView = inflater.inflate(R.layout.item_listview_box_list_singleline, null);
			
			holder.checkBox = (CheckBox) contentView.findViewById(R.id.choice);
			holder.cover = (TXImageView) contentView.findViewById(R.id.image);
			holder.titleView = (TextView) contentView.findViewById(R.id.textview_title);
			holder.subtitleView = (TextView) contentView.findViewById(R.id.textview_subtitle);
			holder.moreButton = (Button) contentView.findViewById(R.id.btn_more);
			
			contentView.setTag(holder);
			
		} else {
			holder = (BoxViewHolder) convertView.getTag();
			contentView = convertView;
		}
		
		// Set on every bind, since a recycled row keeps its last visibility.
		holder.moreButton.setVisibility(moreButtonHidden ? View.GONE : View.VISIBLE);
		
		// The checkbox is reset on each bind because a reused row would otherwise show the
		// previous playlist's state.
		if (holder.checkBox != null) {
			if (isEditMode()) {
				holder.checkBox.setChecked(isSelected(box.boxId));
				holder.checkBox.setVisibility(View.VISIBLE);
				
			} else {
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.GONE);
			}
		}
				
		holder.cover.loadImageWithOptions(box.boxCover,
				ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
		
		holder.titleView.setText(box.boxName);
		holder.subtitleView.setText(box.songNum + "首歌曲");
		
		holder.moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMoreClick(position, box);
				}
			}
		});
		
		// The holder carries the playlist now bound, so the click handler below reads the current
		// one even after the row is recycled.
		holder.box = box;
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a listener nothing happens, including the checkbox toggle in edit mode.
				if (listener != null) {
					final BoxViewHolder tag = (BoxViewHolder) v.getTag();
					BoxModel box = tag.box;
					
					if (isEditMode()) {
						if (tag.checkBox.isChecked()) {
							tag.checkBox.setChecked(false);
							deselect(box.boxId);
							
						} else {
							tag.checkBox.setChecked(true);
							select(box.boxId);
						}
						
					} else {
						listener.onItemClick(box);
					}
				}
			}
		});
		
		return contentView;
	}
	
	public static final class BoxViewHolder {
		public int itemId;
		public CheckBox checkBox;
		public TXImageView cover;
		public TextView titleView;
		public TextView subtitleView;
		public Button moreButton;
		
		public BoxModel box;
	}
	
	@Override
	public BoxModel getItem(int position) {
		return (StringUtils2.isEmpty(boxes)  || position < 0 || position >= boxes.size()) ? null : boxes.get(position);
	}

	public int getSelectedCount() {
		return selectedIds == null ? 0 : selectedIds.size();
	}
	
	public ArrayList<Integer> getSelectedBoxIds() {
		return selectedIds;
	}
	
	public boolean isSelected(int id) {
		if (id == 0) {
			return false;
		}
		
		if (selectedIds == null) {
			return false;
		}
		
		// indexOf boxes the int, so the ids are compared by value.
		return selectedIds.indexOf(id) >= 0 ? true : false;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setListener(BoxListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Keeps the caller's list object itself; a null argument empties the list currently held
	 * instead. The selection is not touched.
	 */
	public void setData(ArrayList<BoxModel> arrData) {
		if (arrData != null) {
			boxes =  arrData;
		} else {
			boxes.clear();
		}
		
		notifyDataSetChanged();
		notifyDataChanged();
	}
	
	/**
	 * For each selected id, removes the first playlist with that id; for example, selected [7, 9]
	 * on ids [7, 8, 9] leaves [8]. Playlists with id 0 never match. The selection is then cleared,
	 * and both the list and the listener are told.
	 */
	public void removeSelected() {
		if (boxes == null) return;
		
		for (int selectedId : selectedIds) {
			BoxModel del = null;
			
			for (BoxModel box : boxes) {
				if (box == null) {
					continue;
				}
	
				if (box.boxId != 0 && box.boxId == selectedId) {
					del = box;
					break;
				}
			}
			
			if (del != null) {
				boxes.remove(del);
			}
		}
		
		clearSelection();
		
		notifyDataSetChanged();
		notifyDataChanged();
	}
	
	public void setEditMode(boolean isEdit) {
		editMode = isEdit;
	}
	
	public void clearSelection() {
		if (selectedIds != null) {
			selectedIds.clear();
		}
		
		allSelected = false;
		
		notifySelectionChanged();
	}
	
	public void toggleSelectAll() {
		if (allSelected) {
			clearSelection();
		} else {
			selectAll();
		}
	}
	
	/**
	 * Fires onSelectionChanged once per non-null row and once more here. allSelected ends true
	 * even if some rows are null or carry id 0.
	 */
	public void selectAll() {
		int count = boxes == null ? 0 : boxes.size();
		
		for (int i = 0; i < count; i++) {
			BoxModel t = boxes.get(i);
			if (t != null) {
				select(t.boxId);
			}
		}
		
		allSelected = true;
		
		notifySelectionChanged();
	}
}
