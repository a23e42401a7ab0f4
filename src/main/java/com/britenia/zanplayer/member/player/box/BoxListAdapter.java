/*
 * Adapter for a ListView of boxes, showing one row per BoxModel with its name, song count and
 * cover image. Data enters only through replaceBoxes, which either clears the list or appends to
 * it and then calls notifyDataSetChanged. Rows are recycled through a ViewHolder kept as each row
 * view's tag, so findViewById runs only when a row is first inflated.
 */
package com.britenia.zanplayer.member.player.box;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import java.util.ArrayList;

public class BoxListAdapter extends BaseAdapter {

    Context context;
    private ArrayList<BoxModel> boxes = new ArrayList<BoxModel>();
    private Handler handler = new Handler();
    private LayoutInflater inflater;

    private ListView listView;
    String name;

    /**
     * Holds a row's child views; position is overwritten on every bind, because a recycled row may
     * show a different box.
     */
    public final static class ViewHolder {
        public int position;
        public TextView titleView;

        public TextView subtitleView;
        public TXImageView coverView;
        public ImageView chooseView;
    }

    public BoxListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public BoxModel getItem(int position) {
        // Returns null for an empty list or an out-of-range position instead of throwing.
        if (StringUtils2.isEmpty(boxes) || position < 0 || position >= boxes.size()) {
            return null;
        }
        return boxes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same box can get a different id after the list changes.
        return position;
    }

    
    public ItemSelectListener itemListener;
    public void setItemListener(ItemSelectListener listener) {
    	itemListener = listener;
    }
    
    // 传入null时清空，否则追加到现有列表
    public void replaceBoxes(ArrayList<BoxModel> arrData) {
    	if (arrData == null)
    		boxes.clear();
    	else {
    		// Appends model references one by one; for example, passing 3 boxes when 2 are already
    		// held gives 5 rows.
    		for(int i = 0; i<arrData.size(); i++) {
    			BoxModel model = arrData.get(i);
    			boxes.add(model);
    		}
    	}
        notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		return (boxes == null ? 0 : boxes.size());
	}

    @Override
    public View getView(final int pos, View convertView, ViewGroup root) {

    	// Out-of-range positions and null models yield a null view rather than an exception.
    	if (pos < 0 || pos >= boxes.size())
    		return null;
    	
    	final BoxModel model = boxes.get(pos);
    	if (model == null) {
    		return null;
    	}
    	
        ViewHolder cellHolder = null;

        // Inflates and caches the child views only for new rows; recycled rows reuse the holder
        // from the tag.
        if (convertView == null) {
            cellHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listview_choosebox, null);
            cellHolder.titleView = (TextView)convertView.findViewById(R.id.textview_title);
            cellHolder.subtitleView = (TextView)convertView.findViewById(R.id.textview_subtitle);
            cellHolder.coverView = (TXImageView)convertView.findViewById(R.id.image);
            cellHolder.chooseView = (ImageView)convertView.findViewById(R.id.iv_choose);

            cellHolder.position = pos;
            convertView.setTag(cellHolder);

        } else {
            cellHolder = (ViewHolder) convertView.getTag();
        }

        final ViewHolder holder = cellHolder;
        holder.position = pos;

        holder.titleView.setText(model.boxName);
        // Appends the count to a fixed suffix; for example, songNum 12 shows 12首歌曲.
        holder.subtitleView.setText(model.songNum + "首歌曲");
        // Loads the cover center-cropped, with pic_bkd_default as the default drawable.
        holder.coverView.loadImageWithOptions(model.boxCover, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
        return convertView;
    }

    public interface ItemSelectListener {
        public void onItemSelected(PlayerTask task);
    }

    /**
     * Pairs a PlayerTask with a selected flag.
     */
    public class TaskSelection {
        public PlayerTask task;
        public boolean selected;

        public TaskSelection(PlayerTask t, boolean b) {
            this.task = t;
            this.selected = b;
        }
    }
}
