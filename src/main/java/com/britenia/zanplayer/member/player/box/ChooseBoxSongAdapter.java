/*
 * Backs a ListView of PlayerTask rows that the user ticks on and off, with every row starting
 * unticked. setData wraps each task in a SelectableBoxSong. The selected flag on that wrapper is
 * the state that getView draws, that row clicks toggle, that selectAll and deselectAll overwrite,
 * and that getSelectedSongIds reads back as a comma-joined id string. setData also copies the
 * current task's song id from PlayerManager2 into playingId. setPlayingId stores a new id and
 * redraws.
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
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;
import com.zms.android.R;

import java.util.ArrayList;

public class ChooseBoxSongAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Created at construction and only cleared and refilled by setData; entry n is row n, and
     * getItemId returns n as the id.
     */
    private ArrayList<SelectableBoxSong> items = new ArrayList<SelectableBoxSong>();
    private Handler handler = new Handler();
    public BoxSongSelectListener listener;
    Context context;
    String playingId;

    private ListView listView;

    /**
     * Cached in each row view's tag so recycled rows skip findViewById; position is rewritten on
     * every bind so a click toggles the row now shown in that view.
     */
    public static final class BoxItemHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView checkView;
        public int position;
    }

    public static interface BoxSongSelectListener {
        void onSongSelected(PlayerTask task);
    }

    @Override
    public SelectableBoxSong getItem(int position) {
        if (!StringUtils2.isEmpty(items)
                && (position >= 0 && position < items.size())) {
            return items.get(position);
        } else {
            return null;
        }

    }

    /**
     * Pairs a task with its tick state; being a non-static inner class, each instance keeps a
     * reference to its adapter.
     */
    public class SelectableBoxSong {
        public SelectableBoxSong(PlayerTask task, boolean selected) {
            this.task = task;
            this.selected = selected;
        }

        public PlayerTask task;
        public boolean selected;
    }

    public ChooseBoxSongAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
        this.context = ctx;
    }

    /**
     * Joins the ids of ticked rows in list order with commas and no trailing comma: rows A
     * (ticked), B, C (ticked) give "idA,idC"; with nothing ticked the result is an empty string.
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
     * Ticks every row and redraws; deselectAll below does the same with false.
     */
    public void selectAll() {

        if (items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = true;
        }

        // notifyDataSetChanged makes the ListView rebind its visible rows, so getView repaints
        // each check icon from the new flags.
        notifyDataSetChanged();
    }

    public void deselectAll() {

        if (items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = false;
        }

        notifyDataSetChanged();
    }

    public void setListener(BoxSongSelectListener listener) {
        this.listener = listener;
    }

    public void setPlayingId(String palyId) {
        this.playingId = palyId;

        notifyDataSetChanged();
    }

    /**
     * Replaces all rows with the given tasks, each unticked; a null list leaves the adapter empty.
     * playingId is then taken from the player's current task if there is one, otherwise it keeps
     * its earlier value.
     */
    public void setData(ArrayList<PlayerTask> arrData) {
        if (items != null && items.size() > 0) {
            items.clear();
        }
        if (arrData != null) {
            for (int i = 0; i < arrData.size(); i++) {
                items.add(new SelectableBoxSong(arrData.get(i), false));
            }
        }
        // The application context is used to reach the PlayerManager2 instance.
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
        final SelectableBoxSong item = items.get(position);
        final PlayerTask task = item.task;
        if (task == null) {
            return null;
        }

        BoxItemHolder holder;
        // Inflate and look up child views only for a new row; a recycled convertView already
        // carries its holder in its tag.
        if (convertView == null) {
            holder = new BoxItemHolder();
            convertView = inflater.inflate(R.layout.item_listview_chooseboxsong,
                    null);
            holder.titleView = (TextView) convertView
                    .findViewById(R.id.textview_title);
            holder.subtitleView = (TextView) convertView
                    .findViewById(R.id.textview_subtitle);
            holder.checkView = (ImageView) convertView.findViewById(R.id.iv_choose);

            holder.position = position;

            convertView.setTag(holder);
        } else {
            holder = (BoxItemHolder) convertView.getTag();
        }
        // Set on every bind, new or recycled, because the click handler reads the row index from
        // this holder.
        holder.position = position;

        holder.titleView.setText(task.mSongName);
        holder.subtitleView.setText(task.mAlbumName + " - " + task.mSingerName);
        // Context.getDrawable needs API 21, so the check icon is swapped only on 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            if (item.selected) {
                holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_select));
            } else {
                holder.checkView.setImageDrawable(context.getDrawable(R.drawable.edit_checkbox_unselect));
            }
        }
        // A new listener is set on each bind. It takes the holder from the clicked view's tag,
        // flips that row's flag and swaps the icon in place without notifyDataSetChanged, so only
        // this row repaints. The index check skips a stale index left past the end after setData
        // shrank the list.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BoxItemHolder holder = (BoxItemHolder) v.getTag();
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
