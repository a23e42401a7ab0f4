/*
 * Drives the song-picking list in the choose-song dialog, where every row starts ticked. Each
 * PlayerTask from setData is wrapped in a SelectableSong. The selected flag on that wrapper is the
 * state that row clicks flip, that selectAll and deselectAll set in bulk, that getView renders as
 * a check icon, and that getSelectedSongIds turns into a comma-separated id list. Rows show the
 * song name and a "- singer" line. setData and setPlayingId keep playingId in step with the
 * player.
 */
package com.britenia.zanplayer.member.player.box;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;
import com.zms.android.R;

import java.util.ArrayList;

public class ChooseSongAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Filled only by setData; list index, row position and item id are the same number.
     */
    private ArrayList<SelectableSong> items = new ArrayList<SelectableSong>();
    private Handler handler = new Handler();
    private ListView listView;
    public SongSelectListener listener;
    String playingId;
    Context context;

    /**
     * Stored as the row view's tag; position is refreshed on each bind, so the shared click
     * handler always acts on the song the recycled view currently shows.
     */
    public static final class ItemHolder {
        public TextView titleView;
        public TextView singerView;
        public LinearLayout containerView;
        public ImageView checkView;
        public int position;
    }

    public static interface SongSelectListener {
        void onSongSelected(PlayerTask task);
    }

    @Override
    public SelectableSong getItem(int position) {
        if (!StringUtils2.isEmpty(items)
                && (position >= 0 && position < items.size())) {
            return items.get(position);
        } else {
            return null;
        }

    }

    /**
     * Inner class, so each wrapper holds a reference to its adapter as well as the task and its
     * tick flag.
     */
    public class SelectableSong {
        public SelectableSong(PlayerTask task, boolean selected) {
            this.task = task;
            this.selected = selected;
        }

        public PlayerTask task;
        public boolean selected;
    }

    public ChooseSongAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
        this.context = ctx;
    }

    /**
     * Walks the rows in order and appends each ticked song id, with a comma only between ids:
     * ticked rows X and Z out of X, Y, Z yield "idX,idZ"; no ticked row yields "".
     */
    public String getSelectedSongIds() {
        if (items == null) {
            return null;
        }

        String songs = "";
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                if (songs.length() == 0) {
                    songs += items.get(i).task.mSongId;
                } else {
                    songs += ',' + items.get(i).task.mSongId;
                }
            }
        }
        return songs;
    }

    /**
     * Sets every flag to true and asks the list to rebind so the icons follow.
     */
    public void selectAll() {
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = true;
        }

        notifyDataSetChanged();
    }

    /**
     * Clears every flag and rebinds, mirroring selectAll.
     */
    public void deselectAll() {
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = false;
        }

        notifyDataSetChanged();
    }

    public void setListener(SongSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the id and rebinds the visible rows.
     */
    public void setPlayingId(String palyId) {
        this.playingId = palyId;

        notifyDataSetChanged();
    }

    /**
     * Clears the rows and adds one per task, each already ticked, so a fresh list reads back every
     * id. A null argument leaves no rows. If the player has a current task, its id becomes
     * playingId.
     */
    public void setData(ArrayList<PlayerTask> arrData) {
        if (items != null && items.size() > 0) {
            items.clear();
        }
        if (arrData != null) {
            for (int i = 0; i < arrData.size(); i++) {
                items.add(new SelectableSong(arrData.get(i), true));
            }
        }
        PlayerManager2 controller = PlayerManager2.getInstance(this.context
                .getApplicationContext());
        if (controller.getCurrentTask() != null) {
            playingId = controller.getCurrentTask().mSongId;
        }
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        final SelectableSong item = items.get(position);
        final PlayerTask task = item.task;
        if (task == null) {
            return null;
        }

        ItemHolder holder;
        // Only a new row is inflated and has its children looked up; a recycled view reuses the
        // holder kept in its tag.
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = inflater.inflate(R.layout.item_listview_choosesong,
                    null);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.textview_title);
            holder.singerView = (TextView) convertView
                    .findViewById(R.id.textview_singer);
            holder.checkView = (ImageView) convertView.findViewById(R.id.iv_choose);

            holder.position = position;

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // Rewritten on every bind because recycled views move between positions and the click
        // handler relies on this value.
        holder.position = position;

        holder.titleView.setText(task.mSongName);

        // The singer line is prefixed with "- " to follow the title.
        String singer = "- " + task.mSingerName;
        holder.singerView.setText(singer);

        // getDrawable(int) on Context exists from API 21, so the icon swap is limited to those
        // versions.
        if (Build.VERSION.SDK_INT >= 21) {
            if (item.selected) {
                holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_select));
            } else {
                holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_unselect));
            }
        }
        // On click, the holder comes from the view's tag. The row's flag is toggled and its icon
        // is updated directly, without a full rebind. An index no longer below the row count,
        // after the list shrank, is ignored.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemHolder holder = (ItemHolder) v.getTag();
                final int index = holder.position;

                if (index < items.size()) {
                    items.get(index).selected = !items.get(index).selected;
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (items.get(index).selected) {
                            holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_select));
                        } else {
                            holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_unselect));
                        }
                    }
                }
            }
        });

        return convertView;
    }
}
