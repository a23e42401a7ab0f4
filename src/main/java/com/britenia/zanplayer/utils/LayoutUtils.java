/*
 * Holds one process-wide theme alias and Theme, set together by setTheme and read back by the
 * getters, and inflates layout resources with the application context or a supplied one.
 */
package com.britenia.zanplayer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.zanplayer.base.ZanplayerApplication;

public class LayoutUtils {

	public static final int THEME_LIGHT = 0;
	public static final int THEME_DARK = 1;

	/**
	 * Starts at 0, equal to THEME_LIGHT; theme stays null until setTheme is first called.
	 */
	private static int themeAlias = 0;

	private static Resources.Theme theme;

	public static Resources.Theme getTheme() {
		return theme;
	}

	public static int getThemeAlias() {
		return themeAlias;
	}

	public static View inflateLayout(int resource) {
		LayoutInflater inflater = LayoutInflater.from(ZanplayerApplication.getApp());
		// With a null parent the inflated view is returned unattached; the variants taking a
		// non-null root attach to it and return the root.
		return inflater.inflate(resource, null);
	}

	public static View inflateLayoutInto(int resource, ViewGroup root) {
		LayoutInflater inflater = LayoutInflater.from(ZanplayerApplication.getApp());
		return inflater.inflate(resource, root);
	}

	public static View inflateLayoutWithContext(Context context, int resource, ViewGroup root) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(resource, root);
	}

	public static void setTheme(int themeAlias, Resources.Theme theme) {
		LayoutUtils.themeAlias = themeAlias;
		LayoutUtils.theme = theme;
	}
}
