/*
 * Feeds a ListView with two kinds of row: section titles for items of type 1, and channel rows for
 * all other types. Each row view keeps a ViewHolder in its tag. getView uses that holder to decide
 * whether a recycled view fits the item's kind. The adapter also tracks the last tapped channel
 * row in playingPosition and shows an animated indicator only on that row. A tap on a type 2 row
 * first notifies OnChannelSelectListener, then moves the indicator and redraws the list.
 */
package com.britenia.zanplayer.business.radio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import java.util.ArrayList;

public class RadioAdapter extends BaseAdapter {

    /**
     * setItems copies entries into this list, so later changes to the caller's list do not affect
     * the rows shown.
     */
    private ArrayList<ColumnItem> items = new ArrayList<ColumnItem>();
    private LayoutInflater inflater;
    public OnChannelSelectListener onChannelSelectListener;
    /**
     * -1 means no row shows the playing indicator; only the row click handler changes it.
     */
    private int playingPosition = -1;

    public RadioAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
    }

    public void setOnChannelSelectListener(OnChannelSelectListener channelSelectListener) {
        onChannelSelectListener = channelSelectListener;
    }

    /**
     * A section holder fills only sectionTitle, while a channel holder fills only itemTitle, icon
     * and playingIcon. getView relies on which of these is null to tell the two kinds apart.
     */
    private View createItemView(final ColumnItem item) {
        if (inflater == null) {
            return null;
        }
        View view = null;
        if ( item.type == 1 ) {
            // Section title
            final ViewHolder holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_listitem_radiolist_section_title, null);
            holder.sectionTitle = (TextView) view.findViewById(R.id.item_title);
            view.setTag(holder);

        } else {
            // Others
            final ViewHolder holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_listitem_radiolist, null);
            holder.itemTitle = (TextView) view.findViewById(R.id.item_title);
            holder.icon = (TXImageView) view.findViewById(R.id.item_icon);
            holder.playingIcon = (ImageView) view.findViewById(R.id.imageview_playing);
            view.setTag(holder);
        }
        return view;
    }

    @Override
    public ColumnItem getItem(int position) {
        if ( items != null ) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so ids shift whenever setItems replaces the list.
        return position;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public void setItems(ArrayList<ColumnItem> arrData) {
        // Null or empty input is ignored: with five rows shown, setItems(empty) still leaves those
        // five rows and does not refresh.
        if (arrData == null || arrData.isEmpty()) {
            return;
        }
        // The old rows are cleared before the new ones are copied in, and notifyDataSetChanged
        // makes the ListView rebind every visible row.
        items.clear();
        items.addAll(arrData);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // An index outside the current list yields no view instead of an exception.
        if ( position < 0 || position >= items.size() ) {
            return null;
        }

        final ColumnItem item = items.get(position);
        if ( item == null ) {
            return null;
        }
        final View theConvertView = convertView;

        // A recycled view is reused only if it was built for the same kind of row
        if ( theConvertView == null )
            convertView = createItemView(item);
        else {
            ViewHolder theConvertHolder = (ViewHolder) theConvertView.getTag();
            // Example: a recycled channel row has a null sectionTitle, so a type 1 item gets a
            // freshly inflated section view instead of reusing it.
            if (item.type == 1 ) {
                // Section title
                if ( theConvertHolder.sectionTitle == null )
                    convertView = createItemView(item);
            } else {
                // Others
                if ( theConvertHolder.itemTitle == null )
                    convertView = createItemView(item);
            }
        }

        if ( convertView != null ) {

            final ViewHolder vHolder = (ViewHolder) convertView.getTag();
            // The row's current index is stored on the holder so the click handler can read it
            // from the tapped view's tag.
            vHolder.position = position;

            if (item.type == 1 ) {
                // Section title
                vHolder.sectionTitle.setText(item.title);

            } else {
                // Others
                vHolder.icon.loadImageWithOptions(item.imageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
                vHolder.itemTitle.setText(item.title);

                // Recycled views may still carry a running animation, so every channel row
                // explicitly shows and starts it, or hides and stops it.
                if ( playingPosition == position ) {
                    vHolder.playingIcon.setVisibility(View.VISIBLE);
                    AnimationDrawable animation = (AnimationDrawable)vHolder.playingIcon.getDrawable();
                    animation.start();
                } else {
                    vHolder.playingIcon.setVisibility(View.GONE);
                    AnimationDrawable animation = (AnimationDrawable)vHolder.playingIcon.getDrawable();
                    animation.stop();
                }
            }

            // A new listener is set on every bind so that it captures the item now shown in this
            // row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only channel rows can be selected
                    if( item.type != 2 )
                        return;

                    if ( onChannelSelectListener != null ) {
                        // The listener is told before the indicator moves, so it runs even when
                        // the row state is then redrawn.
                        onChannelSelectListener.onChannelSelect(item);
                    }
                    if ( v != null ) {
                        final ViewHolder holder = (ViewHolder)v.getTag();
                        if ( holder != null ) {
                            // Example: tapping row 3 sets playingPosition to 3, and the redraw
                            // shows the indicator on row 3 and hides it on the row marked before.
                            playingPosition = holder.position;
                            notifyDataSetChanged();
                        }
                    }
                }
            });

        }
        return convertView;
    }

    public static final class ViewHolder {
        public TextView sectionTitle;
        public TextView itemTitle;
        public TXImageView icon;
        public ImageView playingIcon;
        public int position;
    }

    public interface OnChannelSelectListener {
        void onChannelSelect(ColumnItem channelItem);
    }

}
