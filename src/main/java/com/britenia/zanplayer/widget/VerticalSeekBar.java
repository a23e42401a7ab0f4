/*
 * A SeekBar drawn and touched vertically. Measuring and size changes swap width and height,
 * drawing rotates the canvas by -90 degrees, and touches map the Y position to progress with the
 * top as the maximum. In a scrolling container, a press becomes a drag only after moving past the
 * touch slop, so the parent can still scroll until then; a short tap still sets progress on
 * release. After each progress change or touch step, onSizeChanged runs again so the thumb
 * position is recomputed.
 */
package com.britenia.zanplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.SeekBar;

import com.britenia.zanplayer.utils.AppUtils2;
import com.zms.android.R;

public class VerticalSeekBar extends SeekBar {
    /**
     * Added to the computed progress only when the touch is inside the track; it defaults to 0.
     */
    float baseProgress;
    Context context;
    private boolean dragging;
    private boolean inScrollingContainer;
    private float downY;
    private int touchSlop;

    public VerticalSeekBar(Context context) {
        super(context);
        inScrollingContainer = false;
        this.context = context;
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inScrollingContainer = false;
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inScrollingContainer = false;
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void disallowParentIntercept() {
        ViewParent viewparent = getParent();
        if (viewparent != null) {
            viewparent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Example: a height of 200 with 10px top and bottom padding gives a 180px track. A touch at y
     * 100 gives f = (180 - 100 + 10) / 180 = 0.5, so progress is baseProgress plus half of max.
     * Touches below y 190 give 0, and touches above y 10 give max.
     */
    private void setProgressFromTouch(MotionEvent motionevent) {
        int height = getHeight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int i = height - paddingTop - paddingBottom;
        int j = (int) motionevent.getY();
        float offset = 0.0F;
        float f;
        // Below the track is the minimum, above it the maximum
        if (j > height - paddingBottom) {
            f = 0.0F;
        } else if (j < paddingTop) {
            f = 1.0F;
        } else {
            offset = baseProgress;
            f = (float) (i - j + paddingTop) / (float) i;
        }
        setProgress((int) (offset + f * (float) getMax()));
    }

    public boolean isInScrollingContainer() {
        return inScrollingContainer;
    }

    void startDragging() {
        dragging = true;
    }

    void stopDragging() {
        dragging = false;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The rotation turns the horizontal drawing upright. The translation by minus the height,
        // plus the thumb offset, brings it back into view.
        canvas.rotate(-90F);
        canvas.translate(-getHeight() + AppUtils2.getDimensionPx(R.dimen.seekbar_thumb_offset), 0.0F);
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int w, int h) {
        // Measuring with the specs swapped, then swapping the results back, makes the superclass
        // size a horizontal bar whose length is this view's height.
        super.onMeasure(h, w);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    /**
     * The superclass receives the height less twice the thumb offset as its width. This keeps the
     * track inside the rotated view with room for the thumb at both ends.
     */
    @Override
    protected void onSizeChanged(int w, int h, int adaptiveWidth, int adaptiveHeight) {
        // w & h are switched for vertical SeekBar
        super.onSizeChanged(h - AppUtils2.getDimensionPx(R.dimen.seekbar_thumb_offset) * 2, w, adaptiveHeight, adaptiveWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Inside a scroller only the starting Y is recorded, and dragging waits for
                // movement past the slop.
                if (isInScrollingContainer()) {
                    downY = event.getY();
                } else {
                    setPressed(true);
                    invalidate();
                    startDragging();
                    setProgressFromTouch(event);
                    disallowParentIntercept();
                    onSizeChanged(getWidth(), getHeight(), 0, 0); //Force thumb to redraw itself
                }
                break;

            // Once the movement from downY exceeds touchSlop, dragging starts and the parent is
            // asked not to intercept further events.
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    setProgressFromTouch(event);
                } else if (Math.abs(event.getY() - downY) > touchSlop) {
                    setPressed(true);
                    invalidate();
                    startDragging();
                    setProgressFromTouch(event);
                    disallowParentIntercept();
                }
                onSizeChanged(getWidth(), getHeight(), 0, 0); //Force thumb to redraw itself
                break;


            // A release without dragging counts as a tap, so progress still jumps to the touch
            // point.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    setProgressFromTouch(event);
                    stopDragging();
                    setPressed(false);
                } else {
                    //Touch up when we never crossed touch slop (click event)
                    startDragging();
                    setProgressFromTouch(event);
                    stopDragging();
                }
                onSizeChanged(getWidth(), getHeight(), 0, 0); //Force thumb to redraw itself
                invalidate();
                break;
        }
        // Every event that reaches this point is consumed, including actions other than down, move
        // and up, which change nothing.
        return true;
    }

    public void setInScrollingContainer(boolean inList) {
        inScrollingContainer = inList;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
