/*
 * Shows song column items either as one inflated text row per item or, for the image and
 * round-image types, as rows of cells laid out by SingleLineAdapter. The uiType passed to the
 * constructor picks the mode. It is only assigned there, and getCount, getView and bindItemView
 * all branch on it through usesRowLayout. In row mode the superclass calls initItemView for each
 * cell view and bindItemView with a row and column, which are turned into an item position. In
 * list mode buildListView inflates and binds the row itself. Both paths send taps to
 * clickListener.
 */
package com.britenia.zanplayer.business.homepage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.view.ExpandableEllipsizeText;
import com.britenia.zanplayer.view.SingleLineAdapter;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import app.display.AppBootstrap;

import java.util.ArrayList;

/**
 * 自定义列表Adapter，此Adapter同时支持列表模式和多列宫格模式
 */
public class SongColumnAdapter extends SingleLineAdapter {

    /**
     * Display modes for the constructor: TYPE_IMAGE and TYPE_ROUND_IMAGE select the row layout
     * here, while any other value goes down the single-item list path.
     */
    public static class UiType {
        public static final int TYPE_LIST = 1;
        public static final int TYPE_IMAGE = 2;
        public static final int TYPE_ROUND_IMAGE = 3;
        public static final int TYPE_VIDEO = 4;
    }

    private LayoutInflater inflater2;

    /**
     * Read inside each click handler when the tap happens, so replacing it later also affects rows
     * already bound; while it is null, taps do nothing.
     */
    public OnItemClickListener clickListener;

    /**
     * Owned backing list, replaced wholesale by setItems and indexed by flat item position in both
     * modes.
     */
    private ArrayList<ColumnItem> items = new ArrayList<ColumnItem>();

    private int uiType = UiType.TYPE_LIST;

    public SongColumnAdapter(Context context, int uiType) {
        super(context);
        inflater2 = LayoutInflater.from(context);
        this.uiType = uiType;

        // Only the grid types configure the superclass; list mode never calls its layout setters.
        if (usesRowLayout()) {
            setupRowLayout();
        }
    }

    private boolean usesRowLayout(){
        return uiType == UiType.TYPE_IMAGE || uiType == UiType.TYPE_ROUND_IMAGE;
    }

    private void setupRowLayout(){
        if (usesRowLayout()) {
            setLayoutId(R.layout.listitem_list_row);
            setItemIds(new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3});
            // Gap between cells is AppBootstrap.density times 5, truncated to an int, so 3.0 gives
            // 15 and 2.75 gives 13.
            final int column_space = (int)(AppBootstrap.density * 5.0F);
            setLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, column_space);
        }
    }


    /**
     * Caches the cell's child views once in a ColumnHolder tag so binding can skip findViewById;
     * bindItemView returns early for any view without this tag.
     */
    @Override
    public void initItemView(View convertView) {
        if (convertView != null) {
            ColumnHolder holder = new ColumnHolder();
            holder.icon = (TXImageView) convertView.findViewById(R.id.item_icon);
            holder.title = (ExpandableEllipsizeText) convertView.findViewById(R.id.item_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.item_subtitle);
            convertView.setTag(holder);
        }
    }

    @Override
    public void bindItemView(View convertView, int line, int index) {
        if (null == convertView || convertView.getTag() == null) {
            return;
        }
        final int pos = line * getColumnCount() + index; //pos为实际Item位置
        ColumnHolder holder = (ColumnHolder) convertView.getTag();
        // Cells past the end of the data are hidden, e.g. the last two cells of the third row when
        // 7 items fill three columns.
        if (pos < items.size()) {
            final ColumnItem item = getItem(pos);
            // A null entry leaves the cell exactly as it was last bound, including its visibility
            // and click handler.
            if (null == item) {
                return;
            }
            convertView.setVisibility(View.VISIBLE);
            // Each type reads different ColumnItem fields; the image type puts the subtitle field
            // in the title and hides the second line when the tagline is empty, so it takes no
            // space.
            if(uiType == UiType.TYPE_IMAGE) {
                holder.icon.loadImageWithOptions(item.imageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
                holder.title.setText(item.subtitle);

                if (!TextUtils.isEmpty(item.tagline)) {
                    holder.subtitle.setText(item.tagline);
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
            } else if(uiType == UiType.TYPE_VIDEO) {
                holder.icon.loadImageWithOptions(item.videoCover, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
                holder.title.setText(item.videoTitle);
            } else if (uiType == UiType.TYPE_ROUND_IMAGE) {
                holder.icon.loadImageWithOptions(item.roundImageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
                holder.title.setText(item.threeTitle);
                holder.subtitle.setVisibility(View.GONE);
            }

            // 点击事件
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != clickListener) {
                        clickListener.onItemClick(item);
                    }
                }
            });
        } else {
            convertView.setVisibility(View.GONE);
        }

    }

    /**
     * Returns null for an out-of-range position or a null item; a recycled convertView must carry
     * the ItemHolder tag set below.
     */
    private View buildListView(int position, View convertView, ViewGroup parent){
        View view = null;
        if (position < 0 || position >= items.size()) {
            return view;
        }
        final ColumnItem item = getItem(position);

        if (null == item) {
            return null;
        }

        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();
            // Inflated with a null parent, so the row root's layout params are not resolved
            // against the list.
            view = inflater2.inflate(R.layout.listitem_search_song_list, null);

            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
            holder.threeTitle = (TextView) view.findViewById(R.id.threetitle);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ItemHolder) view.getTag();
        }

        holder.position = position;
        holder.title.setText(item.title);
        holder.subtitle.setText(item.subtitle);
        holder.threeTitle.setText(item.threeTitle);

        // 点击事件
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != clickListener) {
                    clickListener.onItemClick(item);
                }
            }
        });

        return view;
    }

    /**
     * Row mode counts rows, rounding up: 7 items and 3 columns give 7 / 3 = 2, plus 1 for the
     * remainder, so 3; list mode counts items.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (usesRowLayout()) {
            int size = items != null ? items.size() : 0;
            count = size / getColumnCount();
            if (size % getColumnCount() > 0) {
                count++;
            }
        } else {
            count = items != null ? items.size() : 0;
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // List mode skips the superclass's row handling entirely.
        if (usesRowLayout() == false) {
            return buildListView(position, convertView, parent);
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public ColumnItem getItem(int position) {
        // ArrayList.get throws for a position outside 0..size-1; both binding paths check the
        // bounds before calling this.
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Item被点击的监听函数
     */
    public interface OnItemClickListener {
        void onItemClick(ColumnItem item);
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Null or empty input is ignored and the previous items stay shown; otherwise the elements are
     * copied into the owned list and a refresh is requested.
     */
    public void setItems(ArrayList<ColumnItem> arrData) {
        if (arrData != null && !arrData.isEmpty()) {
            items.clear();
            items.addAll(arrData);
            this.notifyDataSetChanged();
        }
    }

    private static class ColumnHolder {
        public TXImageView icon;
        public ExpandableEllipsizeText title;
        public TextView subtitle;
    }

    public static final class ItemHolder {
        public TextView title;
        public TextView subtitle;
        public TextView threeTitle;
        public int position;
    }
}
