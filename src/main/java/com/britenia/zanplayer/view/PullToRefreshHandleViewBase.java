package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.britenia.zanplayer.utils.DeviceUtils;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.pulltorefesh.ChannelSearchAllView;
import com.britenia.zanplayer.view.pulltorefesh.PullToRefreshHeader;
import com.zms.android.R;

/**
 * Shows the refresh header and footer as ListView header and footer rows. The base layouts are
 * used only when those rows do not exist.
 */
public abstract class PullToRefreshHandleViewBase<T extends ListView> extends PullToRefreshAdapterViewBase<T>{

    protected PullToRefreshHeader footerView;
    protected PullToRefreshHeader headerView;

    /**
     * Without footerView the base behaviour is used. Modes 33, 34 and 36 hide the base footer
     * layout and cancel any header refresh, so only one refresh shows at a time. Other modes
     * change nothing.
     */
    @Override
    protected void onFooterRefreshing() {

        Log.e("ONA", "onFooterRefreshing");
        if(null == footerView){
            super.onFooterRefreshing();
        }else {
            switch (footerMode){
                case 33:
                case 34:
                case 36:
                    if(footerLayout != null) {
                        footerLayout.setVisibility(View.GONE);
                    }
                    if(isHeaderRefreshing()){
                        cancelHeaderRefreshing();
                    }
                    footerView.showLoading();
                    footerView.setVisibility(View.VISIBLE);
                    Log.e("ONA", "onFooterRefreshing mFooterView VISIBLE");
                    break;
            }
        }
    }

    @Override
    protected void setFooterReleased() {
        super.setFooterReleased();
        // Mode 36 keeps its footer in the loading look, so release and pull labels are not applied
        // to it.
        if (null != footerView && footerView.isShown() && footerMode != 36) {
            footerState = 1;
            footerView.showReleaseState();
        }
    }

    @Override
    protected void updateFooterComplete(boolean hasMoreData, boolean refreshSucc) {
        Log.e("ONA", "onFooterReset");
        super.updateFooterComplete(hasMoreData, refreshSucc);
        if(null != footerView){
            // No-more-data takes precedence over failure. Only a successful load with more data
            // restores the normal label.
            if (!hasMoreData) {
                footerView.showAtLastPage();
            } else if (!refreshSucc) {
                footerView.showRetry();
            }else {
                if (footerMode != 36) {
                    footerView.showNormalState();
                }

                // This branch only logs; it starts no extra load.
                if (isImmediateFooter()){
                    if (!isFooterRefreshing() && hasFooterView() && null != refreshableView && null != this.refreshingListener && ((ListView)refreshableView).getCount() > 0 && isReadyForPullEnd()) {
                        Log.e("ONA", "由于一次不够一屏而引起的一次额外加载！" + ((ListView)refreshableView).getCount());
                    }
                }
            }
            // The row is hidden whenever the base footer layout exists, and shown otherwise.
            if(footerLayout != null) {
                footerView.setVisibility(View.GONE);
                Log.e("ONA", "onFooterReset mFooterView GONE");
            }else {
                footerView.setVisibility(View.VISIBLE);
                Log.e("ONA", "onFooterReset mFooterView VISIBLE");
            }
        }
    }

    @Override
    protected void resetHeaderRefreshing() {
        super.resetHeaderRefreshing();
        if (null != headerView && headerView.isShown()) {
            headerState = 0;
            headerView.showPullLabel();
        }
    }

