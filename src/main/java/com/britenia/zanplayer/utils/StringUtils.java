/*
 * String helpers: current date and epoch seconds as text, doubling single quotes, colouring regex
 * matches in a Spannable, mm:ss durations, MD5 hex digests, random alphanumeric text and int
 * parsing with a fallback. escapeSingleQuotes runs through replaceAll and replaceAllIfNotEmpty, so
 * all three use regex semantics and return null for empty input.
 */
package com.britenia.zanplayer.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringUtils {
	// date format,2012-05-09, yyyy-MM-dd HH:mm:ss, yyyyMMddHHmmss
	public static String formatDate(String format) {
		// The pattern follows SimpleDateFormat rules in the default locale and is applied to the
		// current time.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new java.util.Date());
	}

	// current time in seconds
	public static String currentTimeSeconds() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	// replace single quotes with two single quotes
	public static String escapeSingleQuotes(String str) {
		if (str == null) {
			return null;
		}
		// Empty input also gives null; otherwise it's becomes it''s.
		return replaceAll(str, "\'", "\'\'");
	}

	public static void highlightMatches(Spannable text, String query) {
		try {
			// The query is a case-insensitive regular expression, not plain text; a bad pattern is
			// printed and leaves the text unchanged.
			Pattern pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(text);

			while (matcher.find()) {
				ForegroundColorSpan graySpan = new ForegroundColorSpan(Color.rgb(0x10, 0x88, 0xc3));
				text.setSpan(graySpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (PatternSyntaxException ex) {
			ex.printStackTrace();
			// Syntax error in the regular expression
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	public static String formatDurationMillis(long msecs) {
		// Milliseconds are truncated to whole seconds, so 61999 gives "01:01".
		return formatDuration(msecs / 1000);
	}

	public static String formatDuration(long secs) {
		int tmpSec = (int) secs;
		// Minutes are not split into hours, so 3725 seconds gives "62:05".
		long min = tmpSec / 60;
		long sec = tmpSec % 60;

		String time = "";
		StringBuilder minStrB = new StringBuilder();
		StringBuilder secStrB = new StringBuilder();
		if (min == 0 && sec == 0) {
			time = "00:00";
		} else {
			if (sec >= 10) {
				secStrB.append(sec).append("");
			} else {
				secStrB.append("0").append("").append(sec);
			}
			if (min >= 10) {
				minStrB.append(min).append("");
			} else {
				minStrB.append("0").append("").append(min);
			}
			time = minStrB.toString() + ":" + secStrB.toString();
		}
		return time;
	}

	public static String md5(String string) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, so digests of non-ASCII text follow the device
			// setting.
			md5.update(string.getBytes());

			byte[] b = md5.digest();
			int i;

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Adding 256 maps a signed byte to 0..255 and values below 16 get a leading zero,
				// so every byte yields two hex digits: -1 gives "ff", 5 gives "05", 32 characters
				// in all.
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static String md5Gbk(String string) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Hashes the GBK bytes; unlike md5, a failure returns an empty string instead of null.
			md5.update(string.getBytes("GBK"));

			byte[] b = md5.digest();
			int i;

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String randomString(int length) {
		String baseString = "abcdefghijklmnopqrstuvwxyz";
		// 62 letters and digits, each picked uniformly by Random; a length of zero or less gives
		// an empty string.
		String letters = baseString + baseString.toUpperCase() + "0123456789";
		StringBuffer buffer = new StringBuffer();
		Random rand = new Random();

		for (int i = 0; i < length; ++i) {
			buffer.append(letters.charAt(rand.nextInt(letters.length())));
		}
		return buffer.toString();
	}

	public static String replaceAll(String str, String reg, String rep) {
		return replaceAllIfNotEmpty(str, reg, rep, -1);
	}

	// count is not used
	public static String replaceAllIfNotEmpty(String str, String reg, String rep, int count) {
		if (isEmpty(str)) {
			return null;
		}
		// reg is a regular expression, so characters such as '.' or '$' in it are special.
		return str.replaceAll(reg, rep);
	}

	/**
	 * Null or unparsable input such as "12a" or "" gives defaultValue.
	 */
	public static int parseIntOrDefault(String num, int defaultValue) {
		int id = defaultValue;
		if (num != null) {
			try {
				id = Integer.parseInt(num);
			} catch (NumberFormatException e) {
				id = defaultValue;
			}
		}
		return id;
	}
}
