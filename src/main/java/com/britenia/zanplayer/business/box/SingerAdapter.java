/*
 * Backs a list of singers whose rows show a round-placeholder image, the singer's name and an
 * album count, plus a checkbox visible only in edit mode. setData supplies the rows and getView
 * binds them. Each row's click either toggles that singer's selection or passes the item to the
 * listener. Selection is stored as artist ids beside an allSelected flag, and removeSelectedItems
 * deletes the rows whose artist id is selected. Changing the edit mode triggers no refresh, so the
 * caller must redraw the list.
 */
package com.britenia.zanplayer.business.box;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import java.util.ArrayList;

public class SingerAdapter extends BaseAdapter {// 歌手适配器。
	private LayoutInflater inflater; // 布局填充器。
	private ArrayList<ColumnItem> items = new ArrayList<ColumnItem>(); // 数据集合。
	/**
	 * Artist ids rather than positions, kept unique by select, so the selection survives a new
	 * setData.
	 */
	private ArrayList<String> selectedIds = new ArrayList<String>(); // 选中的集合。
	
	private boolean editMode; // 是否是编辑模式。
	public SingerListener listener; // ListView 监听。
	
	private boolean allSelected = false; // 全部选中标记。
	
	public interface SingerListener {
		public void onDataChanged(); // 数据改变。
		public void onItemClick(ColumnItem singer); // 点击回调。
		public void onSelectionChanged(); // 选中项改变。
	}
	
	public void setListener(SingerListener listener) {
		this.listener = listener;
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
	
	public SingerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Stores the given list object itself rather than a copy; null empties whatever list is
	 * currently held.
	 */
	public void setData(ArrayList<ColumnItem> arrData) {
		if (arrData != null) {
			items =  arrData;
		} else {
			items.clear();
		}
		
		notifyDataSetChanged();
		notifyDataChanged();
	}
	
	/**
	 * Each selected id removes at most one row, the first whose artist id matches; for example,
	 * selected [x] on rows [x, y, x] leaves [y, x]. Afterwards the selection is cleared and both
	 * the list and the listener are notified.
	 */
	public void removeSelectedItems() {
		if (items == null) return;
		
		for (String selectedId : selectedIds) {
			ColumnItem del = null;
			
			for (ColumnItem item : items) {
				if (item == null) {
					continue;
				}
	
				if (item.artistId != null && item.artistId.equals(selectedId)) {
					del = item;
					break;
				}
			}
			
			if (del != null) {
				items.remove(del);
			}
		}
		
		clearSelection();
		
		notifyDataSetChanged();
		notifyDataChanged();
	}
	
	public void setEditMode(boolean isEdit) {
		editMode = isEdit;
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public boolean isAllSelected() {
		return allSelected;
	}
	
	/**
	 * Empty ids are skipped. allSelected turns true once the id count equals the row count, for
	 * example the second id on two rows.
	 */
	public void select(String id) {
		if (TextUtils.isEmpty(id)) {
			return;
		}
		
		if (!selectedIds.contains(id)) {
			selectedIds.add(id);
		}
		
		if (selectedIds != null && items != null && items.size() > 0 && selectedIds.size() == items.size()) {
			allSelected = true;
		}
		
		notifySelectionChanged();
	}
	
	/**
	 * Clears allSelected whether or not the id was present, and fires onDataChanged as well as
	 * onSelectionChanged.
	 */
	public void deselect(String id) {
		if (TextUtils.isEmpty(id)) {
			return;
		}
		
		if (selectedIds != null && selectedIds.contains(id)) {
			selectedIds.remove(id);
		}
		
		allSelected = false;
		
		notifySelectionChanged();
		notifyDataChanged();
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
	 * With n rows the listener hears onSelectionChanged n + 1 times. allSelected is forced true
	 * even if rows were null or lacked an artist id.
	 */
	public void selectAll() {
		int count = items == null ? 0 : items.size();
		
		for (int i = 0; i < count; i++) {
			ColumnItem t = items.get(i);
			if (t != null) {
				select(t.artistId);
			}
		}
		
		allSelected = true;
		
		notifySelectionChanged();
	}
	
	@Override
	public int getCount() {		
		return items == null ? 0 : items.size();
	}

	@Override
	public ColumnItem getItem(int position) {
		return (StringUtils2.isEmpty(items) || position < 0 || position >= items.size()) ? null : items.get(position);
	}

	public int getSelectedCount() {
		return selectedIds == null ? 0 : selectedIds.size();
	}
	
	/**
	 * Hands out the internal list itself, so edits by the caller change the selection.
	 */
	public ArrayList<String> getSelectedIds() {
		return selectedIds;
	}
	
	public boolean isSelected(String id) {
		if (TextUtils.isEmpty(id)) {
			return false;
		}
		
		if (selectedIds == null) {
			return false;
		}
		
		return selectedIds.contains(id);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns null for an out-of-range position or a null row. The checkbox is rebound on each
	 * call because a recycled row would otherwise keep the previous singer's check state.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (position < 0 || position >= items.size()) {
			return null;
		}
		
		final ColumnItem item = items.get(position);
		if (item == null) {
			return null;
		}
		
		View contentView = null;
		SingerViewHolder holder = null;
		
		if (convertView == null) {
			holder = new SingerViewHolder();
			contentView = inflater.inflate(R.layout.item_listview_singer_list_singleline, null);
			
			holder.checkBox = (CheckBox) contentView.findViewById(R.id.choice);
			holder.cover = (TXImageView) contentView.findViewById(R.id.image);
			holder.titleView = (TextView) contentView.findViewById(R.id.textview_title);
			holder.subtitleView = (TextView) contentView.findViewById(R.id.textview_subtitle);
			contentView.setTag(holder);
			
		} else {
			holder = (SingerViewHolder) convertView.getTag();
			contentView = convertView;
		}
		
		if (isEditMode()) {
			holder.checkBox.setChecked(isSelected(item.artistId));
			holder.checkBox.setVisibility(View.VISIBLE);
			
		} else {
			holder.checkBox.setChecked(false);
			holder.checkBox.setVisibility(View.GONE);
		}
		
		holder.cover.loadImageWithOptions(item.artistImage,
				ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);
		
		holder.titleView.setText(item.artistName);
		holder.subtitleView.setText("专辑数：" + item.albumTotal);
		
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Edit mode flips the checkbox in place and updates the selection without
				// redrawing the list; otherwise the item goes to the listener, if one is set.
				if (isEditMode()) {
					if (v != null) {
						final SingerViewHolder tag = (SingerViewHolder) v.getTag();
						if (tag != null && tag.checkBox != null) {
							if (tag.checkBox.isChecked()) {
								tag.checkBox.setChecked(false);
								deselect(item.artistId);
								
							} else {
								tag.checkBox.setChecked(true);
								select(item.artistId);
							}
						}
					}
					
				} else {
					if (listener != null) {
						listener.onItemClick(item);
					}
				}
			}
		});
		
		return contentView;
	}
	
	public static final class SingerViewHolder {
		public int itemId;
		public CheckBox checkBox;
		public TXImageView cover;
		public TextView titleView;
		public TextView subtitleView;
	}
}
