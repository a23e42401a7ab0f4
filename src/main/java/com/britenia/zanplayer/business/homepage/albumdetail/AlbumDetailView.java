package com.britenia.zanplayer.business.homepage.albumdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.zms.android.R;

/**
 * Details page of the album page: title, singer, type, language and genre, and the album's intro.
 */
public class AlbumDetailView extends LinearLayout {

    /**
     * Height of the filled page, read by the album page to size its ViewPager.
     */
    public int minHeight = 0;

    private TextView nameText;
    private TextView subtitleText;
    private TextView infoText;
    private TextView introText;

    public AlbumDetailView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_detail_info, this);
        nameText = (TextView) findViewById(R.id.textview_detail_name);
        subtitleText = (TextView) findViewById(R.id.textview_detail_subtitle);
        infoText = (TextView) findViewById(R.id.textview_detail_info);
        introText = (TextView) findViewById(R.id.textview_detail_intro);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    public void setData(ColumnItem album) {
        if (album == null) {
            return;
        }
        nameText.setText(album.albumTitle);
        subtitleText.setText(getContext().getString(R.string.detail_album_singer, album.artistName));
        infoText.setText(getContext().getString(R.string.detail_album_info, album.albumType, album.albumLang, album.albumGenre));
        introText.setText(album.description);
        minHeight = measureContentHeight();
    }

    private int measureContentHeight() {
        int width = getResources().getDisplayMetrics().widthPixels;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }
}
