/*
 * Contract for loading one column module, chosen by type and position, either from a given URL or
 * without one, with a MainPageCallback and a release call.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;

import com.britenia.zanplayer.business.mainpage.MainPageCallback;

interface ColumnModuleLoader {
	void loadModuleWithUrl(Context context, MainPageCallback callback, 
            final int type, final int pos, final String url);
	void loadModule(Context context, MainPageCallback callback, 
            final int type, final int pos);
	void release();
}
