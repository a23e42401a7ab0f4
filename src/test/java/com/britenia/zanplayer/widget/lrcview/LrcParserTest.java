/*
 * Checks LrcParser's ordering and dropping rules on a small lyric, and that empty input gives
 * null.
 */
package com.britenia.zanplayer.widget.lrcview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class LrcParserTest {

    @Test
    public void rowsOfEveryTagAreSortedByTimeAndUntaggedLinesDropped() {
        // A line with two tags yields one row per tag, at 5000 and 60000 ms. The ti header and the
        // untagged line yield no row.
        List<LrcRow> rows = new LrcParser().parse(
                "[ti:Song]\n[00:20.00]second\n[00:05.00][01:00.00]first and last\nno tag\n");

        assertEquals(3, rows.size());
        assertEquals("first and last", rows.get(0).content);
        assertEquals(5000, rows.get(0).time);
        assertEquals("second", rows.get(1).content);
        assertEquals(60000, rows.get(2).time);
        assertEquals("first and last", rows.get(2).content);
        assertNull(new LrcParser().parse(""));
    }
}
