package com.tencent.qqlive.mediaplayer.utils;

import android.os.Build;

public class VcSystemInfo {
	/**
	 * The API level the system reports.
	 */
	public static int getOsVerInt() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The API level that belongs to the release string, e.g. "4.4.2" gives 19 and "10" gives 29. A
	 * release string that cannot be read gives 0. On a system whose API level was changed, this
	 * differs from getOsVerInt.
	 */
	public static int getOsVerIntFromVerStr() {
		int[] ver = new int[3];
		try {
			String[] parts = Build.VERSION.RELEASE.split("\\.");
			for (int i = 0; i < parts.length && i < 3; i++) {
				// Only the leading digits count, so "4.4W" reads as 4.4.
				String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
				ver[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
			}
		} catch (Exception e) {
			return 0;
		}
		int major = ver[0], minor = ver[1], patch = ver[2];

		if (major >= 13) {
			return major + 20;
		}
		switch (major) {
		case 12:
			return 31;
		case 11:
			return 30;
		case 10:
			return 29;
		case 9:
			return 28;
		case 8:
			return (minor >= 1) ? 27 : 26;
		case 7:
			return (minor >= 1) ? 25 : 24;
		case 6:
			return 23;
		case 5:
			return (minor >= 1) ? 22 : 21;
		case 4:
			if (minor == 0) {
				return (patch >= 3) ? 15 : 14;
			}
			return (minor >= 4) ? 19 : 15 + minor;
		case 3:
			return 11 + Math.min(minor, 2);
		case 2:
			if (minor == 0) {
				return (patch >= 1) ? 6 : 5;
			}
			if (minor == 3) {
				return (patch >= 3) ? 10 : 9;
			}
			return 6 + minor;
		case 1:
			return (minor >= 6) ? 4 : 3;
		default:
			return 0;
		}
	}
}
