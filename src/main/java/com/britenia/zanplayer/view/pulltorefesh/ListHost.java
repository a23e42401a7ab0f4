/*
 * Contract for a list container that takes an empty-state view and a header view.
 */
package com.britenia.zanplayer.view.pulltorefesh;

import android.view.View;

public interface ListHost {
    public void setEmptyView(View view);
    public void setHeaderView(View view);
}
