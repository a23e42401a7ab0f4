/*
 * Contract for loading the shows at a given position, given a context and a MainPageCallback.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;

import com.britenia.zanplayer.business.mainpage.MainPageCallback;

interface ColumnShowLoader {
	public void loadShows(Context context, MainPageCallback callback,
			final int pos);
}
