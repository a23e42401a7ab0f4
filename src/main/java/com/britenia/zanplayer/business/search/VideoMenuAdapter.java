/*
 * Feeds the two menu labels into item_video_menu rows, reusing a row view when the list offers
 * one.
 */
package com.britenia.zanplayer.business.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zms.android.R;

/**
 * The web page's menu: item 0 shares the page, item 1 opens it in the browser. JsBridgeActivity
 * acts on the clicked position.
 */
public class VideoMenuAdapter extends BaseAdapter {

    /**
     * The order here is the position JsBridgeActivity acts on, so moving an entry changes what a
     * tap does.
     */
    private static final int[] MENU_ITEMS = {R.string.video_menu_share, R.string.video_menu_browser};

    private LayoutInflater inflater;
    private Context context;

    public VideoMenuAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return MENU_ITEMS.length;
    }

    @Override
    public String getItem(int position) {
        // Reads the label through the context, so it follows the current language.
        return context.getString(MENU_ITEMS[position]);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, matching the share and browser indexes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_video_menu, parent, false);
        }
        // The label view is looked up on every call, since no holder is kept on reused rows.
        TextView textView = (TextView) view.findViewById(R.id.textview_menu);
        textView.setText(getItem(position));
        return view;
    }
}
