/*
 * Turns a whole LRC lyric text into one list of rows sorted by time. Each non-empty line goes to
 * LrcRow.parseLine, and every row it returns is gathered.
 */
package com.britenia.zanplayer.widget.lrcview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LrcParser implements LyricParser {

	@Override
	public List<LrcRow> parse(String lyric) {

		if (lyric == null || lyric.length() == 0) {
			// Null or empty input gives null, not an empty list.
			return null;
		}

		StringReader reader = new StringReader(lyric);
		BufferedReader br = new BufferedReader(reader);
		String line = null;
		List<LrcRow> rows = new ArrayList<LrcRow>();
		try {
			do {
				line = br.readLine();
				if (line != null && line.length() > 0) {
					List<LrcRow> lrcRows = LrcRow.parseLine(line);
					if (lrcRows != null && lrcRows.size() > 0) {
						for (LrcRow row : lrcRows) {
							rows.add(row);
						}
					}
				}

			} while (line != null);
			
			if(rows.size()>0)
				Collections.sort(rows);

		} catch (Exception e) {
			// Any exception drops all rows gathered so far and returns null, while the finally
			// block still closes both readers.
			return null;
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			reader.close();
		}
		return rows;
	}
}
