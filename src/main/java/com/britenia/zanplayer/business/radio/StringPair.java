/*
 * Holds two mutable strings, both starting empty rather than null.
 */
package com.britenia.zanplayer.business.radio;

public final class StringPair {
    public String first;
    public String second;

    public StringPair() {
        this.first = "";
        this.second = "";
    }
}
