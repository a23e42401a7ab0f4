/*
 * Holds no state or behavior; its constructor discards the given Context.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;

public class StubLoader{
	public StubLoader(Context context)
	{
	}
}
