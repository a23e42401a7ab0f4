/*
 * A ListView whose rows slide left to uncover a right-hand area rightViewWidth pixels wide.
 * onInterceptTouchEvent records the down point and touched row, moving the earlier row into
 * previousItem, and closes an open row when a touch lands outside all rows or in the content part.
 * onTouchEvent settles once per gesture whether the drag is horizontal, scrolls the row's content
 * with the finger, and on release opens or closes it by whether it passed half the width. Opening
 * and closing are animated through SwipeAnimHandler messages, while isItemOpen and openedItem
 * track the row left open.
 */
package com.britenia.zanplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.britenia.zanplayer.utils.AppUtils2;

/**
 * 继承ListView。实现左滑删除功能
 */
public class SwipeListView extends ListView {
    /**
     * 滑动删除监听器
     */
    OnSwipeLeftListener swipeListener;
	/**
	 * Kept for the dp conversions in initDensity.
	 */
	private Context context;
    
    /**
     * 右边可视宽度
     */
    private int rightViewWidth = 300;

    /**
     * 返回右边View显示宽度
     * @return 返回右边View显示宽度
     */
    public int getRightViewWidth() {
        return rightViewWidth;
    }

    /**
     * 设置右边View显示宽度
     * @param rightViewWidth 右边View显示宽度
     */
    public void setRightViewWidth(float rightViewWidth) {
        // Fractional widths are truncated toward zero.
        this.rightViewWidth = (int) rightViewWidth;
    }

    /**
     * ListView中的Item
     */
    private View previousItem;
    /**
     * previousItem holds the row touched before this gesture; comparing it with currentItem tells
     * whether the user is on the open row or a different one.
     */
    private View currentItem;

    /**
     * item开始移动距离
     */
    private final int animationDistance = 100;
    /**
     * item移动步数
     */
    private final int animationStep = 10;
    /**
     * item是否打开
     */
    private boolean isItemOpen = false;

    /**
     * 屏幕上一个按下的点
     */
    private float downX, downY;
    /** 判断滑动方向，Null：没有移动。TRUE：左右方向。FALSE：上下方向 **/
    private Boolean isHorizontalScroll;
    /** item最小移动距离 **/
    private double minMoveDistance = 30;
    /**
     * Both defaults are replaced in every constructor by dp-based values: 10 dp to settle
     * direction, 2 dp for the diagonal-drag interception.
     */
    private double minMoveThreshold = 6;

    /**
     * 点的位置
     */
    private int pointPosition;

    /**
     * Item滚动处理
     */
    @SuppressLint("HandlerLeak")
    class SwipeAnimHandler extends Handler {

        /**
         * The first message carries the row in obj, the start scroll in arg1 and the target in
         * arg2; later empty messages each move currentScrollX by scrollStep until it reaches
         * targetScrollX.
         */
        int scrollStep = 0;
        int currentScrollX;
        int targetScrollX;
        View animatedItem;
        private boolean isRunning = false;

