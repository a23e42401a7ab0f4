/*
 * A concrete pull-to-refresh ListView whose list is an inner ListView subclass implementing
 * ListHost. The wrapper's setEmptyView reaches ListView.setEmptyView through setHeaderView, while
 * the list's own setEmptyView is redirected back to the wrapper. Either entry point therefore
 * places the view in the wrapper's container and registers it with the list exactly once.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.britenia.zanplayer.view.pulltorefesh.ListHost;

public class PullToRefreshSimpleListView extends PullToRefreshHandleViewBase<ListView> {


    public PullToRefreshSimpleListView(Context context) {
        super(context);
    }

    public PullToRefreshSimpleListView(Context context, int mode) {
        super(context, mode);
    }

    public PullToRefreshSimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The cast holds because createRefreshableView always builds an EmptyViewListView, and the
        // override below widens its visibility to public.
        return ((EmptyViewListView)getRefreshableView()).getContextMenuInfo();
    }

    public void setAdapter(ListAdapter adapter){
        if(null != refreshableView){
            ((ListView)refreshableView).setAdapter(adapter);
        }
    }

    public void addListHeaderView(View headerView){
        if(null != refreshableView){
            ((ListView)refreshableView).addHeaderView(headerView);
        }
    }

    @Override
    protected final ListView createRefreshableView(Context context,AttributeSet attrs) {
        ListView lv = new EmptyViewListView(context, attrs);
        // The standard android.R.id.list id lets code that looks up lists by that id find this
        // one.
        lv.setId(android.R.id.list);
        return lv;
    }

    class EmptyViewListView extends ListView implements ListHost {
        public EmptyViewListView(Context context, AttributeSet attrs) {
            super(context, attrs);

        }

        @Override
        public void setHeaderView(View view) {
            super.setEmptyView(view);
        }

        @Override
        public ContextMenu.ContextMenuInfo getContextMenuInfo() {
            return super.getContextMenuInfo();
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Redirects any direct call to the wrapper, so the empty view always goes through the
            // wrapper's container.
            PullToRefreshSimpleListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            super.setAdapter(adapter);
        }
    }
}
