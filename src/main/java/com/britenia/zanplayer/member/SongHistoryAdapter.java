/*
 * Renders SongModel rows with a cover, title, artist and album name, plus a checkbox that appears
 * only in edit mode. Selection is kept as a list of song ids turned into strings, together with an
 * allSelected flag that toggleSelectAll reads. In normal mode a row tap goes to
 * ItemListener.onSongClick, and in edit mode it flips that song's selection. setSongs and
 * deselectId report onDataChanged, and selection changes report onSelectionChanged.
 */
package com.britenia.zanplayer.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import java.util.ArrayList;

public class SongHistoryAdapter extends BaseAdapter {

    public ItemListener listener;
    /**
     * Starts empty, so getCount is 0 until setSongs runs. setSongs keeps the caller's list object
     * rather than a copy.
     */
    private ArrayList<SongModel> songs = new ArrayList<SongModel>();
    private LayoutInflater inflater;
    /**
     * Holds songId + "" strings. The contains checks keep each id at most once.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    private boolean editMode;
    /**
     * Set by selectId when counts match or by selectAll, and cleared by deselectId and
     * clearSelection.
     */
    private boolean allSelected = false;

    public SongHistoryAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
    }

    private void updateEmptyState() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    public boolean isAllSelected() {
        return this.allSelected;
    }

    public void selectId(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (!selectedIds.contains(id)) {
            selectedIds.add(id);
        }

        // All are marked selected once the id count equals the row count. With 3 songs, selecting
        // the third distinct id makes 3 == 3 and sets the flag.
        if (selectedIds != null && songs != null && songs.size() > 0) {
            if (selectedIds.size() == songs.size()) {
                allSelected = true;
            }
        }
        notifySelectionChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean mode) {
        this.editMode = mode;
    }

    @Override
    public SongModel getItem(int position) {
        SongModel result;
        // Returns null for an empty list or any position outside 0 to size-1, instead of throwing.
        if (StringUtils2.isEmpty(songs)) {
            result = null;
        } else {
            if (position < 0 || position >= songs.size()) {
                result = null;
            } else {
                result = songs.get(position);
            }
        }
        return result;
    }

    public int getSelectedCount() {
        return selectedIds == null ? 0 : selectedIds.size();
    }

    @Override
    public int getCount() {
        return songs == null ? 0 : songs.size();
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified only by position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        SongModel entry;
        // Returns null for out-of-range positions or null entries.
        if (position < 0 || position >= songs.size()) {
            return null;
        }
        entry = songs.get(position);
        if (entry == null) {
            return null;
        }

        // A new row is inflated only when no recycled view is given; recycled rows reuse the
        // holder stored in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_listview_songs_list, null);

            holder.checkBox = (CheckBox) view.findViewById(R.id.choice);
            holder.thumbnail = (TXImageView) view.findViewById(R.id.image);
            holder.titleView = (TextView) view.findViewById(R.id.textview_title);
            holder.subtitleView = (TextView) view.findViewById(R.id.textview_subtitle);
            holder.albumView = view.findViewById(R.id.textview_albumname);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        if (isEditMode()) {
            holder.checkBox.setChecked(isSelected(entry.songId + ""));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            // Recycled rows may carry a checked box from edit mode, so it is reset and hidden
            // here.
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
        }
        holder.thumbnail.loadImageWithOptions(entry.albumCover, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, false);
        holder.titleView.setText(entry.songName);

        holder.subtitleView.setText(entry.artistName);
        holder.albumView.setText(entry.albumName);

        // A fresh listener is set on every bind, so a recycled row always acts on the song most
        // recently bound to it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode()) {
                    if (v != null) {
                        // The listener sits on the row itself, so v's tag is this row's holder.
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (holder != null && holder.checkBox != null) {
                            if (holder.checkBox.isChecked()) {
                                holder.checkBox.setChecked(false);
                                deselectId(entry.songId + "");
                            } else {
                                holder.checkBox.setChecked(true);
                                selectId(entry.songId + "");
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onSongClick(entry);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter the selection.
     */
    public ArrayList<String> getSelectedIds() {
        return this.selectedIds;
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

    public void deselectId(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (selectedIds != null) {
            if (selectedIds.contains(id)) {
                selectedIds.remove(id);
            }
        }
        // Cleared even when the id was not selected. This also sends onDataChanged, so the
        // fragment re-checks the empty panel.
        allSelected = false;

        notifySelectionChanged();
        updateEmptyState();
    }

    public void clearSelection() {
        if (selectedIds != null) {
            selectedIds.clear();
        }
        allSelected = false;

        notifySelectionChanged();
    }

    public void toggleSelectAll() {
        // The choice rests on the flag, not on comparing counts at this moment.
        if (allSelected) {
            clearSelection();
        } else {
            selectAll();
        }
    }

    /**
     * Each selectId call notifies the listener, so n songs give n+1 onSelectionChanged calls. The
     * flag is set at the end whatever the id count.
     */
    public void selectAll() {
        int size = songs == null ? 0 : songs.size();
        SongModel song;
        for (int index = 0; index < size; index++) {
            song = songs.get(index);
            if (song != null) {
                selectId(song.songId + "");
            }
        }
        allSelected = true;

        notifySelectionChanged();
    }

    public void setListener(ItemListener mListener) {
        this.listener = mListener;
    }

    public void setSongs(ArrayList<SongModel> aSongs) {
        if (aSongs != null) {
            songs = aSongs;
        } else {
            // A null argument clears the current list in place, emptying whatever list object was
            // passed in earlier.
            songs.clear();
        }
        // Notifies first, so onDataChanged reads the updated getCount.
        notifyDataSetChanged();
        updateEmptyState();
    }

    public static final class ViewHolder {
        public int position;
        public CheckBox checkBox;
        public TXImageView thumbnail;
        public TextView titleView;
        public TextView subtitleView;
        public TextView albumView;
    }

    /**
     * Callbacks from the adapter to its host. None of them are called when no listener is set.
     */
    public interface ItemListener {
        void onSongClick(SongModel songs);

        void onSelectionChanged();

        void onDataChanged();
    }
}