    @Override
    protected void setHeaderRefreshingState(){
        if(null == headerView){
            super.setHeaderRefreshingState();
        }else {
            if(headerLayout!=null){
                headerLayout.setVisibility(View.GONE);
            }
            // A header refresh cancels a running footer refresh. refreshStartTime marks when this
            // refresh began.
            if (isFooterRefreshing()) {
                cancelFooterRefreshing();
            }
            refreshStartTime = System.currentTimeMillis();
            headerView.showLoading();
            headerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setHeaderReleased() {
        super.setHeaderReleased();
        if (null != headerView && headerView.isShown()) {
            headerState = 1;
            headerView.showReleaseState();
        }
    }

    @Override
    protected void updateHeaderComplete(boolean hasMoreData,boolean refreshSucc) {
        Log.e("ONA", "onHeadrReset");
        super.updateHeaderComplete(hasMoreData, refreshSucc);
        if(null != headerView){
            // Mode 20 shows last-page or retry on completion and leaves the loading look after
            // success. Other modes hide the row and reset its label.
            if(headerMode == 20){
                if (!hasMoreData) {
                    headerView.showAtLastPage();
                } else if (!refreshSucc) {
                    headerView.showRetry();
                }
                if(headerLayout != null){
                    headerView.setVisibility(View.GONE);
                    Log.e("ONA", "onHeadrReset mHeaderView GONE");
                }else {
                    headerView.setVisibility(View.VISIBLE);
                    Log.e("ONA", "onHeadrReset mHeaderView VISIBLE");
                }
            }else {
                headerView.setVisibility(View.GONE);
                headerView.showNormalState();
            }
        }
    }

    @Override
    protected void removeFooterLayout() {
        super.removeFooterLayout();
        if (null != refreshableView && null != footerView && null != ((ListView)refreshableView).findViewById(R.id.footer_view)) {
            // The row is removed and cleared only when an adapter is set. Without an adapter,
            // footerView stays as it is.
            if(null != ((ListView)refreshableView).getAdapter()){
                ((ListView)refreshableView).removeFooterView(footerView);
                footerView = null;
            }
        }
    }

    @Override
    protected void removeHeaderLayout() {
        super.removeHeaderLayout();
        if (null != refreshableView && null != headerView && null != ((ListView)refreshableView).findViewById(R.id.header_view)) {
            ((ListView)refreshableView).removeHeaderView(headerView);
            headerView = null;
        }
    }

    /**
     * 添加默认Footer，可重载
     */
    @Override
    protected void addFooterView(Context context, View footerLabel) {
        // Rows are attached only while no adapter is set. Otherwise the view is created but not
        // added to the list.
        switch (footerMode) {
            case 36:
                footerView = new PullToRefreshHeader(context, 36, "", "", "");
                footerView.setId(R.id.footer_view);
                footerView.showLoading();
                footerState = 2;
                footerView.setVisibility(View.GONE);
                if (null != refreshableView && ((ListView)refreshableView).getAdapter() == null) {
                    ((ListView)refreshableView).addFooterView(footerView);
                }
                footerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PullToRefreshHandleViewBase.this.triggerFooterRefresh(footerView);
                    }
                });
                break;
            case 34:
                // Mode 34 builds its row with type 33.
                footerView = new PullToRefreshHeader(context, 33, releaseLabel, pullLabel, refreshingLabel);
                footerView.setId(R.id.footer_view);
                footerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PullToRefreshHandleViewBase.this.triggerFooterRefresh(footerView);
                    }
                });
                // The row is not laid out yet, so it is measured explicitly. Its height is stored
                // in this layout's pullDistance.footerHeight.
                measureView(footerView);
                pullDistance.footerHeight = footerView.getMeasuredHeight();
                if (null != refreshableView && ((ListView)refreshableView).getAdapter() == null)
                    ((ListView)refreshableView).addFooterView(footerView);
                break;
            case 33:
                super.addFooterView(context, footerLabel);
        }
    }

    /**
     * 添加默认Header，可重载
     */
    @Override
    protected void addHeaderView(Context context, View headerLabel) {
        // Mode 20 builds a header only when the list has no header rows, and stacks content from
        // the bottom. Otherwise it shows a notice and creates nothing.
        if(headerMode == 20){
            if(null != refreshableView && ((ListView)refreshableView).getHeaderViewsCount() <= 0){
                headerView = new PullToRefreshHeader(context, 20, "", "", "");
                headerView.setId(R.id.header_view);
                headerView.showLoading();

                ((ListView)refreshableView).setStackFromBottom(true);
                headerState = 2;
                headerView.setVisibility(View.GONE);
                if (null != refreshableView && ((ListView)refreshableView).getAdapter() == null) {
                    ((ListView)refreshableView).addHeaderView(headerView);
                }
                headerView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PullToRefreshHandleViewBase.this.triggerHeaderRefresh(headerView);
                    }
                });
            }else {
                ToastUtils.show(getContext(), "HeaderView已经存在！", 0);
            }
        }else {
            super.addHeaderView(context, headerLabel);
            // Other modes add a hidden header row only when a header label is given.
            if(headerLabel != null){
                headerView = new PullToRefreshHeader(context,17);
                headerView.setId(R.id.header_view);
                headerView.setVisibility(View.GONE);
                if (null != refreshableView && ((ListView)refreshableView).getAdapter() == null)
                    ((ListView)refreshableView).addHeaderView(headerView);
            }
        }
    }

    private ChannelSearchAllView headerSearchView;
    private ChannelSearchAllView floatingSearchView;

    /**
     * Builds two copies of the search view: one scrolls as a list header row, and one floats in
     * popStub above the list. initHeaderStub must run before headerStub is used. The floating copy
     * is added only when popStub is attached on this call.
     */
    public void addSearchView(final String tip, final int uiType, final ChannelSearchAllView.OnSearchViewClickListener searchViewClickListener){
        initHeaderStub();

        headerSearchView = new ChannelSearchAllView(this.context,uiType);
        headerSearchView.setTipText(tip);
        headerSearchView.setOnSearchViewClickListener(searchViewClickListener);

        floatingSearchView = new ChannelSearchAllView(this.context,uiType);
        floatingSearchView.clearInterNavPadding();
        floatingSearchView.addDivider();
        floatingSearchView.setTipText(tip);
        floatingSearchView.setOnSearchViewClickListener(searchViewClickListener);

        if(attachFooterLayout()){
            popStub.addFitViewInLayout(floatingSearchView, floatingSearchView.generateDefaultLayoutParams());
        }
        if (addHeaderLayout()) {
            headerStub.addFitView(headerSearchView);
        }
    }

    /**
     * Returns the index among the list's current child views, not the adapter position. Returns -1
     * when the view is not among them or either argument is null.
     */
    public int getChildPosition(View view){
        if(null != refreshableView && null != view){
            for (int i = 0; i < ((ListView)refreshableView).getCount() ; ++i){
                if (view == ((ListView)refreshableView).getChildAt(i)){
                    return  i;
                }
            }
        }
        return -1;
    }

    @Override
    public void applyTheme(String themeUrl) {
        super.applyTheme(themeUrl);
        if(themeEnabled && null != headerView && null != headerLayout){
            headerView.setThemeUrl(themeUrl);
        }
    }

    public void scrollToPositionWithOffset(int position,int offset){
        if(null != refreshableView){
            ((ListView)refreshableView).setSelectionFromTop(position, offset);
        }
    }

    @Override
    public void setFooterText(String footerText) {
        super.setFooterText(footerText);
    }

    /**
     * Returns -1 when no active header stub exists. Otherwise returns 0, or the number of header
     * rows when isFloating is true.
     */
    public int getHeaderSelectionPosition(boolean isFloating){
        if(hasHeaderStub() && null != headerStub && headerStub.isActive()){
            return  isFloating ? ((ListView) refreshableView).getHeaderViewsCount():0;
        }
        return -1;
    }

    /**
     * Returns 0 when the stub is not in the list and 2 while it is still within the header rows.
     * Returns 1 once the list has scrolled past it.
     */
    @Override
    protected int getListHeaderState() {
        if(null != refreshableView && null != headerStub && null != ((ListView)refreshableView).findViewById(headerStub.getId())){
            if( ((ListView)refreshableView).getFirstVisiblePosition() <= getHeaderSelectionPosition(true)){
                return  2;
            }else {
                return  1;
            }
        }else {
            return  0;
        }
    }

    @Override
    public boolean canShowHeaderStub() {
        // Requires headerStub to be non-null. Returns false while the in-list stub can still be
        // seen. Example: first child top -30 with fit height 50 gives 20 ≥ 0, so the floating copy
        // stays hidden.
        if(headerStub.isActive() && ((ListView)refreshableView).getFirstVisiblePosition() <= (((ListView) refreshableView).getHeaderViewsCount() + 1)){
            View firstChild = ((ListView) refreshableView).getChildAt(0);
            if(null != firstChild && firstChild.getTop() + headerStub.getFitHeight() >= 0){
                return  false;
            }
        }
        return true;
    }

    public boolean addHeaderLayout() {
        // Adds the stub once, found by its id, but refreshes its state on every successful call.
        // Returns false when an adapter is set and DeviceUtils disallows adding headers after it.
        if(null != refreshableView && null != headerStub && (DeviceUtils.canAddHeaderAfterAdapter() || ((ListView)refreshableView).getAdapter() == null)){
            if(null == ((ListView)refreshableView).findViewById(headerStub.getId())){
                ((ListView)refreshableView).addHeaderView(headerStub);
            }
            headerStub.updateStateFromHolder(refreshableView);
            return  true;
        }
        return  false;
    }

    public boolean addChildAsHeader(View view) {
        if(null != refreshableView && null != view && (DeviceUtils.canAddHeaderAfterAdapter() || ((ListView)refreshableView).getAdapter() == null)){
            if(null == ((ListView)refreshableView).findViewById(view.getId())){
                ((ListView)refreshableView).addHeaderView(view);
            }
            return  true;
        }
        return  false;
    }

    @Override
    protected boolean hasFooterView() {
        // A row counts only while it is attached to the list and an adapter is set.
        if(null != refreshableView && null != footerView && null != ((ListView)refreshableView).findViewById(footerView.getId())
                && null != ((ListView)refreshableView).getAdapter()){
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasHeaderView() {
        if(null != refreshableView && null != headerView && null != ((ListView)refreshableView).findViewById(headerView.getId())
                && null != ((ListView)refreshableView).getAdapter()){
            return true;
        }
        return false;
    }

    public View getFooterView(){
        if(null == refreshableView || null == footerView){
            return null;
        }
        return ((ListView)refreshableView).findViewById(footerView.getId());
    }

    @Override
    protected void onRefreshReset(){
        if(null != refreshableView) {
            // A negative selection from a missing stub becomes 0. scrollTo(0, 0) clears any view
            // scroll offset before selecting.
            int selection = getHeaderSelectionPosition(false);
            if (selection < 0){
                selection = 0;
            }
            ((ListView)refreshableView).scrollTo(0, 0);
            ((ListView)refreshableView).setSelectionFromTop(selection, 0);
        }
    }

    public void scrollBackBy(int live) {
        if(null != refreshableView){
            // Whatever the first jump does, the call always ends at position 0 with offset 0.
            // Example: top 50, live 10 goes to 40, then to 0.
            int top = ((ListView)refreshableView).getFirstVisiblePosition();
            if(top > live){
                ((ListView)refreshableView).setSelection(top - live);
            }
            ((ListView)refreshableView).setSelectionFromTop(0, 0);
        }
    }

    public void smoothScrollToIndex(int index) {
        if(null != refreshableView){
            ((ListView)refreshableView).smoothScrollToPosition(index);
        }
    }

    @Override
    protected void resetFooterRefreshing() {
        super.resetFooterRefreshing();
        if (null != footerView && footerView.isShown() && footerMode != 36) {
            footerState = 0;
            footerView.showPullLabel();
        }
    }

    public PullToRefreshHandleViewBase(Context context) {
        super(context);
    }

    public PullToRefreshHandleViewBase(Context context, int mode) {
        super(context, mode);
    }

    public PullToRefreshHandleViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
