/*
 * A frame container that hosts a fitted child view and slides itself in from above or back out,
 * while tracking whether it is attached in a parent hierarchy. Adding a child through either add
 * method records its measured height as fitHeight, which getInSightEdge uses to report the bottom
 * of the visible bar. viewState is set from outside through setViewState or updateStateFromHolder
 * and is only read by the state queries; it does not drive the animations.
 */
package com.britenia.zanplayer.view.pulltorefesh;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.britenia.zanplayer.utils.ScreenUtils;

public class ChannelActionBar extends FrameLayout {
    public static final String TAG = "ChannelActionBar";

    public static final int STATE_NONE = 0;
    public static final int STATE_ATTACHED = 1;
    public static final int STATE_DETACHED = 2;

    static final int ANIMATION_DURATION = 300;
    
    private int viewState = STATE_NONE;
    private int fitHeight;

    private final Animation showAnimation;
    private final Animation hideAnimation;

    public ChannelActionBar(Context context) {
        super(context);
        
        final LinearInterpolator interpolator = new LinearInterpolator();

        // Slides from one full own height above its position down to rest; the hide animation
        // reverses this, and fillAfter keeps each end offset after it finishes.
        showAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        showAnimation.setInterpolator(interpolator);
        showAnimation.setDuration(ANIMATION_DURATION);
        showAnimation.setFillAfter(true);

        hideAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        hideAnimation.setInterpolator(interpolator);
        hideAnimation.setDuration(ANIMATION_DURATION);
        hideAnimation.setFillAfter(true);
        
        viewState = STATE_NONE;
    }

    /**
     * Measures the child right after adding it and pins its layout height to that measurement, so
     * fitHeight and the child's real height agree. A null view is ignored and leaves fitHeight
     * unchanged.
     */
    public void addFitView(View view) {
        if (view == null) {
            return;
        }
        
        addView(view);
        ScreenUtils.measureChild(view);
        
        int h = view.getMeasuredHeight();
        view.getLayoutParams().height = h;
        fitHeight = h;
    }

    /**
     * Inserts at index 0 without requesting a layout pass and, unlike addFitView, leaves the given
     * params' height untouched.
     */
    public void addFitViewInLayout(View view, ViewGroup.LayoutParams lp) {
        if (view == null || lp == null) {
            return;
        }

        addViewInLayout(view, 0, lp);

        ScreenUtils.measureChild(view);
        
        int h = view.getMeasuredHeight();
        fitHeight = h;
    }

    /**
     * Visibility becomes GONE right after the animation starts rather than when it ends.
     */
    public void hideWithAnimation() {
        clearAnimation();
        startAnimation(hideAnimation);
        setVisibility(View.GONE);
    }
    
    public boolean isActive() {
        return viewState != STATE_NONE;
    }

    public boolean isVisibleState() {
        return viewState == STATE_ATTACHED;
    }

    public void hideImmediately() {
        clearAnimation();
        setVisibility(View.GONE);
    }

    /**
     * ATTACHED only when the parent's hierarchy contains a view with this bar's id; otherwise,
     * including a null parent, the state drops to NONE.
     */
    public void updateStateFromHolder(View parent) {
        if (parent != null && parent.findViewById(getId()) != null) {
            viewState = STATE_ATTACHED;
        } else {
            viewState = STATE_NONE;
        }
    }

    public int getFitHeight() {
        return fitHeight;
    }

    /**
     * For example, a bar laid out at top 40 with fitHeight 120 reports 160.
     */
    public int getInSightEdge() {
        return getTop() + fitHeight;
    }

    public int getViewState() {
        return viewState;
    }

    public void showWithAnimation() {
        bringToFront();
        setVisibility(View.VISIBLE);
        clearAnimation();
        startAnimation(showAnimation);
    }

    public void cancelAnimation() {
        clearAnimation();
    }
    
    public void setFitHeight(int value) {
        this.fitHeight = value;
    }
    
    public void setViewState(int state) {
        this.viewState = state;
    }

}
