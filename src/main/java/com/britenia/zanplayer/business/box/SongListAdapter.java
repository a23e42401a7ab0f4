/*
 * Backs a song list with PlayerTask rows and an edit mode in which rows carry checkboxes and can
 * be selected by song id. setSongs supplies the list, getView binds each row through a cached
 * ViewHolder, and a row tap either toggles selection in edit mode or goes to the listener's
 * onItemClick. Selection lives in selectedIds plus an allSelected flag that select, deselect,
 * selectAll and clearSelection keep in step, each reporting through onSelectionChanged.
 * deleteSelected removes the selected songs from the held list, then clears the selection and
 * reports onListChanged.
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

import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import java.util.ArrayList;

public class SongListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<PlayerTask> songs = new ArrayList<PlayerTask>();
    private boolean editMode;
    /**
     * Song ids of the chosen rows, kept without duplicates; ids rather than positions, so a
     * selection still names the same songs after rows are removed.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * Set by selectAll, or by select once the selected count reaches the song count; cleared by
     * deselect and clearSelection, and read by toggleSelectAll.
     */
    private boolean allSelected = false;
    public ItemActionListener listener;

    public interface ItemActionListener {
        void onItemClick(PlayerTask item);
        void onListChanged();
        void onSelectionChanged();
    }

    private void notifyListChanged(){
        if(listener != null){
            listener.onListChanged();
        }
    }

    private void notifySelectionChanged(){
        if(listener != null){
            listener.onSelectionChanged();
        }
    }

    public boolean isAllSelected(){
        return allSelected;
    }

    public void select(String songid){
        if(TextUtils.isEmpty(songid)){
            return;
        }
        // The contains check keeps an id from being counted twice, which the size comparison below
        // relies on; e.g. with 3 songs, selecting ids a, b, a, c sets allSelected only on c.
        if(!selectedIds.contains(songid)){
            selectedIds.add(songid);
        }
        if(selectedIds!=null && songs!=null && songs.size()>0){
            if(selectedIds.size()==songs.size()){
                allSelected = true;
            }
        }
        // Fires even when the id was already selected, so selectAll reports once per song with a
        // non-empty id here, plus once more itself.
        notifySelectionChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public SongListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return songs == null ? 0 : songs.size();
    }

    /**
     * Returns null rather than throwing for any position outside 0 to size minus 1.
     */
    public PlayerTask getItem(int position) {
        return StringUtils2.isEmpty(songs) || (position < 0 || position >= songs.size()) ? null
                : songs.get(position);
    }

    /**
     * The id is only the position, so it shifts when earlier rows are deleted.
     */
    public long getItemId(int position) {
        return position;
    }

    public int getSelectedCount(){
        return selectedIds==null ? 0 : selectedIds.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Out-of-range positions and null tasks give a null view instead of an exception.
        if(position<0 || position>=songs.size()){
            return null;
        }
        final PlayerTask task = songs.get(position);
        if(task==null){
            return null;
        }
        View currentView = null;
        ViewHolder holder = null;
        // New rows are inflated and their child views cached in a ViewHolder kept as the view's
        // tag; recycled rows reuse that holder, so each field below must be set on every bind to
        // replace the previous song's values.
        if (convertView == null) {
            holder = new ViewHolder();
            currentView = inflater.inflate(R.layout.item_listview_songs_list, null);
            holder.choice = (CheckBox) currentView.findViewById(R.id.choice);
            holder.cover = (TXImageView) currentView.findViewById(R.id.image);
            holder.title = (TextView) currentView.findViewById(R.id.textview_title);
            holder.subtitle = (TextView) currentView.findViewById(R.id.textview_subtitle);
            holder.albumName = (TextView) currentView.findViewById(R.id.textview_albumname);
            currentView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            currentView = convertView;
        }
        // Checkbox state comes from selectedIds, not from the recycled view, and is reset outside
        // edit mode so a reused row never shows a stale tick.
        if (isEditMode()) {
            holder.choice.setChecked(isSelected(task.mSongId));
            holder.choice.setVisibility(View.VISIBLE);
        } else {
            holder.choice.setChecked(false);
            holder.choice.setVisibility(View.GONE);
        }
        holder.cover.loadImageWithOptions(task.mAlbumUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default , true);
        holder.title.setText(task.mSongName);
        holder.subtitle.setText(" - "+task.mSingerName);
        holder.albumName.setText(task.mAlbumName);
        // A fresh listener is attached on each bind so it captures this row's task; the tag of the
        // tapped row is the holder set above, and its checkbox state decides whether the tap
        // deselects or selects.
        currentView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(isEditMode()){
                    if(v!=null){
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if(holder!=null && holder.choice!=null){
                            if (holder.choice.isChecked()) {
                                holder.choice.setChecked(false);
                                deselect(task.mSongId);
                            } else {
                                holder.choice.setChecked(true);
                                select(task.mSongId);
                            }
                        }
                    }
                }else{
                    if(listener != null){
                        listener.onItemClick(task);
                    }
                }
            }
        });
        return currentView;
    }

    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelected(String songid) {
        if(TextUtils.isEmpty(songid)){
            return false;
        }
        if(selectedIds==null){
            return false;
        }
        return selectedIds.contains(songid);
    }

    /**
     * For each selected id only the first song with an equal mSongId is removed, songs with a null
     * id are skipped, and removal acts on the list object given to setSongs.
     */
    public void deleteSelected() {
        if (songs == null){
            return;
        }
        for(String item: selectedIds){
            PlayerTask deleted = null;
            for(PlayerTask song: songs){
                if(song==null || song.mSongId==null){
                    continue;
                }
                if(song.mSongId.equals(item)){
                    deleted = song;
                    break;
                }
            }
            if(deleted!=null){
                songs.remove(deleted);
            }
        }
        // Clearing comes after the removal loop, which iterates selectedIds; clearing first would
        // leave nothing to delete.
        clearSelection();
        notifyDataSetChanged();
        notifyListChanged();
    }

    public void deselect(String songid) {
        if (TextUtils.isEmpty(songid)) {
            return;
        }
        if (selectedIds != null && selectedIds.contains(songid)) {
            selectedIds.remove(songid);
        }
        // Any deselection, even of an id that was not selected, drops allSelected; unlike select,
        // this also reports onListChanged.
        allSelected = false;
        notifySelectionChanged();
        notifyListChanged();
    }

    public void clearSelection() {
        if (selectedIds != null) {
            selectedIds.clear();
        }
        allSelected = false;
        notifySelectionChanged();
    }

    /**
     * Branches on the flag, not on a count, so once select has filled the list one id at a time
     * the next toggle clears it.
     */
    public void toggleSelectAll(){
        if(allSelected){
            clearSelection();
        }else{
            selectAll();
        }
    }

    public void selectAll() {
        int size = songs==null ? 0 : songs.size();
        for (int i=0;i<size;i++) {
            PlayerTask task = songs.get(i);
            if (task != null) {
                select(task.mSongId);
            }
        }
        // Set regardless of how many ids were added, so for an empty list the flag becomes true
        // with nothing selected.
        allSelected = true;
        notifySelectionChanged();
    }

    public static final class ViewHolder {
        public CheckBox choice;
        public TXImageView cover;
        public TextView title;
        public TextView subtitle;
        public TextView albumName;
        public int position;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * A non-null list is kept by reference, not copied; null empties the currently held list in
     * place. The current selection is left as it is.
     */
    public void setSongs(ArrayList<PlayerTask> arrData) {
        if(arrData!=null){
            songs = arrData;
        }else{
            songs.clear();
        }
        notifyDataSetChanged();
        notifyListChanged();
    }

    /**
     * Only stores the flag; rows show or hide their checkboxes when getView next binds them, for
     * example after notifyDataSetChanged.
     */
    public void setEditMode(boolean edit){
        editMode = edit;
    }
}
