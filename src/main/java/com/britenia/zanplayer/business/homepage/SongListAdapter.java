/*
 * Shows a ranked song list with one inflated row per PlayerTask, plus a button that opens the
 * song's video page when it has a video id. setSongs copies a new batch into the adapter's own
 * list. getView binds each text field and sends a row tap to clickListener. It also wires the
 * button to VideoWebActivity using the Context kept by the constructor.
 */
package com.britenia.zanplayer.business.homepage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.utils.StringUtils2;
import com.zms.android.R;

import app.config.UrlConfig;

import java.util.ArrayList;

/**
 * 此Adapter继承自BaseAdapter，只支持列表显示模式
 */
public class SongListAdapter extends BaseAdapter {
    /**
     * View cache stored as each row's tag so a recycled row is rebound without findViewById.
     */
    public static final class SongHolder {
        public TextView title; //标题
        public TextView alias; //别名
        public TextView singerName; //歌手
        public TextView songHits; //人气
        public TextView songOrder; //排名
        public Button mvButton; //播放MV
        public int position;
    }

    private LayoutInflater inflater;
    private Context context;

    /**
     * Read when a row is tapped; while it is null, row taps do nothing.
     */
    public OnItemClickListener clickListener;

    private ArrayList<PlayerTask> songs = new ArrayList<>();

    public SongListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return songs == null ? 0 : songs.size();
    }

    @Override
    public PlayerTask getItem(int position) {
        // Returns null instead of throwing when StringUtils2 reports the list empty or the
        // position is outside 0..size-1.
        if (!StringUtils2.isEmpty(songs) && position >= 0 && position < songs.size()) {
            return songs.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Item被点击的监听函数
     */
    public interface OnItemClickListener {
        void onItemClick(PlayerTask item);
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Null or empty input leaves the current songs untouched; otherwise the element references are
     * copied, so later changes to the caller's list do not reach the adapter.
     */
    public void setSongs(ArrayList<PlayerTask> arrData) {
        if (arrData != null && ! arrData.isEmpty()) {
            songs.clear();
            songs.addAll(arrData);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        SongHolder holder;
        // For a position outside the list, or a null song, no row is built and null is returned.
        if (position >= 0 && position < songs.size()) {
            final PlayerTask song = songs.get(position);

            if (null == song) {
                return null;
            }

            // A recycled convertView must carry the SongHolder tag set below.
            if (convertView == null) {
                holder = new SongHolder();
                view = inflater.inflate(R.layout.item_listview_home_detail_songlist, null);

                holder.title = (TextView) view.findViewById(R.id.textview_title);
                holder.alias = (TextView) view.findViewById(R.id.textview_alias);
                holder.singerName = (TextView) view.findViewById(R.id.textview_singerName);
                holder.songHits = (TextView) view.findViewById(R.id.textview_songHits);
                holder.songOrder = (TextView) view.findViewById(R.id.textview_songOrder);
                holder.mvButton = (Button) view.findViewById(R.id.button_mv);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SongHolder) view.getTag();
            }

            holder.title.setText(song.mSongName);
            holder.alias.setText(song.mSongAlias);
            holder.singerName.setText(song.mSingerName);
            holder.songHits.setText(song.mSongHits);
            holder.songOrder.setText(song.mSongOrder);
            // The MV button shows only for a non-empty video id, but the alias line hides only
            // when the alias is null, so an empty alias still takes up its space.
            holder.mvButton.setVisibility(!TextUtils.isEmpty(song.mVideoId) ? View.VISIBLE : View.GONE);
            holder.alias.setVisibility(song.mSongAlias != null ? View.VISIBLE : View.GONE);

            // 点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != clickListener) {
                        clickListener.onItemClick(song);
                    }
                }
            });

            // Copy that the anonymous button listener can capture, so it reaches this row's
            // button.
            final SongHolder finalHolder = holder;
            holder.mvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the id when tapped; with no id the button hides itself instead of
                    // opening a page.
                    if (song.mVideoId != null && !song.mVideoId.isEmpty()) {
                        String url = String.format("https://" + UrlConfig.WWW_HOST + "/video/%s.html", song.mVideoId);
                        VideoWebActivity.start(context, url, song.mSongName, song.mAlbumUrl);
                    } else {
                        finalHolder.mvButton.setVisibility(View.GONE);
                    }
                }
            });
        }
        return view;
    }
}
