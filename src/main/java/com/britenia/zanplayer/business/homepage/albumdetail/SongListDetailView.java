package com.britenia.zanplayer.business.homepage.albumdetail;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.britenia.zanplayer.business.homepage.SongListAdapter;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;

import java.util.ArrayList;

/**
 * Song page of the album and box pages, and the singer page's songs tab (SingerSongListView): one
 * row per song, all shown at once inside the page's ScrollView. Tapping a row adds that song to the
 * playlist and plays it.
 */
public class SongListDetailView extends LinearLayout {

    /**
     * Height of all rows, read by the page to size its ViewPager.
     */
    public int minHeight = 0;

    private SongListAdapter adapter;

    public SongListDetailView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        adapter = new SongListAdapter(context);
        adapter.setClickListener(new SongListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PlayerTask item) {
                ArrayList<PlayerTask> tasks = new ArrayList<PlayerTask>();
                tasks.add(item);
                PlayerManager2 manager = PlayerManager2.getInstance(getContext().getApplicationContext());
                manager.replacePlaylist(tasks);
                manager.playById(item.mSongId);
            }
        });
    }

    public void setData(ArrayList<PlayerTask> songs) {
        adapter.setSongs(songs);
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, this);
            if (row != null) {
                addView(row);
            }
        }
        minHeight = measureContentHeight();
    }

    private int measureContentHeight() {
        int width = getResources().getDisplayMetrics().widthPixels;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }
}
