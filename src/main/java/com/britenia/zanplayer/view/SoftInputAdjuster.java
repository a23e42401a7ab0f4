/*
 * Shrinks an activity's content view to the area left visible while the soft keyboard is open, and
 * restores it when the keyboard closes. attach builds an instance that registers a global layout
 * listener on the first child of android.R.id.content. That registration keeps the instance
 * reachable, and adjustLayout runs on each layout pass.
 */
package com.britenia.zanplayer.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class SoftInputAdjuster {
    private View contentView;
    private int lastVisibleHeight;
    private FrameLayout.LayoutParams contentParams;

    private SoftInputAdjuster(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this::onGlobalLayout);

        contentParams = (FrameLayout.LayoutParams)contentView.getLayoutParams();
    }

    public static void attach(Activity activity) {
        new SoftInputAdjuster(activity);
    }

    private int visibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    private void onGlobalLayout(){
        adjustLayout();
    }

    private void adjustLayout() {
        int visibleHeight = visibleHeight();
        // lastVisibleHeight starts at 0, so the first pass always adjusts.
        if (visibleHeight == lastVisibleHeight) return;

        int contentHeight = contentView.getRootView().getHeight();
        int keyboardHeight = contentHeight - visibleHeight;
        // A gap over a quarter of the root height counts as a keyboard. For example, root 2000 and
        // visible 1200 give 800 > 500, so the height becomes 1200. Visible 1900 gives only 100, so
        // the height resets to 2000.
        if (keyboardHeight > contentHeight / 4) {
            // keyboard has show, we set the content height less the keyboard height
            contentParams.height = contentHeight - keyboardHeight;
        }
        else {
            // keybord is hide, reset content params
            contentParams.height = contentHeight;
        }

        contentView.requestLayout();
        lastVisibleHeight = visibleHeight;
    }
}
