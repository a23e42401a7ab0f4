/*
 * A vertical LinearLayout that shows one child per adapter item, with no scrolling or recycling.
 * setAdapter moves the data-set observer to the new adapter and calls refresh, and refresh also
 * runs whenever that adapter reports a change. refresh trims surplus children, rebinds existing
 * ones and appends new ones. It attaches a click handler to each child that forwards the position
 * and id to the item click listener.
 */
package com.britenia.zanplayer.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class UnRollListView extends LinearLayout {
    private ViewGroup rootView;
    private UnRollAdapter adapter;
    /**
     * Refreshes this view whenever the attached adapter calls notifyDataSetChanged.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            refresh();
        }
    };
    private ItemClickListener itemClickListener = null;

    public UnRollListView(Context context) {
        super(context);
        init(context);
    }

    public UnRollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        rootView = this;
        setOrientation(VERTICAL);
    }

    /**
     * Example: with 5 children and a count of 3, children 4 and 3 are removed from the end, then
     * children 0 to 2 are passed back to getView as convertView. With 2 children and a count of 4,
     * children 0 and 1 are rebound, and views 2 and 3 are requested with a null convertView and
     * appended. A null adapter empties the view.
     */
    private void refresh() {
        int childCount;
        if (adapter == null) {
            removeAllViews();
        } else {
            childCount = getChildCount();
            int count = adapter.getCount();
            if (count < childCount) {
                for (int i = childCount - 1; i >= count; i--) {
                    removeViewAt(i);
                }
                childCount = getChildCount();
            }
            for (int i = 0; i < count; i++) {
                final int k = i;
                if (i < childCount) {
                    final View view = getChildAt(i);
                    adapter.getView(i, view, this);
                    // k fixes the position. The id is read from the adapter at click time, not
                    // when the listener is set.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(rootView, view, k, adapter.getItemId(k));
                            }
                        }
                    });
                } else {
                    final View view = adapter.getView(i, null, this);
                    addView(view, i);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(rootView, view, k, adapter.getItemId(k));
                            }
                        }
                    });
                }
            }
        }
    }

    public void setAdapter(UnRollAdapter adapter) {
        // Unregistering first stops the previous adapter's change notifications from refreshing
        // this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
        }

        refresh();
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public static interface ItemClickListener {
        public void onItemClick(ViewGroup parent, View view, int position, long id);
    }
}