        /**
         * 设置初始值
         */
        private void reset() {
            isRunning = false;
            scrollStep = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 设置初始参数
            if (scrollStep == 0) {
                // A new first message is ignored while an animation is still in progress.
                if (isRunning) {
                    return;
                }

                isRunning = true;

                animatedItem = (View) msg.obj;
                currentScrollX = msg.arg1;
                targetScrollX = msg.arg2;

                // With animationDistance 100 this is a tenth of the distance, truncated: opening
                // from 0 to 300 moves 30 pixels per tick, about ten ticks 10 ms apart.
                scrollStep = (int) ((10 * (targetScrollX - currentScrollX) * 1.0 / animationDistance));
                if (scrollStep < 0 && scrollStep > -1) {
                    scrollStep = -1;
                } else if (scrollStep > 0 && scrollStep < 1) {
                    scrollStep = 1;
                }

                // 判断step步长
                if (Math.abs(targetScrollX - currentScrollX) < 10) {
                    if (animatedItem != null) {
                        animatedItem.scrollTo(targetScrollX, 0);
                    }

                    reset();

                    return;
                }
            }

            currentScrollX += scrollStep;

            // 设置滚动值
            boolean isLastScroll = false;
            // An overshoot ends the animation on the target: a step of 30 from 290 would reach
            // 320, so it is clamped to 300.
            if ((scrollStep > 0 && currentScrollX > targetScrollX) || (scrollStep < 0 && currentScrollX < targetScrollX)) {
                isLastScroll = true;
            }

            if (isLastScroll) {
                currentScrollX = targetScrollX;
            }

            if (animatedItem != null) {
                animatedItem.scrollTo(currentScrollX, 0);
            }
            SwipeListView.this.invalidate();

            // 继续滚动
            if (!isLastScroll) {
                // scrollStep is non-zero here, so the next message skips the setup branch and
                // keeps stepping.
                sendEmptyMessageDelayed(0, 10);
            } else {
                reset();
            }
        }

    }

    public SwipeListView(Context context) {
        super(context);
        this.context = context;
        initDensity();
    }

