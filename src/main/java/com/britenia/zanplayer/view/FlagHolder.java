/*
 * A single static boolean shared by all callers: set() raises it, isSet() reads it, reset() clears
 * it.
 */
package com.britenia.zanplayer.view;

public class FlagHolder {
    private static boolean flag = false;

    public static void reset() {
        flag = false;
    }

    public static boolean isSet() {
        return flag;
    }

    public static void set() {
        flag = true;
    }
}
