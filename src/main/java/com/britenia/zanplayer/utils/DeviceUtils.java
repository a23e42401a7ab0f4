package com.britenia.zanplayer.utils;

import android.os.Build;

public class DeviceUtils {

	/**
	 * ListView accepts addHeaderView after setAdapter only from KitKat (API 19) on; older releases
	 * throw IllegalStateException.
	 */
	public static boolean canAddHeaderAfterAdapter() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