    private void initDensity() {
		minMoveDistance = AppUtils2.dpToPx(context, 10.0F);
		minMoveThreshold = AppUtils2.dpToPx(context, 2.0F);
	}

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        initDensity();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.context = context;
        initDensity();
    }

    /**
     * 判断Item是否打开，如果打开，则先关闭
     */
    public void dismissOpenedItem() {
        // When the last touch moved to another row, the earlier row is the open one and is the one
        // closed.
        if (isItemOpen) {
            if (previousItem != currentItem) {
                closeItem(previousItem);
            } else {
                closeItem(currentItem);
            }
        }
    }

    /**
     * 拦截事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isHorizontalScroll = null;

                downX = x;
                downY = y;

                // 判断点到位置
                pointPosition = pointToPosition((int) x, (int) y);

                // 获得点击的item
                if (pointPosition >= 0) {
                    // Child indexes count from the first visible row, so the adapter position is
                    // shifted.
                    View item = getChildAt(pointPosition - getFirstVisiblePosition());
                    
                    previousItem = currentItem;
                    currentItem = item;
                }

                // Closes the row and intercepts, and onTouchEvent then consumes the rest of this
                // gesture because pointPosition stays -1.
                if (pointPosition == -1) {
                    closeItem(currentItem);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = x - downX;
                float dy = y - downY;

                // 两个方向的滑动距离都达到移动阀值时拦截
                if (Math.abs(dx) >= minMoveThreshold && Math.abs(dy) >= minMoveThreshold) {
                    return true;
                }
            }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 打开关闭rightview
                if (isItemOpen) {
                    // Releasing on a different row or on the content part of the open row closes
                    // it and consumes the event.
                    if (previousItem != currentItem || isInContentArea(x)) {
                        closeItem(previousItem);

                        return true;
                    }
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pointPosition == -1) {
            return true;
        }
        float x = ev.getX();
        float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = x - downX;
                float dy = y - downY;

                // 尚未确定滑动方向时先判断方向
                if (isHorizontalScroll == null) {
                    if (!determineSwipeDirection(dx, dy)) {
                        return super.onTouchEvent(ev);
                    }
                }

                if (isHorizontalScroll) {
                    // 关闭其他打开item
                    if (isItemOpen && previousItem != currentItem) {
                        closeItem(previousItem);
                    }

                    // 点击的item，处于打开状态
                    if (isItemOpen && previousItem == currentItem) {
                        // For an already open row, dx is shifted so the drag continues from the
                        // open position: width 300 and a 50-pixel right drag give -250, a scroll
                        // of 250.
                        dx -= rightViewWidth;
                    }
                    
                    // 向左滑动
                    if (dx < 0 && dx > -rightViewWidth && currentItem != null) {
                        currentItem.scrollTo((int) -dx, 0);
                    }

                    // 向右滑动
                    if (dx > 0 && currentItem != null && currentItem.getScrollX() > 0) {
                        // A rightward drag snaps the row fully closed rather than following the
                        // finger.
                        currentItem.scrollTo(0, 0);
                    }

                    // 向左滑动超过右视图宽度
                    if (dx < -rightViewWidth && currentItem != null && currentItem.getScrollX() < rightViewWidth) {
                        currentItem.scrollTo(rightViewWidth, 0);
                    }
                }else {
                	// A vertical drag closes any open row and lets the list scroll.
                	if (isItemOpen) {
                        closeItem(previousItem);
                    }
                	
                	return super.onTouchEvent(ev);
                }
            }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetPressedState();

                if (isHorizontalScroll != null && isHorizontalScroll) {
                    // A row opens past half the width: with width 300, a 160-pixel left swipe
                    // opens a closed row and 140 closes it; for an open row the width is added, so
                    // a 100-pixel right swipe leaves 200 and it stays open.
                    float swipeDistance = downX - x;
                    if (isItemOpen && previousItem == currentItem) {
                        swipeDistance += rightViewWidth;
                    }
                    // 大于按钮一半，打开
                    if (swipeDistance > rightViewWidth / 2.0) {
                        openItem(currentItem);
                    } else {
                        closeItem(currentItem);
                    }

                    // 行文字选中变色现象
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancelEvent);
                    return true;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    // 状态重置
    private void resetPressedState() {
        if (currentItem != null) {
            currentItem.setPressed(false);
        }
        setPressed(false);
        refreshDrawableState();
    }

    // 判断滑动方向
    private boolean determineSwipeDirection(float dx, float dy) {
        // At density 3, minMoveDistance is 30 pixels: dx 40 and dy 15 give horizontal, since 40
        // exceeds both 30 and 30.
        if (Math.abs(dx) > minMoveDistance && Math.abs(dx) > Math.abs(dy) * 2.0) {
            isHorizontalScroll = Boolean.TRUE;
            return true;
        } else if (Math.abs(dy) > minMoveDistance && Math.abs(dy) > Math.abs(dx) * 2.0) {
            isHorizontalScroll = Boolean.FALSE;
            return true;
        }

        return false;
    }

    // x是否在内容区域
    private boolean isInContentArea(float x) {
        // True when x lies left of the uncovered right-hand area.
        return x < getWidth() - rightViewWidth;
    }

    // 打开item
    private void openItem(View item) {
        if (item == null) {
            return;
        }

        // Only one row stays open; a different open row is closed first.
        if (openedItem != null && openedItem != item) {
            closeItem(openedItem);
            openedItem = null;
        }
        
        // item Rigth View宽度
        Message msg = new SwipeAnimHandler().obtainMessage();
        msg.obj = item;
        msg.arg1 = item.getScrollX();
        msg.arg2 = rightViewWidth;
        msg.sendToTarget();
        isItemOpen = true;
        openedItem = item;
    }

    private View openedItem = null;
    // 关闭item
    private void closeItem(View item) {
        // Does nothing until some row has been touched.
        if (currentItem == null || item == null) {
            return;
        }
        
        if (openedItem == item) {
            openedItem = null;
        }

        Message msg = new SwipeAnimHandler().obtainMessage();
        msg.obj = item;
        msg.arg1 = item.getScrollX();
        msg.arg2 = 0;
        msg.sendToTarget();
        isItemOpen = false;
    }

    /**
     * 设置滑动删除监听器
     * @param mListener 滑动删除监听器
     */
    public void setSwipeLeftListener(OnSwipeLeftListener mListener) {
        this.swipeListener = mListener;
    }

    // 通知左滑事件
    private void notifySwipeLeft() {
        if (swipeListener != null) {
            swipeListener.onSwipeLeft();
        }
    }

    /**
     * 向左滑动删除监听器
     */
    public static interface OnSwipeLeftListener {
        void onSwipeLeft();
    }
}
