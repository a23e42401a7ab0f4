/*
 * Static helpers used across the app for preferences, unit and screen conversions, formatting of
 * dates, durations and view counts, package and device queries, and network classification. Most
 * preference helpers call getPreferences. It builds the file name once from the application
 * package name plus a string resource, caches it in prefsName, and opens the file through
 * getPrefsByName, which adds modeFlags to the requested mode. The preference getters return the
 * supplied default, and the put helpers do nothing, when an exception is thrown. Version code and
 * name are cached in static fields after the first successful lookup. isRapidRepeat keeps its last
 * accepted time in a static field, so every caller shares one debounce window.
 */
package com.britenia.zanplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.zms.android.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class AppUtils {
	private static final String KEY_AUTO_ROTATE_SCREEN = "is_launch_auto_roate_screen";
	private static final String KEY_FULL_SCREEN_LOCK_ORIENTATION = "full_screen_lock_orientation";
	public static final String DOWNLOAD_CONFIG_KEY = "DOWBLOAD_CONFIG";
	private static final String KEY_PUSH_BACKGROUND_TRANSPARENT = "push_background_transparent";
	private static final String KEY_DOWNLOAD_PUSH_OPEN = "download_push_open";
	private static final int REQUEST_CODE = 106;
	/**
	 * Zero means the code has not been loaded yet, so getVersionCode retries the package lookup on
	 * each call until it gets a nonzero value.
	 */
	private static int cachedVersionCode = 0;
	/**
	 * Null or empty means the name has not been loaded yet; getVersionName fills it on demand.
	 */
	private static String cachedVersionName = null;
	private static String cachedDeviceInfo = null;

	/**
	 * Stays null until the first getPreferences call, which builds the name and stores it here.
	 */
	private static String prefsName = null;

	public final static int STATE_NONE = 0;
	public final static int STATE_ACTIVE = 1;
	/**
	 * The time of the last call that isRapidRepeat accepted, in milliseconds since the epoch. It
	 * starts at 0, so the first call's span is huge and is never treated as a repeat.
	 */
	private static long lastClickTime;

	public static final int MODE_NONE = 0;
	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;
	public static final int MODE_FOUR = 4;

	public static final String DOWNPROXY_CONFIG_KEY = "DOWNPROXY_CONFIG";

	/**
	 * Builds a path only and creates nothing. When external storage is mounted, name is joined
	 * under its root, so "logs" becomes the external root plus "/logs". Otherwise name is joined
	 * under the application's cache directory.
	 */
	public static String getStoragePath(String name) {
		String state = Environment.getExternalStorageState();
		String sdPath;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sdPath = Environment.getExternalStorageDirectory() + File.separator
					+ name;

		} else {
			sdPath = ZanplayerApplication.getApp().getCacheDir()
					.getAbsolutePath() + File.separator + name;
		}
		return sdPath;
	}

	/**
	 * commit() writes synchronously. Because every exception is swallowed, the caller cannot tell
	 * whether the value was saved.
	 */
	public static void putIntPref(String name, int value) {
		try {
			getPreferences().edit().putInt(name, value).commit();
		} catch (Exception e) {
			// do nothing
		}
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The caller's mode is ORed with modeFlags. On API 10 and below that adds nothing; on later
	 * versions it adds MODE_MULTI_PROCESS, so the file is reloaded when another process has
	 * changed it.
	 */
	public static SharedPreferences getPrefsByName(String name, int mode) {
		return ZanplayerApplication.getApp().getSharedPreferences(name,
				mode | modeFlags);
	}

	/**
	 * Gives the same result as indexOf, -1 when subString is absent. A null str throws.
	 */
	public static int indexOfSubstring(String str, String subString) {
		return str.contains(subString) ? str.indexOf(subString) : -1;
	}

	public static int getStatusBarHeight(Context context) {
		// A pixel value returned when the reflective lookup below fails for any reason.
		int barHeight = 38;
		try {
			// Reads the status_bar_height resource id from the platform's internal dimen class by
			// reflection, then resolves that id to pixels with the caller's resources.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			barHeight = context.getResources().getDimensionPixelSize(x);

		} catch (Exception e1) {
			// keep the default height
		}
		return barHeight;
	}

	public static int pxToDpWithDensity(float density, float pxValue) {

		// Adding 0.5 before the int cast rounds non-negative results to the nearest whole number.
		// For example, 45 px at density 2.0 gives 22.5 + 0.5 = 23 dp.
		return (int) (pxValue / density + 0.5f);
	}

	public static int pxToDp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int dpToPx(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// For example, 10 dp at density 1.5 gives 15.0 + 0.5, which truncates to 15 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int dpToPxWithDensity(float density, float dpValue) {
		return (int) (dpValue * density + 0.5f);
	}

	public static long getNowMillis() {
		Date date = new Date();
		return date.getTime();
	}

	public static int getIntPref(String name, int defaultValue) {
		int result = defaultValue;
		try {
			// If the stored value under name has another type, getInt throws ClassCastException,
			// which is caught here, so the default is returned.
			result = getPreferences().getInt(name, result);
		} catch (Exception ex) {
			// ignore
		}
		return result;
	}

	public static String getStringPref(String name, String defaultValue) {

		String result = defaultValue;
		try {
			result = getPreferences().getString(name, result);
		} catch (Exception ex) {
			// ignore
		}
		return result;
	}

	public static boolean getBooleanPref(String name, boolean defaultValue) {

		boolean result = defaultValue;
		try {
			result = getPreferences().getBoolean(name, result);
		} catch (Exception ex) {
			// ignore
		}
		return result;
	}

	public static void installApk(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		if (ZanplayerApplication.getApp() != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The activity is started from the application context rather than an Activity, so
				// it must run in a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + path),
						"application/vnd.android.package-archive");
				ZanplayerApplication.getApp().startActivity(intent);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Has three outcomes: the installed version code, 0 when the package is not found, and -1 when
	 * any other exception is thrown or the info is null.
	 */
	public static int getInstalledVersionCode(Context context, String packageName) {
		int versionCode = -1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_META_DATA);
			if (info != null) {
				versionCode = info.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		} catch (Exception e) {
		}
		return versionCode;
	}

	public static boolean isAutoRotateEnabled() {
		// Defaults to true when the setting has never been stored.
		return getBooleanPref(KEY_AUTO_ROTATE_SCREEN, true);
	}

	public static boolean isDownloadPushOpen(Context context) {
		boolean isEnable = true;
		try {
			SharedPreferences preferences = getPreferences();
			isEnable = preferences.getBoolean(KEY_DOWNLOAD_PUSH_OPEN, true);
		} catch (Exception ex) {
		}

		return isEnable;
	}

	/**
	 * Returns true when called less than 500 ms after the last accepted call. A rejected call does
	 * not move lastClickTime, so a burst is measured from its first accepted click. For example,
	 * accepted at 1000, a call at 1300 is a repeat, and a call at 1600 (span 600) is accepted and
	 * becomes the new stamp. A span of 0 or less is accepted.
	 */
	public static boolean isRapidRepeat() {
		boolean rapidRepeat = false;
		long current = System.currentTimeMillis();
		long span = current - lastClickTime;
		if (0 < span && span < 500) {
			rapidRepeat = true;
		} else {
			lastClickTime = current;
		}
		return rapidRepeat;
	}

	public static int getFullScreenLockOrientation() {
		// 0 is returned when no orientation has been stored.
		return getIntPref(KEY_FULL_SCREEN_LOCK_ORIENTATION, 0);
	}

	/**
	 * The http or https prefix is checked first. URI.create throws IllegalArgumentException on bad
	 * syntax, which is caught and yields false.
	 */
	public static boolean isValidUrl(String url) {
		try {
			if (isHttpUrl(url) && null != URI.create(url))
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Accepts whatever Double.parseDouble accepts, such as "1e3", "NaN" or a value with
	 * surrounding whitespace. A null string throws, which is caught and yields false.
	 */
	public static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public static boolean isPushBackgroundTransparent(Context context) {
		boolean isTransparent = true;

		try {
			SharedPreferences preferences = getPreferences();
			isTransparent = preferences.getBoolean(
					KEY_PUSH_BACKGROUND_TRANSPARENT, true);
		} catch (Exception ex) {
		}

		return isTransparent;
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns 0 once the launch intent has been started, and -1 if the lookup or the start throws.
	 */
	public static int launchApp(Context context, String packageName) {
		int ret = -1;
		try {
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			context.startActivity(intent);
			ret = 0;
		} catch (Exception e) {

		}
		return ret;
	}

	public static void removePref(String name) {
		try {
			// A null or empty key is ignored without opening the preferences.
			if (!TextUtils.isEmpty(name)) {
				SharedPreferences preferences = getPreferences();
				preferences.edit().remove(name).commit();
			}

		} catch (Exception ex) {
			// ignore
		}
	}

	public static void setAutoRotateEnabled(boolean enable) {
		putBooleanPref(KEY_AUTO_ROTATE_SCREEN, enable);
	}

	/**
	 * The argument is taken as seconds since the epoch; it is multiplied by 1000 for the calendar
	 * and the Date. Now is truncated to whole seconds, so duration is in seconds. For example, a
	 * time published 5400 s ago on the same day gives 5400 / 3600 = 1 and the label "1 hours ago".
	 */
	public static String formatRelativeTime(long publishTimeMillis) {
		final long seconds = System.currentTimeMillis() / 1000;
		final Calendar todayCalendar = Calendar.getInstance();
		todayCalendar.setTimeInMillis(seconds * 1000);
		final Calendar dateCalendar = Calendar.getInstance();
		final Date date = new Date(publishTimeMillis * 1000);
		dateCalendar.setTimeInMillis(publishTimeMillis * 1000);
		// This is the difference in day of year only. It can be negative when the published time
		// falls later in the calendar than today.
		final int day = todayCalendar.get(Calendar.DAY_OF_YEAR)
				- dateCalendar.get(Calendar.DAY_OF_YEAR);
		final int year = todayCalendar.get(Calendar.YEAR)
				- dateCalendar.get(Calendar.YEAR);
		String relativeTime = "";
		final long duration = seconds - publishTimeMillis;
		// A year difference of zero or less covers the current year and any later year. Times from
		// earlier years get the full year, month and day format.
		if (year <= 0) {
			if (duration < 60) {
				relativeTime = "刚刚";
			} else if (duration < 3600) {
				relativeTime = duration / 60 + "分钟前";
			} else if (duration < 86400) {
				// Under 12 hours the label is always in hours, even across midnight. Between 12
				// and 24 hours it says yesterday only when the calendar day differs. For example,
				// 50000 s ago on the previous day gives yesterday.
				if (duration < 43200 || day <= 0) {
					relativeTime = duration / 3600 + "小时前";
				} else {
					relativeTime = "昨天";
				}
			} else {
				if (day == 1) {
					relativeTime = "昨天";
				} else if (day == 2) {
					relativeTime = "前天";
				} else if (day >= 3 && day < 8) {
					relativeTime = day + "天前";
				} else {
					// SimpleDateFormat uses the default locale and time zone, so the calendar day
					// follows the device setting.
					final SimpleDateFormat dateFormat = new SimpleDateFormat(
							"M月d日");
					relativeTime = dateFormat.format(date);
				}
			}
		} else {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy年M月d日");
			relativeTime = dateFormat.format(date);
		}
		return relativeTime;
	}

	/**
	 * Unlike the put*Pref helpers, this does not catch exceptions.
	 */
	public static void setProxyConfig(Context context, String proxyConfig) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(DOWNPROXY_CONFIG_KEY, proxyConfig).commit();
	}

	/**
	 * The timestamp is in seconds. Within the same year, a day difference of 0, 1 or 2 gives a
	 * fixed label; the labels for 1 and 2 end in a space. Any other difference, including a future
	 * date, is shown as month and day.
	 */
	public static String formatDateLabel(long timeStamp) {
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		Calendar date = Calendar.getInstance();
		Date realDate = new Date(timeStamp * 1000);
		date.setTime(realDate);
		if (today.get(Calendar.YEAR) != date.get(Calendar.YEAR)) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日");
			return dateFormat.format(realDate);
		} else {
			int intervalDays = today.get(Calendar.DAY_OF_YEAR)
					- date.get(Calendar.DAY_OF_YEAR);
			if (intervalDays == 0) {
				return "今天";
			}
			if (intervalDays == 1) {
				return "昨天 ";
			}
			if (intervalDays == 2) {
				return "前天 ";
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日");
			return dateFormat.format(realDate);
		}
	}

	/**
	 * The value depends on the running API level, so it is computed at class initialization rather
	 * than being a compile-time constant.
	 */
	private static final int modeFlags = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ? 0
			: Context.MODE_MULTI_PROCESS;

	/**
	 * Writes to a separate preferences file named from the package name plus "_DownCfg", which
	 * getDownloadConfig reads. Exceptions are not caught here.
	 */
	public static void setDownloadConfig(Context context, String downloadConfig) {
		SharedPreferences.Editor editor = getPrefsByName(
				context.getPackageName() + "_" + "DownCfg", Context.MODE_PRIVATE)
				.edit();
		editor.putString(DOWNLOAD_CONFIG_KEY, downloadConfig).commit();
	}

	public static String formatDateTime(Date date) {
		return formatDate(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static void setDownloadPushOpen(Context context, boolean isOpen) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(KEY_DOWNLOAD_PUSH_OPEN, isOpen).commit();
	}

	public static void setFullScreenLockOrientation(int orientation) {
		putIntPref(KEY_FULL_SCREEN_LOCK_ORIENTATION, orientation);
	}

	/**
	 * A null date gives an empty string. A new formatter is created on each call, so no formatter
	 * state is shared between callers.
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		return dateFormat.format(date);
	}

	/**
	 * Adds the hardware acceleration window flag only for a live activity that is not finishing,
	 * and only on API levels above 10.
	 */
	public static void enableHardwareAcceleration(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			if (Build.VERSION.SDK_INT > 10) {
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}
	}

	public static void setPushBackgroundTransparent(Context context,
			boolean isTransparent) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(KEY_PUSH_BACKGROUND_TRANSPARENT, isTransparent)
				.commit();
	}

	/**
	 * The formatter writes into the given buffer using the default locale.
	 */
	private static Formatter createFormatter(StringBuffer stringBuffer) {
		return new Formatter(stringBuffer, Locale.getDefault());
	}

	public static void putStringPref(String name, String value) {
		try {
			getPreferences().edit().putString(name, value).commit();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * The application instance must exist at the first call, because the file name is built from
	 * its package name and resources. After that, the cached name is reused.
	 */
	public static SharedPreferences getPreferences() {
		if (prefsName == null) {
			Context app = ZanplayerApplication.getApp();
			prefsName = app.getPackageName()
					+ app.getResources().getString(R.string.preferences);
		}
		return getPrefsByName(prefsName, Context.MODE_PRIVATE);
	}

	public static void putBooleanPref(String name, boolean value) {
		try {
			getPreferences().edit().putBoolean(name, value).commit();
		} catch (Exception e) {
			// do nothing
		}
	}

	public static String normalizeVersionName(String version) {
		if (!TextUtils.isEmpty(version)) {
			String[] versionArray = version.split("\\.");
			if (versionArray.length == 4) {
				version = version.substring(0, version.lastIndexOf('.'));
			}
		} else {
			version = "4.0.0";
		}
		return version;
	}

	/**
	 * Synchronized so that concurrent first callers do not race to fill the cache. A failed lookup
	 * leaves 0 in place.
	 */
	public static synchronized int getVersionCode() {
		if (cachedVersionCode == 0) {
			try {
				Context app = ZanplayerApplication.getApp();
				cachedVersionCode = app.getPackageManager().getPackageInfo(
						app.getPackageName(), 0).versionCode;
			} catch (Exception ex) {
				// ignore
			}
		}

		return cachedVersionCode;
	}

	public static boolean isHttpUrl(String url) {
		return (url != null)
				&& (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * The duration is in seconds. Hours are shown only when there is at least one and are not
	 * wrapped. For example, 3725 gives "1:02:05" and 125 gives "02:05".
	 */
	public static String formatDuration(long duration) {
		StringBuffer stringBuffer = new StringBuffer();
		long secondsOneBit = duration % 60;
		long secondsTwoBit = (duration / 60) % 60;
		long hour = duration / 3600;
		if (hour > 0) {
			return createFormatter(stringBuffer).format("%d:%02d:%02d", hour,
					secondsTwoBit, secondsOneBit).toString();
		}
		return createFormatter(stringBuffer).format("%02d:%02d", secondsTwoBit,
				secondsOneBit).toString();
	}

	/**
	 * Returns 0 when the package is not installed. Other exceptions propagate to the caller.
	 */
	public static int getPackageVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static synchronized String getVersionName() {
		// An empty or null cached name triggers another lookup. A failed lookup leaves the cache
		// as it was.
		if (TextUtils.isEmpty(cachedVersionName)) {
			try {
				Context app = ZanplayerApplication.getApp();
				cachedVersionName = app.getPackageManager().getPackageInfo(
						app.getPackageName(), 0).versionName;
			} catch (Exception ex) {
				// ignore
			}
		}

		return cachedVersionName;
	}

	public static String getAppVersionName(Context context) {
		// "0" is the result when the package lookup fails with NameNotFoundException.
		String versionName = "0";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0";
		}
		return versionName;
	}

	public static int getDimensionAttr(int[] res, int defaultValue) {
		return getDimensionAttrAt(res, 0, defaultValue);
	}

	/**
	 * Resolves the attribute at index against the LayoutUtils theme and recycles the TypedArray
	 * afterwards. It returns defaultValue when res is null, when there is no theme, or when the
	 * attribute has no value.
	 */
	public static int getDimensionAttrAt(int[] res, int index, int defaultValue) {
		int retValue = defaultValue;
		if (res != null) {
			if (LayoutUtils.getTheme() != null) {
				TypedArray ta = LayoutUtils.getTheme()
						.obtainStyledAttributes(res);
				if (ta != null) {
					retValue = ta.getDimensionPixelSize(index, defaultValue);
					ta.recycle();
				}
			}
		}
		return retValue;
	}

	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static String getAndroidId() {
		// Reads the android_id entry through Settings.System using the literal key.
		return Settings.System.getString(ZanplayerApplication
				.getApp().getContentResolver(), "android_id");
	}

	public static String getMacAddress(Context mContext) {
		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// An empty string is returned when there is no connection info.
		return (info != null) ? info.getMacAddress() : "";
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getProxyConfig(Context context) {
		String proxyConfig = null;
		SharedPreferences preferences = getPreferences();
		proxyConfig = preferences.getString(DOWNPROXY_CONFIG_KEY, null);
		return proxyConfig;

	}

	public static String getDownloadConfig(Context context) {
		String downloadConfig = null;
		SharedPreferences preferences = getPrefsByName(context.getPackageName()
				+ "_" + "DownCfg", Context.MODE_PRIVATE);
		downloadConfig = preferences.getString(DOWNLOAD_CONFIG_KEY, null);
		return downloadConfig;
	}

	public static int indexAfter(int index, String target) {
		if (index < 0 || TextUtils.isEmpty(target)) {
			return -1;
		}
		return index + target.length();
	}

	public static String getCurrentTimeString() {
		return formatDate(new Date(), "MM-dd HH:mm:ss.SSS");

	}

	/**
	 * A zero count gives null. Counts below 10000 are printed as the plain number. A count of 100
	 * million or more shows one decimal digit, rounded on the hundreds-of-wan digit. For example,
	 * 156,000,000 gives wan 15600, oldWan 5600, qian 5 and bai 6, which becomes "1.6亿". A count of
	 * 199,500,000 carries over to "2.0亿".
	 */
	public static String formatViewCount(long viewCount) {
		if (viewCount == 0) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		long wan = viewCount / 10000;
		if (wan > 0) {
			long yi = wan / 10000;
			if (yi > 0) {
				long oldWan = wan % 10000;
				long qian = oldWan / 1000;
				long bai = oldWan % 1000 / 100;
				if (bai > 4) {
					qian += 1;
					if (qian > 9) {
						yi += 1;
						qian = 0;
					}
				}
				result.append(yi);
				result.append(".");
				result.append(qian);
				result.append("亿");
			} else {
				// wan is below 10000 here, so both branches append wan itself, truncated. For
				// example, 12,345,678 gives "1234万" and 12,345 gives "1万".
				long o = wan / 1000;
				if (o > 0) {
					result.append(wan);
				} else {
					result.append(wan % 1000);
				}
				result.append("万");
			}
		} else {
			// For counts below 10000, both branches print the same value, because the thousands
			// digit is kept only when it is nonzero and the remainder then equals the number.
			int _viewCount = (int) viewCount;
			long o = _viewCount % 10000;
			o = o / 1000;
			if (o > 0) {
				result.append(_viewCount % 10000);
			} else {
				result.append((_viewCount % 10000) % 1000);
			}
		}
		return result.toString();
	}

	/**
	 * The result is 0 when there is no active network or no manager, 1 for Wi-Fi, and 4 for any
	 * other type. Mobile gives 2 when its extra info is null or equals "cmnet" ignoring case, and
	 * 3 otherwise.
	 */
	public static int getNetworkType(Context context) {
		int netType = 0;  
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {  
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  
			if (networkInfo!=null) { 
				int nType = networkInfo.getType();  
				if (nType == ConnectivityManager.TYPE_MOBILE) {  
					String extraInfo = networkInfo.getExtraInfo();
					if (extraInfo != null && !"cmnet".equals(extraInfo.toLowerCase())) {
						netType = 3;  
					}else{
						netType = 2;  
					}
				}  
				else if (nType == ConnectivityManager.TYPE_WIFI) {  
					netType = 1;  
				}else{
					netType = 4;
				}
			} if (networkInfo==null) {	
				netType = 0;  
			}  
		} 
		return netType;
	}  
	

	
	/**
	 * Sums the hashCode of every signing signature, so the int sum may wrap. The result is 0 when
	 * there are no signatures or the lookup throws.
	 */
	public static int getSignatureHash(Context context) {
		int signatureHash = 0;
		try {
			Signature[] sigs = context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES).signatures;
			if (sigs != null && sigs.length > 0) {
				for (Signature sig : sigs) {
					signatureHash += sig.hashCode();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return signatureHash;
	}
	
	/**
	 * This instance method returns the same value as REQUEST_CODE, so callers need an instance to
	 * reach it.
	 */
	public int getRequestCode(){
		return 106;
	}
}
