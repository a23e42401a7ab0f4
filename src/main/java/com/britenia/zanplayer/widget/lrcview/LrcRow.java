/*
 * Holds one timed lyric line and turns a raw LRC line into rows. Every time tag in the line
 * becomes its own row with the same text, keeping the tag text and its value in milliseconds. Rows
 * compare by time, so lists of them can be sorted.
 */
package com.britenia.zanplayer.widget.lrcview;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LrcRow implements Comparable<LrcRow> {
	public final static String TAG = "LrcRow";

	public String timeText;
	public long time;
	public String content;

	public LrcRow() {
	}

	public LrcRow(String timeText, long time, String content) {
		super();
		this.timeText = timeText;
		this.time = time;
		this.content = content;
	}

	public static List<LrcRow> parseLine(String strLrcLine) {
		String line = strLrcLine;

		try {
			// Only lines starting with "[" whose first "]" sits at index 9 pass, as in
			// "[01:23.45]Hello". Metadata or shorter tags give null.
			if (line.indexOf("[") != 0 || line.indexOf("]") != 9) {
				return null;
			}

			// 最后一个]之后就是歌词内容
			int lastIndexOfRightBracket = line.lastIndexOf("]");
			String content = line.substring(lastIndexOfRightBracket + 1,
					line.length());

			// 截取左右标记中间的时间字符串
			String times = line.substring(0, lastIndexOfRightBracket + 1);
			// "[00:10.00][00:20.00]Hi" becomes "-00:10.00--00:20.00-", which splits into "",
			// "00:10.00", "", "00:20.00". The empty parts are skipped, so two rows share the
			// content "Hi".
			String arrTimes[] = times.replace("[", "-").replace("]", "-")
					.split("-");
			
			List<LrcRow> rowList = new ArrayList<LrcRow>();
			for (String time : arrTimes) {
				if (time.trim().length() == 0) {
					continue;
				}
				
				LrcRow oneRow = new LrcRow(time, parseTime(time), content);
				rowList.add(oneRow);
			}
			return rowList;
		} catch (Exception e) {
			Log.e(TAG, "createRows exception:" + e.getMessage());
			return null;
		}
	}

	/**
	 * Non-numeric or missing parts throw, and parseLine catches that and returns null for the
	 * whole line.
	 */
	private static long parseTime(String time) {

		// "01:23.45" gives 1, 23 and 45 hundredths, so 60000 + 23000 + 450 = 83450.
		String[] min = time.replace('.', ':').split(":");
		long m = Integer.valueOf(min[0]) * 60 * 1000;
		long s = Integer.valueOf(min[1]) * 1000;
		int ms = Integer.valueOf(min[2]) * 10;
		return m + s + ms;
	}

	@Override
	public int compareTo(LrcRow another) {
		// Gives ascending order by time, negative when this row comes earlier.
		return (int) (this.time - another.time);
	}
}
