/*
 * Static helpers for sizing text with Paint font metrics, checking file endings, formatting sizes
 * and times, copying files, converting between dp and pixels, and reading resources, network state
 * and screen width. getTextHeight and getFontSizeForHeight share one measure: font top to descent,
 * offset by 2 pixels. The Resources object and the SDK level are held in static fields shared by
 * every caller.
 */
package com.britenia.zanplayer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.britenia.zanplayer.base.ZanplayerApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class AppUtils2 {

	/**
	 * Read once when the class loads, so the application object must already exist before any
	 * member of this class is first used.
	 */
	private static Resources resources = ZanplayerApplication.getApp().getResources();
	/**
	 * Zero means the SDK level has not been read yet; getSdkVersion fills it on first call and
	 * reuses it afterwards.
	 */
	private static int sdkVersion = 0;

	public static boolean debugEnabled = false;

	/**
	 * Height is the rounded-up distance from the font's top to its descent, less 2 pixels;
	 * getFontSizeForHeight adds the same 2 back before searching.
	 */
	public static int getTextHeight(int fontSize) {
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.top) - 2;
	}

	/**
	 * Steps the size by one from 14 toward a measured height of height + 2; heights outside 0..100
	 * return 14 unmeasured. It stops on an exact match or after the first step that reverses
	 * direction. Going up, if 15 is too tall it returns 14. Going down, if 13 is too tall and 12
	 * too short it returns 13.
	 */
	public static int getFontSizeForHeight(int height) {
		int fontSize = 14;
		if (height < 0 || height > 100)
			return fontSize;

		height += 2;
		Paint paint = new Paint();
		int dir = 0;
		while (true) {
			paint.setTextSize(fontSize);
			Paint.FontMetrics fm = paint.getFontMetrics();
			int h = (int) Math.ceil(fm.descent - fm.top);
			if (h > height) {
				--fontSize;
				if (dir == 0) {
					dir = -1;
				} else if (dir == 1) {
					break;
				}
			} else if (h < height) {
				++fontSize;
				if (dir == 0) {
					dir = 1;
				} else if (dir == -1) {
					break;
				}
			} else {
				break;
			}
		}
		return fontSize;
	}

	/**
	 * Only names longer than four characters qualify; the lowercased text from the last dot must
	 * appear between semicolons in the list, so "Movie.SRT" matches but "clip.sr" or a name
	 * without a dot does not.
	 */
	public static boolean isSubtitleFile(String strFilename) {
	    if (strFilename == null || strFilename.isEmpty() || strFilename.length() <= 4)
	        return false;
	    int pos = strFilename.lastIndexOf(".");
	    if (pos >= 0 && pos < strFilename.length()) {
	        return (";.srt;.sub;.ssa;.ass;.smi;.psb;.txt;.idx;.usf;.xss;.ssf;".indexOf(";" + strFilename.substring(pos, strFilename.length()).toLowerCase() + ";") >= 0);
	    } else
	        return false;
	}

	/**
	 * Swaps each pair of characters and keeps a trailing odd one in place, e.g. "abcde" becomes
	 * "badce"; null gives an empty string.
	 */
	public static String swapAdjacentChars(String str) {
		if (str == null)
			return "";
		int i;
		int slen = str.length();
		StringBuffer sb = new StringBuffer();
		for (i = 0; i < slen; i += 2) {
			if (slen - i > 1) {
				sb.append(str.charAt(i + 1));
				sb.append(str.charAt(i));
			} else if (slen - 1 == i) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Shared by every call to endsWithAny and emptied at the start of each, so only the endings of
	 * the current call are checked.
	 */
	private static HashMap<String, String> fileEndingMap = new HashMap<String, String>();

	/**
	 * Compares the text from the last dot, dot included and case kept: "a.mp4" matches ".mp4" but
	 * not "mp4" or ".MP4". An empty array or a string without a dot gives false.
	 */
	public static boolean endsWithAny(String checkItsEnd, String[] fileEndings) {
		fileEndingMap.clear();
		for (String s : fileEndings) {
			fileEndingMap.put(s, s);
		}
		if (fileEndingMap.size() == 0)
			return false;

		int pos = checkItsEnd.lastIndexOf('.');
		if (pos >= 0) {
			String endName = new String(checkItsEnd.substring(pos));
			return fileEndingMap.containsKey(endName);
		}
		return false;
	}

	/**
	 * 判断网络是否连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// True only when an active network exists and reports itself available.
		if (info != null && info.isAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * Format sizeBytes to be human readable
	 */
	public static String formatFileSize(long sizeBytes) {
		String strSize;
		// Only the GB case keeps a fraction, cut rather than rounded to one digit, so 1.75 GB
		// prints "1.7GB"; smaller units use integer division, so 1536 bytes gives "1KB".
		if (sizeBytes >= 1024 * 1024 * 1024) {
			strSize = Float.toString(sizeBytes / (1024.0f * 1024.0f * 1024.0f));
			int pos = strSize.indexOf(".");
			if (pos != -1) {
				strSize = strSize.substring(0, pos + 2);
			}
			strSize += "GB";
		} else if (sizeBytes >= 1024 * 1024) {
			strSize = Long.toString(sizeBytes / (1024 * 1024));
			strSize += "MB";
		} else if (sizeBytes >= 1024) {
			strSize = Long.toString(sizeBytes / 1024);
			strSize += "KB";
		} else {
			strSize = Long.toString(sizeBytes);
			strSize += "B";
		}
		return strSize;
	}

	/**
	* 功能：格式化时间显示格式为：时：分：秒
	* 返回形式：01:01:01
	* 参数：time（秒）
	*/
	public static String formatTimeHms(int time) {
		// Hours do not wrap at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
		int second = time % 60;
		int minute = time / 60;
		int hour = minute / 60;
		minute = minute % 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * copy file
	 * @throws IOException
	 */
	public static void copyFile(String strSrc,String strDst) throws IOException{
	    FileChannel srcChannel = null;
	    FileChannel dstChannel = null;
	    try{
            File src = new File(strSrc);
            File dst = new File(strDst);
            srcChannel = new FileInputStream(src).getChannel();
            dstChannel = new FileOutputStream(dst).getChannel();
            // Copies the whole source from position 0 into the destination, which FileOutputStream
            // creates or truncates first.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
	    }finally{
	        if(srcChannel != null){
	            srcChannel.close();
	        }
	        if(dstChannel != null){
	            dstChannel.close();
	        }
	    }
	}

	/**
	 * convert dip to pixel
	 */
	public static int dpToPx(Context c, float dp){
		final float scale = c.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 11 dp at
		// density 1.5 gives 16.5 + 0.5, so 17.
		return (int) (dp * scale + 0.5f);
	}

	public static int getDimensionPx(int id) {
		return (int) resources.getDimension(id);
	}

	public static String getFileExtension(String strFilename) {
		int pos = strFilename.lastIndexOf('.');
		// Returns the extension with its dot, ".mp4" for "a.mp4"; null when there is no dot or the
		// dot is last.
		return (pos >= 0 && pos + 1 < strFilename.length()) ? strFilename.substring(pos) : null;
	}

	public static String getCallerLocation() {
		Throwable t = new Throwable();
		// Index 0 is this method, so index 1 is its caller; the result looks like
		// "onCreate:42-->".
		StackTraceElement[] elements = t.getStackTrace();
		String callerMethod = elements[1].getMethodName();
		return callerMethod + ":" + elements[1].getLineNumber() + "-->";
	}

	/**
	 * get external storage path
	 * @return path
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static int getSdkVersion() {
		if (sdkVersion <= 0)
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		return sdkVersion;
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static String getStringById(int id) {
		return resources.getString(id);
	}

	/**
	 * get distinct filename, if file "a.txt" exist, it will return "a.0.txt"
	 */
	public static String getUniqueFileName(String strPath, String strOirginFilename) {
		if (strPath == null || strOirginFilename == null)
			return null;

		// The slash joins directory and name; the method returns only the name, not the full path.
		if (!strPath.endsWith("/"))
			strPath += "/";
		File file = new File(strPath + strOirginFilename);
		if (!file.exists())
			return strOirginFilename;

		int pos = strOirginFilename.lastIndexOf('.');
		String strPrefix;
		String strSuffix;
		// The prefix keeps the dot and the suffix repeats it, so "a.txt" tries "a.0.txt",
		// "a.1.txt" and so on until one is free; "a" tries "a0", "a1".
		if (pos < 0) {
			strPrefix = strOirginFilename;
			strSuffix = new String();
		} else {
			strPrefix = strOirginFilename.substring(0, pos + 1);
			strSuffix = strOirginFilename.substring(pos);
		}

		int i = 0;
		while (true) {
			String strFilename = strPrefix + i + strSuffix;
			file = new File(strPath + strFilename);
			if (!file.exists()) {
				return strFilename;
			}
			++i;
		}
	}

	/**
	 * get rect of the view in screen
	 */
	@SuppressLint("NewApi")
	private RectF getViewRect(View view, View parentView) {
		// Horizontal edges come from the view alone; vertical edges add the parent's y to the
		// view's.
		float left = view.getX();
		float top = parentView.getY() + view.getY();
		float right = view.getX() + view.getWidth();
		float bottom = parentView.getY() + view.getY() + view.getHeight();
		return new RectF(left, top, right, bottom);
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isValidMobile(String mobiles) {
		if (TextUtils.isEmpty(mobiles))
			return false;
		String telRegex = "[1][356789]\\d{9}";// "[1]"代表第1位为数字1，"[356789]"代表第二位可以为3、5、6、7、8、9，"\\d{9}"代表后面是可以是0～9的数字，有9位。"\\d{10}"代表后面是可以是0～9的数字，有10位。
		return mobiles.matches(telRegex);
	}

	/**
	 * convert pixel to dip
	 */
	public static int pxToDp(Context c, float px) {
		final float scale = c.getResources().getDisplayMetrics().density;
		// Same rounding as dpToPx: 17 px at density 1.5 gives 11.33 + 0.5, truncated to 11.
		return (int) ((px / scale) + 0.5f);
	}

}
