package com.britenia.zanplayer.utils;

import android.graphics.Bitmap;

import com.britenia.zanplayer.utils.log.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Helpers shared by the loaders and adapters: cleaning strings read from org.json, empty checks,
 * moving a cached file, and blurring the player's background art.
 */
public class StringUtils2 {

	/**
	 * org.json's getString gives "null" for a JSON null; that, and a Java null, become "". Any
	 * other text is returned as is.
	 */
	public static String normalize(String str) {
		if (str == null || "null".equals(str)) {
			return "";
		}
		return str;
	}

	public static String sanitize(String str) {
		return normalize(str);
	}

	public static String decode(String str) {
		return normalize(str);
	}

	public static String formatText(String str) {
		return normalize(str);
	}

	public static String toNonNullString(String str) {
		return normalize(str);
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isListEmpty(Collection<?> collection) {
		return isEmpty(collection);
	}

	public static boolean isMapEmpty(Map<?, ?> map) {
		return isEmpty(map);
	}

	/**
	 * The last path segment of a URL or path, as UrlUtils.getFileName gives it.
	 */
	public static String getFileName(String url) {
		return UrlUtils.getFileName(url);
	}

	/**
	 * Moves srcPath to dstDir/fileName, creating dstDir. A rename is tried first; across file
	 * systems the file is copied and the source deleted. Returns the new full path, or null when
	 * the move fails (the source is then left in place).
	 */
	public static String moveFile(String srcPath, String dstDir, String fileName) {
		File src = new File(srcPath);
		File dir = new File(dstDir);
		if (!src.isFile() || (!dir.isDirectory() && !dir.mkdirs())) {
			return null;
		}
		File dst = new File(dir, fileName);
		if (src.renameTo(dst)) {
			return dst.getAbsolutePath();
		}
		try {
			AppUtils2.copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
		} catch (IOException e) {
			LogUtils.error(e);
			dst.delete();
			return null;
		}
		src.delete();
		return dst.getAbsolutePath();
	}

	/**
	 * Blurs bitmap with a tent-shaped kernel reaching radius pixels each way (two passes of a box
	 * blur of half the radius, each run along the rows and then the columns). With
	 * canReuseInBitmap a mutable ARGB_8888 bitmap is blurred in place; otherwise a copy is. A null
	 * bitmap, a radius below 1 or a failed copy gives null.
	 */
	public static Bitmap blurBitmap(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
		if (bitmap == null || radius < 1) {
			return null;
		}
		Bitmap result;
		if (canReuseInBitmap && bitmap.isMutable() && bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
			result = bitmap;
		} else {
			result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (result == null) {
			return null;
		}
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		int[] buffer = new int[w * h];
		result.getPixels(pixels, 0, w, 0, 0, w, h);
		int boxRadius = Math.max(1, radius / 2);
		for (int pass = 0; pass < 2; pass++) {
			// Each call blurs the rows and writes them transposed, so the second one blurs the
			// columns and turns the image back.
			blurRowsTransposed(pixels, buffer, w, h, boxRadius);
			blurRowsTransposed(buffer, pixels, h, w, boxRadius);
		}
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return result;
	}

	/**
	 * Box-blurs every row of src (w wide, h high) with a window of 2r+1 pixels, edges repeated,
	 * and writes the result transposed into dst (h wide, w high).
	 */
	private static void blurRowsTransposed(int[] src, int[] dst, int w, int h, int r) {
		int window = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -r; i <= r; i++) {
				int p = src[row + Math.min(Math.max(i, 0), w - 1)];
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				dst[x * h + y] = ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
				int in = src[row + Math.min(x + r + 1, w - 1)];
				int out = src[row + Math.max(x - r, 0)];
				sa += (in >>> 24) - (out >>> 24);
				sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
				sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
				sb += (in & 0xff) - (out & 0xff);
			}
		}
	}
}
