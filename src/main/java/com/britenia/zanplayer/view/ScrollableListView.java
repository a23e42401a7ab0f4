/*
 * A ListView whose scrolling can be switched off with setScrollable(false). While scrolling is
 * off, drag events and finger-move touches are reported as handled without reaching the list,
 * while other touch actions such as down and up still pass through.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollableListView extends ListView {

    private boolean scrollable = true;

    public ScrollableListView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public ScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableListView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event)
    {
        // A disabled list reports every drag event as handled, so none reach its children.
        if(!scrollable)
            return true;
        return super.dispatchDragEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // While scrollable is false, finger moves are reported as handled so the list does not scroll.
        if(!scrollable && ev.getActionMasked() == MotionEvent.ACTION_MOVE)
            return true;
        return super.dispatchTouchEvent(ev);
    }

    public boolean getScrollable() {
        return scrollable;
    }

    /**
     * Takes effect on the next dispatched event; a move already under way stops at its next
     * ACTION_MOVE.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
