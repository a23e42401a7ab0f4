package com.britenia.zanplayer.business.homepage.albumdetail;

import android.content.Context;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.homepage.DetailInfoView;
import com.zms.android.R;

/**
 * Details page of the album page: title, singer, type, language and genre, and the album's intro.
 */
public class AlbumDetailView extends DetailInfoView {

    /**
     * Height of the filled page, read by the album page to size its ViewPager.
     */
    public int minHeight = 0;

    public AlbumDetailView(Context context) {
        super(context);
    }

    public void setData(ColumnItem album) {
        if (album == null) {
            return;
        }
        minHeight = fill(album.albumTitle,
                getContext().getString(R.string.detail_album_singer, album.artistName),
                getContext().getString(R.string.detail_album_info, album.albumType, album.albumLang, album.albumGenre),
                album.description);
    }
}
