/*
 * Wraps an AbsListView in a FrameLayout so that an empty view and a floating stub can be stacked
 * over it, and makes this object the list's own scroll listener. Each constructor registers this
 * object on the list once the base constructor has built it. A caller's listener is stored
 * separately and still receives every scroll call. Scroll callbacks record the visible window,
 * fire the first-item and last-item callbacks, and start header or footer refreshes in immediate
 * mode. isReadyForPullStart and isReadyForPullEnd tell the base class whether a pull gesture may
 * begin.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.britenia.zanplayer.view.pulltorefesh.ListHost;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> implements AbsListView.OnScrollListener{

	/**
	 * Holds the first visible position from the last time the last-item callback fired. It starts
	 * at -1, so the first arrival at the end of the list is never suppressed.
	 */
	private int lastNotifiedPosition = -1;
    private FrameLayout emptyViewContainer;
    private PullToRefreshBase.OnPullListener firstItemVisibleListener;
    private PullToRefreshBase.OnLoadListener lastItemVisibleListener;
    /**
     * Holds the caller's scroll listener. setOnScrollListener stores it here because the list's
     * own listener slot is taken by this object.
     */
    private AbsListView.OnScrollListener userScrollListener;
    /**
     * A subclass can set this through setLastItemVisible to make isReadyForPullEnd return true
     * even when the geometry check fails.
     */
    private boolean lastItemVisible = false;

    public PullToRefreshAdapterViewBase(Context context) {
        // Registers this wrapper as the list's scroll listener, so refreshableView must already
        // exist when the base constructor returns.
        super(context);
        ((AbsListView) refreshableView).setOnScrollListener(this);
    }

    public PullToRefreshAdapterViewBase(Context context, int mode) {
        super(context, mode);
        ((AbsListView) refreshableView).setOnScrollListener(this);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((AbsListView) refreshableView).setOnScrollListener(this);
    }

    @Override
    public abstract ContextMenu.ContextMenuInfo getContextMenuInfo();

    private View emptyView;
    /**
     * Detaches the old empty view from the container. The new view is made clickable, removed from
     * any former parent (a view can have only one parent), laid full size over the list in the
     * container, and then handed to the list. A null argument only detaches the current view.
     */
    public final void setEmptyView(View newEmptyView) {
        
        if(null != emptyView){
            emptyViewContainer.removeView(emptyView);
        }
        if(null != newEmptyView) {

            newEmptyView.setClickable(true);

            ViewParent newEmptyViewParent = newEmptyView.getParent();
            if (null != newEmptyViewParent && newEmptyViewParent instanceof ViewGroup) {
                ((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
            }
            emptyViewContainer.addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A ListHost list is reached through setHeaderView, which in the simple list calls
            // ListView.setEmptyView directly. Calling that list's overridden setEmptyView here
            // would route straight back into this method.
            if(refreshableView instanceof  ListHost){
                ((ListHost)refreshableView).setHeaderView(newEmptyView);
            }else {
                ((AbsListView) refreshableView).setEmptyView(newEmptyView);
            }
            emptyView = newEmptyView;
        }
    }

    protected void setLastItemVisible(boolean visible) {
        lastItemVisible = visible;
    }
    /**
     * onScroll records the visible window here. The header check in onScrollStateChanged needs
     * itemTotal > 0, and the initial value blocks it until the first scroll report.
     */
    protected int firstVisiblePosition = Integer.MAX_VALUE;
    protected int visibleEndPosition = -Integer.MAX_VALUE;
    protected int itemTotal = -Integer.MAX_VALUE;

    @Override
    protected boolean isReadyForPullEnd() {
        return isLastItemVisible()||this.lastItemVisible;
    }

    /**
     * Returns true when the list holds only internal views, or when the last non-footer position
     * is visible and its child's bottom is not below the list's bottom. Example: 21 items with one
     * internal footer need position 19 or later; if positions 12 to 19 are showing, child index 7
     * is checked.
     */
    private boolean isLastItemVisible() {
        final int count = ((AbsListView) refreshableView).getCount();
        final int lastVisiblePosition = ((AbsListView) refreshableView).getLastVisiblePosition();

        // With the default counts of 0 headers and 1 footer, a list holding only its footer counts
        // as being at its end, so an empty list can still be pulled.
        if (count == getNumberInternalViews()) {
            return true;
        } else if (lastVisiblePosition >= count - 1 - getNumberInternalFooterViews()) {

            final int lastVisibleChildIndex = lastVisiblePosition - ((AbsListView) refreshableView).getFirstVisiblePosition();
            final View lastVisibleChild = ((AbsListView) refreshableView).getChildAt(lastVisibleChildIndex);
            if (lastVisibleChild != null) {
                return lastVisibleChild.getBottom() <= ((AbsListView) refreshableView).getBottom();
            }
        }

        return false;
    }

    protected int getNumberInternalViews() {
        return getNumberInternalHeaderViews() + getNumberInternalFooterViews();
    }

    protected int getNumberInternalHeaderViews() {
        return 0;
    }

    /**
     * These defaults assume one internal footer row and no header rows; subclasses override them
     * to match the rows they actually add.
     */
    protected int getNumberInternalFooterViews() {
        return 1;
    }

    /**
     * Returning false here and in hasFooterView turns off the immediate header and footer refresh
     * in onScrollStateChanged. Subclasses that insert those rows override both.
     */
    protected boolean hasHeaderView() {
        return false;
    }

    protected boolean hasFooterView() {
        return false;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return isFirstItemVisible();
    }

    @Override
    protected void addRefreshableView(Context context, T refreshableView) {
        // The FrameLayout holds the list and, later, the empty view and popStub, each stacked
        // above it.
        emptyViewContainer = new FrameLayout(context);
        emptyViewContainer.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // When orientation is 17 the container gets zero base height and weight 1 along the
        // height; otherwise it gets zero base width and weight 1 along the width.
        if(orientation == 17){
            addView(emptyViewContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 1.0f));
        } else {
            addView(emptyViewContainer, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }
    }

    /**
     * Returns true only when position 0 is the first visible position and its child's top is at or
     * below the list's getTop value. A list scrolled partway into its first row therefore returns
     * false.
     */
    public boolean isFirstItemVisible() {
        final int firstVisiblePosition = ((AbsListView) refreshableView).getFirstVisiblePosition();
        if (firstVisiblePosition == 0) {
            final View firstVisibleChild = ((AbsListView) refreshableView).getChildAt(0);
            if (firstVisibleChild != null) {
                return firstVisibleChild.getTop() >= ((AbsListView) refreshableView).getTop();
            }
        }

        return false;
    }

    /**
     * Adds popStub on top of the list only once, using the stub's id to detect it. Returns false
     * when the container or stub is missing or the stub is already present.
     */
    protected boolean attachFooterLayout() {
        if(null != emptyViewContainer && null != popStub && null == emptyViewContainer.findViewById(popStub.getId())){
            emptyViewContainer.addView(popStub, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            emptyViewContainer.bringChildToFront(popStub);
            return true;
        }
        return false;
    }

    @Override
    public final void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

        if (null != userScrollListener) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // This fires on every scroll report while position 0 is first, not only on arrival at the
        // top.
        if (firstVisibleItem==0) {
            if (null != firstItemVisibleListener)
                firstItemVisibleListener.onPullStarted();
        }


        if( null != lastItemVisibleListener && visibleItemCount>0 && firstVisibleItem+visibleItemCount==totalItemCount && firstVisibleItem != lastNotifiedPosition) {
            lastNotifiedPosition = firstVisibleItem;
            lastItemVisibleListener.onLoadStarted();
        }

        // visibleEndPosition is exclusive, so it equals itemTotal when the last item is on screen.
        this.firstVisiblePosition = firstVisibleItem;
        this.visibleEndPosition = firstVisibleItem+visibleItemCount;
        this.itemTotal = totalItemCount;
    }


    @Override
    public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // In immediate footer mode, a state change while the last item is in view starts a footer
        // refresh, with refreshingListener taking priority. setFooterRefreshing runs before the
        // callback, so the !isFooterRefreshing guard blocks repeats.
        if (isImmediateFooter() && !isFooterRefreshing() && hasFooterView() && this.visibleEndPosition >= this.itemTotal) {
            if(null != refreshingListener){
                Log.i("Refresh", "onScrollStateChanged");
                setFooterRefreshing();
                refreshingListener.onFooterRefresh();
            }else if (null != refreshListener) {
                setFooterRefreshing();
                refreshListener.onFooterRefreshStart();
            }
        }else if (isImmediateHeader() && !isHeaderRefreshing() && hasHeaderView() && this.itemTotal > 0 && this.firstVisiblePosition == 0) {
            //header为逆向
            if(null != refreshingListener){
                Log.i("Refresh", "onScrollStateChanged");
                // This header branch runs only when the footer branch did not. It also needs at
                // least one item, with position 0 first visible.
                setHeaderRefreshing();
                refreshingListener.onHeaderRefresh();
            }else if (null != refreshListener) {
                setHeaderRefreshing();
                refreshListener.onHeaderRefreshStart();
            }
        }
        // Once scrolling stops, revealHeaderStubIfRefreshing is called so the base class can act
        // on a refresh still in progress.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            revealHeaderStubIfRefreshing();
        }

        // The caller hears the state change last, after any refresh has been started.
        if (null != userScrollListener) {
            userScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public final void setOnFirstItemVisibleListener(PullToRefreshBase.OnPullListener listener) {
        firstItemVisibleListener = listener;

    }

    public final void setOnLastItemVisibleListener(PullToRefreshBase.OnLoadListener listener) {
        lastItemVisibleListener = listener;

    }

    /**
     * Shadows AbsListView's registration path. The listener is only stored and then called from
     * onScroll and onScrollStateChanged, so this wrapper stays registered on the list.
     */
    public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
        userScrollListener = listener;
    }

}
