/*
 * Positions a content view and a sliding panel by one shared value, slideOffset, which panelTopFor
 * turns into the panel's top using slideRange. Layout sets the offset from panelState whenever no
 * drag or settle animation is running. Drags change it directly through applyOffset. settleTo
 * animates it to a state's offset and only then records that state and calls the listener. Touches
 * go to the panel's children until onInterceptTouchEvent sees a vertical move past the touch slop
 * that began inside the panel; onTouchEvent then drags and, on release, picks a state by fling
 * velocity or position.
 */
package com.britenia.zanplayer.widget.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zms.android.R;

/**
 * Holds two children: the main content, and a panel (the second child) that slides up over it.
 * Collapsed, the top strip of the panel (R.dimen.sliding_panel_collapsed_height) shows at the
 * bottom; expanded, the panel covers everything below the top offset; anchored, it stops half way;
 * hidden, it is below the bottom edge. The panel follows vertical drags and settles on release;
 * a tap on the collapsed strip expands it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * offsetFor maps each state to a fixed offset; HIDDEN alone is negative, and it gets no
     * listener callback.
     */
    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN
    }

    /**
     * slideOffset runs from 0 (collapsed) to 1 (expanded). onPanelOpened comes when the panel
     * starts to leave the collapsed or hidden position upwards.
     */
    public interface PanelSlideListener {
        /**
         * Gets the offset clamped to 0..1, so a panel moving toward HIDDEN reports 0.
         */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelOpened(View panel);

        void onPanelAnchored(View panel);

        void onPanelExpanded(View panel);
    }

    /**
     * Offset of ANCHORED; with a 900 px range, the anchored panel's top sits 450 px above its
     * collapsed top.
     */
    private static final float ANCHOR_OFFSET = 0.5f;
    private static final int SETTLE_DURATION_MS = 250;
    /**
     * Release speed, in dp per second, that counts as a fling; the constructor scales it by
     * density, e.g. 800 px/s at density 2.
     */
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private final int collapsedHeight;
    private final int touchSlop;
    private final float minFlingVelocity;
    /**
     * Starts at 0, so the expanded panel reaches the very top unless setTopOffsetHeight is called.
     */
    private int topOffsetHeight;

    /**
     * Changes only when a settle animation ends or when setPanelState runs before layout, so
     * during a slide it still names the state the panel is leaving.
     */
    private PanelState panelState = PanelState.COLLAPSED;
    /**
     * 0 is collapsed and 1 expanded, negative when hidden; drags keep it within 0..1.
     */
    private float slideOffset;
    private PanelSlideListener panelSlideListener;
    private boolean touchEnabled = true;
    /**
     * Copied in setTouchableExcept, so later changes to the caller's Rect do not move it.
     */
    private Rect touchExcept;

    /**
     * Non-null only while a settle animation runs; the animator's listeners compare against it to
     * ignore an animator that was replaced or cancelled.
     */
    private ValueAnimator settleAnimator;
    private VelocityTracker velocityTracker;
    /**
     * Set once a touch passes startsDrag; while it is set, onLayout keeps the current offset
     * instead of snapping back to panelState's.
     */
    private boolean dragging;
    /**
     * Whether the last ACTION_DOWN hit the panel outside touchExcept; it gates dragging and
     * decides whether onTouchEvent keeps the gesture.
     */
    private boolean downInPanel;
    private float downX;
    private float downY;
    /**
     * Y of the previous move, so each move shifts the offset by its own delta only.
     */
    private float lastY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.sliding_panel_collapsed_height);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = MIN_FLING_VELOCITY_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The panel takes every touch inside it, so nothing under it is hit through its blank
        // parts; a tap on the collapsed strip expands it.
        getPanel().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (panelState == PanelState.COLLAPSED && settleAnimator == null && canTouch()) {
                    setPanelState(PanelState.EXPANDED);
                }
            }
        });
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    /**
     * Distance in pixels between the top of this layout and the top of the expanded panel.
     */
    public void setTopOffsetHeight(int height) {
        topOffsetHeight = height;
        requestLayout();
    }

    /**
     * Turns dragging and tapping the panel on or off; also drops any setTouchableExcept area.
     */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        touchExcept = null;
    }

    /**
     * Touches that start inside this area (screen coordinates) are left to the panel's content
     * and never drag the panel.
     */
    public void setTouchableExcept(Rect except) {
        touchEnabled = true;
        touchExcept = except == null ? null : new Rect(except);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Moves the panel to the state, sliding when it is already laid out.
     */
    public void setPanelState(PanelState state) {
        // Returns early only when the state is already reached and nothing is moving; a drag or
        // settle in progress is replaced even by its own state.
        if (state == null || (state == panelState && settleAnimator == null && !dragging)) {
            return;
        }
        dragging = false;
        // Before the first layout there is no height to animate over, so the state is stored and
        // onLayout places the panel; no listener is called on this path.
        if (getHeight() == 0 || getChildCount() < 2) {
            panelState = state;
            slideOffset = offsetFor(state);
            requestLayout();
            return;
        }
        settleTo(state);
    }

    private View getPanel() {
        return getChildAt(1);
    }

    private boolean canTouch() {
        // A hidden panel never takes touches, so only setPanelState brings it back.
        return isEnabled() && touchEnabled && getChildCount() >= 2
                && getPanel().getVisibility() == VISIBLE && panelState != PanelState.HIDDEN;
    }

    private int slideRange() {
        // Pixels the panel travels between collapsed and expanded, e.g. height 1000, strip 100 and
        // top offset 0 give 900; clamped at 0 for a layout too small.
        return Math.max(0, getHeight() - collapsedHeight - topOffsetHeight);
    }

    private float offsetFor(PanelState state) {
        switch (state) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return ANCHOR_OFFSET;
            case HIDDEN:
                // Negative offset that puts the panel's top at the bottom edge: with a 900 range
                // and a 100 px strip it is -100/900, and panelTopFor gives 900 + 100 = 1000. A
                // zero range takes -1 to avoid dividing by zero.
                return slideRange() == 0 ? -1f : -(float) collapsedHeight / slideRange();
            default:
                return 0f;
        }
    }

    private int panelTopFor(float offset) {
        // Offset 0 puts the top just above the strip and offset 1 at topOffsetHeight; rounding
        // keeps it on whole pixels.
        return getHeight() - collapsedHeight - Math.round(offset * slideRange());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childHeight;
            if (i == 0) {
                // The main content ends above the collapsed strip, so the strip hides none of it.
                childHeight = panelState == PanelState.HIDDEN ? height : height - collapsedHeight;
            } else {
                // Tall enough to fill everything below the top offset when expanded; collapsed,
                // most of it lies below the bottom edge.
                childHeight = height - topOffsetHeight;
            }
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // During a drag or settle the offset belongs to the gesture or animation; resetting it
        // here would make any relayout snap the panel.
        if (!dragging && settleAnimator == null) {
            slideOffset = offsetFor(panelState);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int top = i == 0 ? 0 : panelTopFor(slideOffset);
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private void applyOffset(float offset) {
        slideOffset = offset;
        View panel = getPanel();
        // Moves the panel by the difference without a layout pass, so each drag step or animation
        // frame stays cheap; the next onLayout places it by the same offset.
        panel.offsetTopAndBottom(panelTopFor(offset) - panel.getTop());
        invalidate();
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(panel, Math.max(0f, Math.min(1f, offset)));
        }
    }

    private void dispatchOpenedIfLeaving(float newOffset) {
        // Compares the new offset with the stored one, so it must run before applyOffset
        // overwrites slideOffset.
        if ((panelState == PanelState.COLLAPSED || panelState == PanelState.HIDDEN)
                && newOffset > 0f && slideOffset <= 0f && panelSlideListener != null) {
            panelSlideListener.onPanelOpened(getPanel());
        }
    }

    private void settleTo(final PanelState state) {
        cancelSettle();
        final float target = offsetFor(state);
        dispatchOpenedIfLeaving(target);
        // Starts from the current offset, so a settle begun mid-drag or mid-animation continues
        // from where the panel is.
        final ValueAnimator animator = ValueAnimator.ofFloat(slideOffset, target);
        animator.setDuration(SETTLE_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (settleAnimator == animator) {
                    applyOffset((Float) animation.getAnimatedValue());
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator != animator) {
                    return;
                }
                settleAnimator = null;
                // Applies the exact target, since the last animation frame may not land on it.
                applyOffset(target);
                setStateAndNotify(state);
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            // The field is cleared before cancel because cancel also fires onAnimationEnd; that
            // listener then sees a different animator and neither moves the panel nor changes
            // panelState.
            settleAnimator = null;
            animator.cancel();
        }
    }

    private void setStateAndNotify(PanelState state) {
        panelState = state;
        // Hidden, the main content takes the strip's room too.
        requestLayout();
        if (panelSlideListener == null) {
            return;
        }
        // HIDDEN falls to default and gets no callback.
        switch (state) {
            case EXPANDED:
                panelSlideListener.onPanelExpanded(getPanel());
                break;
            case ANCHORED:
                panelSlideListener.onPanelAnchored(getPanel());
                break;
            case COLLAPSED:
                panelSlideListener.onPanelCollapsed(getPanel());
                break;
            default:
                break;
        }
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // Vertical movement must pass the slop and outweigh horizontal movement, so sideways
        // scrolls in the panel's content stay with the content.
        return downInPanel && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx);
    }

    private void onDown(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        lastY = downY;
        dragging = false;
        // The panel's top is in this layout's coordinates while touchExcept is in screen
        // coordinates, hence getY for the one and raw X and Y for the other.
        downInPanel = ev.getY() >= getPanel().getTop()
                && (touchExcept == null || !touchExcept.contains((int) ev.getRawX(), (int) ev.getRawY()));
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
    }

    private void beginDrag(MotionEvent ev) {
        cancelSettle();
        dragging = true;
        lastY = ev.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canTouch()) {
            dragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                trackVelocity(ev);
                // DOWN is never intercepted, so the panel's children get the gesture until it
                // turns into a vertical drag.
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && startsDrag(ev)) {
                    beginDrag(ev);
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canTouch()) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // A down outside the panel is declined, so this layout gets no further events of
                // that gesture.
                return downInPanel;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (!startsDrag(ev)) {
                        return downInPanel;
                    }
                    beginDrag(ev);
                }
                int range = slideRange();
                if (range > 0) {
                    // Moving the finger up lowers Y and raises the offset: with a 900 px range, 90
                    // px up adds 0.1. Clamping keeps a drag between collapsed and expanded.
                    float offset = slideOffset - (ev.getY() - lastY) / range;
                    offset = Math.max(0f, Math.min(1f, offset));
                    dispatchOpenedIfLeaving(offset);
                    applyOffset(offset);
                }
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return downInPanel;
                }
                // Velocity in pixels per second; negative means upward.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                PanelState target;
                // A fast upward flick expands and a fast downward one collapses; slower releases
                // go to the nearer end, so a drag never lands on ANCHORED or HIDDEN.
                if (velocity < -minFlingVelocity) {
                    target = PanelState.EXPANDED;
                } else if (velocity > minFlingVelocity) {
                    target = PanelState.COLLAPSED;
                } else {
                    target = slideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED;
                }
                dragging = false;
                settleTo(target);
                return true;
            default:
                return true;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        // Created on first use and cleared on each down; kept across gestures until detach.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any settle without notifying; panelState keeps the old state, and the next layout
        // places the panel by it.
        cancelSettle();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }
}
