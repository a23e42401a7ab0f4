/*
 * Base adapter that shows each list row as equal-width columns, one per id in itemIds, inside the
 * row layout given to setLayoutId. getView inflates a row only when no recycled view is passed in.
 * It sizes the columns from itemSize, which is computed on the first inflation. It then calls
 * initItemView once per new column and bindItemView for every column with the row position.
 * Subclasses supply getCount and getItem. Mode, gap and ids affect sizing only if set before the
 * first getView, because itemSize is cached from then on.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.zms.android.R;

import app.display.AppBootstrap;

public abstract class SingleLineAdapter extends BaseAdapter {
    public Context context;
    protected LayoutInflater inflater;

    /**
     * MODE_MATCH and MODE_WRAP equal the LayoutParams MATCH_PARENT and WRAP_CONTENT values, and
     * computeItemSize copies them straight into itemSize.margin.
     */
    public static final int MODE_MATCH = -1;
    public static final int MODE_WRAP = -2;
    public static final int MODE_FIT = 0;		//自适应	按默认比例
    public static final int MODE_FIXED = 1;		//自适应	按正方形

    protected int screenWidth = 0;
    protected int layoutMode = MODE_WRAP;
    protected ItemSize itemSize;

    private int layoutId;
    private int[] itemIds = new int[]{R.id.itemLayout1, R.id.itemLayout2, R.id.itemLayout3};

    private int defaultWidth = 1;
    private int defaultHeight = 1;
    protected int columnGap = 0;

    public SingleLineAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Column width is AppBootstrap.screenWidth minus the row's horizontal padding and the gaps
     * between columns, split with integer division: 1080 px, padding 60, gap 20 and three columns
     * give (1080-60-40)/3 = 326. The height kept in margin then follows the mode; MODE_FIT after
     * setDefaultSize(16, 9, ...) gives 326*9/16 = 183.
     */
    public void computeItemSize(View v){
        itemSize = new ItemSize();
        int itemCount = this.getColumnCount();	//一行最多有几个
        int padding = v.getPaddingLeft() + v.getPaddingRight();
        int gapWidth = columnGap * (itemCount-1);
        itemSize.width = (AppBootstrap.screenWidth - padding - gapWidth) / itemCount;
        if (layoutMode == MODE_FIT) {
            itemSize.margin = itemSize.width * defaultHeight / defaultWidth;
        }
        else if (layoutMode == MODE_FIXED) {
            itemSize.margin = itemSize.width;
        }
        else {
            itemSize.margin = layoutMode;
        }
    }

    protected int getColumnCount() {
        return itemIds.length;
    }

    public void setLayoutMode(int layoutMode, int columnGap){
        this.layoutMode = layoutMode;
        this.columnGap = columnGap;
    }

    public void setDefaultSize(int width, int height, int columnGap){
        this.layoutMode = MODE_FIT;
        this.defaultWidth = width;
        // A zero height is stored as 1; the width is stored as given and is the divisor in
        // computeItemSize.
        this.defaultHeight = (height != 0) ? height : 1;
        this.columnGap = columnGap;
    }

    /**
     * This also sets the column count, since getColumnCount returns this array's length.
     */
    public void setItemIds(int[] ids) {
        this.itemIds = ids;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int columnCount = getColumnCount();
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);

            // Size comes only from the first row ever inflated and is reused for every later row.
            if (this.itemSize == null) {
                this.computeItemSize(convertView);
            }

            holder = new ViewHolder();
            holder.columns = new LinearLayout[columnCount];
            for (int j = 0; j < columnCount; j++) {
                holder.columns[j] = (LinearLayout)convertView.findViewById(itemIds[j]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Half the gap goes on each inner side, so neighbouring columns end up columnGap
                // apart and the outer edges get none: gap 20 gives 0|10, 10|10, 10|0 for three
                // columns; a single column takes the first branch.
                if (j == 0) { params.leftMargin = 0; params.rightMargin = columnGap / 2;}
                else if (j == columnCount-1) { params.leftMargin = columnGap / 2; params.rightMargin = 0;}
                else {params.leftMargin = columnGap / 2; params.rightMargin = columnGap / 2;}
                // The computed width replaces MATCH_PARENT so all columns are equally wide.
                params.width = itemSize.width;
                holder.columns[j].setLayoutParams(params);

                initItemView(holder.columns[j]);
            }

            convertView.setTag(holder);
        }

        // Recycled rows skip creation and are only rebound here.
        holder = (ViewHolder)convertView.getTag();
        for (int j = 0; j < columnCount; j++) {
            bindItemView(holder.columns[j], position, j);
        }

        return convertView;
    }

    public void initItemView(View v){

    }

    public void bindItemView(View v, int position, int column){

    }

    public void setLayoutId(int id){
        this.layoutId = id;
    }

    public class ViewHolder{
        public LinearLayout[] columns;
    }

    public class ItemSize{
        public int width;
        public int margin;//高度 也放在margin中
    }

    public class ColumnLayout{
        public int left;
        public int top;
        public int right;
        public int bottom;
    }
}
