package com.britenia.zanplayer.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen and measuring helpers; the conversions are the ones in AppUtils2.
 */
public class ScreenUtils {

	/**
	 * dip to whole pixels, rounded, e.g. 30 dp at density 1.5 gives 45 px.
	 */
	public static int dipToPxFloat(Context context, float dip) {
		return AppUtils2.dpToPx(context, dip);
	}

	public static int getScreenWidth(Context context) {
		return AppUtils2.getScreenWidth(context);
	}

	/**
	 * Measures a view before layout: the width follows its layout params against an unspecified
	 * parent, the height is exact when the params give a positive height and unspecified
	 * otherwise. A view without params is measured as match_parent by wrap_content.
	 */
	public static void measureChild(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int heightSpec = p.height > 0 ? View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}
}
