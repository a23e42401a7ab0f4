package com.britenia.zanplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.pulltorefesh.ChannelActionBar;
import com.britenia.zanplayer.view.pulltorefesh.PullToRefreshHeader;
import com.zms.android.R;

/**
 * A LinearLayout that places a refreshable child between an optional header at index 0 and a
 * footer after it. Pull gestures scroll the whole layout, and negative padding keeps the header
 * and footer out of view at rest. Header modes are 1, 17, 18, 19 and 20; footer modes are 1 and 33
 * to 36.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public static final int DEFAULT_DURATION = 300;
    public static final int FOOTER_MODE_DISABLED = 35;
    public static final int FOOTER_MODE_IMMEDIATE = 36;
    public static final int FOOTER_MODE_PULL = 33;
    public static final int FOOTER_MODE_STUB = 34;
    /**
     * Orientation values 17 and 18 coincide with MODE_PULL_FROM_START and MODE_PULL_FROM_END, and
     * currentMode 18 marks a header pull.
     */
    public static final int MODE_DISABLED = 0;
    public static final int MODE_IMMEDIATE_HEADER = 20;
    public static final int MODE_NONE = 1;
    public static final int MODE_PULL_FROM_END = 18;
    public static final int MODE_PULL_FROM_START = 17;
    public static final int MODE_STUB_HEADER = 19;
    public static final String TAG = "PullToRefreshBase";
    public static String themeUrl;
    private static final long SMOOTH_SCROLL_DURATION = 200;
    static final float FRICTION = 2.0f;
    /**
     * States: 0 idle, 1 pulled past the threshold, 2 refreshing, 3 set by setRefreshing. Both 2
     * and 3 count as refreshing.
     */
    static final int STATE_DEFAULT = 0;
    static final int STATE_PULL = 1;
    static final int STATE_REFRESHING = 2;
    static final int STATE_REFRESH_COMPLETE = 3;
    protected PullToRefreshHeader headerLayout;
    protected PullToRefreshHeader footerLayout;
    protected String pullLabel;
    protected String releaseLabel;
    protected String refreshingLabel;
    protected Context context;
    protected ChannelActionBar headerStub;
    protected ChannelActionBar popStub;
    T refreshableView;
    private int currentMode;
    private SmoothScrollRunnable currentSmoothScroll;
    private PostRefreshTask refreshTask;
    protected final int refreshStateNormal = 0;
    protected final int refreshStatePulled = 1;
    protected final int refreshStateRefreshing = 2;
    protected int orientation = 17;
    protected int headerMode = 17;
    protected int footerMode = 1;
    protected PointF initialTouch = new PointF(0.0f, 0.0f);
    protected PointF lastTouch = new PointF(0.0f, 0.0f);
    protected int footerState = 0;
    protected int headerState = 0;
    protected OnRefreshingListener refreshingListener;
    protected OnRefreshCancelListener cancelListener;
    protected OnRefreshListener refreshListener;
    private final Handler handler = new Handler();
    private boolean isPulling = false;
    private boolean scrollingLocked = false;
    private boolean pullToRefreshEnabled = true;
    protected boolean themeEnabled = true;
    protected long refreshStartTime = 0;
    private int touchSlop;
    protected final PullDistance pullDistance = new PullDistance();
    private PullToRefreshHeader.OnSizeChangeListener sizeChangeListener = new PullToRefreshHeader.OnSizeChangeListener() {
        // Keeps the header height and the top padding in step whenever the header reports a
        // size change.
        @Override
        public void onSizeChanged(boolean isThemeOn) {
            PullToRefreshBase.this.measureView(PullToRefreshBase.this.headerLayout);
            pullDistance.headerHeight = PullToRefreshBase.this.headerLayout.getMeasuredHeight();
            PullToRefreshBase.this.updatePadding();
        }
    };

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PullToRefreshBase(Context context, int mode) {
        super(context);
        this.headerMode = mode;
        init(context, null);
    }

    private void handleScrollMove() {
        float initialMotionValue;
        float lastMotionValue;
        if (this.orientation == 18) {
            initialMotionValue = this.initialTouch.x;
            lastMotionValue = this.lastTouch.x;
        } else {
            initialMotionValue = this.initialTouch.y;
            lastMotionValue = this.lastTouch.y;
        }
        // Pull distance is the finger travel since the down event divided by FRICTION, clamped to
        // one sign: negative for a header pull (currentMode 18), positive for any other. Example:
        // initial y 100 and last y 300 give (100 - 300) / 2 = -100, so the layout scrolls 100 px
        // up and reveals the header.
        int newY = (this.currentMode == 18 ? Math.round(Math.min(initialMotionValue - lastMotionValue, 0.0f) / FRICTION) : Math.round(Math.max(initialMotionValue - lastMotionValue, 0.0f) / FRICTION));
        if (this.orientation == 18) {
            scrollTo(newY, 0);
        } else {
            if (this.orientation == 18) {
                scrollTo(newY, 0);
            } else {
                // While a header refresh is showing (state 2, modes 17 or 19), the drag is offset
                // by -headerHeight so the header stays in view instead of jumping back.
                scrollTo(0, (STATE_REFRESHING == this.headerState && (this.headerMode == 17 || this.headerMode == 19) ? -pullDistance.headerHeight : 0) + newY);
            }
            // Crossing the measured height flips the state between 0 and 1. With headerHeight 80,
            // newY -100 moves state 0 to 1 (release to refresh), and dragging back to -60 returns
            // it to 0. The footer side only runs for currentMode 35.
            if (this.currentMode != 18) {
                if (this.currentMode == 35) {
                    if (pullDistance.footerHeight >= Math.abs(newY)) {
                        if (this.footerState == 1) {
                            resetFooterRefreshing();
                        }
                    } else if (this.footerState == 0) {
                        setFooterReleased();
                    }
                }
            } else if (pullDistance.headerHeight >= Math.abs(newY)) {
                if (this.headerState == 1) {
                    resetHeaderRefreshing();
                }
            } else if (this.headerState == 0) {
                setHeaderReleased();
            }
        }
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        setVerticalScrollBarEnabled(true);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        // The orientation must be known before the child is added, since addRefreshableView
        // chooses the stretched axis from it.
        setScrollOrientation(a);
        this.refreshableView = createRefreshableView(context, attrs);
        this.refreshableView.setClickable(true);
        addRefreshableView(context, this.refreshableView);
        // Labels are loaded before initFooter, which passes them to the footer's constructor.
        loadLabels(context, a);
        // initHeader runs before initFooter, because the footer's immediate mode is rejected when
        // headerMode is already 20.
        initHeader(context, a);
        initFooter(context, a);
        // Text color and size are applied after the header and footer exist; they are skipped for
        // views that were never made.
        setAttribute(a);
        a.recycle();
        // Padding is set last, once both measured heights are in PullDistance.
        updatePadding();
    }

    private void initHeader(Context context, TypedArray a) {
        if (a.hasValue(5)) {
            this.headerMode = a.getInteger(5, 17);
        }
        // The height is reset before the mode is chosen, so a mode without a header layout leaves
        // 0 and no negative top padding.
        pullDistance.headerHeight = 0;
        // Horizontal layouts accept only header mode 18; any other value becomes 1 (none) and no
        // header view is made.
        if (this.orientation == 18) {
            switch (this.headerMode) {
                case 18:
                    break;
                default:
                    this.headerMode = 1;
                    return;
            }
        } else {
            switch (this.headerMode) {
                case 17:
                    this.headerLayout = new PullToRefreshHeader(context, 17);
                    this.headerLayout.setId(R.id.header_layout);
                    measureView(this.headerLayout);
                    pullDistance.headerHeight = this.headerLayout.getMeasuredHeight();
                    addHeaderView(context, this.headerLayout);
                    break;
                case 18:
                    break;
                case 19:
                    this.headerLayout = new PullToRefreshHeader(context, 17);
                    this.headerLayout.setId(R.id.header_layout);
                    measureView(this.headerLayout);
                    pullDistance.headerHeight = this.headerLayout.getMeasuredHeight();
                    addHeaderView(context, this.headerLayout);
                    initHeaderStub();
                    break;
                case MODE_IMMEDIATE_HEADER:
                    if (this.footerMode == 36) {
                        ToastUtils.showToast(getContext(), "header 和  footer 不能同时设置为立即刷新状态！", 0);
                    } else {
                        addHeaderView(context, this.headerLayout);
                    }
                    break;
                default:
                    this.headerMode = 1;
                    break;
            }
            if (this.headerLayout != null) {
                this.headerLayout.setOnSizeChangeListener(this.sizeChangeListener);
            }
        }
    }

    private void initFooter(Context context, TypedArray a) {
        this.footerMode = 1;
        if (a.hasValue(1)) {
            this.footerMode = a.getInteger(1, 1);
        }
        // Horizontal layouts keep footer mode 35 only; every other value becomes 1.
        if (this.orientation == 18) {
            switch (this.footerMode) {
                case 35:
                    return;
                default:
                    this.footerMode = 1;
                    return;
            }
        } else {
            switch (this.footerMode) {
                case 33:
                    this.footerLayout = new PullToRefreshHeader(context, 33, this.releaseLabel, this.pullLabel, this.refreshingLabel);
                    this.footerLayout.setId(R.id.footer_layout);
                    measureView(this.footerLayout);
                    pullDistance.footerHeight = this.footerLayout.getMeasuredHeight();
                    addFooterView(context, this.footerLayout);
                    return;
                case 34:
                    addFooterView(context, null);
                    return;
                case 35:
                    return;
                case 36:
                    if (this.headerMode == 20) {
                        ToastUtils.showToast(getContext(), "header 和  footer 不能同时设置为立即刷新状态！", 0);
                        return;
                    }
                    this.footerState = 0;
                    addFooterView(context, null);
                    return;
                default:
                    this.footerMode = 1;
                    return;
            }
        }
    }

    private void loadLabels(Context context, TypedArray a) {
        this.pullLabel = context.getString(R.string.pull_up_to_refresh_pull_label);
        if (a.hasValue(6)) {
            this.pullLabel = a.getString(6);
        }
        this.releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        if (a.hasValue(7)) {
            this.releaseLabel = a.getString(7);
        }
        this.refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
    }

    private void setAttribute(TypedArray a) {
        if (a.hasValue(3)) {
            int color = a.getColor(3, -16777216);
            if (this.headerLayout != null) {
                this.headerLayout.setTextColor(color);
            }
            if (this.footerLayout != null) {
                this.footerLayout.setTextColor(color);
            }
        }
        if (a.hasValue(2)) {
            setBackgroundResource(a.getResourceId(2, -1));
        }
        if (a.hasValue(0)) {
            this.refreshableView.setBackgroundResource(a.getResourceId(0, -1));
        }
        if (a.hasValue(4)) {
            float dimension = a.getDimension(4, 11.0f);
            if (this.headerLayout != null) {
                this.headerLayout.setTextSize(dimension);
            }
            if (this.footerLayout != null) {
                this.footerLayout.setTextSize(dimension);
            }
        }
    }

    private void setScrollOrientation(TypedArray a) {
        this.orientation = ScrollOrientation.VERTICAL;
        if (a.hasValue(8)) {
            this.orientation = a.getInteger(8, ScrollOrientation.VERTICAL);
        }
        if (this.orientation == 18) {
            setOrientation(0);
        } else {
            setOrientation(1);
        }
    }

    private void scrollForRefresh(boolean isSmoothScroll) {
        if (isSmoothScroll) {
            // A header pull in modes 17 or 19 rests at -headerHeight. Any other pull rests at
            // footerHeight when footerMode is 33, else at 0. Nothing happens when isSmoothScroll
            // is false.
            smoothScrollTo(this.currentMode == 18 ? (this.headerMode == 17 || this.headerMode == 19) ? -pullDistance.headerHeight : 0 : this.footerMode == 33 ? pullDistance.footerHeight : 0);
        }
    }

    protected void removeHeaderLayout() {
        if (this.headerLayout != null && findViewById(R.id.header_layout) != null) {
            removeView(this.headerLayout);
            this.headerLayout = null;
        }
    }

    protected void removeFooterLayout() {
        if (this.footerLayout != null && findViewById(R.id.footer_layout) != null) {
            removeView(this.footerLayout);
            this.footerLayout = null;
        }
    }

    protected final void smoothScrollTo(int newScrollValue) {
        smoothScrollToInternal(newScrollValue, null);
    }

    private boolean canStartPull() {
        // True when the header is enabled at the start edge or the footer is enabled at the end edge.
        return (this.headerMode != 1 && isReadyForPullStart()) || (this.footerMode != 1 && isReadyForPullEnd());
    }

    private void revealHeaderStub() {
        this.headerStub.setVisibility(0);
        if (this.headerStub != null && this.headerStub.isVisibleState()) {
            this.headerStub.setViewState(2);
        }
        if (this.headerStub != null) {
            if (this.popStub.isShown() && this.headerStub.getTop() == 0) {
                this.popStub.hideImmediately();
            } else if (!this.popStub.isShown() || this.headerStub.getBottom() >= this.popStub.getBottom()) {
                this.popStub.hideImmediately();
            }
        }
    }

    protected void addFooterView(Context context, View footerView) {
        // The footer is appended after the content; null views and an existing footer_layout are
        // ignored.
        if (footerView != null && findViewById(R.id.footer_layout) == null) {
            addView(footerView, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    protected void updatePadding() {
        if (this.orientation == 17) {
            // Negative padding pushes the header and footer outside the visible area by their
            // measured height, and scrolling by the same amount shows them. Example: headerHeight
            // 80 gives a top padding of -80. Only vertical layouts are padded.
            setPadding(0, (this.headerMode == 17 || this.headerMode == 19) ? -pullDistance.headerHeight : 0, 0, this.footerMode == 33 ? -pullDistance.footerHeight : 0);
        }
    }

    protected void addHeaderView(Context context, View headerView) {
        if (headerView != null && findViewById(R.id.header_layout) == null) {
            // The header goes in at index 0, above the content. The id lookup stops a second
            // header from being added, and null is ignored.
            addView(headerView, 0, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    public final void startRefreshing() {
        setRefreshing(true);
    }

    protected void addRefreshableView(Context context, T refreshableView) {
        if (this.orientation == 17) {
            // Zero size with weight 1 along the scrolling axis gives the child all the space left
            // after the header and footer.
            addView(refreshableView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        } else {
            addView(refreshableView, new LinearLayout.LayoutParams(0, -1, 1.0f));
        }
    }

    public final void cancelFooterRefreshing() {
        Log.e("ONA", "cancelFooterRefreshing");
        finishFooterRefresh(true, true);
        if (this.cancelListener != null) {
            this.cancelListener.onFooterCancel();
        }
    }

    public void setDefaultReleaseImage() {
        if (this.footerLayout != null) {
            this.footerLayout.setReleaseImg(R.drawable.icon);
        }
    }

    public void setPopStubVisible(boolean isVisible) {
        if (this.popStub != null) {
            this.popStub.bringToFront();
            if (isVisible) {
                this.popStub.setVisibility(0);
            } else {
                this.popStub.hideImmediately();
                if (this.headerStub != null) {
                    this.headerStub.setVisibility(0);
                }
            }
        }
    }

    public final void cancelHeaderRefreshing() {
        Log.e("ONA", "cancelHeaderRefreshing");
        postHeaderRefreshed(true, true, true);
        if (this.cancelListener != null) {
            this.cancelListener.onHeaderCancel();
        }
    }

    protected final int getCurrentMode() {
        return this.currentMode;
    }

    protected final PullToRefreshHeader getFooterLayout() {
        return this.footerLayout;
    }

    protected int getFooterMode() {
        return this.footerMode;
    }

    protected final int getHeaderDistance() {
        return pullDistance.headerHeight;
    }

    protected final PullToRefreshHeader getHeaderLayout() {
        return this.headerLayout;
    }

    protected int getHeaderMode() {
        return this.headerMode;
    }

    protected int getPullRefreshScroll() {
        // The scroll offset that keeps the header shown during a vertical header refresh (state
        // 2); 0 otherwise.
        return (this.orientation != 17 || 2 != this.headerState) ? 0 : (this.headerMode == 17 || this.headerMode == 19) ? -pullDistance.headerHeight : 0;
    }

    public final T getRefreshableView() {
        return this.refreshableView;
    }

    protected final void smoothScrollToInternal(int newScrollValue, OnSmoothScrollFinished listener) {
        // Any running animation is stopped first. If the view is already at the target, nothing is
        // posted and the listener is never called.
        if (this.currentSmoothScroll != null) {
            this.currentSmoothScroll.stop();
        }
        if (this.orientation == 18) {
            if (getScrollX() != newScrollValue) {
                this.currentSmoothScroll = new SmoothScrollRunnable(this.handler, getScrollX(), newScrollValue, listener);
                this.handler.post(this.currentSmoothScroll);
            }
        } else if (getScrollY() != newScrollValue) {
            this.currentSmoothScroll = new SmoothScrollRunnable(this.handler, getScrollY(), newScrollValue, listener);
            this.handler.post(this.currentSmoothScroll);
        }
    }

    public void setHeaderModePullFromEnd() {
        setHeaderMode(18);
    }

    public void applyTheme(String themeUrl2) {
        if (this.themeEnabled && this.headerLayout != null) {
            this.headerLayout.setThemeUrl(themeUrl2);
        }
    }

    public final void setScrollingLocked(boolean ismm) {
        this.scrollingLocked = ismm;
    }

    protected void initHeaderStub() {
        if (this.headerStub == null) {
            this.headerStub = new ChannelActionBar(this.context);
            this.headerStub.setId(R.id.header_stub);
        }
        if (this.popStub == null) {
            this.popStub = new ChannelActionBar(this.context);
            this.popStub.setId(R.id.pop_stub);
            this.popStub.setVisibility(8);
        }
        // Creating the stubs forces headerMode to 19, which hasHeaderStub requires.
        if (this.headerMode != 19) {
            this.headerMode = 19;
        }
    }

    public boolean isImmediateHeader() {
        return MODE_IMMEDIATE_HEADER == this.headerMode;
    }

    public boolean isImmediateFooter() {
        return 36 == this.footerMode;
    }

    public final boolean isScrollingLocked() {
        return this.scrollingLocked;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!this.pullToRefreshEnabled) {
            return false;
        }
        // While refreshing with scrolling locked, every event is consumed so the content cannot
        // scroll.
        if ((isHeaderRefreshing() || isFooterRefreshing()) && this.scrollingLocked) {
            return true;
        }
        int action = event.getAction();
        // FlagHolder is cleared at every down event. A flag raised later in the gesture stops this
        // layout from intercepting until the next down. Action codes: 0 down, 1 up, 2 move, 3
        // cancel.
        if (action == 0) {
            FlagHolder.reset();
        }
        if (FlagHolder.isSet()) {
            this.isPulling = false;
            return false;
        } else if (action == 3 || action == 1) {
            this.isPulling = false;
            return false;
        } else {
            // Once a pull has begun, every later event of the gesture is taken by this layout.
            if (action != 0) {
                if (this.isPulling) {
                    return true;
                }
            }
            if (action != 0) {
                if (action == 2) {
                    if (canStartPull() || hasHeaderStub()) {
                        float y = event.getY();
                        float x = event.getX();
                        float dif;
                        float absDiff;
                        float absOtherDiff;
                        if (this.orientation == 18) {
                            dif = x - this.lastTouch.x;
                            absDiff = Math.abs(dif);
                            absOtherDiff = Math.abs(y - this.lastTouch.y);
                        } else {
                            dif = y - this.lastTouch.y;
                            absDiff = Math.abs(dif);
                            absOtherDiff = Math.abs(x - this.lastTouch.x);
                        }
                        // A pull starts only after the finger moves more than the touch slop along
                        // the scroll axis, and more along it than across it. 1.0E-4f serves as a
                        // sign test with a small dead zone.
                        if (((float) this.touchSlop) < absDiff && absDiff > absOtherDiff) {
                            if (hasHeaderStub()) {
                                if (dif >= 1.0E-4f || dif <= -1.0E-4f) {
                                    // With a header stub, moving down shows the pop stub (list
                                    // state 0 or 1) or reveals the header stub (state 2); moving
                                    // up hides the pop stub again.
                                    if (dif >= 1.0E-4f) {
                                        int vs = getListHeaderState();
                                        if (vs == 0 || vs == 1) {
                                            if (canShowHeaderStub() && !this.popStub.isShown()) {
                                                this.popStub.showWithAnimation();
                                                this.headerStub.setVisibility(4);
                                            }
                                        } else if (vs == 2) {
                                            revealHeaderStub();
                                        }
                                    } else if (dif <= -1.0E-4f && this.popStub.isShown()) {
                                        this.popStub.hideWithAnimation();
                                        this.headerStub.setVisibility(0);
                                    }
                                }
                            }
                            // Only lastTouch moves here; initialTouch stays at the down point, so
                            // the slop distance already counts toward the pull in
                            // handleScrollMove. currentMode 18 marks a header pull and 35 a footer
                            // pull.
                            if (this.headerMode != 1 && dif >= 1.0E-4f && isReadyForPullStart()) {
                                this.lastTouch.y = y;
                                this.lastTouch.x = x;
                                this.isPulling = true;
                                this.currentMode = 18;
                                applyTheme(themeUrl);
                            } else if (this.footerMode != 1 && dif <= -1.0E-4f && isReadyForPullEnd()) {
                                this.lastTouch.y = y;
                                this.lastTouch.x = x;
                                this.isPulling = true;
                                this.currentMode = 35;
                            }
                        }
                    }
                }
            } else if (canStartPull() || hasHeaderStub()) {
                this.lastTouch.y = event.getY();
                this.initialTouch.y = this.lastTouch.y;
                this.lastTouch.x = event.getX();
                this.initialTouch.x = this.lastTouch.x;
                this.isPulling = false;
            }
            return this.isPulling;
        }
    }

    public final boolean isHeaderRefreshing() {
        return this.headerState == 2 || this.headerState == 3;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!this.pullToRefreshEnabled) {
            return false;
        }
        if ((isHeaderRefreshing() || isFooterRefreshing()) && this.scrollingLocked) {
            return true;
        }
        if (event.getAction() == 0 && event.getEdgeFlags() != 0) {
            return false;
        }
        int action = event.getAction();
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    if (this.isPulling) {
                        this.lastTouch.x = event.getX();
                        this.lastTouch.y = event.getY();
                        handleScrollMove();
                        return true;
                    }
                    return super.onTouchEvent(event);
                }
                // ACTION_CANCEL is finished like ACTION_UP
                if (action != 3) {
                    return super.onTouchEvent(event);
                }
            }
            if (!this.isPulling) {
                return super.onTouchEvent(event);
            }
            this.isPulling = false;
            // A release past the threshold with a listener starts the refresh. refreshingListener
            // takes precedence, so refreshListener is not called when both are set, and an
            // immediate footer (36) gets no callback.
            if ((this.footerState == 1 || this.headerState == 1) && (this.refreshListener != null || this.refreshingListener != null)) {
                Log.e("ONA", "MotionEvent.ACTION_UP");
                setRefreshingInternal(true);
                if (this.refreshingListener != null) {
                    if (this.currentMode == 35 && this.footerMode != 36) {
                        this.refreshingListener.onFooterRefresh();
                    } else if (this.currentMode == 18) {
                        this.refreshingListener.onHeaderRefresh();
                    }
                } else if (this.refreshListener != null) {
                    if (this.currentMode == 35 && this.footerMode != 36) {
                        this.refreshListener.onFooterRefreshStart();
                    } else if (this.currentMode == 18) {
                        this.refreshListener.onHeaderRefreshStart();
                    }
                }
            } else if (2 == this.headerState && this.currentMode == 18 && pullDistance.headerHeight > 0 && (-getScrollY()) >= pullDistance.headerHeight) {
                scrollForRefresh(true);
            } else {
                smoothScrollTo(0);
            }
            return true;
        }
        // Consuming the down event when a pull may start keeps the later move events coming to
        // this view.
        if (canStartPull()) {
            this.lastTouch.x = event.getX();
            this.initialTouch.x = this.lastTouch.x;
            this.lastTouch.y = event.getY();
            this.initialTouch.y = this.lastTouch.y;
            return true;
        }
        return super.onTouchEvent(event);
    }

    public final boolean isFooterRefreshing() {
        return this.footerState == 2 || this.footerState == 3;
    }

    public boolean hasHeaderStub() {
        // True only for vertical layouts in mode 19 after initHeaderStub has created both stubs.
        return this.orientation == 17 && this.headerMode == 19 && this.popStub != null && this.headerStub != null;
    }

    public final boolean isPullToRefreshEnabled() {
        return this.pullToRefreshEnabled;
    }

    @Deprecated
    public final void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
        this.scrollingLocked = false;
    }

    public void setFooterMode(int mode) {
        if (mode != this.footerMode) {
            // Scroll and footer height are reset before the rebuild, and updatePadding afterwards
            // matches the padding to the new height.
            scrollTo(0, 0);
            this.footerMode = mode;
            pullDistance.footerHeight = 0;
            switch (this.footerMode) {
                case 33:
                    removeFooterLayout();
                    this.footerLayout = new PullToRefreshHeader(this.context, 33, this.releaseLabel, this.pullLabel, this.refreshingLabel);
                    this.footerLayout.setId(R.id.footer_layout);
                    measureView(this.footerLayout);
                    pullDistance.footerHeight = this.footerLayout.getMeasuredHeight();
                    addFooterView(this.context, this.footerLayout);
                    break;
                case 34:
                    removeFooterLayout();
                    addFooterView(this.context, null);
                    break;
                case 35:
                    removeFooterLayout();
                    break;
                case 36:
                    removeFooterLayout();
                    this.footerState = 0;
                    addFooterView(this.context, null);
                    break;
                default:
                    this.footerMode = 1;
                    removeFooterLayout();
                    break;
            }
            updatePadding();
        }
    }

    protected void setFooterText(String lable) {
        if (this.footerLayout != null) {
            this.footerLayout.setInternalText(lable);
        }
        // Setting the footer text also returns the footer to idle.
        this.footerState = 0;
    }

    public void setHeaderMode(int mode) {
        if (mode != this.headerMode) {
            scrollTo(0, 0);
            this.headerMode = mode;
            pullDistance.headerHeight = 0;
            // Header views are rebuilt only in vertical layouts; in horizontal ones only the mode
            // and the reset height change.
            if (this.orientation == 17) {
                if (mode != 1) {
                    switch (this.headerMode) {
                        case 17:
                        case 19:
                            removeHeaderLayout();
                            this.headerLayout = new PullToRefreshHeader(this.context, 17);
                            this.headerLayout.setId(R.id.header_layout);
                            measureView(this.headerLayout);
                            pullDistance.headerHeight = this.headerLayout.getMeasuredHeight();
                            addHeaderView(this.context, this.headerLayout);
                            if (mode == 19) {
                                initHeaderStub();
                            }
                            break;
                        case 18:
                            removeHeaderLayout();
                            break;
                        default:
                            this.headerMode = 1;
                            removeHeaderLayout();
                            return;
                    }
                } else {
                    removeHeaderLayout();
                }
            }
            updatePadding();
        }
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        // Long-click is applied to the refreshable child instead of this layout.
        getRefreshableView().setLongClickable(longClickable);
    }

    public final void setOnRefreshCancelListener(OnRefreshCancelListener cancellistener) {
        this.cancelListener = cancellistener;
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public final void setOnRefreshingListener(OnRefreshingListener listener) {
        this.refreshingListener = listener;
    }

    public void setPullLabel(String pullLabel2) {
        if (this.headerLayout != null) {
            this.headerLayout.setPullLabel(pullLabel2);
        }
        if (this.footerLayout != null) {
            this.footerLayout.setPullLabel(pullLabel2);
        }
    }

    public void setPullToRefreshEnabled(boolean enable) {
        this.pullToRefreshEnabled = enable;
    }

    public void setPullToRefreshFooterVisibility(int visibility) {
    }

    public final void setRefreshing(boolean doScroll) {
        boolean header = isHeaderRefreshing();
        boolean footer = isFooterRefreshing();
        // Skipped only when both sides are already refreshing. Any side that was not refreshing
        // before is then marked 3, which isHeaderRefreshing and isFooterRefreshing also count as
        // refreshing until a completion call resets it.
        if (!header || !footer) {
            Log.e("ONA", "setRefreshing");
            setRefreshingInternal(doScroll);
            if (!header) {
                this.headerState = 3;
            }
            if (!footer) {
                this.footerState = 3;
            }
        }
    }

    protected void setRefreshingInternal(boolean doScroll) {
        Log.e("ONA", "setRefreshingInternal");
        scrollForRefresh(doScroll);
        // Only a side at state 1 advances to 2, and an immediate footer (36) never does here, so a
        // call without a prior pull past the threshold changes no state.
        if (this.footerState == 1 && this.footerMode != 36) {
            this.footerState = 2;
            onFooterRefreshing();
        }
        if (this.headerState == 1) {
            this.headerState = 2;
            setHeaderRefreshingState();
        }
    }

    public void setRefreshingLabel(String refreshingLabel2) {
        if (this.headerLayout != null) {
            this.headerLayout.setRefreshingLabel(refreshingLabel2);
        }
        if (this.footerLayout != null) {
            this.footerLayout.setRefreshingLabel(refreshingLabel2);
        }
    }

    public void setReleaseLabel(String releaseLabel2) {
        if (this.headerLayout != null) {
            this.headerLayout.setReleaseLabel(releaseLabel2);
        }
        if (this.footerLayout != null) {
            this.footerLayout.setReleaseLabel(releaseLabel2);
        }
    }

    public void setThemeEnable(boolean enable) {
        this.themeEnabled = enable;
    }

    protected void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(-1, -2);
        }
        // Width follows the layout params against an unspecified parent size. Height is measured
        // exactly (1073741824 is MeasureSpec.EXACTLY) when a positive height is set; otherwise it
        // is unspecified, so the view reports its natural height.
        child.measure(ViewGroup.getChildMeasureSpec(0, 0, p.width), p.height > 0 ? View.MeasureSpec.makeMeasureSpec(p.height, 1073741824) : View.MeasureSpec.makeMeasureSpec(0, 0));
    }

    public final void onFooterRefreshComplete(boolean ishavMoreData, int failCode) {
        Log.e("ONA", "onFooterRefreshComplete");
        finishFooterRefresh(ishavMoreData, failCode == 0);
    }

    protected void onFooterRefreshing() {
        if (this.footerLayout != null) {
            // Header and footer refreshes exclude each other: starting a footer refresh cancels a
            // running header refresh and fires the cancel listener.
            if (isHeaderRefreshing()) {
                cancelHeaderRefreshing();
            }
            this.footerLayout.showLoading();
        }
    }

    protected void resetFooterRefreshing() {
        if (this.footerLayout != null) {
            // An immediate footer keeps its state when it is dragged back.
            if (this.footerMode != 36) {
                this.footerState = 0;
            }
            this.footerLayout.showPullLabel();
        }
    }

    protected void resetHeaderRefreshing() {
        if (this.headerLayout != null) {
            this.headerState = 0;
            this.headerLayout.setVisibility(0);
            this.headerLayout.showPullLabel();
        }
    }

    public final void onHeaderRefreshComplete(boolean ishavMoreData, int failCode) {
        // Ignored while the header is idle.
        if (this.headerState != 0) {
            postHeaderRefreshed(ishavMoreData, failCode == 0, false);
        }
    }

    protected void setFooterReleased() {
        if (this.footerLayout != null && this.footerMode != 36) {
            this.footerState = 1;
            this.footerLayout.showReleaseState();
        }
    }

    protected void setHeaderRefreshingState() {
        if (this.headerLayout != null) {
            // The mirror rule: starting a header refresh cancels a running footer refresh.
            if (isFooterRefreshing()) {
                cancelFooterRefreshing();
            }
            // postHeaderRefreshed reads this start time to work out the minimum display delay.
            this.refreshStartTime = System.currentTimeMillis();
            this.headerLayout.showLoading();
        }
    }

    protected void setHeaderReleased() {
        if (this.headerLayout != null) {
            this.headerState = 1;
            this.headerLayout.showReleaseState();
        }
    }

    protected void updateFooterComplete(boolean ishavMoreData, boolean isSuc) {
        if (this.footerLayout != null) {
            if (!ishavMoreData) {
                this.footerLayout.showAtLastPage();
            } else if (!isSuc) {
                this.footerLayout.showRetry();
            } else if (this.footerMode != 36) {
                this.footerLayout.showNormalState();
            }
            this.footerLayout.setVisibility(0);
            Log.e("ONA", "mFooterLayout mFooterView VISIBLE");
        }
    }

    protected void updateHeaderComplete(boolean ishavMoreData, boolean isSuc) {
        if (this.headerLayout != null && this.headerLayout != null) {
            if (!ishavMoreData) {
                this.headerLayout.showAtLastPage();
            } else if (!isSuc) {
                this.headerLayout.showRetry();
            } else if (this.headerMode != 20) {
                this.headerLayout.showNormalState();
            }
            this.headerLayout.setVisibility(0);
            Log.e("ONA", "mHeaderLayout MODE_PULL_DOWN_IMMEDIATE_TO_REFRESH VISIBLE");
        }
    }

    public final void onRefreshComplete() {
        if (this.headerState != 0) {
            postHeaderRefreshed(true, true, false);
        }
        if (this.footerState != 0) {
            finishFooterRefresh(true, true);
        }
    }

    public final void completeHeaderRefresh() {
        if (this.headerState != 0) {
            postHeaderRefreshed(false, true, false);
        }
    }

    public final void onRefreshFailed() {
        if (this.headerState != 0) {
            postHeaderRefreshed(true, false, false);
        }
        if (this.footerState != 0) {
            finishFooterRefresh(true, false);
        }
    }

    public final void finishRefreshPage() {
        Log.e("ONA", "onRefreshPageOver");
        // The footer is finished with no more data, which parks it at state 2 so it stops loading.
        finishFooterRefresh(false, true);
        postHeaderRefreshed(false, true, false);
    }

    /**
     * A programmatic start. With no listener set, neither the state nor the view changes;
     * refreshingListener wins when both are set.
     */
    public void triggerFooterRefresh(PullToRefreshHeader view) {
        if (!isFooterRefreshing()) {
            if (this.refreshingListener != null) {
                view.showLoading();
                this.footerState = 2;
                this.refreshingListener.onFooterRefresh();
            } else if (this.refreshListener != null) {
                view.showLoading();
                this.footerState = 2;
                this.refreshListener.onFooterRefreshStart();
            }
        }
    }

    public void triggerHeaderRefresh(PullToRefreshHeader view) {
        if (!isHeaderRefreshing()) {
            if (this.refreshingListener != null) {
                view.showLoading();
                this.headerState = 2;
                this.refreshingListener.onHeaderRefresh();
            } else if (this.refreshListener != null) {
                view.showLoading();
                this.headerState = 2;
                this.refreshListener.onHeaderRefreshStart();
            }
        }
    }

    public void triggerRefresh() {
        this.isPulling = false;
        this.headerState = 1;
        this.currentMode = 18;
        if (this.refreshListener == null && this.refreshingListener == null) {
            // With no listener set, the layout only scrolls back to rest.
            smoothScrollTo(0);
        } else {
            setRefreshingInternal(true);
            if (this.refreshingListener != null) {
                if (this.currentMode == 35) {
                    this.refreshingListener.onFooterRefresh();
                } else if (this.currentMode == 18) {
                    this.refreshingListener.onHeaderRefresh();
                }
            } else if (this.refreshListener != null) {
                if (this.currentMode == 35) {
                    this.refreshListener.onFooterRefreshStart();
                } else if (this.currentMode == 18) {
                    this.refreshListener.onHeaderRefreshStart();
                }
            }
        }
    }

    public void revealHeaderStubIfRefreshing() {
        if (hasHeaderStub() && getListHeaderState() == 2) {
            revealHeaderStub();
        }
    }

    protected void finishFooterRefresh(boolean isMoredata, boolean isSuc) {
        this.isPulling = false;
        // Scrolls back only if the footer was active and no header refresh is showing, so a header
        // held on screen is not scrolled away.
        if (!(this.footerState == 0 || isHeaderRefreshing())) {
            smoothScrollTo(0);
        }
        // With no more data the footer is parked at state 2, so isFooterRefreshing stays true and
        // both setFooterRefreshing and triggerFooterRefresh refuse to start another load.
        if (isMoredata) {
            this.footerState = 0;
        } else {
            this.footerState = 2;
        }
        updateFooterComplete(isMoredata, isSuc);
    }

    protected void postHeaderRefreshed(boolean isMoredata, boolean isSuc, boolean isreset) {
        this.isPulling = false;
        // An immediate header (20) never scrolls. Its state returns to 0 only when more data
        // exists; otherwise it stays 2, so the header keeps counting as refreshing.
        if (this.headerMode == 20) {
            if (isMoredata) {
                this.headerState = 0;
            } else {
                this.headerState = 2;
            }
            updateHeaderComplete(isMoredata, isSuc);
            return;
        }
        // Only one completion task is pending at a time; an earlier one is removed from the
        // handler before the new one is posted.
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }
        if (this.refreshTask == null) {
            this.refreshTask = new PostRefreshTask(isMoredata, isSuc);
        }
        // The cancel path posts at once, without the minimum display time.
        if (isreset) {
            this.handler.post(this.refreshTask);
            return;
        }
        // keep the refreshing state visible for at least SMOOTH_SCROLL_DURATION
        long elapsed = System.currentTimeMillis() - this.refreshStartTime;
        // The delay always falls in 0..200 ms: 50 ms elapsed gives 150, 250 ms gives 0, and a
        // start time ahead of the clock gives the full 200.
        long remaining = 200 - elapsed;
        long delay = 200;
        if (remaining <= 0) {
            delay = 0;
        } else if (remaining < 200) {
            delay = remaining;
        }
        this.handler.postDelayed(this.refreshTask, delay);
    }

    public void setFooterRefreshing() {
        if (this.footerState == 0) {
            Log.e("ONA", "setFooterRefreshing");
            this.footerState = 2;
            onFooterRefreshing();
        }
    }

    public void setHeaderRefreshing() {
        if (this.headerState == 0) {
            Log.e("ONA", "setHeaderRefreshing");
            this.headerState = 2;
            setHeaderRefreshingState();
        }
    }

    /**
     * The default keeps the pop stub from ever being shown; subclasses override this.
     */
    protected boolean canShowHeaderStub() {
        return false;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attributeSet);

    /**
     * The default list header state 0 never leads to revealHeaderStub.
     */
    protected int getListHeaderState() {
        return 0;
    }

    protected abstract boolean isReadyForPullEnd();

    protected abstract boolean isReadyForPullStart();

    protected void onRefreshReset() {
    }

    public interface OnPullListener {
        void onPullStarted();
    }

    public interface OnRefreshListener {
        void onFooterRefreshStart();

        void onHeaderRefreshStart();

        void onRefreshPrepared();
    }

    public interface OnRefreshingListener {
        void onFooterRefresh();

        void onHeaderRefresh();
    }

    /** Each layout keeps its own measured header and footer heights in one of these. */
    public static class PullDistance {
        public int footerHeight;
        public int headerHeight;
    }

    public class ScrollOrientation {
        public static final int HORIZONTAL = 18;
        public static final int VERTICAL = 17;

        public ScrollOrientation() {
        }
    }

    final class SmoothScrollRunnable implements Runnable {
        static final int ANIMATION_DURATION = 200;
        static final int DELAY_MS = 100;
        private final int endPos;
        private final Handler handler;
        private final Interpolator interpolator;
        private OnSmoothScrollFinished listener;
        private final int startPos;
        private boolean keepRunning = true;
        private long startTime = -1;
        private int currentPos = -1;

        public SmoothScrollRunnable(Handler handler2, int fromY, int toY, OnSmoothScrollFinished listener2) {
            this.handler = handler2;
            this.startPos = fromY;
            this.endPos = toY;
            this.interpolator = new AccelerateDecelerateInterpolator();
            this.listener = listener2;
        }

        @Override
        public void run() {
            // The first frame only records the start time and scrolls nothing; positions are
            // computed from the second frame on.
            if (this.startTime == -1) {
                this.startTime = System.currentTimeMillis();
            } else {
                // Elapsed time in thousandths of the 200 ms duration, clamped to 0..1000. Example:
                // 100 ms gives 500, a fraction of 0.5, which AccelerateDecelerateInterpolator maps
                // to 0.5; scrolling from 0 to -160 then lands at -80.
                long normalizedTime = (1000 * (System.currentTimeMillis() - this.startTime)) / 200;
                long normalizedTime2 = Math.max(Math.min(normalizedTime, 1000L), 0L);
                this.currentPos = this.startPos - Math.round((this.startPos - this.endPos) * this.interpolator.getInterpolation(((float) normalizedTime2) / 1000.0f));
                if (PullToRefreshBase.this.orientation == 18) {
                    int width = PullToRefreshBase.this.getWidth();
                    // The position is clamped to half the view's width, e.g. ±240 for a 480 px
                    // wide layout.
                    int mScrollRange = Math.round(((float) width) / 2.0f);
                    this.currentPos = Math.min(mScrollRange, Math.max(-mScrollRange, this.currentPos));
                    PullToRefreshBase.this.scrollTo(this.currentPos, 0);
                } else {
                    int height = PullToRefreshBase.this.getHeight();
                    // The same clamp on the vertical axis, half the view's height.
                    int mScrollRange2 = Math.round(((float) height) / 2.0f);
                    this.currentPos = Math.min(mScrollRange2, Math.max(-mScrollRange2, this.currentPos));
                    PullToRefreshBase.this.scrollTo(0, this.currentPos);
                }
            }
            // Ends on the frame after stop() or once the target is reached, and the listener is
            // called in both cases; otherwise the runnable re-posts itself for the next animation
            // frame.
            if (!this.keepRunning || this.endPos == this.currentPos) {
                if (this.listener != null) {
                    this.listener.onSmoothScrollFinished();
                }
            } else {
                ViewCompat.postOnAnimation(PullToRefreshBase.this, this);
            }
        }

        public void stop() {
            this.keepRunning = false;
        }
    }

    final class PostRefreshTask implements Runnable {
        private boolean ishavMoreData;
        private boolean isSuc;

        public PostRefreshTask(boolean ishavMoreData2, boolean suc) {
            this.ishavMoreData = ishavMoreData2;
            this.isSuc = suc;
        }

        public void cancel() {
            PullToRefreshBase.this.handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Scroll back and onRefreshReset only while a refresh is still marked; the state is
            // forced to 0 afterwards either way.
            if (PullToRefreshBase.this.headerState != 0) {
                PullToRefreshBase.this.smoothScrollTo(0);
                PullToRefreshBase.this.onRefreshReset();
            }
            PullToRefreshBase.this.updateHeaderComplete(this.ishavMoreData, this.isSuc);
            PullToRefreshBase.this.headerState = 0;
        }
    }

    public interface OnLoadListener {
        void onLoadStarted();
    }

    public interface OnRefreshCancelListener {
        void onFooterCancel();

        void onHeaderCancel();
    }

    public interface OnSmoothScrollFinished {
        void onSmoothScrollFinished();
    }
}
