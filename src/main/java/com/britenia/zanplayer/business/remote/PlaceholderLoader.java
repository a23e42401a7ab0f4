/*
 * Holds no state or behavior; the Context passed to its constructor is unused.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

public class PlaceholderLoader {
	public PlaceholderLoader(Context context) {
	}
}
