/*
 * Static helpers for the player code: call-site lookup, date formatting, lenient int parsing,
 * SharedPreferences storage of player, ad, download and download-proxy configuration strings, app
 * version parsing, a minimal map-to-JSON writer, an external storage check and cookie lookup. The
 * app preferences name and both version results are cached in static fields on first use, so later
 * calls ignore the arguments that would change them.
 */
package com.tencent.qqlive.mediaplayer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Utils {
	
	public static final String AD_CONFIG = "AD_CONFIG";
	public static final String PLAYER_CONFIG = "PLAYER_CONFIG";
	public static final String DOWBLOAD_CONFIG = "DOWBLOAD_CONFIG";
	public static final String PREF_DOWNPROXY_CONFIG = "DOWNPROXY_CONFIG";
	private static final String PREFERENCE = "_preferences";
	private static final String TAG = "Utils";
	private static String sharedPreferencesName;
	/**
	 * Above API 10, every preferences file is opened with MODE_MULTI_PROCESS so that values
	 * written by another process are reloaded; at API 10 and below, no flag is added.
	 */
	private static final int MODE_SPEC = Build.VERSION.SDK_INT <= 10 ? 0 : Context.MODE_MULTI_PROCESS;
	private static int buildNum = -1;
	private static String appVersion = "";
	private static String DOT = "\\.";

	public static String FILE_NAME() {
		// Reads a fixed depth of 2 in the stack, so calling it through another helper changes
		// which frame is reported.
		return Thread.currentThread().getStackTrace()[2].getFileName();
	}

	public static int LINE_NO() {
		return Thread.currentThread().getStackTrace()[2].getLineNumber();
	}

	/**
	 * 获取时间戳字符串:"MM-dd HH:mm:ss.SSS"
	 */
	public static String getLongTimeStr() {
		return Utils.dataFormat(new Date(), "MM-dd HH:mm:ss.SSS");
	}

	@SuppressLint("SimpleDateFormat")
	public static String dataFormat(Date date, String paramFormat) {
		if (date == null)
			return "";
		// A new formatter on each call, as SimpleDateFormat instances must not be shared across
		// threads.
		SimpleDateFormat format = new SimpleDateFormat(paramFormat);
		return format.format(date);
	}

	public static boolean isEmpty(final String str) {
		if (str == null || str.length() <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Null or empty input returns defaultVal quietly, and unparsable text logs the exception and
	 * also returns it: ("12", 0) gives 12, ("1x", 0) gives 0.
	 */
	public static int optInt(final String str, final int defaultVal) {
		int val = defaultVal;
		try {
			if (!Utils.isEmpty(str)) {
				val = Integer.parseInt(str);
			}
		} catch (NumberFormatException e) {
			LogUtil.e(Utils.TAG, e);
		}
		return val;
	}

	// -- SharedPreferences operation
	public static SharedPreferences getSharedPreferences(Context context,
			String name, int mode) {
		mode = mode | MODE_SPEC;
		return context.getSharedPreferences(name, mode);
	}

	public static SharedPreferences getAppSharedPreferences(Context context) {
		// The name comes from the first context seen: package "a.b" gives "a.b_preferences".
		if (sharedPreferencesName == null) {
			sharedPreferencesName = context.getPackageName() + PREFERENCE;
		}
		return getSharedPreferences(context, sharedPreferencesName,
				Context.MODE_PRIVATE);
	}

	/**
	 * Player, ad and download settings each live in their own file, named after the package plus a
	 * suffix; each setter's commit writes synchronously and its boolean result is ignored.
	 */
	public static String getPlayerConfig(Context context) {
		return getSharedPreferences(context,
				context.getPackageName() + "_PlayerCfg",
				Context.MODE_PRIVATE).getString(PLAYER_CONFIG, null);
	}

	public static void setPlayerConfig(Context context, String cfg) {
		getSharedPreferences(context,
				context.getPackageName() + "_PlayerCfg",
				Context.MODE_PRIVATE).edit().putString(PLAYER_CONFIG, cfg)
				.commit();
	}

	public static String getAdConfig(Context context) {
		return getSharedPreferences(context,
				context.getPackageName() + "_AdCfg",
				Context.MODE_PRIVATE).getString(AD_CONFIG, null);
	}

	public static void setAdConfig(Context context, String cfg) {
		getSharedPreferences(context,
				context.getPackageName() + "_AdCfg",
				Context.MODE_PRIVATE).edit().putString(AD_CONFIG, cfg)
				.commit();
	}

	public static String getDownloadConfig(Context context) {
		return getSharedPreferences(context,
				context.getPackageName() + "_DownCfg",
				Context.MODE_PRIVATE).getString(DOWBLOAD_CONFIG, null);
	}

	public static void setDownloadConfig(Context context, String cfg) {
		getSharedPreferences(context,
				context.getPackageName() + "_DownCfg",
				Context.MODE_PRIVATE).edit().putString(DOWBLOAD_CONFIG, cfg)
				.commit();
	}

	public static String getDownProxyConfig(Context context) {
		return Utils.getAppSharedPreferences(context).getString(
				PREF_DOWNPROXY_CONFIG, null);
	}

	public static void setDownProxyConfig(Context context, String cfg) {
		Utils
				.getAppSharedPreferences(context).edit()
				.putString(PREF_DOWNPROXY_CONFIG, cfg).commit();
	}

	/**
	 * 获取AppVersion比如:2.0.0
	 * 
	 * @param appIdentifyVersion
	 *            四段式版本号时去掉最后一段
	 * 
	 */
	public static String getAppVersion(String appIdentifyVersion) {
		if (!TextUtils.isEmpty(appVersion)) {
			return appVersion;
		}
		if (TextUtils.isEmpty(appIdentifyVersion)) {
			appIdentifyVersion = "2.0.0";
		} else {
			String[] versions = appIdentifyVersion.split(DOT);
			if (versions != null && versions.length == 4) {
				appIdentifyVersion = appIdentifyVersion.substring(0,
						appIdentifyVersion.lastIndexOf("."));
			}
		}
		appVersion = appIdentifyVersion;
		return appVersion;
	}

	/**
	 * 获取build number
	 */
	public static int getBuildNumber(String appIdentifyVersion) {
		if (-1 != buildNum) {
			return buildNum;
		}
		int buildNum = 0;
		if (!TextUtils.isEmpty(appIdentifyVersion)) {
			String[] versions = appIdentifyVersion.split(DOT);
			if (versions != null && versions.length == 4) {
				try {
					buildNum = Integer.parseInt(versions[3]);
				} catch (Exception e) {
					buildNum = 0;
				}
			}
		}
		Utils.buildNum = buildNum;
		return Utils.buildNum;
	}
	
	

	/**
	 * Convert a map to json string
	 */
	public static String mapToJson(Map<String, String> map) {
		// Keys and values are inserted without escaping, in the map's iteration order: {a=1, b=2}
		// becomes {"a":"1","b":"2"}, and a null value is written as the text null inside quotes.
		if (map == null)
			return null;
		StringBuilder jsonBuilder = new StringBuilder();
		jsonBuilder.append("{");
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// A length above 1 means an entry already follows the opening brace, so a comma is
			// needed.
			if (jsonBuilder.length() > 1) {
				jsonBuilder.append(",");
			}
			jsonBuilder.append("\"");
			jsonBuilder.append(entry.getKey());
			jsonBuilder.append("\"");
			jsonBuilder.append(":");
			jsonBuilder.append("\"");
			jsonBuilder.append(entry.getValue());
			jsonBuilder.append("\"");
		}
		jsonBuilder.append("}");
		return jsonBuilder.toString();
	}

	/**
	 * 判断外部存储是否可用
	 * 
	 * @return true表示可用,false表示不可用
	 */
	public static boolean isExtStorageAvailable() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else {
			mExternalStorageAvailable = false;
		}
		// True only when the state is mounted and the storage root directory is writable.
		return mExternalStorageAvailable
				&& Environment.getExternalStorageDirectory().canWrite();
	}


	public static String getValFromCookie(String cookie, String key) {
		if (TextUtils.isEmpty(cookie)) {
			return null;
		}
		// All spaces are removed first, so "a=1; b=2" is read as the pairs a=1 and b=2, and spaces
		// inside values are dropped too.
		cookie = cookie.replace(" ", "");
		if (TextUtils.isEmpty(cookie)) {
			return null;
		}
		String[] cookiePairs = cookie.split(";");
		for (int i = 0; i < cookiePairs.length; ++i) {
			String[] pair = cookiePairs[i].split("=");
			// Segments that do not split into exactly two parts on '=' are skipped, including
			// values that contain '=' themselves. Keys match ignoring case, and the first match
			// wins.
			if (2 == pair.length) {
				if (pair[0].equalsIgnoreCase(key)) {
					return pair[1];
				}
			}
		}
		return null;
	}

}
