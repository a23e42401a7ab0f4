/*
 * Formats messages with a bracketed source prefix and sends them to Android's log in SDK debug
 * mode, and to an optional external listener. toSysLevel maps the level constants to
 * android.util.Log priorities, and logToLogListener maps them to the listener's methods.
 * Exceptions raised while formatting or logging are printed rather than thrown.
 */
package com.tencent.qqlive.mediaplayer.utils;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.qqlive.mediaplayer.api.TVK_BuildConfig;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

import java.util.MissingFormatArgumentException;

public class LogUtil {
	public final static int DISABLED = 0 // 关闭日志
			, ERROR = 10 // 错误级日志,
			, WARNING = 20 // 告警
			, SYSTEM = 30 // 系统日志log，请勿直接调用
			, INFO = 40 // 信息
			, DEBUG = 50 // 调试信息
			, VERBOSE = 60;

	private static TVK_SDKMgr.OnLogListener onLogListener;

	/**
	 * 输出带 stack trace 的告警级日志
	 * 
	 * @param tag
	 *            tag
	 * @param t
	 *            {@link Throwable}
	 * @return 0
	 */
	public static int e(String tag, Throwable t) {
		return e(tag, t, "");
	}

	/**
	 * Called only when a listener is set. SYSTEM goes out as info, while DISABLED and unknown
	 * levels are dropped.
	 */
	private static void logToLogListener(int level, String tag, String msg) {
		switch (level) {
		case ERROR:
			onLogListener.e(tag, msg);
			break;
		case WARNING:
			onLogListener.w(tag, msg);
			break;
		case SYSTEM:
		case INFO:
			onLogListener.i(tag, msg);
			break;
		case DEBUG:
			onLogListener.d(tag, msg);
			break;
		case VERBOSE:
			onLogListener.v(tag, msg);
			break;
		default:
			break;
		}
	}

	public static void printTag(String class_info, int lineNo, int level,
			String tag, String message, Object... args) {

		try {
			// With args present the message is a format string, so ("%d ms", 5) from class_info
			// A.java gives "[A.java]5 ms". Without args the message is used verbatim, so a literal
			// % does no harm.
			if ((null == args) || (0 == args.length)) {
				message = "[" + class_info + "]" + message;
			} else {
				message = "[" + class_info + "]"
						+ String.format(message, args);
			}

			if (TVK_BuildConfig.isDebugMode()) {
				Log.println(LogUtil.toSysLevel(level), tag, message);
			}

			if (null != onLogListener) {
				logToLogListener(level, tag, message);
			}

		} catch (MissingFormatArgumentException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setOnLogLisener(TVK_SDKMgr.OnLogListener lis) {
		onLogListener = lis;
	}

	/**
	 * A non-empty scope becomes the first line before the stack trace, and a null throwable logs
	 * only the scope.
	 */
	public static int e(String tag, Throwable t, String scope) {
		if (scope == null) {
			scope = "";
		}

		if (!TextUtils.isEmpty(scope)) {
			scope += '\n';
		}

		String msg = scope;
		if (t != null) {
			msg += Log.getStackTraceString(t);
		}

		// A null class_info makes the prefix "[null]", and stack traces are logged at WARNING, not
		// ERROR.
		LogUtil.printTag(null, 0, LogUtil.WARNING, tag, msg);

		return 0;
	}

	/**
	 * DISABLED and unknown levels map to 0, a value Log.println receives as it is.
	 */
	private static int toSysLevel(int lvl) {
		int level;
		switch (lvl) {
		case LogUtil.ERROR:
			level = Log.ERROR;
			break;
		case LogUtil.WARNING:
			level = Log.WARN;
			break;
		case LogUtil.DEBUG:
			level = Log.DEBUG;
			break;
		case LogUtil.VERBOSE:
			level = Log.VERBOSE;
			break;
		case LogUtil.INFO:
		case LogUtil.SYSTEM:
			level = Log.INFO;
			break;
		case LogUtil.DISABLED:
		default:
			level = 0;
		}
		return level;
	}

}
