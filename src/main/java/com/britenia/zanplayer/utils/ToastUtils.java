package com.britenia.zanplayer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.britenia.zanplayer.base.ZanplayerApplication;

/**
 * Toast helpers. Every form ends in show(Context, CharSequence, int); a call made off the main
 * thread is posted to it, so loaders and download code may call these directly.
 */
public class ToastUtils {

	private static Handler mainHandler;

	public static void show(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, int resId, int duration) {
		show(context, context.getString(resId), duration);
	}

	public static void show(final Context context, final CharSequence text, final int duration) {
		if (context == null || text == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
			return;
		}
		synchronized (ToastUtils.class) {
			if (mainHandler == null) {
				mainHandler = new Handler(Looper.getMainLooper());
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	public static void showToast(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String text, int duration) {
		show(context, text, duration);
	}

	public static void showToast(Context context, int resId, int duration) {
		show(context, resId, duration);
	}

	public static void showResToast(Context context, int resId) {
		show(context, resId, Toast.LENGTH_SHORT);
	}

	public static void showBriefToast(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void showWithDuration(Context context, String text, int duration) {
		show(context, text, duration);
	}

	/**
	 * For callers without a Context at hand; shown through the application context.
	 */
	public static void showMessage(String text) {
		show(ZanplayerApplication.getApp(), text, Toast.LENGTH_SHORT);
	}
}
