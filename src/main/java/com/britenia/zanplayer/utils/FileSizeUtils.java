package com.britenia.zanplayer.utils;

import java.util.Locale;

public class FileSizeUtils {

	/**
	 * seconds as "mm:ss"; minutes are not folded into hours, e.g. 125 gives "02:05".
	 */
	public static String formatTime(long seconds) {
		return StringUtils.formatDuration(seconds);
	}

	/**
	 * bytes as B, KB, MB or GB. With withDecimal, MB and GB keep one decimal ("1.5MB"); without
	 * it every unit is whole, as AppUtils2.formatFileSize gives.
	 */
	public static String formatSize(long bytes, boolean withDecimal) {
		if (!withDecimal || bytes < 1024 * 1024) {
			return AppUtils2.formatFileSize(bytes);
		}
		if (bytes < 1024L * 1024 * 1024) {
			return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
		}
		return String.format(Locale.US, "%.1fGB", bytes / (1024.0 * 1024.0 * 1024.0));
	}
}
